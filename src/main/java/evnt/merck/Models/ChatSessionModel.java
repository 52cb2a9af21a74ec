/*
 * Caches chat sessions in the default Realm and calls the chat session endpoints. sync replaces
 * the whole local table with the server list in one transaction. createSession and archiveAsync
 * only call the server and leave the cache unchanged, so the local table changes only when sync
 * runs. The readers query the cache: by id, by a user id checked against ConfigHelper.myAttendee,
 * or all sessions with the newest first. Each session stores an id, name, title, company and image
 * URL for both its from side and its to side.
 */
package evnt.merck.Models;

import android.util.Log;

import evnt.merck.Helpers.AsyncTaskCallback;
import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Helpers.TaskCallback;
import evnt.merck.Helpers.WebApiHelper;

import io.realm.ChatSessionModelRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatSessionModel extends RealmObject implements ChatSessionModelRealmProxyInterface {

    /**
     * Primary key from the server; getInfo looks sessions up by this field.
     */
    @PrimaryKey
    public int id;
    /**
     * from and to hold user ids; getByAttendeeId compares them with ConfigHelper.myAttendee's id
     * and with the id it is given.
     */
    public int from;
    public int to;

    /**
     * Display details of the to side, filled by sync from response keys with the same names.
     */
    public String toName;
    public String toTitle;
    public String toCompany;
    public String toImageUrl;

    /**
     * The same display details for the from side.
     */
    public String fromName;
    public String fromTitle;
    public String fromCompany;
    public String fromImageUrl;

    /**
     * getList orders sessions by this field, with the newest first.
     */
    public Date enteredDate;
    public Boolean isActive;

    /**
     * Sets a non-null starting value for every field, so an unmanaged instance reads empty
     * strings, 0, false and the time it was built.
     */
    public ChatSessionModel() {
        this.id = 0;
        this.from = 0;
        this.fromName = "";
        this.fromTitle = "";
        this.fromCompany = "";
        this.fromImageUrl = "";
        this.to = 0;
        this.toName = "";
        this.toTitle = "";
        this.toCompany = "";
        this.toImageUrl = "";
        this.enteredDate = new Date();
        this.isActive = false;
    }

    /**
     * Returns the session with this id, or null when it is not cached, since findFirst returns
     * null on no match.
     */
    public static ChatSessionModel getInfo(int ID){

        Realm realm = Realm.getDefaultInstance();

        ChatSessionModel result = realm.where(ChatSessionModel.class)
                .equalTo("id", ID)
                .findFirst();

        return result;
    }

    /**
     * Queries the cache on from and to, using ConfigHelper.myAttendee's id and userId, and returns
     * the first match or null. ConfigHelper.myAttendee must be set before the call, because its id
     * is read here on every call.
     */
    public static ChatSessionModel getByAttendeeId(int userId) {
        Realm realm = Realm.getDefaultInstance();
        ChatSessionModel result = realm.where(ChatSessionModel.class)
                .equalTo("from", ConfigHelper.myAttendee.realmGet$id())
                .equalTo("to", userId)
                .or()
                .equalTo("from", userId)
                .equalTo("to", ConfigHelper.myAttendee.realmGet$id())
                .findFirst();

        return result;
    }

    /**
     * Returns all cached sessions as a live RealmResults, ordered by enteredDate with the newest
     * first.
     */
    public static RealmResults<ChatSessionModel> getList(){

        Realm realm = Realm.getDefaultInstance();

        final RealmResults<ChatSessionModel> result =  realm.where(ChatSessionModel.class).findAll()
                .sort("enteredDate", Sort.DESCENDING);
        return result;
    }

    /**
     * Replaces all cached sessions with the server list. onSuccess(true) fires after the
     * transaction commits.
     */
    public static void sync(final AsyncTaskCallback callback) {

        // An exception while building or starting the request is only logged here, and the
        // callback is not called.
        try {

            JSONObject objJson = new JSONObject();

            WebApiHelper myHelper = new WebApiHelper(new TaskCallback() {
                @Override
                public void onSuccess(Object response) throws JSONException {

                    super.onSuccess(response);

                    // A body that is not a JSON array throws before the transaction, leaving the
                    // cached sessions as they were.
                    final JSONArray apiResponse = new JSONArray(response.toString());

                    Realm realm = Realm.getDefaultInstance();

                    // The block runs synchronously. It commits when it returns normally, and
                    // everything done inside it is rolled back when it throws.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {

                            try {

                                // Here the delete sits inside the try, so a failure thrown by the
                                // delete is also caught. A parse error is rethrown, which cancels
                                // the delete and the rows inserted before it.
                                realm.delete(ChatSessionModel.class);

                                for(int i = 0; i < apiResponse.length(); i++){

                                    JSONObject obj = (JSONObject) apiResponse.get(i);

                                    // A duplicate or non-numeric id ends the loop and cancels the
                                    // rows written so far.
                                    int id = Integer.parseInt(obj.getString("id"));

                                    // Creates the row with its id. The other fields keep their
                                    // starting values unless the response supplies them.
                                    ChatSessionModel my = realm.createObject(ChatSessionModel.class, id);

                                    if(obj.isNull("from") == false) {
                                        // from and to may arrive as numbers or as numeric text,
                                        // because getString turns 7 into "7" before parseInt reads
                                        // it.
                                        my.realmSet$from(Integer.parseInt(obj.getString("from")));
                                    }

                                    if(obj.isNull("fromName") == false) {
                                        my.realmSet$fromName(obj.getString("fromName"));
                                    }

                                    if(obj.isNull("fromCompany") == false) {
                                        my.realmSet$fromCompany(obj.getString("fromCompany"));
                                    }

                                    if(obj.isNull("fromTitle") == false) {
                                        my.realmSet$fromTitle(obj.getString("fromTitle"));
                                    }

                                    if(obj.isNull("fromImageUrl") == false) {
                                        my.realmSet$fromImageUrl(obj.getString("fromImageUrl"));
                                    }

                                    if(obj.isNull("to") == false) {
                                        my.realmSet$to(Integer.parseInt(obj.getString("to")));
                                    }

                                    // The to-side keys are read the same way as the from-side
                                    // keys, and each is skipped when it is absent or JSON null.
                                    if(obj.isNull("toName") == false) {
                                        my.realmSet$toName(obj.getString("toName"));
                                    }
                                    if(obj.isNull("toTitle") == false) {
                                        my.realmSet$toTitle(obj.getString("toTitle"));
                                    }

                                    if(obj.isNull("toCompany") == false) {
                                        my.realmSet$toCompany(obj.getString("toCompany"));
                                    }

                                    if(obj.isNull("toImageUrl") == false) {
                                        my.realmSet$toImageUrl(obj.getString("toImageUrl"));
                                    }

                                    // Read under the key IsActive. Only "true", in any letter
                                    // case, sets the field to true.
                                    if(obj.isNull("IsActive") == false) {
                                        my.realmSet$isActive(Boolean.parseBoolean(obj.getString("IsActive")));
                                    }

                                    if(obj.isNull("enteredDate") == false) {
                                        // ConfigHelper.stringToDate converts the text, and the
                                        // result is the value getList orders by.
                                        my.realmSet$enteredDate(ConfigHelper.stringToDate(obj.getString("enteredDate")));
                                    }
                                }

                            } catch (Exception ex){
                                ex.printStackTrace();
                                throw new RuntimeException(ex);
                            }
                        }
                    });

                    realm.close();

                    // Fires only after the commit, so a getList call made at once includes the new
                    // rows.
                    callback.onSuccess(true);
                }

                @Override
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    callback.onError(apiResponse);
                }

            });
            myHelper.execute(ConfigHelper.DataServiceUrl + "api/chatsession/getList", "GET", objJson);

        } catch (Exception error){
            Log.d("VS", error.toString());
        }
    }

    /**
     * Asks the server to open a session with the user whose id is ID. Nothing is written to the
     * cache, so getByAttendeeId finds the new session only after a later sync.
     */
    public static void createSession(int ID, final AsyncTaskCallback callback){

        try{

            JSONObject objJson = new JSONObject();
            // The only field in the body is to; the from side is not sent.
            objJson.put("to", ID);

            WebApiHelper myHelper = new WebApiHelper(new TaskCallback() {
                @Override
                public void onSuccess(Object response) throws JSONException {

                    super.onSuccess(response);

                    // Passes the response object through unparsed, unlike the other methods here,
                    // which report true.
                    callback.onSuccess(response);

                }

                @Override
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    callback.onError(apiResponse);
                }
            });

            myHelper.execute(ConfigHelper.DataServiceUrl + "api/chatSession/create", "POST", objJson);

        } catch (Exception error){
            Log.d("VS", error.toString());
        }

    }

    /**
     * Archives the session with this id on the server and reports true on success. The cached row
     * is left unchanged by this method.
     */
    public static void archiveAsync(int ID, final AsyncTaskCallback callback){
        try{

            JSONObject objJson = new JSONObject();
            WebApiHelper myHelper = new WebApiHelper(new TaskCallback() {
                @Override
                public void onSuccess(Object response) throws JSONException {

                    super.onSuccess(response);

                    callback.onSuccess(true);

                }

                @Override
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    callback.onError(apiResponse);
                }
            });

            // The id travels in the query string, so objJson is left with no fields.
            myHelper.execute(ConfigHelper.DataServiceUrl + "api/chatSession/archive?ID=" + ID, "POST", objJson);

        } catch (Exception error){
            Log.d("VS", error.toString());
        }
    }

    /**
     * Realm's generated subclass overrides these accessors on managed objects; the plain field
     * bodies apply only to instances built with new.
     */
    @Override
    public Date realmGet$enteredDate() {
        return enteredDate;
    }

    @Override
    public int realmGet$from() {
        return from;
    }

    @Override
    public String realmGet$fromCompany() {
        return fromCompany;
    }

    @Override
    public String realmGet$fromImageUrl() {
        return fromImageUrl;
    }

    @Override
    public String realmGet$fromName() {
        return fromName;
    }

    @Override
    public String realmGet$fromTitle() {
        return fromTitle;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public Boolean realmGet$isActive() {
        return isActive;
    }

    @Override
    public int realmGet$to() {
        return to;
    }

    @Override
    public String realmGet$toCompany() {
        return toCompany;
    }

    @Override
    public String realmGet$toImageUrl() {
        return toImageUrl;
    }

    @Override
    public String realmGet$toName() {
        return toName;
    }

    @Override
    public String realmGet$toTitle() {
        return toTitle;
    }

    @Override
    public void realmSet$enteredDate(Date enteredDate) {
        this.enteredDate = enteredDate;
    }

    @Override
    public void realmSet$from(int from) {
        this.from = from;
    }

    @Override
    public void realmSet$fromCompany(String fromCompany) {
        this.fromCompany = fromCompany;
    }

    @Override
    public void realmSet$fromImageUrl(String fromImageUrl) {
        this.fromImageUrl = fromImageUrl;
    }

    @Override
    public void realmSet$fromName(String fromName) {
        this.fromName = fromName;
    }

    @Override
    public void realmSet$fromTitle(String fromTitle) {
        this.fromTitle = fromTitle;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$isActive(Boolean isActive) {
        this.isActive = isActive;
    }

    @Override
    public void realmSet$to(int to) {
        this.to = to;
    }

    @Override
    public void realmSet$toCompany(String toCompany) {
        this.toCompany = toCompany;
    }

    @Override
    public void realmSet$toImageUrl(String toImageUrl) {
        this.toImageUrl = toImageUrl;
    }

    @Override
    public void realmSet$toName(String toName) {
        this.toName = toName;
    }

    @Override
    public void realmSet$toTitle(String toTitle) {
        this.toTitle = toTitle;
    }

}

/*
 * Caches chat messages in the default Realm and calls the chat message endpoints. sync downloads
 * every message with a GET and, in one transaction, replaces the whole local table. send posts one
 * new message and, on success, inserts the message row the server returns without clearing the
 * others. getInfo and getList read the cache, with getList giving one session's messages in date
 * order. Both network methods report success to the caller's AsyncTaskCallback with true, and only
 * after the local write has committed.
 */
package evnt.merck.Models;

import android.util.Log;

import evnt.merck.Helpers.AsyncTaskCallback;
import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Helpers.TaskCallback;
import evnt.merck.Helpers.WebApiHelper;

import io.realm.ChatMessageModelRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageModel extends RealmObject implements ChatMessageModelRealmProxyInterface {

    /**
     * Primary key, taken from the server's id. createObject throws when a row with that id already
     * exists, which in send means the message is already cached.
     */
    @PrimaryKey
    public int id;
    /**
     * Links a message to its session; getList filters on this field.
     */
    public int chatSessionID;
    public int from;
    public int statusID;

    public String message;
    public String imageUrl;

    /**
     * getList sorts on this field. The constructor starts it at the moment the object is built.
     */
    public Date enteredDate;
    public Boolean isActive;

    /**
     * Sets non-null starting values for the fields listed; statusID is left at the int default of
     * 0.
     */
    public ChatMessageModel() {
        this.id = 0;
        this.chatSessionID = 0;
        this.from = 0;
        this.message = "";
        this.imageUrl = "";
        this.enteredDate = new Date();
        this.isActive = false;
    }

    /**
     * Returns the message with this primary key, or null when none is cached, since findFirst
     * returns null on no match.
     */
    public static ChatMessageModel getInfo(int ID){

        Realm realm = Realm.getDefaultInstance();

        ChatMessageModel result = realm.where(ChatMessageModel.class)
                .equalTo("id", ID)
                .findFirst();

        return result;
    }

    /**
     * Returns one session's messages as a live RealmResults, oldest first by enteredDate, read
     * through the Realm instance opened here.
     */
    public static RealmResults<ChatMessageModel> getList(int sessionId) {
        Realm realm = Realm.getDefaultInstance();
        final RealmResults<ChatMessageModel> result = realm.where(ChatMessageModel.class)
                .equalTo("chatSessionID", sessionId).findAll().sort("enteredDate");

        return result;
    }

    /**
     * Replaces every cached message, across all sessions, with the server list. The callback fires
     * after the write commits.
     */
    public static void sync(final AsyncTaskCallback callback) {

        // An exception while building or starting the request is only logged, and the callback is
        // not called.
        try {

            JSONObject objJson = new JSONObject();

            WebApiHelper myHelper = new WebApiHelper(new TaskCallback() {
                @Override
                public void onSuccess(Object response) throws JSONException {

                    super.onSuccess(response);

                    // A body that is not a JSON array throws here, before any transaction starts,
                    // so the cached messages are left as they were.
                    final JSONArray apiResponse = new JSONArray(response.toString());

                    Realm realm = Realm.getDefaultInstance();

                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {

                            // Deletes and inserts share one transaction. If a row fails to parse,
                            // the whole transaction is cancelled.
                            realm.delete(ChatMessageModel.class);

                            try {

                                for(int i = 0; i < apiResponse.length(); i++){

                                    JSONObject obj = (JSONObject) apiResponse.get(i);

                                    // If the response repeats an id, the second createObject
                                    // throws, and that rolls back the delete as well as the
                                    // earlier inserts.
                                    int id = Integer.parseInt(obj.getString("id"));

                                    ChatMessageModel my = realm.createObject(ChatMessageModel.class, id);

                                    if(obj.isNull("chatSessionID") == false) {
                                        my.realmSet$chatSessionID(Integer.parseInt(obj.getString("chatSessionID")));
                                    }

                                    if(obj.isNull("from") == false) {
                                        my.realmSet$from(Integer.parseInt(obj.getString("from")));
                                    }

                                    if(obj.isNull("message") == false) {
                                        my.realmSet$message(obj.getString("message"));
                                    }

                                    if(obj.isNull("imageUrl") == false) {
                                        my.realmSet$imageUrl(obj.getString("imageUrl"));
                                    }

                                    // Read under the key IsActive. Only "true", in any letter
                                    // case, sets the field to true.
                                    if(obj.isNull("IsActive") == false) {
                                        my.realmSet$isActive(Boolean.parseBoolean(obj.getString("IsActive")));
                                    }

                                    if(obj.isNull("enteredDate") == false) {
                                        // ConfigHelper.stringToDate converts the text. An
                                        // exception there cancels the whole sync, like any other
                                        // parse error.
                                        my.realmSet$enteredDate(ConfigHelper.stringToDate(obj.getString("enteredDate")));
                                    }

                                    if(obj.isNull("statusID") == false) {
                                        my.realmSet$statusID(Integer.parseInt(obj.getString("statusID")));
                                    }
                                }

                            } catch (Exception ex){
                                ex.printStackTrace();
                                throw new RuntimeException(ex);
                            }

                        }
                    });

                    realm.close();

                    callback.onSuccess(true);
                }

                @Override
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    callback.onError(apiResponse);
                }


            });
            // The request has no session filter, and every message in the response replaces the
            // local table across all sessions.
            myHelper.execute(ConfigHelper.DataServiceUrl + "api/chatmessage/getList?", "GET", objJson);

        } catch (Exception error){
            Log.d("VS", error.toString());
        }
    }

    /**
     * Posts a message to a session and caches the message the server returns. Unlike sync, it adds
     * one row and keeps the rest, so the new message shows up in getList without a full resync.
     */
    public static void send(int sessionId, String text, final AsyncTaskCallback callback){
        try{

            JSONObject objJson = new JSONObject();

            // The request key is chatSessionId, while the response field is read as chatSessionID.
            // Because org.json keys are case-sensitive, these are two distinct keys.
            objJson.put("chatSessionId", sessionId);
            objJson.put("message", text);

            WebApiHelper myHelper = new WebApiHelper(new TaskCallback() {
                @Override
                public void onSuccess(Object response) throws JSONException {

                    super.onSuccess(response);

                    // The response must be a single JSON object describing the stored message.
                    // Anything else throws before a transaction starts.
                    JSONObject obj = new JSONObject(response.toString());

                    Realm realm = Realm.getDefaultInstance();

                    try {

                        ChatMessageModel myMsg = new ChatMessageModel();

                        // The write is synchronous on the calling thread, as in sync, so
                        // onSuccess(true) comes only after the commit.
                        realm.beginTransaction();

                        // The server-assigned id becomes the primary key. If that id is already
                        // cached, for example because a sync fetched it first, createObject throws
                        // and the catch rolls back the write.
                        int id = Integer.parseInt(obj.getString("id"));


                        ChatMessageModel my = realm.createObject(ChatMessageModel.class, id);

                        // As in sync, each field is copied only when its key is present and not
                        // JSON null.
                        if(obj.isNull("chatSessionID") == false) {
                            my.realmSet$chatSessionID(Integer.parseInt(obj.getString("chatSessionID")));
                        }

                        if(obj.isNull("from") == false) {
                            my.realmSet$from(Integer.parseInt(obj.getString("from")));
                        }

                        if(obj.isNull("message") == false) {
                            my.realmSet$message(obj.getString("message"));
                        }

                        if(obj.isNull("imageUrl") == false) {
                            my.realmSet$imageUrl(obj.getString("imageUrl"));
                        }

                        if(obj.isNull("IsActive") == false) {
                            my.realmSet$isActive(Boolean.parseBoolean(obj.getString("IsActive")));
                        }

                        if(obj.isNull("enteredDate") == false) {
                            my.realmSet$enteredDate(ConfigHelper.stringToDate(obj.getString("enteredDate")));
                        }

                        realm.commitTransaction();

                        callback.onSuccess(true);

                    } catch (Exception error){
                        // isInTransaction is false when the exception comes after
                        // commitTransaction, so only a write that is still open gets rolled back.
                        if(realm.isInTransaction()) {
                            realm.cancelTransaction();
                        }
                        // The exception object itself is handed to onError, whereas the network
                        // error path passes the server response.
                        callback.onError(error);
                    }

                    // Runs after either the success or the error callback has returned.
                    realm.close();
                }

                @Override
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    callback.onError(apiResponse);

                }


            });
            // The POST body carries the session id and the message text.
            myHelper.execute(ConfigHelper.DataServiceUrl + "api/chatmessage/send" , "POST", objJson);

        } catch (Exception error){
            Log.d("VS", error.toString());
        }
    }

    /**
     * On managed objects these accessors are overridden by Realm's generated subclass, so the
     * field bodies here apply only to unmanaged instances built with new.
     */
    @Override
    public int realmGet$chatSessionID() {
        return chatSessionID;
    }

    @Override
    public Date realmGet$enteredDate() {
        return enteredDate;
    }

    @Override
    public int realmGet$from() {
        return from;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$imageUrl() {
        return imageUrl;
    }

    @Override
    public Boolean realmGet$isActive() {
        return isActive;
    }

    @Override
    public String realmGet$message() {
        return message;
    }

    @Override
    public int realmGet$statusID() {
        return statusID;
    }

    @Override
    public void realmSet$chatSessionID(int chatSessionID) {
        this.chatSessionID = chatSessionID;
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
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$imageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public void realmSet$isActive(Boolean isActive) {
        this.isActive = isActive;
    }

    @Override
    public void realmSet$message(String message) {
        this.message = message;
    }

    @Override
    public void realmSet$statusID(int statusID) {
        this.statusID = statusID;
    }

}

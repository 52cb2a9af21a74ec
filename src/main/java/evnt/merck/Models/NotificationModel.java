/*
 * Keeps notifications in the default Realm and replaces them from the data service for the
 * configured event. sync parses the response array and, in one executeTransaction, deletes every
 * NotificationModel and creates one row per element. Entry dates are converted by
 * ConfigHelper.stringToDate. It then closes the Realm and reports true to the caller. getInfo
 * fetches one notification by id, and getList returns all of them newest first. Both return live
 * managed results from a Realm left open on the calling thread.
 */
package evnt.merck.Models;

import android.util.Log;

import evnt.merck.Helpers.AsyncTaskCallback;
import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Helpers.TaskCallback;
import evnt.merck.Helpers.WebApiHelper;

import io.realm.NotificationModelRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationModel extends RealmObject implements NotificationModelRealmProxyInterface {
    /**
     * Filled from the server id; an id repeated within one response collides on this key and the
     * transaction is cancelled.
     */
    @PrimaryKey
    public int id ;
    public String body ;
    public String title ;
    public Boolean isActive ;
    public int navTypeID ;
    /**
     * Used by getList for ordering; it is set from the response only when the enteredDate key is
     * present and not null.
     */
    public Date enteredDate ;
    /**
     * These are the starting values for an instance built with new; enteredDate starts at
     * construction time.
     */
    public NotificationModel()
    {
        this.id = 0;
        this.body = "";
        this.title = "";
        this.isActive = false;
        this.navTypeID = 0;
        this.enteredDate = new Date();
    }
    /**
     * findFirst returns null when no notification has this id; the Realm is not closed, since the
     * returned managed object reads through it.
     */
    public static NotificationModel getInfo(int id)
    {
        Realm realm = Realm.getDefaultInstance();
        NotificationModel result = realm.where(NotificationModel.class).equalTo("id",id).findFirst();
        return  result;
    }
    /**
     * Sorted by enteredDate descending, so one entered today comes before one entered yesterday.
     */
    public static RealmResults<NotificationModel> getList()
    {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<NotificationModel> result = realm.where(NotificationModel.class).findAll().sort("enteredDate", Sort.DESCENDING);
        return  result;
    }
    /**
     * Calling this only starts the request; the outcome arrives later through the callback.
     * Exceptions while building the request are only logged, and the caller is not told of them.
     */
    public static void sync(final AsyncTaskCallback callback) {
        try {
            JSONObject objJson = new JSONObject();
            WebApiHelper myHelper = new WebApiHelper(new TaskCallback() {
                @Override
                public void onSuccess(Object result) throws JSONException {
                    super.onSuccess(result);
                    // A body that is not a JSON array throws JSONException here, before any Realm
                    // is opened.
                    final JSONArray apiResponse = new JSONArray(result.toString());
                    Realm realm = Realm.getDefaultInstance();
                    // Writes run on this thread; the success call below happens after
                    // they commit.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            try {
                                // Removes every stored notification first, so after commit only
                                // the server's list remains; an empty array clears them all.
                                realm.delete(NotificationModel.class);
                                for (int i = 0; i < apiResponse.length(); i++) {
                                    JSONObject obj = (JSONObject) apiResponse.get(i);
                                    // getString yields a numeric id as text, so 9 becomes "9" and
                                    // parses to 9; a missing or fractional id aborts the
                                    // transaction.
                                    int id = Integer.parseInt(obj.getString("id"));
                                    NotificationModel my = realm.createObject(NotificationModel.class, id);
                                    // isNull is true for both a missing key and JSON null, so
                                    // either case skips the setter.
                                    if (!obj.isNull("body")) {
                                        my.realmSet$body(obj.getString("body"));
                                    }
                                    if (!obj.isNull("title")) {
                                        my.realmSet$title(obj.getString("title"));
                                    }
                                    // The key is capitalised IsActive; parseBoolean gives true
                                    // only for the text true in any case.
                                    if (!obj.isNull("IsActive")) {
                                        my.realmSet$isActive(Boolean.parseBoolean(obj.getString("IsActive")));
                                    }
                                    if (!obj.isNull("navTypeID")) {
                                        // navTypeID must be a whole number; 2 becomes "2" and then
                                        // 2, while other text throws and cancels the transaction.
                                        my.realmSet$navTypeID(Integer.parseInt(obj.getString("navTypeID")));
                                    }
                                    if (!obj.isNull("enteredDate")) {
                                        my.realmSet$enteredDate(ConfigHelper.stringToDate(obj.getString("enteredDate")));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Rethrowing as unchecked lets execute report the failure to
                                // Realm, which undoes the delete and the inserts made so far.
                                throw new RuntimeException(e);
                            }
                        }
                    });
                    // Closed before the caller is told, so readers must open their own instance; a
                    // thrown transaction leaves onSuccess before this line.
                    realm.close();
                    callback.onSuccess(true);
                }

                @Override
                public void onError(Object result) {
                    super.onError(result);
                    // Forwards the helper's error object unchanged; Realm is not opened on this
                    // path.
                    callback.onError(result);
                }
            });
            // The event id is appended to the query string as it stands; the empty JSON object
            // goes along with the GET verb.
            myHelper.execute(ConfigHelper.DataServiceUrl + "api/mobilenotification/getList?EventID=" + ConfigHelper.EventID, "GET", objJson);
        } catch (Exception ex) {
            // Setup failures are only logged at debug level under the tag VS.
            Log.d("VS", ex.toString());
        }
    }

    /**
     * Plain field accessors required by the proxy interface; sync writes through the realmSet$
     * setters on objects from createObject.
     */
    @Override
    public String realmGet$body() {
        return body;
    }

    @Override
    public Date realmGet$enteredDate() {
        return enteredDate;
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
    public int realmGet$navTypeID() {
        return navTypeID;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$body(String body) {
        this.body = body;
    }

    @Override
    public void realmSet$enteredDate(Date enteredDate) {
        this.enteredDate = enteredDate;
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
    public void realmSet$navTypeID(int navTypeID) {
        this.navTypeID = navTypeID;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }
}

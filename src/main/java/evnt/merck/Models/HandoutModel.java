/*
 * Stores session handout records in the default Realm and refreshes them from the data service.
 * sync builds a WebApiHelper whose callback parses the response as a JSON array. Inside one
 * transaction it deletes every stored HandoutModel and creates one row per array element. It then
 * closes the Realm and reports true to the caller's AsyncTaskCallback. Errors reported by the
 * helper pass straight through to the caller's onError. The realmGet$/realmSet$ pairs back the
 * Realm proxy interface, and sync fills each new object through them.
 */
package evnt.merck.Models;

import android.util.Log;

import evnt.merck.Helpers.AsyncTaskCallback;
import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Helpers.TaskCallback;
import evnt.merck.Helpers.WebApiHelper;

import io.realm.HandoutModelRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandoutModel extends RealmObject implements HandoutModelRealmProxyInterface {
    /**
     * createObject receives the server id as this key, so the delete clears the table first and
     * only an id repeated inside one response can collide; Realm then throws on the duplicate key.
     */
    @PrimaryKey
    public int id;
    public int sessionID ;
    public int fileTypeID ;
    public String name ;
    public String handoutUrl ;
    public Boolean isActive ;
    public int sortOrder ;
    /**
     * These are the starting values for an instance built with new; sync sets a field only when
     * its key is present and not JSON null.
     */
    public HandoutModel()
    {
        this.id = 0;
        this.sessionID = 0;
        this.fileTypeID = 0;
        this.name = "";
        this.handoutUrl = "";
        this.isActive = false;
        this.sortOrder = 0;
    }
    /**
     * Calling this only starts the request; the callback fires later with true, or with whatever
     * error object the helper reports. Exceptions raised while building the request are logged and
     * nothing is sent to the callback.
     */
    public static void sync(final AsyncTaskCallback callback) {
        try {
            JSONObject objJson = new JSONObject();
            WebApiHelper myHelper = new WebApiHelper(new TaskCallback() {
                @Override
                public void onSuccess(Object result) throws JSONException {
                    super.onSuccess(result);
                    // The body must be a top-level JSON array; an object or an empty body makes
                    // this constructor throw JSONException before any Realm is opened.
                    final JSONArray apiResponse = new JSONArray(result.toString());
                    Realm realm = Realm.getDefaultInstance();
                    // Runs on this thread; a failure cancels the writes and reaches onError.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            try {
                                // Clears the whole table first, so the stored set becomes exactly
                                // the server's list; an empty array leaves no handouts at all.
                                realm.delete(HandoutModel.class);
                                for (int i = 0; i < apiResponse.length(); i++) {
                                    JSONObject obj = (JSONObject) apiResponse.get(i);
                                    // getString gives a numeric id in text form, so 42 becomes
                                    // "42" and parses to 42; "42.0" or a missing id throws and
                                    // aborts the transaction.
                                    int id = Integer.parseInt(obj.getString("id"));
                                    HandoutModel my = realm.createObject(HandoutModel.class, id);
                                    // isNull is true both for a missing key and for JSON null, so
                                    // either case skips the setter and leaves the field as the new
                                    // object holds it.
                                    if (!obj.isNull("name")) {
                                        my.realmSet$name(obj.getString("name"));
                                    }
                                    if (!obj.isNull("sessionID")) {
                                        my.realmSet$sessionID(Integer.parseInt(obj.getString("sessionID")));
                                    }
                                    if (!obj.isNull("fileTypeID")) {
                                        my.realmSet$fileTypeID(Integer.parseInt(obj.getString("fileTypeID")));
                                    }

                                    if (!obj.isNull("handoutUrl")) {
                                        my.realmSet$handoutUrl(obj.getString("handoutUrl"));
                                    }
                                    if (!obj.isNull("sortOrder")) {
                                        my.realmSet$sortOrder(Integer.parseInt(obj.getString("sortOrder")));
                                    }
                                    // This key is capitalised IsActive, unlike the others;
                                    // parseBoolean yields true only for the text true in any
                                    // letter case, so "1" or "yes" store false.
                                    if (!obj.isNull("IsActive")) {
                                        my.realmSet$isActive(Boolean.parseBoolean(obj.getString("IsActive")));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Wrapping in RuntimeException lets checked JSON and parse errors
                                // escape execute, which cannot declare checked exceptions, so
                                // Realm sees the failure.
                                throw new RuntimeException(e);
                            }
                        }
                    });
                    // The Realm is closed before the caller is told, so the caller must open its
                    // own instance to read the new rows. If the transaction throws, the exception
                    // leaves onSuccess before this line.
                    realm.close();
                    // Called only after the transaction has committed.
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
            // No EventID parameter is appended here, unlike the other models' list requests; the
            // empty JSON object is passed along with the GET verb.
            myHelper.execute(ConfigHelper.DataServiceUrl + "api/sessionHandout/getList?", "GET", objJson);
        } catch (Exception ex) {
            Log.d("VS", ex.toString());
        }
    }

    /**
     * Plain field accessors required by the proxy interface; sync writes through the realmSet$
     * methods rather than the public fields.
     */
    @Override
    public int realmGet$fileTypeID() {
        return fileTypeID;
    }

    @Override
    public String realmGet$handoutUrl() {
        return handoutUrl;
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
    public String realmGet$name() {
        return name;
    }

    @Override
    public int realmGet$sessionID() {
        return sessionID;
    }

    @Override
    public int realmGet$sortOrder() {
        return sortOrder;
    }

    @Override
    public void realmSet$fileTypeID(int fileTypeID) {
        this.fileTypeID = fileTypeID;
    }

    @Override
    public void realmSet$handoutUrl(String handoutUrl) {
        this.handoutUrl = handoutUrl;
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
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$sessionID(int sessionID) {
        this.sessionID = sessionID;
    }

    @Override
    public void realmSet$sortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}

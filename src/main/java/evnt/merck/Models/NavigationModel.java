/*
 * Keeps navigation entries in the default Realm and replaces them from the data service for the
 * configured event. sync parses the response array and runs one executeTransaction that deletes
 * every NavigationModel and creates one row per element. It closes the Realm and then reports true
 * to the caller. Setup failures and helper errors both reach the caller's onError. getInfo looks
 * one entry up by id and getList returns all entries in sortOrder; both return live managed
 * results from a Realm left open on the calling thread.
 */
package evnt.merck.Models;

import evnt.merck.Helpers.AsyncTaskCallback;
import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Helpers.TaskCallback;
import evnt.merck.Helpers.WebApiHelper;

import io.realm.NavigationModelRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationModel extends RealmObject implements NavigationModelRealmProxyInterface {
    /**
     * Taken from the server id; because the table is cleared first, only a repeated id inside one
     * response collides and aborts the transaction.
     */
    @PrimaryKey
    public int id;
    public String name;
    public Boolean isActive;
    public String imageUrl;
    public int sortOrder;
    public String value;
    public int typeID;

    /**
     * These are the starting values for an instance built with new; sync sets a field only when
     * its key is present and not JSON null.
     */
    public NavigationModel()
    {
        this.id = 0;
        this.name = "";
        this.isActive = false;
        this.imageUrl = "";
        this.sortOrder = 0;
        this.value = "";
        this.typeID = 0;
    }

    /**
     * Unlike the other models, an exception while building the request is passed to
     * callback.onError, so the caller hears about setup failures too.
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
                    // Writes happen on this thread before this call returns, so the success
                    // below follows the commit.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            try {
                                // Clears every stored entry first, so after commit the table holds
                                // only the server's list; an empty array leaves no navigation
                                // entries.
                                realm.delete(NavigationModel.class);
                                for (int i = 0; i < apiResponse.length(); i++) {
                                    JSONObject obj = (JSONObject) apiResponse.get(i);
                                    // getString turns a numeric id into text, so 5 becomes "5" and
                                    // parses to 5; a missing or fractional id throws and the
                                    // transaction is cancelled.
                                    int id = Integer.parseInt(obj.getString("id"));
                                    NavigationModel my = realm.createObject(NavigationModel.class, id);
                                    // isNull is true for both a missing key and JSON null, so such
                                    // fields are left as the new object holds them.
                                    if (!obj.isNull("name")) {
                                        my.realmSet$name(obj.getString("name"));
                                    }
                                    if (!obj.isNull("value")) {
                                        my.realmSet$value(obj.getString("value"));
                                    }
                                    // The key is capitalised IsActive; parseBoolean gives true
                                    // only for the text true in any case.
                                    if (!obj.isNull("IsActive")) {
                                        my.realmSet$isActive(Boolean.parseBoolean(obj.getString("IsActive")));
                                    }
                                    if (!obj.isNull("typeID")) {
                                        // typeID and sortOrder must parse as whole numbers: 3
                                        // becomes "3" and then 3, while "3.5" throws and cancels
                                        // the whole transaction.
                                        my.realmSet$typeID(Integer.parseInt(obj.getString("typeID")));
                                    }
                                    if (!obj.isNull("sortOrder")) {
                                        my.realmSet$sortOrder(Integer.parseInt(obj.getString("sortOrder")));
                                    }
                                    if (!obj.isNull("imageUrl")) {
                                        my.realmSet$imageUrl(obj.getString("imageUrl"));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Rethrowing as unchecked lets execute report the failure to
                                // Realm, which cancels the delete and the inserts made so far.
                                throw new RuntimeException(e);
                            }
                        }
                    });
                    // The Realm is closed before the caller is told, so readers must use their own
                    // instance. A thrown transaction leaves onSuccess before this line.
                    realm.close();
                    // Fires once the transaction has finished writing.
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
            myHelper.execute(ConfigHelper.DataServiceUrl + "api/mobilenavigation/getList?EventID=" + ConfigHelper.EventID, "GET", objJson);
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onError(ex);
        }
    }

    /**
     * findFirst returns null when no entry has this id; the Realm is not closed, since the
     * returned managed object reads through it.
     */
    public static NavigationModel getInfo(int id)
    {
        Realm realm = Realm.getDefaultInstance();
        NavigationModel result = realm.where(NavigationModel.class).equalTo("id",id).findFirst();
        return  result;
    }
    /**
     * sortOrder is an int, so entries order numerically: 2 comes before 10, unlike a text sort.
     */
    public static RealmResults<NavigationModel> getList()
    {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<NavigationModel> result = realm.where(NavigationModel.class).findAll().sort("sortOrder");
        return  result;
    }

    /**
     * Plain field accessors required by the proxy interface; sync writes through the realmSet$
     * setters on objects from createObject.
     */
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
    public String realmGet$name() {
        return name;
    }

    @Override
    public int realmGet$sortOrder() {
        return sortOrder;
    }

    @Override
    public int realmGet$typeID() {
        return typeID;
    }

    @Override
    public String realmGet$value() {
        return value;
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
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$sortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public void realmSet$typeID(int typeID) {
        this.typeID = typeID;
    }

    @Override
    public void realmSet$value(String value) {
        this.value = value;
    }
}

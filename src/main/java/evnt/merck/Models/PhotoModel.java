/*
 * Stores photo entries as Realm rows and refreshes them from the data service. sync sends a GET
 * through WebApiHelper, and its success callback parses the reply as a JSON array. Inside one
 * Realm transaction it deletes every PhotoModel row and creates one row per array item keyed by
 * its id, then tells the caller's AsyncTaskCallback. getInfo and getList read back from the
 * default Realm, by id or ordered by sortOrder, so they reflect the last completed sync. The
 * realmGet$/realmSet$ methods read and write the public fields directly.
 */
package evnt.merck.Models;

import android.util.Log;

import evnt.merck.Helpers.AsyncTaskCallback;
import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Helpers.TaskCallback;
import evnt.merck.Helpers.WebApiHelper;

import io.realm.PhotoModelRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoModel extends RealmObject implements PhotoModelRealmProxyInterface {
    /**
     * Primary key taken from each response item's id; two items with the same id in one response
     * make the second createObject throw, which cancels the whole import.
     */
    @PrimaryKey
    public int id;
    public String name;
    public String shortDescription;
    public String longDescription;
    public String imageUrl;
    public String thumbnailUrl;
    public int sortOrder;
    public Boolean isActive;
    public Date enteredDate;

    /**
     * Gives each field a non-null default: zero for the numbers, empty text for the strings, false
     * for isActive, and the construction time for enteredDate.
     */
    public PhotoModel() {
        this.id = 0;
        this.name = "";
        this.shortDescription = "";
        this.longDescription = "";
        this.imageUrl = "";
        this.thumbnailUrl = "";
        this.sortOrder = 0;
        this.isActive = false;
        this.enteredDate = new Date();
    }

    /**
     * Returns the row whose id equals Key, or null when none matches; because id is the primary
     * key, at most one row can match.
     */
    public static PhotoModel getInfo(int Key){

        Realm realm = Realm.getDefaultInstance();
        PhotoModel info= realm.where(PhotoModel.class)
                .equalTo("id", Key).findFirst();
        return info;
    }
    /**
     * Copies all rows into an ArrayList in ascending sortOrder, so rows with sortOrder 3, 1 and 2
     * come back as 1, 2, 3; an empty table gives an empty list.
     */
    public static ArrayList<PhotoModel> getList(){
        Realm realm = Realm.getDefaultInstance();
        ArrayList<PhotoModel> list = new ArrayList<PhotoModel>
                (realm.where(PhotoModel.class)
                        .findAll()
                        .sort("sortOrder"));
        return list;
    }

    /**
     * Replaces all photo rows with the service response; callback.onSuccess(true) fires after the
     * write has finished.
     */
    public static void sync(final AsyncTaskCallback callback){
        try {
            // Empty JSON object handed to the helper along with the GET request; nothing is added
            // to it.
            final JSONObject objJson = new JSONObject();
            WebApiHelper myHelper = new WebApiHelper(new TaskCallback()
            {
                @Override
                public void onSuccess(Object res) throws JSONException {
                    super.onSuccess(res);
                    // The reply must be a JSON array; any other text makes this constructor throw
                    // JSONException before the realm is opened.
                    final JSONArray apiResponse = new JSONArray(res.toString());
                    final Realm realm = Realm.getDefaultInstance();
                    // executeTransaction commits when execute returns normally and cancels the
                    // write if it throws, so a failed import leaves the earlier rows in place. It
                    // then rethrows, which skips the close and the success call below.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override public void execute(Realm realm) {
                            try
                            {
                                // Clearing the table first means photos missing from the new
                                // response are removed rather than kept.
                                realm.delete(PhotoModel.class);
                            for (int i = 0; i < apiResponse.length(); i++) {

                                JSONObject obj = (JSONObject) apiResponse.get(i);
                                // The id arrives as a string; a non-numeric id throws, which is
                                // caught below and cancels the whole write.
                                int id = Integer.parseInt(obj.getString("id"));
                                PhotoModel my = realm.createObject(PhotoModel.class,id);
                                // isNull is true both for a JSON null and for a missing key, so
                                // such fields are simply not assigned.
                                if(!obj.isNull("name")) my.name = obj.getString("name");
                                if(!obj.isNull("shortDescription")) my.shortDescription = obj.getString("shortDescription");
                                if(!obj.isNull("longDescription")) my.longDescription = obj.getString("longDescription");
                                if(!obj.isNull("imageUrl")) my.imageUrl = obj.getString("imageUrl");
                                if(!obj.isNull("thumbnailUrl")) my.thumbnailUrl = obj.getString("thumbnailUrl");
                                // sortOrder text must parse as an int: "5" gives 5, while "5.0" or
                                // "abc" throws and cancels the write.
                                if(!obj.isNull("sortOrder")) my.sortOrder = Integer.parseInt(obj.getString("sortOrder"));
                                // The response key is IsActive with a capital I; parseBoolean
                                // ignores case, so "true" and "TRUE" give true, while "1" or "yes"
                                // give false.
                                if(!obj.isNull("IsActive")) my.isActive = Boolean.parseBoolean(obj.getString("IsActive"));
                                if(!obj.isNull("enteredDate")) my.enteredDate = ConfigHelper.stringToDate(obj.getString("enteredDate"));

                            }
                        }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                                throw new RuntimeException(ex);
                            }
                        }
                    });
                    realm.close();
                    // Runs after the transaction commits, so readers see the new data.
                    callback.onSuccess(true);
                }

                @Override
                public void onError(Object res) {
                    super.onError(res);
                    // Service failures go straight to the caller's callback.
                    callback.onError(res);
                }
            });
            // Unlike the session and speaker syncs, this request adds no EventID parameter.
            myHelper.execute(ConfigHelper.DataServiceUrl + "api/photo/getList?", "GET", objJson);

        }
        catch (Exception ex){
            // Exceptions thrown while building or starting the request are only logged, and the
            // caller's callback is not told.
            Log.d("VS", ex.toString());
        }

    }

    /**
     * Each realmGet$/realmSet$ pair below returns or assigns the field of the same name,
     * implementing PhotoModelRealmProxyInterface.
     */
    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public String realmGet$shortDescription() {
        return shortDescription;
    }

    @Override
    public void realmSet$shortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    @Override
    public String realmGet$longDescription() {
        return longDescription;
    }

    @Override
    public void realmSet$longDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    @Override
    public Date realmGet$enteredDate() {
        return enteredDate;
    }

    @Override
    public void realmSet$enteredDate(Date enteredDate) {
        this.enteredDate = enteredDate;
    }

    @Override
    public int realmGet$sortOrder() {
        return sortOrder;
    }

    @Override
    public void realmSet$sortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public Boolean realmGet$isActive() {
        return isActive;
    }

    @Override
    public void realmSet$isActive(Boolean isActive) {
        this.isActive = isActive;
    }

    @Override
    public String realmGet$imageUrl() {
        return imageUrl;
    }

    @Override
    public void realmSet$imageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public String realmGet$thumbnailUrl() {
        return thumbnailUrl;
    }

    @Override
    public void realmSet$thumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}

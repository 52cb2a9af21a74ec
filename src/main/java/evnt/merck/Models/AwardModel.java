/*
 * Caches the award list in the default Realm and reads it back. sync downloads the full list with
 * a GET, then in one transaction deletes every stored award and inserts one row per JSON entry,
 * copying each field only when its key is present and not JSON null. getInfo and getList then
 * query that table, so they see whatever the last successful sync committed. The
 * realmGet$/realmSet$ pairs are the accessors Realm uses to read and write each field.
 */
package evnt.merck.Models;

import android.util.Log;

import evnt.merck.Helpers.AsyncTaskCallback;
import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Helpers.TaskCallback;
import evnt.merck.Helpers.WebApiHelper;

import io.realm.AwardModelRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AwardModel extends RealmObject implements AwardModelRealmProxyInterface {

    /**
     * Primary key, which createObject in sync needs at creation time. A second row with the same
     * id in one transaction throws, which cancels the whole sync.
     */
    @PrimaryKey
    public int id;
    /**
     * Sort key for getList, in ascending order, so an award with sortOrder 1 is listed before one
     * with 5.
     */
    public int sortOrder;

    public String longDescription;
    public String name;
    public String shortDescription;
    public String imageUrl;

    /**
     * A boxed Boolean, so unlike the int fields it can hold null; the constructor starts it at
     * false.
     */
    public Boolean isActive;
    public Boolean isPublic;
    public String winnerName;
    public String winnerImageUrl;

    /**
     * Gives every field a non-null starting value, so an instance built with new reads empty
     * strings, 0 and false rather than null.
     */
    public AwardModel() {
        this.id = 0;
        this.name = "";
        this.shortDescription = "";
        this.longDescription = "";
        this.imageUrl = "";
        this.isActive = false;
        this.winnerName = "";
        this.winnerImageUrl = "";
        this.sortOrder = 0;
        this.isPublic = false;
    }

    /**
     * Looks up one award by primary key and returns a managed object from the default Realm opened
     * here. When no row has that id, findFirst returns null, so callers must check the result
     * before use.
     */
    public static AwardModel getInfo(int ID){

        Realm realm = Realm.getDefaultInstance();

        AwardModel result = realm.where(AwardModel.class)
                .equalTo("id", ID)
                .findFirst();

        return result;
    }

    /**
     * Returns all awards sorted ascending by sortOrder and copied into an ArrayList. The list's
     * size and order are fixed at the time of the call, while each element is still a managed
     * Realm object.
     */
    public static ArrayList<AwardModel> getList(){
        Realm realm = Realm.getDefaultInstance();
        ArrayList<AwardModel> result = new ArrayList<>(realm.where(AwardModel.class).findAll().sort("sortOrder"));
        return result;
    }

    /**
     * Fetches all awards and replaces the local table. onSuccess(true) fires once the write
     * commits.
     */
    public static void sync(final AsyncTaskCallback callback) {

        // If building or starting the request throws, the error is only logged below, and the
        // callback gets neither onSuccess nor onError.
        try {

            JSONObject objJson = new JSONObject();

            WebApiHelper myHelper = new WebApiHelper(new TaskCallback() {
                @Override
                public void onSuccess(Object response) throws JSONException {

                    super.onSuccess(response);

                    // The response body must be a JSON array. Anything else throws JSONException
                    // here, before any local row is touched.
                    final JSONArray apiResponse = new JSONArray(response.toString());

                    Realm realm = Realm.getDefaultInstance();

                    // executeTransaction runs the block synchronously. It commits when the block
                    // returns normally and rolls back when the block throws.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {

                            // Clears the table first, so awards missing from the response are gone
                            // after the commit, and an empty array leaves the table empty.
                            realm.delete(AwardModel.class);

                            try {

                                // A parse error stops the loop, and the exception is caught inside
                                // the transaction and rethrown, so the delete and the rows inserted
                                // up to that point are cancelled together.
                                for(int i = 0; i < apiResponse.length(); i++){

                                    JSONObject obj = (JSONObject) apiResponse.get(i);

                                    // getString turns a JSON number into text, so an id of 42
                                    // arrives as "42" and parses to 42. A missing id or
                                    // non-numeric text throws and cancels the sync.
                                    int id = Integer.parseInt(obj.getString("id"));

                                    // Creates the managed row with its primary key already set;
                                    // the remaining fields are filled through the realmSet$
                                    // accessors.
                                    AwardModel my = realm.createObject(AwardModel.class, id);

                                    // isNull is true both when the key is missing and when it
                                    // holds JSON null. In either case the field is skipped and the
                                    // row keeps its starting value.
                                    if(obj.isNull("name") == false) {
                                        my.realmSet$name(obj.getString("name"));
                                    }

                                    if(obj.isNull("winnerName") == false) {
                                        my.realmSet$winnerName(obj.getString("winnerName"));
                                    }

                                    // The key is read as IsActive with a capital I, and org.json
                                    // keys are case-sensitive. Boolean.parseBoolean returns true
                                    // only for "true" in any letter case, so "True" gives true and
                                    // "1" gives false.
                                    if(obj.isNull("IsActive") == false) {
                                        my.realmSet$isActive(Boolean.parseBoolean(obj.getString("IsActive")));
                                    }

                                    if(obj.isNull("shortDescription") == false) {
                                        my.realmSet$shortDescription(obj.getString("shortDescription"));
                                    }

                                    if(obj.isNull("longDescription") == false) {
                                        my.realmSet$longDescription(obj.getString("longDescription"));
                                    }

                                    if(obj.isNull("imageUrl") == false) {
                                        my.realmSet$imageUrl(obj.getString("imageUrl"));
                                    }

                                    if(obj.isNull("winnerImageUrl") == false) {
                                        my.realmSet$winnerImageUrl(obj.getString("winnerImageUrl"));
                                    }

                                    if(obj.isNull("isPublic") == false) {
                                        my.realmSet$isPublic(Boolean.parseBoolean(obj.getString("isPublic")));
                                    }

                                    // parseInt throws on text such as "2.5", and that cancels the
                                    // whole sync.
                                    if(obj.isNull("sortOrder") == false) {
                                        my.realmSet$sortOrder(Integer.parseInt(obj.getString("sortOrder")));
                                    }
                                }

                            } catch (Exception ex){
                                ex.printStackTrace();
                                throw new RuntimeException(ex);
                            }
                        }
                    });

                    realm.close();

                    // Runs after the commit, so a caller that reads at once sees the new rows.
                    callback.onSuccess(true);
                }

                @Override
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    callback.onError(apiResponse);
                }


            });
            // The trailing ? adds an empty query string, and objJson is passed with no fields.
            myHelper.execute(ConfigHelper.DataServiceUrl + "api/award/getList?", "GET", objJson);

        } catch (Exception error){
            Log.d("VS", error.toString());
        }
    }

    /**
     * On a managed object, Realm's generated subclass overrides each realmGet$/realmSet$ method to
     * read or write the database. These plain field bodies take effect only on unmanaged instances
     * built with new.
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
    public Boolean realmGet$isPublic() {
        return isPublic;
    }

    @Override
    public String realmGet$longDescription() {
        return longDescription;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$shortDescription() {
        return shortDescription;
    }

    @Override
    public int realmGet$sortOrder() {
        return sortOrder;
    }

    @Override
    public String realmGet$winnerImageUrl() {
        return winnerImageUrl;
    }

    @Override
    public String realmGet$winnerName() {
        return winnerName;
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
    public void realmSet$isPublic(Boolean isPublic) {
        this.isPublic = isPublic;
    }

    @Override
    public void realmSet$longDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$shortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    @Override
    public void realmSet$sortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public void realmSet$winnerImageUrl(String winnerImageUrl) {
        this.winnerImageUrl = winnerImageUrl;
    }

    @Override
    public void realmSet$winnerName(String winnerName) {
        this.winnerName = winnerName;
    }

}

/*
 * Holds map entries in the default Realm: contact details, descriptions, an image link and a
 * latitude/longitude pair. sync fetches them from the data service for the configured event and
 * replaces every stored MapModel in a transaction it opens and closes itself. It then reports
 * true, or the parsed array, to the caller's callback. getInfo and getList read from the default
 * Realm on the calling thread and return live managed results. The realmGet$/realmSet$ pairs back
 * the Realm proxy interface and are how sync fills each created object.
 */
package evnt.merck.Models;

import android.util.Log;

import evnt.merck.Helpers.AsyncTaskCallback;
import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Helpers.TaskCallback;
import evnt.merck.Helpers.WebApiHelper;

import io.realm.MapModelRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapModel extends RealmObject implements MapModelRealmProxyInterface {
    /**
     * Filled from the server id by createObject; an id repeated within one response makes Realm
     * throw, and the catch below then rolls the whole sync back.
     */
    @PrimaryKey
    public int id ;
    public String name ;
    public String title ;
    public String company ;
    public String email ;
    public String phone ;
    public String shortDescription ;
    public String longDescription ;
    public String imageUrl ;
    public Boolean isActive ;
    /**
     * lat and lng are boxed Doubles and can therefore hold null; the constructor starts both at
     * 0.0.
     */
    public Double lat ;
    public Double lng ;
    public int sortOrder ;
    /**
     * These are the starting values for an instance built with new; sync sets a field only when
     * its key is present and not JSON null.
     */
    public MapModel()
    {
        this.id = 0;
        this.name = "";
        this.title = "";
        this.company = "";
        this.email = "";
        this.phone = "";
        this.shortDescription = "";
        this.longDescription = "";
        this.imageUrl = "";
        this.isActive = false;
        this.lat = 0.0;
        this.lng =0.0;
        this.sortOrder = 0;
    }

    /**
     * Calling this only starts the request, and the outcome arrives later through the callback.
     * Exceptions while building the request are only logged, so the caller is not told of them.
     */
    public static void sync(final AsyncTaskCallback callback) {
        try {
            JSONObject objJson = new JSONObject();
            WebApiHelper myHelper = new WebApiHelper(new TaskCallback() {
                @Override
                public void onSuccess(Object result) throws JSONException {
                    super.onSuccess(result);
                    // Parsing happens outside the inner try, so a body that is not a JSON array
                    // throws JSONException out of onSuccess before any Realm is opened.
                    final JSONArray apiResponse = new JSONArray(result.toString());
                    Realm realm = Realm.getDefaultInstance();
                    // The transaction is begun and committed by hand, so a failure can become
                    // callback.onError instead of an exception leaving onSuccess.
                    try {
                        // This write is synchronous, so callback success follows the commit.
                        realm.beginTransaction();
                        // Clears every stored map entry first, so after commit the table matches
                        // the server list exactly; an empty array leaves it empty.
                        realm.delete(MapModel.class);
                        for (int i = 0; i < apiResponse.length(); i++) {
                            JSONObject obj = (JSONObject) apiResponse.get(i);
                            // A numeric id comes back from getString as text, so 7 becomes "7" and
                            // parses to 7; a missing or non-integer id jumps to the catch.
                            int id = Integer.parseInt(obj.getString("id"));
                            MapModel my = realm.createObject(MapModel.class, id);
                            // isNull covers both an absent key and JSON null, so either case skips
                            // the setter.
                            if (!obj.isNull("name")) {
                                my.realmSet$name(obj.getString("name"));
                            }
                            if (!obj.isNull("title")) {
                                my.realmSet$title(obj.getString("title"));
                            }
                            if (!obj.isNull("company")) {
                                my.realmSet$company(obj.getString("company"));
                            }

                            if (!obj.isNull("email")) {
                                my.realmSet$email(obj.getString("email"));
                            }
                            if (!obj.isNull("phone")) {
                                my.realmSet$phone(obj.getString("phone"));
                            }
                            if (!obj.isNull("shortDescription")) {
                                my.realmSet$shortDescription(obj.getString("shortDescription"));
                            }

                            if (!obj.isNull("longDescription")) {
                                my.realmSet$longDescription(obj.getString("longDescription"));
                            }
                            if (!obj.isNull("imageUrl")) {
                                my.realmSet$imageUrl(obj.getString("imageUrl"));
                            }

                            if (!obj.isNull("imageUrl")) {
                                my.realmSet$imageUrl(obj.getString("imageUrl"));
                            }
                            if (!obj.isNull("sortOrder")) {
                                // sortOrder must be a whole number; 3 becomes "3" and parses to 3,
                                // while "3.5" throws and cancels the sync.
                                my.realmSet$sortOrder(Integer.parseInt(obj.getString("sortOrder")));
                            }
                            // This key is capitalised IsActive; parseBoolean stores true only for
                            // the text true in any case, so any other text stores false.
                            if (!obj.isNull("IsActive")) {
                                my.realmSet$isActive(Boolean.parseBoolean(obj.getString("IsActive")));
                            }
                            if (!obj.isNull("lat")) {
                                // Coordinates also go through getString, so 51.5 becomes "51.5"
                                // and parses back to 51.5; non-numeric text aborts the whole sync.
                                my.realmSet$lat(Double.parseDouble(obj.getString("lat")));
                            }
                            if (!obj.isNull("lng")) {
                                my.realmSet$lng(Double.parseDouble(obj.getString("lng")));
                            }
                        }
                        realm.commitTransaction();
                        callback.onSuccess(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An exception from the caller's onSuccess also lands here, after the
                        // commit, so isInTransaction is checked first. In that case the caller
                        // then receives onError as well. Cancelling an open transaction undoes the
                        // delete and all inserts.
                        if (realm.isInTransaction()) {
                            realm.cancelTransaction();
                        }
                        // The error carries the parsed response array, not the exception.
                        callback.onError(apiResponse);
                    }
                    // Runs on both the success and the failure path, after the callback has been
                    // called.
                    realm.close();
                }

                @Override
                public void onError(Object result) {
                    super.onError(result);
                    callback.onError(result);
                }
            });
            // The event id is concatenated into the query string as it stands, with no encoding.
            myHelper.execute(ConfigHelper.DataServiceUrl + "api/map/getList?EventID=" + ConfigHelper.EventID, "GET", objJson);
        } catch (Exception ex) {
            Log.d("VS", ex.toString());
        }
    }

    /**
     * findFirst returns null when no row has this id. The Realm opened here is not closed, because
     * the returned managed object reads through it.
     */
    public static MapModel getInfo(int id)
    {
        Realm realm = Realm.getDefaultInstance();
        MapModel result = realm.where(MapModel.class).equalTo("id",id).findFirst();
        return  result;
    }
    /**
     * Sorted by name ascending, so the server's sortOrder does not affect this list; the Realm is
     * left open for the live results.
     */
    public static RealmResults<MapModel> getList()
    {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<MapModel> result = realm.where(MapModel.class).findAll().sort("name");
        return  result;
    }

    /**
     * Plain field accessors required by the proxy interface; sync writes through the realmSet$
     * methods on objects returned by createObject.
     */
    @Override
    public String realmGet$company() {
        return company;
    }

    @Override
    public String realmGet$email() {
        return email;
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
    public Double realmGet$lat() {
        return lat;
    }

    @Override
    public Double realmGet$lng() {
        return lng;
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
    public String realmGet$phone() {
        return phone;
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
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$company(String company) {
        this.company = company;
    }

    @Override
    public void realmSet$email(String email) {
        this.email = email;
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
    public void realmSet$lat(Double lat) {
        this.lat = lat;
    }

    @Override
    public void realmSet$lng(Double lng) {
        this.lng = lng;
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
    public void realmSet$phone(String phone) {
        this.phone = phone;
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
    public void realmSet$title(String title) {
        this.title = title;
    }
}

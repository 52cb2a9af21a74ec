/*
 * Stores event activities in the default Realm and refreshes them from the data service. sync
 * fetches the list for ConfigHelper.EventID and, in one transaction, replaces every stored
 * ActivityModel row with the response before reporting to the caller's callback. getInfo and
 * getList read what the last sync stored. The constructor and sync write fields through the
 * realmSet$ accessors, which read and write the plain fields.
 */
package evnt.merck.Models;

import android.util.Log;

import evnt.merck.Helpers.AsyncTaskCallback;
import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Helpers.TaskCallback;
import evnt.merck.Helpers.WebApiHelper;

import io.realm.ActivityModelRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityModel extends RealmObject implements ActivityModelRealmProxyInterface {
    /**
     * createObject in sync is given this key, so each id must appear only once in a response.
     */
    @PrimaryKey
    public int id;
    public String name;
    public String title;
    public String company;
    public String email;
    public String phone;
    public String shortDescription;
    public String longDescription;
    public String imageUrl;
    /**
     * sync never sets this from the response.
     */
    public Boolean isActive;

    /**
     * Sets non-null defaults, so an unmanaged instance has empty strings, id 0 and isActive false
     * instead of nulls.
     */
    public ActivityModel()
    {
        realmSet$id(0);
        realmSet$name("");
        realmSet$title("");
        realmSet$company("");
        realmSet$email("");
        realmSet$phone("");
        realmSet$shortDescription("");
        realmSet$longDescription("");
        realmSet$imageUrl("");
        realmSet$isActive(false);
    }

    /**
     * Returns the first row whose id matches, or null when none does. The Realm is left open
     * because the returned managed object is read through it.
     */
    public static ActivityModel getInfo(int id)
    {
        Realm realm = Realm.getDefaultInstance();
        ActivityModel result = realm.where(ActivityModel.class).equalTo("id",id).findFirst();
        return result;
    }

    /**
     * Returns every stored activity as live results, sorted ascending by name, from a Realm
     * instance that stays open.
     */
    public static RealmResults<ActivityModel> getList() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<ActivityModel> result = realm.where(ActivityModel.class).findAll().sort("name");
        return result;
    }

    /**
     * Reports asynchronously: onSuccess(true) after a committed refresh, onError with the parsed
     * array when the write fails, or onError with whatever the request helper passes on a request
     * error.
     */
    public static void sync(final AsyncTaskCallback callback) {
        try {
            JSONObject objJson = new JSONObject();
            WebApiHelper myHelper = new WebApiHelper(new TaskCallback() {
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);
                    // A body that is not a JSON array throws here, before the Realm is opened, and
                    // leaves onSuccess as a JSONException.
                    JSONArray apiResponse = new JSONArray(response.toString());
                    Realm realm = Realm.getDefaultInstance();
                    try {
                        realm.beginTransaction();
                        // The delete shares the transaction with the inserts, so a cancel below
                        // brings the old rows back.
                        realm.delete(ActivityModel.class);
                        for (int i = 0; i < apiResponse.length(); i++) {
                            JSONObject obj = (JSONObject) apiResponse.get(i);
                            // The id is read as a string and then parsed, so both 42 and "42"
                            // become 42; a non-numeric id throws and cancels the whole sync.
                            int id = Integer.parseInt(obj.getString("id"));
                            ActivityModel my = realm.createObject(ActivityModel.class, id);
                            // isNull is true both for a missing key and for JSON null, so either
                            // case leaves that field unset.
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
                        }
                        realm.commitTransaction();
                        // This call is inside the try: if the caller's onSuccess throws, the catch
                        // runs after the commit, finds no open transaction and calls onError as
                        // well.
                        callback.onSuccess(true);
                    }
                    catch (Exception e)
                    {
                        Log.d("VS",e.toString());
                        if (realm.isInTransaction()) {
                            realm.cancelTransaction();
                        }
                        callback.onError(apiResponse);
                    }
                    // Reached on both paths, so this Realm instance is closed whether the write
                    // committed or was cancelled.
                    realm.close();
                }
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    callback.onError(apiResponse);
                }
            });
            myHelper.execute(ConfigHelper.DataServiceUrl + "api/activity/getList?EventID=" + ConfigHelper.EventID, "GET", objJson);
        } catch (Exception e) {
            Log.d("VS",e.toString());
        }
    }

    /**
     * The realmGet$ and realmSet$ pairs below implement the Realm proxy interface directly over
     * the public fields.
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
    public void realmSet$title(String title) {
        this.title = title;
    }
}

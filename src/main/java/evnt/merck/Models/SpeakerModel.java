/*
 * Holds event speakers as Realm rows and replaces them from the data service. sync sends a GET for
 * the speaker list of ConfigHelper.EventID. On success it parses the JSON array, deletes all
 * SpeakerModel rows and recreates one per item with its id as primary key in one transaction, then
 * calls the caller's onSuccess. Service errors go to callback.onError, while errors raised when
 * starting the request are only logged. The realmGet$/realmSet$ pairs expose the public fields.
 */
package evnt.merck.Models;

import android.util.Log;

import evnt.merck.Helpers.AsyncTaskCallback;
import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Helpers.TaskCallback;
import evnt.merck.Helpers.WebApiHelper;

import io.realm.SpeakerModelRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

    public class SpeakerModel extends RealmObject implements SpeakerModelRealmProxyInterface {
        /**
         * Primary key from the response id; duplicate ids in one reply make createObject throw and
         * cancel the import.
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
         * sync requires sortOrder on every response item, while the other fields may be null or
         * absent.
         */
        public int sortOrder;
        public Boolean isActive;

        /**
         * Starts every field non-null: empty strings, zero numbers and isActive false.
         */
        public SpeakerModel() {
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
            this.sortOrder=0;
        }

    /**
     * Replaces all speaker rows with the service response and signals success once the write
     * has committed.
     */
    public static void sync(final AsyncTaskCallback callback) {
        try {
            // Empty JSON object passed with the GET request.
            final JSONObject objJson = new JSONObject();
            WebApiHelper myHelper = new WebApiHelper(new TaskCallback() {
                @Override
                public void onSuccess(Object res) throws JSONException {
                    super.onSuccess(res);
                    // The reply must be a JSON array, or this throws JSONException before any
                    // write begins.
                    final JSONArray apiResponse = new JSONArray(res.toString());
                    final Realm realm = Realm.getDefaultInstance();

                    // If execute throws, executeTransaction cancels the delete and all inserts
                    // together and rethrows, so close and onSuccess below are skipped.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            try {
                                // Deleting first drops speakers that no longer appear in the
                                // response.
                                realm.delete(SpeakerModel.class);
                                for (int i = 0; i < apiResponse.length(); i++) {

                                    JSONObject obj = (JSONObject) apiResponse.get(i);
                                    // Text id parsed to int: "7" gives 7, while "7.5" throws and
                                    // cancels the transaction.
                                    int id = Integer.parseInt(obj.getString("id"));
                                    SpeakerModel my = realm.createObject(SpeakerModel.class, id);
                                    // isNull is true for a JSON null or an absent key, so those
                                    // fields are not assigned.
                                    if (!obj.isNull("name")) my.name = obj.getString("name");
                                    if (!obj.isNull("title")) my.title = obj.getString("title");
                                    if (!obj.isNull("company")) my.company = obj.getString("company");
                                    if (!obj.isNull("email")) my.email = obj.getString("email");
                                    if (!obj.isNull("phone")) my.phone = obj.getString("phone");
                                    if (!obj.isNull("shortDescription"))
                                        my.shortDescription = obj.getString("shortDescription");
                                    if (!obj.isNull("longDescription"))
                                        my.longDescription = obj.getString("longDescription");
                                    if (!obj.isNull("imageUrl"))
                                        my.imageUrl = obj.getString("imageUrl");
                                    // There is no null check, so a null or missing sortOrder
                                    // throws, is caught below, and cancels the whole import.
                                    my.sortOrder= Integer.parseInt(obj.getString("sortOrder"));
                                    // The key is IsActive with a capital I; "TRUE" parses to true,
                                    // and "yes" or "1" parse to false.
                                    if (!obj.isNull("IsActive"))
                                        my.isActive = Boolean.parseBoolean(obj.getString("IsActive"));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                throw new RuntimeException(ex);
                            }
                        }
                    });
                    realm.close();
                    // Called only after the transaction commits.
                    callback.onSuccess(true);
                }

                @Override
                public void onError(Object res) {
                    super.onError(res);
                    // Forwards service errors to the caller unchanged.
                    callback.onError(res);
                }
            });

            // Requests only the speakers of the event in ConfigHelper.EventID.
            myHelper.execute(ConfigHelper.DataServiceUrl + "api/speaker/getList?EventID=" + ConfigHelper.EventID, "GET", objJson);

        } catch (Exception ex) {
            // Only logged: the callback is not called when building or starting the request
            // throws.
            Log.d("VS", ex.toString());
        }

    }

        /**
         * Each realmGet$/realmSet$ pair below returns or assigns the field of the same name,
         * implementing SpeakerModelRealmProxyInterface.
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
        public String realmGet$title() {
            return title;
        }

        @Override
        public void realmSet$title(String title) {
            this.title = title;
        }

        @Override
        public String realmGet$company() {
            return company;
        }

        @Override
        public void realmSet$company(String company) {
            this.company = company;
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
        public String realmGet$imageUrl() {
            return imageUrl;
        }

        @Override
        public void realmSet$imageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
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
        public String realmGet$phone() {
            return phone;
        }

        @Override
        public void realmSet$phone(String phone) {
            this.phone = phone;
        }

        @Override
        public String realmGet$email() {
            return email;
        }

        @Override
        public void realmSet$email(String email) {
            this.email = email;
        }

        @Override
        public int realmGet$sortOrder() {
            return sortOrder;
        }

        @Override
        public void realmSet$sortOrder(int sortOrder) {
            this.sortOrder = sortOrder;
        }
    }

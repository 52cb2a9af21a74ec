/*
 * Stores event attendees in the default Realm and runs the signed-in attendee's email login and
 * profile save against the data service. sync replaces all stored attendees for
 * ConfigHelper.EventID. sendEmailAsync, verifyEmailAsync and saveAsync post to the attendee
 * endpoints. verifyEmailAsync and saveAsync rebuild or update ConfigHelper.myAttendee and copy its
 * access key into ConfigHelper.myAccessKey, and saveAsync reads ConfigHelper.myAttendee, so
 * verification has to come first. Each method returns at once and reports through the caller's
 * callback, wrapped in a TaskCallback subclass that logs before forwarding.
 */
package evnt.merck.Models;

import android.util.Log;

import evnt.merck.Helpers.AsyncTaskCallback;
import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Helpers.TaskCallback;
import evnt.merck.Helpers.WebApiHelper;

import io.realm.AttendeeModelRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeModel extends RealmObject implements AttendeeModelRealmProxyInterface {
    /**
     * Primary key for rows written by sync; the unmanaged instance built in verifyEmailAsync keeps
     * 0 unless the response has an id.
     */
    @PrimaryKey
    public int id;
    public String name;
    public String title;
    public String company;
    public String email;
    public String shortDescription;
    public String longDescription;
    public String imageUrl;
    /**
     * Copied into ConfigHelper.myAccessKey after a verify or a save; BitmapApiHelper sends
     * ConfigHelper.myAttendee's value as the access_key header only when it is non-empty.
     */
    public String accessKey;
    /**
     * No response in this class sets this; saveAsync sends it as IsActive.
     */
    public Boolean isActive;

    /**
     * These defaults matter for the unmanaged object built in verifyEmailAsync: fields missing
     * from the response stay as empty strings, id 0 and isActive false.
     */
    public AttendeeModel()
    {
        realmSet$id(0);
        realmSet$name("");
        realmSet$title("");
        realmSet$company("");
        realmSet$email("");
        realmSet$shortDescription("");
        realmSet$longDescription("");
        realmSet$imageUrl("");
        realmSet$isActive(false);
        realmSet$accessKey("");
    }

    /**
     * Replaces all stored attendees with the server list in one transaction.
     */
    public static void sync(final AsyncTaskCallback callback) {
        try {
            JSONObject objJson = new JSONObject();
            WebApiHelper myHelper = new WebApiHelper(new TaskCallback() {
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);
                    // Declared final so that the anonymous Realm.Transaction below can read it.
                    final JSONArray apiResponse = new JSONArray(response.toString());
                    // executeTransaction cancels and rethrows when execute throws, so in that case
                    // the close and callback.onSuccess below are skipped.
                    Realm realm = Realm.getDefaultInstance();
                    // The transaction runs on this thread, so callback.onSuccess below fires
                    // only after the write commits; a failure reaches onError instead.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Deleting before the loop inside the transaction keeps old rows if
                            // the transaction fails; a parse error caught inside the loop is
                            // rethrown, so the transaction is cancelled.
                            realm.delete(AttendeeModel.class);
                            try {
                                for (int i = 0; i < apiResponse.length(); i++) {
                                    JSONObject obj = (JSONObject) apiResponse.get(i);
                                    // An id given as 7 or "7" parses to 7; two entries with the
                                    // same id break the primary key in createObject and cancel the
                                    // transaction like any other error here.
                                    int id = Integer.parseInt(obj.getString("id"));
                                    AttendeeModel my = realm.createObject(AttendeeModel.class, id);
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
                                    if (!obj.isNull("shortDescription")) {
                                        my.realmSet$shortDescription(obj.getString("shortDescription"));
                                    }
                                    if (!obj.isNull("longDescription")) {
                                        my.realmSet$longDescription(obj.getString("longDescription"));
                                    }
                                    if (!obj.isNull("imageUrl")) {
                                        my.realmSet$imageUrl(obj.getString("imageUrl"));
                                    }
                                    // Each synced row stores the attendee's access key whenever
                                    // the response has one.
                                    if (!obj.isNull("accessKey")) {
                                        my.realmSet$accessKey(obj.getString("accessKey"));
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                Log.d("VS",e.toString());
                                throw new RuntimeException(e);
                            }
                        }
                    });
                    realm.close();
                    // Reached only after a commit, and the result is always true rather than the
                    // number of rows written.
                    callback.onSuccess(true);
                }
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    callback.onError(apiResponse);
                }
            });
            myHelper.execute(ConfigHelper.DataServiceUrl + "api/attendee/getList?EventID=" + ConfigHelper.EventID, "GET", objJson);
        } catch (Exception e) {
            Log.d("VS",e.toString());
        }
    }

    public static void sendEmailAsync(String email, final AsyncTaskCallback callback) {
        try {
            JSONObject objJson = new JSONObject();
            WebApiHelper myHelper = new WebApiHelper(new TaskCallback() {
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);
                    callback.onSuccess(true);
                }
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    callback.onError(apiResponse);
                }
            });
            // URLEncoder.encode declares UnsupportedEncodingException; any failure while building
            // or starting the request is logged here and the callback is never called.
            myHelper.execute(ConfigHelper.DataServiceUrl + "api/attendee/emailLoginCode?EventID=" + ConfigHelper.EventID + "&email=" + URLEncoder.encode(String.valueOf(email), "UTF-8"), "POST", objJson);
        } catch (Exception e) {
            Log.d("VS",e.toString());
        }
    }

    /**
     * Posts the email and code to verifyEmail. On success it replaces ConfigHelper.myAttendee with
     * a new unmanaged AttendeeModel built from the returned JSON object, which is not written to
     * the Realm.
     */
    public static void verifyEmailAsync(String email, String code, final AsyncTaskCallback callback) {
        try {
            JSONObject objJson = new JSONObject();
            WebApiHelper myHelper = new WebApiHelper(new TaskCallback() {
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);
                    // This is outside the inner try, so a body that is not a JSON object throws
                    // from onSuccess before ConfigHelper.myAttendee is touched.
                    JSONObject obj = new JSONObject(response.toString());
                    try {
                        // The attendee is replaced before any field is read, so a failure later in
                        // this block leaves a partly filled attendee in ConfigHelper.myAttendee
                        // while onError is called.
                        ConfigHelper.myAttendee = new AttendeeModel();
                        if (!obj.isNull("id")) {
                            ConfigHelper.myAttendee.realmSet$id(Integer.parseInt(obj.getString("id")));
                        }
                        if (!obj.isNull("name")) {
                            ConfigHelper.myAttendee.realmSet$name(obj.getString("name"));
                        }
                        if (!obj.isNull("title")) {
                            ConfigHelper.myAttendee.realmSet$title(obj.getString("title"));
                        }
                        if (!obj.isNull("company")) {
                            ConfigHelper.myAttendee.realmSet$company(obj.getString("company"));
                        }
                        if (!obj.isNull("email")) {
                            ConfigHelper.myAttendee.realmSet$email(obj.getString("email"));
                        }
                        if (!obj.isNull("shortDescription")) {
                            ConfigHelper.myAttendee.realmSet$shortDescription(obj.getString("shortDescription"));
                        }
                        if (!obj.isNull("longDescription")) {
                            ConfigHelper.myAttendee.realmSet$longDescription(obj.getString("longDescription"));
                        }
                        if (!obj.isNull("imageUrl")) {
                            ConfigHelper.myAttendee.realmSet$imageUrl(obj.getString("imageUrl"));
                        }
                        if (!obj.isNull("accessKey")) {
                            ConfigHelper.myAttendee.realmSet$accessKey(obj.getString("accessKey"));
                        }
                        // This is an empty string when the response has no accessKey, because the
                        // constructor default is kept.
                        ConfigHelper.myAccessKey = ConfigHelper.myAttendee.realmGet$accessKey();
                        // The call is inside the try, so an exception from the caller's onSuccess
                        // is also passed to its onError.
                        callback.onSuccess(true);
                    }
                    catch (Exception e)
                    {
                        callback.onError(e);
                    }
                }
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    callback.onError(apiResponse);
                }
            });
            myHelper.execute(ConfigHelper.DataServiceUrl + "api/attendee/verifyEmail?EventID=" + ConfigHelper.EventID + "&email=" + URLEncoder.encode(String.valueOf(email), "UTF-8") + "&code=" + URLEncoder.encode(String.valueOf(code), "UTF-8"), "POST", objJson);
        } catch (Exception e) {
            Log.d("VS",e.toString());
        }
    }
    /**
     * Sends this object's id, name, title, company, long description and isActive, with the
     * signed-in attendee's id as ClientID; email, shortDescription, imageUrl and accessKey are not
     * sent. The response updates ConfigHelper.myAttendee rather than this instance, and its id is
     * not read.
     */
    public void saveAsync(final AsyncTaskCallback callback) {
        try {
            JSONObject objJson = new JSONObject();
            objJson.put("ID",realmGet$id());
            objJson.put("Name",realmGet$name());
            objJson.put("Title",realmGet$title());
            objJson.put("Company",realmGet$company());
            objJson.put("LongDescription",realmGet$longDescription());
            objJson.put("IsActive",realmGet$isActive());
            // Throws if ConfigHelper.myAttendee is null; the outer catch then logs it, and the
            // callback is never called.
            objJson.put("ClientID",ConfigHelper.myAttendee.realmGet$id());
            WebApiHelper myHelper = new WebApiHelper(new TaskCallback() {
                public void onSuccess(Object response) throws JSONException {
                    super.onSuccess(response);
                    JSONObject obj = new JSONObject(response.toString());
                    try {
                        if (!obj.isNull("name")) {
                            ConfigHelper.myAttendee.realmSet$name(obj.getString("name"));
                        }
                        if (!obj.isNull("title")) {
                            ConfigHelper.myAttendee.realmSet$title(obj.getString("title"));
                        }
                        if (!obj.isNull("company")) {
                            ConfigHelper.myAttendee.realmSet$company(obj.getString("company"));
                        }
                        if (!obj.isNull("email")) {
                            ConfigHelper.myAttendee.realmSet$email(obj.getString("email"));
                        }
                        if (!obj.isNull("shortDescription")) {
                            ConfigHelper.myAttendee.realmSet$shortDescription(obj.getString("shortDescription"));
                        }
                        if (!obj.isNull("longDescription")) {
                            ConfigHelper.myAttendee.realmSet$longDescription(obj.getString("longDescription"));
                        }
                        if (!obj.isNull("imageUrl")) {
                            ConfigHelper.myAttendee.realmSet$imageUrl(obj.getString("imageUrl"));
                        }
                        if (!obj.isNull("accessKey")) {
                            ConfigHelper.myAttendee.realmSet$accessKey(obj.getString("accessKey"));
                        }
                        // When the save response has no accessKey, the previous key is kept and
                        // copied again.
                        ConfigHelper.myAccessKey = ConfigHelper.myAttendee.realmGet$accessKey();
                        callback.onSuccess(true);
                    }
                    catch (Exception e)
                    {
                        callback.onError(e);
                    }
                }
                public void onError(Object apiResponse) {
                    super.onError(apiResponse);
                    callback.onError(apiResponse);
                }
            });
            myHelper.execute(ConfigHelper.DataServiceUrl + "api/attendee/save", "POST", objJson);

        } catch (Exception e) {
            Log.d("VS",e.toString());
        }
    }

    /**
     * The accessors below implement the Realm proxy interface by reading and writing the public
     * fields directly.
     */
    @Override
    public String realmGet$accessKey() {
        return accessKey;
    }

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
    public String realmGet$shortDescription() {
        return shortDescription;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$accessKey(String accessKey) {
        this.accessKey = accessKey;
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
    public void realmSet$shortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }
}

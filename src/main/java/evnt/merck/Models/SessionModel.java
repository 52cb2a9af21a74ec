/*
 * Keeps the event's sessions as Realm rows and rebuilds them from the data service. sync requests
 * the session list filtered by ConfigHelper.EventID. Its success callback parses the reply as a
 * JSON array, deletes all SessionModel rows and creates one per item keyed by id in a single
 * transaction, and then reports success to the caller's AsyncTaskCallback. Errors from the
 * service, and errors while setting up the request, go to callback.onError. The
 * realmGet$/realmSet$ methods read and write the matching public fields.
 */
package evnt.merck.Models;

import evnt.merck.Helpers.AsyncTaskCallback;
import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Helpers.TaskCallback;
import evnt.merck.Helpers.WebApiHelper;

import io.realm.SessionModelRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionModel extends RealmObject implements SessionModelRealmProxyInterface {
    /**
     * Primary key taken from each item's id; a repeated id in one response makes createObject
     * throw, which cancels the import.
     */
    @PrimaryKey
    public int id;
    public String code;
    public String name;
    public Boolean isActive;
    public String shortDescription;
    public String longDescription;
    public String imageUrl;
    /**
     * sync does not assign handoutCount, so imported rows do not receive it from the service.
     */
    public int handoutCount;
    public Date startDateTime;
    public Date endDateTime;

    /**
     * Sets non-null defaults: zero numbers, empty strings, false for isActive, and the
     * construction time for both dates.
     */
    public SessionModel() {
        this.id = 0;
        this.code = "";
        this.name = "";
        this.shortDescription = "";
        this.longDescription = "";
        this.imageUrl = "";
        this.isActive = false;
        this.handoutCount=0;
        this.startDateTime = new Date();
        this.endDateTime = new Date();
    }

    /**
     * Deletes every session row and recreates them from the response; success is reported after
     * the write completes.
     */
    public static void sync(final AsyncTaskCallback callback){
        try {
            // Empty JSON object sent with the GET; nothing is put into it.
            final JSONObject objJson = new JSONObject();
            WebApiHelper myHelper = new WebApiHelper(new TaskCallback() {
                @Override
                public void onSuccess(Object res) throws JSONException {
                    super.onSuccess(res);
                    // Throws JSONException unless the reply text is a JSON array; the realm is not
                    // touched in that case.
                    final JSONArray apiResponse = new JSONArray(res.toString());
                    final Realm realm = Realm.getDefaultInstance();
                    // executeTransaction cancels the write when execute throws and then rethrows,
                    // so neither close nor onSuccess below runs for a failed import.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            try {
                                // The delete and inserts share one transaction, and an exception
                                // caught inside it is rethrown, so a bad item cancels them all.
                                realm.delete(SessionModel.class);
                                for (int i = 0; i < apiResponse.length(); i++) {

                                    JSONObject obj = (JSONObject) apiResponse.get(i);
                                    // The id arrives as text and must parse as an int: "42" gives
                                    // 42, while "42a" throws.
                                    int id = Integer.parseInt(obj.getString("id"));
                                    SessionModel my = realm.createObject(SessionModel.class, id);
                                    if (!obj.isNull("name")) my.name = obj.getString("name");
                                    if (!obj.isNull("code")) my.code = obj.getString("code");
                                    // The key is spelled IsActive; parseBoolean is
                                    // case-insensitive, so "True" gives true and "1" gives false.
                                    if (!obj.isNull("IsActive"))
                                        my.isActive = Boolean.parseBoolean(obj.getString("IsActive"));
                                    if (!obj.isNull("shortDescription"))
                                        my.shortDescription = obj.getString("shortDescription");
                                    if (!obj.isNull("longDescription"))
                                        my.longDescription = obj.getString("longDescription");
                                    if (!obj.isNull("imageUrl"))
                                        my.imageUrl = obj.getString("imageUrl");

                                    // A null or missing startDateTime is left unassigned, whereas
                                    // a missing endDateTime gets an explicit value below.
                                    if (!obj.isNull("startDateTime"))
                                        my.startDateTime = ConfigHelper.stringToDate(obj.getString("startDateTime"));
                                    // A null or missing end time becomes new Date(0), the zero
                                    // point of Java time, so it orders before any date with a
                                    // positive millisecond value.
                                    if (!obj.isNull("endDateTime"))
                                        my.endDateTime = ConfigHelper.stringToDate(obj.getString("endDateTime"));
                                    else
                                        my.endDateTime = new Date(0);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                throw new RuntimeException(ex);
                            }
                        }
                    });
                    realm.close();
                    // Runs after the transaction, so callers see the new rows.
                    callback.onSuccess(true);
                }

                @Override
                public void onError(Object res) {
                    super.onError(res);
                    // Service errors pass straight through to the caller.
                    callback.onError(res);
                }
            });
            // Fetches only the sessions of the event in ConfigHelper.EventID, which is appended as
            // a query parameter.
            myHelper.execute(ConfigHelper.DataServiceUrl + "api/session/getList?EventID=" + ConfigHelper.EventID, "GET", objJson);

        }
        catch (Exception ex)
        {
            // Unlike the photo and speaker syncs, a failure while building or starting the request
            // is also reported to the caller, with the exception as the argument.
            ex.printStackTrace();
            callback.onError(ex);
        }
    }

    /**
     * The realmGet$/realmSet$ pairs below return or assign the same-named fields, implementing
     * SessionModelRealmProxyInterface.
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
    public String realmGet$code() {
        return code;
    }

    @Override
    public void realmSet$code(String code) {
        this.code = code;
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
    public String realmGet$imageUrl() {
        return imageUrl;
    }

    @Override
    public void realmSet$imageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public Date realmGet$startDateTime() {
        return startDateTime;
    }

    @Override
    public void realmSet$startDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    @Override
    public Date realmGet$endDateTime() {
        return endDateTime;
    }

    @Override
    public void realmSet$endDateTime(Date endDateTime) {
        this.endDateTime = endDateTime;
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
    public int realmGet$handoutCount() {
        return handoutCount;
    }

    @Override
    public void realmSet$handoutCount(int handoutCount) {
        this.handoutCount = handoutCount;
    }
}

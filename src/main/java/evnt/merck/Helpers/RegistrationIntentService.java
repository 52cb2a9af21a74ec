/*
 * Runs on the IntentService worker thread each time the service is started. It gets a cloud
 * messaging token and registers that token with the notification hub under the tag attendee_<id>,
 * so pushes can target the signed-in attendee. It then saves both ids to the default preferences.
 * Any failure, including having no attendee set, is only logged and nothing is saved.
 */
package evnt.merck.Helpers;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;

/**
 * Registers the device with cloud messaging and the notification hub, tagged with the attendee,
 * and keeps both registration ids in the default preferences.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        // The name passed here also names the worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String regid = GoogleCloudMessaging.getInstance(this).register(ConfigHelper.SENDER_ID);
            NotificationHub hub = new NotificationHub(ConfigHelper.NotificationHubName,
                    ConfigHelper.NotificationHubConnectionString, this);
            // This reads myAttendee, so an attendee must be set before the service starts; the
            // preference write below happens only after both registrations succeed.
            String azureId = hub.register(regid, "attendee_" + Integer.toString(ConfigHelper.myAttendee.realmGet$id())).getRegistrationId();
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("GCMtoken", regid)
                    .putString("registrationID", azureId)
                    .apply();
            Log.d(TAG, "registrationID : " + azureId);
        } catch (Exception e) {
            Log.e(TAG, "Failed to complete registration", e);
        }
    }
}

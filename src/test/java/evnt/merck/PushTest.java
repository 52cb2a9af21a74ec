/*
 * Robolectric tests of push handling after sign-in. They cover the Play Services dialog on the
 * home screen, delivery of a push bundle through NotificationsManager to a posted notification,
 * and re-registration after a token refresh. Each test signs in first.
 */
package evnt.merck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.microsoft.windowsazure.notifications.NotificationsManager;

import evnt.merck.Activity.HomeActivity;
import evnt.merck.Helpers.MyInstanceIDService;
import evnt.merck.Helpers.RegistrationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class PushTest extends AppTestCase {

    @Test
    public void homeShowsThePlayServicesDialogAndStaysOpen() {
        HomeActivity home = signIn(EMAIL);
        // GoogleApiAvailability reports a resolvable error under Robolectric and shows its own dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog must not close the home screen.
        assertFalse(home.isFinishing());
    }

    @Test
    public void aPushReachesMyHandlerAndPostsANotification() {
        HomeActivity home = signIn(EMAIL);
        Bundle push = new Bundle();
        push.putString("message", "The panel starts in 10 minutes");
        // The bundle's message value must become the text of exactly one posted notification.
        NotificationsManager.deliver(home, push);

        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("The panel starts in 10 minutes", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aTokenRefreshRegistersAgain() {
        signIn(EMAIL);
        Application app = RuntimeEnvironment.getApplication();
        // A refreshed token starts RegistrationIntentService. Robolectric only records started
        // services, so the test runs the same intent itself.
        Robolectric.setupService(MyInstanceIDService.class).onTokenRefresh();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        // Handling the intent leaves a non-empty registrationID in the default shared preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getString("registrationID", "").isEmpty());
    }
}

/*
 * Drives the splash activity through its launch paths under Robolectric. With no stored attendee
 * it must open Login once the main looper has idled about one and a half seconds. With a stored
 * attendee and a network it must end on Home showing the attendee's name and the asserted access
 * key, and reach Home again after a pause and resume. Offline, it must raise an alert first and
 * open Home from the cached attendee once the positive button is pressed.
 */
package evnt.merck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import evnt.merck.Activity.HomeActivity;
import evnt.merck.Activity.LoginActivity;
import evnt.merck.Activity.SplashActivity;
import evnt.merck.Helpers.ConfigHelper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SplashTest extends AppTestCase {

    /**
     * Starts the app through the package manager's launch intent, the way a home screen would,
     * rather than by naming the splash class.
     */
    private SplashActivity launchApp() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(launcher);
    }

    @Test
    public void withoutStoredAttendeeTheSplashOpensLoginAfterOneAndAHalfSeconds() {
        SplashActivity splash = launchApp();
        // At 1400 ms nothing has started yet; 100 ms more reaches 1500 ms, where Login must have
        // started. This pins the delay to more than 1400 ms and at most 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void storedAttendeeOnlineIsVerifiedAgainSyncedAndOpensHome() {
        signIn(EMAIL);
        // Clears the in-memory attendee, so the name shown later can only come from the splash's
        // own restore and not from state left by signIn.
        ConfigHelper.myAttendee = null;

        Context app = RuntimeEnvironment.getApplication();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        HomeActivity home = follow(splash.get(), HomeActivity.class);

        assertEquals("Ann Baker", ((TextView) home.findViewById(R.id.myNavigationName)).getText().toString());
        assertEquals("k7Wf3rB5iP0jO8tK", ConfigHelper.myAccessKey);

        // Back on the splash, it verifies and syncs again, and opens Home again.
        splash.pause().resume();
        follow(splash.get(), HomeActivity.class);
    }

    @Test
    public void storedAttendeeOfflineAsksThenOpensHomeOnTheCachedAttendee() {
        signIn(EMAIL);
        ConfigHelper.myAttendee = null;
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, connectivity checks that read it see the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SplashActivity splash = launchApp();
        assertEquals("Alert!", alertTitle());
        // The attendee is already restored while the alert is still showing, before any button is
        // pressed.
        assertEquals("Ann Baker", ConfigHelper.myAttendee.realmGet$name());

        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        HomeActivity home = follow(splash, HomeActivity.class);
        assertEquals("Blue Harbor Labs", ((TextView) home.findViewById(R.id.myNavigationCompany)).getText().toString());
    }
}

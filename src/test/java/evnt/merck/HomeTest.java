/*
 * Checks the home screen after a full sign-in against the test server. Each navigation tile must
 * start the screen of its type, passing the tile's stored id, and with no network the web, poll
 * and Q&A tiles must divert to the error screen. Logout must clear both the store and the saved
 * login, and Home must close its store when destroyed. The rate dialog must open the market page.
 * Tiles are tapped through their adapter rows, and the intents they start are read back from the
 * activity shadow rather than launched.
 */
package evnt.merck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import evnt.merck.Activity.AttendeeListActivity;
import evnt.merck.Activity.AwardListActivity;
import evnt.merck.Activity.ChatListActivity;
import evnt.merck.Activity.ContentActivity;
import evnt.merck.Activity.ErrorActivity;
import evnt.merck.Activity.HomeActivity;
import evnt.merck.Activity.LoginActivity;
import evnt.merck.Activity.MapListActivity;
import evnt.merck.Activity.NoteListActivity;
import evnt.merck.Activity.NotificationListActivity;
import evnt.merck.Activity.PhotoListActivity;
import evnt.merck.Activity.PollActivity;
import evnt.merck.Activity.QAActivity;
import evnt.merck.Activity.SelfieActivity;
import evnt.merck.Activity.SessionListActivity;
import evnt.merck.Activity.SpeakerListActivity;
import evnt.merck.Activity.WebViewActivity;
import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Models.NavigationModel;
import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class HomeTest extends AppTestCase {

    /**
     * Maps a navigation typeID to the activity its tile must start; HashMap order does not matter
     * because each entry is checked on its own.
     */
    private static final Map<Integer, Class<?>> SCREENS = new HashMap<>();

    static {
        SCREENS.put(2, SessionListActivity.class);
        SCREENS.put(4, SpeakerListActivity.class);
        SCREENS.put(6, AttendeeListActivity.class);
        SCREENS.put(8, MapListActivity.class);
        SCREENS.put(10, ChatListActivity.class);
        SCREENS.put(12, PhotoListActivity.class);
        SCREENS.put(14, ContentActivity.class);
        SCREENS.put(15, WebViewActivity.class);
        SCREENS.put(16, NotificationListActivity.class);
        SCREENS.put(20, AwardListActivity.class);
        SCREENS.put(22, SelfieActivity.class);
        SCREENS.put(23, NoteListActivity.class);
        SCREENS.put(24, PollActivity.class);
        SCREENS.put(25, QAActivity.class);
    }

    /**
     * With no active network info, the app's connectivity checks see the device as offline; only
     * the shadow's state changes.
     */
    private static void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    @Test
    public void eachTileOpensTheScreenOfItsType() {
        HomeActivity home = signIn(EMAIL);
        for (Map.Entry<Integer, Class<?>> screen : SCREENS.entrySet()) {
            Intent next = tapTile(home, screen.getKey());
            assertEquals("type " + screen.getKey(), screen.getValue().getName(), next.getComponent().getClassName());
            // The navId extra must equal the id of the stored NavigationModel with that typeID, so
            // findFirst relies on one tile per type; the -1 default makes a missing extra fail.
            assertEquals(Realm.getDefaultInstance().where(NavigationModel.class).equalTo("typeID", screen.getKey()).findFirst().realmGet$id(), next.getIntExtra("navId", -1));
        }
        // Type 15 is the website tile: it passes the server's own URL and the title Website.
        Intent web = tapTile(home, 15);
        assertEquals(server.url(), web.getStringExtra("url"));
        assertEquals("Website", web.getStringExtra("title"));
    }

    @Test
    public void offlineTheLiveTilesOpenTheErrorScreen() {
        HomeActivity home = signIn(EMAIL);
        goOffline();
        // Types 15, 24 and 25 map to the web view, poll and Q&A screens; type 2, the session list,
        // must still open its own screen while offline.
        for (int typeID : new int[] {15, 24, 25}) {
            assertEquals(ErrorActivity.class.getName(), tapTile(home, typeID).getComponent().getClassName());
        }
        assertEquals(SessionListActivity.class.getName(), tapTile(home, 2).getComponent().getClassName());
    }

    @Test
    public void logoutWipesTheStoreAndTheStoredLogin() {
        HomeActivity home = signIn(EMAIL);
        NavigationView drawer = (NavigationView) home.findViewById(R.id.nav_view);
        // The drawer handler is called directly instead of opening the drawer, which is enough to
        // raise the confirmation dialog.
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_logout));
        assertEquals("Confirm Logout", alertTitle());

        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue("Back from Login must not return to Home", home.isFinishing());
        // Zero navigation rows, attendee id 0 and an empty attendee code together show that the
        // store and the saved login were both wiped.
        assertEquals(0, Realm.getDefaultInstance().where(NavigationModel.class).findAll().size());
        assertEquals(0, ConfigHelper.getAttendeeID(home));
        assertEquals("", ConfigHelper.getAttendeeCode(home));
    }

    @Test
    public void homeShowsAnAttendeeWithoutPhotoAndReleasesItsStoreWhenDestroyed() {
        signIn(EMAIL);
        // An empty image URL sends Home down its no-photo path, and the attendee's name must still
        // show in the header.
        ConfigHelper.myAttendee.realmSet$imageUrl("");
        // A second Home is built through a controller so that its lifecycle can be driven all the
        // way to destroy.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals("Ann Baker", ((TextView) home.get().findViewById(R.id.myNavigationName)).getText().toString());

        // Comparing the count of open Realm instances before and after destroy shows that Home
        // gives back exactly one instance, a net drop of one.
        int open = Realm.getLocalInstanceCount(Realm.getDefaultConfiguration());
        home.pause().stop().destroy();
        assertEquals(open - 1, Realm.getLocalInstanceCount(Realm.getDefaultConfiguration()));
    }

    @Test
    public void rateShowsItsDialogAndOpensTheMarket() {
        HomeActivity home = signIn(EMAIL);
        NavigationView drawer = (NavigationView) home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_rate));
        assertEquals("Rate Us", alertTitle());

        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market URI must carry the app's package name as its id.
        assertTrue(market.getDataString().equals("market://details?id=evnt.merck"));
    }
}

/*
 * Robolectric tests of the screens reached from the home grid and drawer: sessions, speakers,
 * maps, content and website pages, notifications, awards, empty lists, attendee chats and profile
 * editing. Each test signs in, opens a screen by tile number, reads rows through the list adapter
 * and follows clicks to the next activity. The small helpers read one text field from every row,
 * convert server times to local strings and report visibility. Some tests stop the test server to
 * check failures, and one starts a new server and points ConfigHelper at it.
 */
package evnt.merck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eventserver.EventServer;
import evnt.merck.Activity.ChatActivity;
import evnt.merck.Activity.EditProfileActivity;
import evnt.merck.Activity.HomeActivity;
import evnt.merck.Activity.MapDetailActivity;
import evnt.merck.Activity.MapListActivity;
import evnt.merck.Activity.SessionDetailActivity;
import evnt.merck.Activity.SessionListActivity;
import evnt.merck.Activity.SpeakerDetailActivity;
import evnt.merck.Activity.SpeakerListActivity;
import evnt.merck.Helpers.ConfigHelper;
import evnt.merck.Models.AttendeeModel;
import evnt.merck.Models.AwardModel;
import evnt.merck.Models.ChatSessionModel;
import evnt.merck.Models.NavigationModel;
import evnt.merck.Models.NotificationModel;
import evnt.merck.Models.PhotoModel;
import evnt.merck.Models.SessionModel;
import evnt.merck.Models.SpeakerModel;
import io.realm.Realm;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTestCase {

    /**
     * Builds the row straight from the adapter, so rows need not be laid out or on screen.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static View row(Activity screen, int position) {
        return row((ListView) screen.findViewById(R.id.myListView), position);
    }

    /** The given field of every row of the screen's list. */
    private static String[] column(ListView list, int id) {
        // Builds each row fresh and reads one field, giving one entry per item in adapter order.
        String[] texts = new String[list.getAdapter().getCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = text(row(list, i), id);
        }
        return texts;
    }

    private static String[] column(Activity screen, int id) {
        return column((ListView) screen.findViewById(R.id.myListView), id);
    }

    private static String time(String utc) {
        // Expected times go through the same ConfigHelper conversion, so the checks hold in any
        // time zone.
        return ConfigHelper.getLocalTime(ConfigHelper.stringToDate(utc));
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void sessionsShowADayPerTabWithTimesAndHandouts() {
        // Tile 2 opens the agenda.
        Activity sessions = openTile(signIn(EMAIL), 2);
        ViewPager pager = (ViewPager) sessions.findViewById(R.id.viewpager);
        TabLayout tabs = (TabLayout) sessions.findViewById(R.id.tabs);
        // There is one tab per day, titled in the session date format.
        assertEquals(2, tabs.getTabCount());
        assertEquals(ConfigHelper.toShortDateStringSession(ConfigHelper.stringToDate("2026-11-18T09:00:00")), tabs.getTabAt(0).getText());
        assertEquals(ConfigHelper.toShortDateStringSession(ConfigHelper.stringToDate("2026-11-19T09:30:00")), tabs.getTabAt(1).getText());

        FragmentPagerAdapter days = (FragmentPagerAdapter) pager.getAdapter();
        // Each day's list is read from the view of the fragment the pager's adapter returns for
        // that tab.
        ListView secondDay = (ListView) ((Fragment) days.getItem(1)).getView().findViewById(R.id.myListView);
        assertArrayEquals(new String[] {"Panel: Patient Outcomes", "Closing Remarks"}, column(secondDay, R.id.myName));
        ListView firstDay = (ListView) ((Fragment) days.getItem(0)).getView().findViewById(R.id.myListView);
        assertArrayEquals(new String[] {"Welcome and Opening", "Research Update", "Networking Dinner"}, column(firstDay, R.id.myName));
        // The last session of the first day shows onwards in its end-time column instead of a
        // time.
        assertArrayEquals(new String[] {time("2026-11-18T09:30:00"), time("2026-11-18T11:00:00"), "onwards"}, column(firstDay, R.id.myEndTime));
        View research = row(firstDay, 1);
        assertEquals(time("2026-11-18T10:00:00"), text(research, R.id.myStartTime));
        assertTrue(shown(research, R.id.myArrow) && shown(research, R.id.myHandoutIcon));
        View dinner = row(firstDay, 2);
        // The dinner row has no arrow, no handout icon and no click listener, so nothing opens
        // from it.
        assertFalse(shown(dinner, R.id.myArrow) || shown(dinner, R.id.myHandoutIcon) || dinner.hasOnClickListeners());

        research.performClick();
        Activity detail = follow(sessions, SessionDetailActivity.class);
        assertEquals("This year's results and what comes next.", text(detail.getWindow().getDecorView(), R.id.myLongDescription));
        assertEquals(ConfigHelper.toShortDateString(ConfigHelper.stringToDate("2026-11-18T10:00:00")), text(detail.getWindow().getDecorView(), R.id.myDate));
        // The detail time is the local start and end joined with a spaced hyphen.
        assertEquals(time("2026-11-18T10:00:00") + " - " + time("2026-11-18T11:00:00"), text(detail.getWindow().getDecorView(), R.id.myTime));
        assertArrayEquals(new String[] {"Data Sheet", "Slides"}, column(detail, R.id.myName));

        // Tapping the first handout opens its server URL with a view intent.
        row(detail, 0).performClick();
        Intent handout = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handout.getAction());
        assertEquals(server.url() + "images/handout.png", handout.getDataString());
    }

    @Test
    public void sessionsStayInTheirTabsAfterARotation() {
        ActivityController<SessionListActivity> screen = Robolectric.buildActivity(SessionListActivity.class, tapTile(signIn(EMAIL), 2)).setup();
        // recreate takes the screen through a configuration change. Fragments are then found by
        // the tag FragmentPagerAdapter gives each page, built from the pager id and the position.
        screen.recreate();
        FragmentManager fragments = screen.get().getSupportFragmentManager();
        ListView firstDay = (ListView) fragments.findFragmentByTag("android:switcher:" + R.id.viewpager + ":0").getView().findViewById(R.id.myListView);
        assertArrayEquals(new String[] {"Welcome and Opening", "Research Update", "Networking Dinner"}, column(firstDay, R.id.myName));
    }

    @Test
    public void speakersAreListedInOrderAndOnlyThoseWithAStoryOpen() {
        Activity speakers = openTile(signIn(EMAIL), 4);
        assertArrayEquals(new String[] {"Prof. Omar Said", "Dr. Helen Ward", "Lena Fischer"}, column(speakers, R.id.myName));
        // The third speaker has no arrow and no listener, so no detail can open from that row.
        View lena = row(speakers, 2);
        assertFalse(shown(lena, R.id.myArrow) || lena.hasOnClickListeners());

        View omar = row(speakers, 0);
        assertTrue(shown(omar, R.id.myArrow));
        omar.performClick();
        Activity detail = follow(speakers, SpeakerDetailActivity.class);
        View page = detail.getWindow().getDecorView();
        assertEquals("Prof. Omar Said", text(page, R.id.myName));
        assertEquals("Professor", text(page, R.id.myTitle));
        assertEquals("Greenfield Research", text(page, R.id.myCompany));
        assertEquals("Omar's group studies long-term patient outcomes.", text(page, R.id.myLongDescription));
    }

    /** How many Realm instances destroying the screen gives back. */
    private static int closedOnDestroy(ActivityController<?> screen) {
        // Counts this thread's open Realm instances for the default configuration before and after
        // the screen is destroyed. The difference is what the screen closed.
        int open = Realm.getLocalInstanceCount(Realm.getDefaultConfiguration());
        screen.pause().stop().destroy();
        return open - Realm.getLocalInstanceCount(Realm.getDefaultConfiguration());
    }

    @Test
    public void speakerScreensCloseTheirRealmWhenLeft() {
        ActivityController<SpeakerListActivity> speakers = Robolectric.buildActivity(SpeakerListActivity.class, tapTile(signIn(EMAIL), 4)).setup();
        row(speakers.get(), 0).performClick();
        ActivityController<SpeakerDetailActivity> detail = Robolectric.buildActivity(SpeakerDetailActivity.class, nextStarted(speakers.get())).setup();
        // Each screen must close exactly one instance. The detail is destroyed first, while the
        // list is still alive.
        assertEquals(1, closedOnDestroy(detail));
        assertEquals(1, closedOnDestroy(speakers));
    }

    @Test
    public void mapsAreSyncedByTheListWhichRefreshes() {
        // Only create runs here, so the list is empty before the sync.
        ActivityController<MapListActivity> screen = Robolectric.buildActivity(MapListActivity.class, tapTile(signIn(EMAIL), 8)).create();
        MapListActivity maps = screen.get();
        ListView list = (ListView) maps.findViewById(R.id.myListView);
        assertEquals(0, list.getAdapter().getCount());
        boolean[] refreshed = new boolean[1];
        // The observer is registered before start, so the data-change notice that follows the maps
        // sync is not missed.
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshed[0] = true;
            }
        });
        screen.start().resume().visible();
        waitFor(() -> refreshed[0]);
        assertArrayEquals(new String[] {"Exhibition Level", "Main Hall"}, column(list, R.id.myName));

        row(list, 1).performClick();
        Activity detail = follow(maps, MapDetailActivity.class);
        assertEquals("Main Hall", text(detail.getWindow().getDecorView(), R.id.myName));
        assertEquals("Ground floor: plenary sessions and registration.", text(detail.getWindow().getDecorView(), R.id.myShortDescription));
    }

    @Test
    public void contentShowsItsHtmlAndTheWebLinkItsPage() {
        HomeActivity home = signIn(EMAIL);
        // Tile 14 loads its content as HTML data rather than as a URL.
        WebView content = (WebView) openTile(home, 14).findViewById(R.id.myWebView);
        assertEquals("<h1>Annual Meeting</h1><p>Two days of talks, panels and networking. Registration opens at 8:00 in the Main Hall.</p>",
                shadowOf(content).getLastLoadData().data);

        Activity web = openTile(home, 15);
        assertEquals("Website", web.getTitle().toString());
        // Tile 15 loads the server's base URL under the Website title.
        assertEquals(server.url(), shadowOf((WebView) web.findViewById(R.id.myWebView)).getLastLoadedUrl());
    }

    @Test
    public void notificationsAreNewestFirstWithDateAndTime() {
        Activity notifications = openTile(signIn(EMAIL), 16);
        // The later notification comes first, and each row shows its time as a local date and
        // time.
        assertArrayEquals(new String[] {"Dinner tonight", "Welcome"}, column(notifications, R.id.myName));
        assertEquals("The networking dinner starts at 18:00 on the terrace.", text(row(notifications, 0), R.id.myBody));
        assertArrayEquals(new String[] {
            ConfigHelper.getLocalDateTime(ConfigHelper.stringToDate("2026-11-18T15:00:00")),
            ConfigHelper.getLocalDateTime(ConfigHelper.stringToDate("2026-11-18T07:30:00"))}, column(notifications, R.id.myDate));
    }

    @Test
    public void awardsShowTheWinnerOnlyWhenPublic() {
        Activity awards = openTile(signIn(EMAIL), 20);
        assertArrayEquals(new String[] {"Innovation Award", "Team Spirit Award"}, column(awards, R.id.myName));
        View innovation = row(awards, 0);
        // Only the first award is public, showing its winner's name and a photo that loads later.
        assertTrue(shown(innovation, R.id.myWinnerLayout));
        assertEquals("Cara Diaz", text(innovation, R.id.myWinnerName));
        ImageView winner = (ImageView) innovation.findViewById(R.id.myWinnerImage);
        // The winner image is set later. A BitmapDrawable means it has arrived.
        waitFor(() -> winner.getDrawable() instanceof BitmapDrawable);
        assertFalse(shown(row(awards, 1), R.id.myWinnerLayout));
    }

    @Test
    public void listsWithNothingSaySo() {
        HomeActivity home = signIn(EMAIL);
        Realm realm = Realm.getDefaultInstance();
        // Deleting every object of these six models in one transaction empties each list screen.
        // The navigation tiles stay, so the screens can still be opened.
        realm.beginTransaction();
        for (Class<? extends io.realm.RealmObject> kind : new Class[] {SessionModel.class, SpeakerModel.class, AttendeeModel.class,
                NotificationModel.class, AwardModel.class, PhotoModel.class}) {
            realm.delete(kind);
        }
        realm.commitTransaction();
        // Each pair is a tile number and the message its empty screen must show. The tile number
        // also labels any failing assertion.
        String[][] screens = {{"2", "No Agenda yet. Check back soon."}, {"4", "No Speakers yet. Check back soon."},
            {"6", "No Attendees yet. Check back soon."}, {"16", "No Notifications yet. Check back soon."},
            {"20", "No Awards yet. Check back soon."}, {"12", "No photos yet. Check back soon."}};
        for (String[] screen : screens) {
            Activity empty = openTile(home, Integer.parseInt(screen[0]));
            assertEquals(screen[0], View.VISIBLE, empty.findViewById(R.id.myEmptyView).getVisibility());
            assertEquals(screen[0], View.GONE, empty.findViewById(R.id.myContentView).getVisibility());
            assertEquals(screen[1], text(empty.findViewById(R.id.myEmptyView), R.id.myEmptyMessage));
        }
    }

    private static int chatStarted(Activity from) {
        // Returns the id extra given to the next started ChatActivity, or -1 when none was passed.
        Intent chat = nextStarted(from);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        return chat.getIntExtra("id", -1);
    }

    @Test
    public void attendeesOpenTheirChatMakingItWhenNeeded() {
        Activity attendees = openTile(signIn(EMAIL), 6);
        assertArrayEquals(new String[] {"Ben Carter", "Cara Diaz", "Dev Evans"}, column(attendees, R.id.myName));
        row(attendees, 0).performClick();
        assertEquals(1, chatStarted(attendees));

        // With the server down, an attendee who needs a new chat gets a toast, and no screen
        // starts.
        server.stop();
        row(attendees, 2).performClick();
        waitFor(() -> "The chat could not be started. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(attendees).getNextStartedActivity());

        // A new server on a free port replaces the stopped one, and the app's service URL is
        // pointed at it before the retry.
        server = EventServer.start(0);
        ConfigHelper.DataServiceUrl = server.url();
        row(attendees, 2).performClick();
        int created = chatStarted(attendees);
        assertEquals(4, created);
        // The new chat, id 4, is also stored in Realm against attendee id 4.
        assertEquals(created, ChatSessionModel.getByAttendeeId(4).realmGet$id());
    }

    /** Ann as the server now lists her. */
    private JsonObject ann() {
        // Reads the attendee list straight from the server with the test's key, so the checks see
        // what was saved remotely rather than the local copy.
        for (JsonElement attendee : call("GET", "api/attendee/getList?EventID=1", "k7Qm2xV9pL4tR8wZ", null).getAsJsonArray()) {
            if (attendee.getAsJsonObject().get("id").getAsInt() == 1) {
                return attendee.getAsJsonObject();
            }
        }
        // A missing attendee with id 1 fails the test.
        throw new AssertionError("Ann is not listed");
    }

    @Test
    public void editProfileSavesOnTheServerAndHomeShowsIt() throws Exception {
        signIn(EMAIL);
        // A new Home screen is built after sign-in, and its drawer item opens profile editing.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        NavigationView drawer = (NavigationView) home.get().findViewById(R.id.nav_view);
        home.get().onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_edit_profile));
        EditProfileActivity edit = follow(home.get(), EditProfileActivity.class);
        assertEquals("Ann Baker", text(edit.getWindow().getDecorView(), R.id.myName));
        assertEquals("Ann leads the product team and organises the meeting's workshops.", text(edit.getWindow().getDecorView(), R.id.myLongDescription));

        type(edit, R.id.myName, "Ann Baker-Lee");
        type(edit, R.id.myTitle, "Head of Product");
        type(edit, R.id.myCompany, "Harbor Labs");
        type(edit, R.id.myLongDescription, "Ann now runs product and design.");
        // Saving must finish the screen. Only then is the server's copy read back.
        edit.findViewById(R.id.mySaveButton).performClick();
        waitFor(edit::isFinishing);
        JsonObject saved = ann();
        assertEquals("Ann Baker-Lee", saved.get("name").getAsString());
        assertEquals("Head of Product", saved.get("title").getAsString());
        assertEquals("Harbor Labs", saved.get("company").getAsString());
        assertEquals("Ann now runs product and design.", saved.get("longDescription").getAsString());

        // After a pause and resume, the drawer header must show the saved name, title and company.
        home.pause().resume();
        View header = drawer.getHeaderView(0);
        assertEquals("Ann Baker-Lee", text(header, R.id.myNavigationName));
        assertEquals("Head of Product", text(header, R.id.myNavigationTitle));
        assertEquals("Harbor Labs", text(header, R.id.myNavigationCompany));

        // This editor is built before the server stops, so it opens normally. When the save fails,
        // the alert is dismissed and the screen stays open.
        EditProfileActivity failing = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        server.stop();
        failing.findViewById(R.id.mySaveButton).performClick();
        waitFor(() -> "Save Failed".equals(alertTitle()));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(failing.isFinishing());
    }
}

/*
 * Drives the live screens (chat list, chat, poll and Q&A) against the test server while acting as
 * other people. call() sends REST requests under Ann's, Ben's or Dev's access key, and the
 * operator endpoints control the poll. SignalR hub connections opened as Ben push chat messages
 * and questions. waitFor pumps the main looper until background syncs and hub pushes reach the
 * adapters. Rows are read by asking each adapter for a fresh view, so the assertions see the
 * adapter's data rather than what happens to be laid out.
 */
package evnt.merck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import evnt.merck.Activity.ChatActivity;
import evnt.merck.Activity.ChatListActivity;
import evnt.merck.Activity.HomeActivity;
import evnt.merck.Activity.PollActivity;
import evnt.merck.Activity.QAActivity;
import evnt.merck.Helpers.ConfigHelper;
import io.realm.Realm;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;

import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class HubsTest extends AppTestCase {
    /**
     * Access keys of three attendees the server starts with, sent as the access_key header or as
     * the hub query value to act as each of them.
     */
    private static final String ANN_KEY = "k7Qm2xV9pL4tR8wZ";
    private static final String BEN_KEY = "Hn3cW8eJq1ZbT5yD";
    private static final String DEV_KEY = "Zt1bQ7wYc3UoE8hV";

    /** Ann's messages on the server, by id. */
    private JsonObject serverMessage(int id) {
        // Fetches the whole list on every call, so inside waitFor this keeps polling the server
        // until the message's status changes; an id not in the list fails the test.
        for (JsonElement m : call("GET", "api/chatmessage/getList", ANN_KEY, null).getAsJsonArray()) {
            if (m.getAsJsonObject().get("id").getAsInt() == id) {
                return m.getAsJsonObject();
            }
        }
        throw new AssertionError("no message " + id);
    }

    private static String text(Activity activity, int id) {
        // Searching from the decor view also finds views outside the content frame.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a new row from its current data on every
        // call.
        return list.getAdapter().getView(position, null, list);
    }

    /** The text of the view with that id in every row of the list. */
    private static String[] rows(ListView list, int id) {
        // The array is sized by the adapter count, so an empty list gives an empty array.
        String[] texts = new String[list.getAdapter().getCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = text(row(list, i), id);
        }
        return texts;
    }

    /** The unread count a chat row shows, null when its badge is hidden. */
    private static String badge(View row) {
        return row.findViewById(R.id.myBadge).getVisibility() == View.VISIBLE ? text(row, R.id.myBadge) : null;
    }

    private static void assertSession(View row, String name, String title, String company, String badge) {
        // All four values are compared as one array, so a failure reports the whole row at once.
        assertArrayEquals(new String[] {name, title, company, badge},
                new String[] {text(row, R.id.myName), text(row, R.id.myTitle), text(row, R.id.myCompany), badge(row)});
    }

    @Test
    public void chatListShowsSessionsNewestFirstSyncsOnResumeAndDeletes() {
        // The intent comes from tapping the chat tile, type 10, so the screen gets the same extras
        // Home gives it.
        ActivityController<ChatListActivity> list = Robolectric.buildActivity(ChatListActivity.class, tapTile(signIn(EMAIL), 10)).setup();
        ListView rows = (ListView) list.get().findViewById(R.id.myListView);
        // Sessions load in the background; Ann starts with two, Cara's being newer than Ben's, so
        // Cara's comes first.
        waitFor(() -> rows.getAdapter().getCount() == 2);
        assertSession(row(rows, 0), "Cara Diaz", "Medical Advisor", "Summit Health", "1");
        assertSession(row(rows, 1), "Ben Carter", "Research Scientist", "Greenfield Research", "1");
        // The expected time goes through the same parsing and local conversion the app uses, with
        // the default zone set to UTC for every test.
        assertEquals(ConfigHelper.getLocalDateTime(ConfigHelper.stringToDate("2026-11-17T15:00:00Z")), text(row(rows, 0), R.id.myDateTime));

        // Dev opens a session with attendee 1 and sends a message into it, so a third session with
        // one unread message exists only on the server until the next sync.
        int dev = call("POST", "api/chatsession/create", DEV_KEY, "{\"to\":1}").getAsJsonObject().get("id").getAsInt();
        call("POST", "api/chatmessage/send", DEV_KEY, "{\"chatSessionId\":" + dev + ",\"message\":\"Demo at three?\"}");
        // Pausing and resuming the list is what makes it sync again.
        list.pause().resume();
        // This also waits for the top row's badge, so the assertion below sees the new session's
        // unread count.
        waitFor(() -> rows.getAdapter().getCount() == 3 && badge(row(rows, 0)) != null);
        assertSession(row(rows, 0), "Dev Evans", "Sales Director", "Riverside Analytics", "1");

        // performLongClick returns true only when a listener consumed the press.
        assertTrue("the long press is consumed, no click follows", row(rows, 0).performLongClick());
        assertEquals("Delete", alertTitle());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The row is gone as soon as the dialog is confirmed, but the server's list shrinks later,
        // which is why the wait below follows.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Cara Diaz", text(row(rows, 0), R.id.myName));
        waitFor(() -> call("GET", "api/chatsession/getList", ANN_KEY, null).getAsJsonArray().size() == 2);
    }

    @Test
    public void chatListWithNoSessionsSaysSoUntilASyncBringsOne() {
        // Archiving both of Ann's sessions first leaves the list empty from the very start.
        call("POST", "api/chatsession/archive?id=1", ANN_KEY, "{}");
        call("POST", "api/chatsession/archive?id=2", ANN_KEY, "{}");
        ActivityController<ChatListActivity> controller = Robolectric.buildActivity(ChatListActivity.class, tapTile(signIn(EMAIL), 10)).setup();
        ChatListActivity list = controller.get();
        assertTrue(shown(list, R.id.myEmptyView));
        assertEquals("No messages yet. Check back soon.", text(list, R.id.myEmptyMessage));

        // Dev's new session must replace the empty view only after the sync that the resume
        // triggers.
        call("POST", "api/chatsession/create", DEV_KEY, "{\"to\":1}");
        controller.pause().resume();
        waitFor(() -> shown(list, R.id.myContentView));
        assertEquals(View.GONE, list.findViewById(R.id.myEmptyView).getVisibility());
    }

    @Test
    public void chatShowsSendsReceivesAndReportsRead() throws Exception {
        ActivityController<ChatListActivity> list = Robolectric.buildActivity(ChatListActivity.class, tapTile(signIn(EMAIL), 10)).setup();
        ListView sessions = (ListView) list.get().findViewById(R.id.myListView);
        waitFor(() -> sessions.getAdapter().getCount() == 2);
        // Row 1 is Ben's session, the older of the two.
        clickRow(sessions, 1);
        ChatActivity chat = launch(nextStarted(list.get()));
        ListView messages = (ListView) chat.findViewById(R.id.myListView);
        // The title is set from the session once it loads, so waiting for it confirms the chat has
        // its data.
        waitFor(() -> "Ben Carter".equals(chat.getTitle().toString()));
        // Opening the chat must report Ben's message 3 as read, so its status on the server turns
        // to 1.
        waitFor(() -> serverMessage(3).get("statusID").getAsInt() == 1);
        assertArrayEquals(new String[] {"Hi Ann, are you joining the panel?", "Yes, see you there.", "Great, I kept you a seat."},
                rows(messages, R.id.myMessage));

        View bar = (View) chat.findViewById(R.id.mySend).getParent();
        ((EditText) bar.findViewById(R.id.myMessage)).setText("Thanks Ben");
        chat.findViewById(R.id.mySend).performClick();
        // The input clears at once, but the sent message joins the list only as the fourth row,
        // after it comes back.
        assertEquals("", text(bar, R.id.myMessage));
        waitFor(() -> messages.getAdapter().getCount() == 4);

        // Two messages from Ben at once: each must be stored and listed.
        HubConnection ben = new HubConnection(server.url(), "&access_key=" + BEN_KEY, true, null);
        HubProxy hub = ben.createHubProxy("chatHub");
        ben.start().get();
        // Both sends finish before the connection stops, so the two pushes reach Ann's screen
        // close together.
        hub.invoke("send", BEN_KEY, Map.of("chatSessionID", 1, "message", "See you at ten")).get();
        hub.invoke("send", BEN_KEY, Map.of("chatSessionID", 1, "message", "Bring the slides")).get();
        ben.stop();
        waitFor(() -> messages.getAdapter().getCount() == 6);
        // Rows 3 to 5 must hold Ann's reply followed by Ben's two messages, in the order they were
        // sent.
        assertArrayEquals(new String[] {"Thanks Ben", "See you at ten", "Bring the slides"},
                Arrays.copyOfRange(rows(messages, R.id.myMessage), 3, 6));
        chat.onBackPressed();
    }

    @Test
    public void chatLeftByTheUpArrowStopsItsConnection() {
        ActivityController<ChatListActivity> list = Robolectric.buildActivity(ChatListActivity.class, tapTile(signIn(EMAIL), 10)).setup();
        ListView sessions = (ListView) list.get().findViewById(R.id.myListView);
        waitFor(() -> sessions.getAdapter().getCount() == 2);
        clickRow(sessions, 1);
        ChatActivity first = launch(nextStarted(list.get()));
        // The up arrow is sent as the home menu item; true means it was handled, and the screen
        // must then be finishing.
        assertTrue(first.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(first.isFinishing());

        // The same session is opened again from the list, which stays alive behind both chat
        // screens.
        clickRow(sessions, 1);
        ChatActivity chat = launch(nextStarted(list.get()));
        ListView messages = (ListView) chat.findViewById(R.id.myListView);
        waitFor(() -> "Ben Carter".equals(chat.getTitle().toString()));
        View bar = (View) chat.findViewById(R.id.mySend).getParent();
        ((EditText) bar.findViewById(R.id.myMessage)).setText("Back again");
        chat.findViewById(R.id.mySend).performClick();
        waitFor(() -> messages.getAdapter().getCount() == 4);
        // Time for a receive on the first screen's connection, had it been left running.
        long until = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > until);
        // Exactly one new row must follow the three earlier messages; any extra row would have
        // come through a connection left open by the first chat screen.
        assertArrayEquals(new String[] {"Back again"}, Arrays.copyOfRange(rows(messages, R.id.myMessage), 3, messages.getAdapter().getCount()));
        chat.onBackPressed();
    }

    @Test
    public void pollShowsQuestionsTakesAVoteAndFollowsTheOperator() {
        // The poll tile, type 24, starts the poll screen.
        PollActivity poll = launch(tapTile(signIn(EMAIL), 24));
        assertEquals("Waiting for Poll to start.", text(poll, R.id.myEmptyMessage));
        // Operator endpoints take no access key and an empty body; showing question 1 must push it
        // to the screen that is already open.
        call("POST", "operator/poll/show?questionId=1", null, "");
        waitFor(() -> shown(poll, R.id.myContentView));
        assertEquals("Which session did you find most useful?", text(poll, R.id.myQuestion));
        ListView options = (ListView) poll.findViewById(R.id.myListView);
        assertArrayEquals(new String[] {"Welcome and Opening", "Research Update", "Panel: Patient Outcomes"}, rows(options, R.id.myAnswer));

        // Votes for the second option, Research Update.
        row(options, 1).performClick();
        assertEquals("Thank You", alertTitle());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Waiting for the next question.", text(poll, R.id.myEmptyMessage));
        // Entry 1 of the results counts votes for that option, so this waits until the vote has
        // reached the server.
        waitFor(() -> call("GET", "operator/poll/results?questionId=1", null, null).getAsJsonArray().get(1).getAsJsonObject().get("Votes").getAsInt() == 1);

        call("POST", "operator/poll/hide", null, "");
        // Hide and pause both lead to the same resume message.
        waitFor(() -> "Waiting for poll to resume.".equals(text(poll, R.id.myEmptyMessage)));
        call("POST", "operator/poll/show?questionId=2", null, "");
        waitFor(() -> shown(poll, R.id.myContentView));
        // The same ListView now holds the two options of question 2.
        assertArrayEquals(new String[] {"Yes", "No"}, rows(options, R.id.myAnswer));
        call("POST", "operator/poll/pause", null, "");
        waitFor(() -> !shown(poll, R.id.myContentView));
        assertEquals("Waiting for poll to resume.", text(poll, R.id.myEmptyMessage));
        call("POST", "operator/poll/stop", null, "");
        // Stop must end the poll with its own message, different from the one for pause.
        waitFor(() -> "The poll has ended".equals(text(poll, R.id.myEmptyMessage)));
    }

    /** Asks a question through the input, with the spinner at that position. */
    private static void ask(QAActivity qa, int speakerPosition, String question) {
        // The ask button must reveal the input view with the speaker spinner and the question
        // field.
        qa.findViewById(R.id.myAskButton).performClick();
        assertTrue(shown(qa, R.id.myInputView));
        ((Spinner) qa.findViewById(R.id.mySpeakerSpinner)).setSelection(speakerPosition);
        // Running the main looper delivers the spinner's selection before the question is typed
        // and submitted.
        shadowOf(Looper.getMainLooper()).idle();
        type(qa, R.id.myQuestionEditText, question);
        ((ViewGroup) qa.findViewById(R.id.myInputView)).getChildAt(2).performClick();
    }

    @Test
    public void qaListsQuestionsAndPostsNewOnes() throws Exception {
        ActivityController<QAActivity> screen = Robolectric.buildActivity(QAActivity.class, tapTile(signIn(EMAIL), 25)).setup();
        QAActivity qa = screen.get();
        // The content view appears only once the Q&A hub has delivered the question list.
        waitFor(() -> shown(qa, R.id.myContentView));
        ListView list = (ListView) qa.findViewById(R.id.myListView);
        // A question aimed at a speaker shows as @name: text; the server starts with one such
        // question, asked by Ben.
        assertArrayEquals(new String[] {"@Prof. Omar Said: Will the slides be shared after the meeting?"}, rows(list, R.id.myQuestion));
        assertEquals("Ben Carter", text(row(list, 0), R.id.myName));

        // Spinner position 2 names a speaker, and the new question must appear at the top with Ann
        // as the asker.
        ask(qa, 2, "How long is the trial?");
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("@Dr. Helen Ward: How long is the trial?", text(row(list, 0), R.id.myQuestion));
        assertEquals("Ann Baker", text(row(list, 0), R.id.myName));

        // Position 0 must give a question without the @ prefix.
        ask(qa, 0, "Is lunch provided?");
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Is lunch provided?", text(row(list, 0), R.id.myQuestion));

        // An empty list pushed after a full one: the list is told, so its next layout holds.
        JsonArray empty = new JsonArray();
        // Hub arguments arrive as a JSON array, so the single argument, an empty question list, is
        // wrapped in an outer array.
        empty.add(new JsonArray());
        // The screen's private hub proxy and HubProxy's private dispatch are reached by
        // reflection, to replay a push without going through the server.
        Field hub = QAActivity.class.getDeclaredField("myHub");
        Method dispatch = HubProxy.class.getDeclaredMethod("dispatch", String.class, JsonArray.class);
        hub.setAccessible(true);
        dispatch.setAccessible(true);
        dispatch.invoke(hub.get(qa), "showQuestionList", empty);
        waitFor(() -> list.getAdapter().getCount() == 0);
        // A layout pass at arbitrary bounds that leaves zero children shows the ListView took in
        // the new empty count.
        list.layout(0, 0, 321, 123);
        assertEquals(0, list.getChildCount());

        // Left, the screen gives back its store and its hub: Ben's question no longer reaches it.
        int open = Realm.getLocalInstanceCount(Realm.getDefaultConfiguration());
        // Destroying the screen must close its one Realm instance, so the count of open instances
        // drops by one.
        screen.pause().stop().destroy();
        assertEquals(open - 1, Realm.getLocalInstanceCount(Realm.getDefaultConfiguration()));
        HubConnection ben = new HubConnection(server.url(), "&access_key=" + BEN_KEY, true, null);
        HubProxy benHub = ben.createHubProxy("qaHub");
        ben.start().get();
        // Ben adds a question through the Q&A hub after the screen is gone; if the screen were
        // still listening, its list would grow past zero during the second that follows.
        benHub.invoke("add", BEN_KEY, 0, "Is there parking?").get();
        ben.stop();
        long until = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(0, list.getAdapter().getCount());
    }

    /** Opens the chat with Ben, the poll and the Q&A with their hub on a server that never answers. */
    @Test
    public void liveScreensOpenWithoutWaitingForTheirHub() throws Exception {
        HomeActivity home = signIn(EMAIL);
        // The socket never accepts or answers: connections queue in its backlog of 50 and no reply
        // ever comes.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Pointing the service URL at it means every hub connection and REST call from these
            // screens goes unanswered.
            ConfigHelper.DataServiceUrl = "http://localhost:" + silent.getLocalPort() + "/";
            long start = System.currentTimeMillis();
            Intent intent = new Intent(home, ChatActivity.class);
            // Extra id 1 opens the chat session with Ben directly, without the list.
            intent.putExtra("id", 1);
            ChatActivity chat = launch(intent);
            PollActivity poll = launch(tapTile(home, 24));
            QAActivity qa = launch(tapTile(home, 25));
            // Opening all three screens must take under five seconds, so none of them may block
            // its setup while waiting for its hub.
            assertTrue(System.currentTimeMillis() - start < 5000);
            // Each screen must show its initial waiting state; the chat title stays at Connecting.
            assertEquals("Connecting", chat.getTitle().toString());
            assertEquals("Waiting for Poll to start.", text(poll, R.id.myEmptyMessage));
            assertEquals("Waiting for Q&A to start.", text(qa, R.id.myEmptyMessage));
        }
    }
}

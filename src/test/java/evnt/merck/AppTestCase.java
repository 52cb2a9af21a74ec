package evnt.merck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import eventserver.EventServer;
import evnt.merck.Activity.HomeActivity;
import evnt.merck.Activity.LoginActivity;
import evnt.merck.Models.NavigationModel;
import evnt.merck.Helpers.ConfigHelper;
import io.realm.Realm;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs each test against a fresh back-end stand-in on a free port, with an empty store and no
 * signed-in attendee.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final String EMAIL = "ann@example.com";

    protected EventServer server;
    /**
     * Servers created by serving(). Each one is stopped after its test.
     */
    private final List<HttpServer> canned = new ArrayList<>();

    @Before
    public void startServer() {
        // Session days and times are checked in one zone, whatever the machine's.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Port 0 picks a free port so tests do not collide. The app is pointed at this server
        // before any screen starts.
        server = EventServer.start(0);
        ConfigHelper.DataServiceUrl = server.url();
        // ConfigHelper keeps the signed-in state in static fields, so it carries over between
        // tests unless cleared here.
        ConfigHelper.myAttendee = null;
        ConfigHelper.myAccessKey = "";
        // deleteAll needs a write transaction. Every test then starts with an empty store.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
    }

    @After
    public void stopServer() {
        server.stop();
        for (HttpServer other : canned) {
            other.stop(0);
        }
    }

    /** Starts a server that answers every request with 200 and this body; returns its URL. */
    protected String serving(String body) {
        try {
            // Bound to loopback on a free port. A backlog of 0 means the system default.
            HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            other.createContext("/", ex -> {
                // The length header must count bytes, not chars. "é" is one char but two UTF-8
                // bytes.
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
                ex.close();
            });
            other.start();
            canned.add(other);
            return "http://localhost:" + other.getAddress().getPort() + "/";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    protected static void waitFor(BooleanSupplier condition) {
        // Fails the test after 15 seconds if the condition never holds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // idle runs tasks posted to the main thread, such as AsyncTask results. The sleep
            // gives background threads time to make progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle, so work posted by the step that satisfied the condition has also run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one, and returns that intent. */
    protected static Intent nextStarted(Activity from) {
        // A one-slot array, because the lambda can only capture effectively final locals.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Builds and shows the activity that the intent names. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Intent intent) {
        try {
            // The cast is unchecked. If T does not match the activity named in the intent, the
            // ClassCastException surfaces at the caller.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the activity to start the given screen and shows it. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = nextStarted(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(intent);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void clickRow(ListView list, int position) {
        // Builds a fresh row with no parent, so its click handlers run without the list being laid
        // out.
        View row = list.getAdapter().getView(position, null, list);
        row.performClick();
    }

    /** The title of the latest support AlertDialog, null when the latest dialog is another one. */
    protected static String alertTitle() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Only support AlertDialogs have this title view. Framework dialogs give null here.
        if (!(dialog instanceof android.support.v7.app.AlertDialog)) {
            return null;
        }
        android.widget.TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    protected static android.app.Dialog latestDialog() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** Taps Home's tile of that navigation type and returns the intent it starts. */
    protected static Intent tapTile(HomeActivity home, int typeID) {
        GridView grid = (GridView) home.findViewById(R.id.myGridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((NavigationModel) grid.getAdapter().getItem(i)).realmGet$typeID() == typeID) {
                grid.getAdapter().getView(i, null, grid).performClick();
                // Null when the tile started nothing.
                return shadowOf(home).getNextStartedActivity();
            }
        }
        throw new AssertionError("no tile of type " + typeID);
    }

    /** Taps Home's tile of that navigation type and shows the screen it starts. */
    protected static <T extends Activity> T openTile(HomeActivity home, int typeID) {
        return launch(tapTile(home, typeID));
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** One call to the back-end stand-in; a null key sends no access_key header. */
    protected JsonElement call(String method, String path, String key, String body) {
        try {
            // The path is appended as given, so it takes no leading slash.
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
            c.setRequestMethod(method);
            if (key != null) {
                c.setRequestProperty("access_key", key);
            }
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200 fails the test, with the path as the message.
            assertEquals(path, 200, c.getResponseCode());
            return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Presses a button of the latest support AlertDialog and runs what it posts. */
    protected static void pressDialogButton(int which) {
        ((android.support.v7.app.AlertDialog) latestDialog()).getButton(which).performClick();
        // Runs what the button's handler posted, so callers can assert right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through the login screen with the mailed code, and shows Home. */
    protected HomeActivity signIn(String email) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.myEmailEditText, email);
        login.findViewById(R.id.myEmailButton).performClick();
        // Waits both for the server to have issued a code and for the code field to appear.
        waitFor(() -> server.lastCode(email) != null && login.findViewById(R.id.myCodeLayout).getVisibility() == View.VISIBLE);
        type(login, R.id.myCodeEditText, server.lastCode(email));
        login.findViewById(R.id.myCodeButton).performClick();
        return follow(login, HomeActivity.class);
    }
}

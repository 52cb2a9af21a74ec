/*
 * Robolectric tests of the sign-in screen. Each test drives LoginActivity by typing an address and
 * tapping send against the test server, then checks the alerts, the switch from the email layout
 * to the code layout, what ConfigHelper stores and which screen starts next. Most tests build on
 * sendCode. Results are checked with waitFor rather than read at once.
 */
package evnt.merck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import evnt.merck.Activity.ErrorActivity;
import evnt.merck.Activity.HomeActivity;
import evnt.merck.Activity.LoginActivity;
import evnt.merck.Helpers.ConfigHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTestCase {

    /**
     * Builds a fresh, fully set-up LoginActivity, types the address and taps send. It returns
     * without waiting, so each caller waits for the resulting alert or layout change itself.
     */
    private LoginActivity sendCode(String email) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.myEmailEditText, email);
        login.findViewById(R.id.myEmailButton).performClick();
        return login;
    }

    @Test
    public void sendButtonIsEnabledOnlyForAValidEmail() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View send = login.findViewById(R.id.myEmailButton);
        // An address with nothing after the at sign must keep send disabled. The padded address
        // below checks that surrounding spaces do not make a valid address count as invalid.
        type(login, R.id.myEmailEditText, "ann@");
        assertFalse(send.isEnabled());
        type(login, R.id.myEmailEditText, " ann@example.com ");
        assertTrue(send.isEnabled());
    }

    @Test
    public void unregisteredEmailFails() {
        sendCode("nobody@example.com");
        // For an address the server does not know, the alert title is the only outcome checked.
        waitFor(() -> "Login Failed".equals(alertTitle()));
    }

    @Test
    public void wrongCodeFailsVerification() {
        LoginActivity login = sendCode(EMAIL);
        // The code layout is waited for before the alert and the hidden email layout are checked.
        waitFor(() -> login.findViewById(R.id.myCodeLayout).getVisibility() == View.VISIBLE);
        assertEquals("OTP Sent", alertTitle());
        assertEquals(View.GONE, login.findViewById(R.id.myEmailLayout).getVisibility());

        // Picks a code that cannot match the one the server issued: 111111 if the server sent
        // 000000, otherwise 000000.
        String wrong = server.lastCode(EMAIL).equals("000000") ? "111111" : "000000";
        type(login, R.id.myCodeEditText, wrong);
        login.findViewById(R.id.myCodeButton).performClick();
        waitFor(() -> "Verification Failed".equals(alertTitle()));
        // A failed verification must not store an attendee, so the stored ID reads back as 0.
        assertEquals(0, ConfigHelper.getAttendeeID(login));
    }

    @Test
    public void rightCodeStoresTheAttendeeSyncsAndShowsHome() {
        HomeActivity home = signIn(EMAIL);

        // The attendee's ID and address are kept through ConfigHelper, and the drawer header shows
        // the name and title synced from the server.
        assertEquals(1, ConfigHelper.getAttendeeID(home));
        assertEquals(EMAIL, ConfigHelper.getAttendeeEmail(home));
        assertEquals("Ann Baker", ((TextView) home.findViewById(R.id.myNavigationName)).getText().toString());
        assertEquals("Product Manager", ((TextView) home.findViewById(R.id.myNavigationTitle)).getText().toString());

        // Tiles come in sortOrder; the chat tile counts the two unread messages from others.
        GridView grid = (GridView) home.findViewById(R.id.myGridView);
        // There are fourteen tiles. Only the first six names are checked, and index 5 is the chat
        // tile whose badge is examined below.
        assertEquals(14, grid.getAdapter().getCount());
        String[] names = {"About", "Notifications", "Agenda", "My Notes", "Speakers", "Chat"};
        for (int i = 0; i < names.length; i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            assertEquals(names[i], ((TextView) tile.findViewById(R.id.myNameTextView)).getText().toString());
        }
        TextView badge = grid.getAdapter().getView(5, null, grid).findViewById(R.id.myBadge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        // Tiles without a count hide the badge, as checked on the first tile.
        assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.myBadge).getVisibility());
    }

    @Test
    public void verifyingAgainOpensHomeAgain() {
        LoginActivity login = sendCode(EMAIL);
        // The wait covers both the issued code and the code layout, so the code can be read from
        // the server before it is typed.
        waitFor(() -> server.lastCode(EMAIL) != null && login.findViewById(R.id.myCodeLayout).getVisibility() == View.VISIBLE);
        type(login, R.id.myCodeEditText, server.lastCode(EMAIL));
        login.findViewById(R.id.myCodeButton).performClick();
        follow(login, HomeActivity.class);

        // Back from Home to this screen, the same code is verified once more.
        login.findViewById(R.id.myCodeButton).performClick();
        follow(login, HomeActivity.class);
    }

    @Test
    public void withoutConnectionSignInOpensTheErrorScreen() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the device appear offline. Sign-in then opens
        // ErrorActivity, and the server never issues a code for the address.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LoginActivity login = sendCode(EMAIL);
        follow(login, ErrorActivity.class);
        assertEquals(null, server.lastCode(EMAIL));
    }
}

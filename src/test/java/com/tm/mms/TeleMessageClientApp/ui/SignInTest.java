/*
 * Walks through sign-in against a StandInServer whose base URL is set before each test and which
 * is stopped afterwards. The launcher sends a signed-out user to SignInActivity. signIn() fills
 * the form, taps the button and returns whatever message the screen shows, so errors and success
 * can be told apart. A successful sign-in stores the flag, user name and phone number, adds a
 * welcome message to the inbox, and leads through the congratulation screen to the main screen; a
 * stopped server must give its own message.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.AppTest;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandInServer;

public class SignInTest extends AppTest {
    private StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start();
        Definitions.setBaseUrl(server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Pops the next activity the given screen started, or null if none was started.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Returns an empty string when sign-in succeeded. The result of idleUntil is ignored, so a
     * timeout shows up as an unexpected message in the caller's assertion.
     */
    private static String signIn(SignInActivity screen, String user, String password) throws Exception {
        ((EditText) screen.findViewById(R.id.sign_in_user_name)).setText(user);
        ((EditText) screen.findViewById(R.id.sign_in_password)).setText(password);
        TextView message = screen.findViewById(R.id.sign_in_message);
        // The old message is cleared first, so an earlier error cannot end the wait before this
        // attempt finishes.
        message.setText("");
        screen.findViewById(R.id.sign_in_button).performClick();
        TestSupport.idleUntil(() -> screen.isFinishing() || message.length() > 0);
        return message.getText().toString();
    }

    @Test
    public void launcherSendsANewUserThroughSignInAndWelcomeToTheMainScreen() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = next(launcher);
        assertEquals(SignInActivity.class.getName(), intent.getComponent().getClassName());

        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        // An empty password and a wrong one each show their own message, and neither turns on the
        // signed-in flag.
        assertEquals(app.getString(R.string.sign_in_empty), signIn(screen, "alice", ""));
        assertEquals(app.getString(R.string.sign_in_refused), signIn(screen, "alice", "wrong"));
        assertFalse(PrefManager.getBooleanPref(app, R.string.signin_is_activated_key, false));

        // On success no message is shown, the screen finishes, the flag is set, and the user name
        // and own phone number are stored.
        assertEquals("", signIn(screen, "alice", "alice-pw"));
        assertTrue(screen.isFinishing());
        assertTrue(PrefManager.getBooleanPref(app, R.string.signin_is_activated_key, false));
        assertEquals("alice", TMCredentialsStore.getInstance().userName(app));
        assertEquals("+15550101", PrefManager.getStringPref(app, R.string.my_phone_number));
        // The welcome message sits in the inbox from "Admin" and names the user.
        try (Cursor welcome = app.getContentResolver().query(UriDeclarationsMsg.TMSms.Inbox.CONTENT_URI,
                new String[]{"address", "body"}, null, null, null)) {
            assertTrue(welcome.moveToFirst());
            assertEquals("Admin", welcome.getString(0));
            assertTrue(welcome.getString(1).contains("alice"));
        }

        // Sign-in continues to the congratulation screen, whose button opens the main screen and
        // records that the screen was seen.
        intent = next(screen);
        assertEquals(CongratulationActivity.class.getName(), intent.getComponent().getClassName());
        Activity congratulation = Robolectric.buildActivity(CongratulationActivity.class, intent).setup().get();
        congratulation.findViewById(R.id.congratulation_continue).performClick();
        assertEquals(MainActivity.class.getName(), next(congratulation).getComponent().getClassName());
        assertTrue(PrefManager.getBooleanPref(app, R.string.congratulationactivity_done, false));

        // signed in now, the launcher stays
        launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void anUnreachableServerIsToldApart() throws Exception {
        // The server is stopped before the attempt, so the screen must report that it could not be
        // reached rather than that the credentials were refused, and no user name is stored.
        server.stop();
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertEquals(app.getString(R.string.sign_in_no_server), signIn(screen, "alice", "alice-pw"));
        assertEquals("", TMCredentialsStore.getInstance().userName(app));
    }
}

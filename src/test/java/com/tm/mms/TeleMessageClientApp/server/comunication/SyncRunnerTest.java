/*
 * Runs CommunicateWithServerService against a local test server, with preferences set up for an
 * account that is signed in. Each test places messages, settings or commands on the server and
 * starts the service with an operation extra, GET_INBOX or GET_USER_UPDATES. It then waits until a
 * ServerFinishEvent arrives on the EventBus or the service stops itself. After that it checks the
 * SMS and MMS providers, the preferences, the conversation list, the notifications and the sounds
 * that were played. The test instance itself is the EventBus subscriber, so it is registered in
 * @Before and unregistered in @After around every test.
 */
package com.tm.mms.TeleMessageClientApp.server.comunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.AppTest;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.MainActivity;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

public class SyncRunnerTest extends AppTest {
    private StandInServer server;
    /**
     * Collects ServerFinishEvents. run() clears it before each start, so an event left from an
     * earlier run cannot end the next wait early.
     */
    private final List<Object> finished = new ArrayList<>();

    @Subscribe
    public void onMessageEvent(ServerFinishEvent event) {
        finished.add(event);
    }

    @Before
    public void signIn() {
        // Each test gets a fresh server, and the base URL points at it before any request goes
        // out. The user name, password, own number and signed-in flag are what the service needs
        // to treat the account as active.
        server = StandInServer.start();
        Definitions.setBaseUrl(server.baseUrl());
        PrefManager.setStringPref(app, R.string.pref_user_name, "alice");
        PrefManager.setStringPref(app, R.string.pref_password, "alice-pw");
        PrefManager.setStringPref(app, R.string.my_phone_number, "+15550101");
        PrefManager.setBooleanPref(app, R.string.signin_is_activated_key, true);
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    /** Runs the service with the intent until the runner says it is done. */
    private void run(Intent intent) throws Exception {
        finished.clear();
        ServiceController<CommunicateWithServerService> service = Robolectric.buildService(CommunicateWithServerService.class, intent);
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1.
        service.create().startCommand(0, 1);
        // Either exit counts, because the runner may post a finish event or stop the service
        // without one. Destroying the service afterwards means every run builds a new one.
        assertTrue(TestSupport.idleUntil(() -> !finished.isEmpty() || shadowOf(service.get()).isStoppedBySelf()));
        service.destroy();
    }

    private int count(String uri, String where) {
        return TestSupport.count(app, uri, where);
    }

    @Test
    public void aScreenComingBackFetchesTheInboxIntoTheStoreListAndNotification() throws Exception {
        // Two messages go to the signed-in account's number: a plain text and one with a
        // three-byte PNG attachment.
        server.sendAs("bob", "+15550101", "plain hello", null, null, null);
        server.sendAs("bob", "+15550101", "see this", "pic.png", "image/png", new byte[]{1, 2, 3});

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent start = null;
        // Opening MainActivity starts services. The loop drains every started service and keeps
        // the last one whose operation extra is GET_INBOX, ignoring the rest.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if ("GET_INBOX".equals(next.getStringExtra(CommunicateWithServerHandleManager.OPERATION_INTENT_EXTRA_NAME))) {
                start = next;
            }
        }
        assertNotNull(start);
        run(start);
        assertFalse(finished.isEmpty());

        // The stored address is the sending account's number, which differs from the number the
        // message was sent to.
        assertEquals(1, count("content://sms", "body = 'plain hello' AND address = '+15550102'"));
        // For MMS the sender's number is expected in the ct_t column, and the attachment must be
        // stored as a part of that message with its MIME type.
        try (Cursor mms = SqliteWrapper.query(app, app.getContentResolver(), Uri.parse("content://mms"), new String[]{"_id", "ct_t"}, null, null, null)) {
            assertEquals(1, mms.getCount());
            mms.moveToFirst();
            assertEquals("+15550102", mms.getString(1));
            assertEquals(1, count("content://mms/" + mms.getLong(0) + "/part", "ct = 'image/png'"));
        }
        // The condition is true at once, so the call is used only for the idling it does, which
        // lets the list and the notification catch up.
        TestSupport.idleUntil(() -> true);
        android.widget.ListView list = main.findViewById(R.id.conversation_list);
        // Both messages come from one sender, so they form one conversation row and raise one
        // notification.
        assertEquals(1, list.getAdapter().getCount());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // a second run fetches nothing again
        run(start);
        assertEquals(1, count("content://sms", "body = 'plain hello'"));
        assertEquals(1, count("content://mms", null));
    }

    @Test
    public void userUpdatesRunQueuedCommandsAndASuspendedUserIsSignedOut() throws Exception {
        // This first fetch leaves a stored SMS for the queued command to remove.
        server.sendAs("bob", "+15550101", "to be wiped", null, null, null);
        Intent inbox = new Intent(app, CommunicateWithServerService.class)
                .putExtra(CommunicateWithServerHandleManager.OPERATION_INTENT_EXTRA_NAME, "GET_INBOX");
        run(inbox);
        assertEquals(1, count("content://sms", null));

        // The list holds a non-numeric entry. The saved value "123:555" shows that entries like
        // "x" are dropped and the rest are joined with colons. The queued command with code 1 must
        // leave the SMS store empty.
        server.setSetting("alice", "SHORTCODES", "[\"x\", \"123\", \"555\"]");
        server.setSetting("alice", "DISABLE_COPY", "true");
        server.addCommand("alice", 1);
        Intent updates = new Intent(app, CommunicateWithServerService.class)
                .putExtra(CommunicateWithServerHandleManager.OPERATION_INTENT_EXTRA_NAME, "GET_USER_UPDATES");
        run(updates);
        assertFalse(finished.isEmpty());
        assertEquals(0, count("content://sms", null));
        // The read uses true as its default, so false can only come from a value the update
        // stored.
        assertFalse(PrefManager.getBooleanPref(app, R.string.pref_copy_flag, true));
        assertEquals("123:555", PrefManager.getStringPref(app, R.string.list_of_enterprise_numbers, ""));

        // After the server reports user status 45, the next update run must leave the signed-in
        // flag false.
        server.setUserStatus("alice", 45);
        run(updates);
        assertFalse(PrefManager.getBooleanPref(app, R.string.signin_is_activated_key, false));
    }

    @Test
    public void aNewMessagePlaysTheSoundChosenForItsChatElseTheDefault() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Records every data source the media player opens and reports each one as 500 ms long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        Intent inbox = new Intent(app, CommunicateWithServerService.class)
                .putExtra(CommunicateWithServerHandleManager.OPERATION_INTENT_EXTRA_NAME, "GET_INBOX");
        server.sendAs("bob", "+15550101", "first", null, null, null);
        // The first message creates the sender's thread, and its thread_id is read back so a sound
        // can be set for it.
        run(inbox);
        long bobThread;
        try (Cursor c = SqliteWrapper.query(app, app.getContentResolver(), Uri.parse("content://sms"), new String[]{"thread_id"},
                "address = '+15550102'", null, null)) {
            c.moveToFirst();
            bobThread = c.getLong(0);
        }
        // the chat info's choice for bob's chat
        String chosen = "content://media/internal/audio/media/7";
        ThreadsStorage.getInstance(app).updateSound(app, bobThread, "+15550102", chosen);

        // Clears what the first fetch played, so the check covers only the second message.
        played.clear();
        server.sendAs("bob", "+15550101", "second", null, null, null);
        run(inbox);
        // Exactly one sound plays, and it is the one stored for that thread.
        assertEquals(Collections.singletonList(DataSource.toDataSource(app, Uri.parse(chosen))), played);

        played.clear();
        // A message from another sender goes to a thread with no chosen sound, so the default
        // notification sound must play.
        server.sendAs("carol", "+15550101", "from carol", null, null, null);
        run(inbox);
        assertEquals(Collections.singletonList(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))), played);
    }
}

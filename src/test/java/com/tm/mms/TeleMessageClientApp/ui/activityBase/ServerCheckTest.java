/*
 * Checks that bringing the main screen back to the front starts a server sync, and that the sync
 * carries server-side changes into the app. Before each test, a new server is started and both
 * base URLs are pointed at it. The app is then restarted and alice signs in through the screens.
 * Each test changes something on the server, such as a setting, a group, a read flag or a message.
 * It then makes the inbox check due, resumes the screen and runs the sync. Finally it checks the
 * content providers, the conversation list and the scheduled alarms.
 */
package com.tm.mms.TeleMessageClientApp.ui.activityBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import com.tm.mms.TeleMessageClientApp.AppTest;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.MainActivity;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** The server sync that a screen coming to the front starts, for alice signed in through the screens. */

public class ServerCheckTest extends AppTest {
    /**
     * Each test gets a new server in signIn, and stop shuts it down after that test.
     */
    private StandInServer server;
    private ActivityController<MainActivity> main;

    @Before
    public void signIn() throws Exception {
        server = StandInServer.start();
        // Both URLs are written before the restart and the sign-in, so that these steps already
        // talk to this server.
        PrefManager.setStringPref(app, R.string.base_url, server.baseUrl());
        PrefManager.setStringPref(app, R.string.base_oauth_url, server.baseUrl());
        TestSupport.restart(app);
        main = TestSupport.signIn("alice", "alice-pw");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The main screen comes back later, when the inbox is due again, and the sync it starts runs. */
    private void resumeLater() throws Exception {
        // Moves the last check back by one full INBOX_INTERVAL, so the elapsed time the resume
        // sees is at least that interval, whenever the last check ran.
        ActivityHelperBase._lastRestartCheck -= ActivityHelperBase.INBOX_INTERVAL;
        main.pause().resume();
        TestSupport.runServerSync(app);
    }

    private int count(String uri, String where) {
        return TestSupport.count(app, uri, where);
    }

    @Test
    public void theDeviceIsRegisteredAndAGroupMadeLaterArrives() throws Exception {
        // an expiry that isn't a number is passed over
        server.setSetting("alice", "APP_MESSAGE_TTL", "none");
        // The first sync after sign-in registers this device and fetches the company name, even
        // though the TTL setting "none" is not a number.
        TestSupport.runServerSync(app);
        assertEquals(1, server.devicesOf("alice").size());
        assertEquals("Example Co", PrefManager.getStringPref(app, R.string.company_name, ""));
        ListView list = main.get().findViewById(R.id.conversation_list);
        // Taken before the group exists, so the later check expects exactly one more row than
        // this.
        int before = list.getAdapter().getCount();

        long groupId = server.createGroupAs("bob", "Team", "+15550101", "+15550103");
        resumeLater();
        try (Cursor group = SqliteWrapper.query(app, app.getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI,
                new String[]{"group_name", "thread_id"}, "group_id = " + groupId, null, null)) {
            assertTrue(group.moveToFirst());
            assertEquals("Team", group.getString(0));
        }
        // The list may refresh after the sync returns, so the test waits for the new row before
        // asserting.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == before + 1);
        assertEquals(before + 1, list.getAdapter().getCount());

        // registered once; nothing new the next time
        resumeLater();
        // A second due sync must not register the device again or store the group twice.
        assertEquals(1, server.devicesOf("alice").size());
        assertEquals(1, count(TMAppContentProvider.TM_GROUPS_CONTENT_URI.toString(), null));
    }

    @Test
    public void aMessageReadOnTheOtherDeviceIsReadHere() throws Exception {
        long sent = server.sendAs("bob", "+15550101", "read it there", null, null, null);
        TestSupport.runServerSync(app);
        // The message first arrives unread.
        assertEquals(1, count("content://sms", "body = 'read it there' AND read = 0"));

        // A read marked on the server as alice, from outside this app, is what the next due sync
        // must copy into the local read flag.
        server.messageOperationAs("alice", sent, "READ");
        resumeLater();
        assertEquals(1, count("content://sms", "body = 'read it there' AND read = 1"));
    }

    @Test
    public void withTheCompanyExpiryAMessageDisappearsAtItsDeadline() throws Exception {
        server.setSetting("alice", "APP_MESSAGE_TTL", "1");
        TestSupport.runServerSync(app);
        server.sendAs("bob", "+15550101", "gone soon", null, null, null);
        resumeLater();
        // Runs the work the sync queued, after which the message is stored locally.
        TestSupport.runEnqueuedWork(app);
        assertEquals(1, count("content://sms", "body = 'gone soon'"));

        // Waits long enough for the deadline set by the TTL to pass before the expiry runs.
        Thread.sleep(1100);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Fires the next scheduled alarm at once instead of waiting for it. The looper idle
        // delivers it, and the queued work then removes the message.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.runEnqueuedWork(app);
        assertEquals(0, count("content://sms", "body = 'gone soon'"));
        // The chat with bob's number keeps a single cleared-chat notice in place of the removed
        // message.
        assertEquals(1, count("content://sms", "address = '+15550102' AND body = '" + app.getString(R.string.cleared_chat) + "'"));
    }
}

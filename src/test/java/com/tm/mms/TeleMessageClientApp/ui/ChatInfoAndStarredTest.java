/*
 * Checks the starred-message screen and the chat-info screen against the app's SMS store. sms()
 * writes inbox rows directly, using the locked column as the starred flag, and count() reads rows
 * back with a where clause. The first test stars, unstars and deletes through the starred list's
 * menu. The second sets the mute and block switches, reopens the screen to see that they persist,
 * then runs an inbox sync against a StandInServer to check that a blocked thread's message is not
 * stored.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Switch;

import com.tm.mms.TeleMessageClientApp.AppTest;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.ThreadObj;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerHandleManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

import standin.StandInServer;

public class ChatInfoAndStarredTest extends AppTest {

    /**
     * Inserts one inbox row from the fixed peer number with the given locked value, always with
     * tm_msg_type 2. The URI is passed through CommonUtils.appendIPParameter before the insert, as
     * every insert in these tests is. The returned row URI is what the chat-info test queries for
     * the thread_id.
     */
    private Uri sms(String body, int locked) {
        ContentValues values = new ContentValues();
        values.put("address", "+15550102");
        values.put("body", body);
        values.put("locked", locked);
        values.put("tm_msg_type", 2);
        return SqliteWrapper.insert(app, app.getContentResolver(), CommonUtils.appendIPParameter(Uri.parse("content://sms/inbox")), values);
    }

    private int count(String where) {
        return TestSupport.count(app, "content://sms", where);
    }

    @Test
    public void starredMessagesAreListedUnstarredAndDeleted() throws Exception {
        // Two starred rows and one plain row, so the starred list should show exactly two.
        sms("first star", 1);
        sms("second star", 1);
        sms("plain", 0);
        ViewStaredMessageActivity starred = Robolectric.buildActivity(ViewStaredMessageActivity.class,
                new Intent(app, ViewStaredMessageActivity.class).putExtra("tid", -1L).putExtra("ltid", -1L)).setup().get();
        assertEquals(app.getString(R.string.bookmarked), starred.getSupportActionBar().getTitle().toString());
        ListView list = starred.findViewById(R.id.stared_message_list);
        // The list fills asynchronously, so the looper is idled until an adapter with two rows
        // exists rather than asserting at once.
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));

        // The old adapter is kept so the wait below can tell a reloaded adapter from the first
        // one, since the count alone might not change in step with the reload.
        Object before = list.getAdapter();
        // A long click selects the first row, and the star and delete menu actions then apply to
        // that selection.
        assertTrue(list.getAdapter().getView(0, null, list).performLongClick());
        starred.onOptionsItemSelected(new RoboMenuItem(R.id.stared_menu_star_message));
        // the list is read again once the star is off
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter() != before && list.getAdapter().getCount() == 1));
        // Unstarring set locked back to 0 on that row only, so one starred row is left.
        assertEquals(1, count("locked = 1"));

        assertTrue(list.getAdapter().getView(0, null, list).performLongClick());
        starred.onOptionsItemSelected(new RoboMenuItem(R.id.stared_menu_delete));
        // Deleting the last starred row removes it from the store: 3 rows minus 1 leaves 2, with
        // no locked rows among them.
        assertTrue(TestSupport.idleUntil(() -> count("locked = 1") == 0));
        assertEquals(2, count(null));
    }

    @Test
    public void chatInfoSwitchesStayAndABlockedNumberIsKnownToTheStore() throws Exception {
        // The thread_id is read back from the new row because ChatInfoActivity is opened by thread
        // id and phone number.
        Uri message = sms("hello", 0);
        long threadId;
        try (Cursor c = SqliteWrapper.query(app, app.getContentResolver(), message, new String[]{"thread_id"}, null, null, null)) {
            c.moveToFirst();
            threadId = c.getLong(0);
        }
        Intent open = new Intent(app, ChatInfoActivity.class)
                .putExtra(ChatInfoActivity.PHONE_NUMBER_FOR_CHAT_INFO_ACTIVITY_KEY, "+15550102")
                .putExtra(ChatInfoActivity.THREAD_ID_CHAT_INFO_ACTIVITY_KEY, threadId);
        ActivityController<ChatInfoActivity> first = Robolectric.buildActivity(ChatInfoActivity.class, open).setup();
        ((Switch) first.get().findViewById(R.id.mute_chat_toggle_button)).setChecked(true);
        ((Switch) first.get().findViewById(R.id.blocknumber_toggle_button)).setChecked(true);
        // The first instance is destroyed before the second is built, so the checked switches
        // below must come from storage and not from the live screen.
        first.pause().stop().destroy();

        ChatInfoActivity again = Robolectric.buildActivity(ChatInfoActivity.class, open).setup().get();
        assertTrue(((Switch) again.findViewById(R.id.mute_chat_toggle_button)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.blocknumber_toggle_button)).isChecked());
        // Blocking is recorded on the thread in ThreadsStorage as a getBlock() value above zero.
        ThreadObj thread = ThreadsStorage.getInstance(app).getThreadObjByPhone("+15550102");
        assertTrue(thread.getBlock() > 0);

        // the blocked number's next message is not stored
        StandInServer server = StandInServer.start();
        try {
            // The base URL and saved credentials must be set before the service starts, because
            // the sync signs in with them.
            Definitions.setBaseUrl(server.baseUrl());
            PrefManager.setStringPref(app, R.string.pref_user_name, "alice");
            PrefManager.setStringPref(app, R.string.pref_password, "alice-pw");
            // Queues a message on the server for the coming inbox sync to fetch.
            server.sendAs("bob", "+15550101", "you blocked me", null, null, null);
            ServiceController<CommunicateWithServerService> sync = Robolectric.buildService(CommunicateWithServerService.class,
                    new Intent(app, CommunicateWithServerService.class)
                            .putExtra(CommunicateWithServerHandleManager.OPERATION_INTENT_EXTRA_NAME, "GET_INBOX"));
            // The service is created and started with flags 0 and start id 1, which runs the
            // GET_INBOX operation named in the intent.
            sync.create().startCommand(0, 1);
            // The sync is treated as finished when the service stops itself; only then is the
            // store checked.
            assertTrue(TestSupport.idleUntil(() -> shadowOf(sync.get()).isStoppedBySelf()));
            // No row with that body means the incoming message was dropped, not stored.
            assertEquals(0, count("body = 'you blocked me'"));
        } finally {
            // Stopped in finally so a failed assertion never leaves the server running for later
            // tests.
            server.stop();
        }
    }
}

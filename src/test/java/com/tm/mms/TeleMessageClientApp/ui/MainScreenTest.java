/*
 * Checks the conversation list on MainActivity. openMainScreen turns on the signed-in flag so the
 * launcher stays, seeds two unread messages from different numbers with dates 1000 and 2000, idles
 * the looper, and keeps the conversation fragment and its list. snippet() builds a row and reads
 * its subject, next() pops the next started activity, and menu() routes a menu id through the
 * fragment and idles. The tests cover ordering, unread state, opening conversations, live updates,
 * search, marking read, deleting and the menu's other screens.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.AppTest;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.contacts.CreateBroadcast;
import com.tm.mms.TeleMessageClientApp.ui.contacts.CreateNewList;
import com.tm.mms.TeleMessageClientApp.ui.settings.MainPrefsActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class MainScreenTest extends AppTest {
    private MainActivity main;
    private ConversationListActivity page;
    private ListView list;

    /**
     * The date column is set so the list order is fixed; read 0 makes every seeded message unread.
     */
    private void sms(String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("read", 0);
        SqliteWrapper.insert(app, app.getContentResolver(), CommonUtils.appendIPParameter(Uri.parse("content://sms/inbox")), values);
    }

    @Before
    public void openMainScreen() {
        // Without this flag the launcher sends the user to sign in instead, as SignInTest shows.
        PrefManager.setBooleanPref(app, R.string.signin_is_activated_key, true);
        sms("+15550103", "older news", 1000);
        sms("+15550102", "hello there", 2000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Idles so the list's first load is done before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        page = main.getConversationFragment();
        list = main.findViewById(R.id.conversation_list);
    }

    private String snippet(int row) {
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.subject)).getText().toString();
    }

    private Intent next() {
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Menu actions go through the conversation fragment and not the activity; idling afterwards
     * lets any reload finish.
     */
    private void menu(int id) {
        page.onOptionsItemSelected(new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theConversationsShowNewestFirstAndOpenOnATap() {
        assertFalse(main.isFinishing());
        // The message dated 2000 sorts above the one dated 1000, so the newest conversation comes
        // first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("hello there", snippet(0));
        assertEquals("older news", snippet(1));
        View row = list.getAdapter().getView(0, null, list);
        // Each seeded conversation has one unread message, and the count is shown as text.
        assertEquals("1", ((TextView) row.findViewById(R.id.unread_count)).getText().toString());
        // the unread name stays bold when its contact changes
        Contact.updateContactAvatar(Contact.get("+15550102", true));
        shadowOf(Looper.getMainLooper()).idle();
        CharSequence name = ((TextView) row.findViewById(R.id.from)).getText();
        assertTrue(name instanceof Spanned
                && ((Spanned) name).getSpans(0, name.length(), StyleSpan.class).length == 1);

        // The row's item id is passed as THREAD_ID to ComposeMessageActivity.
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        Intent open = next();
        assertEquals(ComposeMessageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(list.getAdapter().getItemId(0), open.getLongExtra(ComposeMessageActivityBase.THREAD_ID, 0));

        // the floating button opens a new message through the page
        main.findViewById(R.id.floating_action_button).performClick();
        open = next();
        assertEquals(ComposeMessageActivity.class.getName(), open.getComponent().getClassName());
        // The floating button opens a blank new message, so no THREAD_ID extra is set.
        assertFalse(open.hasExtra(ComposeMessageActivityBase.THREAD_ID));

        // a notification's intent opens its conversation, once
        long threadId = list.getAdapter().getItemId(1);
        // A MainActivity started with open_compose and a thread id opens that conversation and
        // then marks its own intent with "used", so the same intent does not open it again.
        MainActivity fromNotification = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("open_compose", true).putExtra("id", threadId)).setup().get();
        open = shadowOf(fromNotification).getNextStartedActivity();
        assertEquals(threadId, open.getLongExtra(ComposeMessageActivityBase.THREAD_ID, 0));
        assertTrue(fromNotification.getIntent().getBooleanExtra("used", false));

        // a new message in the store shows at once
        sms("+15550104", "newest", 3000);
        // After idling, the new row is listed first because its date, 3000, is the newest.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("newest", snippet(0));
    }

    @Test
    public void theMenuSearchesMarksReadDeletesAndOpensTheOtherScreens() {
        // The search field sits in the action bar's custom view and filters the list as text is
        // typed; clearing it brings both rows back.
        menu(R.id.conversation_list_search_widget);
        EditText search = (EditText) main.getSupportActionBar().getCustomView().findViewById(R.id.edtSearch);
        search.setText("older");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("older news", snippet(0));
        search.setText("");
        assertEquals(2, list.getAdapter().getCount());

        // Marking all as read hides the unread counter on the rows.
        menu(R.id.conversation_list_mark_all_as_read);
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.unread_count).getVisibility());

        // The long-click listener selects the first conversation and reports the event as handled;
        // deleting the selection leaves only the older one.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0)));
        menu(R.id.conversation_list_delete_selected);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("older news", snippet(0));

        // Each menu id is expected to start its screen, checked through the next started activity.
        menu(R.id.conversation_list_new_group_menu);
        assertEquals(CreateNewList.class.getName(), next().getComponent().getClassName());
        menu(R.id.conversation_list_new_broadcast_menu);
        assertEquals(CreateBroadcast.class.getName(), next().getComponent().getClassName());
        menu(R.id.conversation_menu_view_star_message);
        assertEquals(ViewStaredMessageActivity.class.getName(), next().getComponent().getClassName());
        menu(R.id.conversation_list_settings);
        Intent settings = next();
        assertEquals(MainPrefsActivity.class.getName(), settings.getComponent().getClassName());
        // Settings are opened with PREF_NAME set to 1.
        assertEquals(1, settings.getIntExtra(MainPrefsActivity.PREF_NAME, 0));
    }
}

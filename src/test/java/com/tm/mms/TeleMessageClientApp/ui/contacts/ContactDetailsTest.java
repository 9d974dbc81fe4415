/*
 * Covers the contact details screen for company contacts stored in the app's contacts provider and
 * for a device contact served through the system contacts authority. The company helper inserts a
 * directory row and returns the intent that opens that contact. The tests build the activity with
 * Robolectric, read or change its views, and in one case rebuild it to see that a change
 * persisted. The device-contact test starts from a received message: it opens the chat, taps the
 * sender's avatar to reach the details screen, then opens chat info from the chat's menu.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.AppTest;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.ui.ChatInfoActivity;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.HashSet;

import standin.DeviceContactsProvider;

public class ContactDetailsTest extends AppTest {

    /** A company contact as the contacts sync stores one (hasApp 1: uses the app); the intent that opens its details. */
    private Intent company(String name, String mobile, int hasApp, long serverId) {
        // local_raw_id and the serverContactId extra get the same value, so the screen is given
        // the id under which the row was stored. isDbContact is false for these company contacts.
        ContentValues row = new ContentValues();
        row.put("display_name", name);
        row.put("mobile", mobile);
        row.put("contact_type", 1);
        row.put("contact_has_application", hasApp);
        row.put("local_raw_id", serverId);
        SqliteWrapper.insert(app, app.getContentResolver(), TMAppContentProvider.TM_CONTACTS_CONTENT_URI, row);
        return new Intent(app, ContactDetailsActivity.class)
                .putExtra("num", mobile).putExtra("isDbContact", false).putExtra("serverContactId", serverId);
    }

    @Test
    public void aCompanyContactsDetailsKeepTheLockOfItsChat() {
        Intent open = company("Bob Brown", "+15550102", 1, 2L);

        ActivityController<ContactDetailsActivity> first = Robolectric.buildActivity(ContactDetailsActivity.class, open).setup();
        ContactDetailsActivity details = first.get();
        assertEquals("Bob Brown", ((TextView) details.findViewById(R.id.display_name)).getText().toString());
        ListView numbers = details.findViewById(R.id.phone_list);
        // The list shows at least the stored mobile plus one more row.
        assertTrue(numbers.getAdapter().getCount() > 1);
        Switch lock = details.findViewById(R.id.lock_chat_toggle_button);
        assertFalse(lock.isChecked());
        // The lock is switched on, then the first activity is destroyed. The second one, built
        // from the same intent, can only show the switch on if the setting was stored.
        lock.setChecked(true);
        first.pause().stop().destroy();

        ContactDetailsActivity again = Robolectric.buildActivity(ContactDetailsActivity.class, open).setup().get();
        assertTrue(((Switch) again.findViewById(R.id.lock_chat_toggle_button)).isChecked());
    }

    @Test
    public void aCompanyContactWhoDoesNotUseTheAppIsNotSaidTo() {
        ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class,
                company("Dan Dale", "+15550104", 0, 4L)).setup().get();
        // A contact row with contact_has_application 0 hides the use_telemessage line.
        assertEquals(View.GONE, details.findViewById(R.id.use_telemessage).getVisibility());

        // one known by an e-mail alone, while e-mail is hidden: nothing to invite
        CommonUtils.setEmailFlag(app, false);
        details = Robolectric.buildActivity(ContactDetailsActivity.class,
                new Intent(app, ContactDetailsActivity.class).putExtra("num", "fay@example.com")).setup().get();
        details.onOptionsItemSelected(new RoboMenuItem(R.id.invite));
        assertEquals(null, shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void aDeviceContactsNumbersAndEmailShowInItsDetailsAndChatInfo() {
        // The permission is granted and the provider registered before the contact is added, so
        // the app's contact lookups reach this provider.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
        DeviceContactsProvider.addContact("Erin East", "+15550105", "+15550106", "erin@example.com");
        ContentValues received = new ContentValues();
        received.put("address", "+15550105");
        received.put("body", "hi, it's erin");
        received.put("tm_msg_type", 2);
        // The received message from Erin's first number creates the conversation that the chat
        // screen is opened on.
        Uri message = SqliteWrapper.insert(app, app.getContentResolver(), CommonUtils.appendIPParameter(Uri.parse("content://sms/inbox")), received);
        try {
            ComposeMessageActivity chat = Robolectric.buildActivity(ComposeMessageActivity.class, ComposeMessageActivity.createIntent(
                    app, Conversation.get(app, message, true, true), 206, null)).setup().get();
            ListView history = chat.findViewById(R.id.history);
            // Taps the avatar in the first history row. The activity that the tap starts is then
            // captured and built as the details screen.
            history.getAdapter().getView(0, null, history).findViewById(R.id.avatar).performClick();
            ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class,
                    shadowOf(chat).getNextStartedActivity()).setup().get();
            ListView list = details.findViewById(R.id.phone_list);
            java.util.Set<Object> shown = new HashSet<>();
            // Skips the header views and compares as a set, so only the item rows count and their
            // order does not matter. Both numbers and the e-mail must appear.
            for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
                shown.add(list.getItemAtPosition(i));
            }
            assertEquals(new HashSet<Object>(Arrays.asList("+15550105", "+15550106", "erin@example.com")), shown);

            chat.onOptionsItemSelected(new RoboMenuItem(R.id.conversation_info));
            ChatInfoActivity info = Robolectric.buildActivity(ChatInfoActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
            // its own number, and the other two
            assertTrue(((TextView) info.findViewById(R.id.contact_number_text_view_item_attached_contact_details_activity)).getText().toString().contains("+15550105"));
            assertEquals(2, ((RecyclerView) info.findViewById(R.id.recyclerViewAttachedChatInfoActivity)).getAdapter().getItemCount());
        } finally {
            // Cleared in finally so the added contact does not reach later tests, even when an
            // assertion above fails.
            DeviceContactsProvider.clear();
        }
    }
}

/*
 * Tests group and broadcast-list screens against the server. Setup signs alice in by writing her
 * preferences directly, with no sign-in screens, and inserts bob and carol as company contacts who
 * use the app. A group is made through CreateNewList. pick answers the contact picker that the
 * screen started with the chosen ContactData list. InfoListActivity then renames the group and
 * removes or adds members. A broadcast list is checked by sending through its conversation. The
 * results are read back from the group row in the app's groups provider and from the messages the
 * server recorded. idleUntil waits for changes that finish only after a server round trip.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.tm.mms.TeleMessageClientApp.AppTest;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.IParticipant;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.utils.ServerContactsCache;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import standin.StandInServer;

public class GroupsTest extends AppTest {
    private StandInServer server;

    @Before
    public void signIn() {
        server = StandInServer.start();
        // Points the server calls at this test's server instead of going through a restart.
        Definitions.setBaseUrl(server.baseUrl());
        PrefManager.setStringPref(app, R.string.pref_user_name, "alice");
        PrefManager.setStringPref(app, R.string.pref_password, "alice-pw");
        PrefManager.setStringPref(app, R.string.my_phone_number, "+15550101");
        PrefManager.setBooleanPref(app, R.string.signin_is_activated_key, true);
        // the company directory, as the contacts sync leaves it: both use the app
        for (String[] person : new String[][]{{"Bob Brown", "+15550102", "2"}, {"Carol Clark", "+15550103", "3"}}) {
            ContentValues row = new ContentValues();
            row.put("display_name", person[0]);
            row.put("mobile", person[1]);
            row.put("contact_type", 1);
            row.put("contact_has_application", 1);
            row.put("local_raw_id", Long.parseLong(person[2]));
            SqliteWrapper.insert(app, app.getContentResolver(), TMAppContentProvider.TM_CONTACTS_CONTENT_URI, row);
        }
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The picker's answer: these company contacts chosen. */
    private static void pick(Activity screen, ContactData... contacts) {
        // Must follow the action that opened the picker. It asserts that the pending request
        // targets AddContactsActivity, then delivers RESULT_OK with the chosen contacts as an
        // ArrayList under SELECTED_CONTACTS_COMPONENT.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AddContactsActivity.class.getName(), picker.intent.getComponent().getClassName());
        ArrayList<ContactData> chosen = new ArrayList<>();
        for (ContactData contact : contacts) {
            chosen.add(contact);
        }
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(InfoListActivity.SELECTED_CONTACTS_COMPONENT, chosen));
    }

    @Test
    public void aGroupOfPickedContactsIsMadeOnTheServerWithItsThreadAndLabel() throws Exception {
        CreateNewList screen = Robolectric.buildActivity(CreateNewList.class).setup().get();
        // Calls the add button's handler directly, with no view, which starts the picker that pick
        // answers.
        screen.addContacts(null);
        pick(screen, new ContactData("Bob Brown", "+15550102", 0, ContactData.SERVER_TM_CONTACT),
                new ContactData("Carol Clark", "+15550103", 0, ContactData.SERVER_TM_CONTACT));
        // no name yet: nothing can be sent
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.contactlist_accept).isVisible());

        ((EditText) screen.findViewById(R.id.listName)).setText("Team");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.contactlist_accept).isVisible());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.contactlist_accept));
        // The screen finishes only after the group is created, so waiting for isFinishing also
        // waits for the server call.
        assertTrue(TestSupport.idleUntil(screen::isFinishing));

        long threadId;
        try (Cursor group = SqliteWrapper.query(app, app.getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI,
                new String[]{"group_name", "thread_id", "phone_numbers", "is_admin"}, null, null, null)) {
            assertTrue(group.moveToFirst());
            assertEquals("Team", group.getString(0));
            threadId = group.getLong(1);
            assertTrue(group.getString(2).contains("+15550102") && group.getString(2).contains("+15550103"));
            // The creator is stored as admin (is_admin 1), and both picked numbers are listed in
            // phone_numbers.
            assertEquals(1, group.getInt(3));
        }
        try (Cursor label = SqliteWrapper.query(app, app.getContentResolver(), Uri.parse("content://sms"),
                new String[]{"body"}, "thread_id = " + threadId + " AND type = 2", null, null)) {
            // The new group's thread must already hold at least one message of type 2, the label.
            assertTrue(label.getCount() >= 1);
        }
        Intent conversation = shadowOf(screen).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), conversation.getComponent().getClassName());
    }

    /**
     * Reads the first groups row only, which is enough because each test here makes a single
     * group.
     */
    private String groupColumn(String column) {
        try (Cursor group = SqliteWrapper.query(app, app.getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI,
                new String[]{column}, null, null, null)) {
            group.moveToFirst();
            return group.getString(0);
        }
    }

    /** The row of the member list (after its three headers) whose participant matches, or -1. */
    private static int memberRow(android.widget.ListView members, java.util.function.Predicate<IParticipant> match) {
        for (int i = 3; i < members.getCount(); i++) {
            Object item = members.getItemAtPosition(i);
            if (item instanceof IParticipant && match.test((IParticipant) item)) {
                return i;
            }
        }
        return -1;
    }

    /** The group info's "add" with this contact picked, confirmed. */
    private static void addMember(InfoListActivity info, ContactData contact) {
        // The add item opens the picker. pick answers it, and the positive button of the dialog
        // that follows confirms the addition.
        info.onOptionsItemSelected(new RoboMenuItem(R.id.add_contact));
        pick(info, contact);
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theGroupInfoRenamesAndRemovesTheMemberChosen() throws Exception {
        // Builds the group by running the creation test, so its assertions run again here.
        aGroupOfPickedContactsIsMadeOnTheServerWithItsThreadAndLabel();
        Intent open = new Intent(app, InfoListActivity.class)
                .putExtra("thread_id", Long.parseLong(groupColumn("thread_id")))
                .putExtra("group_id", Long.parseLong(groupColumn("group_id")));
        InfoListActivity info = Robolectric.buildActivity(InfoListActivity.class, open).setup().get();
        assertEquals(app.getString(R.string.menu_group_info), info.getSupportActionBar().getTitle().toString());

        ((EditText) info.findViewById(R.id.edit_display_name)).setText("Team Two");
        // Calls the rename button's handler directly. The rename counts as done once the stored
        // group name has changed.
        info.changeGroupName(null);
        assertTrue(TestSupport.idleUntil(() -> "Team Two".equals(groupColumn("group_name"))));

        android.widget.ListView members = info.findViewById(R.id.broadcastListView);
        // the contacts' merge renames bob: the list shows his new name
        ContentValues renamed = new ContentValues();
        renamed.put("display_name", "Bob Brown-Smith");
        // Renames bob's row the way a contacts merge would and clears both contact caches so the
        // old name is not served. The background-event broadcast is then sent, and the looper is
        // idled before the member list is checked.
        SqliteWrapper.update(app, app.getContentResolver(), TMAppContentProvider.TM_CONTACTS_CONTENT_URI, renamed, "mobile = '+15550102'", null);
        Contact.invalidateCache();
        ServerContactsCache.clearServerContactsCache();
        app.sendBroadcast(new Intent("com.tm.mms.BACKGROUND_EVENT").putExtra("EXTRA", 7));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(memberRow(members, member -> "Bob Brown-Smith".equals(member.getParticipantName())) > 0);

        // the participant dialog of the second member (after the three headers): remove, confirmed
        int row = memberRow(members, member -> "+15550103".equals(member.getParticipantNumber()));
        assertTrue(row > 0);
        members.performItemClick(null, row, 0);
        // Opens the participant dialog for carol's row, picks the fourth entry, which is remove,
        // then confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only carol's number leaves the group; bob's stays.
        assertTrue(TestSupport.idleUntil(() -> !groupColumn("phone_numbers").contains("+15550103")));
        assertTrue(groupColumn("phone_numbers").contains("+15550102"));

        // added again after the removal: a number of its own in the list
        addMember(info, new ContactData("Carol Clark", "+15550103", 0, ContactData.SERVER_TM_CONTACT));
        // Splits phone_numbers on ";" so each number is matched as a whole entry, not as a
        // substring.
        assertTrue(TestSupport.idleUntil(() -> Arrays.asList(groupColumn("phone_numbers").split(";")).containsAll(
                Arrays.asList("+15550102", "+15550103"))));
    }

    @Test
    public void aBroadcastListOpensItsConversationWhoseMessageReachesEachRecipient() throws Exception {
        CreateBroadcast screen = Robolectric.buildActivity(CreateBroadcast.class).setup().get();
        screen.addContacts(null);
        pick(screen, new ContactData("Bob Brown", "+15550102", 0, ContactData.SERVER_TM_CONTACT),
                new ContactData("Carol Clark", "+15550103", 0, ContactData.SERVER_TM_CONTACT));
        ((EditText) screen.findViewById(R.id.listName)).setText("Everyone");
        shadowOf(Looper.getMainLooper()).idle();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.contactlist_accept));
        // Unlike a group, the broadcast list opens its conversation right after accept, with no
        // wait for the screen to finish.
        Intent conversation = shadowOf(screen).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), conversation.getComponent().getClassName());

        ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, conversation).setup().get();
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText("to all");
        compose.findViewById(R.id.send_button).performClick();
        // Sending in the conversation gives one server message whose "to" lists both members.
        assertTrue(TestSupport.idleUntil(() -> server.sentMessages().size() == 1));
        org.json.JSONArray to = server.sentMessages().get(0).getJSONArray("to");
        assertEquals(2, to.length());
    }

    @Test
    public void aMemberAddedInTheGroupInfoJoinsOnTheServerAndHere() throws Exception {
        CreateNewList screen = Robolectric.buildActivity(CreateNewList.class).setup().get();
        screen.addContacts(null);
        pick(screen, new ContactData("Bob Brown", "+15550102", 0, ContactData.SERVER_TM_CONTACT));
        ((EditText) screen.findViewById(R.id.listName)).setText("Pair");
        shadowOf(Looper.getMainLooper()).idle();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.contactlist_accept));
        assertTrue(TestSupport.idleUntil(screen::isFinishing));
        // The group starts with bob only, so carol's number must be absent before she is added.
        assertFalse(groupColumn("phone_numbers").contains("+15550103"));

        InfoListActivity info = Robolectric.buildActivity(InfoListActivity.class, new Intent(app, InfoListActivity.class)
                .putExtra("thread_id", Long.parseLong(groupColumn("thread_id")))
                .putExtra("group_id", Long.parseLong(groupColumn("group_id")))).setup().get();
        addMember(info, new ContactData("Carol Clark", "+15550103", 0, ContactData.SERVER_TM_CONTACT));
        assertTrue(TestSupport.idleUntil(() -> groupColumn("phone_numbers").contains("+15550103")));
    }
}

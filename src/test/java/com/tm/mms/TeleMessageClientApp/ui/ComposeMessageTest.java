/*
 * Drives ComposeMessageActivity end to end against a StandInServer. openConversation saves
 * credentials and the user's own number, seeds one unread inbox message with server id 77, and
 * opens its conversation, keeping the screen and its history list in fields that tests reuse or
 * replace. Outgoing traffic is checked through server.sentMessages(), stored rows through count()
 * and mmsCount(), and incoming traffic through server.sendAs followed by
 * TestSupport.runServerSync. stop() shuts the server and clears DeviceContactsProvider so no test
 * sees contacts added by another.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.AppTest;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.multimedia.TmAudioMediaPlayer;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.contacts.CreateBroadcast;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import standin.DeviceContactsProvider;
import standin.StandInServer;

public class ComposeMessageTest extends AppTest {
    private StandInServer server;
    /**
     * Some tests replace this field with a blank new-message screen; send() always types into
     * whichever screen is current.
     */
    private ComposeMessageActivity screen;
    private ListView history;

    @Before
    public void openConversation() {
        // The server and preferences are set up before the activity is built, because opening the
        // screen already talks to the server, as the read report checked below shows.
        server = StandInServer.start();
        Definitions.setBaseUrl(server.baseUrl());
        PrefManager.setStringPref(app, R.string.pref_user_name, "alice");
        PrefManager.setStringPref(app, R.string.pref_password, "alice-pw");
        PrefManager.setBooleanPref(app, R.string.signin_is_activated_key, true);
        PrefManager.setStringPref(app, R.string.my_phone_number, "+15550101");
        ContentValues received = new ContentValues();
        received.put("address", "+15550102");
        received.put("body", "hello alice");
        received.put("read", 0);
        // Server id 77 is the value that both the read report and a reply to this message are
        // expected to carry back.
        received.put("server_msg_id", 77);
        received.put("tm_msg_type", 2);
        Uri message = SqliteWrapper.insert(app, app.getContentResolver(), CommonUtils.appendIPParameter(Uri.parse("content://sms/inbox")), received);
        Conversation conversation = Conversation.get(app, message, true, true);
        screen = Robolectric.buildActivity(ComposeMessageActivity.class,
                ComposeMessageActivity.createIntent(app, conversation, 206, null)).setup().get();
        // Every test reads rows from this list, so tests that replace the screen look up their own
        // views.
        history = screen.findViewById(R.id.history);
    }

    @After
    public void stop() {
        server.stop();
        // Clears contacts added during the test so they do not carry over.
        DeviceContactsProvider.clear();
    }

    /**
     * Asks the adapter for the view at a position with no view to recycle and casts it; every
     * history row must be a ChatListItemBase.
     */
    private ChatListItemBase row(int position) {
        return (ChatListItemBase) history.getAdapter().getView(position, null, history);
    }

    private int count(String where) {
        return TestSupport.count(app, "content://sms", where);
    }

    /** A company contact, as the contacts sync stores one (hasApp 1: uses the app). */
    private void company(String name, String mobile, int hasApp) {
        // Rows go straight into TM_CONTACTS_CONTENT_URI, the table the new-message contact list is
        // built from; a row with hasApp 0 is expected to be left out of that list.
        ContentValues row = new ContentValues();
        row.put("display_name", name);
        row.put("mobile", mobile);
        row.put("contact_type", 1);
        row.put("contact_has_application", hasApp);
        SqliteWrapper.insert(app, app.getContentResolver(), TMAppContentProvider.TM_CONTACTS_CONTENT_URI, row);
    }

    /** The row of the conversation's newest multimedia message. */
    private ChatListItemBase lastMmsRow() {
        // Idles first so the adapter reflects rows loaded by any sync or send that just finished.
        shadowOf(Looper.getMainLooper()).idle();
        // Walks back from the last row to the newest item whose isMms() is true. At least one such
        // row must exist, or the loop runs past position 0.
        int position = history.getAdapter().getCount() - 1;
        while (!((MessageItem) history.getAdapter().getItem(position)).isMms()) {
            position--;
        }
        return row(position);
    }

    private int mmsCount(String where) {
        return TestSupport.count(app, "content://mms", where);
    }

    /** A tap on the row's picture opens LocationActivity; its coordinates. */
    private String openedLocation(ChatListItemBase row) {
        // The picture must be shown with a drawable before it is clicked, so the tap really
        // reaches its handler.
        android.widget.ImageView picture = row.findViewById(R.id.multimedia_view);
        assertTrue(picture.getDrawable() != null && picture.getVisibility() == View.VISIBLE);
        picture.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), open.getComponent().getClassName());
        // Joins the extras with Double.toString, so latitude 32.5 and longitude 34.75 give
        // "32.5,34.75"; a missing extra reads as 0.0.
        return open.getDoubleExtra("Latitude", 0) + "," + open.getDoubleExtra("Longitude", 0);
    }

    private void send(String text) throws Exception {
        // The size is taken before sending, so the wait below needs a new server message and not
        // an older one.
        int before = server.sentMessages().size();
        ((EditText) screen.findViewById(R.id.embedded_text_editor)).setText(text);
        screen.findViewById(R.id.send_button).performClick();
        // Blank text is expected to send nothing, so there is nothing to wait for.
        if (!text.trim().isEmpty()) {
            // Waits for the server to receive the message and for exactly one stored row with type
            // 2 and this body. The text is placed inside an SQL literal, so it must not contain a
            // single quote.
            assertTrue(TestSupport.idleUntil(() -> server.sentMessages().size() > before && count("type = 2 AND body = '" + text + "'") == 1));
        }
    }

    @Test
    public void theConversationShowsItsMessagesIsReadAndSendsText() throws Exception {
        // Only the seeded message is in the history.
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("hello alice", ((TextView) row(0).findViewById(R.id.message_text)).getText().toString());
        // Opening the conversation marked the seeded row as read.
        assertEquals(0, count("read = 0"));
        // the server learns it was read here
        Intent readReport = null;
        // Drains every started service intent and keeps the last one with
        // UPDATE_MESSAGE_OPERATION. If none was started, readReport stays null and the next check
        // fails.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if ("UPDATE_MESSAGE_OPERATION".equals(started.getStringExtra("operation"))) {
                readReport = started;
            }
        }
        // The report's first id is 77, the seeded row's server_msg_id.
        assertEquals(77L, readReport.getLongArrayExtra("long_array")[0]);
        assertTrue(screen.getSupportActionBar().getTitle().length() > 0);

        // Whitespace alone must not reach the server.
        send("   ");
        assertEquals(0, server.sentMessages().size());

        send("hi bob");
        JSONObject sent = server.sentMessages().get(0);
        assertEquals("+15550102", sent.getJSONArray("to").getString(0));
        assertEquals("hi bob", sent.getString("text"));
        // After the send, the history holds the seeded message plus the sent one: 1 + 1 = 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, history.getAdapter().getCount());
    }

    @Test
    public void selectedMessagesAreStarredAndAnswered() throws Exception {
        // Selects the only row, then stars it, which shows up as one row with locked = 1.
        assertTrue(row(0).performLongClick());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.selection_star));
        assertTrue(TestSupport.idleUntil(() -> count("locked = 1") == 1));

        // The row is selected again for the reply action, and the next send is expected to carry
        // the selected message's server id 77 as originalMsgId.
        assertTrue(row(0).performLongClick());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.selection_reply));
        send("answer");
        assertEquals(77, server.sentMessages().get(0).getLong("originalMsgId"));
    }

    @Test
    public void sharedTextOpensAsTheDraftOfANewMessage() {
        // An ACTION_SEND plain-text share opens the compose screen with that text in the editor as
        // a draft, without sending it.
        ShareComposeMessageActivity share = Robolectric.buildActivity(ShareComposeMessageActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this")).setup().get();
        assertEquals("look at this", ((EditText) share.findViewById(R.id.embedded_text_editor)).getText().toString());
    }

    @Test
    public void aRecycledReplyPreviewShowsTheTextOfItsNewMessage() {
        // The same view is bound twice, first to an item with an empty body and then to one with
        // text. The checks require the second bind to set the new text and make the body visible
        // again after the empty one.
        ReplyToMessageView reply = new ReplyToMessageView(screen);
        reply.setMessageItem(new MessageItem(screen, "sms", 1, 1, "+15550102", "", 1000), false, false, null);
        reply.setMessageItem(new MessageItem(screen, "sms", 2, 1, "+15550102", "second", 2000), false, false, null);
        TextView body = reply.findViewById(R.id.reply_body);
        assertEquals("second", body.getText().toString());
        assertEquals(View.VISIBLE, body.getVisibility());
    }

    @Test
    public void aCellOfTheAttachMenuReachesTheScreenWhenTappedAfterTheListenerWasSet() {
        // The attach button shows a popup whose content is the menu grid.
        screen.findViewById(R.id.attach_button).performClick();
        android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        MenuRecyclerView menu = (MenuRecyclerView) popup.getContentView();
        GridMenuAdapter adapter = (GridMenuAdapter) menu.getAdapter();
        // The cell is created and bound before addMenuClickListener is called. The tap can only
        // reach the listener if the cell looks it up when tapped rather than when bound; the cell
        // bound at position 0 reports index 11.
        GridMenuAdapter.MenuViewHolder cell = adapter.onCreateViewHolder(menu, 0);
        adapter.onBindViewHolder(cell, 0);
        final int[] tapped = {-1};
        menu.addMenuClickListener(index -> tapped[0] = index);
        cell.itemView.performClick();
        assertEquals(11, tapped[0]);
    }

    @Test
    public void aNewMessageGoesToTheCompanyContactPickedAndMakesItsThread() throws Exception {
        // Three company contacts: one with the user's own number, one that uses the app, and one
        // that does not.
        company("Alice Adams", "+15550101", 1);
        company("Carol Clark", "+15550103", 1);
        company("Dan Dale", "+15550104", 0);
        // Thread id 0 opens a blank new message, which shows the contact picker.
        screen = Robolectric.buildActivity(ComposeMessageActivity.class, ComposeMessageActivity.createIntent(app, 0L)).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.all_contacts_wrap).getVisibility());
        ListView contacts = screen.findViewById(R.id.all_contacts);
        // those who use the app, but the user
        assertEquals(1, contacts.getAdapter().getCount());
        // Picks the only listed contact as the recipient.
        contacts.performItemClick(null, 0, 0);

        send("first words");
        assertEquals("+15550103", server.sentMessages().get(0).getJSONArray("to").getString(0));
        // A positive thread_id on the stored row shows that sending to a new number created a
        // thread for it.
        try (Cursor thread = SqliteWrapper.query(app, app.getContentResolver(), Uri.parse("content://sms"),
                new String[]{"thread_id"}, "body = 'first words'", null, null)) {
            assertTrue(thread.moveToFirst());
            assertTrue(thread.getLong(0) > 0);
        }
    }

    @Test
    public void aPickedGalleryFileIsSentAsAMultimediaMessage() throws Exception {
        // The exact bytes are written here and compared after Base64 encoding below.
        File picked = new File(app.getCacheDir(), "photo.png");
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(bytes);
        }
        // Menu index 0 starts a chooser for a result, which the test intercepts instead of
        // showing.
        screen.dismissPopup(0);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        ((EditText) screen.findViewById(R.id.embedded_text_editor)).setText("look");
        // Delivering RESULT_OK with the file's URI sends the message without pressing send.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        assertTrue(TestSupport.idleUntil(() -> server.sentMessages().size() == 1));
        JSONObject sent = server.sentMessages().get(0);
        assertEquals("look", sent.getString("text"));
        // The file goes out as Base64 with NO_WRAP, so it must match the encoding of the written
        // bytes exactly.
        assertEquals(Base64.encodeToString(bytes, Base64.NO_WRAP),
                sent.getJSONArray("files").getJSONObject(0).getString("value"));
    }

    @Test
    public void aCameraPictureIsSentOnceTheCameraAppWroteIt() throws Exception {
        // Menu index 1 starts ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT URI. The test writes the
        // picture to that URI through the content resolver before answering.
        screen.dismissPopup(1);
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 9});
        }
        // The result carries no data, so the screen must read the picture from the URI it passed
        // as EXTRA_OUTPUT.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(TestSupport.idleUntil(() -> server.sentMessages().size() == 1));
        assertTrue(server.sentMessages().get(0).getJSONArray("files").getJSONObject(0).getString("fileName").endsWith(".jpg"));
    }

    @Test
    public void theLocationAndAContactCardGoAsWhatTheyAre() throws Exception {
        // The location permission is granted and a last known GPS fix of 32.5, 34.75 is set, so
        // menu index 10 can send at once.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.5);
        here.setLongitude(34.75);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        screen.dismissPopup(10);
        assertTrue(TestSupport.idleUntil(() -> server.sentMessages().size() == 1));
        // A location goes out as a "geo:lat,lon" text with no attached files.
        assertEquals("geo:32.5,34.75", server.sentMessages().get(0).getString("text"));
        assertEquals(0, server.sentMessages().get(0).getJSONArray("files").length());
        // The sender's own location message still shows as a multimedia row whose picture opens
        // LocationActivity at the same coordinates.
        assertEquals("32.5,34.75", openedLocation(lastMmsRow()));

        // one from bob shows its picture too
        server.sendAs("bob", "+15550101", "geo:1.5,2.25", null, null, null);
        // Fetches the incoming location message into the store before its row is checked.
        TestSupport.runServerSync(app);
        assertEquals("1.5,2.25", openedLocation(lastMmsRow()));

        // DeviceContactsProvider is registered under the contacts authority so that the picked
        // contact URI resolves in the test.
        Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
        long id = DeviceContactsProvider.addContact("Dan Dale", "+15550104");
        screen.dismissPopup(12);
        // Menu index 12 starts a contact pick; the result is the Phone content URI with the new
        // contact's id appended.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(
                ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, id)));
        assertTrue(TestSupport.idleUntil(() -> server.sentMessages().size() == 2));
        // The second sent message carries the contact as a text/x-vcard file whose Base64 value
        // decodes to lines with the name and number.
        JSONObject card = server.sentMessages().get(1).getJSONArray("files").getJSONObject(0);
        assertEquals("text/x-vcard", card.getString("mimeType"));
        String vcard = new String(Base64.decode(card.getString("value"), Base64.DEFAULT), "UTF-8");
        assertTrue(vcard.contains("FN:Dan Dale") && vcard.contains("TEL:+15550104"));
    }

    @Test
    public void voiceNotesFromBobDownloadAndPlayOneAtATime() throws Exception {
        // Every media source reports a duration of 5000 ms, so the player can prepare the
        // downloaded files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        byte[] amr = "#!AMR\n voice".getBytes("UTF-8");
        server.sendAs("bob", "+15550101", "", "one.amr", "audio/amr", amr);
        server.sendAs("bob", "+15550101", "", "two.amr", "audio/amr", amr);
        TestSupport.runServerSync(app);
        shadowOf(Looper.getMainLooper()).idle();
        // The seeded message plus the two voice notes: 1 + 2 = 3.
        assertEquals(3, history.getAdapter().getCount());
        // their rows download them by themselves
        row(1);
        row(2);
        // and the screen reloads them as downloaded
        assertTrue(TestSupport.idleUntil(() -> ((MessageItem) history.getAdapter().getItem(1)).mMessageStatus == 12
                && ((MessageItem) history.getAdapter().getItem(2)).mMessageStatus == 12));

        // The rows are built again after the download, so they bind to the reloaded items.
        ChatListItemBase first = row(1);
        ChatListItemBase second = row(2);
        first.findViewById(R.id.audio_play).performClick();
        assertTrue(TestSupport.idleUntil(() -> TmAudioMediaPlayer.getInstance().getState() == TmAudioMediaPlayer.MP_STATE.PLAYING));
        // While the first note plays, isThisViewNeedRegister is true for its message id.
        assertTrue(TmAudioMediaPlayer.isThisViewNeedRegister(null, first.getMessageItem().getMessageId()));

        second.findViewById(R.id.audio_play).performClick();
        assertTrue(TestSupport.idleUntil(() -> TmAudioMediaPlayer.getInstance().getState() == TmAudioMediaPlayer.MP_STATE.PLAYING));
        assertTrue(TmAudioMediaPlayer.isThisViewNeedRegister(null, second.getMessageItem().getMessageId()));
        // Starting the second note changes which message isThisViewNeedRegister is true for, so
        // only one note is tracked as playing at a time.
        assertFalse(TmAudioMediaPlayer.isThisViewNeedRegister(null, first.getMessageItem().getMessageId()));
        // The player is reached through static calls, so it is freed here rather than left to the
        // next test.
        TmAudioMediaPlayer.free();
    }

    @Test
    public void aForwardedPictureReachesCarolWithItsBytes() throws Exception {
        company("Carol Clark", "+15550103", 1);
        byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0);
        server.sendAs("bob", "+15550101", "a picture", "pic.png", "image/png", png);
        TestSupport.runServerSync(app);
        // Building the newest multimedia row starts its download, as with the voice notes; the
        // wait is for one mms row with st = 12.
        lastMmsRow();
        assertTrue(TestSupport.idleUntil(() -> mmsCount("st = 12") == 1));

        assertTrue(lastMmsRow().performLongClick());
        // Forwarding starts another compose screen, which the test builds from the started intent.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.selection_forward));
        ComposeMessageActivity forward = Robolectric.buildActivity(ComposeMessageActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ((ListView) forward.findViewById(R.id.all_contacts)).performItemClick(null, 0, 0);
        // The forward screen's only listed contact was picked just above, so the send goes to that
        // number.
        forward.findViewById(R.id.send_button).performClick();
        assertTrue(TestSupport.idleUntil(() -> server.sentMessages().size() == 1));
        JSONObject sent = server.sentMessages().get(0);
        assertEquals("+15550103", sent.getJSONArray("to").getString(0));
        assertEquals("a picture", sent.getString("text"));
        // The forwarded file keeps the original text and exactly the received bytes.
        assertEquals(Base64.encodeToString(png, Base64.NO_WRAP),
                sent.getJSONArray("files").getJSONObject(0).getString("value"));
    }

    @Test
    public void backFromTheBroadcastScreenTheNewMessageKeepsItsRecipients() {
        company("Carol Clark", "+15550103", 1);
        // A blank new-message screen is opened and its only listed contact is picked as recipient.
        screen = Robolectric.buildActivity(ComposeMessageActivity.class, ComposeMessageActivity.createIntent(app, 0L)).setup().get();
        ((ListView) screen.findViewById(R.id.all_contacts)).performItemClick(null, 0, 0);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.conversation_list_new_broadcast_menu));
        // Choosing the broadcast menu finishes this compose screen and starts CreateBroadcast.
        assertTrue(screen.isFinishing());

        CreateBroadcast broadcast = Robolectric.buildActivity(
                CreateBroadcast.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // Going back from the broadcast screen starts a new compose screen that must still hold
        // the recipient picked before.
        broadcast.onBackPressed();
        ComposeMessageActivity back = Robolectric.buildActivity(ComposeMessageActivity.class, shadowOf(broadcast).getNextStartedActivity()).setup().get();
        assertEquals(Collections.singletonList("+15550103"), ((RecipientsEditor) back.findViewById(R.id.recipients_editor)).getNumbers());
    }
}

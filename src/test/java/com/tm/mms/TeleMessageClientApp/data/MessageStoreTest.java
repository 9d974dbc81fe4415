package com.tm.mms.TeleMessageClientApp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.AppTest;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;

public class MessageStoreTest extends AppTest {
    /**
     * Queries the conversations with `simple=true`, which gives one summary row per thread,
     * carrying the snippet, date, `message_count`, read, `has_attachment` and `recipient_ids`
     * columns read below.
     */
    private static final Uri THREADS = Uri.parse("content://mms-sms/conversations?simple=true");
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = app.getContentResolver();
    }

    /**
     * Inserts an SMS into the named box (inbox or sent) through a Uri with `appendIPParameter`
     * added, and answers the new message's Uri.
     */
    private Uri sms(String box, String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        return SqliteWrapper.insert(app, resolver, CommonUtils.appendIPParameter(Uri.parse("content://sms/" + box)), values);
    }

    private Cursor thread(long threadId) {
        // The thread id is spliced into the selection as a number, so no arguments are needed. The
        // cursor is left on its first row, and the caller closes it.
        Cursor c = SqliteWrapper.query(app, resolver, THREADS, null, "_id = " + threadId, null, null);
        // Fails the test when the thread has no summary row.
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void messagesOfOneAddressShareAThreadThatFollowsThem() {
        Uri first = sms("inbox", "+15551234", "hello", 1000L);
        // The same number written with spaces, "+1 555 1234", must land in the same thread as
        // "+15551234".
        Uri second = sms("sent", "+1 555 1234", "hi back", 2000L);
        // named as the platform names it, its id first
        assertEquals("content://sms/" + first.getPathSegments().get(0), first.toString());
        long threadId = threadOf(first);
        assertEquals(threadId, threadOf(second));
        // Only the inbox message counts as unread, so the count is 1.
        assertEquals(1, Conversation.get(app, second, true, false).unreadMessagesCount());

        try (Cursor c = thread(threadId)) {
            // The thread takes the date and snippet of its newest message (2000 rather than 1000)
            // and counts both messages. Read is 0 because the inbox message is still unread.
            assertEquals(2000L, c.getLong(c.getColumnIndex("date")));
            assertEquals("hi back", c.getString(c.getColumnIndex("snippet")));
            assertEquals(2, c.getInt(c.getColumnIndex("message_count")));
            assertEquals(0, c.getInt(c.getColumnIndex("read")));
        }
        ContentValues read = new ContentValues();
        read.put("read", 1);
        // Marking the only unread message as read makes the thread read.
        SqliteWrapper.update(app, resolver, first, read, null, null);
        try (Cursor c = thread(threadId)) {
            assertEquals(1, c.getInt(c.getColumnIndex("read")));
        }
        // Deleting the newest message rolls the snippet back to the remaining message and the
        // count down to 1.
        SqliteWrapper.delete(app, resolver, second, null, null);
        try (Cursor c = thread(threadId)) {
            assertEquals("hello", c.getString(c.getColumnIndex("snippet")));
            assertEquals(1, c.getInt(c.getColumnIndex("message_count")));
        }
        // the box a message was inserted through is its type
        try (Cursor c = SqliteWrapper.query(app, resolver, Uri.parse("content://sms/inbox"), new String[]{"type"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
    }

    /**
     * Any message Uri answers its `thread_id` column; a missing row fails the test.
     */
    private long threadOf(Uri message) {
        try (Cursor c = SqliteWrapper.query(app, resolver, message, new String[]{"thread_id"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    @Test
    public void mmsWithAPartListsWithTheThreadAndKeepsItsFile() throws Exception {
        // An SMS first creates the thread, and the MMS is then put into it by `thread_id`.
        long threadId = threadOf(sms("inbox", "+15559876", "text first", 1000L));
        ContentValues pdu = new ContentValues();
        pdu.put("thread_id", threadId);
        pdu.put("ct_t", "+15559876");
        // The MMS date is stored in seconds: 5 reads back from the thread as 5000 ms.
        pdu.put("date", 5L);
        pdu.put("read", 1);
        // `locked` 1 makes this the one starred message counted later.
        pdu.put("locked", 1);
        Uri mms = SqliteWrapper.insert(app, resolver, CommonUtils.appendIPParameter(Telephony.Mms.Inbox.CONTENT_URI), pdu);
        long mmsId = ContentUris.parseId(mms);
        ContentValues part = new ContentValues();
        part.put("ct", "image/png");
        part.put("cl", "a.png");
        Uri partUri = SqliteWrapper.insert(app, resolver, Uri.parse("content://mms/" + mmsId + "/part"), part);
        // Opening the part Uri for writing gives the part a backing file. Three bytes are written
        // so the file's length can be checked through `_data`.
        try (OutputStream out = resolver.openOutputStream(partUri)) {
            out.write(new byte[]{1, 2, 3});
        }
        String path;
        try (Cursor c = SqliteWrapper.query(app, resolver, Uri.parse("content://mms/" + mmsId + "/part"), new String[]{"_data"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            path = c.getString(0);
        }
        // `_data` holds the path of the file that the part's bytes went to.
        assertEquals(3, new File(path).length());

        // the thread lists both messages, the MMS date in milliseconds, and is dated by the newest
        try (Cursor c = SqliteWrapper.query(app, resolver, ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId),
                new String[]{"transport_type", "date", "address"}, null, null, "date DESC")) {
            // Queried by thread id, the thread lists each message with its `transport_type`.
            // Sorted by date DESC, the MMS (5000) comes before the SMS (1000).
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("mms", c.getString(0));
            assertEquals(5000L, c.getLong(1));
            assertEquals("+15559876", c.getString(2));
        }
        try (Cursor c = thread(threadId)) {
            // After the MMS and its part are added, the thread summary marks the thread as having
            // an attachment.
            assertEquals(1, c.getInt(c.getColumnIndex("has_attachment")));
        }
        // starred messages of every thread
        try (Cursor c = SqliteWrapper.query(app, resolver, Telephony.Threads.CONTENT_URI, new String[]{"_id"}, "locked=1", null, null)) {
            // Only the locked MMS matches, because the SMS was not locked.
            assertEquals(1, c.getCount());
        }
        // deleting the conversation takes the MMS, its part and the part's file with it
        SqliteWrapper.delete(app, resolver, ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId), null, null);
        assertFalse(new File(path).exists());
        // The thread's summary row is gone as well.
        try (Cursor c = SqliteWrapper.query(app, resolver, THREADS, null, "_id = " + threadId, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void recipientsAreCanonicalAddressesOfTheCompleteThread() {
        long threadId = threadOf(sms("inbox", "+15550100", "x", 1L));
        // A second canonical address is added by hand. Its id is appended, space-separated, to the
        // thread's `recipient_ids` to make a two-recipient thread.
        Uri canonical = SqliteWrapper.insert(app, resolver, Uri.parse("content://mms-sms/canonical-addresses"), values("address", "+15550101"));
        String both;
        try (Cursor c = thread(threadId)) {
            both = c.getString(c.getColumnIndex("recipient_ids")) + " " + ContentUris.parseId(canonical);
        }
        // `recipient_ids` is written through `complete_thread` on `TMContentProvider`'s authority,
        // with `appendIPParameter` added. The update answers 1 for the one thread matched.
        Uri complete = CommonUtils.appendIPParameter(Uri.parse("content://" + TMContentProvider.AUTHORITY + "/complete_thread"));
        assertEquals(1, SqliteWrapper.update(app, resolver, complete, values("recipient_ids", both), "_id = " + threadId, null));
        try (Cursor c = thread(threadId)) {
            assertEquals(both, c.getString(c.getColumnIndex("recipient_ids")));
        }
        // A LIKE on the canonical-addresses table finds the added address by its last digits.
        try (Cursor c = SqliteWrapper.query(app, resolver, Uri.parse("content://mms-sms/canonical-addresses"), null, " address like ?", new String[]{"%0101"}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    private static ContentValues values(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        return values;
    }

    @Test
    public void expiryRowsAndRefusals() {
        ContentValues conf = new ContentValues();
        conf.put("message_id", 4);
        conf.put("ttd_date", 99L);
        // A `message_conf` row ties an expiry date (`ttd_date`) to a `message_id`, and insert
        // answers a non-null Uri.
        assertNotNull(SqliteWrapper.insert(app, resolver, TMContentProvider.MESSAGE_CONF_CONTENT_URI, conf));
        try (Cursor c = SqliteWrapper.query(app, resolver, TMContentProvider.MESSAGE_CONF_CONTENT_URI,
                new String[]{"ttd_date", "is_expired"}, "message_id = 4", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(99L, c.getLong(0));
            // `is_expired` was not given in the insert, yet it reads 0 for the new row.
            assertEquals(0, c.getInt(1));
        }
        try {
            // `TMContentProvider` refuses an unknown path with the same "Unknown URI"
            // IllegalArgumentException.
            resolver.query(Uri.parse("content://" + TMContentProvider.AUTHORITY + "/nothing"), null, null, null, null);
            fail("unknown uri answered");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().startsWith("Unknown URI"));
        }
        // a bad column is a database error: the wrapper logs it and answers null
        assertNull(SqliteWrapper.query(app, resolver, Telephony.Sms.CONTENT_URI, new String[]{"no_such_column"}, null, null, null));
    }
}

/*
 * Checks that TTLServiceIP removes an SMS once its time to live has passed. An SMS and an MMS are
 * inserted through provider URIs with the IP parameter appended, and both get the same numeric id.
 * The SMS is registered with a 1500 ms TTL through onHandleWork, and a refresh is called before
 * and after the deadline. Only the SMS may go: the MMS stays, and the thread gains an SMS whose
 * body is the cleared_chat string.
 */
package com.tm.mms.TeleMessageClientApp.ttl;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.AppTest;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MessageExpiryTest extends AppTest {

    private int count(String where) {
        return TestSupport.count(app, "content://sms", where);
    }

    @Test
    public void aMessageDisappearsAtItsDeadlineAndLeavesTheClearedPlaceholder() throws Exception {
        ContentValues values = new ContentValues();
        values.put("address", "+15550102");
        values.put("body", "self-destructs");
        values.put("tm_msg_type", 2);
        Uri message = SqliteWrapper.insert(app, app.getContentResolver(), CommonUtils.appendIPParameter(Uri.parse("content://sms/inbox")), values);
        long id = Long.parseLong(message.getLastPathSegment());
        // a picture from carol whose id is the same number
        ContentValues pdu = new ContentValues();
        pdu.put("ct_t", "+15550103");
        pdu.put("msg_box", 1);
        Uri picture = SqliteWrapper.insert(app, app.getContentResolver(), CommonUtils.appendIPParameter(Uri.parse("content://mms/inbox")), pdu);
        // The two stores number rows separately, so the same id exists in both. Expiry must remove
        // the SMS only, not everything with that id.
        assertEquals(id, Long.parseLong(picture.getLastPathSegment()));
        long threadId;
        try (Cursor c = SqliteWrapper.query(app, app.getContentResolver(), message, new String[]{"thread_id"}, null, null, null)) {
            c.moveToFirst();
            threadId = c.getLong(0);
        }

        TTLServiceIP service = Robolectric.buildService(TTLServiceIP.class).create().get();
        // Calling onHandleWork directly runs the work synchronously on the test thread. This call
        // registers the message id, its thread and a TTL of 1500 ms.
        service.onHandleWork(new Intent(app, TTLServiceIP.class).putExtra(TTLServiceIP.TTLService_OPERATION, TTLServiceIP.INSERT_NEW_MESSAGE)
                .putExtra(TTLServiceIP.MSG_ID, id).putExtra(TTLServiceIP.THREAD_ID, threadId).putExtra(TTLServiceIP.TTL, 1500L));
        // before its deadline it stays
        service.onHandleWork(new Intent(app, TTLServiceIP.class).putExtra(TTLServiceIP.TTLService_OPERATION, TTLServiceIP.REFRESH_MESSAGES));
        // A refresh made right after registration must not delete the message.
        assertEquals(1, count("body = 'self-destructs'"));

        // Sleeps in real time, 100 ms past the 1500 ms TTL, before the next refresh.
        Thread.sleep(1600);
        // the alarm's refresh, after the deadline
        service.onHandleWork(new Intent(app, TTLServiceIP.class).putExtra(TTLServiceIP.TTLService_OPERATION, TTLServiceIP.REFRESH_MESSAGES));
        assertEquals(0, count("body = 'self-destructs'"));
        // The MMS sharing the expired SMS's id must still be there.
        assertEquals(1, TestSupport.count(app, "content://mms", null));
        // The thread must now hold one SMS whose body is the cleared_chat text, standing in the
        // removed message's place.
        assertEquals(1, count("thread_id = " + threadId + " AND body = '" + app.getString(R.string.cleared_chat) + "'"));
    }
}

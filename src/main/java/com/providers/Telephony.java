/*
 * Holds the content Uris of the SMS, MMS and conversation stores and one SMS insert that also
 * fills the app's own columns. The insert builds a ContentValues row from its arguments and hands
 * it to SqliteWrapper.insert, whose returned Uri names the new row.
 */
package com.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Patterns;

import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * The app's copy of the platform's Telephony contract: the Uris of the SMS and MMS stores and of
 * their threads, which UriChooser maps onto the store in use, and the app's own additions.
 */
public final class Telephony {

    private Telephony() {
    }

    public static final class Sms {
        public static final Uri CONTENT_URI = Uri.parse("content://sms");
        /** status of a message whose delivery report is awaited, and of one without */
        public static final int STATUS_PENDING = 32;
        public static final int STATUS_NONE = -1;

        /**
         * Adds an app-to-app message to the box the Uri names, with the app's own columns: its
         * message type, IP status and the server id of the message it replies to.
         */
        public static Uri addIPMessageToUri(Context context, ContentResolver resolver, Uri uri, String address, String body,
                                            String subject, Long date, boolean read, boolean deliveryReport, long threadId,
                                            Integer tmMsgType, Integer tmIpMsgStatus, long replyToServerMsgId) {
            // Eleven is the number of columns that can be put below; it only sets the starting
            // capacity.
            ContentValues values = new ContentValues(11);
            values.put("address", address);
            // A null date leaves the column unset rather than writing null into it.
            if (date != null) {
                values.put("date", date);
            }
            values.put("read", read ? 1 : 0);
            values.put("subject", subject);
            values.put("body", body);
            // With a delivery report asked for, the status starts at STATUS_PENDING (32); without
            // one, it starts at STATUS_NONE (-1).
            values.put("status", deliveryReport ? STATUS_PENDING : STATUS_NONE);
            // A threadId of -1 means no thread is known, so thread_id is left out instead of being
            // stored as -1.
            if (threadId != -1L) {
                values.put("thread_id", threadId);
            }
            // Either of these two may be null, and ContentValues then holds a null for that
            // column.
            values.put("tm_msg_type", tmMsgType);
            values.put("tm_ip_msg_status", tmIpMsgStatus);
            values.put("reply_to_server_msg_id", replyToServerMsgId);
            return SqliteWrapper.insert(context, resolver, uri, values);
        }
    }

    public static final class Mms {
        public static final Uri CONTENT_URI = Uri.parse("content://mms");

        public static boolean isEmailAddress(String address) {
            return address != null && Patterns.EMAIL_ADDRESS.matcher(address.trim()).matches();
        }

        public static final class Inbox {
            public static final Uri CONTENT_URI = Uri.parse("content://mms/inbox");
        }
    }

    public static final class Threads {
        public static final Uri CONTENT_URI = Uri.parse("content://mms-sms/conversations");
    }
}

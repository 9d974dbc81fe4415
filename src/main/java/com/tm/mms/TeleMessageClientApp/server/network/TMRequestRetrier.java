/*
 * Queries the platform SMS and MMS stores for outgoing rows that were not sent, oldest first, and
 * starts a send request for each row's content URI. No listener is given, so outcomes are not
 * reported back here. queueUnsent only relabels SMS rows; the sending is left to the next
 * retryAllMessageOnStart.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * Sends again the outgoing messages that were not sent: SMS queued (type 6), cut off in the outbox
 * (type 4) and, when asked, failed (type 5); MMS still in the outbox (msg_box 4).
 */
public class TMRequestRetrier {
    private static final String TAG = "TMRequestRetrier";
    private static final Uri SMS = Uri.parse("content://sms");
    private static final Uri MMS = Uri.parse("content://mms");

    public static void retryAllMessageOnStart(Context context, boolean includeFailed) {
        retry(context, SMS, includeFailed ? "type IN (4, 5, 6)" : "type IN (4, 6)");
        retry(context, MMS, "msg_box = 4");
    }

    private static void retry(Context context, Uri store, String where) {
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), store, new String[]{"_id"}, where, null, "date ASC");
        // A null cursor means the query could not run, and nothing is retried.
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                Uri message = Uri.withAppendedPath(store, c.getString(0));
                Log.d(TAG, "retry " + message);
                TMNetworkManager.getInstance().sendMessageRequest(context, null, message);
            }
        } finally {
            c.close();
        }
    }

    /** Moves the messages still in the outbox to the queue. */
    static void queueUnsent() {
        // The context comes from TeleMessageAppBase, because backup() passes none.
        Context context = TeleMessageAppBase.getTeleMessageAppContext();
        ContentValues values = new ContentValues(1);
        values.put("type", 6);
        SqliteWrapper.update(context, context.getContentResolver(), SMS, values, "type = 4", null);
    }
}

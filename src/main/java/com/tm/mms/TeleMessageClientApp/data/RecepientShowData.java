/*
 * A stateless singleton that answers, from a thread's complete_thread row, whether the thread
 * belongs to a group.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * How a conversation's recipients are shown.
 */
public class RecepientShowData {
    private static final RecepientShowData _instance = new RecepientShowData();

    public static RecepientShowData getInstance() {
        return _instance;
    }

    /** Whether the thread is a group's (or a broadcast list's). */
    public boolean getIsGroupAccrodingToId(String threadId, Context context) {
        // threadId is appended as text to the Uri path.
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), Uri.parse("content://mms-sms/complete_thread/" + threadId),
                new String[]{"group_id", "broadcast_id"}, null, null, null);
        if (c == null) {
            return false;
        }
        try {
            // A thread with no row counts as neither. A group_id or a broadcast_id above 0 makes
            // it true.
            return c.moveToFirst() && (c.getLong(0) > 0 || c.getLong(1) > 0);
        } finally {
            c.close();
        }
    }
}

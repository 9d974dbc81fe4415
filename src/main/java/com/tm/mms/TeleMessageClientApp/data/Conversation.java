package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.HashMap;

/**
 * One conversation (thread) of the message store, cached by thread id.
 */
public class Conversation {
    private static final HashMap<Long, Conversation> sCache = new HashMap<>();

    protected long mThreadId;
    private int mUnreadCount;

    protected Conversation(Context context, long threadId, boolean allowQuery) {
        mThreadId = threadId;
        if (allowQuery && threadId > 0) {
            Cursor c = SqliteWrapper.query(context, context.getContentResolver(),
                    ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId),
                    new String[]{"_id"}, "read = 0", null, null);
            if (c != null) {
                mUnreadCount = c.getCount();
                c.close();
            }
        }
    }

    /**
     * The conversation of the message that uri names.
     */
    public static Conversation get(Context context, Uri uri, boolean allowQuery, boolean addToCache) {
        long threadId = 0;
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), uri, new String[]{"thread_id"}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                threadId = c.getLong(0);
            }
            c.close();
        }
        synchronized (sCache) {
            Conversation conv = sCache.get(threadId);
            if (conv == null) {
                conv = new Conversation(context, threadId, allowQuery);
                if (addToCache && threadId > 0) {
                    sCache.put(threadId, conv);
                }
            }
            return conv;
        }
    }

    public int unreadMessagesCount() {
        return mUnreadCount;
    }

    public void setUnreadMessagesCount(int count) {
        mUnreadCount = count;
    }
}

package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One conversation (thread) of the message store: its recipients and the summary the store keeps
 * of its messages. Conversations are cached by thread id; removeFromCache makes the next get read
 * the store again.
 */
public class Conversation {
    private static final Uri THREADS = Uri.parse("content://mms-sms/complete_thread");
    private static final Uri CANONICAL = Uri.parse("content://mms-sms/canonical-addresses");
    private static final Uri THREAD_ID = Uri.parse("content://mms-sms/threadID");
    private static final HashMap<Long, Conversation> sCache = new HashMap<>();

    protected final Context mContext;
    protected long mThreadId;
    protected ContactList mRecipients = new ContactList();
    protected String mRecipientsIds = "";
    protected int mMessageCount;
    protected int mUnreadCount;
    protected long mGroupId;
    protected int mBroadcastId;

    protected Conversation(Context context, long threadId, boolean allowQuery) {
        mContext = context.getApplicationContext();
        mThreadId = threadId;
        if (allowQuery && threadId > 0) {
            load();
        }
    }

    /** Reads the thread's row, its recipients and its unread count. */
    protected void load() {
        Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), ContentUris.withAppendedId(THREADS, mThreadId),
                new String[]{"recipient_ids", "message_count", "group_id", "broadcast_id"}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                mRecipientsIds = c.getString(0) == null ? "" : c.getString(0);
                mMessageCount = c.getInt(1);
                mGroupId = c.getLong(2);
                mBroadcastId = c.getInt(3);
            }
            c.close();
        }
        mRecipients = ContactList.getByNumbers(addresses(mRecipientsIds), true);
        c = SqliteWrapper.query(mContext, mContext.getContentResolver(), ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, mThreadId),
                new String[]{"_id"}, "read = 0", null, null);
        if (c != null) {
            mUnreadCount = c.getCount();
            c.close();
        }
    }

    private ArrayList<String> addresses(String recipientIds) {
        ArrayList<String> addresses = new ArrayList<>();
        for (String id : recipientIds.trim().split(" ")) {
            if (id.isEmpty()) {
                continue;
            }
            Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), CANONICAL, new String[]{"address"},
                    "_id = ?", new String[]{id}, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    addresses.add(c.getString(0));
                }
                c.close();
            }
        }
        return addresses;
    }

    public static Conversation get(Context context, long threadId, boolean allowQuery) {
        synchronized (sCache) {
            Conversation conv = sCache.get(threadId);
            if (conv == null) {
                conv = new Conversation(context, threadId, allowQuery);
                if (allowQuery && threadId > 0) {
                    sCache.put(threadId, conv);
                }
            }
            return conv;
        }
    }

    /** The conversation of the message that uri names. */
    public static Conversation get(Context context, Uri uri, boolean allowQuery, boolean addToCache) {
        long threadId = 0;
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), uri, new String[]{"thread_id"}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                threadId = c.getLong(0);
            }
            c.close();
        }
        return get(context, threadId, allowQuery);
    }

    /** The conversation with exactly these recipients; its thread is made when there is none. */
    public static Conversation get(Context context, ContactList recipients, boolean allowQuery, boolean create) {
        Uri.Builder builder = THREAD_ID.buildUpon();
        for (Contact contact : recipients) {
            builder.appendQueryParameter("recipient", contact.getNumber());
        }
        long threadId = 0;
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), builder.build(), null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                threadId = c.getLong(0);
            }
            c.close();
        }
        return get(context, threadId, true);
    }

    /** The one-to-one conversation with the address. */
    public static Conversation getConversation(Context context, String address, boolean canBlock) {
        ContactList recipients = new ContactList();
        recipients.add(Contact.get(address, canBlock));
        return get(context, recipients, true, true);
    }

    public void removeFromCache() {
        synchronized (sCache) {
            sCache.remove(mThreadId);
        }
    }

    /** The conversation's Uri: its messages in the store. */
    public Uri getUri() {
        return ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, mThreadId);
    }

    public long getThreadId() {
        return mThreadId;
    }

    /** The thread's id in the app's own store (the same as getThreadId in this flavor). */
    public long getLocalThreadId() {
        return mThreadId;
    }

    public long getGroupId() {
        return mGroupId;
    }

    public int getBroadcastId() {
        return mBroadcastId;
    }

    public ContactList getRecipients() {
        return mRecipients;
    }

    public String getRecipientsIds() {
        return mRecipientsIds;
    }

    public int getMessageCount() {
        return mMessageCount;
    }

    public int unreadMessagesCount() {
        return mUnreadCount;
    }

    public void setUnreadMessagesCount(int count) {
        mUnreadCount = count;
    }

    /** The recipients' names, joined by commas. */
    public String getDisplayNames() {
        ArrayList<String> names = new ArrayList<>();
        for (Contact contact : mRecipients) {
            names.add(contact.getName());
        }
        return TextUtils.join(", ", names);
    }
}

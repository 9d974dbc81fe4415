/*
 * Wraps one row of a threads cursor as a snapshot of its id, date, snippet, read flag and unread
 * count, plus the Conversation object for that thread. That object is chosen by whether the row
 * carries a group id or a broadcast id. All cursor values are copied in the constructor, so the
 * header stays usable after the cursor moves on or is closed. The error, secured and expiring
 * checks query the content resolver on each call, so each costs a query and reflects the store at
 * call time. mCheck is the only mutable selection state, and the list page and adapter set it.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationBroadcast;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.utils.DraftCache;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * One row of the conversation list: a thread of the store with its name, snippet, date and state.
 */
public class ConversationHeader {
    private final Context mContext;
    private final long mThreadId;
    private final long mDate;
    private final String mSnippet;
    private final boolean mRead;
    /**
     * Not final because updateRecipients replaces it with a newly fetched instance.
     */
    private Conversation mConversation;
    private boolean mCheck;
    private final int mUnreadCount;

    /** The thread of the row the cursor (of the threads table) is on. */
    public ConversationHeader(Context context, Cursor thread) {
        mContext = context;
        mThreadId = thread.getLong(thread.getColumnIndex("_id"));
        mDate = thread.getLong(thread.getColumnIndex("date"));
        mSnippet = thread.getString(thread.getColumnIndex("snippet"));
        mRead = thread.getInt(thread.getColumnIndex("read")) != 0;
        // This is a separate query per row, so building a list of N rows costs N extra queries.
        mUnreadCount = countUnread();
        long groupId = thread.getLong(thread.getColumnIndex("group_id"));
        int broadcastId = thread.getInt(thread.getColumnIndex("broadcast_id"));
        // A group id wins: a row carrying both a group id and a broadcast id becomes a group
        // conversation, and zero or negative ids count as absent.
        if (groupId > 0) {
            mConversation = ConversationGroup.get(context, mThreadId, groupId);
        } else if (broadcastId > 0) {
            mConversation = ConversationBroadcast.get(context, mThreadId, broadcastId);
        } else {
            mConversation = Conversation.get(context, mThreadId, true);
        }
    }

    public long getThreadId() {
        return mThreadId;
    }

    public Conversation getConversation() {
        return mConversation;
    }

    public ContactList getContacts() {
        return mConversation.getRecipients();
    }

    public String getFrom() {
        return mConversation.getName();
    }

    /** The date of the latest message: its time today, else its day. */
    public String getDate() {
        // Example: a message from this morning shows only its time, while one from last week shows
        // an abbreviated month and day with no time.
        int flags = DateUtils.isToday(mDate) ? DateUtils.FORMAT_SHOW_TIME : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        return DateUtils.formatDateTime(mContext, mDate, flags);
    }

    /** The latest message's text; null when it has none. */
    public String getSubject() {
        return mSnippet;
    }

    public boolean isRead() {
        return mRead;
    }

    /** The thread's unread messages, as the store had them when the row was read. */
    public int getUnreadCount() {
        return mUnreadCount;
    }

    private int countUnread() {
        Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(),
                ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, mThreadId), new String[]{"_id"}, "read = 0", null, null);
        // A null cursor is treated as zero unread messages rather than as an error.
        if (c == null) {
            return 0;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    public boolean hasDraft() {
        DraftCache drafts = DraftCache.getInstance();
        return drafts != null && drafts.hasDraft(mThreadId);
    }

    /** Reads the recipients again (their names may have changed). */
    public void updateRecipients() {
        // The cached instance is dropped before being requested again. A broadcast conversation is
        // only dropped from the cache; this object keeps its old instance.
        mConversation.removeFromCache();
        if (mConversation instanceof ConversationGroup) {
            // The group id is read from the old instance, so it carries over to the new one.
            mConversation = ConversationGroup.get(mContext, mThreadId, mConversation.getGroupId());
        } else if (!(mConversation instanceof ConversationBroadcast)) {
            mConversation = Conversation.get(mContext, mThreadId, true);
        }
    }

    private boolean hasMessages(String where) {
        Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(),
                Uri.withAppendedPath(Telephony.Threads.CONTENT_URI, String.valueOf(mThreadId)), new String[]{"_id"}, where, null, null);
        if (c == null) {
            return false;
        }
        // Only the row count is checked: a single matching message is enough for true.
        boolean any = c.getCount() > 0;
        c.close();
        return any;
    }

    /** Whether any of its messages expires. */
    public boolean hasTTLmessages() {
        // Looks in the app's own message-configuration table by thread id, not in the thread's
        // message list like hasMessages.
        Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(),
                com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider.MESSAGE_CONF_CONTENT_URI,
                new String[]{"_id"}, "thread_id = ?", new String[]{Long.toString(mThreadId)}, null);
        if (c == null) {
            return false;
        }
        boolean any = c.getCount() > 0;
        c.close();
        return any;
    }

    /** Whether it holds app-to-app (secured) messages. */
    public boolean hasSecuredMessages() {
        return hasMessages("tm_msg_type != 0");
    }

    /** Whether a message of it failed to go out. */
    public boolean hasError() {
        return hasMessages("type = 5");
    }

    public boolean isCheck() {
        return mCheck;
    }

    public void setCheck(boolean check) {
        mCheck = check;
    }
}

/*
 * Wraps one message thread of the mms-sms provider. load reads the complete_thread row, turns
 * recipient_ids into addresses through the canonical-address table, and counts unread messages.
 * The static get overloads share sCache, which is keyed by thread id and guarded by synchronizing
 * on the map. A conversation is cached only when it was built with a query and a positive id, or
 * when ensureLocalThreadId gives it a thread. A conversation with id 0 keeps its recipients until
 * ensureLocalThreadId calls createThread, which subclasses override to insert their own row. The
 * broadcast update methods keep the fields and the stored thread row in step.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One conversation (thread) of the message store: its recipients and the summary the store keeps
 * of its messages. A conversation of recipients that have no thread yet gets one from
 * ensureLocalThreadId. Conversations are cached by thread id; removeFromCache makes the next get
 * read the store again.
 */
public class Conversation {
    /**
     * Rows are read by id for load and updateThread, queried as a whole for the largest broadcast
     * id and for recipient lookups, and inserted into by insertThread.
     */
    protected static final Uri THREADS = Uri.parse("content://mms-sms/complete_thread");
    private static final Uri CANONICAL = Uri.parse("content://mms-sms/canonical-addresses");
    /**
     * Queried with one recipient parameter per contact. Column 0 of the first row is taken as the
     * thread id.
     */
    private static final Uri THREAD_ID = Uri.parse("content://mms-sms/threadID");
    /**
     * Every read and write synchronizes on the map itself. A cached instance is returned as it is,
     * so its loaded fields are not refreshed until removeFromCache drops it.
     */
    private static final HashMap<Long, Conversation> sCache = new HashMap<>();

    protected final Context mContext;
    protected long mThreadId;
    protected ContactList mRecipients = new ContactList();
    /**
     * Canonical-address ids joined by single spaces, such as "3 7". After load it is never null,
     * because a null column becomes "".
     */
    protected String mRecipientsIds = "";
    protected int mMessageCount;
    protected int mUnreadCount;
    protected long mGroupId;
    protected int mBroadcastId;
    protected String mBroadcastName;
    /**
     * Ids joined by spaces, in the same form as mRecipientsIds; "" when unset.
     */
    protected String mTmRecipientsIds = "";
    protected String mGlobalGroupsIds = "";
    /**
     * Built lazily by getGlobalGroups from mGlobalGroupsIds. null means it has not been built yet
     * or has been reset.
     */
    private List<GlobalGroup> mGlobalGroups;

    protected Conversation(Context context, long threadId, boolean allowQuery) {
        // Keeping the application context lets a cached instance outlive the caller's Activity.
        mContext = context.getApplicationContext();
        mThreadId = threadId;
        // With an id of 0 or less, or with allowQuery false, every field keeps its default and the
        // recipients stay empty.
        if (allowQuery && threadId > 0) {
            load();
        }
    }

    /** Reads the thread's row, its recipients and its unread count. */
    protected void load() {
        // The order of the projection fixes the column indexes read below, from 0 (recipient_ids)
        // to 6 (global_groups_ids).
        Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), ContentUris.withAppendedId(THREADS, mThreadId),
                new String[]{"recipient_ids", "message_count", "group_id", "broadcast_id", "broadcast_name", "tm_recipientsIds",
                        "global_groups_ids"}, null, null, null);
        // A null cursor or a missing row leaves the fields unchanged, but the recipients and the
        // unread count are still recomputed from mRecipientsIds.
        if (c != null) {
            if (c.moveToFirst()) {
                mRecipientsIds = c.getString(0) == null ? "" : c.getString(0);
                mMessageCount = c.getInt(1);
                mGroupId = c.getLong(2);
                mBroadcastId = c.getInt(3);
                mBroadcastName = c.getString(4);
                mTmRecipientsIds = c.getString(5) == null ? "" : c.getString(5);
                mGlobalGroupsIds = c.getString(6) == null ? "" : c.getString(6);
            }
            c.close();
        }
        // Each id costs one canonical-address query, and the addresses reach getByNumbers in id
        // order.
        mRecipients = ContactList.getByNumbers(addresses(mContext, mRecipientsIds), true);
        mUnreadCount = countMessages("read = 0");
    }

    /**
     * Counts by selecting the _id of every matching row and taking the cursor size. A null where
     * counts every message of the thread, and a failed query counts as 0.
     */
    private int countMessages(String where) {
        Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, mThreadId),
                new String[]{"_id"}, where, null, null);
        if (c == null) {
            return 0;
        }
        int count = c.getCount();
        c.close();
        return count;
    }

    /** The addresses of canonical-address ids (space-separated). */
    static ArrayList<String> addresses(Context context, String recipientIds) {
        ArrayList<String> addresses = new ArrayList<>();
        // Splitting on single spaces turns doubled spaces into empty tokens, which are skipped. An
        // id with no canonical row is dropped, so the result can be shorter than the id list.
        for (String id : recipientIds.trim().split(" ")) {
            if (id.isEmpty()) {
                continue;
            }
            Cursor c = SqliteWrapper.query(context, context.getContentResolver(), CANONICAL, new String[]{"address"},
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
            // The lookup and the insert happen under one lock, so two callers asking for the same
            // id get the same instance.
            Conversation conv = sCache.get(threadId);
            if (conv == null) {
                conv = new Conversation(context, threadId, allowQuery);
                // An instance built without a query, or for id 0, is returned but not cached, so a
                // later get with allowQuery loads it afresh.
                if (allowQuery && threadId > 0) {
                    sCache.put(threadId, conv);
                }
            }
            return conv;
        }
    }

    /** The conversation of the message that uri names. */
    public static Conversation get(Context context, Uri uri, boolean allowQuery, boolean addToCache) {
        // Stays 0 when uri yields no row, which gives an empty, uncached Conversation from get
        // below.
        long threadId = 0;
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), uri, new String[]{"thread_id"}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                threadId = c.getLong(0);
            }
            c.close();
        }
        // Even with allowQuery false, a cached instance for a real thread is still returned.
        return get(context, threadId, allowQuery);
    }

    /**
     * The one-to-one (or several) conversation of exactly these recipients; with create, its thread
     * is made when there is none, else it stays without one until ensureLocalThreadId.
     */
    public static Conversation get(Context context, ContactList recipients, boolean allowQuery, boolean create) {
        // Without create no lookup is made, even when a thread exists. The result then has id 0
        // until getThreadId finds the thread or ensureLocalThreadId makes one.
        long threadId = create ? threadIdOf(context, recipients) : 0;
        if (threadId > 0) {
            return get(context, threadId, true);
        }
        // Built without a query and not cached; only the recipients are set.
        Conversation conv = new Conversation(context, 0, false);
        conv.mRecipients = recipients;
        return conv;
    }

    private static long threadIdOf(Context context, ContactList recipients) {
        Uri.Builder builder = THREAD_ID.buildUpon();
        for (Contact contact : recipients) {
            builder.appendQueryParameter("recipient", contact.getNumber());
        }
        long threadId = 0;
        // A null cursor or an empty result gives 0.
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), builder.build(), null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                threadId = c.getLong(0);
            }
            c.close();
        }
        return threadId;
    }

    /** The one-to-one conversation with the address, made when there is none. */
    public static Conversation getConversation(Context context, String address, boolean canBlock) {
        ContactList recipients = new ContactList();
        recipients.add(Contact.get(address, canBlock));
        return get(context, recipients, true, true);
    }

    /** A new broadcast list to these recipients and distribution lists; its thread is made by ensureLocalThreadId. */
    public static ConversationBroadcast getBroadcastConversation(Context context, ContactList recipients,
                                                                 ArrayList<GlobalGroup> globalGroups, int broadcastId) {
        // Starts with id 0 and no query. Its broadcast thread is inserted only when
        // ensureLocalThreadId runs ConversationBroadcast.createThread.
        ConversationBroadcast conv = new ConversationBroadcast(context, 0, false);
        conv.mRecipients = recipients;
        conv.mBroadcastId = broadcastId;
        ((Conversation) conv).mGlobalGroups = globalGroups;
        return conv;
    }

    /** A broadcast id that no broadcast list has yet. */
    public static int getNewBroadcastId(Context context) {
        // Stays 1 when the query fails or returns no row. Otherwise it is one above the largest
        // stored broadcast_id: a largest value of 4 gives 5.
        int id = 1;
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), THREADS, new String[]{"MAX(broadcast_id)"},
                null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                id = c.getInt(0) + 1;
            }
            c.close();
        }
        return id;
    }

    /** The conversation's thread, made when it has none. */
    public long ensureLocalThreadId() {
        // Only the first call on a conversation without a thread makes one. The new id is cached
        // so that get by that id returns this same instance.
        if (mThreadId <= 0) {
            mThreadId = createThread();
            synchronized (sCache) {
                sCache.put(mThreadId, this);
            }
        }
        return mThreadId;
    }

    /** Makes the thread row of this conversation (a one-to-one thread is shared with its recipients). */
    protected long createThread() {
        // The base class inserts nothing itself. The threadID query answers with the thread these
        // recipients share.
        return threadIdOf(mContext, mRecipients);
    }

    /** Makes a thread row of its own, with the recipients' canonical ids and the given columns. */
    protected long insertThread(ContentValues values) {
        // Contacts without a positive canonical id are left out: ids 5, 0 and 9 give "5 9".
        StringBuilder ids = new StringBuilder();
        for (Contact contact : mRecipients) {
            long id = contact.getRecipientId();
            if (id > 0) {
                ids.append(ids.length() == 0 ? "" : " ").append(id);
            }
        }
        values.put("recipient_ids", ids.toString());
        // The field is kept in step so getRecipientsIds matches the inserted row without a reload.
        mRecipientsIds = ids.toString();
        Uri thread = SqliteWrapper.insert(mContext, mContext.getContentResolver(), THREADS, values);
        // The new row's id is the last path segment of the returned Uri. A failed insert gives 0.
        return thread == null ? 0 : ContentUris.parseId(thread);
    }

    /** Forgets the thread id (and the cached copy), so the conversation is looked up again. */
    public void clearThreadId() {
        // The cache entry is removed under the current id, so this must run before the id is
        // cleared.
        removeFromCache();
        mThreadId = 0;
    }

    public void removeFromCache() {
        synchronized (sCache) {
            // Removes whatever instance is cached under this id, even if it is a different object.
            sCache.remove(mThreadId);
        }
    }

    /** The conversation's Uri: its messages in the store. */
    public Uri getUri() {
        return ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, mThreadId);
    }

    public long getThreadId() {
        // Only plain conversations search by recipients. Group and broadcast subclasses keep 0
        // until their own thread is made, so they never pick up a one-to-one thread.
        if (mThreadId <= 0 && !mRecipients.isEmpty() && getClass() == Conversation.class) {
            long existing = lookUpThread();
            // A miss leaves the id at 0, so the next call queries again.
            if (existing > 0) {
                mThreadId = existing;
            }
        }
        return mThreadId;
    }

    /** The thread of these recipients when one exists (none is made). */
    private long lookUpThread() {
        StringBuilder ids = new StringBuilder();
        for (Contact contact : mRecipients) {
            // Every contact's id is appended, 0 included, and the string must equal the stored
            // recipient_ids text exactly, with the same order and spacing.
            ids.append(ids.length() == 0 ? "" : " ").append(contact.getRecipientId());
        }
        Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), THREADS, new String[]{"_id"},
                "recipient_ids = ? AND group_id = 0 AND broadcast_id = 0", new String[]{ids.toString()}, null);
        long threadId = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                threadId = c.getLong(0);
            }
            c.close();
        }
        return threadId;
    }

    /** The thread's id in the app's own store (the same as getThreadId in this flavor). */
    public long getLocalThreadId() {
        return getThreadId();
    }

    public long getGroupId() {
        return mGroupId;
    }

    public int getBroadcastId() {
        return mBroadcastId;
    }

    public String getBroadcastName() {
        return mBroadcastName;
    }

    public ContactList getRecipients() {
        return mRecipients;
    }

    public String getRecipientsIds() {
        return mRecipientsIds;
    }

    public String getGlobalGroupsIds() {
        return mGlobalGroupsIds;
    }

    /** The distribution lists a broadcast goes to. */
    public List<GlobalGroup> getGlobalGroups() {
        // The ids are parsed once here. updateBroadcastGlobalGroupIds and setGlobalGroupsToNull
        // reset the list so that the next call reads the ids again.
        if (mGlobalGroups == null) {
            ArrayList<String> ids = new ArrayList<>();
            for (String id : mGlobalGroupsIds.trim().split(" ")) {
                if (!id.isEmpty()) {
                    ids.add(id);
                }
            }
            mGlobalGroups = GlobalGroup.getByIds(mContext, ids);
        }
        return mGlobalGroups;
    }

    public void setGlobalGroupsToNull() {
        mGlobalGroups = null;
    }

    public int getMessageCount() {
        return mMessageCount;
    }

    /** How many messages the store holds for the thread now. */
    public int getNativeMsgCount() {
        // getMessageCount returns the value read at the last load, while this method queries the
        // store now. It returns 0 when there is no thread.
        return mThreadId <= 0 ? 0 : countMessages(null);
    }

    public int unreadMessagesCount() {
        return mUnreadCount;
    }

    public void setUnreadMessagesCount(int count) {
        mUnreadCount = count;
    }

    public boolean hasUnreadMessages() {
        return mUnreadCount > 0;
    }

    /** Marks every message of the thread read, at once. */
    public void markAsReadNonThreaded() {
        // Without a thread there is nothing to update, and the unread count is left as it is.
        if (mThreadId <= 0) {
            return;
        }
        ContentValues read = new ContentValues(1);
        read.put("read", 1);
        String[] args = {Long.toString(mThreadId)};
        // SMS and MMS live in separate tables, so both are updated. The read = 0 condition limits
        // the write to unread rows.
        SqliteWrapper.update(mContext, mContext.getContentResolver(), Telephony.Sms.CONTENT_URI, read, "thread_id = ? AND read = 0", args);
        SqliteWrapper.update(mContext, mContext.getContentResolver(), Telephony.Mms.CONTENT_URI, read, "thread_id = ? AND read = 0", args);
        // Set directly instead of recounted, because both updates covered every unread row.
        mUnreadCount = 0;
    }

    /** The name shown for the conversation: its recipients' names. */
    public String getName() {
        return getDisplayNames();
    }

    /** The conversation's picture; a one-to-one conversation has none. */
    public Bitmap getImage() {
        return null;
    }

    /** The recipients' names, joined by commas. */
    public String getDisplayNames() {
        ArrayList<String> names = new ArrayList<>();
        for (Contact contact : mRecipients) {
            names.add(contact.getName());
        }
        return TextUtils.join(", ", names);
    }

    private int updateThread(Context context, ContentValues values) {
        // Goes through getLocalThreadId, so a plain conversation without an id first looks up its
        // thread by recipients.
        return SqliteWrapper.update(context, context.getContentResolver(), ContentUris.withAppendedId(THREADS, getLocalThreadId()),
                values, null, null);
    }

    /** Stores the ids of the broadcast's recipients who use the app (space-separated). */
    public void updateBroadcastTmIds(Context context, String ids, boolean replace) {
        // Appending joins the strings with no separator, so the caller's ids must carry their own
        // spacing. removeBroadcastTmId leaves a trailing space for this reason.
        mTmRecipientsIds = replace ? ids : mTmRecipientsIds + ids;
        ContentValues values = new ContentValues(1);
        values.put("tm_recipientsIds", mTmRecipientsIds);
        updateThread(context, values);
    }

    public int updateBroadcastGlobalGroupIds(Context context, String ids) {
        // The list is reset so that getGlobalGroups reads the new ids.
        mGlobalGroupsIds = ids;
        mGlobalGroups = null;
        ContentValues values = new ContentValues(1);
        values.put("global_groups_ids", ids);
        return updateThread(context, values);
    }

    public int updateBroadcastGlobalGroupIds(Context context, ArrayList<String> ids) {
        return updateBroadcastGlobalGroupIds(context, TextUtils.join(" ", ids));
    }

    /**
     * Takes an id off the broadcast's ids of app users, or off its distribution lists; the answer
     * is whether it was there.
     */
    public boolean removeBroadcastTmId(Long id, boolean isGlobalGroup) {
        String ids = isGlobalGroup ? mGlobalGroupsIds : mTmRecipientsIds;
        ArrayList<String> list = new ArrayList<>();
        for (String each : ids.trim().split(" ")) {
            if (!each.isEmpty()) {
                list.add(each);
            }
        }
        // Ids are matched as text and only the first occurrence is removed: 12 removes "12" but
        // not "012".
        if (!list.remove(String.valueOf(id))) {
            return false;
        }
        if (isGlobalGroup) {
            updateBroadcastGlobalGroupIds(mContext, TextUtils.join(" ", list));
        } else {
            // A non-empty list keeps a trailing space so that later appends stay separated. For
            // example, "4 8" minus 4 is stored as "8 ".
            updateBroadcastTmIds(mContext, TextUtils.join(" ", list) + (list.isEmpty() ? "" : " "), true);
        }
        return true;
    }
}

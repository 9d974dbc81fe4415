/*
 * Gives a broadcast list a conversation whose thread row carries broadcast_id. Its name falls back
 * to the recipients' names when none is set. get loads the stored row for a positive thread id,
 * then the given broadcast id replaces the one that was loaded.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentValues;
import android.content.Context;

/**
 * A broadcast list: one message is sent to each of its recipients and distribution lists, each in
 * their own conversation; the list keeps its own thread (threads.broadcast_id).
 */
public class ConversationBroadcast extends Conversation {

    protected ConversationBroadcast(Context context, long threadId, boolean allowQuery) {
        super(context, threadId, allowQuery);
    }

    public static ConversationBroadcast get(Context context, long threadId, int broadcastId) {
        // A query runs only for a positive id, and the broadcastId argument overwrites whatever
        // load read.
        ConversationBroadcast conv = new ConversationBroadcast(context, threadId, threadId > 0);
        conv.mBroadcastId = broadcastId;
        return conv;
    }

    @Override
    protected long createThread() {
        // Only broadcast_id is set here; insertThread adds recipient_ids.
        ContentValues values = new ContentValues(1);
        values.put("broadcast_id", mBroadcastId);
        return insertThread(values);
    }

    public void setBroadcastName(String name) {
        mBroadcastName = name;
    }

    @Override
    public String getName() {
        // null until it is loaded or set; an empty name is shown as it is.
        return mBroadcastName != null ? mBroadcastName : getDisplayNames();
    }
}

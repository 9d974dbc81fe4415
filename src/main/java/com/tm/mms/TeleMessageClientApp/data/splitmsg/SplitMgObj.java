/*
 * Pairs a thread id with the ids of the messages holding one split message, and answers whether a
 * given message id is among them.
 */
package com.tm.mms.TeleMessageClientApp.data.splitmsg;

/**
 * A long message that arrived in parts: its thread and the ids of the messages that hold the parts.
 */
public class SplitMgObj {
    private final long mThreadId;
    private final long[] mMessagesIds;

    public SplitMgObj(long threadId, long[] messagesIds) {
        mThreadId = threadId;
        mMessagesIds = messagesIds;
    }

    public long getThreadId() {
        return mThreadId;
    }

    /**
     * The array is kept and returned as given, not copied, so a caller's changes to it show here.
     */
    public long[] getMessagesIds() {
        return mMessagesIds;
    }

    public boolean contains(long messageId) {
        for (long id : mMessagesIds) {
            if (id == messageId) {
                return true;
            }
        }
        return false;
    }
}

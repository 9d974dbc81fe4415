/*
 * Wraps a thread as a Conversation, passing true as the base constructor's third argument, and
 * carries one message id that is fixed at construction for callers to read.
 */
package com.tm.mms.TeleMessageClientApp.data.cmas;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.Conversation;

/**
 * A conversation of emergency (CMAS) alerts; its row shows its latest alert.
 */
public class CMASConversation extends Conversation {
    private final long mMessageId;

    public CMASConversation(Context context, long threadId, long messageId) {
        super(context, threadId, true);
        mMessageId = messageId;
    }

    public long getMessageId() {
        return mMessageId;
    }
}

/*
 * A conversation-list row for one emergency alert: a Conversation for the thread that also carries
 * the id of the alert message.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;

/**
 * An emergency (CMAS) alert shown as a row of the conversation list by itself.
 */
public class CMASConversationListMessage extends Conversation {
    private final long mMessageId;

    public CMASConversationListMessage(Context context, long threadId, long messageId) {
        super(context, threadId, true);
        mMessageId = messageId;
    }

    public long getMessageId() {
        return mMessageId;
    }
}

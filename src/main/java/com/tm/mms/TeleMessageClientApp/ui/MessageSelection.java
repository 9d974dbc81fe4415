/*
 * The selected messages, kept as a list. contains matches on both kind and id, because SMS and MMS
 * ids come from separate provider tables and can be equal.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import java.util.ArrayList;

/**
 * The messages selected in a conversation, each by its kind ("sms" or "mms") and id.
 */
public class MessageSelection extends ArrayList<MessageItem> {

    public boolean contains(String msgType, long msgId) {
        for (MessageItem item : this) {
            if (item.mType.equals(msgType) && item.getMessageId() == msgId) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Decides, per conversation, whether link previews are shown.
 */
package com.tm.mms.TeleMessageClientApp.ui.rich_link_preview;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.Conversation;

/**
 * Where link previews are shown: in one-to-one conversations only.
 */
public class RichPreview {

    public static boolean isThreadSupportPreview(Context context, Conversation conversation) {
        // A conversation with a non-zero group id or broadcast id gets no preview.
        return conversation.getGroupId() == 0 && conversation.getBroadcastId() == 0;
    }
}

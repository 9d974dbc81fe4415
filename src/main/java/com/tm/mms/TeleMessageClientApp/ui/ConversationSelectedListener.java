/*
 * Callback a conversation row fires with its header and whether its selection box is now checked.
 */
package com.tm.mms.TeleMessageClientApp.ui;

/**
 * Told when a conversation row's selection box changes.
 */
public interface ConversationSelectedListener {
    void onConversationSelected(ConversationHeader header, boolean selected);
}

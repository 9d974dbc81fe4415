/*
 * Lets a chat row reach its hosting screen and the shared message selection, and ask the list to
 * toggle its own message.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Activity;

/**
 * What a chat row asks of the list it is in: the screen, and the selection of messages.
 */
public interface IChatItemClick {
    Activity getCallingActivity();

    MessageSelection getSelectedItems();

    /** Adds the row's message to the selection or takes it out; true when the selection changed. */
    boolean toggleItem(ChatListItemBase item);
}

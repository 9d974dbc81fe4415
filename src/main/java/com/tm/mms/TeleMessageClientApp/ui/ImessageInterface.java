/*
 * Callback a message's text view fires on a long press, so the row can react.
 */
package com.tm.mms.TeleMessageClientApp.ui;

/**
 * Told when a message's text is long-pressed.
 */
public interface ImessageInterface {
    void onMessageLongClick();
}

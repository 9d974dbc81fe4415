/*
 * Lets a caller ask the screen implementing it to show its snackbar.
 */
package com.tm.mms.TeleMessageClientApp.ui;

/**
 * A screen that can show its snackbar.
 */
public interface ShowSnakeBarInterface {
    void showSnackBar();
}

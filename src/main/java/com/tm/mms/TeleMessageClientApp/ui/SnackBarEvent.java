package com.tm.mms.TeleMessageClientApp.ui;

/**
 * Posted on EventBus to ask the screen in front to show the snackbar about a missing permission.
 */
public class SnackBarEvent {
}

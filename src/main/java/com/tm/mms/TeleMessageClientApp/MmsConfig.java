/*
 * Keeps two static limits for outgoing multimedia messages: a message size of 10 * 1024 * 1024 =
 * 10,485,760 bytes and a picture side of 1920.
 */
package com.tm.mms.TeleMessageClientApp;

import android.content.Context;

/**
 * Limits of multimedia messages: the largest message and picture that are sent.
 */
public class MmsConfig {
    private static final int DEFAULT_MAX_MESSAGE_SIZE = 10 * 1024 * 1024;
    private static final int DEFAULT_MAX_IMAGE_SIDE = 1920;

    private static int sMaxMessageSize = DEFAULT_MAX_MESSAGE_SIZE;
    private static int sMaxImageSide = DEFAULT_MAX_IMAGE_SIDE;

    /**
     * Sets both limits back to their defaults.
     */
    public static void init(Context context) {
        sMaxMessageSize = DEFAULT_MAX_MESSAGE_SIZE;
        sMaxImageSide = DEFAULT_MAX_IMAGE_SIDE;
    }
}

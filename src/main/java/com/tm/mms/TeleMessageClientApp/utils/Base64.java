/*
 * Encodes bytes as Base64 text through the platform encoder.
 */
package com.tm.mms.TeleMessageClientApp.utils;

/**
 * Base64 text of binary data, as the server takes files and pictures: one line, no wrapping.
 */
public final class Base64 {
    private Base64() {
    }

    public static String encode(byte[] data) {
        // NO_WRAP leaves out the line breaks the platform encoder adds by default, so the result
        // is a single unbroken string.
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}

/*
 * Decodes Base64 bytes with Android's decoder and its DEFAULT flags, returning the raw bytes.
 */
package com.tm.mms.TeleMessageClientApp.pdu;

/**
 * Base64 (RFC 2045) decoding of the pictures carried in vCards.
 */
public class Base64 {

    public static byte[] decodeBase64(byte[] base64Data) {
        return android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT);
    }
}

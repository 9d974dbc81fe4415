/*
 * Returns a per-install password for the databases. The first call makes 32 random bytes, stores
 * them as Base64 text in a private preferences file and returns them. Every later call reads that
 * stored value back. The method is synchronized, so two threads making the first call cannot
 * produce two different passwords.
 */
package com.tm.mms.TeleMessageClientApp.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * The databases' password when the key store is not used: made at random on the first start and
 * kept in the app's private storage, so every start opens the databases with the same one.
 */
public class A2PUtils {
    private static final String FILE = "a2p";
    private static final String KEY = "a2p_value";

    public static synchronized String getA2PUtil(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        String value = prefs.getString(KEY, null);
        if (value == null) {
            // 32 bytes Base64-encode to 44 characters (11 groups of 4, the last one padded), and
            // NO_WRAP keeps them on one line.
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            value = Base64.encodeToString(random, Base64.NO_WRAP);
            // commit writes synchronously, so the value is on disk before the first caller opens a
            // database with it; later starts then read the same text.
            prefs.edit().putString(KEY, value).commit();
        }
        return value;
    }
}

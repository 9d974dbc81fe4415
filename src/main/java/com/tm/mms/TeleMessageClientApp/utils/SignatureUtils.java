/*
 * Reads the signature mode from preferences and appends the signature text to outgoing text when
 * the mode is ALWAYS.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

/**
 * The user's signature (pref_add_signature_key): added to every message (ALWAYS), added by the
 * user from the attachment menu (MANUAL), or not at all (DISABLE, also when there is none).
 */
public class SignatureUtils {

    public enum SIGNATURA_STATE {ALWAYS, MANUAL, DISABLE}

    public static SIGNATURA_STATE getState(Context context) {
        // An empty or missing signature forces DISABLE, whatever state is stored.
        if (TextUtils.isEmpty(PrefManager.getStringPref(context, R.string.pref_add_signature_key, ""))) {
            return SIGNATURA_STATE.DISABLE;
        }
        try {
            // A missing state defaults to MANUAL. A stored name that matches no constant also
            // falls back to MANUAL, through the catch.
            return SIGNATURA_STATE.valueOf(PrefManager.getStringPref(context, R.string.pref_signature_state, SIGNATURA_STATE.MANUAL.name()));
        } catch (IllegalArgumentException e) {
            return SIGNATURA_STATE.MANUAL;
        }
    }

    /** The text with the signature under it when the signature goes on every message. */
    public static String addSignature(Context context, String text, Uri conversationUri, long threadId) {
        if (getState(context) != SIGNATURA_STATE.ALWAYS) {
            return text;
        }
        // The signature goes on its own line after the text: "Hi" with signature "Bob" gives "Hi",
        // a newline, then "Bob".
        return text + "\n" + PrefManager.getStringPref(context, R.string.pref_add_signature_key, "");
    }
}

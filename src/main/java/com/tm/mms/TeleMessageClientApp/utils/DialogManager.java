/*
 * Keeps the pending dialog flags as one bitmask int in the default shared preferences. Each
 * constant is a separate bit, so flags are set and cleared independently.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The dialogs the app owes the user, as flags kept until shown: the PIN code dialog (1) and the
 * new PIN code dialog (64).
 */
public class DialogManager {
    public static final int PIN_CODE = 1;
    public static final int SET_PIN_CODE = 64;
    private static final String FLAGS = "dialog_flags";

    public static void turnOnFlag(Context context, int flag) {
        int flags = PreferenceManager.getDefaultSharedPreferences(context).getInt(FLAGS, 0);
        // The OR sets this bit and keeps the others: with PIN_CODE on (1), turning on SET_PIN_CODE
        // stores 65. commit writes before returning.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(FLAGS, flags | flag).commit();
    }

    public static void turnOffFlag(Context context, int flag) {
        int flags = PreferenceManager.getDefaultSharedPreferences(context).getInt(FLAGS, 0);
        // Clearing PIN_CODE from 65 leaves 64.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(FLAGS, flags & ~flag).commit();
    }

    public static boolean isFlagOn(Context context, int flag) {
        return (PreferenceManager.getDefaultSharedPreferences(context).getInt(FLAGS, 0) & flag) != 0;
    }
}

/*
 * Typed getters and setters over the default shared preferences. Each key is the text of the given
 * string resource, looked up on every call, so changing a resource's text loses the value stored
 * under the old key. The skin key alone is a fixed string. Every setter commits synchronously, so
 * a value is written before the call returns.
 */
package com.tm.mms.TeleMessageClientApp.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's preferences, each keyed by the text of a string resource, in the default shared
 * preferences, where the preference screens keep theirs too.
 */
public class PrefManager {
    private static final String SKIN_KEY = "skin";
    /**
     * Returned when no skin has been stored.
     */
    private static final String DEFAULT_SKIN = "Default";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The skin of the screens' theme names, AndroidTheme.<skin>.<app type>. */
    public static String getSkinPref(Context context) {
        return prefs(context).getString(SKIN_KEY, DEFAULT_SKIN);
    }

    public static boolean getBooleanPref(Context context, int keyResId, boolean defaultValue) {
        // Reading a key that holds another type throws ClassCastException, as SharedPreferences
        // does. The same applies to every typed getter here.
        return prefs(context).getBoolean(context.getString(keyResId), defaultValue);
    }

    public static void setBooleanPref(Context context, int keyResId, boolean value) {
        // commit blocks until the write is done, so a later read in any process path sees the new
        // value.
        prefs(context).edit().putBoolean(context.getString(keyResId), value).commit();
    }

    public static String getStringPref(Context context, int keyResId, String defaultValue) {
        return prefs(context).getString(context.getString(keyResId), defaultValue);
    }

    /** The stored text, or "" when there is none. */
    public static String getStringPref(Context context, int keyResId) {
        // The empty default lets callers test with isEmpty instead of a null check.
        return getStringPref(context, keyResId, "");
    }

    public static void setStringPref(Context context, int keyResId, String value) {
        // A null value removes the key, as SharedPreferences.Editor does with putString.
        prefs(context).edit().putString(context.getString(keyResId), value).commit();
    }

    public static long getLongPref(Context context, int keyResId, long defaultValue) {
        return prefs(context).getLong(context.getString(keyResId), defaultValue);
    }

    public static void setLongPref(Context context, int keyResId, long value) {
        prefs(context).edit().putLong(context.getString(keyResId), value).commit();
    }

    public static int getIntPref(Context context, int keyResId, int defaultValue) {
        return prefs(context).getInt(context.getString(keyResId), defaultValue);
    }

    public static void setIntPref(Context context, int keyResId, int value) {
        prefs(context).edit().putInt(context.getString(keyResId), value).commit();
    }
}

package com.tm.mms.TeleMessageClientApp.pref;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's preferences, each keyed by the text of a string resource, in the default shared
 * preferences, where the preference screens keep theirs too.
 */
public class PrefManager {

    public static boolean getBooleanPref(Context context, int keyResId, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(keyResId), defaultValue);
    }

    public static String getStringPref(Context context, int keyResId, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(keyResId), defaultValue);
    }
}

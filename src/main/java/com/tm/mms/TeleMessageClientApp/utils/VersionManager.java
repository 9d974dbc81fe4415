/*
 * Tracks, in the default shared preferences, the version code that last ran and whether the
 * databases were keyed using the key store. The constructor reads the stored version once, so
 * isFirstTimeInstalled reflects the moment the object was made, even after update writes the new
 * code. replaceDataBasePassword re-keys both databases when the key-store setting has changed.
 * checkAndUpdate removes listed preferences that are not booleans when the stored version is older
 * than this build.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tm.mms.TeleMessageClientApp.BuildConfig;
import com.tm.mms.TeleMessageClientApp.data.database.TMDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.gcm.A2PUtils;

/**
 * The app version that last ran here, and what changes when the app is installed or upgraded.
 */
public class VersionManager {
    private static final String VERSION_KEY = "stored_version_code";
    private static final String KEY_STORE_KEY = "db_key_in_key_store";
    private final SharedPreferences mPrefs;
    private final int mStoredVersion;

    public VersionManager(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 when no version was ever stored, which is what marks a first install.
        mStoredVersion = mPrefs.getInt(VERSION_KEY, 0);
    }

    /** No version was ever stored: this is the first start of a new install. */
    public boolean isFirstTimeInstalled() {
        return mStoredVersion == 0;
    }

    public void update(Context context) {
        // commit writes synchronously, so the version is on disk before the call returns.
        mPrefs.edit().putInt(VERSION_KEY, BuildConfig.VERSION_CODE).commit();
    }

    /**
     * The databases are keyed by the key store or by the A2P password. When that choice differs
     * from the one they were made with, both are re-keyed with the password now in use.
     */
    public void replaceDataBasePassword(Context context) {
        boolean useKeyStore = TMCredentialsStore.getInstance().useKeyStore();
        // The first call only records the current choice. Nothing is re-keyed, because there is no
        // earlier choice to compare with.
        if (!mPrefs.contains(KEY_STORE_KEY)) {
            mPrefs.edit().putBoolean(KEY_STORE_KEY, useKeyStore).commit();
            return;
        }
        if (mPrefs.getBoolean(KEY_STORE_KEY, false) != useKeyStore) {
            String password = useKeyStore ? "" : A2PUtils.getA2PUtil(context);
            // Single quotes are doubled so the password fits inside the SQL string literal: ab'c
            // becomes 'ab''c'.
            String rekey = "PRAGMA rekey = '" + password.replace("'", "''") + "'";
            TMMsgDatabaseHelper.getInstance(context).getWritableDatabase().execSQL(rekey);
            TMDatabaseHelper.getInstance(context).getWritableDatabase().execSQL(rekey);
            // The new choice is recorded only after both re-keys succeed. If either one throws,
            // the next call compares the settings again.
            mPrefs.edit().putBoolean(KEY_STORE_KEY, useKeyStore).commit();
        }
    }

    /**
     * After an upgrade, a listed preference whose stored value is no longer a switch is removed,
     * so that its screen's default is written again.
     */
    public static void checkAndUpdate(Context context, int[] prefKeyResIds) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Runs only when the stored version is below this build's. update writes that version, so
        // an upgrade's check must happen before update, or it returns here.
        if (prefs.getInt(VERSION_KEY, 0) >= BuildConfig.VERSION_CODE) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (int keyResId : prefKeyResIds) {
            String key = context.getString(keyResId);
            // getAll returns each value with its stored type. A key stored as a String such as
            // "true" is removed, while a Boolean is kept.
            if (prefs.contains(key) && !(prefs.getAll().get(key) instanceof Boolean)) {
                editor.remove(key);
            }
        }
        // Committed even when nothing was removed; an edit with no changes writes nothing new.
        editor.commit();
    }
}

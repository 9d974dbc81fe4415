/*
 * Reads and writes the user's login name, password and OAuth tokens as string preferences through
 * PrefManager. Also reports the preference that says where the database key is kept. A single
 * eager instance is shared. It holds no state of its own, so every call reads the preferences
 * fresh.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

/**
 * The signed-in user's credentials and OAuth tokens, and where the databases' key is kept.
 */
public class TMCredentialsStore {
    private static final TMCredentialsStore _instance = new TMCredentialsStore();

    public static TMCredentialsStore getInstance() {
        return _instance;
    }

    /** Whether the databases' key is kept in the platform key store (else the A2P password is). */
    public boolean useKeyStore() {
        // Uses the application context instead of a caller's, so no Context parameter is needed.
        // Gives false when the preference was never set.
        return PrefManager.getBooleanPref(TeleMessageAppBase.getTeleMessageAppContext(), R.string.pref_use_key_store, false);
    }

    public String userName(Context context) {
        // An empty string, not null, when no user name is stored.
        return PrefManager.getStringPref(context, R.string.pref_user_name, "");
    }

    public String password(Context context) {
        return PrefManager.getStringPref(context, R.string.pref_password, "");
    }

    public void setCredentials(Context context, String userName, String password) {
        PrefManager.setStringPref(context, R.string.pref_user_name, userName);
        PrefManager.setStringPref(context, R.string.pref_password, password);
    }

    public String refreshToken(Context context) {
        return PrefManager.getStringPref(context, R.string.pref_refresh_token, "");
    }

    /**
     * Both tokens are written together. This class reads back only the refresh token.
     */
    public void setTokens(Context context, String accessToken, String refreshToken) {
        PrefManager.setStringPref(context, R.string.pref_access_token, accessToken);
        PrefManager.setStringPref(context, R.string.pref_refresh_token, refreshToken);
    }
}

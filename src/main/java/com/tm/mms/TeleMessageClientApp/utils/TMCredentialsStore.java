package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

/**
 * The signed-in user's credentials, and where the databases' key is kept.
 */
public class TMCredentialsStore {
    private static final TMCredentialsStore _instance = new TMCredentialsStore();

    public static TMCredentialsStore getInstance() {
        return _instance;
    }

    /** Whether the databases' key is kept in the platform key store (else the A2P password is). */
    public boolean useKeyStore() {
        return PrefManager.getBooleanPref(TeleMessageAppBase.getTeleMessageAppContext(), R.string.pref_use_key_store, false);
    }

    public String userName(Context context) {
        return PrefManager.getStringPref(context, R.string.pref_user_name, "");
    }

    public String password(Context context) {
        return PrefManager.getStringPref(context, R.string.pref_password, "");
    }
}

package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

/**
 * The signed-in user's credentials.
 */
public class TMCredentialsStore {
    private static final TMCredentialsStore _instance = new TMCredentialsStore();

    public static TMCredentialsStore getInstance() {
        return _instance;
    }

    public String userName(Context context) {
        return PrefManager.getStringPref(context, R.string.pref_user_name, "");
    }

    public String password(Context context) {
        return PrefManager.getStringPref(context, R.string.pref_password, "");
    }
}

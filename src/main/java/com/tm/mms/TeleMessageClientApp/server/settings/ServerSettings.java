package com.tm.mms.TeleMessageClientApp.server.settings;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

/**
 * The settings the server gives this user, kept in the preferences.
 */
public class ServerSettings {
    private static ServerSettings _instance;
    private final Context mContext;

    private ServerSettings(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized ServerSettings getInstance(Context context) {
        if (_instance == null) {
            _instance = new ServerSettings(context);
        }
        return _instance;
    }

    public boolean hasEnterpriseNumber() {
        return PrefManager.getBooleanPref(mContext, R.string.server_settings_has_enterprise_number, false);
    }
}

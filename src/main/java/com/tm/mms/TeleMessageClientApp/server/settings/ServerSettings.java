package com.tm.mms.TeleMessageClientApp.server.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings the server gives this user (from its user updates), kept across restarts.
 */
public class ServerSettings {
    private static final String FILE = "server_settings";
    private static ServerSettings _instance;
    private final SharedPreferences mPrefs;

    /** The app's mode, by the server's APP_MODE number. */
    public enum appMode {
        UNKNOWN(-1), REGULAR(0), ENHANCED(1);

        private final int id;

        appMode(int id) {
            this.id = id;
        }

        public static appMode getAppModeByID(int id) {
            for (appMode mode : values()) {
                if (mode.id == id) {
                    return mode;
                }
            }
            return UNKNOWN;
        }
    }

    /** The settings, by the field name the server uses for them. */
    public enum setting {
        ENFORCE_PIN_CODE, TTL, ALLOW_UNINSTALL, REGISTRATION_DATE, MANAGED_STATUS, BILLING_STATUS, HAS_ENTERPRISE_NUMBER,
        HAS_VOICE_CALL;

        public static setting getSettingByServerName(String name) {
            for (setting s : values()) {
                if (s.name().equalsIgnoreCase(name)) {
                    return s;
                }
            }
            return null;
        }
    }

    private ServerSettings(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static synchronized ServerSettings getInstance(Context context) {
        if (_instance == null) {
            _instance = new ServerSettings(context);
        }
        return _instance;
    }

    private void put(String key, Object value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    public appMode getAppMode() {
        return appMode.valueOf(mPrefs.getString("app_mode", appMode.REGULAR.name()));
    }

    public void setAppMode(Context context, appMode mode) {
        put("app_mode", mode.name());
    }

    /** Whether messages are secured (the enhanced mode). */
    public boolean isEnhancedMode() {
        return getAppMode() == appMode.ENHANCED;
    }

    public boolean isEnforcePINCode() {
        return mPrefs.getBoolean("enforce_pin_code", false);
    }

    public void setEnforcePINCode(Context context, boolean value) {
        put("enforce_pin_code", value);
    }

    public String getPINCode() {
        return mPrefs.getString("pin_code", "");
    }

    public void setPINCode(Context context, String pinCode) {
        put("pin_code", pinCode);
    }

    /** How long messages live, in ms (0: for ever). */
    public long getTTLMs() {
        return mPrefs.getLong("ttl_ms", 0);
    }

    public void setTTLMs(Context context, long ttlMs) {
        put("ttl_ms", ttlMs);
    }

    public boolean isAllowUninstall() {
        return mPrefs.getBoolean("allow_uninstall", true);
    }

    public void setAllowUninstall(Context context, boolean value) {
        put("allow_uninstall", value);
    }

    public long getRegistrationDate() {
        return mPrefs.getLong("registration_date", 0);
    }

    public void setRegistrationDate(Context context, long value) {
        put("registration_date", value);
    }

    public boolean getManagedStatus() {
        return mPrefs.getBoolean("managed_status", false);
    }

    public void setManagedStatus(Context context, boolean value) {
        put("managed_status", value);
    }

    public int getBillingStatus() {
        return mPrefs.getInt("billing_status", 0);
    }

    public void setBillingStatus(Context context, int value) {
        put("billing_status", value);
    }

    public boolean hasEnterpriseNumber() {
        return mPrefs.getBoolean("has_enterprise_number", false);
    }

    public void setHasEnterpriseNumber(Context context, boolean value) {
        put("has_enterprise_number", value);
    }

    public boolean HasVoiceCall() {
        return mPrefs.getBoolean("has_voice_call", false);
    }

    public void setVoiceCall(Context context, boolean value) {
        put("has_voice_call", value);
    }
}

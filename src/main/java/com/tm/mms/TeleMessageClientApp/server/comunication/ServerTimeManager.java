/*
 * Process-wide holder of the difference between the server's clock and the device's. The
 * difference is loaded from default preferences when the instance is created and replaced each
 * time setServerTime is called. Reads never contact the server. If the device clock is changed,
 * reads move with it until the next report.
 */
package com.tm.mms.TeleMessageClientApp.server.comunication;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The server's clock, as this device's clock plus the offset the server last reported. The offset
 * is kept across starts; until the server reports one it is 0.
 */
public class ServerTimeManager {
    private static final String OFFSET_KEY = "server_time_offset";
    private static ServerTimeManager _instance;
    private final Context mContext;
    /**
     * Server time minus device time, in ms; it is negative when the device runs ahead.
     */
    private long mOffset;

    private ServerTimeManager(Context context) {
        // The application context is kept so the singleton does not hold an activity.
        mContext = context.getApplicationContext();
        mOffset = PreferenceManager.getDefaultSharedPreferences(mContext).getLong(OFFSET_KEY, 0);
    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static synchronized ServerTimeManager get(Context context) {
        if (_instance == null) {
            _instance = new ServerTimeManager(context);
        }
        return _instance;
    }

    /** The server's time now, in milliseconds, without asking the server. */
    public long getAsyncServerTime() {
        // With the device at 1,000 and an offset of 250, this gives 1,250.
        return System.currentTimeMillis() + mOffset;
    }

    /** Records the server's time as read from one of its answers. */
    public void setServerTime(long serverTime) {
        // A report of 5,000 while the device reads 4,800 gives an offset of 200. apply saves it in
        // the background, and the in-memory value is used at once.
        mOffset = serverTime - System.currentTimeMillis();
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putLong(OFFSET_KEY, mOffset).apply();
    }
}

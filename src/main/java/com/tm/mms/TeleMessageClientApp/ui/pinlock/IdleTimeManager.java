/*
 * Holds one process-wide timestamp of the user's last action; the PIN lock compares getIdleTime
 * against its timeout. Both methods lock the single instance, so threads can reset and read it
 * safely.
 */
package com.tm.mms.TeleMessageClientApp.ui.pinlock;

import android.os.SystemClock;

/**
 * When the user last used the app, for the PIN lock's inactivity timeout.
 */
public class IdleTimeManager {
    private static final IdleTimeManager _instance = new IdleTimeManager();
    /**
     * elapsedRealtime does not move when the wall clock is changed. The count starts when the
     * class loads, so the app is not idle at start.
     */
    private long mLastActivity = SystemClock.elapsedRealtime();

    public static IdleTimeManager getInstance() {
        return _instance;
    }

    public synchronized void resetIdleTime() {
        mLastActivity = SystemClock.elapsedRealtime();
    }

    /** How long the user has not used the app, in ms. */
    public synchronized long getIdleTime() {
        // For example, a reset at 10 000 ms and a read at 70 000 ms give 60 000 ms idle.
        return SystemClock.elapsedRealtime() - mLastActivity;
    }
}

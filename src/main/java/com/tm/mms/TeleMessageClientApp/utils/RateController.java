/*
 * Keeps the last RATE_LIMIT send times in a ring buffer. Callers ask isLimitSurpassed before
 * sending and call update after each send.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;

/**
 * Limits how many messages are sent in a short time: each send is noted, and a send is refused
 * while RATE_LIMIT sends were noted within the last RATE_LIMIT_PERIOD.
 */
public class RateController {
    private static final int RATE_LIMIT = 100;
    private static final long RATE_LIMIT_PERIOD = 60 * 60 * 1000L;
    private static RateController _instance;
    private final long[] mSentTimes = new long[RATE_LIMIT];
    private int mNext;

    public static synchronized void init(Context context) {
        if (_instance == null) {
            _instance = new RateController();
        }
    }

    public static RateController getInstance() {
        return _instance;
    }

    public synchronized boolean isLimitSurpassed() {
        // mNext points at the oldest of the last 100 sends, and 0 there means fewer than 100 were
        // noted, so there is no limit yet. If that oldest send was 59 minutes ago, the next send
        // is refused.
        long oldest = mSentTimes[mNext];
        return oldest != 0 && System.currentTimeMillis() - oldest < RATE_LIMIT_PERIOD;
    }

    public synchronized void update() {
        mSentTimes[mNext] = System.currentTimeMillis();
        mNext = (mNext + 1) % RATE_LIMIT;
    }
}

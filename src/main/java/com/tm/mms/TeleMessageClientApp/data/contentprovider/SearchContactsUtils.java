/*
 * Holds one process-wide flag: shouldShowOnlyIp sets it from the requested type, and isShowOnlyIp
 * reads it back for whatever type the latest caller asked for.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.content.Context;

/**
 * What the contacts search currently lists: every contact, or only those who use this app.
 */
public class SearchContactsUtils {
    /** The wanted type that lists only contacts who use this app. */
    public static final int ONLY_IP = 1;

    /**
     * Volatile, so a write made on one thread is seen by readers on other threads.
     */
    private static volatile boolean sShowOnlyIp;

    /** Records the wanted type for the next merged-contacts query and says whether it is only-IP. */
    public static boolean shouldShowOnlyIp(Context context, int wantedType) {
        sShowOnlyIp = wantedType == ONLY_IP;
        return sShowOnlyIp;
    }

    public static boolean isShowOnlyIp() {
        return sShowOnlyIp;
    }
}

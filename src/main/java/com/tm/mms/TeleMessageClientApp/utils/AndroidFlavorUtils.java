/*
 * Turns stored message times into milliseconds, taking into account that MMS times, and SMS times
 * on Motorola devices, are kept in seconds. checkAndSetMotorolaFlavor sets the maker flag once
 * from Build.MANUFACTURER. It must run before getStandardTimeStamp, because the flag is false
 * until then.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.os.Build;

/**
 * Differences between device makers that the message store shows.
 */
public class AndroidFlavorUtils {
    /** Times before this (in ms, 1973) can only be seconds. */
    private static final long MIN_MILLIS = 100000000000L;
    private static boolean sMotorola;

    public static void checkAndSetMotorolaFlavor(Context context) {
        sMotorola = "motorola".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * A message time in milliseconds: MMS times are kept in seconds, and so are SMS times on
     * Motorola devices.
     */
    public static long getStandardTimeStamp(long timeStamp, boolean isSms) {
        // An MMS time of 1500000000 is below MIN_MILLIS, so it is read as seconds and becomes
        // 1500000000000. A value already at or above MIN_MILLIS is kept, so a time converted twice
        // does not grow. SMS times off Motorola are never scaled.
        if ((!isSms || sMotorola) && timeStamp < MIN_MILLIS) {
            return timeStamp * 1000;
        }
        return timeStamp;
    }
}

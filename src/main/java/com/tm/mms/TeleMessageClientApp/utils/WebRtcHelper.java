package com.tm.mms.TeleMessageClientApp.utils;

/**
 * The app's side of voice calls. This build has no calling engine (the flavor allows no calls), so
 * no contacts list is ever a dialer's.
 */
public class WebRtcHelper {

    /** Whether the contacts being listed are for placing a call. */
    public static boolean isDialerQuery() {
        return false;
    }
}

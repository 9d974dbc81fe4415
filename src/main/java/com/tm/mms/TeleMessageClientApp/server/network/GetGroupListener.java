/*
 * Stores and reads one boolean preference under groups_were_fetched; it defaults to false, so
 * until setGroupsWasDone(true) has been called, wereGroupsDone reports the groups as not yet
 * fetched.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

/**
 * Whether the user's groups were all fetched from the server once.
 */
public class GetGroupListener {
    public static void setGroupsWasDone(Context context, boolean done) {
        PrefManager.setBooleanPref(context, R.string.groups_were_fetched, done);
    }

    public static boolean wereGroupsDone(Context context) {
        return PrefManager.getBooleanPref(context, R.string.groups_were_fetched, false);
    }
}

/*
 * Decides, each time a screen resumes, which server operations to start through
 * CommunicateWithServerService, using static time stamps and flags that all screens share. Nothing
 * starts until sign-in is marked. Registration and group fetching repeat until their flags say
 * done, while user updates and the inbox set are limited by their intervals.
 */
package com.tm.mms.TeleMessageClientApp.ui.activityBase;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;
import com.tm.mms.TeleMessageClientApp.server.network.GetGroupListener;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

/**
 * When the screens last had the server checked: the user updates (settings and commands) and the
 * inbox with the group and folder updates. A screen coming to the front has what is due checked
 * again, for a signed-in user, and the device registered and the groups fetched until they are.
 */
public class ActivityHelperBase {
    public static final long USER_UPDATE_INTERVAL = 15 * 60 * 1000L;
    public static final long INBOX_INTERVAL = 30 * 1000L;
    public static long _lastUserUpdateCheck = 0;
    public static long _lastRestartCheck = 0;
    /** Whether the app-to-app-only dialog of message expiry was shown since expiry changed. */
    public static boolean TTL_ONCE = false;

    /** Starts the server sync for what is due. */
    public static void checkServer(Context context) {
        if (!PrefManager.getBooleanPref(context, R.string.signin_is_activated_key, false)) {
            return;
        }
        if (!PrefManager.getBooleanPref(context, R.string.has_reg_ip_token, false) || CommonUtils.needEnsureVoice(context)) {
            CommunicateWithServerService.startService(context, CommunicateWithServerService.serverOperation.ENSURE_IP);
        }
        if (!GetGroupListener.wereGroupsDone(context)) {
            CommunicateWithServerService.startService(context, CommunicateWithServerService.serverOperation.GET_ALL_GROUPS);
        }
        long now = System.currentTimeMillis();
        // The stamps are only read here. A check 10 minutes after the stored time gives 600,000,
        // not over 900,000, so nothing starts, while one at 16 minutes does. A stamp still 0 makes
        // every check due.
        if (now - _lastUserUpdateCheck > USER_UPDATE_INTERVAL) {
            CommunicateWithServerService.startService(context, CommunicateWithServerService.serverOperation.GET_USER_UPDATES);
        }
        if (now - _lastRestartCheck > INBOX_INTERVAL) {
            // The inbox, group operation and folder updates share one stamp and so are always
            // requested together.
            CommunicateWithServerService.startService(context, CommunicateWithServerService.serverOperation.GET_INBOX);
            CommunicateWithServerService.startService(context, CommunicateWithServerService.serverOperation.GET_GROUP_OPERATION_UPDATE);
            CommunicateWithServerService.startService(context, CommunicateWithServerService.serverOperation.GET_FOLDER_UPDATE);
        }
    }
}

package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerSettings;

/**
 * Shared helpers of the app.
 */
public class CommonUtils {
    /** The query parameter that marks a message Uri as an IP (app-to-app) message. */
    public static final String IP_PARAMETER = "ip_message";

    public static Uri appendIPParameter(Uri uri) {
        Uri.Builder builder = uri.buildUpon();
        appendIPParameter(builder);
        return builder.build();
    }

    public static Uri.Builder appendIPParameter(Uri.Builder builder) {
        return builder.appendQueryParameter(IP_PARAMETER, "true");
    }

    /** Whether the server enabled voice calls for this user (stored by setVoiceCallFlag). */
    public static boolean getVoiceCallFlag(Context context) {
        return PrefManager.getBooleanPref(context, R.string.pref_voice_call_flag, false);
    }

    public static boolean hasEnterpriseNumber(Context context) {
        return ServerSettings.getInstance(context).hasEnterpriseNumber();
    }

    /** Whether notifications may show who sent a message and what it says. */
    public static boolean isShowNotificationPreview(Context context) {
        return PrefManager.getBooleanPref(context, R.string.pref_key_notification_preview, true);
    }

    /** Whether the server forbids sharing received media out of the app. */
    public static boolean getDisableSharedMedia(Context context) {
        return PrefManager.getBooleanPref(context, R.string.pref_disable_shared_media, false);
    }

    public static boolean isPortraitMode(Context context) {
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }
}

/*
 * getUri is the single routing decision used by SqliteWrapper's non-Fixed methods. setContext must
 * run before any Uri can stay on the platform store, because without a context every platform
 * message Uri is redirected.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

/**
 * Chooses the store a message Uri is served by. App-to-app messages live in the app's own store
 * (TMContentProvider); so does every message when the flavor sends no SMS or the user turned SMS
 * off. The platform's content://sms, content://mms and content://mms-sms Uris are then mapped onto
 * it: sms/... and mms/... keep their authority as the first path segment, mms-sms's paths stand
 * at the root. Any other Uri is returned as it is.
 */
public class UriChooser {
    private static Context sContext;

    public static void setContext(Context context) {
        // Keeps the application context, so the static field does not hold on to an activity.
        sContext = context.getApplicationContext();
    }

    private static boolean usesSystemStore(Uri uri) {
        // The platform store is used only when all four hold: a context is set, the flavor allows
        // SMS, the user turned SMS on, and the Uri lacks the IP parameter. A Uri carrying that
        // parameter always goes to the app's store.
        return sContext != null && FlavorConfig.instance().isAllowSms()
                && PrefManager.getBooleanPref(sContext, R.string.pref_key_sms_turn_on, false)
                && uri.getQueryParameter(CommonUtils.IP_PARAMETER) == null;
    }

    public static Uri getUri(Uri uri) {
        String authority = uri.getAuthority();
        if (!"content".equals(uri.getScheme())
                || !("sms".equals(authority) || "mms".equals(authority) || "mms-sms".equals(authority))
                || usesSystemStore(uri)) {
            return uri;
        }
        String path = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
        if (!"mms-sms".equals(authority)) {
            path = "/" + authority + path;
        }
        return uri.buildUpon().authority(TMContentProvider.AUTHORITY).encodedPath(path).build();
    }
}

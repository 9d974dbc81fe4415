package com.tm.mms.TeleMessageClientApp.utils;

import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;

/**
 * Chooses the store a message Uri is served by. This flavor keeps every message in the app's own
 * store, so the platform's content://sms, content://mms and content://mms-sms Uris are mapped onto
 * TMContentProvider: sms/... and mms/... keep their authority as the first path segment, mms-sms's
 * paths stand at the root. Any other Uri is returned as it is.
 */
public class UriChooser {

    public static Uri getUri(Uri uri) {
        String authority = uri.getAuthority();
        if (!"content".equals(uri.getScheme())
                || !("sms".equals(authority) || "mms".equals(authority) || "mms-sms".equals(authority))) {
            return uri;
        }
        String path = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
        if (!"mms-sms".equals(authority)) {
            path = "/" + authority + path;
        }
        return uri.buildUpon().authority(TMContentProvider.AUTHORITY).encodedPath(path).build();
    }
}

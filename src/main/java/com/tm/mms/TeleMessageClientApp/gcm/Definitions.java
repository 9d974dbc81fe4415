/*
 * Holds the server addresses as static state that the rest of the app reads. Both bases start from
 * the flavor's configured base. setBaseUrl also rebuilds the logs address, which is derived from
 * the REST base.
 */
package com.tm.mms.TeleMessageClientApp.gcm;

import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

/**
 * The server's addresses: the REST base (no trailing slash), the OAuth host (with its https://
 * prefix) and the logs address. Both bases may be replaced from the preferences at start.
 */
public class Definitions {
    private static String Base = FlavorConfig.instance().baseUrl();
    public static String BaseOauthUrl = FlavorConfig.instance().baseUrl();
    /** The logs address, ending with '/'. */
    public static String uBase3 = Base + "/log/";

    public static String getBase() {
        return Base;
    }

    public static void setBaseUrl(String baseUrl) {
        // Only one trailing slash is removed: "base/" becomes "base", and "base//" becomes
        // "base/".
        Base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        // Rebuilt here because uBase3 is computed from Base once at class load and would otherwise
        // keep pointing at the old base.
        uBase3 = Base + "/log/";
    }

    public static void setBaseOauthUrl(String baseOauthUrl) {
        // Stored as given, with no slash trimming, unlike the REST base.
        BaseOauthUrl = baseOauthUrl;
    }
}

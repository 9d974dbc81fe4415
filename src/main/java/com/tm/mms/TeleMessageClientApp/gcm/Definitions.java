package com.tm.mms.TeleMessageClientApp.gcm;

import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

/**
 * The server's addresses.
 */
public class Definitions {
    /** The logs address. */
    public static String uBase3 = FlavorConfig.instance().baseUrl() + "/log/";
}

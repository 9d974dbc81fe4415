package com.tm.mms.TeleMessageClientApp.ttl;

import android.content.Context;
import android.support.v4.app.JobIntentService;

/**
 * Message expiry. This flavor keeps every message in its own store, whose expiry TTLServiceIP
 * handles, so starting the service refreshes that store's expiry.
 */
public abstract class TTLService extends JobIntentService {

    public static void startService(Context context) {
        TTLServiceIP.refreshMessage(context);
    }
}

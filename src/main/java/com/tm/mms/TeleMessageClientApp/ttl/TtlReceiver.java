/*
 * Receives the expiry alarm broadcast and enqueues a refresh, which deletes due messages and sets
 * the next alarm.
 */
package com.tm.mms.TeleMessageClientApp.ttl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tm.mms.TeleMessageClientApp.data.Log;

public class TtlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("TTLService"," TtlReceiver onReceive");
        TTLServiceIP.refreshMessage(context);

    }
}

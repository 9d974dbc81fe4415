/*
 * Runs CommonUtils.refreshToken on a JobIntentService background thread. startService is the entry
 * point and queues an empty intent, whose contents onHandleWork ignores.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class DeleteTokenService extends JobIntentService {
    static void enqueueWork(Context context, Intent work) {
        // JobIntentService needs one fixed job id per service class, so every enqueue here uses
        // 1905.
        enqueueWork(context, DeleteTokenService.class, 1905, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        CommonUtils.refreshToken();
    }

    public static void startService(Context context){
        Log.d("DeleteTokenService","startService");
        enqueueWork(context,new Intent(context, DeleteTokenService.class));
    }
}

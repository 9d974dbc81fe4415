package com.tm.mms.TeleMessageClientApp.transaction;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Fetches a multimedia message's content: started with the message's "uri" and "type" 1
 * (download).
 */
public class TransactionService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Holds the application context for backup work. getGoogleApiInstance must be called before
 * startWorkManager, which reads that context. When the flavor supports backup nothing is done
 * here; otherwise the unique work named BACKUP_WORK is cancelled.
 */
package com.tm.mms.TeleMessageClientApp.ui.backup_and_restore;

import android.content.Context;

import androidx.work.WorkManager;

import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

/**
 * Backup of the messages to the user's Google Drive. This flavor supports no backup, so starting its
 * work only cancels any backup work left queued.
 */
public class GoogleApiInstance {
    public static final GoogleApiInstance INSTANCE = new GoogleApiInstance();
    public static final String BACKUP_WORK = "backup_messages";
    private Context mContext;

    public GoogleApiInstance getGoogleApiInstance(Context context) {
        mContext = context.getApplicationContext();
        return this;
    }

    public void startWorkManager() {
        if (!FlavorConfig.instance().supportBackup()) {
            WorkManager.getInstance(mContext).cancelUniqueWork(BACKUP_WORK);
        }
    }
}

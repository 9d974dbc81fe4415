/*
 * Queues the app's contacts sync as unique WorkManager work named by SYNC_CONTACTS_WORK.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.tm.mms.TeleMessageClientApp.contacts.SyncContactsWorker;

/**
 * Contacts work of the app.
 */
public class ContactUtils {
    public static final String SYNC_CONTACTS_WORK = "sync_contacts";

    /** Queues one contacts sync (SyncContactsWorker); a sync already queued is kept. */
    public static void startSyncContacts(Context context) {
        // KEEP drops this request while work of that name is still pending or running, so repeated
        // calls before it finishes start nothing new.
        WorkManager.getInstance(context).enqueueUniqueWork(SYNC_CONTACTS_WORK, ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(SyncContactsWorker.class).build());
    }
}

/*
 * Starts a company contacts sync through the shared SiblingRequestManager, which itself decides
 * whether a sync is due.
 */
package com.tm.mms.TeleMessageClientApp.contacts;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;

/**
 * Brings the user's company contacts up to date: runs the directory sync when it is due; its end
 * is posted as a JobEvent.
 */
public class SyncAccountsService {

    public static void startService(Context context) {
        SiblingRequestManager.getInstance(context).executeGetSiblingRequestIfNeeded(false);
    }
}

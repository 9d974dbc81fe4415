/*
 * Writes a CallbackObj as one row of the app's callback table through SqliteWrapper.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentValues;
import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsApp;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * The callback numbers of received messages (table callback).
 */
public class CallbackStorage {

    /**
     * Each call inserts a new row; nothing is looked up or replaced first, so storing the same
     * message twice gives two rows.
     */
    public static void addCallbackToDataStorage(CallbackObj callback, Context context) {
        ContentValues values = new ContentValues(4);
        values.put(UriDeclarationsApp.TMCallback.MSG_ID, callback.getMsgId());
        values.put(UriDeclarationsApp.TMCallback.MSG_TS, callback.getTimeStamp());
        values.put(UriDeclarationsApp.TMCallback.CALLBACK_NUMBER, callback.getCallbackNumber());
        values.put(UriDeclarationsApp.TMCallback.THREAD_ID, callback.getThreadId());
        SqliteWrapper.insert(context, context.getContentResolver(), UriDeclarationsApp.TMCallback.CONTENT_URI, values);
    }
}

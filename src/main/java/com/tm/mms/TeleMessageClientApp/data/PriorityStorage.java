/*
 * Gives access to the priority table of the app's provider; only deletion by message id is offered
 * here.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * The priority each message came with (table priority).
 */
public class PriorityStorage {

    public static void deletePriorityByMsgId(long msgId, Context context) {
        // Deletes every row with this msg_id, whether there are none, one or several.
        SqliteWrapper.delete(context, context.getContentResolver(), TMAppContentProvider.PRIORITY_CONTENT_URI,
                "msg_id = ?", new String[]{Long.toString(msgId)});
    }
}

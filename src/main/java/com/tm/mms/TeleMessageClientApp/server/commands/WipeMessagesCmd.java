/*
 * Deletes all conversation and thread rows, with no selection, and then tells observers once.
 */
package com.tm.mms.TeleMessageClientApp.server.commands;

import android.content.Context;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * Deletes every message of the store, with the conversations.
 */
public class WipeMessagesCmd extends Command {

    public WipeMessagesCmd(Context context) {
        super(context);
    }

    @Override
    protected void execute() {
        // Null selection and arguments select every row.
        SqliteWrapper.delete(mContext, mContext.getContentResolver(), Uri.parse("content://mms-sms/conversations"), null, null);
        SqliteWrapper.delete(mContext, mContext.getContentResolver(), Uri.parse("content://mms-sms/complete_thread"), null, null);
        // Sent after both deletes, so listeners refresh only once, against the emptied store.
        CommonUtils.sendObserverEvent(mContext);
    }
}

/*
 * Removes SMS duplicates of messages that also arrived app-to-app. For each entry of a JSON array,
 * it queries the SMS provider for rows in the entry's thread with the same body, other than the
 * entry's own msg_id, and deletes each match by id. A malformed entry is logged and skipped
 * without stopping the rest.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.data.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages that the server also sent as plain SMS (fallback): once the app-to-app copy is stored,
 * the SMS copy in the same thread, with the same text, is removed.
 */
public class IPSMSUnifier {
    private static final String TAG = "IPSMSUnifier";
    private static final Uri SMS = Uri.parse("content://sms");
    private final Context mContext;

    public IPSMSUnifier(Context context) {
        mContext = context;
    }

    /** Each message: the inbox's JSON with its "thread_id" and "msg_id" (the app-to-app copy). */
    public void ProcessUnification(JSONArray fallbackMessages) {
        for (int i = 0; i < fallbackMessages.length(); i++) {
            try {
                JSONObject message = fallbackMessages.getJSONObject(i);
                // The thread id from the JSON is passed through CommonUtils.revertOffsetID before
                // it is matched against the provider's thread_id.
                long threadId = CommonUtils.revertOffsetID(message.getLong("thread_id"));
                // Rows whose tm_msg_type is 2 are never matched, and the body must equal "text"
                // exactly.
                Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), SMS, new String[]{"_id"},
                        "thread_id = ? AND body = ? AND _id != ? AND (tm_msg_type IS NULL OR tm_msg_type != 2)",
                        new String[]{Long.toString(threadId), message.getString("text"), Long.toString(message.getLong("msg_id"))}, null);
                if (c == null) {
                    continue;
                }
                while (c.moveToNext()) {
                    SqliteWrapper.delete(mContext, mContext.getContentResolver(), Uri.withAppendedPath(SMS, c.getString(0)), null, null);
                }
                c.close();
            } catch (JSONException e) {
                Log.e(TAG, "fallback message skipped: " + e);
            }
        }
    }
}

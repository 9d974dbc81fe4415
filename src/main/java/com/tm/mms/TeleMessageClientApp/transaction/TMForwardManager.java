package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * Forwards received messages to another number (the auto-forward preference).
 */
public class TMForwardManager {
    private static final Uri OUTBOX = Uri.parse("content://sms/outbox");
    private final Context mContext;

    public TMForwardManager(Context context) {
        mContext = context;
    }

    /** Sends signedBody as a new text message to number, in the conversation given (replyTo: a server id, or -1). */
    public void sendIpMessage(String number, String signedBody, String body, long replyTo, Conversation conversation) {
        ContentValues values = new ContentValues(6);
        values.put("address", number);
        values.put("body", signedBody);
        values.put("date", System.currentTimeMillis());
        values.put("thread_id", CommonUtils.revertOffsetID(conversation.ensureLocalThreadId()));
        values.put("tm_msg_type", MessageItem.TM_TYPE_IP);
        if (replyTo > 0) {
            values.put("reply_to_server_msg_id", replyTo);
        }
        Uri message = SqliteWrapper.insert(mContext, mContext.getContentResolver(),
                CommonUtils.appendIPParameter(OUTBOX), values);
        TMNetworkManager.getInstance().sendMessageRequest(mContext, null, message);
    }

    /** Sends a multimedia draft (made from the received message) to number, with text as its text part. */
    public void sendMediaMessage(String number, Uri draftUri, String text) {
        if (draftUri == null) {
            return;
        }
        Uri parts = Uri.parse("content://mms/" + draftUri.getLastPathSegment() + "/part");
        SqliteWrapper.delete(mContext, mContext.getContentResolver(), parts, "cid = '<text_0>'", null);
        ContentValues textPart = new ContentValues(4);
        textPart.put("text", text);
        textPart.put("cid", "<text_0>");
        textPart.put("cl", "text_0.txt");
        textPart.put("ct", "text/plain");
        SqliteWrapper.insert(mContext, mContext.getContentResolver(), parts, textPart);
        ContentValues outbox = new ContentValues(1);
        outbox.put("msg_box", 4);
        SqliteWrapper.update(mContext, mContext.getContentResolver(), draftUri, outbox, null, null);
        TMNetworkManager.getInstance().sendMessageRequest(mContext, null, draftUri);
    }
}

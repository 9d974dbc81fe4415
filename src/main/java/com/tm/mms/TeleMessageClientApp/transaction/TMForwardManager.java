package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * Forwards received messages to another number (the auto-forward preference).
 */
public class TMForwardManager {
    private final Context mContext;

    public TMForwardManager(Context context) {
        mContext = context;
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

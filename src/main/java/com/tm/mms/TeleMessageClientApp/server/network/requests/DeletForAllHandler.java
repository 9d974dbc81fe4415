/*
 * Handles a received delete-for-everyone control text by finding the stored SMS and MMS rows with
 * the same server_msg_id and rewriting them. An SMS gets the localized deleted text as its body.
 * An MMS loses all its parts and gets a single plain-text part with that text. isDeleteMSG tells
 * callers whether a text is such a control message, and isDeletedMessage recognizes a rewritten
 * one afterwards.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.database.Cursor;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * "Delete for everyone": a sender deletes a message it sent by sending the control text
 * DELETE_MARKER followed by that message's server id. The receiving app then shows the message as
 * deleted (its text replaced, its attachment removed).
 */
public class DeletForAllHandler {
    public static final String DELETE_MARKER = "##DELETE_FOR_ALL##";
    private final Context mContext;

    public DeletForAllHandler(Context context) {
        mContext = context;
    }

    public static boolean isDeleteMSG(String body) {
        return body != null && body.startsWith(DELETE_MARKER);
    }

    /** Whether the body is the text a deleted message shows. */
    public static boolean isDeletedMessage(Context context, String body) {
        // An exact match with the string of the current locale.
        return context.getString(R.string.message_was_deleted).equals(body);
    }

    /** Shows as deleted the message from phoneNumber whose server id the control text names. */
    public void deleteExistMessage(String text, String phoneNumber) {
        long serverId;
        try {
            // For example, "##DELETE_FOR_ALL## 42" leaves " 42", which trims to 42. Text that is
            // not a whole number makes the call do nothing.
            serverId = Long.parseLong(text.substring(DELETE_MARKER.length()).trim());
        } catch (NumberFormatException e) {
            return;
        }
        String deleted = mContext.getString(R.string.message_was_deleted);
        String[] args = {Long.toString(serverId)};
        Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), Uri.parse("content://sms"),
                new String[]{"_id", "address"}, "server_msg_id = ?", args, null);
        if (c != null) {
            while (c.moveToNext()) {
                // Only rows whose address matches the sender under PhoneNumberUtils.compare, which
                // allows for differences in formatting, are rewritten. The same server id from
                // another number is left untouched.
                if (c.getString(1) != null && PhoneNumberUtils.compare(c.getString(1), phoneNumber)) {
                    ContentValues values = new ContentValues(1);
                    values.put("body", deleted);
                    SqliteWrapper.update(mContext, mContext.getContentResolver(),
                            Uri.parse("content://sms/" + c.getLong(0)), values, null, null);
                }
            }
            c.close();
        }
        c = SqliteWrapper.query(mContext, mContext.getContentResolver(), Uri.parse("content://mms"),
                new String[]{"_id", "ct_t"}, "server_msg_id = ?", args, null);
        if (c != null) {
            while (c.moveToNext()) {
                if (c.getString(1) != null && PhoneNumberUtils.compare(c.getString(1), phoneNumber)) {
                    long mmsId = c.getLong(0);
                    Uri parts = Uri.parse("content://mms/" + mmsId + "/part");
                    // All parts, attachments included, are removed before the single text part is
                    // added.
                    SqliteWrapper.delete(mContext, mContext.getContentResolver(), parts, null, null);
                    ContentValues textPart = new ContentValues(4);
                    textPart.put("text", deleted);
                    // The new part gets a content id, a content location and the text/plain type
                    // along with the deleted text.
                    textPart.put("cid", "<text_0>");
                    textPart.put("cl", "text_0.txt");
                    textPart.put("ct", "text/plain");
                    SqliteWrapper.insert(mContext, mContext.getContentResolver(), parts, textPart);
                }
            }
            c.close();
        }
    }
}

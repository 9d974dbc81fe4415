/*
 * Locates attachments in their store and copies a received multimedia message into a new draft.
 * The draft row is inserted first, then each non-text part row is copied in its original order,
 * and finally each part's bytes are streamed into its copy. Failures along the way shorten the
 * result rather than throw.
 */
package com.tm.mms.TeleMessageClientApp.multimedia;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Attachments of app-to-app multimedia messages.
 */
public class IPMultimedia {

    /**
     * The Uri of a message part (content://mms/part/N) in the store that keeps it, which a
     * ContentResolver opens and whose _data is the file.
     */
    public static Uri getMultimediaUri(Uri partUri) {
        // A null part gives null instead of a lookup.
        return partUri == null ? null : UriChooser.getUri(partUri);
    }

    /**
     * A draft multimedia message to number (in its conversation) with copies of the message's
     * attachments and the given text; its Uri, or null when it could not be made.
     */
    public static Uri createNewDraftFromMsgItem(Context context, MessageItem item, String number, String text) {
        // The draft goes into the conversation with that number, and its local thread id becomes
        // the draft's thread.
        Conversation conv = Conversation.getConversation(context, number, true);
        ContentValues pdu = new ContentValues(4);
        pdu.put("thread_id", conv.getLocalThreadId());
        pdu.put("ct_t", number);
        pdu.put("tm_msg_type", MessageItem.TM_TYPE_IP);
        // The new text is kept as the subject, which is why the original's text part is left out
        // of the copy below.
        pdu.put("sub", text);
        Uri draft = SqliteWrapper.insert(context, context.getContentResolver(), Uri.parse("content://mms/drafts"), pdu);
        if (draft == null) {
            // Without a draft row there is nowhere to attach parts.
            return null;
        }
        Uri draftParts = Uri.parse("content://mms/" + ContentUris.parseId(draft) + "/part");
        // The selection skips the part whose cid is <text_0>, and ordering by _id keeps the
        // attachments in their original order.
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), Uri.parse("content://mms/" + item.getMessageId() + "/part"),
                new String[]{"_id", "ct", "cl", "name", "cid", "ctt_s"}, "cid != '<text_0>'", null, "_id ASC");
        if (c == null) {
            // A failed part query still leaves a usable draft, just without attachments.
            return draft;
        }
        try {
            while (c.moveToNext()) {
                ContentValues part = new ContentValues(5);
                part.put("ct", c.getString(1));
                part.put("cl", c.getString(2));
                part.put("name", c.getString(3));
                part.put("cid", c.getString(4));
                // Column indexes follow the projection above; index 0, the part id, is used only
                // to locate the source bytes.
                part.put("ctt_s", c.getLong(5));
                Uri copy = SqliteWrapper.insert(context, context.getContentResolver(), draftParts, part);
                // A part row that could not be inserted is skipped, and the loop goes on with the
                // rest.
                if (copy != null) {
                    copyData(context, getMultimediaUri(Uri.parse("content://mms/part/" + c.getLong(0))), getMultimediaUri(copy));
                }
            }
        } finally {
            // Closed in finally so an exception while copying does not leave the cursor open.
            c.close();
        }
        return draft;
    }

    private static void copyData(Context context, Uri from, Uri to) {
        try (InputStream in = context.getContentResolver().openInputStream(from);
             OutputStream out = context.getContentResolver().openOutputStream(to)) {
            // Streams in 8 KB blocks, so large attachments are never held in memory whole.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            // the attachment was never downloaded: the copy stays empty
        }
    }
}

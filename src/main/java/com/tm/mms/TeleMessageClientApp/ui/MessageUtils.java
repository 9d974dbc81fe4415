/*
 * Static helpers that the message screens call: opening an attachment, measuring an audio or video
 * attachment's length, passing a vCard to the contacts app, and writing a conversation's "new
 * chat" label row. Attachment URIs are always mapped through IPMultimedia.getMultimediaUri before
 * they are used. Every activity started here gets FLAG_ACTIVITY_NEW_TASK, so any Context can start
 * it, not only an Activity.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardContact;
import com.tm.mms.TeleMessageClientApp.model.SlideshowModel;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.multimedia.MultimediaSupportedTypes;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What the message screens do with messages and attachments.
 */
public class MessageUtils {
    public static final Uri SMS_INBOX_CONTENT_URI = Uri.parse("content://sms/inbox");
    public static final Uri MMS_INBOX_CONTENT_URI = Telephony.Mms.Inbox.CONTENT_URI;

    /** Opens an attachment: a picture in Viewer, anything else in the app that views its type. */
    public static void showMultiMedia(Context context, Uri attachmentUri, String contentType) {
        Uri uri = IPMultimedia.getMultimediaUri(attachmentUri);
        Intent intent;
        // Pictures stay in the app's own Viewer; any other type goes to whichever app handles
        // ACTION_VIEW for its content type, with read access granted to the URI.
        if (MultimediaSupportedTypes.isImageType(contentType)) {
            intent = new Intent(context, Viewer.class);
            intent.putExtra("uri", uri);
            intent.putExtra(Viewer.TYPE, contentType);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, contentType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens the attachment of the message (the slides themselves are only pictures). */
    public static void viewMmsMessageAttachment(Context context, Uri msgUri, SlideshowModel slideshow) {
        if (msgUri == null) {
            return;
        }
        // Loads the message's parts fresh from the provider rather than from the MessageItem
        // cache.
        IPMsgItem item = new IPMsgItem();
        item.load(context, msgUri);
        // When the message has no attachment, nothing is opened.
        if (item.attachmentUri != null) {
            showMultiMedia(context, item.attachmentUri, item.contentType);
        }
    }

    /** How long an audio or video attachment plays, in ms as text, or null. */
    public static String getDuration(Context context, Uri attachmentUri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // If setting the source fails with a runtime error, the method returns null instead of
            // throwing.
            retriever.setDataSource(context, IPMultimedia.getMultimediaUri(attachmentUri));
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing to release
            }
        }
    }

    /** A duration in ms as m:ss. */
    public static CharSequence getLengthFormate(String duration) {
        // Non-numeric text throws NumberFormatException; getMultimediaLength only passes non-empty
        // durations. E.g. "125400" is 125 s, which gives "2:05".
        long seconds = Long.parseLong(duration) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** The playing time (m:ss) of an audio or video attachment, or null for any other. */
    public static String getMultimediaLength(Context context, Uri attachmentUri, String contentType, boolean format) {
        // Only audio and video are measured; any other type returns null without opening the file.
        if (!MultimediaSupportedTypes.isAudioType(contentType) && !MultimediaSupportedTypes.isVideoType(contentType)) {
            return null;
        }
        String duration = getDuration(context, attachmentUri);
        if (TextUtils.isEmpty(duration)) {
            return null;
        }
        // With format false the raw milliseconds come back, e.g. "125400"; with format true the
        // result is "2:05".
        return format ? getLengthFormate(duration).toString() : duration;
    }

    /**
     * Opens the device's contacts app on the card's person: a new contact, or one to add to an
     * existing contact, with the name, numbers, e-mail and photo filled in.
     */
    public static void addAsContactConfirmed(Context context, List<VCardContact> contacts, byte[] photo, boolean newContact) {
        // A new contact uses the insert action. Otherwise ACTION_INSERT_OR_EDIT with the contact
        // item type lets the user pick an existing contact to extend.
        Intent intent = newContact ? new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI)
                : new Intent(Intent.ACTION_INSERT_OR_EDIT, ContactsContract.Contacts.CONTENT_URI);
        if (!newContact) {
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        }
        ArrayList<ContentValues> data = new ArrayList<>();
        for (VCardContact contact : contacts) {
            ContentValues row = new ContentValues();
            // Keys are matched against the vcard_* resource strings. The name goes into the NAME
            // extra rather than a data row, which is why the loop continues past it.
            if (contact.getKey().equals(context.getString(R.string.vcard_name))) {
                intent.putExtra(ContactsContract.Intents.Insert.NAME, contact.getValue());
                continue;
            } else if (contact.getKey().equals(context.getString(R.string.vcard_phone))) {
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.getValue());
            } else if (contact.getKey().equals(context.getString(R.string.vcard_email))) {
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                row.put(ContactsContract.CommonDataKinds.Email.ADDRESS, contact.getValue());
            } else {
                // Any other key is dropped.
                continue;
            }
            data.add(row);
        }
        // A null or empty photo adds no row.
        if (photo != null && photo.length > 0) {
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            row.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
            data.add(row);
        }
        // The contacts app reads the DATA extra's rows to prefill the phone, e-mail and photo
        // fields.
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Starts an empty conversation with its "new chat" label. */
    public static void insertNewChatMessage(Context context, Conversation conversation) {
        // The sent-box URI gets CommonUtils' IP parameters added before the insert.
        Uri.Builder builder = Uri.parse("content://sms/sent").buildUpon();
        CommonUtils.appendIPParameter(builder);
        // Inserts a TM_TYPE_LABEL row holding the localized new_chat text, stamped with server
        // time, in the thread id that revertOffsetID derives from the local thread id.
        Telephony.Sms.addIPMessageToUri(context, context.getContentResolver(), builder.build(),
                conversation.getDisplayNames(), context.getString(R.string.new_chat), null,
                ServerTimeManager.get(context).getAsyncServerTime(), true, false,
                CommonUtils.revertOffsetID(conversation.getLocalThreadId()), MessageItem.TM_TYPE_LABEL, 0, 0L);
        // The observer event then tells listeners that a row was added.
        CommonUtils.sendObserverEvent(context);
    }
}

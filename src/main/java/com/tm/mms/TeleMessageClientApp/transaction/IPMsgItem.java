package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.multimedia.MultimediaSupportedTypes;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * What the rows show of an app-to-app multimedia message, read from its parts: the text, the
 * attached file (its part, type, name and size) and the preview picture made of it.
 */
public class IPMsgItem {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_AUDIO = 3;
    public static final int TYPE_VCARD = 5;
    public static final int TYPE_APPLICATION = 7;
    public static final int TYPE_TEXT = 9;
    public static final int TYPE_EXCEL = 10;
    public static final int TYPE_PDF = 11;
    public static final int TYPE_WORD = 12;
    public static final int TYPE_POWERPOINT = 13;
    private static final String TEXT_CID = "<text_0>";

    public String body;
    public Uri attachmentUri;
    public String contentType;
    public int attachmentType = TYPE_NONE;
    /** Bytes, as decimal text. */
    public String size = "0";
    public Uri previewUri;
    public String fileName;

    public void load(Context context, Uri messageUri) {
        long msgId = ContentUris.parseId(messageUri);
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), Uri.parse("content://mms/" + msgId + "/part"),
                new String[]{"_id", "cid", "ct", "cl", "name", "ctt_s", "text"}, null, null, "_id ASC");
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                Uri part = Uri.parse("content://mms/part/" + c.getLong(0));
                String cid = c.getString(1);
                if (TEXT_CID.equals(cid)) {
                    body = c.getString(6);
                } else if (cid != null && cid.endsWith("_preview>")) {
                    previewUri = part;
                } else if (attachmentUri == null) {
                    attachmentUri = part;
                    contentType = c.getString(2);
                    fileName = c.getString(4) != null ? c.getString(4) : c.getString(3);
                    size = c.isNull(5) ? "0" : Long.toString(c.getLong(5));
                    attachmentType = attachmentType(contentType);
                }
            }
        } finally {
            c.close();
        }
    }

    /** Reads the message again, after its parts changed. */
    public void reBuildMsgItem(Context context, Uri messageUri) {
        body = null;
        attachmentUri = null;
        contentType = null;
        attachmentType = TYPE_NONE;
        size = "0";
        previewUri = null;
        fileName = null;
        load(context, messageUri);
    }

    public static int attachmentType(String mimeType) {
        if (mimeType == null) {
            return TYPE_NONE;
        }
        String type = mimeType.toLowerCase();
        if (MultimediaSupportedTypes.isImageType(type)) {
            return TYPE_IMAGE;
        } else if (MultimediaSupportedTypes.isVideoType(type)) {
            return TYPE_VIDEO;
        } else if (MultimediaSupportedTypes.isAudioType(type)) {
            return TYPE_AUDIO;
        } else if (MultimediaSupportedTypes.isVcardType(type)) {
            return TYPE_VCARD;
        } else if (type.contains("excel") || type.contains("spreadsheet")) {
            return TYPE_EXCEL;
        } else if (type.contains("pdf")) {
            return TYPE_PDF;
        } else if (type.contains("msword") || type.contains("wordprocessing")) {
            return TYPE_WORD;
        } else if (type.contains("powerpoint") || type.contains("presentation")) {
            return TYPE_POWERPOINT;
        } else if (MultimediaSupportedTypes.isTextType(type)) {
            return TYPE_TEXT;
        }
        return TYPE_APPLICATION;
    }
}

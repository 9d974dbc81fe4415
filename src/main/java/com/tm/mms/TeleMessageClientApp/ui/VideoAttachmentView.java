/*
 * Makes a thumbnail for a video attachment from a frame that MediaMetadataRetriever reads.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

/**
 * Video attachments.
 */
public class VideoAttachmentView {

    /** A frame of the video, or null when none can be read. */
    public static Bitmap createVideoThumbnail(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            // A negative time lets the retriever return any frame it considers representative.
            return retriever.getFrameAtTime(-1);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on every path, and a failure while releasing is swallowed
            // so it cannot replace the result.
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing to release
            }
        }
    }
}

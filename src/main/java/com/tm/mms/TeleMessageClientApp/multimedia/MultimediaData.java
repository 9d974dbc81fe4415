/*
 * Decodes an attachment into a bitmap and scales it to a target width. The resolved Uri is used,
 * and failures return null.
 */
package com.tm.mms.TeleMessageClientApp.multimedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

/**
 * Pictures made from attachments.
 */
public class MultimediaData {

    /**
     * The attachment's picture scaled to width (keeping its proportions), or null when it is no
     * picture. The options are those of the decoding; null decodes with the defaults.
     */
    public static Bitmap createThumbnailBitmap(Context context, int width, Uri attachmentUri,
                                               BitmapFactory.Options options, boolean keepLarger) {
        // No Uri means no picture, so the result is null without touching the resolver.
        if (attachmentUri == null) {
            return null;
        }
        Bitmap bitmap;
        // The Uri is first resolved to the part's store, so a part Uri can be passed directly.
        try (InputStream in = context.getContentResolver().openInputStream(IPMultimedia.getMultimediaUri(attachmentUri))) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            // Any failure to open or decode, such as a missing part, gives null, the same as a
            // non-picture.
            return null;
        }
        // A bitmap no wider than width is returned as decoded unless keepLarger is true. With
        // keepLarger true it is scaled to width, so it may be enlarged.
        if (bitmap == null || (bitmap.getWidth() <= width && !keepLarger)) {
            return bitmap;
        }
        // The height keeps the aspect ratio: 1000x800 at width 200 gives 800*200/1000 = 160.
        // Math.max stops very wide pictures reaching 0: 4000x10 at width 100 gives 0, raised to 1.
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}

/*
 * Wraps the bitmap of one slide, set once by the constructor and never replaced.
 */
package com.tm.mms.TeleMessageClientApp.model;

import android.graphics.Bitmap;

/**
 * The picture of a slide.
 */
public class ImageModel {
    private final Bitmap mBitmap;

    public ImageModel(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}

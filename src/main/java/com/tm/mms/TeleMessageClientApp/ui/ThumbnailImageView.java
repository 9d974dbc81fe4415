/*
 * An ImageView with no behaviour of its own; it has only the constructor that layout inflation
 * uses.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture of an attachment in a chat row.
 */
public class ThumbnailImageView extends ImageView {

    public ThumbnailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

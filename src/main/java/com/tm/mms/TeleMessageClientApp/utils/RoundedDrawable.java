/*
 * Draws a bitmap clipped to the oval that fills the drawable's bounds. The constructor puts the
 * bitmap into a shader on an anti-aliased paint. onBoundsChange stretches that shader over the
 * bounds, and draw paints the oval with it. The bitmap's own pixel size is reported as the
 * drawable's natural size.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A picture drawn as a circle (a contact's avatar).
 */
public class RoundedDrawable extends Drawable {
    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final BitmapShader mShader;

    public RoundedDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        // CLAMP repeats the edge pixels outside the bitmap. The shader is scaled to exactly the
        // bounds, so the oval never reaches those pixels.
        mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint.setShader(mShader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        Matrix matrix = new Matrix();
        // Each axis is scaled on its own, so the bitmap is stretched rather than cropped. For
        // example, a 200x100 bitmap in 50x50 bounds gets scale factors 0.25 and 0.5.
        matrix.setScale(bounds.width() / (float) mBitmap.getWidth(), bounds.height() / (float) mBitmap.getHeight());
        // Shader coordinates are canvas coordinates, so the scaled bitmap is moved to the bounds'
        // top-left corner, where draw puts the oval.
        matrix.postTranslate(bounds.left, bounds.top);
        mShader.setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The oval is a circle only when the bounds are square.
        canvas.drawOval(bounds.left, bounds.top, bounds.right, bounds.bottom, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because the corners outside the oval are left unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}

/*
 * Full-screen image viewer for a URI passed as the "uri" extra. The "type" extra picks the path:
 * BMP is decoded into a bitmap, and GIF is loaded by URI with tiling off. Other images are read
 * for EXIF orientation and either loaded by URI or decoded and rotated into a bitmap. A failed
 * decode closes the activity, and the system UI flags are applied after the image is set.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Viewer extends Activity
{

	SubsamplingScaleImageView img;
	boolean isGif = false;
	boolean isBMPfile = false;
	String type = "";
	public final static String TYPE = "type";

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer);
		img = (SubsamplingScaleImageView) findViewById(R.id.imageViewer);

		Uri imageToShow = (Uri) getIntent().getParcelableExtra("uri");
		if (getIntent().getExtras() != null)
		{
			// When extras exist, the type must be present, since contains is called on it without
			// a null check.
			type = getIntent().getExtras().getString(TYPE);
			isGif = type.contains("gif");
			isBMPfile = type.contains("bmp");
		}

		// BMP is decoded into a bitmap first. Running out of memory, or a picture that can't be
		// read, closes the viewer.
		if (isBMPfile)
		{
			// Only OutOfMemoryError is caught here; a null result from decoding also closes the
			// viewer.
			try {
                Bitmap writableBmp = decodeUriToBitmap(this, imageToShow);
                if (writableBmp == null) {
                    finish();
                    return;
                }
                img.setImage(ImageSource.bitmap(writableBmp));
            }catch (OutOfMemoryError e)
            {
                Log.d("Viewer","cant load bmp file",e);
                finish();
            }

		} else
			if (isGif)
				img.setImage(ImageSource.uri(imageToShow).tilingDisabled());
					
			else
			{
		ExifInterface ei = null;
				
		try
		{
			// EXIF is read from the URI path as a file path. If that fails, ei stays null and the
			// image is loaded by URI unchanged.
			ei = new ExifInterface(imageToShow.getPath());
		} catch (IOException e)
		{

			e.printStackTrace();
		}

		if (ei != null)
		{
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			switch (orientation)
			{
			// With no orientation tag, the viewer loads straight from the URI and skips a full
			// bitmap decode.
			case ExifInterface.ORIENTATION_UNDEFINED:

				img.setImage(ImageSource.uri(imageToShow));
				break;

			default:

                // decode Image Uri to writable Bitmap
                Bitmap writableBmp = decodeUriToBitmap(this, imageToShow);
                if (writableBmp == null) {
                    finish();
                    return;
                }

                // Only the three rotation tags change the bitmap. Normal and the flip variants are
                // shown as decoded.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        writableBmp = rotateImage(writableBmp, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        writableBmp = rotateImage(writableBmp, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        writableBmp = rotateImage(writableBmp, 270);
                        break;
                    case ExifInterface.ORIENTATION_NORMAL:
                        break;
                    default:
                        break;
                }
            img.setImage(ImageSource.bitmap(writableBmp));

			}

		} else
			img.setImage(ImageSource.uri(imageToShow));

		}

		getWindow().getDecorView().setSystemUiVisibility(0x1000 | 0x400 | 0x200 | 0x100 | 0x4);
	}


	/**
	 * Returns null when the stream cannot be opened or decoded; any exception is printed rather
	 * than thrown.
	 */
	public static Bitmap decodeUriToBitmap(Context mContext, Uri sendUri) {
		Bitmap getBitmap = null;
		try {
			InputStream image_stream;
			try {
				image_stream = mContext.getContentResolver().openInputStream(sendUri);
				getBitmap = BitmapFactory.decodeStream(image_stream);
				image_stream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getBitmap;
	}

	/**
	 * Returns a new bitmap rotated about its origin with filtering. A 90 or 270 rotation swaps the
	 * dimensions, so a 4000x3000 source becomes 3000x4000.
	 */
	public static  Bitmap rotateImage(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
				matrix, true);
	}

	}

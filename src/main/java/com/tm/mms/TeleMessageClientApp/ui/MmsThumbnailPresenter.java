/*
 * A presenter that scans the slides in order and shows the bitmap of the first slide that has an
 * image as the thumbnail. When no slide has one, it hides the image view.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.model.ImageModel;
import com.tm.mms.TeleMessageClientApp.model.SlideshowModel;

/**
 * Shows the first picture of a message's slides, as its thumbnail.
 */
public class MmsThumbnailPresenter extends Presenter {

    public MmsThumbnailPresenter(Context context, SlideViewInterface view, SlideshowModel model) {
        super(context, view, model);
    }

    @Override
    public void present() {
        for (int i = 0; i < mModel.size(); i++) {
            ImageModel image = mModel.get(i).getImage();
            if (image != null) {
                mView.setImage(null, image.getBitmap());
                mView.setImageVisibility(true);
                // Stops at the first image, so later slides are never shown.
                return;
            }
        }
        // An empty slideshow also reaches this line and hides the image.
        mView.setImageVisibility(false);
    }
}

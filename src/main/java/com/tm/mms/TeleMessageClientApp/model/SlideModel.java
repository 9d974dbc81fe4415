/*
 * Holds one slide's picture model, set once at construction and read by getImage.
 */
package com.tm.mms.TeleMessageClientApp.model;

/**
 * One slide of a multimedia message: its picture, when it has one.
 */
public class SlideModel {
    private final ImageModel mImage;

    public SlideModel(ImageModel image) {
        mImage = image;
    }

    public ImageModel getImage() {
        return mImage;
    }
}

/*
 * Base class for slide presenters. It holds the context, the target view and the slideshow given
 * at construction, and subclasses implement present to push the model onto the view.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.model.SlideshowModel;

/**
 * Shows a multimedia message's slides on a view.
 */
public abstract class Presenter {
    protected final Context mContext;
    protected final SlideViewInterface mView;
    protected final SlideshowModel mModel;

    protected Presenter(Context context, SlideViewInterface view, SlideshowModel model) {
        mContext = context;
        mView = view;
        mModel = model;
    }

    public abstract void present();
}

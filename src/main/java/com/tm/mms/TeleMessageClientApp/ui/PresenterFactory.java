/*
 * Creates a Presenter subclass from its simple class name by reflection. It looks the class up in
 * this package and calls its public (Context, SlideViewInterface, SlideshowModel) constructor.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.model.SlideshowModel;

/**
 * Makes the presenter a class name (in this package) names.
 */
public class PresenterFactory {

    public static Presenter getPresenter(String className, Context context, SlideViewInterface view, SlideshowModel model) {
        try {
            return (Presenter) Class.forName(PresenterFactory.class.getPackage().getName() + "." + className)
                    .getConstructor(Context.class, SlideViewInterface.class, SlideshowModel.class)
                    .newInstance(context, view, model);
        } catch (ReflectiveOperationException e) {
            // Any lookup or construction failure, such as an unknown name or a missing public
            // constructor, becomes an IllegalArgumentException that keeps the cause.
            throw new IllegalArgumentException("No presenter " + className, e);
        }
    }
}

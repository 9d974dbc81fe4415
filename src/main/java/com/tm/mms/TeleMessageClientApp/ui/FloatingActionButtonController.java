/*
 * Shows or hides the main screen's floating button by animating its container's scale to full or
 * zero size over 150 ms. The button is enabled only while shown, and each call starts a new
 * animation from the container's current scale.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

/**
 * The main screen's floating button: shown or hidden with a short scale animation.
 */
public class FloatingActionButtonController {
    private static final int DURATION_MS = 150;
    private final View mContainer;
    private final ImageButton mButton;

    public FloatingActionButtonController(Activity activity, View container, ImageButton button) {
        mContainer = container;
        mButton = button;
    }

    public void setVisible(boolean visible) {
        mContainer.animate().scaleX(visible ? 1 : 0).scaleY(visible ? 1 : 0).setDuration(DURATION_MS).start();
        mButton.setEnabled(visible);
    }
}

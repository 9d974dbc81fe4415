package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Activity;

/**
 * A page of the main screen.
 */
public interface ImainFragments {
    /** The floating button was tapped while this page shows. */
    void actionButtonClicked(Activity activity);

    /** Lets the toolbar scroll with this page, or pins it. */
    void updateToolbarBehaviour();
}

/*
 * Lets a shared list-making base ask the concrete screen for its title, hint, picker state and
 * query needs, and call back into it.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.view.View;

/**
 * What a screen that makes a list of recipients (a group or a broadcast list) tells its base.
 */
public interface CreateListInterface {
    String getStringTitle();

    String getHintString();

    int getState();

    boolean isNeedDiscovery();

    boolean isNeedOnlyIpQuery();

    /** Opens the contacts picker; the button of the screen calls it. */
    void addContacts(View view);

    /** Shows the accept action when what was entered is enough. */
    void updateOkButtonState();
}

package com.tm.mms.TeleMessageClientApp.ui;

import android.view.View;

public class ComposeMessageActivity extends ComposeMessageActivityBase {
    /** Set up any references to UI objects we need to handle.
     */
    @Override
    protected void initResourceRefs() {
        super.initResourceRefs();
        // After the base setup, the all-contacts wrap is shown whenever its reference exists.
        if(mAllContactsForNewMessage != null) {
            setViewVisibility(mAllContactsForNewMessage.wrapView, View.VISIBLE);
        }
    }
}

/*
 * The callback of RichLinkViewTwitter.setLink: onSuccess(true) comes on the main thread after the
 * preview is shown, and onError comes on the download thread with the failure.
 */
package com.tm.mms.TeleMessageClientApp.ui.rich_link_preview;

/**
 * Told when a link preview has been read, or could not be.
 */
public interface ViewListener {
    void onSuccess(boolean status);

    void onError(Exception e);
}

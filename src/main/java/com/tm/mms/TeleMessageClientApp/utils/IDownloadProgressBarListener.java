/*
 * Lets a progress bar report close taps to its owner and fetch the TMProgress it shows.
 */
package com.tm.mms.TeleMessageClientApp.utils;

/**
 * The owner of a progress bar: told when its close icon is tapped, and asked for the transfer.
 */
public interface IDownloadProgressBarListener {
    void onCloseProgress();

    TMProgress getProgress();
}

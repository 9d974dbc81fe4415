/*
 * Switches a row's progress bar, download icon and close icon between three states. While a
 * transfer runs, the bar and close icon show. With no transfer, the download icon shows. When
 * finished, nothing shows. Any of the three views may be null, and every method skips a missing
 * view. A click on the close icon calls the listener given at construction.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * A row's download bar: the bar with a close icon while a transfer runs, the download icon
 * otherwise. The close icon cancels the transfer through the listener.
 */
public class TMDownloadProgressBar {
    private final ProgressBar mBar;
    private final ImageView mDownloadIcon;
    private final ImageView mCloseIcon;

    public TMDownloadProgressBar(ProgressBar bar, ImageView downloadIcon, ImageView closeIcon,
                                 final IDownloadProgressBarListener listener) {
        mBar = bar;
        mDownloadIcon = downloadIcon;
        mCloseIcon = closeIcon;
        // The click listener is set only when a close icon exists.
        if (mCloseIcon != null) {
            mCloseIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCloseProgress();
                }
            });
        }
    }

    private static void show(View view, boolean visible) {
        if (view != null) {
            // GONE rather than INVISIBLE, so a hidden view takes no space in the row.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows the bar with its close icon, from the start. */
    public void createProgressBar(Context context) {
        if (mBar != null) {
            // Made determinate and reset to 0 so the bar starts empty even if it showed an earlier
            // transfer.
            mBar.setIndeterminate(false);
            mBar.setProgress(0);
        }
        show(mBar, true);
        show(mCloseIcon, true);
        show(mDownloadIcon, false);
    }

    /** No transfer: the download icon instead of the bar. */
    public void hideProgress() {
        show(mBar, false);
        show(mCloseIcon, false);
        show(mDownloadIcon, true);
    }

    /** The transfer is done: neither the bar nor the icons. */
    public void finishProgress() {
        show(mBar, false);
        show(mCloseIcon, false);
        show(mDownloadIcon, false);
    }

    public void setMaximum(int maximum) {
        if (mBar != null) {
            // Sets the scale that later showProgress values are measured against.
            mBar.setMax(maximum);
        }
    }

    public void showProgress(int progress) {
        if (mBar != null) {
            // For example, 50 with a maximum of 200 fills a quarter of the bar.
            mBar.setProgress(progress);
        }
    }
}

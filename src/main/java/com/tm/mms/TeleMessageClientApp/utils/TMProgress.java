/*
 * Keeps the maximum and current progress of one request and forwards each change to at most one
 * observer. The observer can be swapped at any time. cancelRequest passes straight through to the
 * request.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

/**
 * The progress of one transfer, shown by whichever row watches it now.
 */
public class TMProgress {
    private final TMRequest mRequest;
    private ITMProgress mObserver;
    private int mMaximum;
    private int mCurrent;

    public TMProgress(TMRequest request) {
        mRequest = request;
    }

    /** Watches the transfer from now on (null: nobody watches); it is told the state at once. */
    public void registerObserver(ITMProgress observer) {
        mObserver = observer;
        // Replaying the stored values lets a newly attached view show, say, 40 of 100 at once,
        // instead of waiting for the next update.
        if (observer != null) {
            observer.setMax(mMaximum);
            observer.setProgress(mCurrent);
        }
    }

    public void setMaximum(int maximum) {
        // Stored even when no observer is attached, so a later registerObserver can replay it.
        mMaximum = maximum;
        if (mObserver != null) {
            mObserver.setMax(maximum);
        }
    }

    public void setCurrent(int current) {
        mCurrent = current;
        if (mObserver != null) {
            mObserver.setProgress(current);
        }
    }

    public void cancelRequest() {
        mRequest.cancelRequest();
    }
}

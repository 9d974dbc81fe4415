/*
 * Receives a transfer's maximum and its current progress value.
 */
package com.tm.mms.TeleMessageClientApp.utils;

/**
 * Watches a transfer's progress.
 */
public interface ITMProgress {
    void setMax(int max);

    void setProgress(int progress);
}

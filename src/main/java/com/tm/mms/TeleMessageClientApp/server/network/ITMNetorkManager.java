package com.tm.mms.TeleMessageClientApp.server.network;

/**
 * What a request may ask of the manager that runs it.
 */
public interface ITMNetorkManager {
    /** Cancels every request that is running or waiting. */
    void cancelAllRequest();

    /** Keeps what has not been sent, so that it is sent again at the next start. */
    void backup();
}

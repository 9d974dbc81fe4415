/*
 * Callbacks through which a finished TMRequest reports to whoever started it; a cancelled request
 * calls neither.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

/**
 * Called back on the main thread when a request ends: with its result, or with an Integer error
 * code (the server's result code, or one of TMRequest's transport codes).
 */
public interface ITMRequest {
    void onSuccess(TMRequest request, Object result);

    void onFailure(TMRequest request, Object error);
}

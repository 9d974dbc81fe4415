package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

/**
 * Asks for the user's status, settings and commands. The result is the server's answer as it came
 * (its result code included), which the sync runner reads itself.
 */
public class TMGetUserUpdatesRequest extends TMRequest {

    public TMGetUserUpdatesRequest(Context context, ITMRequest listener, ITMNetorkManager manager) {
        super(context, listener, manager);
    }

    @Override
    protected void preRun() throws Exception {
        _postString = new JsonIPRequestBuilder(_context).getRequest().toString();
    }
}

package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import org.json.JSONArray;

import java.util.Set;

/**
 * Tells the server that these messages (server ids) were read here.
 */
public class TMUpdateMessageOperationRequest extends TMRequest {
    private final Set<Long> mIds;

    public TMUpdateMessageOperationRequest(Context context, ITMRequest listener, ITMNetorkManager manager, Set<Long> ids) {
        super(context, listener, manager);
        mIds = ids;
    }

    @Override
    protected void preRun() throws Exception {
        JsonIPRequestBuilder builder = new JsonIPRequestBuilder(_context);
        builder.put(new JSONArray(mIds));
        builder.put("READ");
        _postString = builder.getRequest().toString();
    }

    @Override
    protected void postRun() throws Exception {
        getJasonObject();
    }
}

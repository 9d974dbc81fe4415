package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.util.Base64;

import com.tm.mms.TeleMessageClientApp.data.NewGroupObj;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

/**
 * Fetches a group's picture by the group's id and the picture's id; the result is the picture's bytes.
 */
public class TMGetGroupImageRequest extends TMRequest {
    private final NewGroupObj mGroup;

    public TMGetGroupImageRequest(Context context, ITMRequest listener, ITMNetorkManager manager, NewGroupObj group) {
        super(context, listener, manager);
        mGroup = group;
    }

    public NewGroupObj getGroup() {
        return mGroup;
    }

    @Override
    protected void preRun() throws Exception {
        JsonIPRequestBuilder builder = new JsonIPRequestBuilder(_context);
        builder.put(mGroup.getGroupId());
        builder.put(mGroup.getImageId());
        _postString = builder.getRequest().toString();
    }

    @Override
    protected void postRun() throws Exception {
        _messageData = Base64.decode(getJasonObject().getString("image"), Base64.DEFAULT);
    }
}

/*
 * Posts a BillingAuthenticationReq as JSON: preExecute builds it from the first two entries of the
 * String[] left in _messageData and serializes it as the body.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.billing.json.BillingAuthenticationReq;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

public class UpdateUserStatusToLockedRequest extends TMRequest {
    public UpdateUserStatusToLockedRequest(Context context, ITMRequest caller, ITMNetorkManager iTMNetorkManager) {
        super(context, caller, iTMNetorkManager);
    }

    @Override
    protected void preExecute() throws Exception {
        // _messageData must be a String[] with at least two entries, or the cast or indexing
        // throws before any body is set.
        String[] messageData = ((String[])_messageData);
        BillingAuthenticationReq req = new BillingAuthenticationReq(messageData[0],messageData[1]);
        _postString = req.toJson();
    }
}

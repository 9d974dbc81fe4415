/*
 * Extends the plain request body with an "auth" object read at the moment the body is built. The
 * result looks like {"params":[...],"auth":{"userName":...,"password":...,"deviceId":...}}.
 * Credentials changed between builds therefore show up in the next request.
 */
package com.tm.mms.TeleMessageClientApp.gcm;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of a request made as the signed-in user: the parameters and, under "auth", the user's
 * name, password and this device's id.
 */
public class JsonIPRequestBuilder extends JsonRequestBuilder {

    public JsonIPRequestBuilder(Context context) {
        super(context);
    }

    @Override
    public JSONObject getRequest() {
        // The parent's body comes first, so every parameter already added with put is kept and
        // "auth" sits beside "params".
        JSONObject request = super.getRequest();
        try {
            JSONObject auth = new JSONObject();
            auth.put("userName", TMCredentialsStore.getInstance().userName(_context));
            auth.put("password", TMCredentialsStore.getInstance().password(_context));
            auth.put("deviceId", CommonUtils.getIdentifier(_context));
            request.put("auth", auth);
        } catch (JSONException e) {
            // The keys are fixed and not null, so this only turns the checked exception into an
            // unchecked one.
            throw new IllegalStateException(e);
        }
        return request;
    }
}

/*
 * Holds a user name and password and writes them as JSON text with the keys userName and password.
 */
package com.tm.mms.TeleMessageClientApp.billing.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's credentials as the billing requests send them.
 */
public class BillingAuthenticationReq {
    private final String mUserName;
    private final String mPassword;

    public BillingAuthenticationReq(String userName, String password) {
        mUserName = userName;
        mPassword = password;
    }

    public String toJson() {
        try {
            // JSONObject.put drops a key whose value is null, so a null credential is left out of
            // the text; the checked JSONException is rethrown unchecked.
            return new JSONObject().put("userName", mUserName).put("password", mPassword).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

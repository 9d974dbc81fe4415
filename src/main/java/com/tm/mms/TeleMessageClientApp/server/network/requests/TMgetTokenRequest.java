/*
 * Obtains OAuth access and refresh tokens with a password grant. buildUrl must be called first: it
 * encodes the grant, client id, scope and credentials as a form query, keeps that in _form, and
 * returns the token URL without the query. preRun then posts _form as the body. postRun reads the
 * response text from _messageData and replaces it with a map of the two tokens.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Class designed to hold HTTP Post Request
 */
public class TMgetTokenRequest extends TMRequest {
    private final static String TAG = "TMgetTokenRequest";
    /** The form that buildUrl made (the grant and its credentials), posted as the body. */
    protected String _form = "";

    public TMgetTokenRequest(Context context, ITMRequest caller, ITMNetorkManager iTMNetorkManager) {
        super(context, caller, iTMNetorkManager);
    }

    @Override
    protected void preRun() throws Exception {
        Log.d(TAG, "preRun");
        _postString = _form;
    }

    @Override
    protected void postRun() throws Exception {
        Log.d(TAG, "postRun");
        JSONObject jasonObject = getJasonObject();
        // optString gives an empty string when a token is missing, so both map entries are always
        // present.
        String accessToken = jasonObject.optString("access_token");
        String refreshToken = jasonObject.optString("refresh_token");
        Map<String, String> loginInfo = new HashMap<>();
        loginInfo.put("access_token", accessToken);
        loginInfo.put("refresh_token", refreshToken);
        _messageData = loginInfo;
    }

    public String buildUrl(String userName, String password) {
        Uri.Builder uri = new Uri.Builder();
        // The scheme is set to https and also stripped from BaseOauthUrl, so only the remaining
        // host part is used as the authority.
        uri.scheme("https")
                .encodedAuthority(Definitions.BaseOauthUrl.replace("https://", ""))
                .encodedPath("oauth/token")
                .appendQueryParameter("grant_type", "password")
                .appendQueryParameter("client_id", "Telemessage")
                .appendQueryParameter("scope", "profile")
                .appendQueryParameter("username", userName)
                .appendQueryParameter("password", password);
        // The encoded query is taken before clearQuery, so the credentials travel in the form body
        // and the returned URL carries none.
        _form = uri.build().getEncodedQuery();
        String url = uri.clearQuery().build().toString();
        Log.d(TAG, "scope profile " + userName);
        return url;
    }

    @Override
    protected void addCustomHeaders(HttpURLConnection con) {
        con.setRequestProperty("Connection", "Keep-Alive");
        con.setRequestProperty("Keep-Alive", "header");
        con.addRequestProperty("Content-type", "application/x-www-form-urlencoded");
    }

    @Override
    protected JSONObject getJasonObject() throws Exception {
        JSONObject json = null;
        try {
            // Returns null when _messageData is not a string holding a JSON object; postRun reads
            // the response through this method.
            json = new JSONObject((String) _messageData);
        } catch (Throwable t) {
            Log.e(TAG, "failed to convert json");
        }
        return json;
    }

    @Override
    protected void dumpPost() {
        // Both dump methods log a fixed placeholder instead of the URL or the response body.
        Log.v(this.getClass().getName(), "execute ; url = ******************************************");
    }

    @Override
    protected void dumpResponse() {
        Log.v(this.getClass().getName(), "dumpResponse ; ????????");

    }
}

/*
 * Refreshes the OAuth token by reusing the token request flow of TMgetTokenRequest with a
 * refresh_token grant built here. buildUrl puts the grant type, client id, scope and stored
 * refresh token into the form body and returns the bare token URL. An unauthorized or failed
 * refresh cancels every pending request and calls backup on the network manager.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

/***
 * Refresh Token Request handler
 */
public class TMRefreshTokenRequest extends TMgetTokenRequest {

    private static final String TAG = "TMRefreshTokenRequest";

    public TMRefreshTokenRequest(Context context, ITMRequest request, ITMNetorkManager networkManagerListener) {
        super(context, request, networkManagerListener);
    }


    /**
     * The authority is taken from BaseOauthUrl without its prefix because the scheme is set
     * separately. The current refresh token travels in the posted form.
     */
    @Override
    public String buildUrl(String action, String method) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .encodedAuthority(Definitions.BaseOauthUrl.replace("https://", ""))
                .encodedPath("oauth/token")
                .appendQueryParameter("grant_type", "refresh_token")
                .appendQueryParameter("client_id", "CLIENT_ID_PLACEHOLDER")
                .appendQueryParameter("scope", "profile")
                .appendQueryParameter("refresh_token", TMCredentialsStore.getInstance().refreshToken(_context));
        // Order matters here: the encoded query must be captured before clearQuery runs, or _form
        // would be empty.
        _form = builder.build().getEncodedQuery();
        String url = builder.clearQuery().build().toString();
        Log.d(TAG, url);




        return url;
    }

    /***
     * Refreshing the token was unauthorized - stop all current requests and treat the user as disabled
     */
    @Override
    protected void handleUnauthorize()
    {
        Log.d(TAG, "handleUnauthorize");
        _networkManagerListener.cancelAllRequest();
        _networkManagerListener.backup();
        // Requests are cancelled and backed up before the user is marked disabled.
        CommonUtils.handleUserDisabled(_context);
    }

    @Override
    protected void handleFailure()
    {
        Log.d(TAG,"handleFailure");
        _networkManagerListener.cancelAllRequest();
        _networkManagerListener.backup();
        // Unlike the unauthorized case, a failure then goes on to the parent class's failure
        // handling.
        super.handleFailure();
    }






}

/*
 * Runs the sign-in form. signIn checks the fields, stores the credentials and, in token flavors,
 * first fetches tokens; then checkUser confirms the user with the server. Both requests report
 * through ITMRequest callbacks. Any failure ends in refused, which clears the stored credentials
 * and enables the button again, while success marks the user signed in and replaces this screen.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import java.util.Map;

/**
 * Sign in: the user's name and password are checked with the server, through the token login when
 * the flavor uses tokens and through the user details request otherwise. On success they are kept,
 * the user is signed in, the welcome message is added and the last sign-in screen follows.
 */
public class SignInActivity extends AppCompatActivity {
    private EditText mUserName;
    private EditText mPassword;
    private TextView mMessage;
    private Button mSignIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in);
        mUserName = findViewById(R.id.sign_in_user_name);
        mPassword = findViewById(R.id.sign_in_password);
        mMessage = findViewById(R.id.sign_in_message);
        mSignIn = findViewById(R.id.sign_in_button);
        mSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    /**
     * Shows a string resource in the message line, which stays hidden until there is something to
     * report.
     */
    private void show(int message) {
        mMessage.setText(message);
        mMessage.setVisibility(View.VISIBLE);
    }

    private void signIn() {
        // The name is trimmed; the password is used exactly as typed.
        final String userName = mUserName.getText().toString().trim();
        final String password = mPassword.getText().toString();
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            show(R.string.sign_in_empty);
            return;
        }
        // The button stays disabled while a request is out, so a second tap cannot start another.
        // Only refused enables it again, and success finishes the screen.
        mSignIn.setEnabled(false);
        mMessage.setVisibility(View.GONE);
        // the requests read the credentials from the store
        TMCredentialsStore.getInstance().setCredentials(this, userName, password);
        if (FlavorConfig.instance().useToken()) {
            TMNetworkManager.getInstance().getTokenRequest(this, new ITMRequest() {
                @Override
                @SuppressWarnings("unchecked")
                public void onSuccess(TMRequest request, Object result) {
                    Map<String, String> tokens = (Map<String, String>) result;
                    // The tokens are kept in the store, then the same name and password go on to
                    // the user check.
                    TMCredentialsStore.getInstance().setTokens(SignInActivity.this, tokens.get("access_token"), tokens.get("refresh_token"));
                    checkUser(userName, password);
                }

                @Override
                public void onFailure(TMRequest request, Object error) {
                    refused(error);
                }
            }, userName, password);
        } else {
            checkUser(userName, password);
        }
    }

    private void checkUser(final String userName, final String password) {
        TMNetworkManager.getInstance().TMGetUserDetails(this, new ITMRequest() {
            @Override
            public void onSuccess(TMRequest request, Object result) {
                Context context = SignInActivity.this;
                // This flag is what ActivityHelperBase.checkServer tests before it syncs with the
                // server.
                PrefManager.setBooleanPref(context, R.string.signin_is_activated_key, true);
                FlavorConfig.instance().insertWelcomeMessageIfNeed(context, userName, password);
                startActivity(FlavorConfig.instance().getLastSignActivity(context));
                // Finishing takes sign-in off the back stack, so Back from the next screen does
                // not return here.
                finish();
            }

            @Override
            public void onFailure(TMRequest request, Object error) {
                refused(error);
            }
        });
    }

    private void refused(Object error) {
        // Blanking the stored credentials keeps a refused name and password from being read by
        // later requests.
        TMCredentialsStore.getInstance().setCredentials(this, "", "");
        mSignIn.setEnabled(true);
        // Only an error equal to the Integer TMRequest.ERROR_NETWORK shows the no-server message.
        // Any other error object, null included, shows the refusal.
        show(Integer.valueOf(TMRequest.ERROR_NETWORK).equals(error) ? R.string.sign_in_no_server : R.string.sign_in_refused);
    }
}

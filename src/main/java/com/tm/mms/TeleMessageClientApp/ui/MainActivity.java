/*
 * The launcher screen: it builds the main screen through MainActivityBase, then sends anyone
 * without the sign-in flag to SignInActivity and closes itself.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Intent;
import android.os.Bundle;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

/**
 * The launcher: the main screen of a signed-in user; anyone else is sent to sign in.
 */
public class MainActivity extends MainActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!PrefManager.getBooleanPref(this, R.string.signin_is_activated_key, false)) {
            startActivity(new Intent(this, SignInActivity.class));
            // finish keeps this screen off the back stack, so going back from sign-in doesn't
            // return here.
            finish();
        }
    }
}

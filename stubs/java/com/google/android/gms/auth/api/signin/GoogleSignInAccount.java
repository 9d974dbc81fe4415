/*
 * Stand-in for Google Play services' signed-in account (stubs/, see README): none is ever made.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private GoogleSignInAccount() {
    }
}

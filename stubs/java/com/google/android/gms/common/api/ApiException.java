/*
 * Stand-in for Google Play services' ApiException (stubs/, see README).
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    /** The status of a sign-in that did not happen. */
    public static final int SIGN_IN_REQUIRED = 4;
    private final int statusCode;

    /**
     * Takes a bare status code, whereas Play services' constructor takes a Status.
     */
    public ApiException(int statusCode) {
        super("status " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

/*
 * Stand-in for Google Play services' Task (stubs/, see README): the outcome of a sign-in, which here
 * is always that no account signed in.
 */
package com.google.android.gms.tasks;

import com.google.android.gms.common.api.ApiException;

public class Task<T> {

    /**
     * Always throws; Play services' Task returns the result of a successful task.
     */
    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        throw exceptionType.cast(new ApiException(ApiException.SIGN_IN_REQUIRED));
    }
}

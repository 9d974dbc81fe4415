/*
 * A singleton around a Google Sign-In client built from the default sign-in options plus an email
 * request. Each call to addGoogleSignIn replaces the stored client and then asks it for a sign-in
 * intent. handleSignInResult logs either success or the ApiException status code of a completed
 * sign-in task.
 */
package com.tm.mms.TeleMessageClientApp.google_sign_in

import android.content.Context

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.tm.mms.TeleMessageClientApp.data.Log

object SignWithGoogleAccount {
    val RC_SIGN_IN: Int = 121
    private var mGoogleSignInClient: GoogleSignInClient? = null

    public fun addGoogleSignIn(context: Context) {
        val gso: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
        mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
        signIn()
    }


    private fun signIn() {
        val signInIntent = mGoogleSignInClient?.getSignInIntent()
    }


    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult rethrows the task's failure as ApiException, which sends control to the
            // catch branch.
            val account = completedTask.getResult(ApiException::class.java)
            Log.d("signInResult","successfully")
        } catch (e: ApiException) {
            Log.d("signInResult","signInResult:failed code=" +e.statusCode)
        }

    }

}

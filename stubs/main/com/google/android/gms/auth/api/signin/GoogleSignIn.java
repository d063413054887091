package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Play services (sign-in can't be had here). Nothing on this machine answers
 * the sign-in intent, so the app stays signed out; a sign-in result succeeds only when the result
 * intent carries an account under EXTRA_ACCOUNT, which only a test puts there.
 */
public class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Object account = data == null ? null : data.getSerializableExtra(EXTRA_ACCOUNT);
        return account instanceof GoogleSignInAccount
                ? new Task<>((GoogleSignInAccount) account, true)
                : new Task<>(null, false);
    }
}

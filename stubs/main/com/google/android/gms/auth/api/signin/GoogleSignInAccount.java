package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.io.Serializable;

/**
 * Stand-in for Google Play services (sign-in can't be had here): a signed-in account. Only a
 * test makes one; the sign-in stand-in itself never does.
 */
public class GoogleSignInAccount implements Serializable {
    private final String mDisplayName;
    private final String mEmail;
    private final String mPhotoUrl;

    public GoogleSignInAccount(String displayName, String email, String photoUrl) {
        mDisplayName = displayName;
        mEmail = email;
        mPhotoUrl = photoUrl;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEmail() {
        return mEmail;
    }

    public Uri getPhotoUrl() {
        return mPhotoUrl == null ? null : Uri.parse(mPhotoUrl);
    }
}

package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the licence library (a licence server can't be had here). It always refuses: each
 * check answers dontAllow(NOT_LICENSED) on the main thread, as the real checker answers later.
 */
public class LicenseChecker {
    private boolean mDestroyed;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        Log.i("LicenseChecker", "Stand-in licence server: not licensed");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!mDestroyed) callback.dontAllow(Policy.NOT_LICENSED);
        });
    }

    public void onDestroy() {
        mDestroyed = true;
    }
}

package com.google.android.vending.licensing;

/**
 * Stand-in for the licence library (a licence server can't be had here): the checker's answers.
 */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}

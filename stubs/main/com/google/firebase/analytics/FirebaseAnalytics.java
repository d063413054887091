package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics (its service can't be had here): only logs.
 */
public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.d(TAG, "Screen: " + screenName);
    }

    /**
     * Drops params, which Firebase Analytics records with the event.
     */
    public void logEvent(String name, Bundle params) {
        Log.d(TAG, "Event: " + name);
    }
}

package com.google.firebase;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Firebase (its services can't be had here): only logs.
 */
public class FirebaseApp {
    public static FirebaseApp initializeApp(Context context) {
        Log.d("FirebaseApp", "initializeApp (stand-in)");
        return new FirebaseApp();
    }
}

package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services: told when a task fails.
 */
public interface OnFailureListener {
    void onFailure(Exception exception);
}

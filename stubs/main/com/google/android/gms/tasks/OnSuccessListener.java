package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services: told when a task succeeds.
 */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}

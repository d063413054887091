package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services (sign-in can't be had here): a finished task with its result.
 */
public class Task<T> {
    private final T mResult;
    private final boolean mSuccessful;

    public Task(T result, boolean successful) {
        mResult = result;
        mSuccessful = successful;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }

    public T getResult() {
        return mResult;
    }
}

package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Stand-in for Firebase Storage (its service can't be had here): a finished upload that tells
 * its listeners whether it worked.
 */
public class UploadTask {
    private final Exception mError;

    UploadTask(Exception error) {
        mError = error;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<TaskSnapshot> listener) {
        if (mError == null) listener.onSuccess(new TaskSnapshot());
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        if (mError != null) listener.onFailure(mError);
        return this;
    }

    public class TaskSnapshot {
    }
}

package com.google.firebase.storage;

import java.io.File;

/**
 * Stand-in for Firebase Storage (its service can't be had here): a bucket is a local folder,
 * <root>/<bucket name>, where root is the system property "firebase.storage.root" (default
 * <java.io.tmpdir>/firebase-storage).
 */
public class FirebaseStorage {
    private final File mBucket;

    private FirebaseStorage(File bucket) {
        mBucket = bucket;
    }

    public static FirebaseStorage getInstance(String url) {
        String root = System.getProperty("firebase.storage.root",
                new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath());
        return new FirebaseStorage(new File(root, url.replaceFirst("^[a-z]+://", "")));
    }

    public StorageReference getReference() {
        return new StorageReference(mBucket);
    }
}

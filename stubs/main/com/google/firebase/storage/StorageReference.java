package com.google.firebase.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for Firebase Storage (its service can't be had here): a path in the local bucket
 * folder. An upload copies the stream to that file.
 */
public class StorageReference {
    private final File mFile;

    StorageReference(File file) {
        mFile = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(mFile, path));
    }

    public UploadTask putStream(InputStream stream, StorageMetadata metadata) {
        File parent = mFile.getParentFile();
        if (parent != null) parent.mkdirs();
        try (InputStream in = stream; OutputStream out = new FileOutputStream(mFile)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return new UploadTask(null);
        } catch (IOException e) {
            return new UploadTask(e);
        }
    }
}

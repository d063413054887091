package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Storage (its service can't be had here): an upload's content type and
 * custom metadata.
 */
public class StorageMetadata {
    /**
     * Held in package-private fields without getters, unlike Firebase's getContentType and
     * getCustomMetadata.
     */
    final String contentType;
    final Map<String, String> customMetadata;

    StorageMetadata(String contentType, Map<String, String> customMetadata) {
        this.contentType = contentType;
        this.customMetadata = customMetadata;
    }

    public static class Builder {
        private String mContentType;
        private final Map<String, String> mCustomMetadata = new HashMap<>();

        public Builder setContentType(String contentType) {
            mContentType = contentType;
            return this;
        }

        public Builder setCustomMetadata(String key, String value) {
            mCustomMetadata.put(key, value);
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(mContentType, mCustomMetadata);
        }
    }
}

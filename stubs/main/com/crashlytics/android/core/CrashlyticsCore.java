package com.crashlytics.android.core;

/**
 * Stand-in for Crashlytics (its service can't be had here): the core kit's settings.
 */
public class CrashlyticsCore {
    public static class Builder {
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}

package com.pnuema.android.obd.statics;

import android.app.Application;

import java.io.IOException;
import java.io.InputStream;

/**
 * Used as an abstraction so that we can expose the global Application Context to the OBD library
 * This allows the OBD library to have access to Android methods like getting assets and other resources.
 */
public class AppContext extends Application {

    private static Application mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static helpers below read mContext, so they work only after this Application's
        // onCreate has run.
        mContext = this;
    }

    public static String getResourceString(int stringRes) {
        return mContext.getString(stringRes);
    }

    public static String[] getResourceStringArray(int stringArrayRes) {
        return mContext.getResources().getStringArray(stringArrayRes);
    }

    /**
     * Returns null when the asset cannot be opened; callers must check for null and close the
     * stream.
     */
    public static InputStream getResourceFileInputStream(String fileName) {
        InputStream inputStream = null;
        try {
            inputStream = mContext.getAssets().open(fileName);
        } catch (IOException ignored) {
        }
        return inputStream;
    }

}

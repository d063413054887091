package com.solterix.mobile.statics;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.solterix.mobile.tools.NotificationUtil;

/**
 * Singleton for keeping global application state. It extends the OBD library's Application so
 * the library can read its assets.
 */
public class  AppContext extends com.pnuema.android.obd.statics.AppContext
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        NotificationUtil.INSTANCE.registerChannels(this);
    }

    /**
     * Held statically for the whole process: null until set and lost when the process ends.
     */
    private static GoogleSignInAccount mAccountInfo;

    public static void setGoogleSigninAccount(GoogleSignInAccount account)
    {
        mAccountInfo = account;
    }

    public static GoogleSignInAccount getGoogleSigninAccountInfo()
    {
        return mAccountInfo;
    }

    /**
     * Returns a reference to application shared preferences.
     * @param context   The context used to open the preferences.
     * @param file      The name of the settings file.
     * @return          A {@link SharedPreferences} instance or null if context is null.
     */
    public static SharedPreferences getAppPreference(final Context context, final String file)
    {
        // A null context yields null rather than an exception, so callers must check for null. The
        // file name selects the store, which is private to this app.
        return context != null ? context.getSharedPreferences(file, Context.MODE_PRIVATE) : null;
    }
}

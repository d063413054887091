/*
 * Static helper that turns resource ids into an AlertDialog.Builder. It sets each part only when
 * its id is non-zero, since 0 is never a valid resource id.
 */
package com.solterix.mobile.statics;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

public final class DialogUtils {
    /**
     * Builds an alert dialog. A resource id of 0, or a null listener, leaves that part out.
     */
    public static AlertDialog.Builder buildAlertDialog(Context context, @StringRes int title, @StringRes int message, @DrawableRes int icon,
                                                       @StringRes int positiveText, DialogInterface.OnClickListener positiveListener,
                                                       @StringRes int negativeText, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != 0) builder.setTitle(title);
        if (message != 0) builder.setMessage(message);
        if (icon != 0) builder.setIcon(icon);
        // A button is added whenever its text id is non-zero, so a listener passed with a text id
        // of 0 is dropped.
        if (positiveText != 0) builder.setPositiveButton(positiveText, positiveListener);
        if (negativeText != 0) builder.setNegativeButton(negativeText, negativeListener);
        // The builder comes back unshown; the caller adds anything else and calls show or create
        // itself.
        return builder;
    }
}

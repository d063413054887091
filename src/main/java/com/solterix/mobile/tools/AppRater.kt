package com.solterix.mobile.tools

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.solterix.android.R
import com.solterix.mobile.statics.RatePreferences
import java.util.concurrent.TimeUnit

/**
 * Held in memory only, so it resets when the process restarts and the check then runs again.
 */
object AppRater {
    private var checkedThisLaunch = false

    fun init(context: Context) {
        //if we've already checked to see if the user should rate this launch then don't check again
        if (checkedThisLaunch) { return }

        val hasRated = RatePreferences.getHasRatedFlag(context)
        //only proceed if the user hasn't already rated the app
        if (!hasRated) {
            // Set before counting, so further init calls in the same process add to the launch
            // count only once.
            checkedThisLaunch = true
            RatePreferences.incrementAppLaunchCount(context)

            val launchCount = RatePreferences.getAppLaunchCount(context)
            var dateAppFirstLaunched = RatePreferences.getDateAppFirstLaunched(context)

            //if the date the app was first launched hasn't been set yet then set it in preferences
            if (dateAppFirstLaunched == 0L) {
                RatePreferences.setDateAppFirstLaunched(context)
            }

            //on every third launch, once daysUntilPrompt days have passed since the first launch, prompt the user to rate
            val daysUntilPrompt = 3L
            // The count is raised before it is read, so the first launch reads 1 and prompts can
            // only fall on launches 3, 6, 9 and so on, and only once at least 3 days (259,200,000
            // ms) have passed since dateAppFirstLaunched.
            if (launchCount % daysUntilPrompt == 0L && System.currentTimeMillis() >= (dateAppFirstLaunched + TimeUnit.DAYS.toMillis(daysUntilPrompt))) {
                showRateDialog(context)
            }
        }
    }

    private fun showRateDialog(context: Context) {
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setCancelable(true)

        //"No" option selected, disable future prompts by flagging preferences as already rated
        alertDialogBuilder.setNegativeButton(R.string.rate_no_thanks) { _, _ -> RatePreferences.setHasRatedFlag(context) }

        //"Yes" option selected, disable future prompts by flagging preferences as already rated and attempt to use the market intent to rate the app
        alertDialogBuilder.setPositiveButton(context.getString(R.string.rate_title, context.getString(R.string.app_name))) { _, _ ->
            RatePreferences.setHasRatedFlag(context)
            // A device without an app store has nothing to open the market link with.
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName)))
            } catch (e: ActivityNotFoundException) {
                Log.d("AppRater", "No app store to rate in: " + e.message)
            }
        }

        //"Later" option selected, don't disable future prompts but do dismiss the dialog
        alertDialogBuilder.setNeutralButton(R.string.rate_later) { dialog, _ -> dialog.dismiss() }

        alertDialogBuilder.setMessage(context.getString(R.string.rate_description, context.getString(R.string.app_name)))
        alertDialogBuilder.setTitle(context.getString(R.string.rate_title, context.getString(R.string.app_name)))
        alertDialogBuilder.show()
    }
}

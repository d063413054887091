package com.solterix.mobile.main.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.google.android.vending.licensing.AESObfuscator
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback
import com.google.android.vending.licensing.ServerManagedPolicy
import com.solterix.android.R
import com.solterix.mobile.statics.DialogUtils
import com.solterix.mobile.statics.NavUtils
import com.solterix.mobile.ui.activities.BaseDrawerActivity

class MainActivity : BaseDrawerActivity() {
    /**
     * Rebuilt by checkLicense on every onStart. Each release path calls onDestroy on whichever
     * instance it holds at that moment.
     */
    private var mLicenseChecker: LicenseChecker? = null
    private var mLicenseAlertDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_generic)

        setActionBarBackgroundColor(R.color.blue)

        // Set selected navigation drawer item
        setSelectedNavigation(R.id.drawer_home_item)
        super.onCreate(savedInstanceState)

        // Only on first creation. After recreation the fragment manager restores the MainFragment
        // that was already added, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.fragment_container, MainFragment.newInstance())
            transaction.commit()
        }
    }

    override fun getTitleResource(): Int {
        return R.string.title_activity_main
    }

    override fun requiresOBD(): Boolean {
        return false
    }

    override fun onDestroy() {
        if (mLicenseChecker != null) {
            mLicenseChecker!!.onDestroy()
        }
        // Dismissed before the activity goes away, because a dialog still showing at destroy time
        // leaks the activity's window.
        if (mLicenseAlertDialog != null) {
            mLicenseAlertDialog!!.dismiss()
        }
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()

        //do the license check
        checkLicense()
    }

    private fun checkLicense() {
        // Try to use more data here. ANDROID_ID is a single point of attack.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        // Construct the LicenseChecker with a Policy.
        mLicenseChecker = LicenseChecker(
                applicationContext, ServerManagedPolicy(this,
                AESObfuscator(SALT, packageName, deviceId)),
                "YOUR_BASE64_PUBLIC_KEY"
        )
        // Results arrive asynchronously through this callback. allow only logs, so a licensed user
        // sees no change.
        mLicenseChecker!!.checkAccess(object : LicenseCheckerCallback {
            override fun allow(reason: Int) {
                Log.i(TAG, "Licensing check passed ($reason)")
            }

            override fun dontAllow(reason: Int) {
                Log.i(TAG, "Licensing check failed ($reason)")

                showLicenseDialog()
            }

            // On a licensing error the user is not blocked and no dialog appears. The checker is
            // released here unless the activity is already finishing, in which case onDestroy
            // releases it.
            override fun applicationError(errorCode: Int) {
                //there was an error with the licensing check
                if (isFinishing) {
                    // Don't update UI if Activity is finishing.
                    return
                }

                if (mLicenseChecker != null) {
                    mLicenseChecker!!.onDestroy()
                }
            }
        })
    }

    /**
     * Shows a dialog if the user's application failed the licensing check.
     */
    private fun showLicenseDialog() {
        // With setCancelable(false), back presses and outside taps can't close the dialog. The
        // user must pick one of the two buttons, and both end with finish().
        mLicenseAlertDialog = DialogUtils.buildAlertDialog(
                this,
                R.string.dialog_title_no_license,
                R.string.dialog_message_no_license,
                R.drawable.ic_launcher,
                R.string.dialog_no_license_ok_button,
                DialogInterface.OnClickListener { _, _ ->
                    mLicenseAlertDialog!!.dismiss()
                    if (mLicenseChecker != null) {
                        mLicenseChecker!!.onDestroy()
                    }

                    // Opens the store listing for this app's own package name, then closes the
                    // activity.
                    val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=$packageName"))
                    startActivity(marketIntent)
                    finish()
                },
                R.string.common_cancel,
                DialogInterface.OnClickListener { _, _ ->
                    mLicenseAlertDialog!!.dismiss()
                    if (mLicenseChecker != null) {
                        mLicenseChecker!!.onDestroy()
                    }

                    finish()
                })
                .setCancelable(false)
                .create()
        mLicenseAlertDialog!!.show()
    }

    /**
     * Takes the clicked View and maps each home-tile id to one NavUtils target. Any other id
     * throws, so a view wired to this handler without a case fails right away.
     */
    fun onItemClick(view: View) {
        when (view.id) {
            R.id.main_dynomometer -> NavUtils.navigate(this, NavUtils.Target.DYNO)
            R.id.main_fuel_economy -> NavUtils.navigate(this, NavUtils.Target.FUEL_ECONOMY)
            R.id.main_gauges -> NavUtils.navigate(this, NavUtils.Target.GAUGES)
            R.id.main_pid_monitor -> NavUtils.navigate(this, NavUtils.Target.PID_MONITOR)
            R.id.main_trouble_codes -> NavUtils.navigate(this, NavUtils.Target.TROUBLE_CODES)
            else -> throw IllegalStateException("View that was clicked does not have a handler for its clicks in $TAG#onClick")
        }
    }

    companion object {
        private val TAG = MainActivity::class.java.simpleName

        // placeholder salt for the license obfuscator
        private val SALT = ByteArray(20)
    }
}

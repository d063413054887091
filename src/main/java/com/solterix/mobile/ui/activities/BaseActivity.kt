package com.solterix.mobile.ui.activities

import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.WindowManager
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.core.CrashlyticsCore
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.solterix.android.R
import com.solterix.mobile.statics.BluetoothUtils
import com.solterix.mobile.statics.ColorUtils
import com.solterix.mobile.statics.Permissions
import com.solterix.mobile.statics.SettingsUtils
import com.solterix.mobile.tools.AppRater
import io.fabric.sdk.android.Fabric
import java.util.UUID

/**
 * Subclasses must call setContentView before super.onCreate, because onCreate looks up
 * R.id.toolbar and throws when no action bar results.
 */
abstract class BaseActivity : AppCompatActivity(), BluetoothUtils.BluetoothDeviceConnectionListener {
    private var mShowPermissionPopups = true

    @StringRes
    abstract fun getTitleResource(): Int

    /**
     * Override to return false to skip the device selection and Bluetooth connection steps in
     * onResume.
     */
    open fun requiresOBD(): Boolean {
        return true
    }

    /**
     * Background color for the action bar
     */
    private var mActionBarBackgroundColor: Int = 0

    /**
     * Saves state of if the activity is trying to be recreated
     */
    private var mPastSaveInstanceState: Boolean = false

    /**
     * Set when onResume showed the device choice instead of connecting, so the screen's fragments
     * found no link when they resumed.
     */
    private var mResumedWithoutLink: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //clear var for past state
        mPastSaveInstanceState = false

        // Initializes FirebaseApp before FirebaseAnalytics is used on the next call.
        setupCrashlytics()

        //track page change in analytics
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, javaClass.simpleName, null)

        //check for day/night mode and log it
        checkDayNightMode()

        val toolbar: Toolbar? = findViewById(R.id.toolbar)

        setSupportActionBar(toolbar)

        val actionBar: ActionBar? = supportActionBar

        if (actionBar != null) {
            val title: String = getString(getTitleResource())
            actionBar.setTitle(title)
            actionBar.setDisplayUseLogoEnabled(false)
            actionBar.setDisplayShowHomeEnabled(true)

            // Zero means no color was set. Call setActionBarBackgroundColor before super.onCreate
            // for it to apply here.
            if (mActionBarBackgroundColor != 0) {
                actionBar.setBackgroundDrawable(ColorDrawable(mActionBarBackgroundColor))
            }
        } else {
            throw IllegalArgumentException(javaClass.simpleName + ": Can not find the action bar. (Make sure super.onCreate() is called after the setContentView in the child Activity)")
        }
    }

    override fun onStart() {
        super.onStart()

        Crashlytics.log(javaClass.simpleName + "_Start")
        FirebaseAnalytics.getInstance(this).logEvent(javaClass.simpleName + "_Start", null)

        notificationBarBackgroundBlend()

        // setShowPermissionPopups has to be called before onStart to suppress this request.
        if (mShowPermissionPopups)
            Permissions.requestMissingPermissions(this)

        AppRater.init(this)
    }

    override fun onResume() {
        super.onResume()

        Crashlytics.log(javaClass.simpleName + "_Resume")
        // The saved state is behind us again, so the connection callbacks may show and hide the
        // progress dialog.
        mPastSaveInstanceState = false

        if (!requiresOBD()) {
            return
        }

        // With no device chosen, an empty selection, or a device that is not bonded, the choice
        // dialog is shown and no connection is attempted.
        if (SettingsUtils.getSelectedDevice(this) == null || SettingsUtils.getSelectedDevice(this).isEmpty() || !BluetoothUtils.isSelectedDeviceBonded(this)) {
            BluetoothUtils.showOBDChoiceDialog(this)
            mResumedWithoutLink = true
            return
        }

        val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

        // Connects when no ELM link exists. When already connected, it starts discovery only if
        // discovery is not already running.
        if (!BluetoothUtils.isELMConnected()) {
            BluetoothUtils.connectToBluetoothAdapter(this)
        } else if (adapter != null && !adapter.isDiscovering) {
            adapter.startDiscovery()
        }
    }

    override fun onPause() {
        // Disconnects on every pause, so each onResume reconnects.
        BluetoothUtils.disconnect(this)
        mResumedWithoutLink = false

        super.onPause()
    }

    override fun onStop() {
        super.onStop()

        Crashlytics.log(javaClass.simpleName + "_Stop")
        FirebaseAnalytics.getInstance(this).logEvent(javaClass.simpleName + "_Stop", null)
    }

    /**
     * Fragment transactions after this point fail with a state-loss exception. The flag makes the
     * connection callbacks skip the dialog. onCreate and onResume clear the flag.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        //set the current state of the class to indicate that saveinstancestate has been paused
        mPastSaveInstanceState = true

        super.onSaveInstanceState(outState)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // A single denied permission is enough. The break opens the permission screen at most once
        // per result.
        for (grantResult in grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                if (mShowPermissionPopups)
                    Permissions.startPermissionScreen(this)

                break
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Takes a color resource id and stores the resolved color int.
     */
    fun setActionBarBackgroundColor(@ColorRes actionBarBackgroundColor: Int) {
        mActionBarBackgroundColor = ContextCompat.getColor(this, actionBarBackgroundColor)
    }

    /**
     * Colors the status bar with a darker shade of the action bar background color
     */
    private fun notificationBarBackgroundBlend() {
        //clear translucent flag
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        // statusBarColor only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the
        // translucent status flag cleared.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        window.statusBarColor = ColorUtils.darker(mActionBarBackgroundColor, 18f)
    }

    /**
     * Turns the flag to show permission popups (default is true)
     *
     * @param showPermissionPopups Show popups if permissions are not accepted and app is used?
     */
    fun setShowPermissionPopups(showPermissionPopups: Boolean) {
        mShowPermissionPopups = showPermissionPopups
    }

    /**
     * Called when the connection to the device is being established
     */
    override fun onBeginConnection() {
        //only show the progress dialog the first time and if there is no activity-ending event taking place
        if (showInitialConnectionDialog && !mPastSaveInstanceState && !isFinishing && !isDestroyed) {
            // The flag lives in the companion object, so the dialog appears at most once per
            // process, across all activities.
            showInitialConnectionDialog = false
            BluetoothUtils.showProgressDialog(supportFragmentManager)
        }
    }

    /**
     * Called when the connection to the device has been completed - either it failed, successfully finished, or successful & partial
     * information is returned
     */
    override fun onConnectionCompleted() {
        //only hide dialog if there isn't any activity-ending event taking place
        if (!mPastSaveInstanceState && !isFinishing && !isDestroyed) {
            BluetoothUtils.hideProgressDialog(supportFragmentManager)
            // Connected from the choice dialog: the fragments resume again and load, as they do
            // on a later visit.
            if (mResumedWithoutLink && BluetoothUtils.isELMConnected()) {
                mResumedWithoutLink = false
                supportFragmentManager.fragments.filter { it.isResumed }.forEach { it.onResume() }
            }
        }
    }

    /**
     * Logs the current day/night mode
     */
    private fun checkDayNightMode() {
        // Masks uiMode down to the night bits, so only the night values below can match.
        val currentNightMode: Int = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

        when (currentNightMode) {
            Configuration.UI_MODE_NIGHT_NO -> Log.d("Day/Night Mode: ", "Day")
            Configuration.UI_MODE_NIGHT_YES -> Log.d("Day/Night Mode: ", "Night")
            Configuration.UI_MODE_NIGHT_UNDEFINED -> Log.d("Day/Night Mode: ", "Unknown(NotNight)")
        }
    }

    /**
     * Adds Crashlytics to the app, storing a custom installation id to be used to identify users if needed
     */
    private fun setupCrashlytics() {
        FirebaseApp.initializeApp(this)

        //load the saved identifier
        var id: String? = PreferenceManager.getDefaultSharedPreferences(this).getString("INSTALLATION_ID", null)

        //generate and save an identifier if there is none yet
        if (TextUtils.isEmpty(id)) {
            // A missing or empty id gets a new UUID. It is saved so later launches reuse the same
            // identifier.
            id = UUID.randomUUID().toString()

            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("INSTALLATION_ID", id).apply()
        }

        // disabled(false) keeps crash reporting on.
        val core: CrashlyticsCore = CrashlyticsCore.Builder().disabled(false).build()

        //setup Fabric
        Fabric.with(Fabric.Builder(this).kits(
                Crashlytics.Builder().core(
                        core
                ).build(),
                Answers()
        ).build())

        //set user id
        Crashlytics.setUserIdentifier(id)
    }

    companion object {
        /**
         * Stores whether the bluetooth dialog should still be shown (starts as true and is cleared once it has been shown)
         */
        private var showInitialConnectionDialog: Boolean = true
    }
}

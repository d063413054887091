/*
 * Shows the permissions returned by Permissions.checkForPermissions, grouped by their platform
 * permission group, with a button that opens the app's system settings page. onCreate only
 * inflates the layout and binds the ViewHolder. onResume does the work, so the list is rebuilt
 * each time the user comes back, for example from settings. When the check returns nothing, the
 * activity leaves through onBackPressed.
 */
package com.solterix.mobile.settings.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageItemInfo
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.solterix.android.R
import com.solterix.mobile.statics.Permissions
import com.solterix.mobile.ui.activities.BaseActivity
import java.util.HashMap

class PermissionsActivity : BaseActivity() {
    private class ViewHolder(root: View) {
        internal val permissionContainer: FrameLayout = root.findViewById(R.id.permission_container)
        internal val settingsButton: Button = root.findViewById(R.id.settingsButton)
        internal val permissionList: LinearLayout = root.findViewById(R.id.permissionList)
    }

    private lateinit var viewHolder: ViewHolder

    override fun onCreate(savedInstanceState: Bundle?) {
        setShowPermissionPopups(false)
        setContentView(R.layout.activity_permissions)
        setActionBarBackgroundColor(R.color.blue)

        super.onCreate(savedInstanceState)

        supportActionBar?.hide()

        val contentView: View = findViewById(android.R.id.content)
        viewHolder = ViewHolder(contentView)
    }

    override fun onResume() {
        super.onResume()

        val permissions = Permissions.checkForPermissions(this)
        // An empty result leaves nothing to show, so the activity closes instead of showing an
        // empty list.
        if (!permissions.isEmpty()) {

            viewHolder.permissionContainer.visibility = View.VISIBLE
            viewHolder.settingsButton.visibility = View.VISIBLE

            // Map each permission group name to its group info so that each group is shown only once
            val pm = packageManager
            // An unlabeled group is stored under each permission's own name. Those permissions
            // each get their own row rather than one shared row.
            val permGroups = HashMap<String, PackageItemInfo>()

            for (permissionName in permissions) {
                try {
                    // An unknown name throws NameNotFoundException, which is caught below. That
                    // permission is logged and skipped, and the others are still shown.
                    val permissionInfo = pm.getPermissionInfo(permissionName, PackageManager.GET_META_DATA)
                    val groupInfo = pm.getPermissionGroupInfo(permissionInfo.group!!, PackageManager.GET_META_DATA)
                    // A group without a label (the platform's UNDEFINED group) shows the permission itself.
                    val shown = if (groupInfo.labelRes != 0 || groupInfo.nonLocalizedLabel != null) groupInfo else permissionInfo

                    permGroups[shown.name] = shown

                } catch (e: PackageManager.NameNotFoundException) {
                    Log.e(TAG, "Could not retrieve permission group info due to an invalid permission name: $permissionName")
                }

            }

            // Display each group in the container, rebuilt on every resume
            viewHolder.permissionList.removeAllViews()
            // HashMap order is unspecified, so rows need not follow the order the permissions were
            // returned in.
            for (groupInfo in permGroups.values) {
                val textView = TextView(this)
                textView.text = groupInfo.loadLabel(pm)

                // Without an icon of its own, loadIcon gives the platform's default icon.
                val icon = groupInfo.loadIcon(pm).mutate()
                DrawableCompat.setTint(icon, ContextCompat.getColor(this, R.color.blue))
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
                // The padding is in raw pixels while the text size is in sp, so the gap does not
                // scale with the text.
                textView.compoundDrawablePadding = 16
                textView.textSize = 16f
                viewHolder.permissionList.addView(textView)
            }
        }
        else {
            onBackPressed()
        }
    }

    override fun requiresOBD(): Boolean {
        return false
    }

    /**
     * Opens the system app details screen for this package, where the user can grant permissions.
     * On return, onResume checks them again.
     */
    fun onSettingsClick(view: View) {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    override fun getTitleResource(): Int {
        return R.string.title_permissions
    }

    companion object {
        private val TAG = PermissionsActivity::class.java.simpleName
    }
}

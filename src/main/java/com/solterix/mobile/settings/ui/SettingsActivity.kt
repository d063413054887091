/*
 * Hosts the settings screens in one container. SettingsFragment is added when the activity is
 * first created, and onManageProfilesClicked swaps in ProfileSettingsFragment on the back stack.
 * Back and up navigation both pop that stack first and only leave the activity when it is empty.
 */
package com.solterix.mobile.settings.ui

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.solterix.android.R
import com.solterix.mobile.ui.activities.BaseActivity

class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_settings)
        setActionBarBackgroundColor(R.color.blue)

        super.onCreate(savedInstanceState)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would put a second copy in the container.
        if (savedInstanceState == null) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.add(R.id.fragment_settings_container, SettingsFragment.newInstance(), TAG)
            fragmentTransaction.commit()
        }

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The settings menu item is consumed here with no further action. Other items go to
        // BaseActivity.
        return if (item.itemId == R.id.action_settings) {
            true
        } else super.onOptionsItemSelected(item)

    }

    override fun onBackPressed() {
        if (!supportFragmentManager.popBackStackImmediate()) {
            super.onBackPressed()
        }
    }

    override fun requiresOBD(): Boolean {
        return false
    }

    override fun getTitleResource(): Int {
        return R.string.action_settings
    }

    fun onManageProfilesClicked(view: View) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragment_settings_container, ProfileSettingsFragment.newInstance(), TAG)
        // The back-stack entry lets onBackPressed bring SettingsFragment back.
        fragmentTransaction.addToBackStack(TAG)
        fragmentTransaction.commit()
    }

    companion object {
        private val TAG = SettingsActivity::class.java.simpleName
    }
}

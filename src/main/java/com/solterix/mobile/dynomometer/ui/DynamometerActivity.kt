/*
 * Drawer activity for the dynamometer. It marks the dyno drawer item and adds a
 * DynamometerFragment tagged DynoRecord on a fresh start. Back first pops the fragment back stack
 * before it leaves the screen.
 */
package com.solterix.mobile.dynomometer.ui

import android.os.Bundle
import com.solterix.android.R
import com.solterix.mobile.ui.activities.BaseDrawerActivity

class DynamometerActivity : BaseDrawerActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_generic)
        setActionBarBackgroundColor(R.color.green)
        setSelectedNavigation(R.id.drawer_dyno_item)

        super.onCreate(savedInstanceState)

        if (savedInstanceState == null) {
            val fTrans = supportFragmentManager.beginTransaction()
            fTrans.add(R.id.fragment_container, DynamometerFragment.newInstance(), "DynoRecord")
            fTrans.commit()
        }
    }

    override fun onBackPressed() {
        // popBackStackImmediate returns false when nothing was popped, and only then does Back
        // fall through to the default behaviour.
        if (!supportFragmentManager.popBackStackImmediate()) {
            super.onBackPressed()
        }
    }

    override fun getTitleResource(): Int {
        return R.string.title_activity_dynometer
    }
}

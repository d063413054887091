/*
 * Hosts the about screen. It shows the layout with a blue action bar and an up arrow, and adds one
 * AboutFragment to its container on a fresh start.
 */
package com.solterix.mobile.about.ui

import android.os.Bundle
import com.solterix.android.R
import com.solterix.mobile.ui.activities.BaseActivity

class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_about)
        setActionBarBackgroundColor(R.color.blue)

        super.onCreate(savedInstanceState)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        // On recreation the fragment manager restores the earlier fragment, so adding only without
        // saved state keeps a single copy.
        if (savedInstanceState == null) {
            val fTrans = supportFragmentManager.beginTransaction()
            fTrans.add(R.id.about_fragment, AboutFragment.newInstance())
            fTrans.commit()
        }
    }

    override fun getTitleResource(): Int {
        return R.string.drawer_about
    }

    override fun requiresOBD(): Boolean {
        return false
    }
}

/*
 * Hosts the fuel economy screen. onCreate sets the generic layout, a yellow action bar and the
 * drawer selection before calling the base onCreate, then adds a FuelEconomyFragment.
 */
package com.solterix.mobile.fueleconomy.ui

import android.os.Bundle

import com.solterix.android.R
import com.solterix.mobile.ui.activities.BaseDrawerActivity

class FuelEconomyActivity : BaseDrawerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_generic)

        setActionBarBackgroundColor(R.color.yellow)

        // Set selected navigation drawer item
        setSelectedNavigation(R.id.drawer_fueleconomy_item)
        super.onCreate(savedInstanceState)

        // Only on first creation; after recreation the fragment manager restores the fragment that
        // is already there.
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.fragment_container, FuelEconomyFragment.newInstance())
            transaction.commit()
        }
    }

    override fun getTitleResource(): Int {
        return R.string.title_activity_fuel_economy
    }
}

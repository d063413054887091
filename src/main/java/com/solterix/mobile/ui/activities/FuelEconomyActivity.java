/*
 * Hosts the fuel economy screen in the drawer layout. The generic layout, yellow action bar and
 * its selected drawer item are all set before the base onCreate, and a FuelEconomyFragment is
 * added only on first creation.
 */
package com.solterix.mobile.ui.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.solterix.mobile.R;
import com.solterix.mobile.ui.fragments.FuelEconomyFragment;

public class FuelEconomyActivity extends BaseDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        this.setContentView(R.layout.activity_generic);
        this.setActionBarBackgroundColor(R.color.yellow);
        this.setSelectedNavigation(R.id.drawer_fueleconomy_item);

        super.onCreate(savedInstanceState);

        // On recreation the fragment manager already restores the fragment, so adding it again
        // would show a duplicate.
        if (savedInstanceState == null) {

            FragmentTransaction fragTrans = this.getSupportFragmentManager()
                    .beginTransaction();

           fragTrans.add(R.id.fragment_container, FuelEconomyFragment.newInstance());

            /*
              Commit Changes
             */
            fragTrans.commit();
        }
    }

    @Override
    public int getTitleResource() {
        return R.string.title_activity_fuel_economy;
    }
}

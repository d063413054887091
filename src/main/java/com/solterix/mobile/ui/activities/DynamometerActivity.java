/*
 * Hosts the dyno screen in the drawer layout. The generic layout, green action bar and selected
 * drawer item are set before the base onCreate runs, and a DynamometerFragment is added on first
 * creation.
 */
package com.solterix.mobile.ui.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.solterix.mobile.R;
import com.solterix.mobile.ui.fragments.DynamometerFragment;

public class DynamometerActivity extends BaseDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        this.setContentView(R.layout.activity_generic);
        this.setActionBarBackgroundColor(R.color.green);
        this.setSelectedNavigation(R.id.drawer_dyno_item);

        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {

            FragmentTransaction fragTrans = this.getSupportFragmentManager()
                    .beginTransaction();

            // The tag "DynoRecord" lets this fragment be found later by findFragmentByTag.
            fragTrans.add(R.id.fragment_container, DynamometerFragment.newInstance(), "DynoRecord");

            /*
              Commit Changes
             */
            fragTrans.commit();
        }

    }

    @Override
    public void onBackPressed(){
        // Pops an entry from getFragmentManager()'s back stack if one exists; default back
        // handling runs only when nothing was popped.
        if (!getFragmentManager().popBackStackImmediate()){
            super.onBackPressed();
        }
    }

    @Override
    public int getTitleResource() {
        return R.string.title_activity_dynometer;
    }

}

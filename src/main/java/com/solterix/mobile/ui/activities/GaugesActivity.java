/*
 * Hosts the gauges screen in the drawer layout. It sets the generic layout and a purple action bar
 * before the base onCreate, and adds a GaugesFragment only when there is no saved state to
 * restore.
 */
package com.solterix.mobile.ui.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.solterix.mobile.R;
import com.solterix.mobile.ui.fragments.GaugesFragment;

public class GaugesActivity extends BaseDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_generic);
        this.setActionBarBackgroundColor(R.color.purple);
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {

            FragmentTransaction fragTrans = this.getSupportFragmentManager()
                    .beginTransaction();

            fragTrans.add(R.id.fragment_container, GaugesFragment.newInstance());

            /*
              Commit Changes
             */
            fragTrans.commit();
        }
    }

    @Override
    public void onBackPressed(){
        // Back first pops an entry from getFragmentManager()'s back stack; the activity's default
        // back handling runs only when that stack had nothing to pop.
        if (!getFragmentManager().popBackStackImmediate()){
            super.onBackPressed();
        }
    }

    @Override
    public int getTitleResource() {
        return R.string.title_activity_gauges;
    }

}

/*
 * Shows the About screen: it sets its layout and a grey action bar, turns on the up arrow when an
 * action bar exists, and places an AboutFragment in the about_fragment container on first creation
 * only.
 */
package com.solterix.mobile.ui.activities;

import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;

import com.solterix.mobile.R;
import com.solterix.mobile.ui.fragments.AboutFragment;

/**
 * An activity representing the About screen
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_about);
        this.setActionBarBackgroundColor(R.color.mediumgrey);
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Skipped on recreation, because the fragment manager restores the fragment added earlier
        // and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentTransaction fragTrans = this.getSupportFragmentManager().beginTransaction();
            fragTrans.add(R.id.about_fragment, AboutFragment.newInstance());
            fragTrans.commit();
        }
    }

    @Override
    public int getTitleResource() {
        return R.string.drawer_about;
    }

}

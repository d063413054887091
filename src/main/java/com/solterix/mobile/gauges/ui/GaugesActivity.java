/*
 * Hosts the gauges screen inside the app's navigation-drawer shell. It sets the layout, the purple
 * action bar colour and the highlighted drawer entry, then calls super.onCreate. On a first start
 * it adds a GaugesFragment to fragment_container. Back presses first try to pop the fragment back
 * stack.
 */
package com.solterix.mobile.gauges.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solterix.android.R;
import com.solterix.mobile.ui.activities.BaseDrawerActivity;

public class GaugesActivity extends BaseDrawerActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        setContentView(R.layout.activity_generic);
        setActionBarBackgroundColor(R.color.purple);
        setSelectedNavigation(R.id.drawer_gauges_item);
        super.onCreate(savedInstanceState);
        // Create a new Fragment to be placed in the activity
        if (savedInstanceState == null) {
            // The fragment is added only on a fresh start. After a recreation with saved state,
            // the fragment manager restores the existing fragment, so adding it again would stack
            // a duplicate.
            final FragmentManager fragmentManager = getSupportFragmentManager();
            @SuppressLint("CommitTransaction") final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            final GaugesFragment gaugesFragment = GaugesFragment.newInstance();
            fragmentTransaction.add(R.id.fragment_container, gaugesFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // popBackStackImmediate returns false when the back stack is empty, and only then does the
        // default back handling run.
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    @Override
    public int getTitleResource() {
        return R.string.title_activity_gauges;
    }
}

/*
 * Shows a fixed 2x2 gauges layout and adds an options menu with a gauges setup action. The
 * fragment keeps no state of its own. newInstance attaches an empty arguments bundle, and
 * onCreateView opts into the options menu through setHasOptionsMenu.
 */
package com.solterix.mobile.gauges.ui;

import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solterix.android.R;

public class GaugesFragment extends Fragment {

    public static GaugesFragment newInstance() {
        final GaugesFragment fragment = new GaugesFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_gauges2x2, container, false);
        // The view is inflated with attachToRoot set to false, so the inflated root is returned.
        // The null check turns an unexpected null into an InflateException instead of handing null
        // to the fragment manager.
        if (null == view) {
            throw new InflateException("Failed to inflate fragment_gauges2x2");
        }
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.gauges_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        // The result of the super call is ignored. The setup item is reported as consumed, and any
        // other id returns false so the event keeps propagating to other menu handlers.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.action_setup_gauges:
                return true;
            default:
                return false;
        }
    }
}

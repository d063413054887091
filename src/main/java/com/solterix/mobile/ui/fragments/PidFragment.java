package com.solterix.mobile.ui.fragments;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pnuema.android.obd.enums.ObdModes;
import com.pnuema.android.obd.models.PID;
import com.pnuema.android.obd.statics.PIDUtils;
import com.solterix.android.R;
import com.solterix.mobile.adapters.PidsArrayAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that lists the non-persistent mode 01 PIDs
 */
public class PidFragment extends Fragment implements IFragment {

    private static final String TAG = PidFragment.class.getSimpleName();

    /**
     * Static, so the list is built once and reused by every later instance. Each view detaches
     * from it when destroyed.
     */
    private static PidsArrayAdapter mAdapter;

    /**
     * Use this factory method to create a new instance of this fragment.
     * @return A new instance of fragment PidFragment.
     */
    public static PidFragment newInstance() {
        PidFragment fragment = new PidFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() == null) {return null;}

        View v = inflater.inflate(R.layout.fragment_pids, container, false);
        // Arguments are always present when created through newInstance, which sets an empty
        // Bundle.
        if (v != null && getArguments() != null) {
            RecyclerView listView = v.findViewById(R.id.listview_pids);
            if (mAdapter == null) {
                try {
                    List<PID> pids = PIDUtils.getPidList(ObdModes.MODE_01);
                    // Persistent PIDs are collected first and removed after the loop, since
                    // removing while iterating would throw.
                    List<PID> persistent = new ArrayList<>();

                    for (PID pid : pids) {
                        if(pid.isPersistent) {
                            persistent.add(pid);
                        }
                    }

                    pids.removeAll(persistent);

                    // An empty list leaves mAdapter null, so the next onCreateView tries again and
                    // the list shows nothing meanwhile.
                    if(!pids.isEmpty()) {
                        mAdapter = new PidsArrayAdapter(pids);
                    }
                } catch (IOException | IllegalArgumentException e) {
                    // A load failure only logs; the adapter stays null and the list is rebuilt on
                    // the next view creation.
                    Log.e(TAG, e.getMessage());
                }
            }

            listView.setLayoutManager(new LinearLayoutManager(getActivity()));
            listView.setAdapter(mAdapter);
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        // The static adapter outlives this view; detaching it drops the old list's observer, so
        // the destroyed list and its activity are not kept.
        if (getView() != null) {
            ((RecyclerView) getView().findViewById(R.id.listview_pids)).setAdapter(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivate() {
        Log.d(TAG, "onActivate");
    }

    @Override
    public void onDeactivate() {
        Log.d(TAG, "onDeactivate");
    }
}

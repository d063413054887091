package com.solterix.mobile.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.eldatro.lib.commands.OBDCommand;
import com.eldatro.lib.enums.ObdModes;
import com.eldatro.lib.models.DTC;
import com.eldatro.lib.models.PID;
import com.eldatro.lib.statics.DTCUtils;
import com.eldatro.lib.statics.PIDUtils;
import com.solterix.mobile.R;
import com.solterix.mobile.adapters.DTCArrayAdapter;
import com.solterix.mobile.statics.BluetoothUtils;
import com.solterix.mobile.tasks.GetDTCTask;
import com.solterix.mobile.ui.activities.TroubleCodesActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TroubleCodesFragment extends Fragment implements GetDTCTask.DTCRetreiver,
        DTCArrayAdapter.DTCItemClicked {
    private static final String TAG = TroubleCodesFragment.class.getSimpleName();
    private final List<DTC> mDTCs = new ArrayList<>();
    private transient OnTroubleCodeInteractionListener mListener;

    public TroubleCodesFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnTroubleCodeInteractionListener. The cast failure
            // is rethrown with a message naming that activity.
            mListener = (OnTroubleCodeInteractionListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity() + " must implement OnTroubleCodeInteractionListener");
        }
    }

    public static TroubleCodesFragment newInstance() {
        TroubleCodesFragment fragment = new TroubleCodesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Subclasses can override this to fill in their content view.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           views in the fragment.
     * @param container          The parent view that the fragment's UI should be
     *                           attached to. The fragment should not add the view itself, but
     *                           this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being resumed from a
     *                           previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_troublecodes, container, false);
        if (view != null) {
            final RecyclerView listView = (RecyclerView) view.findViewById(R.id.dtc_list);
            listView.setLayoutManager(new LinearLayoutManager(getActivity()));
            try {
                // The list is cleared first. If reading the stored codes throws, it stays empty
                // and only a toast reports the failure.
                mDTCs.clear();
                mDTCs.addAll(DTCUtils.getDTCList());
            } catch (Exception ex) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.trouble_codes_dtcs_notread), Toast.LENGTH_SHORT).show();
                }
            }
            final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.refresh_trouble_codes);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    swipeRefreshLayout.setRefreshing(true);
                    // The clear action is disabled while a lookup is in progress. The lookup
                    // starts 1000 ms after the refresh gesture.
                    TroubleCodesActivity.mEnableClearButton = false;
                    getActivity().invalidateOptionsMenu();
                    new Handler().postDelayed(new Runnable ()
                    {
                        @Override
                        public void run() {
                            new GetDTCTask(mDTCs).execute(TroubleCodesFragment.this);
                        }
                    },1000);
                }
            });
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.red),
                    ContextCompat.getColor(getContext(), R.color.yellow),
                    ContextCompat.getColor(getContext(), R.color.green),
                    ContextCompat.getColor(getContext(), R.color.purple));

            /**
             * Definitely not connected
             */
            if (!BluetoothUtils.isELMConnected()) {
                final View nodtcs = view.findViewById(R.id.dtc_none_found);
                nodtcs.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
            setHasOptionsMenu(true);
        } else {
            throw new InflateException("Failed to inflate fragment_troublecodes");
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once detached, the listener is cleared. populateDTCList and onDTCItemClicked then do
        // nothing, so lookup results that arrive after detach are dropped.
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.dtc_menu, menu);
    }
    /**
     * This hook is called whenever an item in your options menu is selected.
     * The default implementation simply returns false to have the normal
     * processing happen (calling the item's Runnable or sending a message to
     * its Handler as appropriate).  You can use this method for any items
     * for which you would like to do processing without those other
     * facilities.
     * <p/>
     * <p>Derived classes should call through to the base class for it to
     * perform the default menu handling.</p>
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base result is ignored. Only the clear action is consumed, and every other item
        // returns false.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.action_clear_dtc:
                clearDTCs();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            final RecyclerView listView = (RecyclerView) getView().findViewById(R.id.dtc_list);
            // A new adapter over mDTCs is attached on every resume. A lookup then starts, and the
            // clear action stays disabled until populateDTCList runs.
            final DTCArrayAdapter adapter = new DTCArrayAdapter(mDTCs, this);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        TroubleCodesActivity.mEnableClearButton = false;
        getActivity().invalidateOptionsMenu();
        //Lookup the DTCs
        new GetDTCTask(mDTCs).execute(this);
    }

    @Override
    public void populateDTCList(ArrayList<DTC> listOfDTCs) {
        if (getView() != null) {
            final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.refresh_trouble_codes);
            swipeRefreshLayout.setRefreshing(false);
            final RecyclerView listView = (RecyclerView) getView().findViewById(R.id.dtc_list);
            final View nodtcs = getView().findViewById(R.id.dtc_none_found);
            if (mListener != null) {
                // Nulls are removed before the adapter sees the list. The clear action is enabled
                // only when real codes remain.
                listOfDTCs.removeAll(Collections.singleton(null));
                // Visibility of the "none found" view is decided after null entries are removed.
                // The list may have been hidden while disconnected, so codes show it again.
                if (listOfDTCs.isEmpty()) {
                    nodtcs.setVisibility(View.VISIBLE);
                } else {
                    nodtcs.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
                // The adapter is built on the received list, not on mDTCs.
                listView.setAdapter(new DTCArrayAdapter(listOfDTCs, this));
                TroubleCodesActivity.mEnableClearButton = !listOfDTCs.isEmpty();
                mListener.onTroubleCodesLoaded();
            }
        }
    }

    private void clearDTCs() {
        // This does nothing when no ELM connection is open.
        if (BluetoothUtils.isELMConnected()) {
            try {
                // OBD-II mode 04 is the request to clear stored trouble codes. The first PID of
                // that mode is sent and its response is ignored.
                List<PID> pids = PIDUtils.getPidList(ObdModes.MODE_04);
                new OBDCommand(pids.get(0)).setIgnoreResult(true).run(BluetoothUtils.getBluetoothSocket().getInputStream(),
                        BluetoothUtils.getBluetoothSocket().getOutputStream());
                // The codes are looked up again so the list shows what remains after the clear.
                new GetDTCTask(mDTCs).execute(this);
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.trouble_codes_dtcs_cleared), Toast.LENGTH_SHORT).show();
                }
            } catch (IOException | InterruptedException e) {
                // I/O or interrupt failures are only logged and reported with a toast. The list is
                // not refreshed in that case.
                Log.d(TAG, "Clearing the trouble codes failed", e);
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.trouble_codes_dtcs_notcleared), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * A DTC has been clicked on
     */
    @Override
    public void onDTCItemClicked(DTC dtc) {
        if (mListener != null) {
            mListener.onTroubleCodeClicked(dtc);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnTroubleCodeInteractionListener {
        void onTroubleCodeClicked(DTC dtc);

        void onTroubleCodesLoaded();
    }
}

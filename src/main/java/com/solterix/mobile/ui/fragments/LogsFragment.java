/*
 * Lists the saved LOG files in a RecyclerView and lets the user delete or share the ones selected
 * in the adapter. The adapter lives in a static field: onCreateView creates it empty, and
 * populateLogList attaches it and fills it on resume and on onActivate. Selection changes come
 * back through onItemClick, which enables the delete and share menu items only while at least one
 * log is selected. onCreateOptionsMenu applies the same rule whenever the menu is rebuilt. Delete
 * removes the files from disk and from the adapter, then reloads the list; share sends all the
 * selected files in one multi-file send intent.
 */
package com.solterix.mobile.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solterix.mobile.R;
import com.solterix.mobile.adapters.LogsArrayAdapter;
import com.solterix.mobile.statics.FileUtils;
import com.solterix.mobile.statics.Logging;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LogsFragment extends Fragment implements IFragment, LogsArrayAdapter.ItemClickListener {

    private static final String TAG = LogsFragment.class.getSimpleName();
    private Menu mOptionsMenu;
    public RecyclerView mRecyclerView;
    /**
     * Static, so every instance shares it, and each new view replaces it with a fresh, empty
     * adapter.
     */
    public static LogsArrayAdapter mAdapter;


    public LogsFragment() {
        // Required empty public constructor
    }

    public static LogsFragment newInstance() {
        LogsFragment fragment = new LogsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRecyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_logs, container, false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        setHasOptionsMenu(true);

        // Starts empty; populateLogList attaches it to the list and fills it.
        mAdapter = new LogsArrayAdapter(new ArrayList<File>(), this);

        return mRecyclerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        populateLogList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        mOptionsMenu = menu;
        inflater.inflate(R.menu.logs_menu, menu);

        MenuItem menuItemDelete = mOptionsMenu.findItem(R.id.action_delete_log);
        if (menuItemDelete != null) {
            // Delete and share stay disabled until the adapter reports a selection, so the menu
            // cannot run them with nothing selected.
            menuItemDelete.setEnabled((mAdapter != null) && (mAdapter.getSelectedLogs() != null) && (!mAdapter.getSelectedLogs().isEmpty()));
            menuItemDelete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onDeleteClicked();
                    return true;
                }
            });
        }

        MenuItem menuItemShare = mOptionsMenu.findItem(R.id.action_share_log);
        if (menuItemShare != null) {
            menuItemShare.setEnabled((mAdapter != null) && (mAdapter.getSelectedLogs() != null) && (!mAdapter.getSelectedLogs().isEmpty()));
            menuItemShare.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onShareClicked();
                    return true;
                }
            });
        }
    }

    @Override
    public void onActivate() {
        Log.d(getClass().getSimpleName(), "onActivate");
        populateLogList();
    }

    @Override
    public void onDeactivate() {
        Log.d(getClass().getSimpleName(), "onDeactivate");
    }

    public void onDeleteClicked() {

        Logging.dropBreadcrumb("Delete Log Clicked");
        int deleteCount = 0;

        if (mRecyclerView != null) {
            LogsArrayAdapter adapter = (LogsArrayAdapter) mRecyclerView.getAdapter();
            // Loops over a copy of the selection, so the loop is unaffected if removeLog alters
            // the adapter's lists.
            for (File file : (List<File>) adapter.getSelectedLogs().clone()) {
                if (file != null && file.exists()) {
                    // A file is removed from the adapter and counted only if it still exists and
                    // is actually deleted on disk. The toast then shows this count, for example
                    // "0" when nothing could be deleted.
                    if (file.delete()) {
                        adapter.removeLog(file);
                        deleteCount++;
                    }
                }
            }
            populateLogList();
            // Rebuilding the menu reruns onCreateOptionsMenu, which disables the items again once
            // the selection is empty.
            getActivity().invalidateOptionsMenu();
        }

        // The toast appears even when mRecyclerView is null, and then reports 0.
        Toast.makeText(getActivity(), getString(R.string.action_delete_logs, String.valueOf(deleteCount)), Toast.LENGTH_SHORT).show();
    }

    public void onShareClicked() {

        Logging.dropBreadcrumb("Share Log Clicked");
        if (mRecyclerView != null) {
            LogsArrayAdapter adapter = (LogsArrayAdapter) mRecyclerView.getAdapter();
            ArrayList<Uri> uris = new ArrayList<>();

            // Files missing on disk are skipped. The chooser still opens if none remain.
            for (File file : (List<File>) adapter.getSelectedLogs()) {
                if (file != null && file.exists()) {
                    uris.add(Uri.fromFile(file));
                }
            }

            Intent i = new Intent();
            i.setType("text/plain");
            i.setAction(Intent.ACTION_SEND_MULTIPLE);
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject_pidmonitor, getString(R.string.app_name)));
            startActivity(Intent.createChooser(i, getString(R.string.action_share_log_title)));
            Log.d(getClass().getSimpleName(), "Pid monitor logs sent");
        }
    }

    @Override
    public void onItemClick(File file) {
        Log.d(getClass().getSimpleName(), "Log file clicked");
        // Set the log delete and share options here
        Logging.dropBreadcrumb("Log File Clicked");

        if (getActivity() != null) {
            // A menu rebuild is requested, and the items in the current menu are also updated
            // right away.
            getActivity().invalidateOptionsMenu();

            View v = getView();
            if ((mOptionsMenu != null) && (v != null)) {
                MenuItem deleteLog = mOptionsMenu.findItem(R.id.action_delete_log);
                if (deleteLog != null) {
                    deleteLog.setEnabled(!mAdapter.getSelectedLogs().isEmpty());
                }

                MenuItem shareLog = mOptionsMenu.findItem(R.id.action_share_log);
                if (shareLog != null) {
                    shareLog.setEnabled(!mAdapter.getSelectedLogs().isEmpty());
                }
            }
        }
    }

    private void populateLogList() {
        // Does nothing before the view exists. The list view is looked up by id only if the field
        // is still null.
        if (getView() != null) {
            if (mRecyclerView == null) {
                mRecyclerView = getView().findViewById(R.id.listview_logs);
            }

            if (mRecyclerView != null) {
                // Reattaches the static adapter when the list holds a different one, for example
                // after another instance replaced the shared adapter.
                if (mRecyclerView.getAdapter() != mAdapter) {
                    mRecyclerView.setAdapter(mAdapter);
                }
            }

            List<File> files = FileUtils.getLogFiles(FileUtils.FileExt.LOG);
            if (mAdapter != null) {
                // An empty result is passed to populateList as null, not as an empty list.
                if (files.isEmpty()) {
                    mAdapter.populateList(null);
                } else {
                    mAdapter.populateList(files);
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}

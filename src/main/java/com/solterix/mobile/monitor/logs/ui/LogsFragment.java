/*
 * Lists the app's log files and lets the user select several of them to delete or share.
 * onCreateView builds the RecyclerView and a new adapter kept in a static field. populateLogList,
 * called from onResume and onActivate, attaches that adapter and reloads the files from
 * FileUtils.getLogFiles. A row click toggles the selection inside the adapter, and onItemClick
 * then enables the delete and share items only while the selection is non-empty. Delete removes
 * files from disk and from the selection, then reloads. Share sends every selected file that still
 * exists as a content URI in one ACTION_SEND_MULTIPLE chooser.
 */
package com.solterix.mobile.monitor.logs.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solterix.android.R;
import com.solterix.mobile.statics.FileUtils;
import com.solterix.mobile.statics.Logging;
import com.solterix.mobile.ui.fragments.IFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LogsFragment extends Fragment implements IFragment, LogsArrayAdapter.ItemClickListener {

    private static final String TAG = LogsFragment.class.getSimpleName();
    /**
     * Static, so it is shared by every instance of this class. Each onCreateView replaces it with
     * a new, empty adapter, so the selection does not survive a view recreation.
     */
    private static LogsArrayAdapter mAdapter;

    /**
     * onCreateView sets this to the inflated root, and populateLogList reassigns it from
     * findViewById on every reload.
     */
    private RecyclerView mRecyclerView;
    /**
     * Kept from onCreateOptionsMenu so that onItemClick can change item enabled states on the
     * existing menu.
     */
    private Menu mOptionsMenu;


    @NonNull
    public static LogsFragment newInstance() {
        final LogsFragment fragment = new LogsFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRecyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_logs, container, false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        setHasOptionsMenu(true);
        // The new adapter starts empty. Files are loaded later by populateLogList, once getView is
        // non-null.
        mAdapter = new LogsArrayAdapter(new ArrayList<>(), this);
        return mRecyclerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        populateLogList();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        mOptionsMenu = menu;
        inflater.inflate(R.menu.logs_menu, mOptionsMenu);
        final MenuItem deleteMenuItem = mOptionsMenu.findItem(R.id.action_delete_log);
        if (null != deleteMenuItem) {
            // Each time the menu is rebuilt, for example after invalidateOptionsMenu, delete is
            // enabled only when at least one log is selected.
            deleteMenuItem.setEnabled(null != mAdapter
                    && null != mAdapter.getSelectedLogs()
                    && !mAdapter.getSelectedLogs().isEmpty());
            // Returning true consumes the click, so onOptionsItemSelected is not invoked for this
            // item.
            deleteMenuItem.setOnMenuItemClickListener(view -> {
                onDeleteClicked();
                return true;
            });
        }
        final MenuItem shareMenuItem = mOptionsMenu.findItem(R.id.action_share_log);
        if (null != shareMenuItem) {
            shareMenuItem.setEnabled(null != mAdapter
                    && null != mAdapter.getSelectedLogs()
                    && !mAdapter.getSelectedLogs().isEmpty());
            shareMenuItem.setOnMenuItemClickListener(view -> {
                onShareClicked();
                return true;
            });
        }
    }

    @Override
    public void onActivate() {
        Log.d(LogsFragment.class.getSimpleName(), "onActivate");
        // Reloads the list whenever the host activates this fragment, in addition to the reload in
        // onResume.
        populateLogList();
    }

    @Override
    public void onDeactivate() {
        Log.d(LogsFragment.class.getSimpleName(), "onDeactivate");
    }

    private void onDeleteClicked() {
        Logging.dropBreadcrumb("Delete Log Clicked");
        final Activity activity = getActivity();
        if (null == activity) {
            Log.w(TAG, "Activity was null when trying to delete log file");
            return;
        }
        // Only successful deletions are counted, and the toast reports that count even when it is
        // zero.
        int numDeleted = 0;
        if (null != mRecyclerView && null != mRecyclerView.getAdapter()) {
            final LogsArrayAdapter adapter = (LogsArrayAdapter) mRecyclerView.getAdapter();
            // Iterates over a clone because removeLog removes entries from the live selection
            // list. Iterating that list directly would throw ConcurrentModificationException.
            for (final File log : (ArrayList<File>) adapter.getSelectedLogs().clone()) {
                // Only files that exist are deleted. If delete returns false, the file stays
                // selected and is not counted.
                if (null != log && log.exists()) {
                    //try to delete the file, if it was successful then deselect it
                    if (log.delete()) {
                        adapter.removeLog(log);
                        numDeleted++;
                    }
                }
            }
            // Reload first and then invalidate the menu, so the enabled states are recomputed from
            // the pruned selection.
            populateLogList();
            activity.invalidateOptionsMenu();
        }
        Toast.makeText(activity, getString(R.string.action_delete_logs, String.valueOf(numDeleted)), Toast.LENGTH_SHORT).show();
    }

    private void onShareClicked() {
        Logging.dropBreadcrumb("Share Log Clicked");
        if (null == mRecyclerView) {
            return;
        }
        final LogsArrayAdapter adapter = (LogsArrayAdapter) mRecyclerView.getAdapter();
        if (null == adapter) {
            return;
        }
        final ArrayList<Uri> logs = new ArrayList<>();
        // Selected files that no longer exist are left out. Files are shared as URIs built by
        // FileUtils.getUriFromFile rather than as raw paths.
        for (final File file : adapter.getSelectedLogs()) {
            if (null != file && file.exists()) {
                logs.add(FileUtils.getUriFromFile(getContext(), file));
            }
        }
        final Intent sendIntent = new Intent();
        sendIntent.setType("text/plain");
        // ACTION_SEND_MULTIPLE with an ArrayList<Uri> under EXTRA_STREAM is the standard way to
        // send several attachments. The chooser lets the user pick the target app each time.
        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, logs);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject_pidmonitor, getString(R.string.app_name)));
        startActivity(Intent.createChooser(sendIntent, getString(R.string.action_share_log_title)));
        Log.d(LogsFragment.class.getSimpleName(), "Pid monitor logs sent");
    }

    @Override
    public void onItemClick(final File log) {
        Log.d(LogsFragment.class.getSimpleName(), "Log file clicked");
        Logging.dropBreadcrumb("Log File Clicked");
        final Activity activity = getActivity();
        if (null == activity) {
            return;
        }
        // invalidateOptionsMenu schedules a rebuild of the menu. The setEnabled calls below update
        // the menu instance already on screen straight away.
        activity.invalidateOptionsMenu();
        final View view = getView();

        if (null == mOptionsMenu) {
            return;
        }
        if (view == null) {
            return;
        }
        final MenuItem deleteMenuItem = mOptionsMenu.findItem(R.id.action_delete_log);
        if (null != deleteMenuItem) {
            // mAdapter is not null-checked here, because this callback is only reached through the
            // click listener of the adapter created in onCreateView.
            deleteMenuItem.setEnabled(!mAdapter.getSelectedLogs().isEmpty());
        }
        final MenuItem shareMenuItem = mOptionsMenu.findItem(R.id.action_share_log);
        if (null != shareMenuItem) {
            shareMenuItem.setEnabled(!mAdapter.getSelectedLogs().isEmpty());
        }
    }

    @UiThread
    private void populateLogList() {
        final View view = getView();
        if (null == view) {
            return;
        }
        mRecyclerView = view.findViewById(R.id.listview_logs);
        // The adapter is set only when a different one is attached, so repeated resumes do not
        // reattach the same adapter.
        if (null != mRecyclerView && mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        final List<File> logFiles = FileUtils.getLogFiles(getContext(), FileUtils.FileExt.LOG);
        if (null != mAdapter) {
            // An empty result is passed as null, which populateList treats like an empty list: it
            // clears the rows and notifies. The notifyDataSetChanged that follows then fires a
            // second time.
            if (logFiles.isEmpty()) {
                mAdapter.populateList(null);
            } else {
                mAdapter.populateList(logFiles);
            }
            mAdapter.notifyDataSetChanged();
        }
    }
}

/*
 * A RecyclerView adapter that lists log files and tracks a multi-selection of them. Each bound row
 * gets a click callback that toggles its file in the selected list and then forwards the click to
 * the caller's listener, which can read the updated selection through getSelectedLogs.
 * populateList replaces the backing list in place, so the list given to the constructor must be
 * mutable.
 */
package com.solterix.mobile.monitor.logs.ui;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import com.solterix.mobile.monitor.logs.ui.viewholder.LogViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LogsArrayAdapter extends RecyclerView.Adapter<LogViewHolder> {

    /**
     * This is the caller's list itself, cleared and refilled by populateList rather than copied.
     */
    private final List<File> mLogs;
    private final ItemClickListener mClickListener;
    /**
     * contains and remove match entries with File.equals, which compares paths. A file that
     * reappears after a reload therefore stays selected if its path is unchanged.
     */
    private final ArrayList<File> mSelectedLogs = new ArrayList<>();

    public LogsArrayAdapter(final List<File> logFiles, @NonNull final ItemClickListener itemClickListener) {
        mLogs = logFiles;
        mClickListener = itemClickListener;
    }

    public LogsArrayAdapter setSelectedLogs(@NonNull final List<File> selectedLogs) {
        mSelectedLogs.clear();
        mSelectedLogs.addAll(selectedLogs);
        return this;
    }

    @NonNull
    ArrayList<File> getSelectedLogs() {
        // Returns the live selection list, not a copy. Code that removes entries while iterating
        // must iterate over a clone.
        return mSelectedLogs;
    }

    @Override
    public LogViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return new LogViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(final LogViewHolder holder, final int position) {
        final File log = mLogs.get(position);
        // The checked state comes from the current selection, and a fresh toggle callback is
        // created on every bind.
        holder.bind(log, mSelectedLogs.contains(log), getItemClickListener());
    }

    @Override
    public int getItemCount() {
        return mLogs.size();
    }

    @UiThread
    void populateList(@Nullable final List<File> logFiles) {
        mLogs.clear();
        if (null != logFiles) {
            for (File logFile : logFiles) {
                if (null != logFile) {
                    mLogs.add(logFile);
                }
            }
        }
        notifyDataSetChanged();
    }

    void removeLog(@NonNull final File logFile) {
        synchronized (mSelectedLogs) {
            mSelectedLogs.remove(logFile);
        }
    }

    /**
     * The selection is toggled before the outer listener runs, so the listener sees the new state.
     * For example, an empty selection becomes [a.log] after a click on a.log, and a second click
     * empties it again.
     */
    private ItemClickListener getItemClickListener() {
        return log -> {
            if (mSelectedLogs.contains(log)) {
                mSelectedLogs.remove(log);
            } else {
                mSelectedLogs.add(log);
            }
            // The constructor parameter is only annotated @NonNull, which is not enforced at
            // runtime, so null is checked here.
            if (null != mClickListener) {
                mClickListener.onItemClick(log);
            }
        };
    }

    public interface ItemClickListener {
        void onItemClick(@NonNull final File log);
    }
}

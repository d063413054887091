/*
 * Shows log files as checkable rows in a RecyclerView and tracks which files are selected. Rows
 * are bound from mLogs, and each row's check mark comes from whether its file is in mSelectedLogs.
 * Row clicks, setSelectedLogs, removeLog and changeCheckState all edit that selection. The
 * optional ItemClickListener is told of each row click after the selection has been updated.
 * populateList replaces the rows and redraws them, while selection changes made outside a click do
 * not redraw anything.
 */
package com.solterix.mobile.adapters;

import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solterix.mobile.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LogsArrayAdapter extends RecyclerView.Adapter<LogsArrayAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(File logfile);
    }

    private final ArrayList<File> mSelectedLogs = new ArrayList<>();
    /**
     * This is the caller's list itself, not a copy, so populateList clears and refills the list
     * that was passed to the constructor.
     */
    private final List<File> mLogs;
    private final ItemClickListener mClickListener;

    public LogsArrayAdapter(List<File> files, @Nullable ItemClickListener listener) {
        mLogs = files;
        mClickListener = listener;
    }

    /**
     * Copies the given files into the internal selection, replacing what was there, and returns
     * this for chaining; rows already bound keep their old check marks until they are rebound.
     */
    public LogsArrayAdapter setSelectedLogs(List<File> selectedLogs) {
        mSelectedLogs.clear();
        mSelectedLogs.addAll(selectedLogs);
        return this;
    }

    /**
     * Returns the live internal list, so clicks made later show up in it.
     */
    public ArrayList<File> getSelectedLogs() {
        return mSelectedLogs;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatCheckedTextView log;

        public ViewHolder(View root) {
            super(root);
            log = root.findViewById(R.id.logfile_listitem);
        }
    }

    @Override
    public LogsArrayAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LogsArrayAdapter.ViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_logfile, parent, false));
    }

    @Override
    public void onBindViewHolder(final LogsArrayAdapter.ViewHolder holder, int listPos) {
        final File element = mLogs.get(listPos);
        if (element == null || holder == null || holder.log == null) {
            return;
        }
        holder.log.setText(element.getName());
        holder.log.setChecked(mSelectedLogs.contains(element));
        // A new listener is set on every bind so that a recycled row acts on the file it shows
        // now, not the one it showed before.
        holder.log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.log.setChecked(!holder.log.isChecked());
                // The new check state decides the edit: going from unchecked to checked adds the
                // file, and going from checked to unchecked removes it.
                if (holder.log.isChecked()) {
                    mSelectedLogs.add(element);
                } else {
                    mSelectedLogs.remove(element);
                }
                if (mClickListener != null) {
                    mClickListener.onItemClick(element);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mLogs.size();
    }

    public void populateList(List<File> files) {
        mLogs.clear();
        if(files != null) {
            mLogs.addAll(files);
        }
        notifyDataSetChanged();
    }

    public void removeLog(File file) {
        synchronized (mSelectedLogs) {
            mSelectedLogs.remove(file);
        }
    }

    public void changeCheckState(File file) {
        synchronized (mSelectedLogs) {
            if (mSelectedLogs.contains(file)) {
                mSelectedLogs.remove(file);
            } else {
                mSelectedLogs.add(file);
            }
        }
    }
}

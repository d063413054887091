/*
 * Feeds a list of PIDs to MonitorPidViewHolder rows and passes each row the current unit setting
 * when it binds. populateList swaps the contents and redraws all rows.
 */
package com.solterix.mobile.monitor.monitor.ui;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewGroup;

import com.pnuema.android.obd.models.PID;
import com.solterix.mobile.monitor.monitor.ui.viewholder.MonitorPidViewHolder;

import java.util.ArrayList;
import java.util.List;

public class MonitorArrayAdapter extends RecyclerView.Adapter<MonitorPidViewHolder> {

    private final ArrayList<PID> pids;
    /**
     * Static, so setMetric on any instance changes the units for every MonitorArrayAdapter; rows
     * bound earlier keep their old units until they are rebound.
     */
    private static boolean mMetric;

    public MonitorArrayAdapter(@NonNull ArrayList<PID> elements) {
        pids = elements;
    }

    /**
     * Sets this adapter's display units.
     *
     * @param metricUnits true for metric units, false for imperial.
     * @return The adapter instance for convenient method call on construction.
     */
    public MonitorArrayAdapter setMetric(boolean metricUnits) {
        mMetric = metricUnits;
        return this;
    }

    @Override
    public MonitorPidViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MonitorPidViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(MonitorPidViewHolder holder, int listPos) {
        holder.bind(pids.get(listPos), mMetric);
    }

    @Override
    public int getItemCount() {
        return pids.size();
    }

    /**
     * Refills the same list that was given to the constructor, then redraws every row.
     */
    public void populateList(List<PID> items) {
        pids.clear();
        pids.addAll(items);
        notifyDataSetChanged();
    }

}

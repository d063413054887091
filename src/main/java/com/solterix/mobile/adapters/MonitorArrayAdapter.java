package com.solterix.mobile.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldatro.lib.models.PID;
import com.solterix.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class MonitorArrayAdapter extends RecyclerView.Adapter<MonitorArrayAdapter.ViewHolder> {

    private final ArrayList<PID> pids;
    /**
     * Static, so setMetric on any instance changes the units for every MonitorArrayAdapter.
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

    public static class ViewHolder extends RecyclerView.ViewHolder {
        PID data;
        AppCompatTextView pid;
        AppCompatTextView value;

        public ViewHolder(View root) {
            super(root);
            pid = root.findViewById(R.id.monitor_pidname);
            value = root.findViewById(R.id.monitor_pidvalue);
        }
    }

    @Override
    public MonitorArrayAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MonitorArrayAdapter.ViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_monitor, parent, false));
    }

    @Override
    public void onBindViewHolder(MonitorArrayAdapter.ViewHolder holder, int listPos) {
        PID element = pids.get(listPos);
        if (element == null || holder == null || holder.pid == null) {
            return;
        }
        // Display the PID description
        holder.pid.setText(element.Description);
        // Link the PID model to the UI object (in this case an item inside the list)
        holder.data = element;
        if (holder.value == null) {
            return;
        }
        // Shows "--" until a result string exists. Otherwise it shows the result and its units,
        // for example "88 km/h". Imperial units are used only when metric is off and ImperialUnits
        // is set.
        holder.value.setText(element.CalculatedResultString == null
                ? "--"
                : element.CalculatedResult + " " + (!mMetric && element.ImperialUnits != null
                ? element.ImperialUnits
                : element.Units));
    }

    @Override
    public int getItemCount() {
        return pids.size();
    }

    /**
     * Refills the constructor's list in place; passing that same list would clear it before addAll
     * and leave it empty.
     */
    public void populateList(List<PID> items) {
        pids.clear();
        pids.addAll(items);
        notifyDataSetChanged();
    }

}

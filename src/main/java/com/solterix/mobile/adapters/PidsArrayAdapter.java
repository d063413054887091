/*
 * Lists PIDs as checkable rows whose checked state lives in the static SelectedPids store rather
 * than in the adapter. Each bind reads membership from SelectedPids. Each click flips the check
 * mark, then adds or removes the row's PID there and drops a logging breadcrumb. Because the store
 * is static, selections outlast row recycling and are shared across adapter instances.
 */
package com.solterix.mobile.adapters;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.pnuema.android.obd.models.PID;
import com.solterix.android.R;
import com.solterix.mobile.statics.Logging;
import com.solterix.mobile.statics.SelectedPids;

import java.util.List;

public class PidsArrayAdapter extends RecyclerView.Adapter<PidsArrayAdapter.ViewHolder> {
    
    private static final String TAG = PidsArrayAdapter.class.getSimpleName();
    
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on bind and read by the click listener, so a click acts on the PID the row currently
         * shows.
         */
        public PID data;
        public CheckedTextView pid;

        public ViewHolder(View itemView) {
            super(itemView);
            pid = itemView.findViewById(R.id.pid_listitem);
        }
    }

    /**
     * Held by reference; the adapter itself never edits this list or redraws when it changes.
     */
    private final List<PID> pids;

    public PidsArrayAdapter(@NonNull List<PID> elements) {
        pids = elements;
    }


    @NonNull
    @Override
    public PidsArrayAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new PidsArrayAdapter.ViewHolder(
                LayoutInflater
                        .from(viewGroup.getContext())
                        .inflate(R.layout.listitem_pid, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final PidsArrayAdapter.ViewHolder viewHolder, int position) {
        final PID element = pids.get(position);
        // Rows with a null PID or no CheckedTextView skip binding entirely.
        if (element != null && viewHolder.pid != null) {
            viewHolder.data = element;
            viewHolder.pid.setChecked(SelectedPids.containsPid(element));
            viewHolder.pid.setText(element.Description);
            viewHolder.pid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewHolder.pid.setChecked(!viewHolder.pid.isChecked());
                    if (viewHolder.pid.isChecked()) {
                        Logging.dropBreadcrumb("Pid Selected");
                        SelectedPids.addElement(viewHolder.data);
                    } else {
                        Logging.dropBreadcrumb("Pid Unselected");
                        SelectedPids.removeElement(viewHolder.data);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return pids.size();
    }
}

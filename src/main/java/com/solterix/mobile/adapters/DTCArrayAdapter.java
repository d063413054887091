package com.solterix.mobile.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.eldatro.lib.models.DTC;
import com.solterix.mobile.R;

import java.util.List;

/**
 * Adapter for the listview that displays the DTCs in an array.
 * This handles all the recycling logic in a way that's easy to read.
 */
public class DTCArrayAdapter extends RecyclerView.Adapter<DTCArrayAdapter.ViewHolder> {

    @NonNull
    private final List<DTC> dtcs;
    @NonNull
    private final DTCItemClicked dtcItemClicked;

    public interface DTCItemClicked {
        void onDTCItemClicked(DTC dtc);
    }

    public DTCArrayAdapter(@NonNull List<DTC> elements, @NonNull DTCItemClicked itemClicked) {
        dtcs = elements;
        dtcItemClicked = itemClicked;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_dtc, parent, false));
    }

    /**
     * Bind a ViewHolder instance to a DTC object
     *
     * @param holder  Instance the ViewHolder that is responsible for the UI elements for this DTC object.
     * @param listPos The position in the list of the DTC object that we bound to.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int listPos) {
        DTC element = dtcs.get(listPos);
        // If the DTC, the holder, the code view or the mode is null, the method returns before
        // anything is set, so the row is left as it was.
        if (element == null || holder == null || holder.code == null || element.mode == null) {
            return;
        }
        Context context = holder.code.getContext();
        // Display the DTC code
        holder.code.setText(element.code);
        // Link the DTC model to the UI object (in this case an item inside the list)
        holder.data = element;
        if (holder.description == null) {
            return;
        }
        // Both branches set text, colour and typeface because holders are recycled; otherwise a
        // row reused from an unknown-description entry would stay grey and italic.
        if (element.description != null) {
            holder.description.setText(element.description);
            holder.description.setTextColor(ContextCompat.getColor(holder.code.getContext(), R.color.darkgrey));
            holder.description.setTypeface(null, Typeface.NORMAL);
        } else {
            holder.description.setText(context.getString(R.string.trouble_codes_dtc_descripton_unknown));
            holder.description.setTextColor(ContextCompat.getColor(holder.code.getContext(), R.color.ghosttext));
            holder.description.setTypeface(null, Typeface.ITALIC);
        }

        if (holder.mode == null) {
            return;
        }
        // Only the exact strings "03", "07" and "0A" get a label; any other mode leaves the mode
        // view as it was.
        switch (element.mode) {
            case "03":
                holder.mode.setText(context.getString(R.string.trouble_codes_mode_3));
                holder.mode.setTextColor(ContextCompat.getColor(holder.mode.getContext(), R.color.green));
                break;
            case "07":
                holder.mode.setText(context.getString(R.string.trouble_codes_mode_7));
                holder.mode.setTextColor(ContextCompat.getColor(holder.mode.getContext(), R.color.yellow));
                break;
            case "0A":
                holder.mode.setText(context.getString(R.string.trouble_codes_mode_A));
                holder.mode.setTextColor(ContextCompat.getColor(holder.mode.getContext(), R.color.red));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return dtcs.size();
    }

    /**
     * Called when the user clicks on a DTC item
     *
     * @param dtc The DTC instance that was clicked.
     */
    private void dtcClicked(@NonNull DTC dtc) {
        // Clicks only reach here from a holder whose data is set, so dtc is never null.
        dtcItemClicked.onDTCItemClicked(dtc);
    }

    /**
     * App specific implementation of the Listview ViewHolder class.
     * This manages the UI elements for each row in the List.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        // This stores a reference to the DTC object that is linked to this row
        DTC data;
        AppCompatTextView code;
        AppCompatTextView description;
        LinearLayout listitem;
        AppCompatTextView mode;

        /**
         * Create an instance of the ViewHolder for a given DTC object
         *
         * @param root The root view of the ViewHolder
         */
        ViewHolder(@NonNull View root) {
            // Call the super class to initialize the object
            super(root);
            // This is a way to handle an OnClickListener within an object instead of having to handle it from the outside
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Call DTCClicked and pass in the DTC for this ViewHolder
                    if (data != null) {
                        dtcClicked(data);
                    }
                }
            });
            // Any of these can be null if the layout lacks the id, which is why onBindViewHolder
            // checks each view before use.
            code = root.findViewById(R.id.dtc_code);
            description = root.findViewById(R.id.dtc_description);
            listitem = root.findViewById(R.id.dtc_listitem);
            mode = root.findViewById(R.id.dtc_mode);
        }
    }
}

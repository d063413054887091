/*
 * Inflates one trouble-code row and fills its code, description and mode labels from a DTC; bind
 * stores the DTC so that the click listener, set once in init, hands the currently bound item to
 * the DTCItemClicked callback.
 */
package com.solterix.mobile.troublecodes.ui.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pnuema.android.obd.models.DTC
import com.solterix.android.R
import com.solterix.mobile.troublecodes.ui.DTCArrayAdapter

class TroubleCodeViewHolder(parent: ViewGroup, dtcItemClicked: DTCArrayAdapter.DTCItemClicked) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.listitem_dtc, parent, false)) {

    /**
     * Set only by bind; a click before the first bind would throw, since the listener reads this
     * lateinit property.
     */
    lateinit var data: DTC

    private var code: AppCompatTextView = itemView.findViewById(R.id.dtc_code)
    private var description: AppCompatTextView = itemView.findViewById(R.id.dtc_description)
    private var mode: AppCompatTextView = itemView.findViewById(R.id.dtc_mode)

    init {
        // The listener reads data at click time, so after the row is recycled it reports the DTC
        // bound last, not one fixed at construction.
        itemView.setOnClickListener {
            dtcItemClicked.onDTCItemClicked(data)
        }
    }

    /**
     * Sets the data in the view
     */
    fun bind(dtc: DTC) {
        val context = code.context
        code.text = dtc.code
        data = dtc
        // A null description shows the unknown-description string in the no-description style;
        // each branch sets both text and style, so a recycled row never keeps the other branch's
        // look.
        if (dtc.description != null) {
            description.text = dtc.description
            description.setTextAppearance(context, R.style.DTCText_Normal)
        } else {
            description.text = context.getString(R.string.trouble_codes_dtc_descripton_unknown)
            description.setTextAppearance(context, R.style.DTCText_NoDescription)
        }
        // Only "03", "07" and "0A" set the mode label and color; null or any other value shows no
        // label, so a recycled row does not keep the previous item's mode.
        mode.text = ""
        if (dtc.mode != null) {
            when (dtc.mode) {
                "03" -> {
                    mode.text = context.getString(R.string.trouble_codes_mode_3)
                    mode.setTextColor(ContextCompat.getColor(mode.context, R.color.green))
                }
                "07" -> {
                    mode.text = context.getString(R.string.trouble_codes_mode_7)
                    mode.setTextColor(ContextCompat.getColor(mode.context, R.color.yellow))
                }
                "0A" -> {
                    mode.text = context.getString(R.string.trouble_codes_mode_A)
                    mode.setTextColor(ContextCompat.getColor(mode.context, R.color.red))
                }
            }
        }
    }
}

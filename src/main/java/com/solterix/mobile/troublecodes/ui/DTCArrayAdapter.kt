/*
 * Feeds a RecyclerView with trouble codes: setDtcs replaces the whole backing list and redraws
 * every row, each row is a TroubleCodeViewHolder bound to one DTC, and taps reach the
 * DTCItemClicked callback given to the constructor.
 */
package com.solterix.mobile.troublecodes.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pnuema.android.obd.models.DTC
import com.solterix.mobile.troublecodes.ui.viewholder.TroubleCodeViewHolder

class DTCArrayAdapter(private val dtcItemClicked: DTCItemClicked): RecyclerView.Adapter<TroubleCodeViewHolder>()  {

    private val dtcs: ArrayList<DTC> = ArrayList()

    /**
     * The list is copied, so later changes to the caller's list do not reach the adapter until
     * setDtcs is called again.
     */
    fun setDtcs(value: List<DTC>) {
        dtcs.clear()
        dtcs.addAll(value)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TroubleCodeViewHolder {
        return TroubleCodeViewHolder(parent, dtcItemClicked)
    }

    override fun onBindViewHolder(viewHolder: TroubleCodeViewHolder, position: Int) {
        viewHolder.bind(dtcs[position])
    }

    override fun getItemCount(): Int {
        return dtcs.size
    }

    interface DTCItemClicked {
        fun onDTCItemClicked(dtc: DTC)
    }
}

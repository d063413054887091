/*
 * Inflates a checkable list row for one log file, shows its name and selection, and on a click
 * flips the shown check before handing the file to the adapter's listener.
 */
package com.solterix.mobile.monitor.logs.ui.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.recyclerview.widget.RecyclerView
import com.solterix.android.R
import com.solterix.mobile.monitor.logs.ui.LogsArrayAdapter
import java.io.File

class LogViewHolder(
    parent: ViewGroup
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(R.layout.listitem_logfile, parent, false)
) {
    private val log: AppCompatCheckedTextView = itemView.findViewById(R.id.logfile_listitem)

    /**
     * Shows the file's name and check state; a click toggles the check and tells the listener.
     */
    fun bind(file: File, selected: Boolean, listener: LogsArrayAdapter.ItemClickListener) {
        log.text = file.name
        // Set on every bind, since a recycled row would otherwise keep the check of the file it
        // showed before.
        log.isChecked = selected
        log.setOnClickListener {
            log.isChecked = !log.isChecked
            // The listener gets only the file, not the new check state, so it must track selection
            // itself.
            listener.onItemClick(file)
        }
    }
}

/*
 * Binds one PID to a list row, showing its description and its calculated value with units, or
 * "--" when there is no result.
 */
package com.solterix.mobile.monitor.monitor.ui.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.pnuema.android.obd.models.PID
import com.solterix.android.R

class MonitorPidViewHolder(
    parent: ViewGroup
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(R.layout.listitem_monitor, parent, false)
) {
    private val pid: AppCompatTextView = itemView.findViewById(R.id.monitor_pidname)
    private val value: AppCompatTextView = itemView.findViewById(R.id.monitor_pidvalue)

    fun bind (pid: PID?, metric: Boolean) {
        pid?.let {
            this.pid.text = it.Description
            // The value appears only when the result string is not null. When metric is false,
            // ImperialUnits is used, falling back to Units if it is null. For example, metric
            // false with ImperialUnits null shows Units.
            this.value.text = it.CalculatedResultString?.let { _ ->
                "${it.CalculatedResult} ${if (metric) it.Units else it.ImperialUnits ?: it.Units}"
            } ?: run {
                "--"
            }
        }
    }
}

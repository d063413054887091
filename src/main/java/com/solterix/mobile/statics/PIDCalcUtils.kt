/*
 * Estimates PID reads per second from the mean nonzero RetrievalTime, taken as milliseconds.
 */
package com.solterix.mobile.statics

import com.pnuema.android.obd.models.PID
import kotlin.math.roundToLong

object PIDCalcUtils {

    fun getPidsPerSecond(pids: List<PID>): Long {
        if (pids.isEmpty()) return 0

        var divisor = 0
        var sum = 0
        for (pid in pids) {
            if (pid.RetrievalTime != 0L) {
                divisor++
                sum += pid.RetrievalTime.toInt()
            }
        }

        if (divisor == 0 || sum == 0) return 0

        // The mean uses integer division. For example, times of 100 and 250 give a mean of 175,
        // and 1000/175 rounds to 6.
        return (1000/(sum/divisor).toDouble()).roundToLong()
    }
}

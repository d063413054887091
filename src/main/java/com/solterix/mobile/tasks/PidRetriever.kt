/*
 * Callback contract through which GetPIDsTask reports results and cancellation.
 */
package com.solterix.mobile.tasks

import com.pnuema.android.obd.models.PID

interface PidRetriever
{
    fun onPidsRetrieved(pids: List<PID>)
    fun onRetrieverCanceled()
}

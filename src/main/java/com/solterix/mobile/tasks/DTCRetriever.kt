/*
 * Callback contract through which a DTC list is handed to an implementer.
 */
package com.solterix.mobile.tasks

import com.pnuema.android.obd.models.DTC

interface DTCRetriever {
    fun populateDTCList(dtcs: ArrayList<DTC>)
}

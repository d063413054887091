/*
 * Exposes trouble codes through LiveData: getDTCs starts a GetDTCTask with this model as its
 * DTCRetriever, and populateDTCList publishes the returned list to observers.
 */
package com.solterix.mobile.troublecodes.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import com.pnuema.android.obd.models.DTC
import com.solterix.mobile.tasks.DTCRetriever
import com.solterix.mobile.tasks.GetDTCTask

class TroubleCodesViewModel : DTCRetriever {

    val listOfDTCs = MutableLiveData<ArrayList<DTC>>()

    override fun populateDTCList(list: ArrayList<DTC>) {
        listOfDTCs.value = list
    }

    fun getDTCs() {
        GetDTCTask().execute(this)
    }
}

/*
 * Runs one GetPIDsTask at a time to poll the selected PIDs. Each returned list goes to the
 * LiveData for the current stage, either the wide open throttle scan or recording. Callers start a
 * stage with startWOTLooper or startRecordingLooper, and each one cancels any earlier task first.
 * stopLooper cancels the task and returns the stage to NONE. The task reports back through the
 * PidRetriever callbacks this class implements.
 */
package com.solterix.mobile.dynomometer.ui.viewmodel

import android.content.Context
import android.os.AsyncTask
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pnuema.android.obd.models.PID
import com.solterix.mobile.dynomometer.ui.DynoStage
import com.solterix.mobile.statics.BluetoothUtils
import com.solterix.mobile.statics.FileUtils
import com.solterix.mobile.statics.SelectedPids
import com.solterix.mobile.tasks.GetPIDsTask
import com.solterix.mobile.tasks.PidRetriever

class DynamometerViewModel : ViewModel(), PidRetriever {
    private var pidLooperTask: AsyncTask<PidRetriever, PID, Collection<PID>>? = null

    val liveDataWOTScan = MutableLiveData<List<PID>>()
    val liveDataRecording = MutableLiveData<List<PID>>()
    val liveDataRetrieverCanceled = MutableLiveData<Boolean>()


    private var stage: DynoStage  = DynoStage.NONE //Hold the current state the view is on

    var throttlePID: PID ?= null
    var rpmPID: PID ?= null

    fun stopLooper() {
        // cancel(true) also interrupts a running task. Setting the stage to NONE makes
        // onPidsRetrieved drop any later lists.
        pidLooperTask?.cancel(true)

        stage = DynoStage.NONE
    }

    /*
        DynoStage.WOT_SCAN:: setup the looper for the wide open throttle scan, or connect to the adapter when no ELM is connected
     */
    fun startWOTLooper(context: Context) {
        if (BluetoothUtils.isELMConnected()) {
            stopLooper()

            stage = DynoStage.WOT_SCAN

            pidLooperTask = GetPIDsTask(context, SelectedPids.getSelectedPids(), true, null)
                .execute(this)
        } else {
            // Without a connected ELM only a connection is started, and the stage and any running
            // task stay as they were.
            BluetoothUtils.connectToBluetoothAdapter(context)
        }
    }
    /*
        DynoStage.RECORDING:: setup the looper for the recording stage
     */
    fun startRecordingLooper(context: Context) {
        stopLooper()

        stage = DynoStage.RECORDING

        pidLooperTask = GetPIDsTask(context, SelectedPids.getSelectedPids(), true, FileUtils.FileExt.VDYNO)
            .execute(this)
    }

    override fun onPidsRetrieved(list: List<PID>) {
        // Setting value instead of postValue requires these callbacks to run on the main thread.
        when (stage) {
            DynoStage.RECORDING -> liveDataRecording.value = list
            DynoStage.WOT_SCAN -> liveDataWOTScan.value = list
            else -> {

            }
        }
    }

    override fun onRetrieverCanceled() {
        liveDataRetrieverCanceled.value = true
    }

    val currentStage: DynoStage
        get() = stage

}

/*
 * Polls an OBD-II adapter in the background, running one OBDCommand for each PID in insertion
 * order and repeating these passes until the task is cancelled. After each pass the whole PID set
 * is published. On the UI thread, onProgressUpdate can append a CSV row to a log file, and it
 * hands the PIDs to the first PidRetriever given to execute. A PID that returns no data goes on an
 * ignore list and is skipped on later passes. Cancellation from outside, from an I/O or interrupt
 * error, or from every PID being ignored ends the loop; the log file is then sent to the cloud and
 * closed, and onCancelled notifies the retriever.
 */
package com.solterix.mobile.tasks

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.pnuema.android.obd.commands.OBDCommand
import com.pnuema.android.obd.models.PID
import com.solterix.mobile.statics.BluetoothUtils
import com.solterix.mobile.statics.FileUtils
import com.solterix.mobile.statics.SettingsUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedHashSet

/**
 * mLoop does not control the polling loop, which runs until cancellation either way; it only
 * decides whether progress updates write log rows.
 */
class GetPIDsTask(context: Context, pidList: Collection<PID>, private val mLoop: Boolean, ext: FileUtils.FileExt?) : AsyncTask<PidRetriever, PID, Collection<PID>>() {
    private val TAG = javaClass.simpleName

    private var mRetriever: PidRetriever? = null

    /**
     * Taken once at construction, this is the zero point for the time column of every log row.
     */
    private val localEpoch = Calendar.getInstance().timeInMillis

    private val rawBytes: ByteArray = ByteArray(4)
    private val iStream:ByteArrayInputStream  = ByteArrayInputStream(rawBytes)
    private val oStream: ByteArrayOutputStream = ByteArrayOutputStream()
    private val mIgnorePids = ArrayList<PID>()
    /**
     * The LinkedHashSet drops duplicate PIDs and keeps insertion order, so header columns and
     * value columns line up across rows.
     */
    private val mPids = LinkedHashSet<PID>()
    private val mLogFileType: FileUtils.FileExt = ext?: FileUtils.FileExt.NONE

    private var headersWritten = false

    private val contextWeakReference = WeakReference<Context>(context)

    init {
        mPids.addAll(pidList)
    }

    /**
     * Returns null when the context is gone, no retriever is given, or the adapter is not
     * connected. In the last case cancel(true) also routes completion to onCancelled.
     */
    override fun doInBackground(vararg retrievers: PidRetriever): Collection<PID>? {
        val context = contextWeakReference.get()
        if (context == null )
            return null
        if (retrievers.isEmpty()) {
            Log.e(TAG, "no retriever was specified")
            return null
        }

        if (!BluetoothUtils.isELMConnected()) {
            cancel(true)
            return null
        }

        // Only the first retriever is used; any further arguments are ignored.
        mRetriever = retrievers[0]

        // run while no cancellation has been made
        while (!isCancelled) {

            try {
                // The whole pass holds the lock on mPids, so the set and the ignore list are not
                // read half-updated by other code locking the same set.
                synchronized(mPids) {
                    // Once every PID is on the ignore list, or there is none, the task cancels
                    // itself, and the outer loop stops after this pass.
                    if (mIgnorePids.size == mPids.size && mIgnorePids.containsAll(mPids)) {
                        cancel(true)
                    }
                    for(pid: PID in mPids) {
                        if (mIgnorePids.contains(pid)) continue
                        // Units are read from settings for every command, so a settings change
                        // applies from the next pass.
                        val obd = OBDCommand(pid).setUnitType(SettingsUtils.getMetricUnits(context))
                        // This blocks on the Bluetooth socket streams until the adapter answers or
                        // an exception is thrown.
                        obd.run(
                                BluetoothUtils.getBluetoothSocket().inputStream,
                                BluetoothUtils.getBluetoothSocket().outputStream
                        )

                        Log.d(TAG, pid.Description + ": " + obd.formattedResult + "  (" + obd.callDuration + "ms)")

                        pid.RetrievalTime = obd.callDuration
                        // A PID with no data is never retried by this task.
                        if (pid.Data == null) {
                            Log.d(TAG, pid.Description + " (" + pid.Mode + " " + pid.PID + ") added to ignore list")
                            mIgnorePids.add(pid)
                        }
                    }
                }
            } catch (io: IOException) {
                // An error stops the loop only after the current pass finishes, so partial results
                // are still published once.
                Log.d(TAG, "IOException on running: " + io.message, io)
                cancel(true)
            } catch (ie: InterruptedException) {
                Log.d(TAG, "InterruptedException on running: " + ie.message, ie)
                cancel(true)
            } finally {
                try {
                    iStream.close()
                } catch (io: IOException) {
                    Log.d(TAG, "InterruptedException on closing bluetooth input stream: " + io.message, io)
                }
                try {
                    oStream.close()
                } catch (io: IOException) {
                    Log.d(TAG, "InterruptedException on closing bluetooth output stream: " + io.message, io)
                }
            }

            // update the UI
            publishProgress(*mPids.toTypedArray())
        }
        // This runs for every loop exit, including self-cancellation, but not for the early
        // returns above.
        FileUtils.writeDynoFileToCloud(context)
        FileUtils.closeFile()
        return mPids
    }

    override fun onProgressUpdate(vararg values: PID) {
        super.onProgressUpdate(*values)
        if (mLoop)
            writePidValuesToLogFile()
        // The vararg array is copied into a List for the callback.
        mRetriever?.onPidsRetrieved(listOf(*values))
    }

    override fun onCancelled(pids: Collection<PID>?) {
        super.onCancelled(pids)
        Log.d(TAG, "onCancelled")
        // The retriever is told of cancellation only if doInBackground got far enough to store it.
        mRetriever?.onRetrieverCanceled()
    }

    /**
     * Writes the header once, in the order the task's PIDs were given. "RPM" and "Speed" give
     * "Time,RPM,Speed\r\n".
     * The flag is set even when nothing was written.
     */
    private fun addHeadersToMemoryFile(){
        if (headersWritten) return
        var headerLine = ""
        for (pid in mPids) {
            headerLine+=if ("" == headerLine) "" else ","
            headerLine+=pid.Description
        }
        val context = contextWeakReference.get()
        if (mLogFileType != FileUtils.FileExt.NONE && context != null) {
            FileUtils.writeToLogFile(context, ("Time," + headerLine + "\r\n").toByteArray(Charsets.UTF_8), mLogFileType)
        }
        headersWritten = true
    }

    /**
     * Columns follow the same order as the header. A missing result is written as
     * "0". The time column is milliseconds since the task was created: 1500 ms later gives
     * "1500,<values>\r\n".
     */
    private fun writePidValuesToLogFile(){
        if (mLogFileType == FileUtils.FileExt.NONE) return
        addHeadersToMemoryFile()
        var valueLine = ""
        for (pid in mPids){
            valueLine +=
                if ("" == valueLine) ""
                else ","
            valueLine +=
                if (pid.CalculatedResultString == null) {
                    "0"
                }
                else{
                    pid.CalculatedResult
                }
        }
        if (valueLine.trim { it <= ' ' }.length > 0 ) {
            val context = contextWeakReference.get()
            val currentTimeMillis = Calendar.getInstance().timeInMillis
            valueLine = (currentTimeMillis - localEpoch).toString() + "," + valueLine + "\r\n"
            FileUtils.writeToLogFile(context, valueLine.toByteArray(Charsets.UTF_8), mLogFileType)
        }
    }

}

/*
 * Reads diagnostic trouble codes from an ELM adapter over the shared Bluetooth socket by sending
 * mode 03, 07 and 0A requests in turn, then turns each raw reply into five-character codes.
 * Descriptions come from a reference list loaded once when the task is built. The retriever passed
 * as the first execute argument gets the combined list through populateDTCList. It gets an empty
 * list when the adapter is not connected or a command fails.
 */
package com.solterix.mobile.tasks

import android.os.AsyncTask
import android.util.Log
import com.pnuema.android.obd.commands.OBDCommand
import com.pnuema.android.obd.enums.ObdModes
import com.pnuema.android.obd.models.DTC
import com.pnuema.android.obd.models.PID
import com.pnuema.android.obd.statics.DTCUtils
import com.solterix.mobile.statics.BluetoothUtils
import java.io.IOException
import java.util.Locale

class GetDTCTask : AsyncTask<DTCRetriever, Void, ArrayList<DTC>>() {
    /**
     * Filled in init; if DTCUtils throws IOException it stays empty, and codes then get no
     * description.
     */
    private val referenceDTCs: ArrayList<DTC>
    private var retriever: DTCRetriever? = null

    init {
        this.referenceDTCs = ArrayList<DTC>()

        try {
            val dtcs = DTCUtils.getDTCList()

            if (dtcs != null && !dtcs.isEmpty()) {
                referenceDTCs.addAll(dtcs)
            }
        } catch (ignore: IOException) {
        }

    }

    override fun doInBackground(vararg retrievers: DTCRetriever): ArrayList<DTC>? {
        // Each task reports to its own retriever, connected or not.
        retriever = retrievers[0]
        // When no adapter is connected this returns null, which onPostExecute turns into an empty
        // list.
        if (BluetoothUtils.isELMConnected()) {
            try {
                val returnList = ArrayList<DTC>()

                //MODE 03
                val pid = PID()
                pid.setMode(ObdModes.MODE_03)
                // One PID object is reused for all three requests; only its mode changes before
                // each new OBDCommand is built.
                pid.setPID("")

                var command = OBDCommand(pid)
                command.setIgnoreResult(true)
                // The three commands run one after another on the same socket streams, so each
                // reply is read before the next request is written.
                command.run(BluetoothUtils.getBluetoothSocket().inputStream, BluetoothUtils.getBluetoothSocket().outputStream)
                val mode3DTCs = command.rawResult

                //MODE 07
                pid.setMode(ObdModes.MODE_07)
                pid.setPID("")

                command = OBDCommand(pid)
                command.setIgnoreResult(true)
                command.run(BluetoothUtils.getBluetoothSocket().inputStream, BluetoothUtils.getBluetoothSocket().outputStream)
                val mode7DTCs = command.rawResult

                //MODE 0A
                pid.setMode(ObdModes.MODE_0A)
                pid.setPID("")

                command = OBDCommand(pid)
                command.setIgnoreResult(true)
                command.run(BluetoothUtils.getBluetoothSocket().inputStream, BluetoothUtils.getBluetoothSocket().outputStream)
                val modeADTCs = command.rawResult

                Log.d(TAG, "Mode 03 Raw: $mode3DTCs")
                Log.d(TAG, "Mode 07 Raw: $mode7DTCs")
                Log.d(TAG, "Mode 0A Raw: $modeADTCs")

                returnList.addAll(translateRawDTCData(ObdModes.MODE_03, mode3DTCs))
                returnList.addAll(translateRawDTCData(ObdModes.MODE_07, mode7DTCs))
                returnList.addAll(translateRawDTCData(ObdModes.MODE_0A, modeADTCs))

                return returnList
            } catch (exception: IOException) {
                Log.d(TAG, exception.message, exception)
                // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, and
                // the null below is discarded.
                cancel(true)
            } catch (exception: InterruptedException) {
                Log.d(TAG, exception.message, exception)
                cancel(true)
            }

        }

        return null
    }

    // A failed command cancels the task; its retriever still gets the empty list.
    override fun onCancelled() {
        onPostExecute(null)
    }

    override fun onPostExecute(result: ArrayList<DTC>?) {
        super.onPostExecute(result)
        // retriever is only set in doInBackground; if it was never set, nothing is reported.
        retriever?.run {
            if (result == null) {
                populateDTCList(ArrayList())
            } else {
                populateDTCList(result)
            }
        }
    }

    private fun translateRawDTCData(mode: ObdModes, rawData: String): List<DTC> {
        // Only an exact "NODATA" reply is treated as empty; any other text goes through parsing.
        if (rawData == "NODATA") {
            return ArrayList()
        }
        val tDataList = ArrayList<String>()
        // Splits on carriage returns and drops trailing empty pieces, so a reply ending in "\r"
        // adds no blank line.
        val lines = rawData.split("""\r""".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var curTroubleString = StringBuilder()
        for (line in lines) {
            if (line.contains(":")) {
                // Segments are numbered in hex: 0 to 9, then A to F.
                if (Integer.parseInt(line[0].toString(), 16) == 0) {
                    // A new segment 0 starts a new message, so the text gathered for the previous
                    // one is saved first.
                    if (curTroubleString.toString().trim { it <= ' ' }.isNotEmpty()) {
                        tDataList.add(curTroubleString.toString())
                    }
                    // Skips four characters past the colon. For "0:12345678" the kept text starts
                    // at index 6, which is "5678".
                    curTroubleString = StringBuilder(
                            line.substring(
                                    line.indexOf(":") + 5
                            )
                    )
                } else {
                    curTroubleString.append(
                            line.substring(
                                    line.indexOf(":") + 1
                            )
                    )
                }
            } else if (line.length > 4) {
                // A reply without segment numbers loses its first four characters, and lines of
                // four characters or fewer are ignored.
                tDataList.add(
                        line.substring(
                                4
                        )
                )
            }
        }
        // Saves the last multi-segment message, which no later segment 0 would flush.
        if (curTroubleString.toString().trim { it <= ' ' }.isNotEmpty()) {
            tDataList.add(curTroubleString.toString())
        }
        var dataHex: String
        val hexData = ArrayList<String>()
        for (tData in tDataList) {
            var x = 0
            // Each code is four hex characters; a shorter remainder is dropped, and "0000" groups
            // are skipped as padding.
            while (x + 4 <= tData.length) {
                dataHex = tData.substring(x, x + 4)
                if (dataHex.replace('0', ' ').trim { it <= ' ' }.isNotEmpty()) {
                    hexData.add(dataHex)
                }
                x += 4
            }
        }

        val codes = ArrayList<DTC>()
        for (trouble in hexData) {
            val dtc = DTC()
            dtc.setMode(mode)
            try {
                val troubleCode = Integer.parseInt(trouble, 16)
                // Top two bits pick the letter, the next two give the first digit, and the three
                // low nibbles follow. For "0133": bits 00 give P, 00 gives 0, then 1, 3, 3, so the
                // code is "P0133". For "C123" the code is "U0123".
                dtc.code = (TROUBLE_CODE_FIRST_LETTER[(troubleCode shl 16).ushr(30) and 0x3] + ((troubleCode shl 18).ushr(30) and 0x3) +
                        Integer.toHexString((troubleCode shl 20).ushr(28)) +
                        Integer.toHexString((troubleCode shl 24).ushr(28)) +
                        Integer.toHexString((troubleCode shl 28).ushr(28))).toUpperCase(Locale.US)
            } catch (ignored: NumberFormatException) {
                // A group that is not valid hex is kept as the code text unchanged.
                dtc.code = trouble
            }

            // Matching trims both codes and ignores case; the first match wins, and no match
            // leaves the description unset.
            for (code in referenceDTCs) {
                if (code.code.trim { it <= ' ' }.toUpperCase(Locale.US) == dtc.code.trim { it <= ' ' }.toUpperCase(Locale.US)) {
                    dtc.description = code.description
                    break
                }
            }
            codes.add(dtc)
            Log.d(TAG, "Trouble code translation: $trouble => ${dtc.code}: ${dtc.description}")
        }
        return codes
    }

    companion object {
        private val TAG = GetDTCTask::class.java.simpleName
        /**
         * Indexed by the top two bits of the 16-bit code, 0 to 3.
         */
        private val TROUBLE_CODE_FIRST_LETTER = arrayOf("P", "C", "B", "U")
    }
}

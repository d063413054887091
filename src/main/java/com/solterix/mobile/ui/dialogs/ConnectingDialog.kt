/*
 * Shows a progress dialog announcing a connection to the device stored in SettingsUtils, and
 * closes itself when the fragment is recreated.
 */
package com.solterix.mobile.ui.dialogs

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.solterix.android.R
import com.solterix.mobile.statics.SettingsUtils

class ConnectingDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // A non-null bundle means the fragment is being restored after recreation, so it dismisses
        // instead of showing the dialog again.
        if (savedInstanceState != null) {
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // The two trailing true arguments make the progress indeterminate and let the user cancel
        // it.
        return ProgressDialog.show(
            context, getString(R.string.bluetooth_connecting_title),
            getString(R.string.bluetooth_connecting_message,
                SettingsUtils.getSelectedDevice(context)
            ), true, true
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

/*
 * Hosts TroubleCodesFragment in the drawer layout and handles its callbacks. The fragment is added
 * only on a fresh start, so after recreation the restored one is reused. It rebuilds the options
 * menu whenever codes load. Tapping a code opens a lookup page in a browser. It also owns the
 * static flag through which the fragment decides whether clearing is enabled.
 */
package com.solterix.mobile.troublecodes.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.pnuema.android.obd.models.DTC
import com.solterix.android.R
import com.solterix.mobile.ui.activities.BaseDrawerActivity

class TroubleCodesActivity : BaseDrawerActivity(), TroubleCodesFragment.OnTroubleCodeInteractionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_generic)
        setActionBarBackgroundColor(R.color.red)

        setSelectedNavigation(R.id.drawer_trouble_codes_item)

        super.onCreate(savedInstanceState)

        if (savedInstanceState == null) {
            val fragmentManager = supportFragmentManager
            fragmentManager.beginTransaction().add(R.id.fragment_container, TroubleCodesFragment.newInstance()).commit()
        }
    }

    override fun onTroubleCodesLoaded() {
        invalidateOptionsMenu()
    }

    override fun getTitleResource(): Int {
        return R.string.title_activity_trouble_codes
    }

    override fun onTroubleCodeClicked(dtc: DTC) {
        // A code with no text would produce a useless lookup link, so such taps are ignored.
        if (TextUtils.isEmpty(dtc.code)) return

        val intent = Intent(Intent.ACTION_VIEW)
        // The code is substituted into the obd_code_lookup_website format string, so a tap on
        // "P0301" opens that string's page for P0301.
        val obdCodeDefinitionUrl = String.format(getString(R.string.obd_code_lookup_website), dtc.code)
        intent.data = Uri.parse(obdCodeDefinitionUrl)
        startActivity(intent)
    }

    companion object {
        /**
         * Written by the fragment before each load (false) and after it (true only if codes came
         * back), and read when the menu is prepared.
         */
        var mEnableClearButton = false
    }
}

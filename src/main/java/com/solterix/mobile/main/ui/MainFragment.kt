package com.solterix.mobile.main.ui

import android.os.Bundle
import android.view.InflateException
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.solterix.android.R
import com.solterix.mobile.BuildConfig
import com.solterix.mobile.statics.NavUtils

import java.util.Calendar

class MainFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A null inflate result becomes an InflateException, rather than a null dereference
        // further down.
        val view = inflater.inflate(R.layout.fragment_main, container, false)
                ?: throw InflateException("Failed to inflate fragment_main")

        //set the version
        val copyright = view.findViewById<AppCompatTextView>(R.id.copyright)
        // The year is read from the device's current date each time the view is created.
        copyright.text = getString(R.string.copyright_notice, BuildConfig.VERSION_NAME, Calendar.getInstance().get(Calendar.YEAR))
        setHasOptionsMenu(true)

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.main, menu)
    }

    /**
     * Returns true only for the settings item. Returning false for other items leaves them to the
     * activity or other fragments.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)

        // Handle action bar item clicks here.
        return when (item.itemId) {
            R.id.action_settings -> {
                NavUtils.navigate(requireContext(), NavUtils.Target.SETTINGS)
                true
            }
            else -> false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * The arguments Bundle stays empty because this fragment reads no arguments.
         */
        fun newInstance(): MainFragment {
            val fragment = MainFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}

/*
 * Inflates the about layout and loads an acknowledgements HTML page bundled with the app into its
 * WebView. AboutActivity creates it through newInstance.
 */
package com.solterix.mobile.about.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.solterix.android.R

class AboutFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_about, container, false)

        val acknowledgements = view.findViewById<WebView>(R.id.acknowledgements)
        acknowledgements.loadUrl("file:///android_asset/acknowledgements.html")

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of AboutFragment with empty arguments.
         */
        fun newInstance(): AboutFragment {
            val fragment = AboutFragment()
            // An empty Bundle is attached, so arguments is not null for this fragment.
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}

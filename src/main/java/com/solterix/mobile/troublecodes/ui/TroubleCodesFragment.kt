/*
 * Shows the car's trouble codes and lets the user reload or clear them. Each load starts on resume
 * or on swipe, disables clearing, and asks the view model for codes. Its LiveData then drives
 * populateDTCList, which stops the spinner, sets the empty view, fills the adapter, updates the
 * shared clear flag and has the host rebuild its menu. Clearing sends an OBD mode 04 command on a
 * worker thread and then reloads. The host activity must implement
 * OnTroubleCodeInteractionListener.
 */
package com.solterix.mobile.troublecodes.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.InflateException
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pnuema.android.obd.commands.OBDCommand
import com.pnuema.android.obd.enums.ObdModes
import com.pnuema.android.obd.models.DTC
import com.pnuema.android.obd.statics.PIDUtils
import com.solterix.android.R
import com.solterix.mobile.statics.BluetoothUtils
import com.solterix.mobile.troublecodes.ui.viewmodel.TroubleCodesViewModel
import java.io.IOException

class TroubleCodesFragment : Fragment(), DTCArrayAdapter.DTCItemClicked {
    /**
     * Set in onAttach; load completion and item taps are reported through it.
     */
    private lateinit var mListener: OnTroubleCodeInteractionListener
    private val adapter : DTCArrayAdapter = DTCArrayAdapter(this)
    /**
     * Created with its constructor, so it belongs to this fragment instance.
     */
    internal val viewModel = TroubleCodesViewModel()
    private lateinit var noDTCView: View

    internal lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            mListener = activity as OnTroubleCodeInteractionListener
        } catch (e: ClassCastException) {
            throw ClassCastException(activity!!.toString() + " must implement OnTroubleCodeInteractionListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_troublecodes, container, false) ?: throw InflateException("Failed to inflate fragment_troublecodes")

        //setup recyclerview
        val dtcList: RecyclerView =  view.findViewById(R.id.dtc_list)
        dtcList.layoutManager = LinearLayoutManager(activity)
        dtcList.adapter = adapter

        //setup swipe refresh
        swipeRefreshLayout =  view.findViewById(R.id.refresh_trouble_codes)
        swipeRefreshLayout.setOnRefreshListener {
            // Clearing is disabled while a load is running, and invalidating the menu makes
            // onPrepareOptionsMenu read the new flag.
            swipeRefreshLayout.isRefreshing = true
            TroubleCodesActivity.mEnableClearButton = false
            activity?.invalidateOptionsMenu()

            //reload the codes after a one second delay
            Handler().postDelayed(
                {
                    // The codes arrive through the listOfDTCs observer, not as a return value.
                    viewModel.getDTCs()
                },
                1000
            )
        }

        // Needs a non-null container, which holds when the activity adds the fragment to
        // fragment_container.
        val context = container!!.context
        swipeRefreshLayout.setColorSchemeColors(
            ContextCompat.getColor(context, R.color.red),
            ContextCompat.getColor(context, R.color.yellow),
            ContextCompat.getColor(context, R.color.green),
            ContextCompat.getColor(context, R.color.purple)
        )

        // The spinner shows at once because onResume starts a load; populateDTCList hides it.
        swipeRefreshLayout.isRefreshing = true

        noDTCView = view.findViewById(R.id.dtc_none_found)

        // This fragment has menu items to contribute.
        setHasOptionsMenu(true)

        // Tied to the view's lifecycle, so updates stop once the view is destroyed, and a
        // recreated view registers its own observer.
        viewModel.listOfDTCs.observe(viewLifecycleOwner, Observer {
            populateDTCList(it)
        })

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.dtc_menu, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Clearing is offered only after a load returned codes.
        menu.findItem(R.id.action_clear_dtc)?.isEnabled = TroubleCodesActivity.mEnableClearButton
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Other items return false, so the activity can still handle them.
        super.onOptionsItemSelected(item)

        when (item.itemId) {
            R.id.action_clear_dtc -> {
                clearDTCs()
                return true
            }
            else -> return false
        }
    }

    override fun onResume() {
        super.onResume()
        swipeRefreshLayout.isRefreshing = true
        TroubleCodesActivity.mEnableClearButton = false
        activity?.invalidateOptionsMenu()
        viewModel.getDTCs()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface OnTroubleCodeInteractionListener {
        fun onTroubleCodesLoaded()
        fun onTroubleCodeClicked(dtc: DTC)
    }

    /**
     * For an empty list, the "none found" view shows and clearing stays disabled. For two codes,
     * that view hides and clearing becomes enabled.
     */
    private fun populateDTCList(list: ArrayList<DTC>) {
        swipeRefreshLayout.isRefreshing = false
        noDTCView.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        adapter.setDtcs(list)
        TroubleCodesActivity.mEnableClearButton = !list.isEmpty()
        mListener.onTroubleCodesLoaded()
    }

    private fun clearDTCs() {
        // When no ELM adapter is connected, nothing happens and no message is shown.
        if (BluetoothUtils.isELMConnected()) {
            // The adapter may answer slowly, so the request runs off the main thread and its
            // outcome is shown back on it.
            Thread {
                try {
                    val dtcClear = PIDUtils.getPidList(ObdModes.MODE_04)
                    // The first PID in the mode 04 list is the one sent to clear the codes.
                    val command = OBDCommand(dtcClear[0])
                    // No reply is parsed: the clear counts as done unless run throws.
                    command.ignoreResult = true
                    command.run(BluetoothUtils.getBluetoothSocket().inputStream, BluetoothUtils.getBluetoothSocket().outputStream)
                    activity?.runOnUiThread {
                        // Reloading makes the list show what remains on the car after the clear.
                        viewModel.getDTCs() //update dtcs to display none after clearing them
                        // The activity is checked again here because the fragment can detach
                        // before this runs.
                        if (activity != null) { Toast.makeText(activity, getString(R.string.trouble_codes_dtcs_cleared), Toast.LENGTH_SHORT).show() }
                    }
                } catch (e1: IOException) {
                    Log.d(TAG, e1.message ?: e1.toString())

                    activity?.runOnUiThread { if (activity != null) { Toast.makeText(activity, getString(R.string.trouble_codes_dtcs_notcleared), Toast.LENGTH_SHORT).show() } }
                } catch (e2: InterruptedException) {
                    Log.d(TAG, e2.message ?: e2.toString())

                    activity?.runOnUiThread { if (activity != null) { Toast.makeText(activity, getString(R.string.trouble_codes_dtcs_notcleared), Toast.LENGTH_SHORT).show() } }
                }
            }.start()
        }
    }

    override fun onDTCItemClicked(dtc: DTC) {
        mListener.onTroubleCodeClicked(dtc)
    }

    companion object {
        private val TAG = TroubleCodesFragment::class.java.simpleName

        /**
         * Creates a new instance of this fragment.
         *
         * @return A new instance of fragment TroubleCodesFragment.
         */
        fun newInstance(): TroubleCodesFragment {
            val fragment = TroubleCodesFragment()
            val args = Bundle()
            // The fragment is given an empty bundle; it reads no arguments.
            fragment.arguments = args
            return fragment
        }
    }
}

/*
 * Draws a dynamometer run as horsepower and torque lines on a LineChart, lets the user overlay
 * saved run logs on it, and can share a PNG of the chart together with those logs. Arguments built
 * by newInstance are copied once into the activity-scoped GraphViewModel, which then holds the
 * recorded points, profile, history flag, hasData flag and overlay file list across fragment
 * recreation. Each onResume recomputes power from the stored points and calls buildGraph, which
 * smooths the live series, appends overlays, removes duplicate RPMs and sets the chart data. The
 * overlay dialog and the share action both work on viewModel.overlayCharts, and the dialog's
 * buttons redraw the chart at once.
 */
package com.solterix.mobile.dynomometer.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.solterix.android.R
import com.solterix.mobile.dynomometer.model.DynoPoint
import com.solterix.mobile.dynomometer.model.ProfileModel
import com.solterix.mobile.dynomometer.ui.viewmodel.GraphViewModel
import com.solterix.mobile.monitor.logs.ui.LogsArrayAdapter
import com.solterix.mobile.statics.BezierCurve
import com.solterix.mobile.statics.DialogUtils
import com.solterix.mobile.statics.FileUtils
import com.solterix.mobile.statics.GraphUtils
import com.solterix.mobile.statics.Logging
import com.solterix.mobile.statics.SettingsUtils

import java.io.File
import java.io.FileOutputStream
import java.text.DecimalFormat
import java.util.TreeMap
import java.util.UUID

/**
 * Presenting the results of recorded dynamometer data.  This data set can be loaded from a prior run,
 * and this class can also be used to compare multiple historical runs together.
 */
class GraphFragment : Fragment(),
    OnChartGestureListener, OnChartValueSelectedListener {
    /**
     * Taken from the activity's ViewModelProviders scope, so its state outlives this fragment
     * instance and is shared with any fragment of the same activity asking for GraphViewModel.
     */
    private lateinit var viewModel: GraphViewModel
    /**
     * Container from onCreateView, kept only so the overlay dialog layout can be inflated with
     * layout params; it may be null.
     */
    private var parent: ViewGroup? = null
    /**
     * Assigned in onCreateView, so buildGraph and saveTempGraph must only run once the view
     * exists.
     */
    private lateinit var chart: LineChart
    private var title: AppCompatTextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        viewModel = ViewModelProviders.of(activity!!).get(
            GraphViewModel::class.java)

        // Arguments are applied only on a fresh start; after recreation the view model already
        // holds the data and is not reset from the bundle.
        arguments?.let { safeArgs ->
            if (savedInstanceState == null) {
                viewModel.historyMode = safeArgs.getBoolean(ARG_HISTORY_MODE)
                // A live run without recorded data can't be drawn, but history mode goes on
                // without it because it only draws overlays.
                if (!safeArgs.containsKey(ARG_RECORDED_DATA) && !viewModel.historyMode) {
                    showNoDataMessage()
                } else {
                    if (safeArgs.containsKey(ARG_PROFILE)) {
                        val profile = safeArgs.getSerializable(ARG_PROFILE)
                        if (profile is ProfileModel) {
                            // Cleared first so points left in the shared view model by an earlier
                            // run are not merged with the new ones.
                            viewModel.recordedData.clear()
                            if (!viewModel.historyMode) {
                                // newInstance stores a TreeMap here, so the points stay ordered by
                                // their Long key.
                                val packet = safeArgs.getSerializable(ARG_RECORDED_DATA) as Map<Long, DynoPoint>
                                if (!packet.isEmpty()) {
                                    viewModel.recordedData.putAll(packet)
                                }
                            }
                            viewModel.profile = profile
                            // Set in history mode too, with recordedData left empty, so onResume
                            // still builds the chart for overlays.
                            viewModel.hasData = true
                        } else {
                            showNoDataMessage()
                        }
                    } else {
                        showNoDataMessage()
                    }
                }
            }
        }
        // Checked on every onCreate, restores included: a live-mode view model with no points is
        // marked as having no data and onResume skips drawing.
        if (viewModel.recordedData.isEmpty() && !viewModel.historyMode) {
            viewModel.hasData = false
            showNoDataMessage()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.graph_menu, menu)
        // Share is handled by its own click listener; the fragment's context may be null here and
        // is passed on as is.
        menu.findItem(R.id.action_share_log)?.setOnMenuItemClickListener {
            onShareClicked(context)
            true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_overlay_graphs) {
            context?.let { showOverlayGraphsPopup(it) }
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_graph, container, false)
        chart = view.findViewById(R.id.chart)
        title = view.findViewById(R.id.graphTitle)
        parent = container
        return view
    }

    override fun onResume() {
        super.onResume()
        context?.let { safeContext ->
            if (viewModel.hasData) {
                // Runs on each resume with the correction factor read from settings at that
                // moment, before the series are built from recordedData.
                GraphUtils.calculatePower(viewModel.recordedData, viewModel.profile,
                        SettingsUtils.getDynoCorrectionFactor(activity))
                buildGraph(safeContext)
            }
        }
    }

    private fun buildGraph(context: Context) {
        // Clearing first lets buildGraph be called again after overlay changes without old data
        // sets remaining.
        chart.clear()
        val xAxis = chart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        val yAxis = chart.axisRight
        yAxis.setDrawLabels(false)
        // Both listeners are this fragment, whose callbacks below are all empty.
        chart.onChartGestureListener = this
        chart.setOnChartValueSelectedListener(this)
        chart.setDrawGridBackground(false)
        val desc = Description()
        // An empty Description keeps the chart from drawing a default label text.
        desc.text = ""
        chart.description = desc
        // History mode shows a blank chart rather than a no-data message when nothing is loaded.
        chart.setNoDataText(if (viewModel.historyMode) "" else getString(
            R.string.dynometer_no_data_provided_to_graph))
        chart.isHighlightPerTapEnabled = true
        chart.setTouchEnabled(true)
        chart.isDragEnabled = true
        chart.setScaleEnabled(true)
        chart.setPinchZoom(true)
        // These stay empty in history mode, so findMaxValues below then gets two empty lists.
        var hp: ArrayList<PointF> = ArrayList()
        var tq: ArrayList<PointF> = ArrayList()
        val seriesList: ArrayList<ArrayList<PointF>> = ArrayList()
        if (!viewModel.historyMode) {
            GraphUtils.buildHPSeries(context, viewModel.recordedData, hp)
            GraphUtils.buildTQSeries(context, viewModel.recordedData, tq)
            // Each list is replaced by its smoothed version, using the smoothing level from
            // settings.
            hp = BezierCurve.SmoothListBezier(hp,
                SettingsUtils.getDynoSmoothingLevel(context))
            tq = BezierCurve.SmoothListBezier(tq,
                SettingsUtils.getDynoSmoothingLevel(context))
            seriesList.add(hp)
            seriesList.add(tq)
        }
        // Taken before overlays are appended, so the peaks in the title come only from the live
        // run; first is power, second is torque.
        val highValue = GraphUtils.findMaxValues(hp, tq)

        // load any selected historical data as overlays
        seriesList.addAll(GraphUtils.buildGraphOverlays(context, viewModel.overlayCharts,
            viewModel.profile, viewModel.hasData))

        // Passed empty to buildDataSets.
        val delta: ArrayList<Int> = ArrayList()

        // make sure no duplicate X values exist
        GraphUtils.removeDuplicateRPMs(seriesList)
        // Only live mode reports an empty result; history mode with no overlays goes on to build
        // data from an empty list.
        if (seriesList.isEmpty() && !viewModel.historyMode) {
            Toast.makeText(context, R.string.error_dynamometer_no_data_to_graph,
                Toast.LENGTH_LONG).show()
            return
        }

        // build data sets, apply data to the graph
        val sets = GraphUtils.buildDataSets(context, seriesList, delta)
        // If LineData rejects the sets with an IllegalArgumentException, every entry is logged
        // through buildGraphErrorString and a toast is shown; the animation below still runs.
        try {
            val data = LineData(sets)
            data.setDrawValues(false)
            data.setValueTextColor(Color.WHITE)
            data.setValueTextSize(9f)
            chart.data = data
        } catch (iae: IllegalArgumentException) {
            Logging.logException(iae, buildGraphErrorString(sets))
            Toast.makeText(context, R.string.error_dynamometer_invalid_value_count,
                Toast.LENGTH_LONG).show()
        }
        chart.animateY(DATA_ANIM_DURATION_MS)

        // build a title showing the peak power and torque values
        if (!viewModel.historyMode) {
            // Prints up to five decimals without trailing zeros, e.g. 1.05 gives "1.05" and 1.0
            // gives "1".
            val format = DecimalFormat("0.#####")
            // Fills the peak text with rounded peak power, its unit, rounded peak torque, its unit
            // (metric or not per settings) and the formatted correction factor.
            title!!.text = getString(R.string.dynometer_peak_display,
                Math.round(highValue.first), getString(
                    if (SettingsUtils.getMetricUnits(context)) R.string.setting_metric_power_on else R.string.setting_metric_power_off),
                Math.round(highValue.second), getString(
                    if (SettingsUtils.getMetricUnits(context)) R.string.setting_metric_torque_on else R.string.setting_metric_torque_off),
                context.getString(R.string.setting_percentage_display,
                    format.format(SettingsUtils.getDynoCorrectionFactor(this.context))))
            title!!.visibility = View.VISIBLE
        } else {
            title!!.visibility = View.GONE
        }
    }

    /**
     * Writes sets separated by spaces, each in brackets with entries split by "|" as x,y; two sets
     * of one entry give "[1000.0,50.0] [1000.0,40.0]".
     */
    private fun buildGraphErrorString(sets: List<ILineDataSet>): String {
        val error = StringBuilder()
        for (set in sets) {
            if (error.isNotEmpty()) error.append(" ")
            error.append("[")
            for (item in 0 until set.entryCount) {
                if (item != 0) error.append("|")
                val point = set.getEntryForIndex(item)
                error.append(point.x)
                error.append(",")
                error.append(point.y)
            }
            error.append("]")
        }
        return error.toString()
    }

    /**
     * Displays the list of available logs that can be loaded over top of the present graph.
     * This method will prompt the user to select up to two entries from the history for comparison
     */
    private fun showOverlayGraphsPopup(context: Context) {
        // Working copy of the selection; it reaches the view model only when OK is pressed, so
        // Cancel discards changes.
        val newCharts = ArrayList<File>()
        val files = FileUtils.getLogFiles(context, FileUtils.FileExt.VDYNO)
        // With no saved logs an info dialog is shown instead of an empty list.
        if (files.isEmpty()) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.dynometer_no_historical_data_title)
            builder.setMessage(R.string.dynometer_no_historical_data_message)
            builder.setCancelable(true)
            builder.setPositiveButton(R.string.common_ok) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
            val dialog = builder.create()
            dialog.show()
            return
        }
        // A click toggles a log: selected ones are removed, new ones are added only while fewer
        // than MAX_GRAPH_OVERLAYS are chosen, otherwise a toast explains the limit.
        val overlays = LogsArrayAdapter(files) { log: File ->
            if (newCharts.contains(log)) {
                newCharts.remove(log)
            } else if (newCharts.size >= MAX_GRAPH_OVERLAYS) {
                Toast.makeText(context,
                    getString(R.string.dynometer_too_many_overlays,
                        MAX_GRAPH_OVERLAYS), Toast.LENGTH_LONG).show()
            } else {
                newCharts.add(log)
            }
        }
        val builder = AlertDialog.Builder(activity)
        // Inflated against parent for its layout params but not attached, since the dialog owns
        // the view.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_graph_selection, parent, false) as RecyclerView
        view.layoutManager = LinearLayoutManager(activity)
        builder.setView(view)
        builder.setTitle(R.string.title_dialog_log_selection)
        builder.setCancelable(true)
        builder.setPositiveButton(R.string.common_ok) { _, _ ->
            viewModel.overlayCharts.clear()
            viewModel.overlayCharts.addAll(newCharts)
            buildGraph(context)
        }
        builder.setNegativeButton(R.string.common_cancel, null)
        // Clear drops every overlay and redraws, leaving only the live run.
        builder.setNeutralButton(R.string.common_clear) { _, _ ->
            viewModel.overlayCharts.clear()
            buildGraph(context)
        }
        val dialog = builder.create()
        // The adapter shows the current overlays as selected and newCharts starts from the same
        // files, so toggling continues from what is already on the chart.
        overlays.setSelectedLogs(viewModel.overlayCharts)
        view.adapter = overlays
        newCharts.addAll(viewModel.overlayCharts)
        dialog.show()
    }

    private fun onShareClicked(context: Context?) {
        // Nothing to share when there is neither a live run nor an overlay.
        if (viewModel.overlayCharts.isEmpty() && viewModel.recordedData.isEmpty()) {
            return
        }
        val path = saveTempGraph()
        // saveTempGraph returns null when the image could not be written, and then nothing is
        // shared.
        if (!path.isNullOrEmpty()) {
            val chart = File(path)
            val fileUris: MutableList<Uri> = ArrayList()
            // Each overlay log that exists and is readable is attached along with the chart image.
            for (file in viewModel.overlayCharts) {
                if (file.exists() && file.canRead()) {
                    fileUris.add(FileUtils.getUriFromFile(context, file))
                }
            }
            if (chart.exists() && chart.canRead()) {
                fileUris.add(FileUtils.getUriFromFile(context, chart))
            }
            val shareIntent = Intent()
            shareIntent.type = "image/png"
            // More than one URI needs ACTION_SEND_MULTIPLE with a list extra; one URI uses
            // ACTION_SEND. If no file qualified, the stream extra is null.
            shareIntent.action = if (fileUris.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND
            if (fileUris.size > 1) shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris as ArrayList<out Parcelable?>)
            else shareIntent.putExtra(Intent.EXTRA_STREAM, fileUris.firstOrNull())
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject_dyno_graph, getString(R.string.app_name)))
            // Lets the receiving app read the content URIs from FileUtils.getUriFromFile.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(shareIntent, getString(R.string.action_share_log_title)))
            Log.d(TAG, "Dyno graph sent")
        }
    }

    private fun saveTempGraph(): String? {
        // Snapshot of the chart as currently drawn, overlays and zoom included.
        val bitmap = chart.chartBitmap
        val path = FileUtils.getFolder(context, FileUtils.FileExt.TEMPGRAPHIMAGE)
            .toString() + "/" + UUID.randomUUID() + FileUtils.FileExt.TEMPGRAPHIMAGE.value
        // The folder is emptied before the new file is written, so only the latest temporary image
        // is kept.
        FileUtils.clearFolder(context, FileUtils.FileExt.TEMPGRAPHIMAGE)
        try {
            // use closes the stream on failure too.
            FileOutputStream(path).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 40, stream)
            }
            // The bitmap is recycled only after a successful write; on failure the method returns
            // null.
            bitmap.recycle()
            return path
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save graph bitmap to path", e)
        }
        return null
    }

    /**
     * Shows nothing when the fragment has no context.
     */
    private fun showNoDataMessage() {
        context?.let { safeContext ->
            val builder: androidx.appcompat.app.AlertDialog.Builder = DialogUtils.buildAlertDialog(safeContext,
                    R.string.dynometer_graph_no_data_title,
                    R.string.dynometer_graph_no_data, 0, 0, null,
                    R.string.common_ok,
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            builder.setCancelable(true)
            builder.show()
        }
    }

    /**
     * Only calls super; no view state is released here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Gesture and selection callbacks are registered in buildGraph but have no behaviour.
     */
    override fun onChartGestureStart(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture) {}
    override fun onChartGestureEnd(me: MotionEvent, lastPerformedGesture: ChartTouchListener.ChartGesture) {}
    override fun onChartLongPressed(me: MotionEvent) {}
    override fun onChartDoubleTapped(me: MotionEvent) {}
    override fun onChartSingleTapped(me: MotionEvent) {}
    override fun onChartFling(me1: MotionEvent, me2: MotionEvent, velocityX: Float, velocityY: Float) {}
    override fun onChartScale(me: MotionEvent, scaleX: Float, scaleY: Float) {}
    override fun onChartTranslate(me: MotionEvent, dX: Float, dY: Float) {}
    override fun onValueSelected(e: Entry, h: Highlight) {}
    override fun onNothingSelected() {}

    companion object {
        private val TAG = GraphFragment::class.java.simpleName
        private const val ARG_HISTORY_MODE = "ARG_HISTORY_MODE"
        private const val ARG_RECORDED_DATA = "ARG_RECORDED_DATA"
        private const val ARG_PROFILE = "ARG_PROFILE"
        /**
         * Length of the chart's Y-axis animation in milliseconds.
         */
        private const val DATA_ANIM_DURATION_MS = 1000
        /**
         * Upper limit on overlay logs selectable in the overlay dialog.
         */
        private const val MAX_GRAPH_OVERLAYS = 2

        /**
         * Creates the fragment for the given profile; the recorded data is only passed on
         * when not in history mode
         *
         * @return reference to new instance of this fragment
         */
        fun newInstance(inputData: TreeMap<Long, DynoPoint>, profile: ProfileModel, history: Boolean): GraphFragment {
            // In history mode the recorded points are left out of the bundle, so onCreate never
            // reads ARG_RECORDED_DATA then; the profile is always stored.
            val fragment = GraphFragment()
            val args = Bundle()
            args.putBoolean(ARG_HISTORY_MODE, history)
            if (!history) {
                args.putSerializable(ARG_RECORDED_DATA, inputData)
            }
            args.putSerializable(ARG_PROFILE, profile)
            fragment.arguments = args
            return fragment
        }
    }
}

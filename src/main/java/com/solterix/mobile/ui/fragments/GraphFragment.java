/*
 * Shows a power and torque line chart for one recorded run, or only saved overlay runs when no run
 * data is passed. newInstance packs the run map and profile into the arguments and sets the static
 * history flag. onCreate checks those arguments and copies the points into the shared static map.
 * onResume passes the points, profile and user correction factor to GraphUtils.calculatePower,
 * then buildGraph builds and smooths the two series, appends any overlay logs picked in the
 * overlay dialog, drops repeated x values and hands the data sets to the chart. The share item
 * saves the chart as a PNG in a temp folder and offers it to a send chooser.
 */
package com.solterix.mobile.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.solterix.mobile.R;
import com.solterix.mobile.adapters.LogsArrayAdapter;
import com.solterix.mobile.models.DynoPoint;
import com.solterix.mobile.models.ProfileModel;
import com.solterix.mobile.statics.BezierCurve;
import com.solterix.mobile.statics.DialogUtils;
import com.solterix.mobile.statics.FileUtils;
import com.solterix.mobile.statics.GraphUtils;
import com.solterix.mobile.statics.Logging;
import com.solterix.mobile.statics.SettingsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class GraphFragment extends Fragment implements OnChartGestureListener, OnChartValueSelectedListener {

    private static final String TAG = GraphFragment.class.getSimpleName();
    /**
     * Profile of the run being shown. It is static, so it outlives this instance and is seen by
     * any later GraphFragment until onCreate replaces it.
     */
    private static ProfileModel profile;
    /**
     * Run points kept in key order by the TreeMap. onCreate clears and refills it, and onResume
     * and buildGraph read it.
     */
    private static final TreeMap<Long, DynoPoint> recordedData = new TreeMap<>();
    /**
     * Log files chosen as overlays. Only the overlay dialog's OK and Clear buttons change it, so
     * the choice survives each rebuild of the graph.
     */
    private static final List<File> overlayCharts = new ArrayList<File>();
    private LineChart chart;
    /**
     * True when newInstance got null run data. In that mode no run series is built and only
     * overlays are drawn.
     */
    private static boolean historyMode = false;
    private AppCompatTextView title;
    /**
     * Set by onCreate; onResume builds the graph only while it is true.
     */
    private static boolean hasData;
    /**
     * Upper limit on how many overlay files the dialog lets the user tick at once.
     */
    private static final int MAX_GRAPH_OVERLAYS = 2;

    public GraphFragment() {
        // Required empty public constructor
    }

    /**
     * Passing null inputData selects history mode, and then no DYNODATA key is stored. The flag
     * goes into a static field, not the arguments, so the most recent newInstance call sets the
     * mode for every instance.
     */
    public static GraphFragment newInstance(TreeMap<Long, DynoPoint> inputData, ProfileModel profile) {
        GraphFragment fragment = new GraphFragment();
        Bundle args = new Bundle();
        //Null input data indicated history mode
        historyMode = inputData == null;
        if (!historyMode) {
            args.putSerializable("DYNODATA", inputData);
        }
        args.putSerializable("PROFILE", profile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The arguments are rejected when absent, when DYNODATA is missing outside history mode,
        // or when PROFILE is missing or not a ProfileModel.
        if (getArguments() == null ||
                ((!getArguments().containsKey("DYNODATA")) && (!historyMode) ||
                (!getArguments().containsKey("PROFILE")) ||
                (!(getArguments().getSerializable("PROFILE") instanceof ProfileModel)))) {
            // An earlier graph's profile and points stay in the statics, so they must not be drawn.
            hasData = false;
            showNoDataMessage();
        } else {
            // The shared map is emptied before it is refilled, so points from an earlier graph are
            // never mixed into this one. In history mode it stays empty.
            recordedData.clear();

            if (!historyMode) {
                @SuppressWarnings("unchecked")
                Map<Long, DynoPoint> map = (Map<Long, DynoPoint>) getArguments().getSerializable("DYNODATA");
                // A null or empty map leaves recordedData empty, which the check below treats as
                // no data.
                if (map != null && !map.isEmpty()) {
                    recordedData.putAll(map);
                }
            }

            profile = (ProfileModel) getArguments().getSerializable("PROFILE");
            hasData = true;
        }

        // Catches arguments that passed the check above but hold no points outside history mode,
        // and also a null profile.
        if (profile == null || (recordedData.isEmpty() && (!historyMode))) {
            hasData = false;
            showNoDataMessage();
        }

        // Prevent screenshots of this screen
        if (getActivity() != null) {
            getActivity().getWindow()
                    .setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.graph_menu, menu);

        // The share item gets its own click listener. Returning true consumes the click, so
        // onOptionsItemSelected does not also receive it.
        MenuItem menuItemShare = menu.findItem(R.id.action_share_log);
        if (menuItemShare != null) {
            menuItemShare.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onShareClicked();
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;

        // Only the overlay item is handled here; any other item falls through to the base
        // Fragment.
        switch (item.getItemId()) {
            case R.id.action_overlay_graphs:
                showOverlayGraphsPopup();
                isHandled = true;
                break;

            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }

        return isHandled;
    }

    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_graph, container, false);
        chart = view.findViewById(R.id.chart);
        title = view.findViewById(R.id.graphTitle);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Power is recalculated on every resume, so a correction factor changed in settings while
        // paused is applied when the screen returns.
        if (hasData) {
            GraphUtils.calculatePower(recordedData, profile, SettingsUtils.getDynoCorrectionFactor(getActivity()));
            buildGraph();
        }
    }

    private void buildGraph() {
        // Clearing first lets the overlay dialog rerun buildGraph without old data sets piling up.
        chart.clear();

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis leftAxis = chart.getAxisRight();
        // hide y-labels
        leftAxis.setDrawLabels(false);
        chart.setOnChartGestureListener(this);
        chart.setOnChartValueSelectedListener(this);
        chart.setDrawGridBackground(false);

        final Description description = new Description();
        description.setText("");
        // In history mode the no-data text is blank, because an empty chart there only means no
        // overlay has been chosen yet.
        chart.setNoDataText(historyMode ? "" : getString(R.string.dynometer_no_data_provided_to_graph));
        chart.setDescription(description);

        // enable highlighting operations on touch gestures
        chart.setHighlightPerTapEnabled(true);
        // enable touch gestures
        chart.setTouchEnabled(true);

        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(true);

        // These lists stay empty in history mode, so findMaxValues below receives empty lists.
        ArrayList<PointF> HPList = new ArrayList<>();
        ArrayList<PointF> TQList = new ArrayList<>();

        ArrayList<ArrayList<PointF>> combinedListOfLines = new ArrayList<>();

        // If we are in history mode, the charts would have been populated already. Otherwise, add data.
        if (!historyMode) {
            GraphUtils.buildHPSeries(getContext(), recordedData, HPList);
            GraphUtils.buildTQSeries(getContext(), recordedData, TQList);

            //Smooth the content of the lists (if desired)
            HPList = BezierCurve.SmoothListBezier(HPList, SettingsUtils.getDynoSmoothingLevel(getContext()));
            TQList = BezierCurve.SmoothListBezier(TQList, SettingsUtils.getDynoSmoothingLevel(getContext()));

            combinedListOfLines.add(HPList);
            combinedListOfLines.add(TQList);
        }

        // Peaks are taken from the smoothed run series before overlays are appended, so overlays
        // never change the title values.
        final Pair<Float, Float> peakPair = GraphUtils.findMaxValues(HPList, TQList);

        //Add overlays (if selected)
        combinedListOfLines.addAll(GraphUtils.buildGraphOverlays(getContext(), overlayCharts, profile, hasData));

        // Graph library has issues with entries that have the same X value - ensure none happen
        final ArrayList<Integer> xVals = new ArrayList<>();
        GraphUtils.removeDuplicateRPMs(combinedListOfLines);

        // When nothing was built, as in history mode with no overlays, the chart stays cleared and
        // the title is left untouched.
        if (!combinedListOfLines.isEmpty()) {
            final List<ILineDataSet> dataSets = GraphUtils.buildDataSets(getContext(), combinedListOfLines, xVals);

            // LineData can throw IllegalArgumentException for data sets it rejects. The entries
            // are then logged as text and a toast is shown, and the animation below still runs.
            try {
                final LineData data = new LineData(dataSets);
                data.setDrawValues(false);
                data.setValueTextColor(Color.WHITE);
                data.setValueTextSize(9f);
                chart.setData(data);
            } catch (IllegalArgumentException iaex) {
                Logging.logException(iaex, buildGraphErrorString(dataSets));
                Toast.makeText(getActivity(), R.string.error_dynamometer_invalid_value_count, Toast.LENGTH_LONG).show();
            }

            chart.animateY(1000);

            if (!historyMode) {
                // Shows the correction factor with up to five decimals and no trailing zeros; for
                // example, 1.05 prints as "1.05" and 1.0 as "1".
                final DecimalFormat decimalFormat = new DecimalFormat("0.#####");
                // The format arguments are, in order: rounded peak power, its unit label, rounded
                // peak torque, its unit label and the formatted correction factor. The unit labels
                // follow the metric setting.
                title.setText(getString(R.string.dynometer_peak_display,
                        Math.round(peakPair.first),
                        SettingsUtils.getMetricUnits(getContext()) ? getString(R.string.setting_metric_power_on) : getString(R.string.setting_metric_power_off),
                        Math.round(peakPair.second),
                        SettingsUtils.getMetricUnits(getContext()) ? getString(R.string.setting_metric_torque_on) : getString(R.string.setting_metric_torque_off),
                        getActivity().getString(R.string.setting_percentage_display, decimalFormat.format(SettingsUtils.getDynoCorrectionFactor(getContext())))));
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a log string such as "[1000.0,50.0|1100.0,55.0] [1000.0,80.0]". Each data set gets
     * one bracket, entries are written as x,y joined by "|", and sets are separated by a space.
     */
    private String buildGraphErrorString(final List<ILineDataSet> dataSets) {
        String errorMessage = "";

        for (ILineDataSet dataSet : dataSets) {
            if (!errorMessage.isEmpty()) {
                errorMessage += " ";
            }
            errorMessage += "[";
            for (int x = 0; x < dataSet.getEntryCount(); x++) {
                if (x != 0) {
                    errorMessage += "|";
                }
                final Entry entry = dataSet.getEntryForIndex(x);
                errorMessage += entry.getX() + "," + entry.getY();
            }
            errorMessage += "]";
        }
        return errorMessage;
    }

    private void showOverlayGraphsPopup() {
        // Show choice of logs
        final List<File> overlays = new ArrayList<>();

        final List<File> allFiles = FileUtils.getLogFiles(FileUtils.FileExt.VDYNO);
        // With no VDYNO files there is nothing to overlay, so an information dialog is shown in
        // place of the picker.
        if (allFiles.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.dynometer_no_historical_data_title);
            builder.setMessage(R.string.dynometer_no_historical_data_message);
            builder.setCancelable(true);

            builder.setPositiveButton(R.string.common_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );

            final AlertDialog dialog = builder.create();

            dialog.show();
        } else {
            //Show choice of logs
            final LogsArrayAdapter adapter = new LogsArrayAdapter(allFiles, new LogsArrayAdapter.ItemClickListener() {
                @Override
                public void onItemClick(File file) {
                    // A click toggles a file in or out of the selection. Adding one more once the
                    // limit is reached is refused with a toast; removing always works.
                    if (overlays.contains(file)) {
                        overlays.remove(file);
                    } else {
                        if (overlays.size() >= MAX_GRAPH_OVERLAYS) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.dynometer_too_many_overlays, MAX_GRAPH_OVERLAYS),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            overlays.add(file);
                        }
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            RecyclerView mRecyclerView = (RecyclerView) getActivity().getLayoutInflater().inflate(R.layout.dialog_graph_selection, null);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            builder.setView(mRecyclerView);

            builder.setTitle(R.string.title_dialog_log_selection);
            builder.setCancelable(true);

            builder.setPositiveButton(R.string.common_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // OK replaces the overlays with the working selection and redraws.
                            // Clear empties them and redraws. Cancel has no listener and changes
                            // nothing.
                            overlayCharts.clear();
                            overlayCharts.addAll(overlays);
                            buildGraph();
                        }
                    }
            );

            builder.setNegativeButton(R.string.common_cancel, null);

            builder.setNeutralButton(R.string.common_clear,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            overlayCharts.clear();
                            buildGraph();
                        }
                    }
            );

            // The adapter gets the current overlays so they show as selected. The working list is
            // seeded with the same files so the toggles start from that state.
            mRecyclerView.setAdapter(adapter.setSelectedLogs(overlayCharts));
            overlays.addAll(overlayCharts);

            final AlertDialog dialog = builder.create();

            dialog.show();
        }
    }

    private void onShareClicked() {

        final String fullPathToImage = saveTempGraph();
        // A null or empty path means the save failed, and nothing is shared.
        if (!TextUtils.isEmpty(fullPathToImage)) {
            File graphPic = new File(fullPathToImage);
            Intent i = new Intent();
            i.setType("image/png");
            i.setAction(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(graphPic));
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject_dyno_graph, getString(R.string.app_name)));
            startActivity(Intent.createChooser(i, getString(R.string.action_share_log_title)));
            Log.d(getClass().getSimpleName(), "Dyno graph sent");
        }
    }

    /**
     * Returns the path of a PNG of the current chart, named with a random UUID plus the temp image
     * extension, or null when writing fails.
     */
    public String saveTempGraph() {
        final Bitmap b = chart.getChartBitmap();
        // The path is built first, then the folder is emptied, then the image is written, so after
        // each save the folder holds only the newest image.
        String fullPath = FileUtils.getFolder(FileUtils.FileExt.TEMPGRAPHIMAGE) + "/" + UUID.randomUUID() + FileUtils.FileExt.TEMPGRAPHIMAGE.getValue();

        // Clear out the previously cached graph pics (occurs only when saving an image)
        FileUtils.clearFolder(FileUtils.FileExt.TEMPGRAPHIMAGE);

        // The stream is closed on failure too.
        try (FileOutputStream stream = new FileOutputStream(fullPath)) {
            // PNG is lossless, so Bitmap.compress ignores the quality value of 40. The bitmap is
            // recycled after writing and must not be drawn again.
            b.compress(Bitmap.CompressFormat.PNG, 40, stream);
            b.recycle();
        } catch (final Exception e) {
            Log.e(TAG, "Failed to save graph bitmap to path", e);
            // A null return tells onShareClicked to skip sharing.
            fullPath = null;
        }

        return fullPath;
    }

    /**
     * None of the gesture or selection callbacks below act. Registering this fragment as the
     * chart's listener in buildGraph therefore has no visible effect.
     */
    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartLongPressed(MotionEvent me) {

    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {

    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {

    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {

    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }

    /**
     * Shows a cancelable dialog whose single OK button only dismisses it. onCreate can call this
     * twice if both of its checks fail.
     */
    private void showNoDataMessage() {
        DialogUtils.buildAlertDialog(getContext(),
                R.string.dynometer_graph_no_data_title,
                R.string.dynometer_graph_no_data, 0,
                0, null,
                R.string.common_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        ).setCancelable(true).show();
    }

    private static void useTestData(TreeMap<Long, DynoPoint> testData) {
    }

}

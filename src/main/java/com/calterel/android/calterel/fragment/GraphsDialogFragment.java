/*
 * Shows a dialog with two charts for a place taken from a serialized Meteo argument: a line chart
 * of minimum and maximum temperatures and a bar chart of rain amounts. onCreate reads the argument
 * and onCreateView styles both charts while they are still empty. onViewCreated then starts a
 * WSManager request for the place's "lid" value, with this fragment as the listener. When the
 * response arrives, onWSResponse stores the lists in fields and calls the fill methods, which
 * build the datasets and animate them in. The formatter classes turn x positions into days of the
 * month and values into label text.
 */
package com.calterel.android.calterel.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.model.MeteoGraphData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Both charts place the n-th value at x = n, starting at 1. This leaves x = 0, the axis minimum,
 * as a blank slot that XAxisFormatter does not label.
 */
public class GraphsDialogFragment extends DialogFragment implements WSManager.WSManagerListener {

    private static final float BG_ALPHA = 0.9f;
    private static final int TEMPERATURE_CHART_ANIMATION_TIME = 400;
    private static final int RAIN_CHART_ANIMATION_TIME = 400;
    private static final float AXIS_LINE_WIDTH = 1.5f;
    private static final float TEMPERATURE_CHART_CUBIC_INTENSITY = 0.2f;

    /**
     * Shown while the web request runs and hidden by each listener callback; mainContainer is made
     * visible only when a response arrives.
     */
    private ProgressBar loader = null;
    private TextView temperatureChartTV;
    private TextView rainChartNameTV;
    private TextView rainChartDescriptionTV;
    private LinearLayout mainContainer;
    private LineChart temperatureChart;
    private XAxis temperatureChartXAxis = null;
    private BarChart rainChart;
    private XAxis rainChartXAxis;
    /**
     * onWSResponse sets these before it calls fillTemperatureChart or fillRainChart; while they
     * are null, the fill methods draw nothing.
     */
    private ArrayList<Float> minTemperatures = null;
    private ArrayList<Float> maxTemperatures;
    private ArrayList<Float> rains = null;
    /**
     * Comes from the "meteo_info" argument; when it is absent, no location name is shown and no
     * request is sent.
     */
    private Meteo meteoInfo = null;

    public GraphsDialogFragment() {
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            meteoInfo = (Meteo) getArguments().getSerializable("meteo_info");
        }
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        // FEATURE_NO_TITLE has to be requested before the window receives its content, and the
        // DialogFragment adds that content later, so the request is made here.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if(dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_graphs_dialog, container, false);

        // Make fragment semi transparent
        if(getDialog().getWindow() != null)
            getDialog().getWindow().getAttributes().alpha = BG_ALPHA;

        mainContainer = view.findViewById(R.id.main_container);
        loader = view.findViewById(R.id.loader);

        TextView locationTV = view.findViewById(R.id.location_tv);
        // Each step of the chain is checked, so a missing place or a map without "nome" leaves the
        // layout's own text unchanged.
        if(meteoInfo != null && meteoInfo.getLocalita() != null && meteoInfo.getLocalita().get("nome") != null) {
            locationTV.setText(meteoInfo.getLocalita().get("nome"));
        }

        // Close button
        ImageButton closeBtn = view.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        temperatureChartTV = view.findViewById(R.id.temperature_chart_name_tv);
        rainChartNameTV = view.findViewById(R.id.rain_chart_name_tv);
        rainChartDescriptionTV = view.findViewById(R.id.rain_chart_description_tv);

        // Temperature chart
        temperatureChart = view.findViewById(R.id.temperature_chart);
        initTemperatureChart();

        // Rain chart
        rainChart = view.findViewById(R.id.rain_chart);
        initRainChart();

        return view;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Scale on margins
        int marginDp = 10;
        int marginBottomDp = 30;
        // Converts dp to pixels with the screen density; at density 2.0 the 10 dp margin becomes
        // 20 px and the 30 dp bottom margin becomes 60 px.
        int marginInPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginDp, getResources().getDisplayMetrics());
        int marginBottomInPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginBottomDp, getResources().getDisplayMetrics());
        // On a 1080 x 1920 px screen at density 2.0 this gives a 1060 x 1860 px window; the margin
        // is taken from the width once, not once per side.
        int dialogWidth = getResources().getDisplayMetrics().widthPixels - marginInPixel;
        int dialogHeight = getResources().getDisplayMetrics().heightPixels - marginBottomInPixel;
        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The request is sent only when "lid" is present, and that value must be decimal integer
        // text, or Integer.parseInt throws NumberFormatException before anything is sent.
        if(meteoInfo != null && meteoInfo.getLocalita() != null && meteoInfo.getLocalita().get("lid") != null) {
            loader.setVisibility(View.VISIBLE);

            // The outcome comes back through the WSManager.WSManagerListener methods at the end of
            // this class, and each of them hides the loader.
            WSManager wsManager = new WSManager(getActivity(), this);
            wsManager.getMeteoGraphs(Integer.parseInt(meteoInfo.getLocalita().get("lid")));
        }
    }

    /**
     * Gives the temperature chart its fixed look once, before any data exists. It takes no touch
     * input and has no legend or description, a gray unlabeled left axis line, no right axis, and
     * bottom x labels formatted as days.
     */
    private void initTemperatureChart() {
        // ChartStyle
        temperatureChart.setDrawGridBackground(false);
        temperatureChart.getLegend().setEnabled(false);
        temperatureChart.setDescription(null);
        temperatureChart.setTouchEnabled(false);
        temperatureChart.setDragEnabled(false);


        // Left Axis
        YAxis leftAxis = temperatureChart.getAxisLeft();
        if(leftAxis != null) {
            leftAxis.setEnabled(true);
            leftAxis.setDrawLabels(false);
            leftAxis.setDrawGridLines(false);
            leftAxis.setDrawZeroLine(false);
            leftAxis.setDrawAxisLine(true);
            leftAxis.setAxisLineWidth(AXIS_LINE_WIDTH);
            leftAxis.setAxisLineColor(Color.GRAY);
        }

        // Right Axis
        YAxis rightAxis = temperatureChart.getAxisRight();
        if(rightAxis != null) {
            rightAxis.setEnabled(false);
            rightAxis.setDrawLabels(false);
            rightAxis.setDrawGridLines(false);
        }

        // X Axis
        temperatureChartXAxis = temperatureChart.getXAxis();
        if(temperatureChartXAxis != null) {
            temperatureChartXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            temperatureChartXAxis.setEnabled(true);
            temperatureChartXAxis.setDrawGridLines(false);
            temperatureChartXAxis.setDrawAxisLine(true);
            temperatureChartXAxis.setDrawLabels(true);
            temperatureChartXAxis.setAxisLineWidth(AXIS_LINE_WIDTH);
            temperatureChartXAxis.setAxisLineColor(Color.GRAY);
            // The axis starts at 0 while the entries start at x = 1, and setSpaceMin(1) adds a
            // unit of padding below that minimum.
            temperatureChartXAxis.setAxisMinimum(0);
            temperatureChartXAxis.setSpaceMin(1);
            temperatureChartXAxis.setValueFormatter(new XAxisFormatter());

        }
    }

    private void initRainChart() {

        // ChartStyle
        rainChart.setDrawGridBackground(false);
        rainChart.getLegend().setEnabled(false);
        rainChart.setDescription(null);
        rainChart.setTouchEnabled(false);
        rainChart.setDragEnabled(false);
        rainChart.setDrawValueAboveBar(true);
        rainChart.setDrawBarShadow(true);


        // Left Axis
        YAxis leftAxis = rainChart.getAxisLeft();
        if(leftAxis != null) {
            leftAxis.setEnabled(true);
            leftAxis.setDrawLabels(false);
            leftAxis.setDrawGridLines(false);
            leftAxis.setDrawZeroLine(false);
            leftAxis.setDrawAxisLine(true);
            leftAxis.setAxisLineWidth(AXIS_LINE_WIDTH);
            leftAxis.setAxisLineColor(Color.GRAY);
            // Pinning the minimum to 0 keeps the bar heights proportional to the rain amounts.
            leftAxis.setAxisMinimum(0);
        }

        // Right Axis
        YAxis rightAxis = rainChart.getAxisRight();
        if(rightAxis != null) {
            rightAxis.setEnabled(false);
            rightAxis.setDrawLabels(false);
            rightAxis.setDrawGridLines(false);

        }

        // X Axis
        rainChartXAxis = rainChart.getXAxis();
        if(rainChartXAxis != null) {
            rainChartXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            rainChartXAxis.setEnabled(true);
            rainChartXAxis.setDrawGridLines(false);
            rainChartXAxis.setDrawAxisLine(true);
            rainChartXAxis.setDrawLabels(true);
            rainChartXAxis.setAxisLineWidth(AXIS_LINE_WIDTH);
            rainChartXAxis.setAxisLineColor(Color.GRAY);
            rainChartXAxis.setAxisMinimum(0);
            rainChartXAxis.setValueFormatter(new XAxisFormatter());

        }
    }


    /**
     * Builds a blue curve from minTemperatures and a red one from maxTemperatures, with entries at
     * x = 1, 2, 3 and so on in list order. The chart gets data and animates only when both lists
     * are non-empty; if either one is null or empty, the chart is left unchanged.
     */
    private void fillTemperatureChart() {

        LineDataSet minTemperatureDataSet = null;
        LineDataSet maxTemperatureDataSet = null;
        if (minTemperatures != null && !minTemperatures.isEmpty()) {

            // x-axis
            if(temperatureChartXAxis != null)
                temperatureChartXAxis.setLabelCount(minTemperatures.size());

            // Set data
            List<Entry> entries = new ArrayList<>();

            int i = 1;
            for (Float value : minTemperatures) {
                entries.add(new Entry(i, value));
                i++;
            }
            minTemperatureDataSet = new LineDataSet(entries, "Min temperatures");
            minTemperatureDataSet.setColor(Color.BLUE);
            minTemperatureDataSet.setValueTextColor(Color.BLACK);
            minTemperatureDataSet.setValueTextSize(8);
            minTemperatureDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            minTemperatureDataSet.setCubicIntensity(TEMPERATURE_CHART_CUBIC_INTENSITY);
            minTemperatureDataSet.setDrawCircles(false);
        }

        if (maxTemperatures != null && !maxTemperatures.isEmpty()) {

            // Set data
            List<Entry> entries = new ArrayList<>();

            int i = 1;
            for (Float value : maxTemperatures) {
                entries.add(new Entry(i, value));
                i++;
            }
            maxTemperatureDataSet = new LineDataSet(entries, "Max temperatures");
            maxTemperatureDataSet.setColor(Color.RED);
            maxTemperatureDataSet.setValueTextColor(Color.BLACK);
            maxTemperatureDataSet.setValueTextSize(8);
            maxTemperatureDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            maxTemperatureDataSet.setCubicIntensity(TEMPERATURE_CHART_CUBIC_INTENSITY);
            maxTemperatureDataSet.setDrawCircles(false);

        }

        if(minTemperatureDataSet != null && maxTemperatureDataSet != null) {
            LineData data = new LineData(minTemperatureDataSet, maxTemperatureDataSet);
            data.setValueFormatter(new TemperatureFormatter());

            // Set chart data
            temperatureChart.setData(data);
            // Reveals both lines from left to right over 400 ms.
            temperatureChart.animateX(TEMPERATURE_CHART_ANIMATION_TIME, Easing.EasingOption.Linear);
        }
    }

    /**
     * Follows the same pattern with one blue bar per value in rains, at x = 1, 2, 3 and so on;
     * nothing happens when the list is null or empty.
     */
    private void fillRainChart() {
        if (rains != null && !rains.isEmpty()) {

            // x-axis
            if(rainChartXAxis != null)
                rainChartXAxis.setLabelCount(rains.size());

            // Set data
            List<BarEntry> entries = new ArrayList<>();

            int i = 1;
            for (Float value : rains) {
                entries.add(new BarEntry(i, value));
                i++;
            }
            BarDataSet barDataSet = new BarDataSet(entries, "Rains");
            barDataSet.setColor(Color.BLUE);
            barDataSet.setValueTextColor(Color.BLACK);
            barDataSet.setValueTextSize(8);
            // The color lookup uses getActivity(), so it relies on the fragment still being
            // attached when onWSResponse runs; the shadow appears because initRainChart enabled
            // bar shadows.
            barDataSet.setBarShadowColor(ContextCompat.getColor(getActivity(), R.color.chart_bar_bg_color));

            BarData data = new BarData(barDataSet);
            data.setValueFormatter(new RainFormatter());

            // Set chart data
            rainChart.setData(data);
            // Grows the bars upward over 400 ms.
            rainChart.animateY(RAIN_CHART_ANIMATION_TIME, Easing.EasingOption.Linear);
        }
    }

    /**
     * Turns an x position into a day of the month counted from today: 1 is today, 2 is tomorrow, 3
     * is the day after. Calendar.add rolls across month ends, so positions past the last day of
     * the month start again at 1. Position 0 gives an empty label.
     */
    public class XAxisFormatter implements IAxisValueFormatter {

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            if(value == 0.0)
                return "";

            Calendar today = Calendar.getInstance();
            // The int cast truncates fractional positions, so 2.7 labels the same day as 2.
            today.add(Calendar.DATE, (int) (value - 1));
            int date = today.get(Calendar.DATE);

            // A new DecimalFormat is made on every call; day numbers never exceed 31, so the
            // pattern only drops decimals here.
            DecimalFormat formatter = new DecimalFormat("###,###,##0");

            return formatter.format(date);
        }
    }

    /**
     * Rounds each point to a whole number with DecimalFormat's default HALF_EVEN mode and appends
     * a degree sign, so 12.6 shows "13°" and -3.4 shows "-3°".
     */
    public class TemperatureFormatter implements IValueFormatter {

        private DecimalFormat mFormat;

        public TemperatureFormatter() {
            mFormat = new DecimalFormat("###,###,##0");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // Add °
            return mFormat.format(value) + "°";
        }
    }

    /**
     * Keeps one decimal place, so 2.34 shows "2.3"; values of 1000 or more get the default
     * locale's grouping separator.
     */
    public class RainFormatter implements IValueFormatter {

        private DecimalFormat mFormat;

        public RainFormatter() {
            mFormat = new DecimalFormat("###,###,##0.0");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return mFormat.format(value);
        }
    }


    /**
     * The loader is hidden and the container shown before the response is checked, so a null or
     * empty list leaves the container visible with empty charts.
     */
    @Override
    public void onWSResponse(Object response) {

        // hide loader and show main container
        loader.setVisibility(View.GONE);
        mainContainer.setVisibility(View.VISIBLE);

        if (response != null) {
            // Items are matched on getId(). "tempo" fills the rain chart from the "totprec" list,
            // "temperatura" fills the temperature chart from "min" and "max", and any other id is
            // skipped. When an id appears twice, the later item overwrites the fields and the
            // chart is filled again.
            ArrayList<MeteoGraphData> graphsDataList = (ArrayList<MeteoGraphData>) response;

            if (!graphsDataList.isEmpty()) {

                for(MeteoGraphData graphData: graphsDataList) {
                    if(graphData.getId().equals("tempo")) {
                        rainChartNameTV.setText(graphData.getNome());
                        rainChartDescriptionTV.setText(graphData.getDescrizione());
                        // This must be assigned before fillRainChart runs, because that method
                        // reads the field, not a parameter.
                        rains = (ArrayList<Float>) graphData.getDataMap().get("totprec");

                        fillRainChart();
                    }
                    else if(graphData.getId().equals("temperatura")) {
                        temperatureChartTV.setText(graphData.getNome() + " " + graphData.getDescrizione());
                        minTemperatures = (ArrayList<Float>) graphData.getDataMap().get("min");
                        maxTemperatures = (ArrayList<Float>) graphData.getDataMap().get("max");

                        fillTemperatureChart();
                    }
                }
            }
        }
    }

    @Override
    public void onWSConnectionError() {
        // On failure only the loader is hidden; mainContainer keeps whatever visibility the layout
        // gave it.
        loader.setVisibility(View.GONE);
    }

    @Override
    public void onWSError(Exception e) {
        loader.setVisibility(View.GONE);
    }
}

/*
 * Feeds a RecyclerView with extended weather charts, one item per MeteoGraphData whose id selects
 * a rain bar chart, a temperature, humidity or pressure line chart, or a wind strip built from
 * inflated views. onCreateViewHolder builds a holder per type that configures its chart once and
 * sizes it to the screen width plus a fixed dp width. onBindViewHolder then reads the item's data
 * map, keyed "0", "1", ... with one group of values per key, into chart entries, axis limits and a
 * column of left-side value labels. Views that need measured chart geometry, such as group
 * dividers, icons and gradient backgrounds, are added by a runnable posted to the chart after a
 * short delay. Every view added while binding carries OVERLAY_TAG, so the next bind of a reused
 * holder can remove it first.
 */
package com.calterel.android.calterel.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.MeteoGraphData;
import com.calterel.android.calterel.utils.Dips;
import com.calterel.android.calterel.utils.MeteoResourceUtil;
import com.calterel.android.calterel.utils.TempUtils;
import com.calterel.android.calterel.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Items are kept in a raw list, so each bind casts a position's object and its nested lists to the
 * shape that chart type expects.
 */
@SuppressWarnings({"deprecation", "ResultOfMethodCallIgnored"})
public class ChartsExtendedAdapter extends RecyclerView.Adapter {

    // Weather icons per rain group: each group layout takes this many icons, each a quarter of the
    // group width.
    private static final int RAIN_CHART_GROUP_ITEM_NUMBER = 4;

    // Forced label count on the temperature left axis, so its grid lines fall at the minimum, both
    // thirds and the maximum, matching the four texts bind places in the left container.
    private static final int TEMPERATURE_CHART_GROUP_ITEM_NUMBER = 4;
    // Added, in dp, to the screen width in pixels to get the temperature chart width, which makes
    // the chart wider than the screen.
    private static final int TEMPERATURE_CHART_WIDTH = 1000;
    // Curve smoothing passed to the CUBIC_BEZIER line mode of the temperature data set.
    private static final float TEMPERATURE_CUBIC_INTENSITY = 0.2f;
    // Headroom added above the highest maximum temperature before it becomes the left axis
    // maximum.
    private static final float TEMPERATURE_CHART_TOP_SPACE = 4f;
    // Room left below the lowest minimum temperature when setting the left axis minimum, in the
    // same unit as the plotted values.
    private static final float TEMPERATURE_CHART_BOTTOM_SPACE = 4.8f;
    private static final float TEMPERATURE_CHART_LINE_WIDTH = 2f;

    // Each wind day group must hold exactly this many values in each of its three lists, or bind
    // skips the group.
    private static final int WIND_CHART_GROUP_ITEM_NUMBER = 4;
    // Declared next to the other line widths; the wind chart draws inflated views rather than a
    // line data set.
    private static final float WIND_CHART_LINE_WIDTH = 2f;

    // Extra dp width of the humidity chart beyond the screen width.
    private static final int HUMIDITY_CHART_WIDTH = 1000;
    private static final float HUMIDITY_CUBIC_INTENSITY = 0.2f;
    private static final float HUMIDITY_CHART_LINE_WIDTH = 2f;

    // Extra dp width of the pressure chart beyond the screen width.
    private static final int PRESSURE_CHART_WIDTH = 1000;
    // Added to the highest pressure to form the left axis maximum.
    private static final float PRESSURE_CHART_TOP_SPACE = 3f;
    // Subtracted from the lowest pressure to form the left axis minimum.
    private static final float PRESSURE_CHART_BOTTOM_SPACE = 3.5f;
    private static final float PRESSURE_CUBIC_INTENSITY = 0.2f;
    private static final float PRESSURE_CHART_LINE_WIDTH = 2f;

    // Extra dp width of the rain chart beyond the screen width.
    private static final int RAIN_CHART_WIDTH = 1000;
    // Added to the largest rain value to set the left axis maximum, so the tallest bar stays below
    // the top border.
    private static final float RAIN_CHART_TOP_VALUE_DELTA = 5.4f;

    // Dash and gap lengths for the dashed horizontal grid lines on each left axis.
    private static final float DASHED_LINE_LENGTH = 3f;
    private static final float DASHED_LINE_SPACE = 3f;
    // Minimum and maximum are equal, which fixes each Y axis at one width.
    private static final float AXIS_LINE_MIN_WIDTH = 30f;
    private static final float AXIS_LINE_MAX_WIDTH = 30f;
    private static final float AXIS_LINE_WIDTH = 1f;
    // Top space applied on the rain and temperature axes and on the rain right axis; the humidity
    // holder sets its own value of zero.
    private static final float RAIN_CHART_SPACE_TOP = 10f;
    private static final float TEMPERATURE_MAX_AND_MIN_LABELS_TEXT_SIZE = 12f;
    // Text size for X axis labels and for the wind day labels, so both rows read the same.
    private static final float CHART_BOTTOM_AXIS_TEXT_SIZE = 13f;

    // Divider width in dp, converted to pixels in getVerticalDivider.
    private static final float CHART_VERTICAL_DIVIDER_WIDTH = 0.8f;

    // Viewport offsets in pixels above and below the plotted area; the posted runnables reuse them
    // to place gradients, dividers and the rain top container against the chart content.
    private static final int CHART_TOP_OFFSET = Dips.parseDP(10);
    private static final int CHART_BOTTOM_OFFSET = Dips.parseDP(20);

    // Extra dp width of the wind chart container beyond the screen width.
    private static final int CHART_WIDTH = 1000;

    // Delay in milliseconds before each bind's geometry-dependent runnable runs on the chart view.
    private static final long CHART_UPDATE_DELAY = 10L;

    // Marks views added while binding, so a later bind can remove them before adding new ones.
    private static final Object OVERLAY_TAG = new Object();

    // Positions hold MeteoGraphData or other objects; anything that is not a MeteoGraphData with a
    // known id maps to NO_DATA.
    private ArrayList items;

    // Stored at construction, while binding reads its Context from the holder's item view instead.
    private Context context;

    // Ordinals serve as the RecyclerView view type ints; NO_DATA is ordinal 0, the value the base
    // adapter returns for unknown items.
    public enum ViewType {
        NO_DATA, RAIN_CHART, TEMPERATURE_CHART, WIND_CHART, HUMIDITY_CHART, PRESSURE_CHART
    }

    // The list is held by reference, so changes to it show only after the caller notifies the
    // RecyclerView.
    public ChartsExtendedAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    // Builds a full-height vertical line tagged with OVERLAY_TAG so removeOverlayViews clears it
    // on the next bind; callers pass the chart's bottom and top offsets as margins so the line
    // spans only the plot area. The 0.8 dp width is converted with the display density, so on a
    // density of 3 it becomes 2 pixels after truncation.
    private View getVerticalDivider(Context context, int bottomMargin, int topMargin) {
        View divider = new View(context);
        final int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CHART_VERTICAL_DIVIDER_WIDTH, context.getResources().getDisplayMetrics());
        final RelativeLayout.LayoutParams dividerLayoutParams = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        dividerLayoutParams.bottomMargin = bottomMargin;
        dividerLayoutParams.topMargin = topMargin;
        divider.setLayoutParams(dividerLayoutParams);
        divider.setBackgroundColor(ThemeUtils.getTextBaseColor(context));
        divider.setTag(OVERLAY_TAG);
        return divider;
    }

    // Removes the children of parent that carry OVERLAY_TAG.
    private void removeOverlayViews(ViewGroup parent) {
        // Walks from the last child down so removing one child never shifts an index still to be
        // visited; the tag is compared by identity, so only views tagged with this exact object
        // go.
        for (int c = parent.getChildCount() - 1; c >= 0; c--) {
            if (parent.getChildAt(c).getTag() == OVERLAY_TAG) {
                parent.removeViewAt(c);
            }
        }
    }

    // A null list counts as empty, so a null items list shows no rows instead of failing.
    public int getItemCount() {
        return (items == null || items.isEmpty()) ? 0 : items.size();
    }

    public int getItemViewType(int position) {
        // The id string picks the chart type; "tempo" maps to the rain bar chart.
        if (items.get(position) instanceof MeteoGraphData) {
            MeteoGraphData meteoGraphData = (MeteoGraphData) items.get(position);
            if (meteoGraphData.getId().equals("tempo")) {
                return ViewType.RAIN_CHART.ordinal();
            } else if (meteoGraphData.getId().equals("temperatura")) {
                return ViewType.TEMPERATURE_CHART.ordinal();
            } else if (meteoGraphData.getId().equals("umidita")) {
                return ViewType.HUMIDITY_CHART.ordinal();
            } else if (meteoGraphData.getId().equals("vento")) {
                return ViewType.WIND_CHART.ordinal();
            } else if (meteoGraphData.getId().equals("pressione")) {
                return ViewType.PRESSURE_CHART.ordinal();
            }
        }
        // Non-MeteoGraphData items and unknown ids fall through to the base implementation, which
        // returns 0, the NO_DATA ordinal.
        return super.getItemViewType(position);
    }

    // Dispatches on the view type. A null item or a NO_DATA one leaves the holder untouched, and
    // any other item must be a MeteoGraphData whose holder matches its type.
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // NO_DATA holders are the empty views from onCreateViewHolder, so returning here keeps
        // them from being cast to ChartViewHolder.
        if (items.get(i) == null || getItemViewType(i) == ViewType.NO_DATA.ordinal()) {
            return;
        }

        // The holder's own Context is used for theme colors, resources and new views, not the
        // adapter's stored one.
        final Context context = holder.itemView.getContext();

        // Safe only because onCreateViewHolder made a ChartViewHolder subclass for every
        // non-NO_DATA type.
        final ChartViewHolder chartHolder = (ChartViewHolder) holder;

        final MeteoGraphData meteoGraphData = (MeteoGraphData) items.get(i);

        // Default title; the temperature branch may replace it with a Fahrenheit one.
        String chartTitle = meteoGraphData.getNome() + " " + meteoGraphData.getDescrizione();
        chartHolder.chartTV.setText(chartTitle);

        if (getItemViewType(i) == ViewType.RAIN_CHART.ordinal()) { // pioggia
            final RainChartViewHolder rainChartViewHolder = (RainChartViewHolder) holder;

            // A new formatter per bind ties X labels to this item's days map.
            rainChartViewHolder.bottomXAxis.setValueFormatter(new XAxisFormatterRainChart(meteoGraphData));

            // Starting x for bars; each bar moves gX by 0.25 and it is never reset between groups,
            // so with four bars per group the x values run 0.13, 0.38, 0.63, 0.88, then 1.13 ...
            // and group z stays inside [z, z+1).
            float gX = 0.13f;
            float groupSpace = 0f;
            // Bar width in X units, which leaves 0.08 of each 0.25 step as a gap between bars.
            float barWidth = 0.17f;
            // NaN marks that no value was seen yet; the loop keeps the largest rain value across
            // all groups.
            float totalEntriesY = Float.NaN;

            List<List<BarEntry>> rainEntries = new ArrayList<>();
            ArrayList weatherIconArray = new ArrayList<>();

            // Keys are read as "0" up to size minus one, so a map whose keys skip a number loses
            // the groups past the gap.
            for (int j = 0; j < meteoGraphData.getDataMap().size(); j++) {
                ArrayList list = (ArrayList) meteoGraphData.getDataMap().get(String.valueOf(j));
                // A group needs an icon list at index 0 and a value list at index 1; anything
                // shorter is skipped without adding icons or bars.
                if (list == null || list.size() <= 1) {
                    continue;
                }

                // Icons from all groups go into one flat list, later split back into groups of
                // RAIN_CHART_GROUP_ITEM_NUMBER.
                ArrayList weatherIconP = (ArrayList) list.get(0);
                for (int k = 0; k < weatherIconP.size(); k++) {
                    weatherIconArray.add(weatherIconP.get(k));
                }

                ArrayList barY = (ArrayList) list.get(1);

                List<BarEntry> rainTotalEntries = new ArrayList<>();
                for (int k = 0; k < barY.size(); k++) {
                    // Values arrive as strings; a string that is not a number throws
                    // NumberFormatException and ends the bind.
                    float floatValue = Float.valueOf(((String) barY.get(k)));
                    if (Float.isNaN(totalEntriesY) || floatValue > totalEntriesY) {
                        totalEntriesY = floatValue;
                    }
                    rainTotalEntries.add(new BarEntry(gX, floatValue));
                    gX += 0.25f;
                }

                rainEntries.add(rainTotalEntries);
            }

            // One BarDataSet per kept group, all in the same bar color, so a set count equals the
            // number of drawn groups.
            List<IBarDataSet> sets = null;
            if (!rainEntries.isEmpty()) {
                sets = new ArrayList<>();
                for (int z = 0; z < rainEntries.size(); z++) {
                    BarDataSet barDataSet = new BarDataSet(rainEntries.get(z), "Group " + z);
                    barDataSet.setColor(ThemeUtils.getRainChartBarColor(context, false));
                    sets.add(barDataSet);
                }
            }

            // With no usable group the chart keeps whatever data it had before and no overlay work
            // is posted.
            if (sets == null || sets.isEmpty()) {
                return;
            }

            // The group count drives the X axis range, label count and the per-group pixel width
            // in the runnable.
            final int chartItemNumber = sets.size();
            // The X axis runs from 0 (set in the holder) to the group count, one unit per group;
            // labels are centered, so each day name sits between group edges.
            rainChartViewHolder.bottomXAxis.setAxisMaximum(chartItemNumber);
            rainChartViewHolder.bottomXAxis.setLabelCount(chartItemNumber, false);
            // For a largest value of 10 the axis maximum becomes 15.4, while the minimum stays at
            // the 0 set in the holder.
            rainChartViewHolder.leftYAxis.setAxisMaximum(totalEntriesY + RAIN_CHART_TOP_VALUE_DELTA);
            BarData data = new BarData(sets);
            data.setBarWidth(barWidth);
            data.setDrawValues(false);

            rainChartViewHolder.rainBarChart.setData(data);

            // The container is cleared and labels are added only while it is empty, so rebinding
            // this holder does not stack a second column and the labels follow the current values.
            rainChartViewHolder.leftContainer.removeAllViews();
            if (rainChartViewHolder.leftContainer.getChildCount() <= 0) {
                // These read back the limits just set, so the left labels match the grid lines
                // drawn by the forced four-label axis.
                final float leftAxisMax = rainChartViewHolder.leftYAxis.mAxisMaximum;
                final float leftAxisMin = rainChartViewHolder.leftYAxis.mAxisMinimum;
                final float peek = leftAxisMax - leftAxisMin;
                float middle1 = Float.NaN;
                float middle2 = Float.NaN;
                // For 0 to 15.4 the range is 15.4, giving thirds at about 5.13 and 10.27, printed
                // as "15.4", "10.3", "5.1" and "0.0" with the default locale's decimal separator.
                // A zero range leaves both middles NaN, which Formatter prints as "NaN".
                if (peek != 0) {
                    middle1 = leftAxisMin + (peek / 3);
                    middle2 = middle1 + (peek / 3);
                }

                // The plot height without the top and bottom offsets, so the four labels are
                // spread across the bar area only.
                final float rainChartExtendedHeight = context.getResources().getDimension(R.dimen.rain_chart_extended_height) - CHART_TOP_OFFSET;
                final int topConHeight = context.getResources().getDimensionPixelSize(R.dimen.rain_chart_extended_top_container_height);
                setLeftContainerTexts(context, rainChartViewHolder.leftContainer, rainChartExtendedHeight - CHART_BOTTOM_OFFSET, topConHeight,
                        String.format(Locale.getDefault(), "%.1f", leftAxisMax),
                        String.format(Locale.getDefault(), "%.1f", middle2),
                        String.format(Locale.getDefault(), "%.1f", middle1),
                        String.format(Locale.getDefault(), "%.1f", leftAxisMin));
            }

            // Runs on the chart's message queue after a short delay, so the viewport content rect
            // is read after the data change rather than during bind.
            rainChartViewHolder.rainBarChart.postDelayed(new Runnable() {
                @SuppressLint("SetTextI18n")
                public void run() {
                    rainChartViewHolder.rainBarChart.invalidate();

                    // The holder's chart width in pixels, fixed at creation from the screen width
                    // plus RAIN_CHART_WIDTH dp.
                    final int chartWidth = rainChartViewHolder.chartWidth;

                    final LinearLayout.LayoutParams topContainerLayoutParams = (LinearLayout.LayoutParams) rainChartViewHolder.topContainer.getLayoutParams();
                    topContainerLayoutParams.width = chartWidth;
                    // A negative bottom margin pulls the chart up by the top offset so the icon
                    // row overlaps the chart's empty top strip.
                    topContainerLayoutParams.bottomMargin = -CHART_TOP_OFFSET;
                    rainChartViewHolder.topContainer.setLayoutParams(topContainerLayoutParams);

                    if (chartItemNumber > 0) {
                        // For a 4080 pixel chart and 3 groups each group column is 1360 pixels
                        // wide and dividers land at x 1360 and 2720.
                        final int chartItemWidth = chartWidth / chartItemNumber;
                        // groupSpace is 0, so offset is 0 and dividers sit exactly on group edges.
                        final float offset = groupSpace * chartItemWidth / 100.0f;
                        // Old dividers and icon groups from an earlier bind are removed before new
                        // ones are added.
                        removeOverlayViews(rainChartViewHolder.chartMainContainer);
                        removeOverlayViews(rainChartViewHolder.weatherImagesContainer);
                        // Starting at 1 draws one line between each pair of groups and none at the
                        // outer edges.
                        for (int index = 1; index < chartItemNumber; index++) {
                            View divider = getVerticalDivider(context, CHART_BOTTOM_OFFSET, 0);
                            rainChartViewHolder.chartMainContainer.addView(divider);
                            divider.setX((index * chartItemWidth) + (offset / 2));
                        }

                        // Icon groups are laid out only when there are icons and the group column
                        // has a positive width, since the image width is derived from it.
                        if (weatherIconArray != null && !weatherIconArray.isEmpty() && chartItemWidth > 0) {
                            LinearLayout groupLayout = null;
                            for (int index = 0; index < weatherIconArray.size(); index++) {
                                // A new horizontal group starts every fourth icon, so icons 0 to 3
                                // share the first column, 4 to 7 the second, and so on.
                                if (index % RAIN_CHART_GROUP_ITEM_NUMBER == 0 || groupLayout == null) {
                                    groupLayout = new LinearLayout(context);
                                    groupLayout.setTag(OVERLAY_TAG);
                                    groupLayout.setOrientation(LinearLayout.HORIZONTAL);
                                    groupLayout.setGravity(Gravity.CENTER);
                                    groupLayout.setLayoutParams(new ViewGroup.LayoutParams(chartItemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
                                    rainChartViewHolder.weatherImagesContainer.addView(groupLayout);
                                }
                                ImageView image = new ImageView(context);
                                // With a 1360 pixel column each icon is 340 pixels wide, a quarter
                                // of its group.
                                final int imgSize = chartItemWidth / RAIN_CHART_GROUP_ITEM_NUMBER;
                                image.setImageResource(MeteoResourceUtil.getWeatherIcon(context, (String) weatherIconArray.get(index)));
                                groupLayout.addView(image);
                                LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) image.getLayoutParams();
                                layoutParams2.width = imgSize;
                                image.setLayoutParams(layoutParams2);
                            }
                        }
                    }

                    // Removing first keeps addView from failing when the view already has a
                    // parent, and re-adding at index 0 keeps the gradient behind the chart.
                    rainChartViewHolder.chartContainer.removeView(rainChartViewHolder.gradientIMG);
                    rainChartViewHolder.chartContainer.addView(rainChartViewHolder.gradientIMG, 0);
                    RelativeLayout.LayoutParams gradientIMGLP = (RelativeLayout.LayoutParams) rainChartViewHolder.gradientIMG.getLayoutParams();
                    gradientIMGLP.width = chartWidth;
                    // The gradient covers the plot content plus the top offset, starting
                    // CHART_TOP_OFFSET below the container top.
                    gradientIMGLP.height = (int) (rainChartViewHolder.rainBarChart.getViewPortHandler().getContentRect().height() + CHART_TOP_OFFSET);
                    gradientIMGLP.topMargin = CHART_TOP_OFFSET;
                    rainChartViewHolder.gradientIMG.setLayoutParams(gradientIMGLP);
                }
            }, CHART_UPDATE_DELAY);
        } else if (getItemViewType(i) == ViewType.TEMPERATURE_CHART.ordinal()) { // temperatura
            // The temperature unit preference is read on each bind; "c" is the default when unset.
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            final TemperatureChartViewHolder temperatureChartViewHolder = (TemperatureChartViewHolder) holder;

            temperatureChartViewHolder.bottomXAxis.setValueFormatter(new XAxisDayFormatter(meteoGraphData));

            // The title is built again here so a Fahrenheit setting can replace the description
            // with a fixed "(°F)" suffix.
            String chartTitle2 = meteoGraphData.getNome() + " " + meteoGraphData.getDescrizione();
            if (preferences != null) {
                String unit = preferences.getString("temp_unit", "c");
                if (unit.equalsIgnoreCase("f")) {
                    chartTitle2 = meteoGraphData.getNome() + " (\u00b0F)";
                } else {
                    chartTitle2 = meteoGraphData.getNome() + " " + meteoGraphData.getDescrizione();
                }
            } else {
                chartTitle2 = meteoGraphData.getNome() + " " + meteoGraphData.getDescrizione();
            }

            chartHolder.chartTV.setText(chartTitle2);

            // groupNum counts kept groups; groupItemNum starts at -1 so the first entry gets x 0
            // and it ends as the last entry's x.
            int groupNum = 0;
            int groupItemNum = -1;
            float leftAxisMin = Float.NaN;

            List<Entry> temperaturesTotalEntries = new ArrayList<>();

            // These maps hold one value string per day in insertion order; the lists built from
            // them feed the per-day Max/Min labels.
            LinkedHashMap<String, String> tempMinMap = meteoGraphData.getTempMinMap();
            LinkedHashMap<String, String> tempMaxMap = meteoGraphData.getTempMaxMap();
            ArrayList minTempArray = new ArrayList();

            // Finds the lowest minimum after any Fahrenheit conversion, which sets the bottom of
            // the left axis.
            for (Map.Entry<String, String> minTemp : tempMinMap.entrySet()) {
                float floatValue = Float.valueOf(minTemp.getValue());
                if (preferences != null) {
                    String unit = preferences.getString("temp_unit", "c");
                    if (unit.equalsIgnoreCase("f")) {
                        floatValue = TempUtils.convertCelsiusToFahrenheit(floatValue);
                    }
                }
                if (Float.isNaN(leftAxisMin) || floatValue < leftAxisMin) {
                    leftAxisMin = floatValue;
                }

                // The stored value is the raw map string, not the converted float; the label code
                // converts it again itself.
                minTempArray.add(tempMinMap.get(minTemp.getKey()));
            }

            ArrayList maxTempArray = new ArrayList();
            float totalEntriesY = Float.NaN;
            // Finds the highest maximum, converted the same way, which sets the top of the left
            // axis.
            for (Map.Entry<String, String> maxTemp : tempMaxMap.entrySet()) {
                float floatValue = Float.valueOf(maxTemp.getValue());
                if (preferences != null) {
                    String unit = preferences.getString("temp_unit", "c");
                    if (unit.equalsIgnoreCase("f")) {
                        floatValue = TempUtils.convertCelsiusToFahrenheit(floatValue);
                    }
                }
                if (Float.isNaN(totalEntriesY) || floatValue > totalEntriesY) {
                    totalEntriesY = floatValue;
                }

                maxTempArray.add(tempMaxMap.get(maxTemp.getKey()));
            }

            // Same key walk as the rain chart; a group only needs its value list at index 0.
            for (int j = 0; j < meteoGraphData.getDataMap().size(); j++) {

                ArrayList data = (ArrayList) meteoGraphData.getDataMap().get(String.valueOf(j));
                if (data == null || data.isEmpty()) {
                    continue;
                }

                ArrayList temperaturesArray = (ArrayList) data.get(0);
                groupNum++;

                for (int k = 0; k < temperaturesArray.size(); k++) {
                    // X values run on across groups, so two groups of four values give entries at
                    // x 0 through 7.
                    groupItemNum++;
                    float floatValue = Float.valueOf(((String) temperaturesArray.get(k)));
                    if (preferences != null) {
                        String unit = preferences.getString("temp_unit", "c");
                        if (unit.equalsIgnoreCase("f")) {
                            floatValue = TempUtils.convertCelsiusToFahrenheit(floatValue);
                        }
                    }
                    // Each value is converted when the unit is Fahrenheit, keeping the line on the
                    // same scale as the axis limits.
                    temperaturesTotalEntries.add(new Entry(groupItemNum, floatValue));
                }
            }

            LineDataSet set = new LineDataSet(temperaturesTotalEntries, "temperaturesTotalEntries");
            set.setColor(ContextCompat.getColor(context, R.color.temperature_chart_line_color));
            set.setAxisDependency(YAxis.AxisDependency.LEFT);
            set.setDrawIcons(false);
            set.setDrawValues(false);
            set.setLineWidth(TEMPERATURE_CHART_LINE_WIDTH);
            set.setDrawCircles(false);
            set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            set.setCubicIntensity(TEMPERATURE_CUBIC_INTENSITY);

            // Nothing is plotted or posted when no group was kept, so an empty item leaves the
            // chart unchanged.
            if (groupNum > 0) {
                final int chartItemNumber = groupNum;
                // The X axis ends at the last entry's x; with groupNum plus one forced labels, two
                // groups of four over 0 to 7 put labels at 0, 3.5 and 7.
                temperatureChartViewHolder.bottomXAxis.setAxisMaximum(groupItemNum);
                temperatureChartViewHolder.bottomXAxis.setLabelCount(groupNum + 1, true);
                temperatureChartViewHolder.bottomXAxis.setGranularity(1f);
                temperatureChartViewHolder.bottomXAxis.setGranularityEnabled(true);
                // For a highest maximum of 25 and lowest minimum of 10 the axis spans 29 down to
                // 5.2.
                temperatureChartViewHolder.leftYAxis.setAxisMaximum(totalEntriesY + TEMPERATURE_CHART_TOP_SPACE);
                temperatureChartViewHolder.leftYAxis.setAxisMinimum(leftAxisMin - TEMPERATURE_CHART_BOTTOM_SPACE);

                LineData data = new LineData(set);
                data.setDrawValues(false);
                temperatureChartViewHolder.temperatureLineChart.setData(data);

                // Reads back the limits just set so the left label texts match the axis.
                final float leftAxisMax = temperatureChartViewHolder.leftYAxis.mAxisMaximum;
                final float leftAxisMin2 = temperatureChartViewHolder.leftYAxis.mAxisMinimum;
                final float peek = leftAxisMax - leftAxisMin2;

                float middle1 = Float.NaN;
                float middle2 = Float.NaN;
                // For 5.2 to 29 the range is 23.8, giving thirds near 13.13 and 21.07, printed
                // with no decimals as "29", "21", "13" and "5".
                if (peek != 0) {
                    middle1 = leftAxisMin2 + (peek / 3);
                    middle2 = middle1 + (peek / 3);
                }

                // The label column spans the chart dimension plus 16 dp, starting 1 dp from the
                // top of the left container.
                final float chartHeight = context.getResources().getDimension(R.dimen.temperature_chart_extended_height);
                temperatureChartViewHolder.leftContainer.removeAllViews();
                setLeftContainerTexts(context, temperatureChartViewHolder.leftContainer, chartHeight + Dips.parseDP(16), Dips.parseDP(1),
                        String.format(Locale.getDefault(), "%.0f", leftAxisMax),
                        String.format(Locale.getDefault(), "%.0f", middle2),
                        String.format(Locale.getDefault(), "%.0f", middle1),
                        String.format(Locale.getDefault(), "%.0f", leftAxisMin2));

                // Posted so the viewport offsets and content rect are read on the queue rather
                // than during bind.
                temperatureChartViewHolder.temperatureLineChart.postDelayed(new Runnable() {
                    @SuppressLint("SetTextI18n")
                    public void run() {
                        temperatureChartViewHolder.temperatureLineChart.invalidate();

                        // The chart's viewport offsets become the dividers' margins and the label
                        // boxes' margins, so both line up with the plot area.
                        final int bottomOffset = (int) temperatureChartViewHolder.temperatureLineChart.getViewPortHandler().offsetBottom();
                        final int topOffset = (int) temperatureChartViewHolder.temperatureLineChart.getViewPortHandler().offsetTop();

                        // The gradient is only added when it has no parent, so a reused holder
                        // keeps the one from its first bind and its size is not recomputed.
                        if (temperatureChartViewHolder.gradientIMG.getParent() == null) {
                            final int gradientIMGHeight = (int) temperatureChartViewHolder.temperatureLineChart.getViewPortHandler().getContentRect().height();
                            temperatureChartViewHolder.chartMainContainer.addView(temperatureChartViewHolder.gradientIMG, 0);
                            RelativeLayout.LayoutParams gradientIMGLP = (RelativeLayout.LayoutParams) temperatureChartViewHolder.gradientIMG.getLayoutParams();
                            gradientIMGLP.width = temperatureChartViewHolder.chartWidth;
                            gradientIMGLP.height = gradientIMGHeight;
                            gradientIMGLP.topMargin = topOffset;
                            temperatureChartViewHolder.gradientIMG.setLayoutParams(gradientIMGLP);
                        }

                        if (chartItemNumber > 0) {
                            // With a 4080 pixel chart and 3 groups each day column is 1360 pixels
                            // wide.
                            final int chartItemWidth = temperatureChartViewHolder.chartWidth / chartItemNumber;
                            // The gradient carries no OVERLAY_TAG, so this clears old dividers and
                            // label boxes but leaves the gradient in place.
                            removeOverlayViews(temperatureChartViewHolder.chartMainContainer);
                            for (int i = 1; i < chartItemNumber; i++) {
                                View divider = getVerticalDivider(context, bottomOffset, topOffset);
                                temperatureChartViewHolder.chartMainContainer.addView(divider);
                                divider.setX(i * chartItemWidth);
                            }

                            if (chartItemWidth > 0) {
                                // One label box per entry of the minimum map; each entry also
                                // reads the maximum list at the same index.
                                for (int i = 0; i < minTempArray.size(); i++) {
                                    final int linLayoutPadding = Dips.parseDP(5);
                                    RelativeLayout relLayout = new RelativeLayout(context);
                                    relLayout.setTag(OVERLAY_TAG);
                                    // Each box is a column as wide as one group, with padding
                                    // keeping its two labels off the dividers.
                                    relLayout.setPadding(linLayoutPadding, linLayoutPadding, linLayoutPadding, linLayoutPadding);

                                    RelativeLayout.LayoutParams relLayoutLP = new RelativeLayout.LayoutParams(chartItemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                                    relLayoutLP.topMargin = topOffset;
                                    relLayoutLP.bottomMargin = bottomOffset;
                                    relLayout.setLayoutParams(relLayoutLP);
                                    temperatureChartViewHolder.chartMainContainer.addView(relLayout);

                                    // Box i is shifted to the left edge of group i, so boxes and
                                    // groups share the same columns.
                                    relLayout.setX(i * chartItemWidth);

                                    TextView maxTemp = new TextView(context);
                                    String maxTempString = (String) maxTempArray.get(i);
                                    // A "-0" string loses its sign, so the label shows 0 rather
                                    // than -0.
                                    if (maxTempString.equals("-0")) {
                                        maxTempString = maxTempString.replace("-", "");
                                    }

                                    int v;
                                    // The string is rounded to the nearest integer, so "21.6"
                                    // becomes 22; an unparseable string shows as 0.
                                    try {
                                        v = Math.round(Float.parseFloat(maxTempString));
                                    } catch (Exception e) {
                                        v = 0;
                                    }

                                    // The Fahrenheit conversion here applies to the already
                                    // rounded Celsius integer, and its result is rounded again.
                                    if (preferences != null) {
                                        String unit = preferences.getString("temp_unit", "c");
                                        if (unit.equalsIgnoreCase("f")) {
                                            v = Math.round(TempUtils.convertCelsiusToFahrenheit(v));
                                        }
                                    }

                                    // The max_x string resource formats the integer into the label
                                    // text.
                                    maxTemp.setText(context.getString(R.string.max_x, v));
                                    maxTemp.setTextColor(ThemeUtils.getTextBaseColor(context));
                                    maxTemp.setTextSize(TEMPERATURE_MAX_AND_MIN_LABELS_TEXT_SIZE);
                                    maxTemp.setGravity(Gravity.CENTER);
                                    relLayout.addView(maxTemp);
                                    RelativeLayout.LayoutParams tvMaxText = (RelativeLayout.LayoutParams) maxTemp.getLayoutParams();
                                    tvMaxText.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                    tvMaxText.width = chartItemWidth;
                                    maxTemp.setLayoutParams(tvMaxText);

                                    TextView minTemp = new TextView(context);
                                    String minTempString = (String) minTempArray.get(i);
                                    if (minTempString.equals("-0")) {
                                        minTempString = minTempString.replace("-", "");
                                    }

                                    // Same rounding and fallback to 0 as for the maximum label.
                                    try {
                                        v = Math.round(Float.parseFloat(minTempString));
                                    } catch (Exception e) {
                                        v = 0;
                                    }

                                    if (preferences != null) {
                                        String unit = preferences.getString("temp_unit", "c");
                                        if (unit.equalsIgnoreCase("f")) {
                                            v = Math.round(TempUtils.convertCelsiusToFahrenheit(v));
                                        }
                                    }

                                    // Aligned to the box bottom while the maximum label sits at
                                    // the top, so each column shows its maximum above its minimum.
                                    minTemp.setText(context.getString(R.string.min_x, v));
                                    minTemp.setTextColor(ThemeUtils.getTextBaseColor(context));
                                    minTemp.setTextSize(TEMPERATURE_MAX_AND_MIN_LABELS_TEXT_SIZE);
                                    minTemp.setGravity(Gravity.CENTER);
                                    relLayout.addView(minTemp);
                                    RelativeLayout.LayoutParams tvMinText = (RelativeLayout.LayoutParams) minTemp.getLayoutParams();
                                    tvMinText.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    tvMinText.width = chartItemWidth;
                                    minTemp.setLayoutParams(tvMinText);
                                }
                            }
                        }
                    }
                }, CHART_UPDATE_DELAY);
            }
        } else if (getItemViewType(i) == ViewType.WIND_CHART.ordinal()) { // vento
            // The wind chart has no chart library view; it is a row of inflated item views inside
            // chartContainer.
            WindChartViewHolder windChartViewHolder = (WindChartViewHolder) holder;

            final List<String> windValues = new ArrayList<>();
            final List<String> windGusts = new ArrayList<>();
            final List<String> windDirs = new ArrayList<>();
            final Map<String, String> daysMap = new LinkedHashMap<>();

            // Counts kept groups so daysMap gets keys 0, 1, 2 ... with no gaps even when groups
            // are skipped.
            int _i = 0;
            for (int j = 0; j < meteoGraphData.getDataMap().size(); j++) {
                ArrayList h_ = (ArrayList) meteoGraphData.getDataMap().get(String.valueOf(j));
                // A group must have exactly three lists, and each list must have exactly four
                // values, or it is skipped along with its day label.
                if (h_ == null || h_.size() != 3) {
                    continue;
                }

                ArrayList windParams1 = (ArrayList) h_.get(0);
                ArrayList windParams2 = (ArrayList) h_.get(1);
                ArrayList windParams3 = (ArrayList) h_.get(2);

                if (windParams1.size() != WIND_CHART_GROUP_ITEM_NUMBER || windParams2.size() != WIND_CHART_GROUP_ITEM_NUMBER || windParams3.size() != WIND_CHART_GROUP_ITEM_NUMBER) {
                    continue;
                }

                for (int k = 0; k < windParams1.size(); k++) {
                    windValues.add(String.valueOf(windParams1.get(k)));
                }

                for (int o = 0; o < windParams2.size(); o++) {
                    windGusts.add(String.valueOf(windParams2.get(o)));
                }

                for (int p = 0; p < windParams3.size(); p++) {
                    windDirs.add(String.valueOf(windParams3.get(p)));
                }

                // The day label is read under the original key j but stored under the compact
                // index, keeping labels aligned with the kept groups.
                daysMap.put(String.valueOf(_i), (String) meteoGraphData.getDaysMap().get(String.valueOf(j)));
                _i++;
            }

            // No item views are built when nothing was kept, so earlier views stay in place.
            if (windValues.isEmpty() || windGusts.isEmpty() || windDirs.isEmpty()) {
                return;
            }

            final int windParamsNum = windValues.size();
            final int gustParamsNum = windGusts.size();
            final int dirParamsNum = windDirs.size();

            // Since every kept group adds four values to each list the sizes match; this check
            // stops the index-by-index walk below if they ever differ.
            if (windParamsNum != gustParamsNum || gustParamsNum != dirParamsNum) {
                return;
            }

            // For a 4080 pixel chart and 12 values each item is 340 pixels wide, each day group
            // 1360 pixels, and the container 4080 pixels.
            int windParamWidth = windChartViewHolder.chartWidth / windParamsNum;
            int windParamGroupWidth = windParamWidth * WIND_CHART_GROUP_ITEM_NUMBER;
            int dayNum = daysMap.size();
            int totalWidth = windParamGroupWidth * dayNum;
            // Integer division can leave the total a few pixels narrower than chartWidth; the
            // container is sized to the items actually placed.
            windChartViewHolder.chartContainer.getLayoutParams().width = totalWidth;

            int groupNum = 0;
            // Item views and day labels from an earlier bind are removed before new ones are
            // added.
            removeOverlayViews(windChartViewHolder.chartContainer);
            removeOverlayViews(windChartViewHolder.labelsContainer);
            for (int j = 0; j < windParamsNum; j++) {
                String windValue = windValues.get(j);
                String windGustValue = windGusts.get(j);
                String windDirValue = windDirs.get(j);

                // A fresh item view is inflated for each value, so visibility and rotation set
                // below never carry over from another bind.
                View layout = LayoutInflater.from(context).inflate(R.layout.item_chart_wind, null);
                layout.setTag(OVERLAY_TAG);
                RelativeLayout container = (RelativeLayout) layout.findViewById(R.id.container);
                ViewGroup.LayoutParams containerLP = container.getLayoutParams();
                containerLP.width = windParamWidth;
                container.setLayoutParams(containerLP);

                TextView windValueTV = (TextView) layout.findViewById(R.id.wind_value_tv);
                TextView windDirTV = (TextView) layout.findViewById(R.id.wind_direction_tv);
                windValueTV.setText(windValue);
                windDirTV.setText(windDirValue);

                windChartViewHolder.chartContainer.addView(layout);
                // Items are positioned by x offset, value j at j times the item width.
                layout.setX(j * windParamWidth);

                ImageView windIMG = (ImageView) layout.findViewById(R.id.wind_img);
                // The drawable is looked up by name each time; every item uses the same image,
                // varied only by background and rotation.
                int identifier = context.getResources().getIdentifier("wind1_n", "drawable", context.getPackageName());
                windIMG.setImageResource(identifier);

                // The first list's value must parse as an integer, or NumberFormatException ends
                // the bind.
                int value1 = Integer.valueOf(windValue);

                // Above 50 the image gets a red circle, below 3 it is hidden while keeping its
                // space, and otherwise it gets the blue circle.
                if (value1 > 50) {
                    windIMG.setBackgroundResource(R.drawable.circle_red);
                } else if (value1 < 3) {
                    windIMG.setVisibility(View.INVISIBLE);
                } else {
                    windIMG.setBackgroundResource(R.drawable.circle_blu_chart);
                }

                int rot = 0;
                // The matching value from the second list, when present and not "-", sets the
                // image rotation in degrees; otherwise it stays at 0.
                if (windGustValue != null && !windGustValue.equals("") && !windGustValue.equals("-")) {
                    rot = Integer.parseInt(windGustValue);
                }
                windIMG.setRotation(rot);

                // Runs on the last item of each four-item group, that is j equal to 3, 7, 11 ...
                if ((j + 1) % WIND_CHART_GROUP_ITEM_NUMBER == 0) {
                    String dayText = daysMap.get(String.valueOf(groupNum));
                    if (dayText != null && !dayText.isEmpty()) {
                        // The last item's own divider is set to 1 dp wide to mark the end of the
                        // day.
                        View divider = layout.findViewById(R.id.vertical_divider);
                        final ViewGroup.LayoutParams dividerLP = divider.getLayoutParams();
                        final int width = Dips.parseDP(1);
                        dividerLP.width = width;
                        divider.setLayoutParams(dividerLP);

                        TextView tvDay = new TextView(context);
                        tvDay.setTag(OVERLAY_TAG);
                        tvDay.setTextColor(ThemeUtils.getTextBaseColor(context));
                        tvDay.setTextSize(CHART_BOTTOM_AXIS_TEXT_SIZE);
                        tvDay.setGravity(Gravity.CENTER);
                        tvDay.setText(dayText);
                        // Day labels go into a separate horizontal container, each as wide as four
                        // items, so they line up under their groups.
                        windChartViewHolder.labelsContainer.addView(tvDay);

                        LinearLayout.LayoutParams tvParams = (LinearLayout.LayoutParams) tvDay.getLayoutParams();
                        tvParams.width = windParamGroupWidth;
                        tvParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        tvDay.setLayoutParams(tvParams);

                        // groupNum moves on only when a label was added, so an empty or missing
                        // label makes the next group read the same key again.
                        groupNum++;
                    }
                }
            }
        } else if (getItemViewType(i) == ViewType.HUMIDITY_CHART.ordinal()) { // umidita

            final HumidityChartViewHolder humidityChartViewHolder = (HumidityChartViewHolder) holder;

            // X labels come from this item's days map through the label index lookup in
            // XAxisDayFormatter.
            humidityChartViewHolder.bottomXAxis.setValueFormatter(new XAxisDayFormatter(meteoGraphData));

            // Same grouping as the temperature chart: x values run on across groups starting at 0.
            int groupNum = 0;
            int groupItemNum = -1;

            List<Entry> humidityTotalEntries = new ArrayList<>();
            for (int j = 0; j < meteoGraphData.getDataMap().size(); j++) {
                ArrayList data = (ArrayList) meteoGraphData.getDataMap().get(String.valueOf(j));
                if (data == null || data.isEmpty()) {
                    continue;
                }

                ArrayList humidityArray = (ArrayList) data.get(0);
                groupNum++;

                for (int k = 0; k < humidityArray.size(); k++) {
                    groupItemNum++;
                    // Values are plotted as parsed; the left axis stays fixed at 0 to 100 from the
                    // holder.
                    float floatValue = Float.valueOf(((String) humidityArray.get(k)));
                    humidityTotalEntries.add(new Entry(groupItemNum, floatValue));
                }
            }

            LineDataSet set = new LineDataSet(humidityTotalEntries, "humidityTotalEntries");
            set.setColor(ContextCompat.getColor(context, R.color.humidity_chart_line_color));
            set.setAxisDependency(YAxis.AxisDependency.LEFT);
            set.setDrawIcons(false);
            set.setDrawValues(false);
            set.setLineWidth(HUMIDITY_CHART_LINE_WIDTH);
            set.setDrawCircles(false);
            set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            set.setCubicIntensity(HUMIDITY_CUBIC_INTENSITY);

            // Nothing is plotted or posted when no group had values.
            if (groupNum > 0) {
                humidityChartViewHolder.bottomXAxis.setAxisMaximum(groupItemNum);
                humidityChartViewHolder.bottomXAxis.setLabelCount(groupNum + 1, true);
                humidityChartViewHolder.bottomXAxis.setGranularity(1f);
                humidityChartViewHolder.bottomXAxis.setGranularityEnabled(true);

                LineData data = new LineData(set);
                data.setDrawValues(false);
                humidityChartViewHolder.humidityLineChart.setData(data);

                humidityChartViewHolder.leftContainer.removeAllViews();
                // The labels are fixed, matching the forced five-label axis from 0 to 100, so they
                // never depend on the data.
                setLeftContainerTexts(context, humidityChartViewHolder.leftContainer, context.getResources().getDimensionPixelSize(R.dimen.humidity_chart_height) + Dips.parseDP(11), -Dips.parseDP(4),
                        "100", "75", "50", "25", "0");
                humidityChartViewHolder.humidityLineChart.postDelayed(new Runnable() {
                    @SuppressLint("SetTextI18n")
                    public void run() {
                        humidityChartViewHolder.humidityLineChart.invalidate();
                        // Added at index 0 of chartContainer only on the first bind, then kept,
                        // sized to the plot content and placed below the top offset.
                        if (humidityChartViewHolder.gradientIMG.getParent() == null) {
                            final int gradientIMGHeight = (int) humidityChartViewHolder.humidityLineChart.getViewPortHandler().getContentRect().height();
                            humidityChartViewHolder.chartContainer.addView(humidityChartViewHolder.gradientIMG, 0);
                            RelativeLayout.LayoutParams gradientIMGLP = (RelativeLayout.LayoutParams) humidityChartViewHolder.gradientIMG.getLayoutParams();
                            gradientIMGLP.width = humidityChartViewHolder.chartWidth;
                            gradientIMGLP.height = gradientIMGHeight;
                            gradientIMGLP.topMargin = (int) humidityChartViewHolder.humidityLineChart.getViewPortHandler().offsetTop();
                            humidityChartViewHolder.gradientIMG.setLayoutParams(gradientIMGLP);
                        }
                    }
                }, CHART_UPDATE_DELAY);
            }
        } else if (getItemViewType(i) == ViewType.PRESSURE_CHART.ordinal()) {  // pressione
            final PressureChartViewHolder pressureChartViewHolder = (PressureChartViewHolder) holder;

            // Same day-label formatting as the other line charts.
            pressureChartViewHolder.bottomXAxis.setValueFormatter(new XAxisDayFormatter(meteoGraphData));

            int groupNum = 0;
            int groupItemNum = -1;
            // Both limits start as NaN and track the highest and lowest pressure over all entries.
            float totalEntriesY = Float.NaN;
            float leftAxisMin = Float.NaN;

            List<Entry> pressureTotalEntries = new ArrayList<>();
            for (int j = 0; j < meteoGraphData.getDataMap().size(); j++) {
                ArrayList data = (ArrayList) meteoGraphData.getDataMap().get(String.valueOf(j));
                if (data == null || data.isEmpty()) {
                    continue;
                }
                ArrayList pressureArray = (ArrayList) data.get(0);
                groupNum++;

                for (int k = 0; k < pressureArray.size(); k++) {
                    groupItemNum++;
                    // A string that is not a number throws NumberFormatException and ends the
                    // bind.
                    float floatValue = Float.valueOf(((String) pressureArray.get(k)));
                    if (Float.isNaN(totalEntriesY) || floatValue > totalEntriesY) {
                        totalEntriesY = floatValue;
                    }
                    if (Float.isNaN(leftAxisMin) || floatValue < leftAxisMin) {
                        leftAxisMin = floatValue;
                    }
                    pressureTotalEntries.add(new Entry(groupItemNum, floatValue));
                }
            }

            LineDataSet set = new LineDataSet(pressureTotalEntries, "pressureTotalEntries");
            set.setColor(ContextCompat.getColor(context, R.color.pressure_chart_line_color));
            set.setAxisDependency(YAxis.AxisDependency.LEFT);
            set.setDrawIcons(false);
            set.setDrawValues(false);
            set.setLineWidth(PRESSURE_CHART_LINE_WIDTH);
            set.setDrawCircles(false);
            set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            set.setCubicIntensity(PRESSURE_CUBIC_INTENSITY);

            if (groupNum > 0) {
                pressureChartViewHolder.bottomXAxis.setAxisMaximum(groupItemNum);
                pressureChartViewHolder.bottomXAxis.setLabelCount(groupNum + 1, true);
                pressureChartViewHolder.bottomXAxis.setGranularity(1f);
                pressureChartViewHolder.bottomXAxis.setGranularityEnabled(true);

                LineData data = new LineData(set);
                data.setDrawValues(false);
                pressureChartViewHolder.pressureLineChart.setData(data);

                // Set after setData; for pressures 1008 to 1020 the axis spans 1023 down to
                // 1004.5.
                pressureChartViewHolder.leftYAxis.setAxisMaximum(totalEntriesY + PRESSURE_CHART_TOP_SPACE);
                pressureChartViewHolder.leftYAxis.setAxisMinimum(leftAxisMin - PRESSURE_CHART_BOTTOM_SPACE);

                final float leftAxisMax = pressureChartViewHolder.leftYAxis.mAxisMaximum;
                final float leftAxisMin2 = pressureChartViewHolder.leftYAxis.mAxisMinimum;
                final float peek = leftAxisMax - leftAxisMin2;

                // integer steps between the axis labels
                float middle1 = Float.NaN;
                float middle2 = Float.NaN;
                if (peek != 0) {
                    // For 1004.5 to 1023 the range is 18.5, a third is 6.17 truncated to 6, so the
                    // middles are 1010.5 and 1016.5; printed with no decimals and half-up rounding
                    // the labels read "1023", "1017", "1011" and "1005".
                    middle1 = leftAxisMin2 + (int) (peek / 3);
                    middle2 = middle1 + (int) (peek / 3);
                }

                // The label column spans the chart dimension plus 23 dp and starts 4 dp above the
                // left container's top.
                final float chartHeight = context.getResources().getDimension(R.dimen.pressure_chart_height);
                pressureChartViewHolder.leftContainer.removeAllViews();
                setLeftContainerTexts(context, pressureChartViewHolder.leftContainer, chartHeight + Dips.parseDP(23), -Dips.parseDP(4),
                        String.format(Locale.getDefault(), "%.0f", leftAxisMax),
                        String.format(Locale.getDefault(), "%.0f", middle2),
                        String.format(Locale.getDefault(), "%.0f", middle1),
                        String.format(Locale.getDefault(), "%.0f", leftAxisMin2));

                pressureChartViewHolder.pressureLineChart.postDelayed(new Runnable() {
                    @SuppressLint("SetTextI18n")
                    public void run() {
                        pressureChartViewHolder.pressureLineChart.invalidate();

                        // Same add-once gradient as the humidity chart, placed behind the pressure
                        // chart at index 0.
                        if (pressureChartViewHolder.gradientIMG.getParent() == null) {

                            final int gradientIMGHeight = (int) pressureChartViewHolder.pressureLineChart.getViewPortHandler().getContentRect().height();
                            pressureChartViewHolder.chartContainer.addView(pressureChartViewHolder.gradientIMG, 0);
                            RelativeLayout.LayoutParams gradientIMGLP = (RelativeLayout.LayoutParams) pressureChartViewHolder.gradientIMG.getLayoutParams();
                            gradientIMGLP.width = pressureChartViewHolder.chartWidth;
                            gradientIMGLP.height = gradientIMGHeight;
                            gradientIMGLP.topMargin = (int) pressureChartViewHolder.pressureLineChart.getViewPortHandler().offsetTop();
                            pressureChartViewHolder.gradientIMG.setLayoutParams(gradientIMGLP);
                        }
                    }
                }, CHART_UPDATE_DELAY);
            }
        }
    }

    // Maps an X value to a day name by truncating it to an int key into the days map, so any value
    // in [z, z+1) gives day z.
    private class XAxisFormatterRainChart implements IAxisValueFormatter {

        private MeteoGraphData meteoGraphData;

        public XAxisFormatterRainChart(MeteoGraphData meteoGraphData) {
            this.meteoGraphData = meteoGraphData;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // A missing key gives an empty label instead of null.
            final String dayName = (String) meteoGraphData.getDaysMap().get(String.valueOf((int) value));
            return dayName != null ? dayName : "";
        }
    }

    // Names X labels by where the value sits among the axis's computed label positions, not by the
    // value itself.
    private class XAxisDayFormatter implements IAxisValueFormatter {

        private MeteoGraphData meteoGraphData;

        public XAxisDayFormatter(MeteoGraphData meteoGraphData) {
            this.meteoGraphData = meteoGraphData;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // The index of the label within axis.mEntries is the day key, so the first label reads
            // day "0", the second "1", and so on.
            final int i = getLabel(axis.mEntries, value);
            if (i == -1) {
                return "";
            }

            final String dayName = (String) meteoGraphData.getDaysMap().get(String.valueOf(i));
            return dayName != null ? dayName : "";
        }

        /**
         * Returns the first index whose value exactly equals x, or -1 for a null, empty or
         * unmatched array; the comparison is exact float equality.
         */
        public int getLabel(float[] arr, float x) {
            if (arr == null || arr.length == 0) {
                return -1;
            }
            for (int i = 0; i < arr.length; ++i) {
                if (arr[i] == x) {
                    return i;
                }
            }
            return -1;
        }
    }

    // Stacks one right-aligned TextView per value down leftContainer, starting at
    // topContainerHeight and spaced hChart divided by the value count. Callers clear the container
    // first; this method only adds views.
    private void setLeftContainerTexts(Context context, RelativeLayout leftContainer, float hChart, float topContainerHeight, String... values) {
        if (values == null || values.length <= 0) {
            return;
        }

        // For a 400 pixel height and 4 values the step is 100, putting labels at top, top plus
        // 100, plus 200 and plus 300.
        float distance = hChart / values.length;
        float y = topContainerHeight;
        for (int i = 0; i < values.length; i++) {
            TextView tv = new TextView(context);
            tv.setTextColor(ThemeUtils.getTextBaseColor(context));
            tv.setTextSize(12f);
            tv.setLines(1);
            tv.setGravity(Gravity.CENTER);
            // The trailing " -" draws a small tick after each value.
            tv.setText(values[i] + " -");
            leftContainer.addView(tv);

            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tv.getLayoutParams();
            // h comes from the layout params' height field, the value given to the params rather
            // than a measured size.
            int h = 0;
            if (layoutParams != null) {
                h = layoutParams.height;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            // Each label is shifted by half of h from its slot position, then y moves on by one
            // step.
            tv.setY(y - (h / 2));
            y += distance;
        }
    }

    // Inflates the layout that matches the view type and wraps it in the holder that configures
    // that chart.
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Context context = viewGroup.getContext();

        if (i == ViewType.RAIN_CHART.ordinal()) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_chart_rain_home_extended, viewGroup, false);
            return new RainChartViewHolder(view);
        } else if (i == ViewType.TEMPERATURE_CHART.ordinal()) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_chart_temperature_home_extended, viewGroup, false);
            return new TemperatureChartViewHolder(view);
        } else if (i == ViewType.WIND_CHART.ordinal()) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_chart_wind_home_extended, viewGroup, false);
            return new WindChartViewHolder(view);
        } else if (i == ViewType.HUMIDITY_CHART.ordinal()) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_chart_humidity_home, viewGroup, false);
            return new HumidityChartViewHolder(view);
        } else if (i == ViewType.PRESSURE_CHART.ordinal()) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_chart_pressure_home, viewGroup, false);
            return new PressureChartViewHolder(view);
        }

        // Any other type, NO_DATA included, gets an empty plain View; onBindViewHolder returns
        // before touching it.
        return new RecyclerView.ViewHolder(new View(context)) {};
    }

    // Shared views every chart layout may contain; layouts lacking an id leave the matching field
    // null.
    private class ChartViewHolder extends RecyclerView.ViewHolder {

        public TextView chartTV;
        public HorizontalScrollView horizontalScrollView;
        public LinearLayout.LayoutParams horizontalScrollViewParams;
        public RelativeLayout chartContainer, leftContainer;
        public ImageView gradientIMG;
        /**
         * Pixel width of the chart content; 0 until a subclass constructor sets it.
         */
        public int chartWidth = 0;

        public ChartViewHolder(View itemView) {
            super(itemView);
            this.chartTV = (TextView) itemView.findViewById(R.id.chart_tv);
            this.horizontalScrollView = (HorizontalScrollView) itemView.findViewById(R.id.horizontal_scroll_view);
            // The scroll view's params are kept only when the layout has one, and are cast to
            // LinearLayout params, so its parent must be a LinearLayout.
            if (this.horizontalScrollView != null) {
                this.horizontalScrollViewParams = (LinearLayout.LayoutParams) this.horizontalScrollView.getLayoutParams();
            }
            this.chartContainer = (RelativeLayout) itemView.findViewById(R.id.chart_container);
            this.leftContainer = (RelativeLayout) itemView.findViewById(R.id.left_container);
        }
    }

    // Configures the bar chart once per holder: fixed width, fixed viewport offsets, no touch,
    // hidden Y labels and dashed grid lines.
    private class RainChartViewHolder extends ChartViewHolder {

        private RelativeLayout chartMainContainer, topContainer;
        private BarChart rainBarChart;
        private LinearLayout weatherImagesContainer;
        private YAxis leftYAxis;
        private XAxis bottomXAxis;

        public RainChartViewHolder(View itemView) {
            super(itemView);

            final Context context = itemView.getContext();

            this.chartMainContainer = (RelativeLayout) itemView.findViewById(R.id.chart_main_container);

            // The gradient image is created in code, not taken from the layout, so bind controls
            // where and at what index it is added.
            GradientDrawable gradientDrawable = (GradientDrawable) ResourcesCompat.getDrawable(itemView.getContext().getResources(), R.drawable.chart_rain_gradient_bg, null);
            this.gradientIMG = new ImageView(itemView.getContext());
            this.gradientIMG.setImageDrawable(gradientDrawable);

            this.rainBarChart = (BarChart) itemView.findViewById(R.id.rain_chart);

            // Screen width in pixels plus RAIN_CHART_WIDTH dp in pixels; on a 1080 pixel screen at
            // density 3 this is 4080.
            this.chartWidth = (int) (context.getResources().getDisplayMetrics().widthPixels + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, RAIN_CHART_WIDTH, context.getResources().getDisplayMetrics()));
            ViewGroup.LayoutParams params = this.rainBarChart.getLayoutParams();
            params.width = this.chartWidth;
            this.rainBarChart.setLayoutParams(params);

            // Fixed offsets keep the plot area at a known place, which the runnables rely on when
            // they place overlays.
            this.rainBarChart.setViewPortOffsets(0, CHART_TOP_OFFSET, 0, CHART_BOTTOM_OFFSET);
            this.rainBarChart.setDrawGridBackground(false);
            this.rainBarChart.setDrawBorders(true);

            this.rainBarChart.setBorderColor(ThemeUtils.getTextBaseColor(itemView.getContext()));
            this.rainBarChart.setBorderWidth(1f);

            Legend legend = this.rainBarChart.getLegend();
            legend.setEnabled(false);

            this.rainBarChart.setDescription(null);
            this.rainBarChart.setTouchEnabled(false);
            this.rainBarChart.setDragEnabled(false);

            this.leftYAxis = this.rainBarChart.getAxisLeft();
            if (this.leftYAxis != null) {
                this.leftYAxis.setEnabled(true);
                this.leftYAxis.setDrawLabels(false);
                this.leftYAxis.setDrawGridLines(true);
                this.leftYAxis.enableGridDashedLine(DASHED_LINE_LENGTH, DASHED_LINE_SPACE, 0);
                this.leftYAxis.setGridColor(ThemeUtils.getTextBaseColor(itemView.getContext()));
                this.leftYAxis.setDrawZeroLine(false);
                this.leftYAxis.setDrawAxisLine(true);
                this.leftYAxis.setAxisLineWidth(AXIS_LINE_WIDTH);
                this.leftYAxis.setMinWidth(AXIS_LINE_MIN_WIDTH);
                this.leftYAxis.setMaxWidth(AXIS_LINE_MAX_WIDTH);
                this.leftYAxis.setAxisLineColor(ThemeUtils.getTextBaseColor(itemView.getContext()));
                // The left axis starts at 0; bind sets only the maximum.
                this.leftYAxis.setAxisMinimum(0f);
                // Four forced positions put grid lines at the thirds of the range, where bind puts
                // the left-container texts.
                this.leftYAxis.setLabelCount(RAIN_CHART_GROUP_ITEM_NUMBER, true);
                this.leftYAxis.setTextColor(ThemeUtils.getTextBaseColor(itemView.getContext()));

            }

            YAxis rightYAxis = this.rainBarChart.getAxisRight();
            if (rightYAxis != null) {
                rightYAxis.setEnabled(true);
                rightYAxis.setDrawLabels(false);
                rightYAxis.setDrawGridLines(false);
                rightYAxis.setAxisLineWidth(AXIS_LINE_WIDTH);
                rightYAxis.setMinWidth(AXIS_LINE_MIN_WIDTH);
                rightYAxis.setMaxWidth(AXIS_LINE_MAX_WIDTH);
                rightYAxis.setAxisLineColor(ThemeUtils.getTextBaseColor(itemView.getContext()));
                rightYAxis.setAxisMinimum(0f);
                // The right axis draws only its line, framing the chart on the right.
                rightYAxis.setSpaceTop(RAIN_CHART_SPACE_TOP);

            }

            this.bottomXAxis = this.rainBarChart.getXAxis();
            if (this.bottomXAxis != null) {
                this.bottomXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                this.bottomXAxis.setEnabled(true);
                this.bottomXAxis.setDrawGridLines(false);
                this.bottomXAxis.setGridColor(ThemeUtils.getTextBaseColor(itemView.getContext()));
                this.bottomXAxis.setDrawAxisLine(true);
                this.bottomXAxis.setDrawLabels(true);
                // Centered labels place each day name in the middle of its group instead of on the
                // boundary.
                this.bottomXAxis.setCenterAxisLabels(true);
                this.bottomXAxis.setTextColor(ThemeUtils.getTextBaseColor(itemView.getContext()));
                this.bottomXAxis.setTextSize(CHART_BOTTOM_AXIS_TEXT_SIZE);
                this.bottomXAxis.setAxisLineWidth(AXIS_LINE_WIDTH);
                this.bottomXAxis.setAxisLineColor(ThemeUtils.getTextBaseColor(itemView.getContext()));
                // The X axis starts at 0 to match the first group's range [0, 1).
                this.bottomXAxis.setAxisMinimum(0f);
            }

            this.topContainer = (RelativeLayout) itemView.findViewById(R.id.top_container);
            this.weatherImagesContainer = (LinearLayout) itemView.findViewById(R.id.weather_images_container);
        }
    }

    // Configures the temperature line chart the same way as the rain chart, with its own gradient
    // and chart main container for overlays.
    private class TemperatureChartViewHolder extends ChartViewHolder {

        private LineChart temperatureLineChart;
        private YAxis leftYAxis;
        private XAxis bottomXAxis;
        private RelativeLayout chartMainContainer;

        public TemperatureChartViewHolder(View itemView) {
            super(itemView);

            final Context context = itemView.getContext();

            this.chartMainContainer = (RelativeLayout) itemView.findViewById(R.id.chart_main_container);

            // Created in code and added by the posted runnable on first bind only.
            GradientDrawable gradientDrawable = (GradientDrawable) ResourcesCompat.getDrawable(itemView.getContext().getResources(), R.drawable.chart_temperature_gradient_bg, null);
            this.gradientIMG = new ImageView(itemView.getContext());
            this.gradientIMG.setImageDrawable(gradientDrawable);

            this.temperatureLineChart = (LineChart) itemView.findViewById(R.id.temperature_chart);

            // Screen width plus TEMPERATURE_CHART_WIDTH dp in pixels, also the basis for the day
            // column width.
            this.chartWidth = (int) (context.getResources().getDisplayMetrics().widthPixels + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TEMPERATURE_CHART_WIDTH, context.getResources().getDisplayMetrics()));
            ViewGroup.LayoutParams params = this.temperatureLineChart.getLayoutParams();
            params.width = this.chartWidth;
            this.temperatureLineChart.setLayoutParams(params);

            this.temperatureLineChart.setViewPortOffsets(0, CHART_TOP_OFFSET, 0, CHART_BOTTOM_OFFSET);
            this.temperatureLineChart.setDrawGridBackground(false);

            Legend legend = this.temperatureLineChart.getLegend();
            legend.setEnabled(false);

            this.temperatureLineChart.setDescription(null);
            this.temperatureLineChart.setTouchEnabled(false);
            this.temperatureLineChart.setDragEnabled(false);

            this.leftYAxis = this.temperatureLineChart.getAxisLeft();
            if (this.leftYAxis != null) {
                this.leftYAxis.setEnabled(true);
                this.leftYAxis.setDrawLabels(false);
                this.leftYAxis.setDrawGridLines(true);
                this.leftYAxis.enableGridDashedLine(DASHED_LINE_LENGTH, DASHED_LINE_SPACE, 0);
                this.leftYAxis.setGridColor(ThemeUtils.getTextBaseColor(context));
                this.leftYAxis.setDrawZeroLine(false);
                this.leftYAxis.setDrawAxisLine(true);
                this.leftYAxis.setAxisLineWidth(AXIS_LINE_WIDTH);
                this.leftYAxis.setMinWidth(AXIS_LINE_MIN_WIDTH);
                this.leftYAxis.setMaxWidth(AXIS_LINE_MAX_WIDTH);
                this.leftYAxis.setAxisLineColor(ThemeUtils.getTextBaseColor(context));
                // Bind replaces this minimum with the lowest minimum temperature less
                // TEMPERATURE_CHART_BOTTOM_SPACE.
                this.leftYAxis.setAxisMinimum(0f);
                this.leftYAxis.setLabelCount(TEMPERATURE_CHART_GROUP_ITEM_NUMBER, true);
                this.leftYAxis.setTextColor(ThemeUtils.getTextBaseColor(context));
                this.leftYAxis.setSpaceTop(RAIN_CHART_SPACE_TOP);
            }

            YAxis rightYAxis = this.temperatureLineChart.getAxisRight();
            if (rightYAxis != null) {
                rightYAxis.setEnabled(true);
                rightYAxis.setDrawLabels(false);
                rightYAxis.setDrawGridLines(false);
                rightYAxis.setAxisLineWidth(AXIS_LINE_WIDTH);
                rightYAxis.setMinWidth(AXIS_LINE_MIN_WIDTH);
                rightYAxis.setMaxWidth(AXIS_LINE_MAX_WIDTH);
                rightYAxis.setAxisLineColor(ThemeUtils.getTextBaseColor(context));
                rightYAxis.setAxisMinimum(0f);
                rightYAxis.setSpaceTop(RAIN_CHART_SPACE_TOP);

            }

            this.bottomXAxis = this.temperatureLineChart.getXAxis();
            if (this.bottomXAxis != null) {
                this.bottomXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                this.bottomXAxis.setEnabled(true);
                this.bottomXAxis.setDrawGridLines(false);
                this.bottomXAxis.setGridColor(ThemeUtils.getTextBaseColor(context));
                this.bottomXAxis.setDrawAxisLine(true);
                this.bottomXAxis.setDrawLabels(true);
                this.bottomXAxis.setCenterAxisLabels(true);
                this.bottomXAxis.setTextColor(ThemeUtils.getTextBaseColor(context));
                this.bottomXAxis.setTextSize(CHART_BOTTOM_AXIS_TEXT_SIZE);
                this.bottomXAxis.setAxisLineWidth(AXIS_LINE_WIDTH);
                this.bottomXAxis.setAxisLineColor(ThemeUtils.getTextBaseColor(context));

                this.bottomXAxis.setAxisMinimum(0f);
            }
        }
    }

    // The wind holder has no chart view; it widens chartContainer, which bind later resizes again
    // to the placed items.
    private class WindChartViewHolder extends ChartViewHolder {

        private LinearLayout labelsContainer;

        public WindChartViewHolder(View itemView) {
            super(itemView);

            final Context context = itemView.getContext();

            // Screen width plus CHART_WIDTH dp in pixels, divided among the wind values at bind
            // time.
            this.chartWidth = (int) (context.getResources().getDisplayMetrics().widthPixels + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CHART_WIDTH, context.getResources().getDisplayMetrics()));

            this.labelsContainer = (LinearLayout) itemView.findViewById(R.id.labels_container);

            // chartContainer's params are cast to RelativeLayout params, so the wind layout must
            // put it inside a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.chartContainer.getLayoutParams();
            layoutParams.width = this.chartWidth;
            this.chartContainer.setLayoutParams(layoutParams);
        }
    }

    // Configures the humidity line chart with a fixed 0 to 100 left axis, which bind never
    // changes.
    private class HumidityChartViewHolder extends ChartViewHolder {

        private LineChart humidityLineChart;
        private YAxis leftYAxis;
        private XAxis bottomXAxis;

        public HumidityChartViewHolder(View itemView) {
            super(itemView);

            final Context context = itemView.getContext();

            GradientDrawable gradientDrawable = (GradientDrawable) ResourcesCompat.getDrawable(itemView.getContext().getResources(), R.drawable.chart_humidity_gradient_bg, null);
            this.gradientIMG = new ImageView(itemView.getContext());
            this.gradientIMG.setImageDrawable(gradientDrawable);

            this.humidityLineChart = (LineChart) itemView.findViewById(R.id.humidity_chart);

            this.chartWidth = (int) (context.getResources().getDisplayMetrics().widthPixels + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HUMIDITY_CHART_WIDTH, context.getResources().getDisplayMetrics()));
            ViewGroup.LayoutParams params = this.humidityLineChart.getLayoutParams();
            params.width = this.chartWidth;
            this.humidityLineChart.setLayoutParams(params);

            this.humidityLineChart.setViewPortOffsets(0, CHART_TOP_OFFSET, 0, CHART_BOTTOM_OFFSET);
            this.humidityLineChart.setDrawGridBackground(false);

            Legend legend = humidityLineChart.getLegend();
            legend.setEnabled(false);

            this.humidityLineChart.setDescription(null);
            this.humidityLineChart.setTouchEnabled(false);
            this.humidityLineChart.setDragEnabled(false);


            this.leftYAxis = this.humidityLineChart.getAxisLeft();
            if (this.leftYAxis != null) {
                this.leftYAxis.setEnabled(true);
                this.leftYAxis.setDrawLabels(false);
                this.leftYAxis.setDrawGridLines(true);
                this.leftYAxis.enableGridDashedLine(DASHED_LINE_LENGTH, DASHED_LINE_SPACE, 0);
                this.leftYAxis.setGridColor(ThemeUtils.getTextBaseColor(context));
                this.leftYAxis.setDrawZeroLine(false);
                this.leftYAxis.setDrawAxisLine(true);
                this.leftYAxis.setAxisLineWidth(AXIS_LINE_WIDTH);
                this.leftYAxis.setMinWidth(AXIS_LINE_MIN_WIDTH);
                this.leftYAxis.setMaxWidth(AXIS_LINE_MAX_WIDTH);
                this.leftYAxis.setAxisLineColor(ThemeUtils.getTextBaseColor(context));
                this.leftYAxis.setAxisMinimum(0f);
                // The fixed range matches the constant "100" to "0" labels that bind writes into
                // the left container.
                this.leftYAxis.setAxisMaximum(100f);
                // Five forced labels give grid lines at 0, 25, 50, 75 and 100.
                this.leftYAxis.setLabelCount(5, true);
                this.leftYAxis.setTextColor(ThemeUtils.getTextBaseColor(context));
                this.leftYAxis.setSpaceTop(0f);
            }

            YAxis rightYAxis = this.humidityLineChart.getAxisRight();
            if (rightYAxis != null) {
                rightYAxis.setEnabled(true);
                rightYAxis.setDrawLabels(false);
                rightYAxis.setDrawGridLines(false);
                rightYAxis.setAxisLineWidth(AXIS_LINE_WIDTH);
                rightYAxis.setMinWidth(AXIS_LINE_MIN_WIDTH);
                rightYAxis.setMaxWidth(AXIS_LINE_MAX_WIDTH);
                rightYAxis.setAxisLineColor(ThemeUtils.getTextBaseColor(context));
                rightYAxis.setAxisMinimum(0f);
                rightYAxis.setAxisMaximum(100f);
                rightYAxis.setSpaceTop(0f);
            }

            this.bottomXAxis = this.humidityLineChart.getXAxis();
            if (this.bottomXAxis != null) {
                this.bottomXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                this.bottomXAxis.setEnabled(true);
                // Unlike rain and temperature, vertical grid lines are drawn on this X axis.
                this.bottomXAxis.setDrawGridLines(true);
                this.bottomXAxis.setGridColor(ThemeUtils.getTextBaseColor(context));
                this.bottomXAxis.setDrawAxisLine(true);
                this.bottomXAxis.setDrawLabels(true);
                this.bottomXAxis.setCenterAxisLabels(true);
                this.bottomXAxis.setTextColor(ThemeUtils.getTextBaseColor(context));
                this.bottomXAxis.setTextSize(CHART_BOTTOM_AXIS_TEXT_SIZE);
                this.bottomXAxis.setAxisLineWidth(AXIS_LINE_WIDTH);
                this.bottomXAxis.setAxisLineColor(ThemeUtils.getTextBaseColor(context));

                this.bottomXAxis.setAxisMinimum(0f);
            }
        }
    }

    /**
     * Pressure chart
     */
    private class PressureChartViewHolder extends ChartViewHolder {

        /**
         * The pressure chart gets no fixed axis minimum here; bind sets both limits from the data.
         */
        private LineChart pressureLineChart;
        private YAxis leftYAxis;
        private XAxis bottomXAxis;

        public PressureChartViewHolder(View itemView) {
            super(itemView);

            final Context context = itemView.getContext();

            GradientDrawable gradientDrawable = (GradientDrawable) ResourcesCompat.getDrawable(itemView.getContext().getResources(), R.drawable.chart_pressure_gradient_bg, null);
            this.gradientIMG = new ImageView(itemView.getContext());
            this.gradientIMG.setImageDrawable(gradientDrawable);

            this.pressureLineChart = (LineChart) itemView.findViewById(R.id.pressure_chart);

            this.chartWidth = (int) (context.getResources().getDisplayMetrics().widthPixels + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PRESSURE_CHART_WIDTH, context.getResources().getDisplayMetrics()));
            final ViewGroup.LayoutParams params = this.pressureLineChart.getLayoutParams();
            params.width = this.chartWidth;
            this.pressureLineChart.setLayoutParams(params);

            this.pressureLineChart.setViewPortOffsets(0, CHART_TOP_OFFSET, 0, CHART_BOTTOM_OFFSET);
            this.pressureLineChart.setDrawGridBackground(false);

            Legend legend = this.pressureLineChart.getLegend();
            legend.setEnabled(false);

            this.pressureLineChart.setDescription(null);
            this.pressureLineChart.setTouchEnabled(false);
            this.pressureLineChart.setDragEnabled(false);

            this.leftYAxis = this.pressureLineChart.getAxisLeft();
            if (this.leftYAxis != null) {
                this.leftYAxis.setEnabled(true);
                this.leftYAxis.setDrawLabels(false);
                this.leftYAxis.setDrawGridLines(true);
                this.leftYAxis.enableGridDashedLine(DASHED_LINE_LENGTH, DASHED_LINE_SPACE, 0);
                this.leftYAxis.setGridColor(ThemeUtils.getTextBaseColor(context));
                this.leftYAxis.setDrawZeroLine(false);
                this.leftYAxis.setDrawAxisLine(true);
                this.leftYAxis.setAxisLineWidth(AXIS_LINE_WIDTH);
                this.leftYAxis.setMinWidth(AXIS_LINE_MIN_WIDTH);
                this.leftYAxis.setMaxWidth(AXIS_LINE_MAX_WIDTH);
                this.leftYAxis.setAxisLineColor(ThemeUtils.getTextBaseColor(context));
                // Four forced positions put grid lines at exact thirds of the range, while bind's
                // labels use thirds truncated to whole units.
                this.leftYAxis.setLabelCount(4, true);
                this.leftYAxis.setTextColor(ThemeUtils.getTextBaseColor(context));
            }

            YAxis rightYAxis = this.pressureLineChart.getAxisRight();
            if (rightYAxis != null) {
                rightYAxis.setEnabled(true);
                rightYAxis.setDrawLabels(false);
                rightYAxis.setDrawGridLines(false);
                rightYAxis.setAxisLineWidth(AXIS_LINE_WIDTH);
                rightYAxis.setMinWidth(AXIS_LINE_MIN_WIDTH);
                rightYAxis.setMaxWidth(AXIS_LINE_MAX_WIDTH);
                rightYAxis.setAxisLineColor(ThemeUtils.getTextBaseColor(context));
            }

            this.bottomXAxis = this.pressureLineChart.getXAxis();
            if (this.bottomXAxis != null) {
                this.bottomXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                this.bottomXAxis.setEnabled(true);
                // Vertical grid lines are drawn here as on the humidity chart.
                this.bottomXAxis.setDrawGridLines(true);
                this.bottomXAxis.setGridColor(ThemeUtils.getTextBaseColor(context));
                this.bottomXAxis.setDrawAxisLine(true);
                this.bottomXAxis.setDrawLabels(true);
                this.bottomXAxis.setCenterAxisLabels(true);
                this.bottomXAxis.setTextColor(ThemeUtils.getTextBaseColor(context));
                this.bottomXAxis.setTextSize(CHART_BOTTOM_AXIS_TEXT_SIZE);
                this.bottomXAxis.setAxisLineWidth(AXIS_LINE_WIDTH);
                this.bottomXAxis.setAxisLineColor(ThemeUtils.getTextBaseColor(context));
            }
        }
    }

    // Only swaps the list reference; no change notification is sent from here.
    public void setItems(ArrayList items) {
        this.items = items;
    }
}

/*
 * Builds an immutable per-day summary for a meteogram widget from parsed graph data. The
 * "temperatura" graph supplies the ordered days and their min/max temperatures, and the "tempo"
 * graph supplies total, rain and snow precipitation under the same day keys. from() walks the
 * temperature days in order, up to MAX_COLUMNS, and normalises each value. It also tracks the
 * overall temperature range and the largest precipitation for scaling. It returns null when no day
 * has both temperatures. preview() builds a fixed sample through the same private constructor.
 */
package com.calterel.android.calterel.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.utils.TempUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dati del meteogramma per il widget: una voce per giorno di previsione,
 * con i valori minimi e massimi già calcolati da MeteoGraphData.
 */
public class MeteogramWidgetData {

    /**
     * At most 16 days are kept, and any later days in the temperature graph are dropped.
     */
    public static final int MAX_COLUMNS = 16;
    /**
     * Only the first 7 days are checked when deciding whether any precipitation is forecast.
     */
    private static final int PRECIPITATION_FORECAST_DAYS = 7;
    /**
     * The precipitation full scale is never below 4, so if the wettest day has 1.5 mm, the scale
     * is still 4.
     */
    private static final float PRECIPITATION_FULL_SCALE_FLOOR = 4f;

    /**
     * Skips any leading non-digits and captures the first run of digits, so "Lun 6" yields "6".
     */
    private static final Pattern DAY_OF_MONTH = Pattern.compile("\\D*(\\d+)");

    /**
     * The sample arrays hold 16 entries, one per possible column, and are indexed by column
     * position.
     */
    private static final Float[] DEV_SAMPLE_RAIN = {
            5.2f, 0f, 0f, 2.2f, 1.5f, 0f, 3.5f, 12f,
            0f, 0f, 3f, 0f, 1f, 0f, 8f, 0f
    };

    private static final Float[] DEV_SAMPLE_SNOW = {
            0f, 0f, 4f, 0f, 0f, 0.8f, 1.5f, 0f,
            0f, 6f, 0f, 0f, 4f, 0f, 0f, 0f
    };

    /**
     * One column of the meteogram, with temperatures already in the display unit. A field is null
     * when the source value was missing or unreadable.
     */
    public static class Day {
        public final String dayOfMonthLabel;
        public final Float tempMin;
        public final Float tempMax;
        public final Float precipitationMm;
        public final Float rainPrecipitation;
        public final Float snowPrecipitation;
        public final boolean isToday;

        Day(String dayOfMonthLabel, Float tempMin, Float tempMax, Float precipitationMm,
            Float rainPrecipitation, Float snowPrecipitation, boolean isToday) {
            this.dayOfMonthLabel = dayOfMonthLabel;
            this.tempMin = tempMin;
            this.tempMax = tempMax;
            this.precipitationMm = precipitationMm;
            this.rainPrecipitation = rainPrecipitation;
            this.snowPrecipitation = snowPrecipitation;
            this.isToday = isToday;
        }

        public boolean hasTemperature() {
            return tempMin != null && tempMax != null;
        }

        public boolean hasSnow() {
            return snowShare() > 0f;
        }

        /** 0 = solo pioggia, 1 = solo neve, tra i due = mix. */
        public float snowShare() {
            // A missing or negative amount counts as 0 in the share.
            float rain = (rainPrecipitation != null && !(rainPrecipitation < 0f)) ? rainPrecipitation : 0f;
            float snow = (snowPrecipitation != null && !(snowPrecipitation < 0f)) ? snowPrecipitation : 0f;
            float denominator = rain + snow;
            // With 3 mm of rain and 1 mm of snow, the result is 1 / 4 = 0.25. With no rain and no
            // snow, the result is 0, so hasSnow is false.
            return denominator <= 0f ? 0f : snow / denominator;
        }
    }

    private final List<Day> days;
    private final boolean isFahrenheit;
    private final boolean hasPrecipitation;
    private final boolean hasPrecipitationForecast;
    private final float globalTempMin;
    private final float globalTempMax;
    private final float precipitationFullScale;

    private MeteogramWidgetData(List<Day> days, boolean isFahrenheit, boolean hasPrecipitation, boolean hasPrecipitationForecast,
                                float globalTempMin, float globalTempMax, float precipitationFullScale) {
        // Wrapped read-only so callers of getDays cannot change the columns.
        this.days = Collections.unmodifiableList(days);
        this.isFahrenheit = isFahrenheit;
        this.hasPrecipitation = hasPrecipitation;
        this.hasPrecipitationForecast = hasPrecipitationForecast;
        this.globalTempMin = globalTempMin;
        this.globalTempMax = globalTempMax;
        this.precipitationFullScale = precipitationFullScale;
    }

    /**
     * A full match handles labels that end with the number, such as "Sab 14". Otherwise the
     * matcher is reset and find() takes the first digit run, so "14 Sab" also gives "14". A null
     * label or one with no digits gives "".
     */
    private static String extractDayOfMonth(String graphDayLabel) {
        if (graphDayLabel == null) {
            return "";
        }
        Matcher matcher = DAY_OF_MONTH.matcher(graphDayLabel);
        if (matcher.matches()) {
            return matcher.group(1);
        }

        matcher.reset();
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * Returns the first non-null graph whose id equals the given id exactly, or null if there is
     * none.
     */
    private static MeteoGraphData findGraph(List<MeteoGraphData> graphs, String id) {
        for (MeteoGraphData graph : graphs) {
            if (graph != null && id.equals(graph.getId())) {
                return graph;
            }
        }
        return null;
    }

    /**
     * Costruisce i dati del meteogramma a partire da una lista di MeteoGraphData.
     * Restituisce null se mancano i dati di temperatura (grafico senza giorni/min/max).
     *
     * @param mode se vale 1 e l'app è in modalità sviluppo, le precipitazioni usano
     *             valori di esempio di pioggia e neve a rotazione.
     */
    public static MeteogramWidgetData from(Context context, List<MeteoGraphData> meteoGraphs, int mode) {
        if (context == null || meteoGraphs == null || meteoGraphs.isEmpty()) {
            return null;
        }

        boolean useDevSample = useDevSample(context, mode);

        MeteoGraphData graphTemp = findGraph(meteoGraphs, "temperatura");
        MeteoGraphData graphRain = findGraph(meteoGraphs, "tempo");

        // The temperature graph's day map drives the loop, so without it there is nothing to
        // build.
        if (graphTemp == null || graphTemp.getDaysMap() == null || graphTemp.getDaysMap().isEmpty()) {
            return null;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the "temp_unit" preference, which defaults to "c". Only "f" or "F" switches values
        // to Fahrenheit.
        boolean isFahrenheit = preferences != null
                && preferences.getString("temp_unit", "c").equalsIgnoreCase("f");

        Map<String, String> tempMaxMap = graphTemp.getTempMaxMap();
        Map<String, String> tempMinMap = graphTemp.getTempMinMap();
        // The precipitation graph is optional. Without it, these maps are null and every day's
        // precipitation fields stay null.
        Map<String, String> rainMap = graphRain != null ? graphRain.getDaysData() : null;
        Map<String, String> rainForRainMap = graphRain != null ? graphRain.getDaysRainData() : null;
        Map<String, String> snowMap = graphRain != null ? graphRain.getDaysSnowData() : null;
        // Only the day number is compared when marking today, not the month.
        int todayDayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        List<Day> result = new ArrayList<>();
        // These start at the opposite extremes so that the first real temperature replaces them.
        float globalTempMin = Float.MAX_VALUE;
        float globalTempMax = -Float.MAX_VALUE;
        float maxPrecipitation = 0f;
        boolean hasTempData = false;
        boolean hasPrecipitation = false;
        boolean hasPrecipitationForecast = false;

        for (Map.Entry<String, String> entry : graphTemp.getDaysMap().entrySet()) {
            if (result.size() >= MAX_COLUMNS) {
                break;
            }
            String rawDayKey = entry.getKey();
            // The entry's value is the visible label, while its key is used to look up the same
            // day in every other map.
            String dayOfMonth = extractDayOfMonth(entry.getValue());

            String rawMin = tempMinMap != null ? tempMinMap.get(rawDayKey) : null;
            String rawMax = tempMaxMap != null ? tempMaxMap.get(rawDayKey) : null;

            Float tempMin = parseFloatOrNull(rawMin);
            Float tempMax = parseFloatOrNull(rawMax);
            if (tempMin != null && tempMax != null) {
                hasTempData = true;
                // Parsed values are treated as Celsius and converted only after both are known.
                if (isFahrenheit) {
                    tempMin = TempUtils.convertCelsiusToFahrenheit(tempMin);
                    tempMax = TempUtils.convertCelsiusToFahrenheit(tempMax);
                }
                // An inverted pair, such as min 8 and max 3, is stored as 3 and 8.
                if (tempMin > tempMax) {
                    Float swap = tempMin;
                    tempMin = tempMax;
                    tempMax = swap;
                }
                // The global range uses only days that have both temperatures.
                globalTempMin = Math.min(globalTempMin, tempMin);
                globalTempMax = Math.max(globalTempMax, tempMax);
            } else {
                // Una temperatura senza l'altra non viene mostrata
                tempMin = null;
                tempMax = null;
            }

            Float precipitationMm = parseFloatOrNull(rainMap != null ? rainMap.get(rawDayKey) : null);
            Float rainPortion = parseFloatOrNull(rainForRainMap != null ? rainForRainMap.get(rawDayKey) : null);
            Float snowPrecipitation = parseFloatOrNull(snowMap != null ? snowMap.get(rawDayKey) : null);
            if (useDevSample) {
                // Columns cycle through the sample arrays. The third column (index 2) gets rain 0
                // and snow 4, so its total is 4.
                int index = result.size() % DEV_SAMPLE_RAIN.length;
                rainPortion = DEV_SAMPLE_RAIN[index];
                snowPrecipitation = DEV_SAMPLE_SNOW[index];
                precipitationMm = rainPortion + snowPrecipitation;
            }

            if (precipitationMm != null) {
                // Negative totals are clamped, so -1 becomes 0.
                if (precipitationMm < 0f) {
                    precipitationMm = 0f;
                }
                // Any parsed value sets this flag, including 0.
                hasPrecipitation = true;
                maxPrecipitation = Math.max(maxPrecipitation, precipitationMm);
                // Only a positive amount within the first 7 columns counts as a forecast.
                if (precipitationMm > 0f && result.size() < PRECIPITATION_FORECAST_DAYS) {
                    hasPrecipitationForecast = true;
                }
            }

            boolean isToday;
            try {
                // dayOfMonth contains only digits, but a very long run can still overflow
                // parseInt. The exception is caught and the day is treated as not today.
                isToday = !dayOfMonth.isEmpty() && Integer.parseInt(dayOfMonth) == todayDayOfMonth;
            } catch (NumberFormatException e) {
                isToday = false;
            }

            result.add(new Day(dayOfMonth, tempMin, tempMax, precipitationMm, rainPortion, snowPrecipitation, isToday));
        }

        // The day map is non-empty here, so this returns null when no day had both temperatures.
        if (result.isEmpty() || !hasTempData) {
            return null;
        }

        // A flat range is widened by 0.5 on each side, so all-10° days give 9.5 to 10.5 and the
        // range is never zero wide.
        if (globalTempMax - globalTempMin < 0.01f) {
            globalTempMin -= 0.5f;
            globalTempMax += 0.5f;
        }

        maxPrecipitation = Math.max(maxPrecipitation, PRECIPITATION_FULL_SCALE_FLOOR);
        return new MeteogramWidgetData(result, isFahrenheit, hasPrecipitation, hasPrecipitationForecast,
                globalTempMin, globalTempMax, maxPrecipitation);
    }

    private static boolean useDevSample(Context context, int mode) {
        // Sample precipitation is used only when mode is 1 and the app reports dev mode.
        return mode == 1 && AppConfiguration.isDevMode(context);
    }

    /**
     * A blank value, "-", NaN, infinity and unparseable text all become null. " 12.5 " becomes
     * 12.5.
     */
    private static Float parseFloatOrNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty() || trimmed.equals("-")) {
            return null;
        }
        try {
            float parsed = Float.parseFloat(trimmed);
            return Float.isNaN(parsed) || Float.isInfinite(parsed) ? null : parsed;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Dati di esempio fissi: 15 giorni a partire dal 6, il primo segnato come oggi.
     */
    public static MeteogramWidgetData preview() {
        // These arrays are parallel and indexed by day, and each holds 15 values to match the loop
        // below.
        float[] previewTempMax = {11f, 7f, 5f, 11f, 10f, 9f, 9f, 7f, 8f, 9f, 8f, 8f, 8f, 8f, 9f};
        float[] previewTempMin = {-2f, 2f, 4f, 5f, 4f, 6f, 5f, 3f, 3f, 3f, 3f, 3f, 4f, 4f, 4f};
        float[] previewPrecip  = {5.2f, 0f, 4f, 2.2f, 1.5f, 5f, 0f, 0f, 3f, 0f, 0f, 0f, 0f, 2f, 3.2f};
        float[] previewRain    = {5.2f, 0f, 0f, 2.2f, 1.2f, 5f, 0f, 0f, 2f, 0f, 0f, 0f, 0f, 0.5f, 3.2f};
        float[] previewSnow    = {0f, 0f, 4f, 0f, 0.3f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1.5f, 0f};

        List<Day> sample = new ArrayList<>();
        boolean previewHasPrecipitation = false;
        boolean previewHasForecast = false;
        float minTemp = Float.MAX_VALUE;
        float maxTemp = -Float.MAX_VALUE;
        float previewPrecipMax = 0f;
        for (int i = 0; i < 15; i++) {
            // Labels run from "6" to "20", and only the first day is marked as today.
            sample.add(new Day(String.valueOf(6 + i),
                    previewTempMin[i], previewTempMax[i], previewPrecip[i],
                    previewRain[i], previewSnow[i], i == 0));
            minTemp = Math.min(minTemp, previewTempMin[i]);
            maxTemp = Math.max(maxTemp, previewTempMax[i]);
            previewPrecipMax = Math.max(previewPrecipMax, previewPrecip[i]);
            // Unlike from(), this sets the precipitation flag on every day, and the forecast flag
            // looks at all 15 days instead of only the first 7.
            previewHasPrecipitation = true;
            if (previewPrecip[i] > 0f) {
                previewHasForecast = true;
            }
        }

        // The preview is always in Celsius. Its range is -2 to 11, and its full scale is max(5.2,
        // 4) = 5.2.
        return new MeteogramWidgetData(sample, false, previewHasPrecipitation, previewHasForecast,
                minTemp, maxTemp, Math.max(previewPrecipMax, PRECIPITATION_FULL_SCALE_FLOOR));
    }

    public List<Day> getDays() {
        return days;
    }

    public boolean isFahrenheit() {
        return isFahrenheit;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    public boolean hasPrecipitationForecast() {
        return hasPrecipitationForecast;
    }

    public float getGlobalTempMin() {
        return globalTempMin;
    }

    public float getGlobalTempMax() {
        return globalTempMax;
    }

    public float getPrecipitationFullScale() {
        return precipitationFullScale;
    }

    public int size() {
        return days.size();
    }
}

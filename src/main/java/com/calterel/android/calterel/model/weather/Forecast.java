/*
 * Builds forecast records in two ways. Parsing fills the fields directly, while fromLegacyData
 * copies a map of legacy attributes into the same fields and into fresh TimeDetails, WindDetails
 * and PrecipitationDetails. Every legacy number goes through number, which strips degree signs,
 * accepts a comma as the decimal point and falls back to 0. After creation the objects are
 * read-only, and the nested classes expose only getters.
 */
package com.calterel.android.calterel.model.weather;

import java.util.Map;

/**
 * One forecast record of the weather API (Gson, JSON keys = field names), or one row of the legacy forecast turned
 * into the same shape by fromLegacyData.
 */
public class Forecast {
    /**
     * Filled only by parsing: fromLegacyData never sets it, so legacy forecasts have a null
     * timestamp.
     */
    private String timestamp;
    private String flag;
    private float temperature;
    private float temperatureF;
    private int realSituation;
    private TimeDetails timeDetails;
    private PrecipitationDetails precipitationDetails;
    private WindDetails windDetails;

    /**
     * A forecast row of the legacy web service (attributes of "riga": ora, simbolo, flag, temperatura,
     * temperaturaF, windKM, wind, ...) as a Forecast. Values that do not read as numbers stay 0.
     */
    public static Forecast fromLegacyData(Map<String, String> riga) {
        Forecast forecast = new Forecast();
        forecast.flag = riga.get("flag");
        // Through number, "12°" becomes 12 and "3,5" becomes 3.5.
        forecast.temperature = number(riga.get("temperatura"));
        forecast.temperatureF = number(riga.get("temperaturaF"));
        // simbolo is parsed as a float and truncated, so "3.7" gives 3.
        forecast.realSituation = (int) number(riga.get("simbolo"));
        forecast.timeDetails = new TimeDetails();
        String ora = riga.get("ora");
        // Only the text before the first colon is kept, so "14:00" gives hour 14. An ora without a
        // colon is parsed whole, and a null ora gives 0.
        forecast.timeDetails.hour = (int) number(ora != null && ora.contains(":") ? ora.substring(0, ora.indexOf(':')) : ora);
        // A missing giorno gives day 0.
        forecast.timeDetails.day = (int) number(riga.get("giorno"));
        forecast.windDetails = new WindDetails();
        // Wind is kept both as numbers and as the raw strings. A value such as "15 km/h" still
        // shows as text, while its number falls to 0 because parsing fails.
        forecast.windDetails.windSpeedInKmh = number(riga.get("windKM"));
        forecast.windDetails.windSpeedInKnots = number(riga.get("wind"));
        forecast.windDetails.windSpeedInKmhDescription = riga.get("windKM");
        forecast.windDetails.windSpeedInKnotsDescription = riga.get("wind");
        forecast.windDetails.windSpeedIcon = riga.get("wind_icon");
        // wind_rotation is truncated to an int direction; it is 0 when absent.
        forecast.windDetails.windDirection = (int) number(riga.get("wind_rotation"));
        forecast.precipitationDetails = new PrecipitationDetails();
        forecast.precipitationDetails.hexColor = riga.get("precipitazioni_colore");
        forecast.precipitationDetails.precipitationContainerFill = (int) number(riga.get("precipitazioni_riempimento"));
        // Any amount above 0 counts as precipitation, so "0,2" does and an unparseable value does
        // not.
        forecast.precipitationDetails.precipitation = number(riga.get("precipitazioni")) > 0;
        // Snow only for the exact string "1": "1.0" or " 1" count as no snow.
        forecast.precipitationDetails.snow = "1".equals(riga.get("neve"));
        return forecast;
    }

    /**
     * Returns 0 for null and for any text that still fails to parse after the clean-up. A real 0
     * and a failed parse therefore give the same result.
     */
    private static float number(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Float.parseFloat(value.replace("°", "").replace(",", ".").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getFlag() {
        return flag;
    }

    public float getTemperature() {
        return temperature;
    }

    public float getTemperatureF() {
        return temperatureF;
    }

    public int getRealSituation() {
        return realSituation;
    }

    public TimeDetails getTimeDetails() {
        return timeDetails;
    }

    public PrecipitationDetails getPrecipitationDetails() {
        return precipitationDetails;
    }

    public WindDetails getWindDetails() {
        return windDetails;
    }

    /**
     * Day and hour as ints. From legacy rows, the hour comes only from the text before a colon.
     */
    public static class TimeDetails {
        private int day;
        private int hour;

        public int getDay() {
            return day;
        }

        public int getHour() {
            return hour;
        }
    }

    /**
     * The container fill is truncated from the legacy riempimento value, and hexColor passes
     * through as given.
     */
    public static class PrecipitationDetails {
        private String hexColor;
        private int precipitationContainerFill;
        private boolean precipitation;
        private boolean snow;

        public String getHexColor() {
            return hexColor;
        }

        public int getPrecipitationContainerFill() {
            return precipitationContainerFill;
        }

        public boolean isPrecipitation() {
            return precipitation;
        }

        public boolean isSnow() {
            return snow;
        }
    }

    /**
     * The km/h and knot speeds are independent fields; no conversion between them happens here.
     */
    public static class WindDetails {
        private int windDirection;
        private String windSpeedIcon;
        private float windSpeedInKmh;
        private String windSpeedInKmhDescription;
        private float windSpeedInKnots;
        private String windSpeedInKnotsDescription;

        public int getWindDirection() {
            return windDirection;
        }

        public String getWindSpeedIcon() {
            return windSpeedIcon;
        }

        public float getWindSpeedInKmh() {
            return windSpeedInKmh;
        }

        public String getWindSpeedInKmhDescription() {
            return windSpeedInKmhDescription;
        }

        public float getWindSpeedInKnots() {
            return windSpeedInKnots;
        }

        public String getWindSpeedInKnotsDescription() {
            return windSpeedInKnotsDescription;
        }
    }
}

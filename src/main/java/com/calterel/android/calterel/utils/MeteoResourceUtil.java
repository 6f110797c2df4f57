/*
 * Maps Meteo data and user settings to display values: drawable ids built from a name prefix plus
 * an id, symbol descriptions, temperature and wind strings read from unit-specific map keys, a
 * color band per temperature, and an archive link. All methods are static and keep no state. The
 * setting-dependent ones read the default SharedPreferences on each call, so a changed setting
 * applies on the next call. A drawable that does not exist shows up as id 0 from getIdentifier,
 * except in getFlagIcon, which returns a transparent color instead.
 */
package com.calterel.android.calterel.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.DisplayMetrics;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;

import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.model.Meteo;

import java.text.NumberFormat;
import java.util.Map;

public class MeteoResourceUtil {

    public static String getCustomAdvUrl(Context context, Meteo meteo) {
        String advPropertyKey = "advcustom";
        String advPropertyKey2 = "advcustom2";

        String dn;

        // The match is exact, so in-between buckets such as DENSITY_420, DENSITY_560 or tvdpi fall
        // to the else branch and read "advcustom". Meteo.getAdv() must not be null here; only
        // hasCustomAdv checks for that.
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        if (densityDpi == DisplayMetrics.DENSITY_HIGH
                || densityDpi == DisplayMetrics.DENSITY_XHIGH
                || densityDpi == DisplayMetrics.DENSITY_XXHIGH
                || densityDpi == DisplayMetrics.DENSITY_XXXHIGH
        ) {

            dn = meteo.getAdv().get(advPropertyKey2);
        } else {
            dn = meteo.getAdv().get(advPropertyKey);
        }

        return dn;
    }

    @SuppressLint("DefaultLocale")
    public static String getDescrizioneSimbolo(Meteo meteo, String id, boolean useSId) {
        String s = "";

        // Numeric ids are parsed with the default-locale NumberFormat and truncated by intValue.
        // Values above 100 lose 100, so "105" becomes "5" while "100" stays "100". If parsing
        // fails, id is left as passed.
        if (!useSId) {
            try {
                NumberFormat format = NumberFormat.getInstance();
                Number number = format.parse(id);
                int num = number.intValue() > 100 ? number.intValue() - 100 : number.intValue();
                id = String.valueOf(num);
            } catch (Exception ignored) {
            }
        } else {
            id = id.toUpperCase();
        }

        if (meteo.getDescrizioniSimboli().size() > 0) {
            // The loop does not break, so if ids repeat, the last matching entry wins. With no
            // match or an empty list, s stays empty.
            for (int i = 0; i < meteo.getDescrizioniSimboli().size(); i++) {
                if (meteo.getDescrizioniSimboli().get(i).getId().equals(id)) {
                    s = meteo.getDescrizioniSimboli().get(i).getDescrizione();
                }
            }
        }

        return StringUtils.capitalizeFirstLetter(s);
    }

    public static Drawable getDrawableIdFromStringName(Context context, String name) {
        // An unknown name gives identifier 0, which ResourcesCompat.getDrawable rejects with
        // Resources.NotFoundException instead of returning null.
        return ResourcesCompat.getDrawable(context.getResources(), context.getResources().getIdentifier(name, "drawable", context.getPackageName()), null);
    }

    public static int getFlagIcon(Context context, String id) {
        if (id == null) return android.R.color.transparent;
        String icon;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String weatherIconStyle = sharedPreferences.getString("weather_icon_style", "modern");

        // An empty id gets no "flag_" prefix, so the lookup uses the bare style name. For example,
        // "IT" with style "simple" gives "simpleflag_it".
        if (!id.isEmpty()) {
            id = "flag_" + id.toLowerCase();
        }

        if (weatherIconStyle.equalsIgnoreCase("modern")) {
            icon = "modern" + id;
        } else if (weatherIconStyle.equalsIgnoreCase("simple")) {
            icon = "simple" + id;
        } else if (weatherIconStyle.equalsIgnoreCase("real")) {
            icon = "real" + id;
        } else {
            // Any unknown style value falls back to the cartoon set.
            icon = "cartoon" + id;
        }

        int drawabledId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());

        return drawabledId != 0 ? drawabledId : android.R.color.transparent;
    }

    public static int getMoonPhaseResource(Context context, Map<String, String> infoMeteo) {
        // A missing "id_fase_lunare" turns into "moon_null" by string concatenation, and that
        // lookup then yields 0.
        return context.getResources().getIdentifier("moon_" + infoMeteo.get("id_fase_lunare"), "drawable", context.getPackageName());
    }

    public static String getPreferredTempWithLabel(Context context, Map<String, String> temps, String index) {
        String temp = getPrefferedTemp(context, temps, index);

        // When temps is null, the value is empty and only the unit letter is returned.
        String tempLabel = isPreferredTempCelsius(context) ? "C" : "F";

        return temp + tempLabel;
    }

    public static String getPrefferedSeaWind(Context context, Map<String, String> winds, String index) {
        if (winds == null) {
            return "";
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default here is knots, and the plain index key holds knots. Any other setting reads
        // index + "KM", which is the opposite of getPrefferedWind.
        String preferredWindUnit = sharedPreferences.getString("sea_wind_unit", "kn");

        if (preferredWindUnit.equalsIgnoreCase("kn")) {
            return winds.get(index);
        }

        return winds.get(index + "KM");
    }

    public static String getPrefferedTemp(Context context, Map<String, String> temps, String index) {
        if (temps == null) {
            return "";
        }

        if (isPreferredTempCelsius(context)) {
            return temps.get(index);
        } else {
            // Fahrenheit values sit under the same key with an "F" suffix, e.g. "max" becomes
            // "maxF". A missing key returns null.
            return temps.get(index + "F");
        }
    }

    public static String getPrefferedWind(Context context, Map<String, String> winds, String index) {
        if (winds == null) {
            return "";
        }

        // Here the plain index key holds km/h and knots sit under index + "KN".
        if (isPreferredWindKM(context)) {
            return winds.get(index);
        }

        return winds.get(index + "KN");
    }

    public static Spanned getStringFromResource(Context context, int resourceId) {
        // A one-element array holding null is not a null array, so the varargs overload takes the
        // formatting branch with a single null argument.
        return getStringFromResource(context, resourceId, new Object[]{null});
    }

    public static int getTemperatureValueColor(float t, boolean isFahrenheit) {
        float temperatureValue;
        // Bands are always chosen in Celsius. For example, 50°F converts to 10.0 and lands in the
        // "< 12" band.
        if (isFahrenheit) {
            temperatureValue = TempUtils.convertFahrenheitToCelsius(t);
        } else {
            temperatureValue = t;
        }

        // Most bands are 4 degrees wide with exclusive upper bounds. Only -32, 0 and 36 are
        // inclusive, so exactly 0 takes the "<= 0" color and 0.1 takes the next one.
        if (temperatureValue <= -32) {
            return Color.parseColor("#0F0083");
        } else if (temperatureValue < -28) {
            return Color.parseColor("#1C31B1");
        } else if (temperatureValue < -24) {
            return Color.parseColor("#2B41C7");
        } else if (temperatureValue < -20) {
            return Color.parseColor("#3553EF");
        } else if (temperatureValue < -16) {
            return Color.parseColor("#4375F6");
        } else if (temperatureValue < -12) {
            return Color.parseColor("#5F9AE6");
        } else if (temperatureValue < -8) {
            return Color.parseColor("#72B9E8");
        } else if (temperatureValue < -4) {
            return Color.parseColor("#63E5FE");
        } else if (temperatureValue <= 0) {
            return Color.parseColor("#D8FEFE");
        } else if (temperatureValue < 4) {
            return Color.parseColor("#FFFFBB");
        } else if (temperatureValue < 8) {
            return Color.parseColor("#FFFF8F");
        } else if (temperatureValue < 12) {
            return Color.parseColor("#FFFF5A");
        } else if (temperatureValue < 16) {
            return Color.parseColor("#FADC4B");
        } else if (temperatureValue < 20) {
            return Color.parseColor("#FFC400");
        } else if (temperatureValue < 24) {
            return Color.parseColor("#FF9500");
        } else if (temperatureValue < 28) {
            return Color.parseColor("#FF7426");
        } else if (temperatureValue < 32) {
            return Color.parseColor("#FF0226");
        } else if (temperatureValue <= 36) {
            return Color.parseColor("#E00000");
        } else if (temperatureValue < 40) {
            return Color.parseColor("#EB36F7");
        } else {
            return Color.parseColor("#86008D");
        }
    }

    public static String getWeatherArchiveURL(Meteo meteo) {
        if (meteo == null) { return null; }

        String URL_DESC = "https://www.weather-portal.example/portale/archivio-clima/";
        String localita = meteo.getLocalita().get("nome");
        String lid = meteo.getLocalita().get("lid");

        // Only spaces are encoded. For example, name "San Marino" with lid "123" gives the base
        // URL plus "San+Marino?c=123".
        localita = localita.replace(" ", "+");

        return URL_DESC + localita + "?c=" + lid;
    }

    public static int getWeatherBackgroundStrip(Context context, String id) {
        String s = "strip_sfondow" + id;
        // No fallback is applied, so an unknown id returns 0.
        return context.getResources().getIdentifier(s, "drawable", context.getPackageName());
    }

    public static int getWeatherIcon(Context context, String id) {
        String icon;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String weatherIconStyle = sharedPreferences.getString("weather_icon_style", "modern");

        if (weatherIconStyle.equalsIgnoreCase("modern")) {
            icon = "modernw" + id;
        } else if (weatherIconStyle.equalsIgnoreCase("simple")) {
            icon = "simplew" + id;
        } else if (weatherIconStyle.equalsIgnoreCase("real")) {
            icon = "realw" + id;
        } else {
            icon = "cartoonw" + id;
        }

        // For example, id "3" with style "real" looks up "realw3". A missing drawable returns 0.
        return context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
    }

    public static boolean hasCustomAdv(Meteo meteo) {
        if (meteo.getAdv() != null) {
            // Only "advcustom" is checked, even though getCustomAdvUrl may read "advcustom2" on
            // denser screens.
            return (meteo.getAdv().get("advcustom") != null && !meteo.getAdv().get("advcustom").equalsIgnoreCase(""));
        } else {
            return false;
        }
    }

    public static boolean isLocationEuropean(Context context, Meteo meteo) {
        Map<String, String> rx = DBUtils.getLocationGeoInfo(context, meteo.getLocalita().get("lid"));

        // A null geo-info map, a missing "continente" key or any other exception all count as
        // non-European.
        try {
            return rx.get("continente").equalsIgnoreCase("eu");
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isLocationItalian(Meteo meteo) {
        // A location with no "nid" is treated as Italian. Otherwise only "IT" or "SM" match,
        // ignoring case.
        if (meteo.getLocalita().get("nid") == null) return true;

        return meteo.getLocalita().get("nid").equalsIgnoreCase("IT") || meteo.getLocalita().get("nid").equalsIgnoreCase("SM");
    }

    public static boolean isPreferredTempCelsius(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String preferredTempUnit = sharedPreferences.getString("temp_unit", "c");

        // Any stored value other than "c", ignoring case, means Fahrenheit.
        return (preferredTempUnit.equalsIgnoreCase("c"));

    }

    public static boolean isPreferredWindKM(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String preferredWindUnit = sharedPreferences.getString("wind_unit", "km");

        // Any stored value other than "km", ignoring case, selects knots.
        return preferredWindUnit.equalsIgnoreCase("km");
    }

    public static Spanned getStringFromResource(Context context, int resourceId, Object... stringArgs) {
        Spanned r;

        try {

            // A null array uses the unformatted getString. The result is then parsed as HTML in
            // compact mode.
            String res = stringArgs != null ? context.getString(resourceId, stringArgs) : context.getString(resourceId);
            r = HtmlCompat.fromHtml(res, HtmlCompat.FROM_HTML_MODE_COMPACT);

        } catch (Exception e) {
            // A missing resource, a bad format argument or an HTML parsing failure all yield an
            // empty span instead of an exception.
            r = new SpannableString("");
        }

        return r;
    }
}

/*
 * Serializable weather alert record, filled through setters, with derived views on top of its
 * fields. getIconResource turns kind, type and description into a drawable by substring tests.
 * getRawType strips type prefixes. The two date getters parse the stored start and end text. kind,
 * type and description must be non-null before the derived methods run, since those methods call
 * string methods on them directly.
 */
package com.calterel.android.calterel.model.weather;

import com.calterel.android.calterel.R;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WeatherAlert implements Serializable
{
    private String description;
    private String endsAt;
    private boolean hidden;
    private String kind;
    private String level;
    private String notes;
    private int order;
    private String source;
    private String startsAt;
    private String type;

    public String getDescription() {
        return description;
    }

    public String getEndsAt() {
        return endsAt;
    }

    /**
     * Builds a new formatter on each call. The pattern is yyyy-MM-dd'T'HH:mm:ss followed by a z
     * time zone, which when parsing also accepts offsets such as +0100. Text that doesn't fit
     * throws ParseException.
     */
    public Date getEndsAtDate() throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
        return simpleDateFormat.parse(getEndsAt());
    }

    /**
     * For alert kinds only the type is tested. For every other kind the type picks a family and
     * description substrings pick the variant. Branches run top to bottom and the first match
     * wins, so reordering them changes results.
     */
    public int getIconResource() {
        // A type containing STORM gives the thunderstorm icon, else LANDSLIDE gives
        // alert_hydrogeolocical, else alert_hydraulic.
        if (isAlert()) {
            if (getType().contains("STORM")) {
                return R.drawable.alert_thunderstorm;
            } else if (getType().contains("LANDSLIDE")) {
                return R.drawable.alert_hydrogeolocical;
            }

            return R.drawable.alert_hydraulic;
        }

        // Only WINDOWED_ is removed here. A DAILY_ prefix can stay, because every test below uses
        // contains.
        String rawType = getType().replace("WINDOWED_", "");
        if ((rawType.contains("RAINFALL") || rawType.contains("PRECIPITATION"))) {
            // "20" is tested before "100", so a description with "100" and no "20" gives high, and
            // one with neither gives medium.
            if (getDescription().contains("20")) {
                return R.drawable.distress_rainfall_low;
            } else if (getDescription().contains("100")) {
                return R.drawable.distress_rainfall_high;
            }

            return R.drawable.distress_rainfall_medium;
        } else if (rawType.contains("TEMPERATURE") && !rawType.contains("TEMPERATURE_DELTA") && !rawType.contains("HIGH_TEMPERATURE")) {
            if (getDescription().contains("massime")) {
                return R.drawable.distress_temperature_max;
            }
            return R.drawable.distress_temperature_low;
        } else if (rawType.contains("SNOWFALL") || rawType.contains("SNOW")) {
            if (getDescription().contains("fino a 5 cm")) {
                return R.drawable.distress_snowfall_less_5;
            } else if (getDescription().contains("fino a 20 cm")) {
                return R.drawable.distress_snowfall_less_20;
            }

            return R.drawable.distress_snowfall_more_20;
        } else if (rawType.contains("TEMPERATURE_DELTA")) {
            if (getDescription().contains("alta")) {
                return R.drawable.distress_delta_plus;
            }
            return R.drawable.distress_delta_minus;
        } else if (rawType.contains("HIGH_TEMPERATURE")) {
            return R.drawable.distress_delta_plus;
        } else if (rawType.contains("HAILSTORM") || rawType.contains("HAIL")) {
            if (getDescription().contains("schiarite")) {
                return R.drawable.distress_hailstorm_low;
            } else if (getDescription().contains("temporali")) {
                return R.drawable.distress_hailstorm_high;
            }

            return R.drawable.distress_hailstorm_medium;
        } else if (rawType.contains("STORM")) {
            return R.drawable.distress_hailstorm_medium;
        } else if (rawType.contains("WIND")) {
            if (getDescription().contains("molto")) {
                return R.drawable.distress_wind_very_high;
            }

            return R.drawable.distress_wind_high;
        } else if (rawType.contains("SEA_WAVES")) {
            // Checks stop at the first hit. A description matching none of them gets sea_waves_6.
            if (getDescription().contains("molto mosso")) {
                return R.drawable.distress_sea_waves_1;
            } else if (getDescription().contains("Mare agitato")) {
                return R.drawable.distress_sea_waves_2;
            } else if (getDescription().contains("molto agitato")) {
                return R.drawable.distress_sea_waves_3;
            } else if (getDescription().contains("Mare grosso")) {
                return R.drawable.distress_sea_waves_4;
            } else if (getDescription().contains("molto grosso")) {
                return R.drawable.distress_sea_waves_5;
            }

            return R.drawable.distress_sea_waves_6;
        } else if (rawType.contains("FOG")) {
            if (getDescription().contains("9")) {
                return R.drawable.distress_fog_less_12_hours;
            }

            return R.drawable.distress_fog_more_12_hours;
        }

        // Types matching no family fall back to the max-temperature icon.
        return R.drawable.distress_temperature_max;
    }

    public String getKind() {
        return kind;
    }

    public String getLevel() {
        return level;
    }

    public String getNotes() {
        return notes;
    }

    public int getOrder() {
        return order;
    }

    /**
     * replace removes every occurrence, so "WINDOWED_DAILY_WIND" becomes "WIND".
     */
    public String getRawType() {
        String rawType = getType().replace("WINDOWED_", "");
        return rawType.replace("DAILY_", "");
    }

    public String getSource() {
        return source;
    }

    public String getStartsAt() {
        return startsAt;
    }

    public Date getStartsAtDate() throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
        return simpleDateFormat.parse(getStartsAt());
    }

    public String getType() {
        return type;
    }

    /**
     * The comparison ignores case, so "ALERT" counts too. Any other kind takes the non-alert path
     * of getIconResource.
     */
    public boolean isAlert() {
        return getKind().equalsIgnoreCase("alert");
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEndsAt(String endsAt) {
        this.endsAt = endsAt;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setStartsAt(String startsAt) {
        this.startsAt = startsAt;
    }

    public void setType(String type) {
        this.type = type;
    }

}

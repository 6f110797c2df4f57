/*
 * Holds one day's sun and moon ephemeris: time strings for sunrise, sunset, twilight, moonrise and
 * moonset, plus status strings telling whether the sun and the twilight rise and set at all.
 * getDayLightState classifies the day from those two status strings. calculateDayLightGradient and
 * getDayLightInMinutes both branch on that state after TimeUtils turns times into minutes of the
 * day, and both treat -1 as no time. calculateDayLightGradient rebuilds the public gradientColors
 * and gradientTimestamps lists as color stops across the day, so it must be called again after the
 * times change.
 */
package com.calterel.android.calterel.model.ephemerides;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.utils.MoonPhasesEnum;
import com.calterel.android.calterel.utils.TimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class Ephemerides {

    private boolean microMoon;
    private boolean superMoon;
    private String day;
    private String sunRise;
    private String sunSet;
    /**
     * Compared case-insensitively against NEVER_RISES, NEVER_SETS and RISES_AND_SETS in
     * getDayLightState, which calls methods on it, so it must be non-null by then.
     */
    private String sunRisesAndSets;
    /**
     * Twilight counterpart of sunRisesAndSets, matched against the same three values and also
     * required to be non-null.
     */
    private String twilightRisesAndSets;
    private String morningTwilight;
    private String eveningTwilight;
    private String moonRise;
    private String moonSet;
    private int moonPhase;
    private float illuminatedPercentage;
    private String nextFullMoon = null;
    private String nextNewMoon = null;
    private String majorEventDateTime;
    private String phase;
    private String noon;
    private String nadir;

    /**
     * Parallel lists in which entry i of gradientTimestamps is the 0-to-1 position of the color at
     * entry i of gradientColors. Both are rebuilt by calculateDayLightGradient.
     */
    public List<Float> gradientTimestamps = new ArrayList<>();
    public List<Integer> gradientColors = new ArrayList<>();

    /**
     * Appends a stop at start, taken as a fraction of the 1440-minute day (360 becomes 0.25). When
     * end is not -1 it appends a second stop of the same color, so the color holds flat from start
     * to end. Both lists grow in step, which keeps their indexes aligned.
     */
    private void addInterval(int color, int start, int end) {
        gradientColors.add(color);
        gradientTimestamps.add((float)start / (float)1440);
        if (end != -1) {
            gradientColors.add(color);
            gradientTimestamps.add((float)end / (float)1440);
        }
    }

    /**
     * Adds a single stop, so this color blends into its neighbours instead of holding flat.
     */
    private void addInterval(int color, int start) {
        addInterval(color, start, -1);
    }

    public enum DayLightState {
        ALL_DAY_LIGHT, ALL_DAY_DARK, ALL_DAY_TWILIGHT, DARK_WITH_TWILIGHT, LIGHT_WITH_TWILIGHT, NORMAL_DAY
    }

    /**
     * Clears both lists first so that a repeated call does not append onto the previous gradient.
     */
    public void calculateDayLightGradient(Context context) {
        gradientTimestamps.clear();
        gradientColors.clear();
        DayLightState state = getDayLightState();

        // m, s, r and e are morning twilight, sunrise, sunset and evening twilight in minutes
        // after midnight. A missing time gives -1, which the branches below check or replace.
        int s, r, m, e;
        m  = TimeUtils.getDayMinutesFromIsoDate(morningTwilight);
        s  = TimeUtils.getDayMinutesFromIsoDate(sunRise);
        r  = TimeUtils.getDayMinutesFromIsoDate(sunSet);
        e  = TimeUtils.getDayMinutesFromIsoDate(eveningTwilight);

        int night = ContextCompat.getColor(context, R.color.ephemerides_gradient_night);
        int task = ContextCompat.getColor(context, R.color.ephemerides_gradient_task);
        int day = ContextCompat.getColor(context, R.color.ephemerides_gradient_day);
        int sunset = ContextCompat.getColor(context, R.color.ephemerides_gradient_sunset);

        switch(state){
            case ALL_DAY_LIGHT:{
                // Each whole-day state is a single flat color from stop 0.0 to stop 1.0.
                addInterval(day, 0, 1440);
                break;
            }
            case ALL_DAY_DARK:{
                addInterval(night, 0, 1440);
                break;
            }
            case ALL_DAY_TWILIGHT:{
                addInterval(task, 0, 1440);
                break;
            }
            case LIGHT_WITH_TWILIGHT:{
                // Mostra che ci sono tutte le 24h di luce ma nelle fasce
                // mattutina e serale del colore di crepuscolo;
                if (r == -1) r = 1440;
                if (r>s){
                    addInterval(task, 0, s-10);
                    addInterval(day, s+15,s);
                    addInterval(sunset, r-10);
                    addInterval(task, r+15, 1440);
                }
                else{
                    // Sunset falls before sunrise in clock time, so the day opens in the sunset
                    // color and ends with the sunset color over its last 10 minutes.
                    addInterval(sunset, 0, r);
                    addInterval(task, r+10,s-10);
                    addInterval(day, s);
                    addInterval(sunset, 1430,1440);

                }
                break;
            }
            case DARK_WITH_TWILIGHT:{
                // prima il caso se c'è crepuscolo mattutino e serale
                if(e!=-1 && m!=-1){
                    if (e>m){
                        // crepuscolo mattutino è prima di quello serale
                        addInterval(night,0);
                        addInterval(night, m-20);
                        addInterval(task,m,e); // double
                        addInterval(night, e+20);
                        addInterval(night, 1440);
                    }
                    else{
                        // crepuscolo serale viene prima di quello mattutino
                        addInterval(task, 0);
                        // Evening twilight comes before morning twilight in clock time, so
                        // twilight wraps midnight and night holds flat from e to m in between.
                        addInterval(task, e-20);
                        addInterval(night, e, m); // double
                        addInterval(task, m+20);
                        addInterval(task, m, 1440);
                    }
                }
                else{
                    // Only one twilight time exists, so the day splits at it into a twilight part
                    // and a night part with a 20-minute blend.
                    if(e!=-1){
                        // c'è crepuscolo serale e non quello mattutino
                        addInterval(task, 0, e-20);
                        addInterval(night, e, 1440);
                    }
                    else{
                        if(m != -1){
                            // c'è crepuscolo mattutino ma non quello serale
                            addInterval(night, 0, m-20);
                            addInterval(task, m, 1440);
                        }
                    }
                }
                break;
            }
            default :{
                // case Normal Day
                if (e==-1)e=1440;
                // Evening twilight is earlier in clock time than morning twilight, for example
                // e=60 and m=240. The day opens in twilight, passes through night, then runs
                // twilight, day, sunset color and twilight up to 1440.
                if(e<m){
                    // fase serale viene prima di quella mattutina
                    addInterval(task,0, e-10);
                    addInterval(night, e, m-10);
                    addInterval(task,m, s-10);
                    addInterval(day, s+15);
                    addInterval(sunset, r-10);
                    addInterval(task,r+15, 1440);
                }
                else {
                    // Ordinary order. With m=300, s=360, r=1200 and e=1260 the stops are night 0
                    // to 290, twilight 300 to 350, day from 375, sunset from 1190, twilight at
                    // 1210 and 1260, and night 1270 to 1440.
                    addInterval(night, 0, m-10);
                    addInterval(task,m, s-10);
                    addInterval(day, s+15);
                    addInterval(sunset, r-10);
                    addInterval(task,r+10);
                    addInterval(task, e);
                    addInterval(night, e+10, 1440);
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Ephemerides that = (Ephemerides) o;
        // Compares the day and the solar and twilight fields only, ignoring every moon field.
        // hashCode uses four of these fields, so equal objects still hash equally.
        return Objects.equals(day, that.day) && Objects.equals(sunRise, that.sunRise) && Objects.equals(sunRisesAndSets, that.sunRisesAndSets) && Objects.equals(sunSet, that.sunSet) && Objects.equals(twilightRisesAndSets, that.twilightRisesAndSets) && Objects.equals(morningTwilight, that.morningTwilight) && Objects.equals(eveningTwilight, that.eveningTwilight);
    }

    public String getDay() {
        return day;
    }

    public int getDayDuration(){
        // Returns the minutes from sunrise to sunset. It returns 0 when either time is missing or
        // when sunset is not later than sunrise in clock time.
        int minSunRise = TimeUtils.getDayMinutesFromIsoDate(getSunRise());
        int minSunSet = TimeUtils.getDayMinutesFromIsoDate(getSunSet());
        if(minSunRise!=-1 && minSunSet!=-1){
            if(minSunSet > minSunRise) return minSunSet-minSunRise;
            else return 0;
        }
        else return 0;
    }

    /**
     *
     * @return calculates the total amount of minutes of light at the given day
     * looking for morning and evening twilight instant
     */

    public int getDayLightInMinutes(){
        int morningTwilightMins = TimeUtils.getDayMinutesFromIsoDate(getMorningTwilight());
        int eveningTwilightMins = TimeUtils.getDayMinutesFromIsoDate(getEveningTwilight());

        switch (getDayLightState()){
            case ALL_DAY_LIGHT:
            case ALL_DAY_TWILIGHT:{
                return 1440;
            }
            case ALL_DAY_DARK:{
                return 0;
            }
            case LIGHT_WITH_TWILIGHT:{
                return 1440;
            }
            case DARK_WITH_TWILIGHT:{
                // Both twilight times are present. When morning is later than evening the span
                // wraps midnight: morning 1300 and evening 100 give 140 + 100 = 240.
                if (eveningTwilightMins!=-1 && morningTwilightMins!=-1){
                    if(morningTwilightMins>eveningTwilightMins){
                        return (1440-morningTwilightMins)+eveningTwilightMins;
                    }
                    else{
                        return eveningTwilightMins-morningTwilightMins;
                    }
                }
                else{
                    // With only the evening time, light runs from midnight to evening. With only
                    // the morning time, it runs from morning to midnight. With neither, the whole
                    // day counts.
                    if(eveningTwilightMins!=-1) return eveningTwilightMins;
                    else {
                        if (morningTwilightMins!=-1) return 1440-morningTwilightMins;
                        else return 1440;
                    }
                }
            }
            case NORMAL_DAY:{
                if(eveningTwilightMins!=-1){
                    // An evening at or after morning subtracts directly: 300 and 1260 give 960. An
                    // earlier evening wraps midnight, and a missing evening counts up to 1440.
                    if(eveningTwilightMins >= morningTwilightMins) return eveningTwilightMins-morningTwilightMins;
                    else return (1440-morningTwilightMins)+eveningTwilightMins;
                }
                else{
                    return 1440-morningTwilightMins;
                }
            }
            default :{
                // All six states are handled above, so this value is returned only for a state
                // added to the enum later.
                return -1;
            }
        }
    }

    public DayLightState getDayLightState(){
        // Matches pairs in order, ignoring case. Any pair not listed, including unrecognised
        // strings, falls through to ALL_DAY_DARK. A sun that never sets paired with twilight that
        // rises and sets counts as NORMAL_DAY.
        if(sunRisesAndSets.equalsIgnoreCase("NEVER_RISES") && twilightRisesAndSets.equalsIgnoreCase("NEVER_RISES")) {
            // Sole behind the horizon
            return DayLightState.ALL_DAY_DARK;
        }
        else if (sunRisesAndSets.equalsIgnoreCase("NEVER_SETS") && twilightRisesAndSets.equalsIgnoreCase("NEVER_SETS")){
           return DayLightState.ALL_DAY_LIGHT;
        }
        else if (sunRisesAndSets.equalsIgnoreCase("NEVER_RISES") && twilightRisesAndSets.equalsIgnoreCase("NEVER_SETS")){
            return DayLightState.ALL_DAY_TWILIGHT;
        }
        else if (sunRisesAndSets.equalsIgnoreCase("NEVER_RISES") && twilightRisesAndSets.equalsIgnoreCase("RISES_AND_SETS")){
            return DayLightState.DARK_WITH_TWILIGHT;
        }
        else if (sunRisesAndSets.equalsIgnoreCase("NEVER_SETS") && twilightRisesAndSets.equalsIgnoreCase("RISES_AND_SETS")){
            return DayLightState.NORMAL_DAY;
        }
        else if (sunRisesAndSets.equalsIgnoreCase("RISES_AND_SETS") && twilightRisesAndSets.equalsIgnoreCase("RISES_AND_SETS")){
            return DayLightState.NORMAL_DAY;
        }
        else if ( sunRisesAndSets.equalsIgnoreCase("RISES_AND_SETS") && twilightRisesAndSets.equalsIgnoreCase("NEVER_RISES")){

            return DayLightState.LIGHT_WITH_TWILIGHT;
        }
        else if (sunRisesAndSets.equalsIgnoreCase("RISES_AND_SETS") && twilightRisesAndSets.equalsIgnoreCase("NEVER_SETS")){

            return DayLightState.LIGHT_WITH_TWILIGHT;
        }
        else if (sunRisesAndSets.equalsIgnoreCase("NEVER_SETS") && twilightRisesAndSets.equalsIgnoreCase("NEVER_RISES")){
            return DayLightState.ALL_DAY_LIGHT;
        }
        else return DayLightState.ALL_DAY_DARK;

    }

    public String getEveningTwilight() {
        return eveningTwilight;
    }

    public float getIlluminatedPercentage() {
        return illuminatedPercentage;
    }

    public int getMonth() {
        // Parses day as yyyy-MM-dd. When day is null or fails to parse, the calendar keeps the
        // current date, so the current month is returned. The result is zero-based Calendar.MONTH,
        // where January is 0.
        Calendar c = Calendar.getInstance();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date;
        if (getDay() != null) {
            try {
                date = dateFormat.parse(getDay());
                c.setTime(Objects.requireNonNull(date));
            } catch (Exception ignored) { }
        }
        return c.get(Calendar.MONTH);
    }

    public int getMoonPhase() {
        return moonPhase;
    }

    public MoonPhasesEnum getMoonPhaseType(){

        // Compares against exact upper-case names. Any other value, including null, returns
        // LAST_QUARTER.
        if(Objects.equals(phase, "FULL_MOON")){
            return MoonPhasesEnum.FULL_MOON;
        }
        else if(Objects.equals(phase, "NEW_MOON")){
            return MoonPhasesEnum.NEW_MOON;
        }
        else if(Objects.equals(phase, "WAXING_CRESCENT")){
            return MoonPhasesEnum.GROWING_MOON;
        }
        else if(Objects.equals(phase, "WANING_GIBBOUS")){
            return MoonPhasesEnum.WANING_GIBBOUS;
        }
        else if(Objects.equals(phase, "WAXING_GIBBOUS")){
            return MoonPhasesEnum.GROWING_GIBBOUS;
        }
        else if(Objects.equals(phase, "WANING_CRESCENT")){
            return MoonPhasesEnum.WANING_MOON;
        }
        else if(Objects.equals(phase, "FIRST_QUARTER")){
            return MoonPhasesEnum.FIRST_QUARTER;
        }
        else return MoonPhasesEnum.LAST_QUARTER;
    }

    public String getMoonRise() {
        return moonRise;
    }

    public String getMoonSet() {
        return moonSet;
    }

    public String getMorningTwilight() {
        return morningTwilight;
    }

    public String getNadir() {
        return nadir;
    }

    public String getNextFullMoon() {
        return nextFullMoon;
    }

    public String getNextNewMoon() {
        return nextNewMoon;
    }

    public int getNocturnalPeriodInMinutes(){
        // Returns 1440 minus the sunrise-to-sunset span. When that span is 0 (a time is missing,
        // or sunset precedes sunrise) it returns 0 rather than a full night.
        if(getDayDuration()!=0) return 1440-getDayDuration();
        else return 0;
    }

    public String getNoon() {
        return noon;
    }

    public String getPhase() {
        return phase;
    }

    public String getSunRise() {
        return sunRise;
    }

    public String getSunRisesAndSets() {
        return sunRisesAndSets;
    }

    public String getSunSet() {
        return sunSet;
    }

    public String getTwilightRisesAndSets() {
        return twilightRisesAndSets;
    }

    public int getYear() {
        // Same parse as getMonth: a null or unparsable day yields the current year.
        Calendar c = Calendar.getInstance();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date;
        if (getDay() != null) {
            try {
                date = dateFormat.parse(getDay());
                c.setTime(Objects.requireNonNull(date));
            } catch (Exception ignored) { }
        }
        return c.get(Calendar.YEAR);
    }

    @Override
    public int hashCode() {
        // Every field hashed here is also compared in equals, which keeps the hash consistent with
        // equality.
        return Objects.hash(sunRise, sunSet, morningTwilight, eveningTwilight);
    }

    public boolean isMicroMoon() {
        return microMoon;
    }

    public boolean isSuperMoon() {
        return superMoon;
    }

    public void setMoonPhase(int moonPhase) {
        this.moonPhase = moonPhase;
    }

    public void setNextFullMoon(String nextFullMoon) {
        this.nextFullMoon = nextFullMoon;
    }

    public void setNextNewMoon(String nextNewMoon) {
        this.nextNewMoon = nextNewMoon;
    }

    @Override
    public String toString() {
        // Lists the day, solar, twilight and moon times and the phase numbers. It leaves out
        // microMoon, superMoon, phase, noon, nadir and the gradient lists.
        return "Ephemerides{" +
                "day='" + day + '\'' +
                ", sunRisesAndSets'" + sunRisesAndSets + '\'' +
                ", sunRise='" + sunRise + '\'' +
                ", sunSet='" + sunSet + '\'' +
                ", twilightRisesAndSets'" + twilightRisesAndSets + '\'' +
                ", morningTwilight='" + morningTwilight + '\'' +
                ", eveningTwilight='" + eveningTwilight + '\'' +
                ", moonRise='" + moonRise + '\'' +
                ", moonSet='" + moonSet + '\'' +
                ", moonPhase=" + moonPhase +
                ", illuminatedPercentage=" + illuminatedPercentage +
                ", nextFullMoon='" + nextFullMoon + '\'' +
                ", nextNewMoon='" + nextNewMoon + '\'' +
                '}';
    }

}

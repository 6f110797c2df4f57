/*
 * Shows sun or moon ephemerides for the location and date passed in by the launching intent. It
 * turns the weather object's local date into a day key, then requests the previous, current and
 * next month one after another. Each reply is merged into a day-keyed map and an ordered list,
 * which public getters expose. Once all three succeed, it opens the sun or moon fragment with the
 * same arguments. A missing, empty or failed reply stops the chain and shows the error message
 * instead.
 */
package com.calterel.android.calterel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.calterel.android.calterel.fragment.EphemeridesMoonFragment;
import com.calterel.android.calterel.fragment.EphemeridesSunFragment;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.manager.retrofit.ApiCallback;
import com.calterel.android.calterel.manager.retrofit.WeatherApiManager;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.model.ephemerides.EphemerideLocation;
import com.calterel.android.calterel.model.ephemerides.Ephemerides;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.MoonUtils;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.utils.WindowInsetUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class EphemeridesActivity extends AppCompatActivity {

    /**
     * Read from the intent and passed on unchanged in the arguments bundle of the fragment that
     * gets opened.
     */
    private Meteo meteoInfo;
    /**
     * Zero is treated as "no location": neither loading nor fragment launch happens with it.
     */
    private int latestLid;

    private EphemerideLocation ephemerideLocation;
    /**
     * Holds days in request order (previous, current, next month), because each request is started
     * only after the previous one succeeded.
     */
    private ArrayList<Ephemerides> ephemeridesArrayList = new ArrayList<>();
    /**
     * Keyed by the reply's day string; a day fetched twice keeps its first position but its latest
     * value.
     */
    private Map<String, Ephemerides> ephemeridesMap = new LinkedHashMap<>();
    /**
     * Null when none of the fetched days has the key in localDateString.
     */
    private Ephemerides today;

    /**
     * Midnight of the local day, produced by formatting and reparsing with entityDateFormat; stays
     * null if parsing fails, which makes onCreate show the error.
     */
    private Date localDate;
    private String localDateString;
    private String widgetType;
    private Date selectedDate = null;
    /**
     * Flags so each section's analytics event is sent at most once per activity instance, however
     * often the fragments are swapped.
     */
    private boolean wasSunEventLaunchedYet = false;
    private boolean wasMoonEventLaunchedYet = false;

    /**
     * Produces the day keys compared against Ephemerides.getDay() in ephemeridesMap.
     */
    protected final SimpleDateFormat entityDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    protected final SimpleDateFormat fromMeteoInfoDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before any resource is read, makes the app font scale apply to the whole
        // activity.
        super.attachBaseContext(ThemeUtils.wrapWithAppFontScale(newBase));
    }

    public EphemerideLocation getEphemerideLocation() {
        return ephemerideLocation;
    }

    public ArrayList<Ephemerides> getEphemeridesArrayList() {
        return ephemeridesArrayList;
    }

    public Map<String, Ephemerides> getEphemeridesMap() {
        return ephemeridesMap;
    }

    public Ephemerides getToday() {
        return today;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);

        Bundle inputExtras = getIntent().getExtras();
        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.activity_effemeridi, null);
        setContentView(contentView);

        PushManager.sendEvent(this, "ephemeris");

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Drawing behind the system bars means the container must receive the insets itself, or
        // content would sit under them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_content_container), WindowInsetUtils::setViewInsetForFullscreen);

        findViewById(R.id.closeButton).setOnClickListener(v -> finish());

        // Without extras no request is made and the screen stays as inflated.
        if (inputExtras != null) {
            latestLid = inputExtras.getInt("latestLid");
            meteoInfo = (Meteo) inputExtras.getSerializable("meteo_info");
            widgetType = inputExtras.getString("widget_type");
            selectedDate = (Date) inputExtras.getSerializable("selected_date");

            // Both values are required; a zero lid counts as missing.
            if (meteoInfo != null && latestLid != 0) {
                formatMeteoInfoLocalDate(meteoInfo);
                if (localDate != null)
                    loadEphemeridesFirstTime(latestLid, localDate);
                else
                    showErrorMessage();
            }
        }
    }

    /**
     * Sends one request for the given number of days from startDate. A non-null reply becomes
     * ephemerideLocation, so the last reply wins. Its days are merged into the map and added to
     * the list, at the front when addHead is set and otherwise at the end. Full moons are then
     * recomputed over the whole list and onSuccess runs. A null reply or a failure runs onError
     * instead. Chaining comes only from callers passing the next request as onSuccess.
     */
    private void fetchEphemeridesSequential(int lid, Date startDate, int days, boolean addHead,
                                            Runnable onSuccess, Runnable onError) {
        WeatherApiManager.getInstance().getEphemerides(this, lid, startDate, days, new ApiCallback<EphemerideLocation>() {
            @Override
            public void success(EphemerideLocation result) {
                if (result == null) {
                    onError.run();
                    return;
                }
                ephemerideLocation = result; // Store the result
                for (Ephemerides ephem : result.getEphemerides()) {
                    ephemeridesMap.put(ephem.getDay(), ephem);
                }

                // The batch is skipped only if every one of its days is already in the list; a
                // partly overlapping batch is added whole.
                if (!ephemeridesArrayList.containsAll(result.getEphemerides())) {
                    if (addHead)
                        ephemeridesArrayList.addAll(0, result.getEphemerides());
                    else
                        ephemeridesArrayList.addAll(result.getEphemerides());
                }

                // Recomputed after each batch because it works on the whole list, not on the new
                // days alone.
                MoonUtils.setFullMoon(ephemeridesArrayList);
                onSuccess.run();
            }

            @Override
            public void failure(String error) {
                onError.run();
            }

            @Override
            public void onComplete() {
                // This method will not be used here.
            }

        });
    }

    /**
     * Drops the time of day: a value of 18:45 on some day becomes midnight of that day, with
     * localDateString holding its yyyy-MM-dd key.
     */
    private void formatMeteoInfoLocalDate(Meteo meteoInfo) {
        try {
            Date parsed = fromMeteoInfoDateFormat.parse(meteoInfo.getLocalDate());
            if (parsed != null) {
                localDateString = entityDateFormat.format(parsed);
                localDate = entityDateFormat.parse(localDateString);
            }
        } catch (ParseException e) {
            // localDate is left untouched, so on the first call it stays null.
            localDateString = "";
        }
    }
    /**
     * Returns three calendars on day 1 of the month before, of and after the given date. The day
     * is set to 1 before the month shift, so each request starts at a month's beginning. Calendar
     * rolls the year: a January date yields December of the previous year first.
     */
    public static ArrayList<Calendar> getFirstCallMonths(Date date) {
        ArrayList<Calendar> resultMonths = new ArrayList<>();
        int[] offsets = {-1, 0, 1};
        Calendar c;
        for (int offset : offsets) {
            c = Calendar.getInstance();
            c.setTime(date);
            c.set(Calendar.DAY_OF_MONTH, 1); //I setto di base al primo di mese
            c.add(Calendar.MONTH, offset);
            resultMonths.add(c);
        }
        return resultMonths;
    }

    private void loadEphemeridesFirstTime(int lid, Date localDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(localDate);

        // Each request below asks for exactly that month's day count via getActualMaximum, so
        // February in a leap year asks for 29 days.
        ArrayList<Calendar> firstCallMonthCalendar = getFirstCallMonths(localDate);

        // Start the first request and chain the others in the onSuccess callback.
        fetchEphemeridesSequential(lid, firstCallMonthCalendar.get(0).getTime(), firstCallMonthCalendar.get(0).getActualMaximum(Calendar.DATE), false,
                () -> fetchEphemeridesSequential(lid, firstCallMonthCalendar.get(1).getTime(), firstCallMonthCalendar.get(1).getActualMaximum(Calendar.DATE), false,
                        () -> fetchEphemeridesSequential(lid, firstCallMonthCalendar.get(2).getTime(), firstCallMonthCalendar.get(2).getActualMaximum(Calendar.DATE), false,
                                () -> {
                                    // Final success callback, code that must run AFTER all requests.
                                    today = ephemeridesMap.get(localDateString);

                                    // Always true here, since onCreate only starts loading with a
                                    // non-zero lid.
                                    if (latestLid != 0) {
                                        findViewById(R.id.header).setVisibility(View.GONE);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("latestLid", latestLid);
                                        bundle.putSerializable("meteo_info", meteoInfo);
                                        if(selectedDate != null)
                                            bundle.putSerializable("selected_date", selectedDate);

                                        // Only the exact string "sun" opens the sun view; any
                                        // other value, including null, opens the moon view.
                                        if (Objects.equals(widgetType, "sun"))
                                            startSunFragment(bundle, 0,0);
                                        else
                                            startMoonFragment(bundle, 0,0);
                                    }
                                },
                                () -> showErrorMessage()), // Onerror callback for the third request
                        () -> showErrorMessage()),             // Onerror callback for the second request
                () -> showErrorMessage());                 // Onerror callback for the first request
    }

    /**
     * Called from onCreate when the date cannot be parsed and from any step of the request chain.
     */
    private void showErrorMessage() {
        findViewById(R.id.progress).setVisibility(View.GONE);
        findViewById(R.id.effemeridiErrorMessage).setVisibility(View.VISIBLE);
    }

    /**
     * Replaces whatever fragment is in the container. A custom animation is applied only when both
     * resource ids are non-zero; the initial load passes zeros. The commit runs synchronously and
     * does not throw if the activity state was already saved, which can happen when the last
     * network reply arrives late.
     */
    public void startMoonFragment(Bundle bundle, int enterAnim, int exitAnim) {
        if(!wasMoonEventLaunchedYet)
            AnalyticsUtils.getInstance().sendEvent("sezione_luna", null);

        Fragment fragment = new EphemeridesMoonFragment();
        wasMoonEventLaunchedYet = true;
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (enterAnim != 0 && exitAnim != 0)
            transaction.setCustomAnimations(enterAnim, exitAnim);

        transaction.replace(R.id.effemeridiFragmentContainer, fragment);
        transaction.commitNowAllowingStateLoss();
    }

    /**
     * Same flow as startMoonFragment, with the sun fragment and its own once-only analytics flag.
     */
    public void startSunFragment(Bundle bundle, int enterAnim, int exitAnim) {
        if(!wasSunEventLaunchedYet)
            AnalyticsUtils.getInstance().sendEvent("sezione_sole", null);

        Fragment fragment = new EphemeridesSunFragment();
        wasSunEventLaunchedYet = true;
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (enterAnim != 0 && exitAnim != 0)
            transaction.setCustomAnimations(enterAnim, exitAnim);

        transaction.replace(R.id.effemeridiFragmentContainer, fragment);
        transaction.commitNowAllowingStateLoss();
    }
}

/*
 * Shows sunrise, sunset, twilight and daylight figures for one place, and lets the user move
 * through days on a vertical snapping wheel. The days come first from the hosting
 * EphemeridesActivity and are then extended one month at a time through WeatherApiManager. The
 * wheel's backing list mixes day entries with Loader sentinels kept at its first and last index.
 * When scrolling brings a sentinel within six rows of view, that sentinel is removed, a month is
 * fetched and the sentinel is put back. Selection changes go through one
 * OnSelectedDayChangeListener, which recenters the wheel and calls updateSelectedDayUI. The Today
 * and reset buttons, a month/year picker and two play buttons that auto-scroll a year backward or
 * forward reach the display through that same listener.
 */
package com.calterel.android.calterel.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.calterel.android.calterel.EphemeridesActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.EphemeridesSunWheelAdapter;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.retrofit.ApiCallback;
import com.calterel.android.calterel.manager.retrofit.WeatherApiManager;
import com.calterel.android.calterel.model.Loader;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.model.ephemerides.EphemerideLocation;
import com.calterel.android.calterel.model.ephemerides.Ephemerides;
import com.calterel.android.calterel.utils.DateUtils;
import com.calterel.android.calterel.utils.Dips;
import com.calterel.android.calterel.utils.MeteoResourceUtil;
import com.calterel.android.calterel.utils.StringUtils;
import com.calterel.android.calterel.utils.TimeUtils;
import com.calterel.android.calterel.views.EphemeridesClockView;
import com.calterel.android.calterel.views.HomeEffemeridiWidget;
import com.calterel.android.calterel.views.MonthYearPickerView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Manages UI and selection of a date and center it into the wheel view
 */
public class EphemeridesSunFragment extends Fragment {

    /**
     * Weather data passed in the "meteo_info" argument; elaborateMeteoInfo takes the location's
     * local date, hour and time zone from it, and it is forwarded unchanged when switching to the
     * moon fragment.
     */
    private Meteo meteoInfo;
    /**
     * Location id used for every month request; -1 until read from the "latestLid" argument, and
     * overwritten by updateUI with the place id of the loaded location.
     */
    private int latestLid = -1;
    /**
     * Day currently centered on the wheel; set by the selection listener and by goToToday, and
     * read by the play buttons, the picker and the loaders as their base date.
     */
    private Ephemerides selectedDay;
    /**
     * Whether the location's time zone is in daylight saving time on the selected day; recomputed
     * in updateSelectedDayUI and passed to the clock view.
     */
    private Boolean isDayLightTime = false;
    /**
     * Today's entry as provided by the activity. goToToday and updateSelectedDayUI compare against
     * it with ==, so only that same instance counts as today there, while the selection listener
     * compares with equals.
     */
    private Ephemerides today;
    private EphemerideLocation ephemerideLocation;
    /**
     * Loaded days keyed by their yyyy-MM-dd day string. A month counts as loaded when the key for
     * its first day is present, which is what the month presence helpers check.
     */
    private Map<String, Ephemerides> ephemeridesMap = new LinkedHashMap<>();
    /**
     * The activity's initial days, kept so goToToday can rebuild the wheel from them after the
     * picker has replaced the contents.
     */
    private ArrayList<Ephemerides> activityEphemeridesList = new ArrayList<>();
    /**
     * Adapter backing list: Ephemerides rows with a Loader named "up" at index 0 and one named
     * "down" at the last index. Adapter positions equal indexes here, so every insert or removal
     * must be followed by the matching adapter notification.
     */
    private ArrayList<Object> ephemeridesList = new ArrayList<>();
    /**
     * Same days as ephemeridesList but without Loader rows; used to look up tomorrow's entry by
     * date when computing the time until the next morning twilight.
     */
    private ArrayList<Ephemerides> onlyEpheList = new ArrayList<>();
    /**
     * Wheel index last reported to the selection listener, so onScrolled notifies only when the
     * centered row changes.
     */
    private int centeredPosition = -1;
    private boolean ignoreScrollEvent = true;
    private boolean isTodayButtonEnabled = true;
    /**
     * Per-direction guards, set when a loader row triggers a request and cleared in that request's
     * completion runnable, so repeated scroll events near the same end start at most one fetch.
     */
    private boolean isPrevDaysRequestRunning = false;
    private boolean isNextDaysRequestRunning = false;
    /**
     * True when the last scroll had a positive dy, toward higher indexes. The listener uses it to
     * offset the recentering target by two rows; goToToday and the picker set it explicitly before
     * selecting.
     */
    private boolean scrolledUp = true;


    /**
     * Matches the day strings of Ephemerides and the map keys; all three formats use the device
     * default locale and time zone.
     */
    private final SimpleDateFormat entityDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Parses full timestamps such as tomorrow's morning twilight in updateSelectedDayUI.
     */
    private final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    /**
     * Formats the HH:mm strings shown for twilight, sunrise, sunset and noon, and parses the local
     * hour.
     */
    private final SimpleDateFormat hoursAndMinutesDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * Location's current day (yyyy-MM-dd) and hour (HH:mm) from the weather data; both become
     * empty strings if the local date cannot be parsed.
     */
    private String localDateString;
    private String localHourString;
    /**
     * Time zone named by the weather data, used only for the daylight saving check.
     */
    private TimeZone localTimeZone;
    /**
     * Midnight of the location's current day in the device time zone; goToToday compares the
     * selected day with it to pick a scroll direction.
     */
    private Date localDate;
    /**
     * True while a play button auto-scroll runs; while it is set the play buttons act as stop
     * buttons and the selection listener keeps Today hidden.
     */
    private boolean isPlaying = false;
    /**
     * Main-thread handler for the auto-scroll ticks and the delayed reset;
     * removeCallbacksAndMessages(null) on it cancels both together.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Date at which the running auto-scroll stops, one year from the selected day.
     */
    private Date targetDate;


    // UI
    private ProgressBar loader;
    private NestedScrollView scrollView;
    private EphemeridesClockView ephemeridesClockView;
    private TextView locationTitleTv, locationDateTv;
    private TextView morningDuskValueTv, sunriseValueTv, sunsetValueTv, nightFallValueTv, nocturnalHoursTv, solarNoonValueTv;
    private TextView remainingLightHoursTv;
    private TextView totalDaylightValueTv;
    private TextView errorMsgTv;
    private TextView dayLightLongerThanYesterdayTv;
    private TextView dayDurationValueTv;
    private RecyclerView daysWheelRecyclerView;
    private LinearLayoutManager wheelLayoutManager;
    /**
     * Adapter over ephemeridesList; it also receives today's entry and the centered position from
     * this fragment.
     */
    private EphemeridesSunWheelAdapter daysAdapter;
    private LinearLayout closeButton;
    private LinearLayout dataContainer;
    private LinearLayout calendarBtn;
    private TextView wheelTitleTv;
    private FrameLayout clockFrame;
    private ConstraintLayout clockContainer;
    private ConstraintLayout daysWheelContainer;
    private ConstraintLayout dayDurationContainer;
    private RelativeLayout resetBtnContainer;
    private RelativeLayout todayBtn;
    private ImageView switchButton;
    private TextView calendarYear;
    private TextView calendarMonth;
    private ConstraintLayout leftPlayBtn, rightPlayBtn;
    private ImageView leftPlayBtnArrow, rightPlayBtnArrow;
    private TextView leftPLayBtnText, rightPlayBtnText;
    private TextView leftPlayBtnStopText, rightPLayBtnStopText;
    private LinearLayout secondRowLayout;


    /**
     * Receives every selection change; onViewCreated installs the fragment's own handler here,
     * replacing any listener set earlier through the setter.
     */
    private OnSelectedDayChangeListener onSelectedDayChangeListener;

    /**
     * Interfaccia per notificare il cambio di giornata selezionata
     */
    public interface OnSelectedDayChangeListener {
        /**
         * Called with the day to select; the fragment's own implementation ignores null.
         */
        void onSelectedDayChanged(Ephemerides selectedDay);
    }

    /**
     * Imposta il listener per il cambio di giornata selezionata
     */
    public void setOnSelectedDayChangeListener(OnSelectedDayChangeListener listener) {
        this.onSelectedDayChangeListener = listener;
    }

    /**
     * Reapplies the width limit after a configuration change such as rotation. The scroll view is
     * limited at once, while the clock and the second row are limited in a runnable posted to the
     * clock view, so that part runs later on the UI thread rather than inside this callback.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getContext() != null) {
            Dips.setMaxViewWidth(getContext(), scrollView);

            ephemeridesClockView.post(() -> {
                Dips.setMaxViewWidth(getContext(), ephemeridesClockView);
                Dips.setMaxViewWidth(getContext(), secondRowLayout);
            });
        }
    }

    /**
     * Only inflates; view lookups and wiring happen in onViewCreated.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ephemerides_sun, container, false);
    }

    /**
     * Repeats the width limits and moves the shared rectangle ad view held by FragmentsManager
     * into this fragment's adContainer.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null) {
            Dips.setMaxViewWidth(getContext(), scrollView);
            ephemeridesClockView.post(new Runnable() {
                @Override
                public void run() {
                    Dips.setMaxViewWidth(getContext(), ephemeridesClockView);
                    Dips.setMaxViewWidth(getContext(), secondRowLayout);
                }
            });
        }
        // Ottieni l'istanza dell'adView dal FragmentsManager
        if (FragmentsManager.getInstance().getRectAdView() != null) {
            // Se la vista è già parented su un altro contenitore, rimuovila
            ViewParent parent = FragmentsManager.getInstance().getRectAdView().getParent();
            // A view can have only one parent and addView throws if the child is still attached
            // elsewhere, so the ad is detached from any earlier container first.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(FragmentsManager.getInstance().getRectAdView());
            }

            // Contenitore dell'adView nel layout di questo Fragment
            ViewGroup adContainer = getView().findViewById(R.id.adContainer);
            // Adds only when the container is empty, so resuming again does not put a second child
            // into it.
            if (adContainer != null) {
                // Aggiungi l'adView solo se il contenitore è vuoto
                if (adContainer.getChildCount() == 0) {
                    adContainer.addView(FragmentsManager.getInstance().getRectAdView());
                }
            }
            // The timer is started on every resume, including when the ad was already in place.
            FragmentsManager.getInstance().getRectAdView().startTimer(); // Avvia il timer per questo fragment
        }
    }

    /**
     * Stops auto-scroll and drops pending ticks and delayed resets before the views go away, since
     * those runnables touch this fragment's views.
     */
    @Override
    public void onDestroyView() {
        isPlaying = false;
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Builds the screen in a fixed order: arguments and local time, view lookup, wheel layout, the
     * selection listener, then data. The data step already selects today through the listener, so
     * the views, the adapter and the layout manager must exist by then.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get argument
        if (getArguments() != null) {
            // getInt returns 0 when the key is absent, replacing the -1 default.
            latestLid = getArguments().getInt("latestLid");
            meteoInfo = (Meteo) getArguments().getSerializable("meteo_info");
            if (meteoInfo != null) {
                elaborateMeteoInfo(meteoInfo);
            }
        }

        // Find view by ID
        loader = view.findViewById(R.id.loader);
        // The spinner stays visible until updateUI or a failed request hides it.
        loader.setVisibility(View.VISIBLE);

        findViews(view);

        // Wheel setup
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false);
        daysWheelRecyclerView.setLayoutManager(layoutManager);
        // LinearSnapHelper settles a fling with one row at the center of the wheel, which
        // onScrolled then reads as the selected day.
        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(daysWheelRecyclerView);

        // Kept as a field so the listener, onScrolled and the loaders share the same manager.
        wheelLayoutManager = (LinearLayoutManager) daysWheelRecyclerView.getLayoutManager();


        // Central selection handler: stores the day, shows Today only when another day is selected
        // and no auto-scroll runs, gives haptic feedback, recenters the wheel and refreshes every
        // day-dependent view.
        setOnSelectedDayChangeListener(selectedDay -> {
            if (selectedDay == null) {
                return;
            }
            // Aggiorna la giornata selezionata nell'interfaccia principale
            EphemeridesSunFragment.this.selectedDay = selectedDay;
            // Mostra o nascondi il pulsante "Oggi"
            if (selectedDay.equals(today) || isPlaying) {
                setTodayBtnVisibility(View.GONE);
            } else {
                setTodayBtnVisibility(View.VISIBLE);
            }
            // Vibrate effect
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Uses a predefined click from API 29, a 70 ms one-shot from API 26, and otherwise
                // the older 50 ms vibrate call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(70, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(50);
                }
            }

            // Centra il RecyclerView sulla giornata selezionata
            ignoreScrollEvent = true;
            // The recentering scroll below would otherwise come back through onScrolled and
            // reselect a day from an intermediate list position.
            int position = ephemeridesList.indexOf(selectedDay);
            if (position != -1) {
                // The target is offset by two rows in the direction given by scrolledUp; e.g. a
                // day at index 40 scrolls to index 38 when scrolledUp is true and to 42 otherwise.
                // A day not in the list (-1) causes no scroll.
                wheelLayoutManager.scrollToPosition(scrolledUp ? position - 2 : position + 2);
            }
            // The adapter receives -1 when the day is not in the list.
            daysAdapter.setCenteredPosition(position);
            updateSelectedDayUI();
        });

        // DATA RETRIEVE
        // Retrieve ephemerides data from activity
        if (getActivity() instanceof EphemeridesActivity) {
            // Initial data comes from the hosting activity. The map and list contents are copied
            // into this fragment's own collections, and later loads add only to these copies.
            today = ((EphemeridesActivity) getActivity()).getToday();
            ephemerideLocation = ((EphemeridesActivity) getActivity()).getEphemerideLocation();
            activityEphemeridesList = ((EphemeridesActivity) getActivity()).getEphemeridesArrayList();
            Map<String, Ephemerides> ephemeridesMap = ((EphemeridesActivity) getActivity()).getEphemeridesMap();
            this.ephemeridesMap.putAll(ephemeridesMap);

            ephemeridesList.addAll(activityEphemeridesList);
            onlyEpheList.addAll(activityEphemeridesList);

            daysAdapter = new EphemeridesSunWheelAdapter(getContext(), ephemeridesList);
            daysAdapter.setToday(today);
            daysWheelRecyclerView.setAdapter(daysAdapter);
            // Down is added first so it lands after the last day; adding up afterwards at index 0
            // shifts every day by one position.
            addLoader("down");
            addLoader("up");

            updateUI(ephemerideLocation);
            // Today is selected first so the wheel and all views are filled even when no other
            // date was requested.
            onSelectedDayChangeListener.onSelectedDayChanged(today);
            daysAdapter.notifyDataSetChanged();

            // A "selected_date" argument replaces the selection only if its day and the first day
            // of the previous month are already loaded, so the wheel has rows above it; otherwise
            // today stays selected.
            if (getArguments().containsKey("selected_date")) {
                Date selectedDate = (Date) getArguments().getSerializable("selected_date");
                String selectedDateString = entityDateFormat.format(selectedDate);
                if (this.ephemeridesMap.containsKey(selectedDateString) && isPreviousMonthPresentWithDateString(this.ephemeridesMap,selectedDateString)) {
                    onSelectedDayChangeListener.onSelectedDayChanged(this.ephemeridesMap.get(selectedDateString));
                }
            }

        } else if (getActivity() != null) {
            // Without EphemeridesActivity there is no data source, so the activity is closed.
            getActivity().finish();
        }

        // SETUP LISTENER
        if (getActivity() != null) {
            // Close and system back both end the whole activity, not just this fragment.
            closeButton.setOnClickListener(v -> {
                getActivity().finish();
            });

            // Registered with the view lifecycle owner, so the callback is removed when this view
            // is destroyed.
            getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    getActivity().finish();
                }
            });
        }

        // Plays backward: the target is the selected day one year earlier and the wheel scrolls
        // toward older rows. The opposite play button becomes INVISIBLE, which keeps its space in
        // the layout; a second tap restores the labels and stops.
        leftPlayBtn.setOnClickListener(v -> {
            if (!isPlaying) {
                Calendar calendar = Calendar.getInstance();
                setTodayBtnVisibility(View.GONE);
                leftPLayBtnText.setVisibility(View.GONE);
                leftPlayBtnArrow.setVisibility(View.GONE);
                leftPlayBtnStopText.setVisibility(View.VISIBLE);
                rightPlayBtn.setVisibility(View.INVISIBLE);

                try {
                    SimpleDateFormat selectedDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    calendar.setTime(selectedDateFormat.parse(selectedDay.getDay()));
                } catch (ParseException e) {
                    // If the selected day cannot be parsed, the current date becomes the base
                    // instead.
                    calendar.setTime(new Date());
                }
                // Calendar is lenient by default, so a 29 February base becomes 1 March in a
                // non-leap target year.
                calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);
                Date start = calendar.getTime();

                // 200 ms between ticks; "down" scrolls in negative steps toward lower indexes and
                // stops at the first centered day on or before the target.
                startGradualScrollUntilTargetDate(daysWheelRecyclerView, 200, start, "down");
            } else {
                leftPLayBtnText.setVisibility(View.VISIBLE);
                leftPlayBtnArrow.setVisibility(View.VISIBLE);
                leftPlayBtnStopText.setVisibility(View.GONE);
                rightPlayBtn.setVisibility(View.VISIBLE);
                stopGradualScroll();
            }
        });

        // Mirror of the left button: one year later, scrolling toward newer rows with "up".
        rightPlayBtn.setOnClickListener(v -> {
            if (!isPlaying) {
                Calendar calendar = Calendar.getInstance();
                setTodayBtnVisibility(View.GONE);
                rightPlayBtnText.setVisibility(View.GONE);
                rightPLayBtnStopText.setVisibility(View.VISIBLE);
                rightPlayBtnArrow.setVisibility(View.GONE);
                leftPlayBtn.setVisibility(View.INVISIBLE);

                try {
                    SimpleDateFormat selectedDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    calendar.setTime(selectedDateFormat.parse(selectedDay.getDay()));
                } catch (ParseException e) {
                    calendar.setTime(new Date());
                }
                calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
                Date start = calendar.getTime();

                startGradualScrollUntilTargetDate(daysWheelRecyclerView, 200, start, "up");
            } else {
                rightPlayBtnText.setVisibility(View.VISIBLE);
                rightPLayBtnStopText.setVisibility(View.GONE);
                rightPlayBtnArrow.setVisibility(View.VISIBLE);
                leftPlayBtn.setVisibility(View.VISIBLE);
                stopGradualScroll();
            }
        });

        // Opens the moon fragment through the activity, handing over the location id and the
        // weather data.
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putInt("latestLid", latestLid);
                bundle.putSerializable("meteo_info", meteoInfo);
                EphemeridesActivity ephemeridesActivity = (EphemeridesActivity) getActivity();
                if (ephemeridesActivity != null) {
                    ephemeridesActivity.startMoonFragment(bundle, R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });

        // Reset runs goToToday after 200 ms on the shared handler, so stopping auto-scroll or
        // destroying the view within that time cancels it.
        resetBtnContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        goToToday();
                    }
                }, 200);
            }
        });

        // The Today button runs goToToday immediately.
        todayBtn.setOnClickListener(v -> goToToday());

        // Drives both selection and paging from user and programmatic wheel scrolls.
        daysWheelRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Any drag or fling disables goToToday until the wheel is idle again.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    isTodayButtonEnabled = false;
                }

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isTodayButtonEnabled = true;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Recorded before the ignore check, so a skipped programmatic scroll still updates
                // the direction.
                scrolledUp = dy > 0;
                if (ignoreScrollEvent) {
                    ignoreScrollEvent = false;
                    return;
                }

                // Trova la posizione centrale attuale
                if (wheelLayoutManager != null) {
                    int firstVisible = wheelLayoutManager.findFirstVisibleItemPosition();
                    int lastVisible = wheelLayoutManager.findLastVisibleItemPosition();
                    // The center is the midpoint of the visible range; e.g. first 10 and last 16
                    // give 13.
                    int currentCenter = firstVisible + (lastVisible - firstVisible) / 2;

                    // Notifica solo se la posizione centrata è cambiata
                    if (currentCenter != centeredPosition) {
                        centeredPosition = currentCenter;
                        // findFirstVisibleItemPosition returns -1 when nothing is visible, which
                        // makes the center -1; the stored value is still updated before returning.
                        if (centeredPosition < 0) return;
                        Object item = ephemeridesList.get(centeredPosition);
                        // A Loader at the center selects nothing, so the previous day stays
                        // selected.
                        if (item instanceof Ephemerides) {
                            onSelectedDayChangeListener.onSelectedDayChanged((Ephemerides) item);
                        }
                    }

                    // Check if we need to load more ephemerides
                    DateFormat entityFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    // The selected day's date is the base for a new month request; if it cannot be
                    // parsed, no request is sent.
                    Date selectedDMonth = null;
                    try {
                        selectedDMonth = entityFormat.parse(selectedDay.getDay());
                    } catch (ParseException ignored) {
                    }

                    int lastVisibleItem = wheelLayoutManager.findLastVisibleItemPosition();
                    int firstVisibleItem = wheelLayoutManager.findFirstVisibleItemPosition();

                    Object latestItem = null;
                    // Within six rows of the end the last item is checked, within the first six
                    // rows the first item; when both hold, the first item wins. E.g. with 70 rows,
                    // last visible 64 reaches the down check because 64 >= 64.
                    if (lastVisibleItem >= ephemeridesList.size() - 6 && lastVisibleItem != -1) {
                        latestItem = ephemeridesList.get(ephemeridesList.size() - 1);
                    }
                    if (firstVisibleItem <= 5 && firstVisibleItem != -1) {
                        latestItem = ephemeridesList.get(0);
                    }

                    // Only a Loader at that end starts a request; once loadMoreEphemerides has
                    // removed it, nothing is found there until it is re-added, and the running
                    // flags add a second guard.
                    if (latestItem instanceof Loader) {
                        Loader loader = (Loader) latestItem;
                        switch (loader.name) {
                            case "up":
                                if (!isPrevDaysRequestRunning) {
                                    isPrevDaysRequestRunning = true;

                                    if (selectedDMonth != null) {
                                        loadMoreEphemerides(latestLid, selectedDMonth, loader.name);
                                    }
                                }

                                break;
                            case "down":
                                if (!isNextDaysRequestRunning) {
                                    isNextDaysRequestRunning = true;

                                    if (selectedDMonth != null) {
                                        loadMoreEphemerides(latestLid, selectedDMonth, loader.name);
                                    }
                                }

                                break;
                        }
                    }
                }
            }
        });


        // Opens the month/year picker sheet.
        calendarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonthYearPickerBottomSheet();
            }
        });
    }

    /**
     * Parses the local date and hour of the location from the weather info.
     *
     * @param meteo The weather info of the location
     */
    private void elaborateMeteoInfo(Meteo meteo) {
        DateFormat localDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        DateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        DateFormat hourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        try {
            Date date = localDateFormat.parse(meteo.getLocalDate());
            // The zone id comes from the "tzname" entry of the location map; TimeZone.getTimeZone
            // returns GMT for an id it does not know.
            localTimeZone = TimeZone.getTimeZone((String) meteo.getLocalita().get("tzname"));
            if (date != null) {
                localDateString = dayFormat.format(date);
                // Reparsing the formatted day drops the time, leaving midnight of that day for
                // date comparisons.
                localDate = dayFormat.parse(localDateString);
                localHourString = hourFormat.format(date);
            }
        } catch (ParseException e) {
            // Only the strings are reset here; localDate and localTimeZone keep whatever they held
            // before.
            localDateString = "";
            localHourString = "";
        }
    }

    /**
     * Finds and initializes all UI view components in the fragment layout.
     * <p>
     * This method maps the layout XML elements to their corresponding view objects,
     * enabling interaction with the UI elements within the fragment.
     *
     * @param view The root view of the fragment's layout
     */
    private void findViews(View view) {
        // The loader is looked up in onViewCreated before this call, clockFrame later in updateUI,
        // and the clock's own text views where they are used.
        ephemeridesClockView = view.findViewById(R.id.clockView);

        // HEADER LAYOUT
        locationTitleTv = view.findViewById(R.id.locationTitleTv);
        locationDateTv = view.findViewById(R.id.locationDateTv);

        // DATA
        dataContainer = view.findViewById(R.id.datasetContainer);
        morningDuskValueTv = view.findViewById(R.id.morningDuskValue);
        sunriseValueTv = view.findViewById(R.id.sunriseValue);
        sunsetValueTv = view.findViewById(R.id.sunsetValue);
        nightFallValueTv = view.findViewById(R.id.nightFallValue);
        totalDaylightValueTv = view.findViewById(R.id.totalDaylightValue);

        // WHEEL
        daysWheelContainer = view.findViewById(R.id.daysWheelContainer);
        daysWheelRecyclerView = view.findViewById(R.id.daysWheelRV);
        nocturnalHoursTv = view.findViewById(R.id.nocturnalHoursValue);
        solarNoonValueTv = view.findViewById(R.id.solarNoonValue);
        wheelTitleTv = view.findViewById(R.id.wheelTitleTv);
        closeButton = view.findViewById(R.id.closeButton);
        remainingLightHoursTv = view.findViewById(R.id.remainingLightHoursTv);
        dayLightLongerThanYesterdayTv = view.findViewById(R.id.dayLightLongerThanYesterdayTv);
        resetBtnContainer = view.findViewById(R.id.resetBtnContainer);
        todayBtn = view.findViewById(R.id.todayBtn);
        errorMsgTv = view.findViewById(R.id.errorMsg);
        scrollView = view.findViewById(R.id.scrollView);
        clockContainer = view.findViewById(R.id.clockConstraint);
        calendarBtn = view.findViewById(R.id.calendarBtn);
        calendarMonth = view.findViewById(R.id.calendarMonth);
        calendarYear = view.findViewById(R.id.calendarYear);
        switchButton = view.findViewById(R.id.switchButton);

        leftPlayBtn = view.findViewById(R.id.leftPlayBtn);
        rightPlayBtn = view.findViewById(R.id.rightPlayBtn);
        leftPLayBtnText = view.findViewById(R.id.leftPlayBtnText);
        leftPlayBtnArrow = view.findViewById(R.id.leftPlayBtnArrow);
        rightPlayBtnText = view.findViewById(R.id.rightPlayBtnText);
        rightPLayBtnStopText = view.findViewById(R.id.rightPlayBtnTextStop);
        rightPlayBtnArrow = view.findViewById(R.id.rightPlayBtnArrow);
        leftPlayBtnStopText = view.findViewById(R.id.leftPlayBtnTextStop);
        dayDurationContainer = view.findViewById(R.id.dayDurationContainer);
        dayDurationValueTv = view.findViewById(R.id.dayDurationValue);
        secondRowLayout = view.findViewById(R.id.secondRowLayout);
    }

    /**
     * Navigates the wheel view to display today's date
     * if the "Today" button is enabled.
     * <p>
     * This method selects today's entry; if the months around today are not loaded,
     * the wheel is refilled with the ephemerides held by the activity.
     */
    private void goToToday() {
        // Runs only when the wheel is idle and the selection is not the today instance. The
        // selected date is compared with the location's current day to set scrolledUp; an equal
        // date or an unparsable one ends here without change.
        if (isTodayButtonEnabled && selectedDay != today) {
            Date selectedDMonth;
            try {
                selectedDMonth = entityDateFormat.parse(selectedDay.getDay());
                if (selectedDMonth != null && selectedDMonth.after(localDate)) {
                    scrolledUp = true;
                } else if (selectedDMonth != null && selectedDMonth.before(localDate)) {
                    scrolledUp = false;
                } else {
                    return;
                }
            } catch (ParseException e) {
                return;
            }

            selectedDay = today;
            // Today is selected in place when its own day and the first days of both neighbouring
            // months are loaded, so the wheel has rows on each side; otherwise the wheel is
            // rebuilt from the activity's data.
            if (ephemeridesMap.containsKey(selectedDay.getDay()) && isNextMonthPresent(ephemeridesMap, today) && isPreviousMonthPresent(ephemeridesMap, today)) {
                onSelectedDayChangeListener.onSelectedDayChanged(selectedDay);
            } else {
                // All three collections are cleared together and the adapter is told at once,
                // keeping positions consistent with the emptied list.
                ephemeridesMap.clear();
                ephemeridesList.clear();
                onlyEpheList.clear();
                daysAdapter.notifyDataSetChanged();

                if (getActivity() instanceof EphemeridesActivity) {
                    // Same rebuild as in onViewCreated: copy the activity map and the initial
                    // list, add both loaders, then select today with scrolledUp forced to false
                    // for the recentering offset.
                    ephemerideLocation = ((EphemeridesActivity) getActivity()).getEphemerideLocation();

                    Map<String, Ephemerides> ephemeridesMap = ((EphemeridesActivity) getActivity()).getEphemeridesMap();
                    this.ephemeridesMap.putAll(ephemeridesMap);

                    ephemeridesList.addAll(activityEphemeridesList);
                    onlyEpheList.addAll(activityEphemeridesList);
                    addLoader("down");
                    addLoader("up");
                    scrolledUp = false;
                    onSelectedDayChangeListener.onSelectedDayChanged(selectedDay);
                }
            }
        }
    }

    /**
     * True when the day-1 key of the month after the given day is loaded. Setting the day to 1
     * before adding the month fixes the key to the first day; e.g. any day of December yields 1
     * January of the following year. A parse failure counts as not loaded.
     */
    private boolean isNextMonthPresent(Map<String, Ephemerides> ephemeridesMap, Ephemerides selectedDay) {
        Calendar calendar = Calendar.getInstance();
        try {

            calendar.setTime(Objects.requireNonNull(entityDateFormat.parse(selectedDay.getDay())));
            // Imposta il giorno al primo del mese
            calendar.set(Calendar.DAY_OF_MONTH, 1);

            // Aggiunge 1 mese
            calendar.add(Calendar.MONTH, 1);

            // Format the month date to a yyyy-MM-dd string format
            String monthString = entityDateFormat.format(calendar.getTime());
            return ephemeridesMap.containsKey(monthString);
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Same check for the month before; e.g. any day of January yields 1 December of the previous
     * year.
     */
    private boolean isPreviousMonthPresent(Map<String, Ephemerides> ephemeridesMap, Ephemerides selectedDay) {
        Calendar calendar = Calendar.getInstance();
        try {

            calendar.setTime(Objects.requireNonNull(entityDateFormat.parse(selectedDay.getDay())));
            // Imposta il giorno al primo del mese
            calendar.set(Calendar.DAY_OF_MONTH, 1);

            // Sottrae 1 mese
            calendar.add(Calendar.MONTH, -1);

            // Format the month date to a yyyy-MM-dd string format
            String monthString = entityDateFormat.format(calendar.getTime());
            return ephemeridesMap.containsKey(monthString);
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Same as isPreviousMonthPresent but starting from a yyyy-MM-dd string, for dates that may not
     * have a loaded entry object.
     */
    private boolean isPreviousMonthPresentWithDateString(Map<String, Ephemerides> ephemeridesMap, String selectedDayString) {
        Calendar calendar = Calendar.getInstance();
        try {

            calendar.setTime(Objects.requireNonNull(entityDateFormat.parse(selectedDayString)));
            // Imposta il giorno al primo del mese
            calendar.set(Calendar.DAY_OF_MONTH, 1);

            // Sottrae 1 mese
            calendar.add(Calendar.MONTH, -1);

            // Format the month date to a yyyy-MM-dd string format
            String monthString = entityDateFormat.format(calendar.getTime());
            return ephemeridesMap.containsKey(monthString);
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Loads additional ephemeris data for
     * the next or previous month.
     * <p>
     * This method fetches ephemeris data for a month.
     * It handles the appropriate loader states and updates the UI accordingly.
     *
     * @param lid      The location ID for which to fetch ephemeris data
     * @param minStart The date from which the next or previous month is computed
     * @param name     The name of the loader being loaded
     */
    private void loadMoreEphemerides(int lid, Date minStart, String name) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(minStart);

        // The loader is removed before the request, so the scroll check cannot trigger this side
        // again until the completion runnable re-adds it.
        removeLoader(name);

        switch (name) {
            case "down":
                // Adding the month before setting day 1 targets the first day of the next month;
                // e.g. from the 31st of January, add gives the last day of February and day 1 then
                // gives 1 February. getActualMaximum yields that month's length, 28 or 29 for
                // February.
                calendar.add(Calendar.MONTH, 1);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                minStart = calendar.getTime();
                // The presence check uses the selected day, the same base as minStart when called
                // from onScrolled; when that month is already loaded no request is made.
                boolean isNextMonthPresent = isNextMonthPresent(ephemeridesMap, selectedDay);

                if (!isNextMonthPresent) {
                    // Captured before the fetch so the notified range covers exactly the appended
                    // days; e.g. 62 rows before and 92 after notify 30 rows starting at 62.
                    final int sizeBefore = ephemeridesList.size();
                    fetchEphemeridesSequential(lid, minStart, calendar.getActualMaximum(Calendar.DAY_OF_MONTH), false, new Runnable() {
                        @Override
                        public void run() {
                            isNextDaysRequestRunning = false;
                            daysAdapter.notifyItemRangeInserted(sizeBefore, ephemeridesList.size() - sizeBefore);
                            // The loader goes back after the new days, restoring the sentinel at
                            // the last index.
                            addLoader("down");
                        }
                    });
                }
                break;
            case "up":
                // Handle loading previous ephemerides
                calendar.add(Calendar.MONTH, -1);
                // Same month arithmetic backward, giving the first day of the previous month.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                minStart = calendar.getTime();
                boolean isPreviousMonthPresent = isPreviousMonthPresent(ephemeridesMap, selectedDay);
                if (!isPreviousMonthPresent) {
                    fetchEphemeridesSequential(lid, minStart, calendar.getActualMaximum(Calendar.DAY_OF_MONTH), true, new Runnable() {
                        @Override
                        public void run() {
                            isPrevDaysRequestRunning = false;
                            // The up loader returns at index 0 before the new days are announced.
                            addLoader("up");

                            // addedCount is the size of the last response, which
                            // fetchEphemeridesSequential stored in ephemerideLocation.
                            int addedCount = ephemerideLocation.getEphemerides().size();
                            // The first visible row and its top offset are captured so the same
                            // content stays in place after rows are prepended; e.g. first visible
                            // 3 with 30 new days is restored at index 33 with the same offset.
                            int currentFirstVisibleItem = wheelLayoutManager.findFirstVisibleItemPosition();
                            View firstVisibleView = wheelLayoutManager.findViewByPosition(currentFirstVisibleItem);
                            int offset = 0;
                            if (firstVisibleView != null) {
                                offset = firstVisibleView.getTop();
                            }

                            // Scroll back to the element that was previously visible,
                            // now shifted by the number of added elements.
                            wheelLayoutManager.scrollToPositionWithOffset(currentFirstVisibleItem + addedCount, offset);
                            daysAdapter.notifyItemRangeInserted(0, addedCount);

                        }
                    });
                }
                break;
        }
    }


    /**
     * Fetches ephemeris data from the API and updates the UI accordingly.
     * <p>
     * This method makes a request to the weather API to retrieve ephemeris data
     * and adds the new data to the days list. If the request fails it shows an error message.
     *
     * @param lid            The location ID to fetch ephemeris data for
     * @param startString    The start date for the ephemeris data
     * @param numOfDays      The number of days needed for the ephemeris data
     * @param direction      True to put the new days at the start of the list (older days), false to append them (newer days)
     * @param onSuccess      Run when the request completes
     */
    private void fetchEphemeridesSequential(int lid, Date startString, int numOfDays, boolean direction, Runnable onSuccess) {

            // The success handler merges the month into the map, the wheel list and the day-only
            // list; onComplete then runs the caller's runnable, which does the adapter
            // notifications and re-adds loaders.
            WeatherApiManager.getInstance().getEphemerides(getContext(), lid, startString, numOfDays, new ApiCallback<EphemerideLocation>() {
                @Override
                public void success(EphemerideLocation locationData) {
                    // A null body is handled as a failure.
                    if (locationData == null) {
                        failure(null);
                        return;
                    }
                    // The latest response replaces ephemerideLocation; the upward loader reads its
                    // size to know how many rows were prepended.
                    ephemerideLocation = locationData;

                    for (Ephemerides ephemerides : locationData.getEphemerides()) {
                        // Map entries are keyed by day, so a day already present is overwritten.
                        ephemeridesMap.put(ephemerides.getDay(), ephemerides);
                    }

                    // Rows are added only when at least one returned day is missing, compared with
                    // equals; a month already fully present adds nothing, while a partial overlap
                    // adds the whole batch.
                    if (!ephemeridesList.containsAll(locationData.getEphemerides())) {
                        if (!direction) {
                            ephemeridesList.addAll(locationData.getEphemerides());
                        } else {
                            // Older months go before the first element; callers remove the up
                            // loader or clear the list first, so the new days land at index 0.
                            ephemeridesList.addAll(0, locationData.getEphemerides());
                        }
                    }

                    // onlyEpheList is filled from ephemeridesList, skipping Loader rows and days
                    // it already holds.
                    for (Object ephemerides : ephemeridesList) {
                        if (ephemerides instanceof Ephemerides) {
                            if (!direction) {
                                if (!onlyEpheList.contains(ephemerides)) {
                                    onlyEpheList.add((Ephemerides) ephemerides);
                                }
                            } else {
                                if (!onlyEpheList.contains(ephemerides)) {
                                    onlyEpheList.add(0, (Ephemerides) ephemerides);
                                }
                            }
                        }
                    }
                }

                @Override
                public void failure(String error) {
                    // Failure hides the spinner and shows the error text; the wheel keeps whatever
                    // it already had.
                    loader.setVisibility(View.GONE);
                    errorMsgTv.setVisibility(View.VISIBLE);
                }

                @Override
                public void onComplete() {
                    onSuccess.run();
                }
            });

    }

    /**
     * Adds a loading indicator to either the top or bottom of the ephemerides list.
     *
     *
     * @param name Type of loader being added.
     */
    private void addLoader(String name) {
        // Loaders are the sentinels the scroll check looks for at the list ends; each insertion is
        // announced at its exact index so the adapter stays in step.
        if (name.equals("up")) {
            ephemeridesList.add(0, new Loader("up"));
            daysAdapter.notifyItemInserted(0);
        } else {
            ephemeridesList.add(new Loader("down"));
            daysAdapter.notifyItemInserted(ephemeridesList.size() - 1);
        }
    }

    /**
     * Removes a loading indicator from the top or bottom of the ephemerides list.
     *
     * @param name Identifier for which loader to remove.
     */
    private void removeLoader(String name) {
        // Removes by position without checking the item, so the matching Loader must be at that
        // end. For down, the notified index equals the old last index; e.g. with 31 rows, index 30
        // is removed and notifyItemRemoved(30) is sent.
        if (name.equals("up")) {
            ephemeridesList.remove(0);
            daysAdapter.notifyItemRemoved(0);
        } else {
            ephemeridesList.remove(ephemeridesList.size() - 1);
            daysAdapter.notifyItemRemoved(ephemeridesList.size());
        }
    }


    /**
     * Shows a bottom sheet with a month/year picker preset to the selected day's month. Confirming
     * selects the first day of the chosen month, directly when it and the previous month are
     * loaded, or else after reloading those two months from the API. Nothing is shown if the
     * selected day cannot be parsed.
     */
    private void showMonthYearPickerBottomSheet() {

        Context context = requireContext();
        MonthYearPickerView monthYearPickerView = new MonthYearPickerView(context, null);
        monthYearPickerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Date selectedDateMonth = null;
        try {
            selectedDateMonth = entityDateFormat.parse(selectedDay.getDay());
        } catch (ParseException e) {
        }
        if (selectedDateMonth != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(selectedDateMonth);
            // Calendar months are zero-based, so January is passed as 0.
            monthYearPickerView.setDate(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));

            Button showEphemeridesBtn = new Button(context);
            showEphemeridesBtn.setText(getResources().getString(R.string.confirm));
            LinearLayout buttonContainer = new LinearLayout(context);
            buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
            buttonContainer.setGravity(Gravity.END);
            // setPadding takes pixels, so these are raw pixel values.
            buttonContainer.setPadding(0, 32, 0, 0);
            buttonContainer.addView(showEphemeridesBtn);

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(32, 32, 32, 32);


            layout.addView(monthYearPickerView);
            layout.addView(buttonContainer);

            BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
            dialog.setContentView(layout);
            dialog.show();

            showEphemeridesBtn.setOnClickListener(v -> {
                int selectedMonth = monthYearPickerView.getSelectedMonth();
                int selectedYear = monthYearPickerView.getSelectedYear();

                Calendar selectedCalendar = Calendar.getInstance();
                // Calendar.set resolves fields only when getTime is called, so setting day 1 last
                // still yields the first of the chosen month even when today's day-of-month does
                // not exist there, e.g. on the 31st choosing a 30-day month.
                selectedCalendar.set(Calendar.MONTH, selectedMonth);
                selectedCalendar.set(Calendar.YEAR, selectedYear);
                selectedCalendar.set(Calendar.DAY_OF_MONTH, 1);

                // prevMonth is a clone, so moving it back one month leaves selectedCalendar
                // untouched; from January it becomes December of the previous year.
                Calendar prevMonth = (Calendar) selectedCalendar.clone();
                prevMonth.add(Calendar.MONTH, -1);
                //Prepare the initial monthDate. The first day of the selected month
                Date newMonthDate = selectedCalendar.getTime();
                Date newPrevMonthDate = prevMonth.getTime();


                String selectedDayString = entityDateFormat.format(newMonthDate);
                // Jumps without a request when the first day and the previous month's first day
                // are both loaded.
                if (this.ephemeridesMap.containsKey(selectedDayString) && isPreviousMonthPresentWithDateString(this.ephemeridesMap, selectedDayString)) {
                    this.onSelectedDayChangeListener.onSelectedDayChanged(ephemeridesMap.get(selectedDayString));
                    dialog.dismiss();
                } else {
                    // Otherwise the wheel is emptied and refilled with exactly two months: the
                    // chosen month is appended, and only after that request completes is the
                    // previous month prepended, so the two never insert at the same time.
                    ephemeridesMap.clear();
                    ephemeridesList.clear();
                    onlyEpheList.clear();
                    daysAdapter.notifyDataSetChanged();
                    fetchEphemeridesSequential(latestLid, newMonthDate, selectedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH), false, new Runnable() {
                        @Override
                        public void run() {
                            fetchEphemeridesSequential(latestLid, newPrevMonthDate, prevMonth.getActualMaximum(Calendar.DAY_OF_MONTH), true, new Runnable() {
                                @Override
                                public void run() {
                                    // After both months, the loaders are re-added, the adapter is
                                    // fully refreshed, and the first day of the chosen month is
                                    // selected by its key in the new map.
                                    addLoader("down");
                                    addLoader("up");
                                    daysAdapter.notifyDataSetChanged();
                                    scrolledUp = true;
                                    onSelectedDayChangeListener.onSelectedDayChanged(ephemeridesMap.get(selectedDayString));
                                }
                            });
                        }
                    });
                    // The sheet closes at once while the requests continue.
                    dialog.dismiss();
                }
            });
        }
    }


    /**
     * Scrolls the wheel in fixed 100-pixel steps, one every speedMillis, until the centered day
     * reaches the target: on or after it for "up", on or before it for "down". With 200 ms ticks
     * this is 500 pixels per second. A call while already playing does nothing.
     */
    private void startGradualScrollUntilTargetDate(RecyclerView recyclerView, long speedMillis, Date target, String targetSide) {
        if (isPlaying) return;

        isPlaying = true;
        targetDate = target;
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        final int scrollAmount = 100;

        Runnable scrollRunnable = new Runnable() {
            @Override
            public void run() {
                // Stopping or destroying clears isPlaying, so a tick that is already queued ends
                // here.
                if (!isPlaying) return;

                int first = layoutManager.findFirstVisibleItemPosition();
                int last = layoutManager.findLastVisibleItemPosition();
                int centerPosition = first + (last - first) / 2;

                // With no visible rows the center is -1; the tick is rescheduled without
                // scrolling.
                if (centerPosition >= 0 && centerPosition < ephemeridesList.size()) {
                    Object item = ephemeridesList.get(centerPosition);
                    Ephemerides ephemerides = null;
                    // A Loader at the center has no date, so scrolling continues, and onScrolled
                    // can load further months as loaders come into range.
                    if (item instanceof Ephemerides) {
                        ephemerides = (Ephemerides) item;
                    }
                    if (targetSide.equals("up")) {
                        if (ephemerides != null) {
                            try {
                                // Stop when the centered day reaches the target date
                                Date day = entityDateFormat.parse(ephemerides.getDay());
                                // Reaching the target restores both play buttons, their labels and
                                // Today, and does not reschedule.
                                if (day != null && !day.before(targetDate)) {
                                    isPlaying = false;
                                    setTodayBtnVisibility(View.VISIBLE);
                                    leftPlayBtn.setVisibility(View.VISIBLE);
                                    leftPLayBtnText.setVisibility(View.VISIBLE);
                                    leftPlayBtnArrow.setVisibility(View.VISIBLE);

                                    rightPlayBtn.setVisibility(View.VISIBLE);
                                    rightPlayBtnText.setVisibility(View.VISIBLE);
                                    rightPlayBtnArrow.setVisibility(View.VISIBLE);

                                    leftPlayBtnStopText.setVisibility(View.GONE);
                                    rightPLayBtnStopText.setVisibility(View.GONE);
                                    return;
                                }
                            } catch (ParseException ignored) {
                            }
                        }

                        // Positive dy moves toward higher indexes, the newer days; each step also
                        // goes through onScrolled, which selects the centered day.
                        recyclerView.smoothScrollBy(0, scrollAmount);
                        handler.postDelayed(this, speedMillis);

                    } else if (targetSide.equals("down")) {
                        if (ephemerides != null) {
                            try {
                                // Stop when the centered day reaches the target date
                                Date day = entityDateFormat.parse(ephemerides.getDay());
                                if (day != null && !day.after(targetDate)) {
                                    isPlaying = false;
                                    setTodayBtnVisibility(View.VISIBLE);
                                    leftPlayBtn.setVisibility(View.VISIBLE);
                                    leftPLayBtnText.setVisibility(View.VISIBLE);
                                    leftPlayBtnArrow.setVisibility(View.VISIBLE);

                                    rightPlayBtn.setVisibility(View.VISIBLE);
                                    rightPlayBtnText.setVisibility(View.VISIBLE);
                                    rightPlayBtnArrow.setVisibility(View.VISIBLE);

                                    leftPlayBtnStopText.setVisibility(View.GONE);
                                    rightPLayBtnStopText.setVisibility(View.GONE);
                                    return;
                                }
                            } catch (ParseException ignored) {
                            }
                        }

                        // Negative dy moves toward the older days at lower indexes.
                        recyclerView.smoothScrollBy(0, -scrollAmount);
                        handler.postDelayed(this, speedMillis);
                    }

                } else {
                    handler.postDelayed(this, speedMillis);
                }
            }

        };

        // Start scrolling
        scrollRunnable.run();
    }

    /**
     * Ends auto-scroll; clearing every message on the handler also cancels a pending delayed
     * reset. Both play button handlers restore their own labels before calling this.
     */
    private void stopGradualScroll() {
        isPlaying = false;
        isTodayButtonEnabled = true;
        setTodayBtnVisibility(View.VISIBLE);
        // Remove all callbacks
        handler.removeCallbacksAndMessages(null);
    }


    private void setTodayBtnVisibility(int visibility) {
        todayBtn.setVisibility(visibility);
    }

    /**
     * Refreshes everything shown for selectedDay. For today it shows the local time, the time
     * until daylight ends or until the next morning twilight, and the change from yesterday. For
     * other days it shows the date in the clock and the difference from today.
     */
    private void updateSelectedDayUI() {
        ephemeridesClockView.setSelectedDay(selectedDay);

        // Elements
        TextView timeTextView = ephemeridesClockView.findViewById(R.id.timeTv);
        TextView dateTextView = ephemeridesClockView.findViewById(R.id.dateTv);
        SimpleDateFormat dayDateFormat = new SimpleDateFormat("dd", Locale.getDefault());
        SimpleDateFormat monthDateFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
        SimpleDateFormat yearDateFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
        SimpleDateFormat locationDateFormat = new SimpleDateFormat("EEEE d", Locale.getDefault());

        locationDateTv.setText(StringUtils.capitalizeFirstLetter(DateUtils.formatStringDate(selectedDay.getDay(), entityDateFormat, locationDateFormat)));

        Date dayLightsDate = null;
        try {
            dayLightsDate = entityDateFormat.parse(selectedDay.getDay());
        } catch (ParseException e) {
        }

        if (dayLightsDate != null) {
            // Daylight saving is checked at midnight of the selected day in the device time zone.
            isDayLightTime = localTimeZone.inDaylightTime(dayLightsDate);
            ephemeridesClockView.setDayLightTime(isDayLightTime);
        }

        calendarMonth.setText(StringUtils.capitalizeFirstLetter(DateUtils.formatStringDate(selectedDay.getDay(), entityDateFormat, monthDateFormat)));
        calendarYear.setText(DateUtils.formatStringDate(selectedDay.getDay(), entityDateFormat, yearDateFormat));

        // Identity check: only the exact instance from the activity gets the today layout.
        if (selectedDay == today) {
            int todayPosition = ephemeridesList.indexOf(today);
            // Yesterday is the row just above today; if that row is a Loader, an empty Ephemerides
            // is used instead.
            Ephemerides yesterday = new Ephemerides();
            if (ephemeridesList.get(todayPosition - 1) instanceof Ephemerides) {
                yesterday = (Ephemerides) ephemeridesList.get(todayPosition - 1);
            }
            ephemeridesClockView.setTimeString(localHourString);
            ephemeridesClockView.setIsToday(true);
            dateTextView.setText(getContext().getString(R.string.today).toUpperCase());
            timeTextView.setText(localHourString);

            remainingLightHoursTv.setVisibility(View.VISIBLE);
            dayLightLongerThanYesterdayTv.setVisibility(View.VISIBLE);

            // Minutes since midnight of the local hour; e.g. 14:00 gives 840.
            int currentDateTimeIndex = TimeUtils.getDayMinutesFromDate(localHourString, hoursAndMinutesDateFormat);
            // Remaining light is the daylight length minus the minutes since morning twilight.
            // E.g. twilight 06:30 (390), daylight 720 and now 14:00 (840): 720 - 450 = 270
            // minutes.
            int remainingDayLights = selectedDay.getDayLightInMinutes() - (currentDateTimeIndex - TimeUtils.getDayMinutesFromIsoDate(selectedDay.getMorningTwilight()));

            // If is night
            if (remainingDayLights < 0) {
                // A negative result means daylight is over; e.g. now 20:00 (1200) gives 720 - 810
                // = -90. The wait is then the minutes to midnight plus tomorrow's twilight
                // minutes, e.g. 240 + 388 = 628. Without a twilight for tomorrow, the total
                // daylight is shown instead.
                Ephemerides tomorrow = HomeEffemeridiWidget.getEphemeridesForDate(onlyEpheList, DateUtils.getTomorrowDate(dayLightsDate));
                if (tomorrow.getMorningTwilight() != null) {
                    remainingDayLights = 1440 - currentDateTimeIndex;
                    remainingDayLights += TimeUtils.getDayMinutesFromDate(tomorrow.getMorningTwilight(), isoDateFormat);
                    remainingLightHoursTv.setText(MeteoResourceUtil.getStringFromResource(getContext(), R.string.hours_to_morning_dusk, TimeUtils.minutesToTimeString(remainingDayLights)));
                } else {
                    // Show total light hours
                    remainingLightHoursTv.setText(MeteoResourceUtil.getStringFromResource(getContext(), R.string.total_day_lights_hours, TimeUtils.minutesToTimeString(selectedDay.getDayLightInMinutes())));
                }
            } else if (currentDateTimeIndex > TimeUtils.getDayMinutesFromIsoDate(selectedDay.getMorningTwilight())) {
                // A positive result after twilight means daylight is in progress.
                remainingLightHoursTv.setText(MeteoResourceUtil.getStringFromResource(getContext(), R.string.remaining_hours_of_light, TimeUtils.minutesToTimeString(remainingDayLights)));
            } else {
                // Before the morning twilight
                remainingDayLights = TimeUtils.getDayMinutesFromIsoDate(selectedDay.getMorningTwilight()) - currentDateTimeIndex;
                // A positive result before twilight, e.g. now 05:00 (300) gives 720 - (300 - 390)
                // = 810, so the wait until twilight is shown instead: 390 - 300 = 90.
                remainingLightHoursTv.setText(MeteoResourceUtil.getStringFromResource(getContext(), R.string.hours_to_morning_dusk, TimeUtils.minutesToTimeString(remainingDayLights)));
            }

            // SunIndicator
            if (selectedDay.getSunRise() != null && selectedDay.getSunSet() != null && (TimeUtils.getDayMinutesFromIsoDate(selectedDay.getSunSet()) > TimeUtils.getDayMinutesFromIsoDate(selectedDay.getSunRise())) && currentDateTimeIndex < TimeUtils.getDayMinutesFromIsoDate(selectedDay.getSunSet()) && currentDateTimeIndex > TimeUtils.getDayMinutesFromIsoDate(selectedDay.getSunRise())) {
                // Shown only when sunset falls after sunrise within the day and the current minute
                // lies strictly between them; this branch only ever shows the indicator.
                ephemeridesClockView.showSunIndicator();
            }
            // A positive difference means today is longer; e.g. 600 against 598 gives the "longer"
            // text with 2 minutes.
            int lightTimeDifference = selectedDay.getDayLightInMinutes() - yesterday.getDayLightInMinutes();

            // Compare today's daylight with yesterday's
            if (lightTimeDifference == 0) {
                dayLightLongerThanYesterdayTv.setText(R.string.light_time_equals_than_yday);

            } else if (lightTimeDifference < 0) {
                dayLightLongerThanYesterdayTv.setText(MeteoResourceUtil.getStringFromResource(getContext(), R.string.light_time_shorter_than_yday, TimeUtils.minutesToTimeString(Math.abs(lightTimeDifference))));

            } else {
                dayLightLongerThanYesterdayTv.setText(MeteoResourceUtil.getStringFromResource(getContext(), R.string.light_time_longer_than_yday, TimeUtils.minutesToTimeString(Math.abs(lightTimeDifference))));
            }
        } else {
            ephemeridesClockView.setIsToday(false);
            ephemeridesClockView.hideSunIndicator();

            // Here the difference is today minus the selected day, so a positive value means the
            // selected day is shorter than today.
            int lightTimeDifference = today.getDayLightInMinutes() - selectedDay.getDayLightInMinutes();

            if (lightTimeDifference == 0) {
                dayLightLongerThanYesterdayTv.setText(getResources().getString(R.string.light_time_equals_than_today));
            } else {
                if (lightTimeDifference > 0) {
                    dayLightLongerThanYesterdayTv.setText(MeteoResourceUtil.getStringFromResource(getContext(), R.string.light_time_shorter_than_today, TimeUtils.minutesToTimeString(lightTimeDifference)));
                } else {
                    dayLightLongerThanYesterdayTv.setText(MeteoResourceUtil.getStringFromResource(getContext(), R.string.light_time_longer_than_today, TimeUtils.minutesToTimeString(lightTimeDifference)));
                }
            }

            remainingLightHoursTv.setVisibility(View.VISIBLE);
            // Show total light hours
            remainingLightHoursTv.setText(MeteoResourceUtil.getStringFromResource(getContext(), R.string.total_day_lights_hours, TimeUtils.minutesToTimeString(selectedDay.getDayLightInMinutes())));
            // The clock center shows the day number and the uppercased month name instead of a
            // time.
            String daySelectedString = DateUtils.formatStringDate(selectedDay.getDay(), entityDateFormat, dayDateFormat);
            String monthSelectedString = DateUtils.formatStringDate(selectedDay.getDay(), entityDateFormat, monthDateFormat);
            timeTextView.setText(daySelectedString);
            dateTextView.setText(monthSelectedString.toUpperCase());
        }

        // The four event times are shown as HH:mm taken from their ISO strings.
        morningDuskValueTv.setText(TimeUtils.formatFromIsoDateToOtherDateFormat(selectedDay.getMorningTwilight(), hoursAndMinutesDateFormat));
        sunriseValueTv.setText(TimeUtils.formatFromIsoDateToOtherDateFormat(selectedDay.getSunRise(), hoursAndMinutesDateFormat));
        sunsetValueTv.setText(TimeUtils.formatFromIsoDateToOtherDateFormat(selectedDay.getSunSet(), hoursAndMinutesDateFormat));

        nightFallValueTv.setText(TimeUtils.formatFromIsoDateToOtherDateFormat(selectedDay.getEveningTwilight(), hoursAndMinutesDateFormat));

        // Zero duration or nocturnal minutes, and a missing noon, are shown as a dash.
        if (selectedDay.getDayDuration() == 0) {
            dayDurationValueTv.setText("-");
        } else {
            dayDurationValueTv.setText(TimeUtils.minutesToTimeString(selectedDay.getDayDuration()));
        }

        if (selectedDay.getNocturnalPeriodInMinutes() == 0) {
            nocturnalHoursTv.setText("-");
        } else {
            nocturnalHoursTv.setText(TimeUtils.minutesToTimeString(selectedDay.getNocturnalPeriodInMinutes()));
        }

        if (selectedDay.getNoon() == null || selectedDay.getNoon().isEmpty()) {
            solarNoonValueTv.setText("-");
        } else {
            solarNoonValueTv.setText(TimeUtils.formatFromIsoDateToOtherDateFormat(selectedDay.getNoon(), hoursAndMinutesDateFormat));
        }

        totalDaylightValueTv.setText(TimeUtils.minutesToTimeString(selectedDay.getDayLightInMinutes()));
    }


    /**
     * Reveals the loaded layout, shows the place name and takes its id as latestLid, styles the
     * clock's sunrise and sunset labels, and installs the collapsing-clock scroll effect.
     */
    private void updateUI(EphemerideLocation ephemerides) {
        loader.setVisibility(View.GONE);
        ignoreScrollEvent = true;
        scrollView.scrollTo(0, 0);

        if (getContext() != null) {
            clockFrame = ephemeridesClockView.findViewById(R.id.clockFrame);
            clockFrame.setBackgroundResource(R.drawable.effemeridi_circular_shape_background_dark);
        }

        // The collapse effect needs the container's measured height, which exists only after
        // layout, so it is read in a global layout listener that removes itself on its first call.
        clockContainer.setVisibility(View.VISIBLE);
        // Listener workaround for ClockView animation
        clockContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Rimuovi il listener per evitare chiamate ripetute
                clockContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // getMinimumHeight returns pixels, like the measured height; together they bound
                // the collapsed height.
                final int originalHeight = clockContainer.getMeasuredHeight();
                final int minHeightDp = clockContainer.getMinimumHeight();
                final int scrollThresholdPx = Dips.asIntPixels(80, getContext());

                // The collapse is linear over the first threshold pixels of page scroll. E.g.
                // original 800, minimum 400, threshold 200 and scrollY 100: fraction 0.5, height
                // 600, scale 0.75, and a clock 800 high moves up by 100 to stay centered.
                scrollView.setOnScrollChangeListener((androidx.core.widget.NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                    // Calcola il rapporto di scroll. Il valore oscillerà tra 0.0 e 1.0.
                    float scrollFraction = (float) scrollY / scrollThresholdPx;
                    // Assicurati che il rapporto rimanga tra 0.0 e 1.0.
                    if (scrollFraction < 0) scrollFraction = 0;
                    if (scrollFraction > 1) scrollFraction = 1;

                    // Calcola la nuova altezza basata sul rapporto.
                    int newHeight = (int) (originalHeight - (scrollFraction * (originalHeight - minHeightDp)));

                    // Calcola il fattore di scala in base all'altezza.
                    float scaleFactor = (float) newHeight / originalHeight;

                    // Applica lo scaling alla vista interna.
                    ephemeridesClockView.setScaleX(scaleFactor);
                    ephemeridesClockView.setScaleY(scaleFactor);

                    // Sposta la vista per mantenerla centrata mentre si ridimensiona.
                    ephemeridesClockView.setTranslationY(-(float) (ephemeridesClockView.getHeight() * (1 - scaleFactor)) / 2);


                    // --- Modifica dell'altezza del contenitore genitore ---
                    ViewGroup.LayoutParams layoutParams = clockContainer.getLayoutParams();
                    // The container's height shrinks with the scaled clock, so the content below
                    // moves up with it.
                    layoutParams.height = newHeight;
                    clockContainer.setLayoutParams(layoutParams);
                });

            }
        });

        dataContainer.setVisibility(View.VISIBLE);
        ephemeridesClockView.setVisibility(View.VISIBLE);
        daysWheelContainer.setVisibility(View.VISIBLE);
        wheelTitleTv.setVisibility(View.VISIBLE);
        resetBtnContainer.setVisibility(View.VISIBLE);
        calendarBtn.setVisibility(View.VISIBLE);
        leftPlayBtn.setVisibility(View.VISIBLE);
        rightPlayBtn.setVisibility(View.VISIBLE);

        // Without a location, the title and latestLid keep their previous values.
        if (ephemerides != null) {
            locationTitleTv.setText(ephemerides.getPlaceName());
            latestLid = ephemerides.getPlaceId();
        }

        TextView sunriseTitleTv = ephemeridesClockView.findViewById(R.id.sunriseTitleTv);
        TextView sunsetTitleTv = ephemeridesClockView.findViewById(R.id.sunsetTitleTv);

        TextView sunriseTimeTv = ephemeridesClockView.findViewById(R.id.sunriseTimeTv);
        TextView sunsetTimeTv = ephemeridesClockView.findViewById(R.id.sunsetTimeTv);

        // setTextSize(float) takes sp units, while setPadding below takes pixels.
        TextView[] indicatorsTv = {sunriseTitleTv, sunriseTimeTv, sunsetTitleTv, sunsetTimeTv};
        sunriseTitleTv.setTextSize(11f);
        sunriseTimeTv.setTextSize(16f);
        sunsetTitleTv.setTextSize(11f);
        sunsetTimeTv.setTextSize(16f);

        // Set padding to each indicatorsTv (textview)
        for (TextView tv : indicatorsTv) {
            tv.setPadding(20, 0, 20, 0);
        }
    }
}

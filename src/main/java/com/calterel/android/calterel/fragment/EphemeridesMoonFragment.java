package com.calterel.android.calterel.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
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
import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.EphemeridesActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.EphemeridesMoonWheelAdapter;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.retrofit.ApiCallback;
import com.calterel.android.calterel.manager.retrofit.WeatherApiManager;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.model.ephemerides.EphemerideLocation;
import com.calterel.android.calterel.model.ephemerides.Ephemerides;
import com.calterel.android.calterel.utils.DateUtils;
import com.calterel.android.calterel.utils.Dips;
import com.calterel.android.calterel.utils.FileUtils;
import com.calterel.android.calterel.utils.MoonPhasesEnum;
import com.calterel.android.calterel.utils.MoonUtils;
import com.calterel.android.calterel.utils.StringUtils;
import com.calterel.android.calterel.views.CalendarView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Fragment that displays detailed moon phase information and a scrollable calendar wheel for lunar ephemerides.
 * <p>
 * This fragment allows users to navigate through dates to view daily moon phases, luminosity, rise/set times,
 * and next major lunar events (Full Moon, New Moon). It also provides an animation feature to scroll through time.
 * </p>
 */
public class EphemeridesMoonFragment extends Fragment
        implements CalendarView.SelectDayListener,
        CalendarView.NextNewMoonClickListener,
        CalendarView.NextFullMoonClickListener {

    /** ID of the location whose ephemerides are shown, used when fetching further months. */
    private int latestLid = -1;

    /** Complete weather info data model. */
    private Meteo meteoInfo;
    /**
     * The left play button has a label and an arrow on one side and a stop text on the other; the
     * click handler and the end of playback swap which of the two is visible.
     */
    private TextView leftPLayBtnText;
    private ConstraintLayout leftPlayBtn;
    private ImageView leftPlayBtnArrow;
    private TextView leftPlayBtnStopText;
    private NestedScrollView scrollView;
    private ImageView switchButton;
    /** Main day data model representing current selection. */
    private Ephemerides selectedDay;
    /**
     * The right play button uses the same swap between label-and-arrow and stop text as the left
     * one, driven by its own click handler and by the end of playback.
     */
    private TextView rightPlayBtnStopText;
    private ImageView rightPlayBtnArrow;
    private TextView rightPlayBtnText;
    private ConstraintLayout rightPlayBtn;
    private FrameLayout wheelContainer;
    private FrameLayout moonFrame;
    /**
     * The day listener hides this button when the selected day equals today or playback runs.
     * Playback start hides it, and playback end or stop shows it again.
     */
    private RelativeLayout todayBtn;
    /** Model that contains daily ephemerides for the current selected location. */
    private EphemerideLocation ephemerideLocation;
    private TextView calendarTitle;
    private ConstraintLayout dataContainer;
    // Cache for quick access to daily ephemerides by date string in the form "yyyy-MM-dd"
    private Map<String, Ephemerides> ephemeridesMap = new LinkedHashMap<>();
    // All the ephemerides to be displayed (more than one month)
    private ArrayList<Ephemerides> ephemeridesArrayList = new ArrayList<>();
    private int centeredPosition = -1;
    /**
     * Adapter position last reported by the scroll listener. A new selection is sent only when the
     * nearest-to-center item differs from it, so a scroll that stays on one day fires the listener
     * once.
     */
    private int previousCenteredPosition = -1;
    /**
     * Shared key format: Ephemerides.getDay() strings, ephemeridesMap keys and every date
     * comparison in this class parse or format with this pattern.
     */
    private final SimpleDateFormat entityDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private final SimpleDateFormat dayNumberMonthLiteralDateFormat =
            new SimpleDateFormat("dd MMMM", Locale.getDefault());
    private final SimpleDateFormat fromMeteoInfoDateFormat = new SimpleDateFormat(
            "dd/MM/yyyy HH:mm", Locale.getDefault());
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM", Locale.getDefault());
    private final SimpleDateFormat hoursAndMinutesDateFormat = new SimpleDateFormat(
            "HH:mm", Locale.getDefault());
    private final SimpleDateFormat hoursMinutesAndSecondsDateFormat = new SimpleDateFormat(
            "HH:mm:ss", Locale.getDefault());
    /**
     * Produces the header text, a weekday name followed by the day of month, which the day
     * listener passes through capitalizeFirstLetter.
     */
    private final SimpleDateFormat sdf2 = new SimpleDateFormat(
            "EEEE d", Locale.getDefault()
    );

    /**
     * Today's entry taken from the activity. The day listener compares it with equals to toggle
     * the today button, and goToToday selects it.
     */
    private Ephemerides today;
    /**
     * Date at which the running playback stops, set by startGradualScrollUntilTargetDate.
     */
    private Date targetDate;
    private RecyclerView daysWheelRecyclerView;
    private TextView setValue;
    private TextView riseValue;
    private TextView lightValue;
    private TextView moonPhaseTitleTv;
    private TextView locationDateTv;
    private TextView locationTitleTv;
    private TextView nextNewMoonValue;
    private ImageView moonPhaseImage;
    private TextView nextFullMoonValue;
    private CalendarView calendarView;
    private EphemeridesMoonWheelAdapter ephemeridesMoonWheelAdapter;
    private LinearLayoutManager wheelLayoutManager;
    /**
     * When true, the next onScrolled call only clears the flag and returns. Programmatic centering
     * and month loading set it so that their scroll is not taken as a user pick.
     */
    private boolean ignoreFirstScroll = true;
    private ConstraintLayout moonContainer;
    /**
     * Bound to the main looper, so playback steps and the delayed startup selection run on the UI
     * thread. Clearing this handler drops both kinds of pending work.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while a play animation runs. It blocks a second start and keeps the today button hidden
     * in the day listener.
     */
    private boolean isPlaying = false;
    /**
     * Direction names for playback. LEFT_SCROLL moves the wheel by +100 px per step toward later
     * days, and RIGHT_SCROLL by -100 px toward earlier ones.
     */
    private final String LEFT_SCROLL = "LEFT";
    private final String RIGHT_SCROLL = "RIGHT";
    // Model for the next full moon day info
    private Ephemerides nextFullMoon;
    // Model for the next new moon day info
    private Ephemerides nextNewMoon;
    /**
     * The only selection callback. onViewCreated installs it before anything can call it, so every
     * caller may dereference it without a null check.
     */
    private OnSelectedDayChangeListener onSelectedDayChangeListener;
    private TextView nextFullMoonLabel;
    private ProgressBar loader;
    /**
     * Set only by formatMeteoInfoLocalDate, as the meteo local date with its time part dropped
     * (midnight of that day).
     */
    private Date localDate;
    private String localDateString;

    /**
     * Inflates the layout for the moon ephemerides fragment.
     *
     * @param inflater LayoutInflater used to inflate views in the fragment.
     * @param container Parent view that the fragment UI will be attached to.
     * @param savedInstanceState Saved state of the fragment.
     * @return The inflated View hierarchy.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_ephemerides_moon, container, false);
    }

    /**
     * Callback for when the fragment's view has been created.
     *
     * @param view The inflated View returned by onCreateView.
     * @param savedInstanceState Saved state of the fragment.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Must run first: every listener and adapter set up below uses the view fields bound here.
        findViews(view);

        // Receive the latest lid and the meteo info from the arguments
        if(getArguments() != null) {
            // Bundle.getInt returns 0 when the key is absent, so a missing argument leaves 0 here,
            // not -1.
            latestLid = getArguments().getInt("latestLid");
            meteoInfo = (Meteo) getArguments().getSerializable("meteo_info");

            // localDate and localDateString stay unset when no meteo info was passed.
            if(meteoInfo != null)
                formatMeteoInfoLocalDate(meteoInfo);
        }

        // With a horizontal, non-reversed layout, adapter position 0 is leftmost. Prepended
        // earlier months therefore appear on the left and appended later months on the right.
        wheelLayoutManager = new LinearLayoutManager(getContext(),
                RecyclerView.HORIZONTAL, false);

        daysWheelRecyclerView.setLayoutManager(wheelLayoutManager);

        // Returns true when the caller may center the wheel on the new day right away. It returns
        // false when a neighbour month fetch was started; a fetch started with fromCalendar true
        // recenters by itself once it succeeds.
        setOnSelectedDayChangeListener((eph, fromCalendar) -> {

            selectedDay = eph;
            // For example, a Wednesday the 5th becomes "Wednesday 5" in the default locale, with
            // its first letter upper-cased.
            locationDateTv.setText(StringUtils.capitalizeFirstLetter(DateUtils.formatStringDate(eph.getDay(), entityDateFormat, sdf2)));

            // The button is shown only when a different day is picked outside playback. Selecting
            // today, or any scroll during playback, hides it.
            if (!selectedDay.equals(today) && !isPlaying) todayBtn.setVisibility(View.VISIBLE);
            else todayBtn.setVisibility(View.GONE);

            // A haptic tick accompanies every accepted selection, including selections caused by
            // wheel scrolling and by the startup call.
            Vibrator vibrator = (Vibrator)
                    getContext().getSystemService(Context.VIBRATOR_SERVICE);

            if (vibrator != null && vibrator.hasVibrator()) {
                // API 29+ uses the predefined click effect, API 26–28 a 70 ms one-shot at default
                // amplitude, and older devices the legacy 50 ms vibrate call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(70, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(50);
                }
            }

            Calendar cal = Calendar.getInstance();

            // A blank day string skips loading and the panel refresh, but returns true so callers
            // still center the wheel.
            if (selectedDay.getDay().isBlank()) return true;

            try {
                // The parse only validates the day string here; a parse failure likewise returns
                // true without loading anything.
                Date date = entityDateFormat.parse(selectedDay.getDay());
                Objects.requireNonNull(date);
                cal.setTime(date);
            } catch (ParseException e) {
                return true;
            }

            // True only when neither the next nor the previous month has to be loaded
            boolean nextMonthPresent = true;
            // Looks up the same day-of-month one month later. For example, for the 20th it checks
            // whether the 20th of the next month is in the map, and if not the whole next month is
            // fetched.
            if (!isNextMonthPresent(ephemeridesMap, selectedDay.getDay())) {
                try {
                    // "LEFT" fetches the following month and appends it to the end of the list.
                    loadMoreEphemerides(latestLid, entityDateFormat.parse(selectedDay.getDay()), "LEFT", fromCalendar);
                    nextMonthPresent = false;
                } catch (ParseException e) {
                    return true;
                }
            }
            // Stays false unless the previous month is present; it then takes the next-month
            // result, so the listener returns true only when both neighbour months were already
            // loaded.
            boolean adjacentMonthsPresent = false;
            // "RIGHT" fetches the preceding month and inserts it at the start of the list,
            // shifting every existing position.
            if (!isPreviousMonthPresent(ephemeridesMap, selectedDay.getDay())) {
                try {
                    loadMoreEphemerides(latestLid, entityDateFormat.parse(selectedDay.getDay()), "RIGHT", fromCalendar);
                } catch (ParseException e) {
                    return true;
                }
            } else {
                // Both checks passed only if nextMonthPresent is still true, meaning no fetch was
                // started in either direction.
                adjacentMonthsPresent = nextMonthPresent;
            }

            // Aggiorna la posizione centrata nell'adapter
            int pos = ephemeridesArrayList.indexOf(selectedDay);
            // The position is looked up with equals, before any fetched month lands. A prepend
            // finishing later shifts it, and with fromCalendar true the fetch callback centers
            // again using the new index.
            ephemeridesMoonWheelAdapter.setCenteredPosition(pos);

            // The phase is rounded to whole degrees before being mapped to an image. Scrolling
            // later replaces the picture with interpolated values.
            updateMoonPhaseImage(Math.round(selectedDay.getMoonPhase()));

            // The panel is refreshed synchronously from the data already present, even when a
            // neighbour month is still being fetched.
            updateSelectedDayUi();

            // False tells selectEphemerides not to center now, because the pending fetch will
            // center after inserting its days.
            return adjacentMonthsPresent;
        });

        // Initialize with today data
        if (getActivity() instanceof EphemeridesActivity) {
            // Recycle data
            ephemeridesMap.clear();
            // Both collections are cleared before copying, so recreating the view does not
            // duplicate days already taken from the activity.
            ephemeridesArrayList.clear();

            // The activity owns the initial data. addAll and putAll copy references, so the
            // Ephemerides objects are shared, and setNextNewMoon below writes into the same
            // objects the activity holds.
            today = ((EphemeridesActivity) getActivity()).getToday();
            ephemerideLocation = ((EphemeridesActivity) getActivity()).getEphemerideLocation();
            ArrayList<Ephemerides> ephemeridesArrayL = ((EphemeridesActivity) getActivity()).getEphemeridesArrayList();
            ephemeridesArrayList.addAll(ephemeridesArrayL);
            Map<String, Ephemerides> ephemeridesMapFromActivity = ((EphemeridesActivity) getActivity()).getEphemeridesMap();
            ephemeridesMap.putAll(ephemeridesMapFromActivity);
            // Next new moons are computed before the adapter and panel read them, so the first
            // panel refresh already has a value.
            setNextNewMoon();
            ephemeridesMoonWheelAdapter = new EphemeridesMoonWheelAdapter(getContext(), ephemeridesArrayList);
            daysWheelRecyclerView.setAdapter(ephemeridesMoonWheelAdapter);
            ephemeridesMoonWheelAdapter.notifyDataSetChanged();

            // indexOf uses equals; -1 means today is not among the loaded days, and then no
            // initial centering is done.
            int index = ephemeridesArrayList.indexOf(today);

            if (index != -1) {

                // Set before centering so that the scroll this causes does not select a day
                // through the scroll listener.
                ignoreFirstScroll = true;
                scrollItemToCenter(
                        daysWheelRecyclerView,
                        wheelLayoutManager,
                        index
                );
            }

            // Makes the content visible, hides the loader and gives the calendar the full day list
            // and today.
            updateUi(ephemerideLocation);
            // The startup selection goes through the listener like any other. It may start fetches
            // for the months around today, without recentering after them because fromCalendar is
            // false.
            onSelectedDayChangeListener.onSelectedDayChanged(today, false);

            // getArguments() is called here without the null check used above.
            if (getArguments().containsKey("selected_date")) {

                Date selectedDate = (Date) getArguments().getSerializable("selected_date");
                String selDateString = entityDateFormat.format(selectedDate);

                // A requested date is honoured only when it is already in the map; otherwise the
                // fragment stays on today.
                if (ephemeridesMap.containsKey(selDateString)) {

                    // The 200 ms delay queues this after the centering on today posted just above,
                    // so the requested day's selection and centering come last.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Ephemerides eph = ephemeridesMap.get(selDateString);
                            onSelectedDayChangeListener.onSelectedDayChanged(eph, false);

                            scrollItemToCenter(
                                    daysWheelRecyclerView,
                                    wheelLayoutManager,
                                    ephemeridesArrayList.indexOf(eph)
                            );
                        }
                    }, 200);
                }
            }
        } else
            if (getActivity() != null) getActivity().finish();

        // The close button and the back callback below both finish the hosting activity instead of
        // popping this fragment.
        LinearLayout closeButton = view.findViewById(R.id.closeButton);
        // Day taps, next-full-moon taps and next-new-moon taps in the calendar all end in
        // selectEphemerides.
        calendarView.setOnSelectDayListener(this);
        calendarView.setNextFullMoonClickListener(this);
        calendarView.setOnNextNewMoonClickListener(this);

        if (getActivity() != null) {
            // Gestione click bottone "X"
            closeButton.setOnClickListener(v -> getActivity().finish());

            // --- BACK BUTTON ---
            getActivity().getOnBackPressedDispatcher().
                    addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                        @Override
                        public void handleOnBackPressed() {
                            // Bound to the view lifecycle owner, so the callback is removed when
                            // this fragment's view is destroyed.
                            getActivity().finish();
                        }
                    });
        }

        // Gestione click bottone "pianeta ~ sole/luna"
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Forwards the same two values this fragment read from its arguments, so the sun
                // screen shows the same location and meteo data.
                Bundle sunData = new Bundle();
                sunData.putInt("latestLid", latestLid);
                sunData.putSerializable("meteo_info", meteoInfo);

                EphemeridesActivity activity = (EphemeridesActivity) getActivity();

                if (activity != null)
                    activity.startSunFragment(sunData, R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        // Turns wheel movement into selections and, between items, into an interpolated moon
        // picture.
        daysWheelRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                // Consumes exactly one onScrolled call after a programmatic scroll, then normal
                // handling resumes.
                if (ignoreFirstScroll) {

                    ignoreFirstScroll = false;
                    return;
                }

                // Finds the laid-out child whose horizontal center is nearest the wheel's center,
                // by plain pixel distance.
                int recyclerCenter = recyclerView.getWidth() / 2;
                View closestItem = null;
                int minDistance = Integer.MAX_VALUE;

                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                    View child = recyclerView.getChildAt(i);
                    int childCenter = (child.getLeft() + child.getRight()) / 2;
                    int distance = Math.abs(childCenter - recyclerCenter);

                    if (distance < minDistance) {
                        minDistance = distance;
                        closestItem = child;
                    }
                }

                if (closestItem != null) {
                    int closestPos = recyclerView.getChildAdapterPosition(closestItem);

                    // -1 means the child has no adapter position at the moment. Only a change of
                    // centered item selects a new day and re-highlights it in the adapter.
                    if (closestPos != previousCenteredPosition && closestPos != -1) {

                        previousCenteredPosition = closestPos;
                        selectedDay = ephemeridesArrayList.get(closestPos);
                        ephemeridesMoonWheelAdapter.setCenteredPosition(closestPos);
                        onSelectedDayChangeListener.onSelectedDayChanged(selectedDay, false);
                    }

                    // Next, the two children on each side of the wheel center are found:
                    // closestChild on the left or exactly at center, closestChild2 on its right.
                    int index = recyclerView.indexOfChild(closestItem);
                    View closestChild = recyclerView.getChildAt(index);
                    View closestChild2 = recyclerView.getChildAt(index + 1);
                    int closestChildCenter = closestChild.getLeft() + (closestChild.getWidth() / 2);

                    // When the nearest child sits right of center, the pair shifts one child left
                    // so that the center still lies between the two.
                    if (closestChildCenter > recyclerCenter) {
                        index = recyclerView.indexOfChild(closestItem);
                        closestChild = recyclerView.getChildAt(index - 1);
                        closestChild2 = recyclerView.getChildAt(index);
                        closestChildCenter = closestChild.getLeft() + (closestChild.getWidth() / 2);
                    }

                    // The adapter positions of the pair give the two days whose phases are
                    // blended.
                    int realClosestPos = recyclerView.getChildAdapterPosition(closestChild);
                    int closestPos2 = recyclerView.getChildAdapterPosition(closestChild2);

                    Ephemerides closest = ephemeridesArrayList.get(realClosestPos);
                    Ephemerides closest2 = ephemeridesArrayList.get(closestPos2);

                    int closest2ChildCenter = closestChild2.getLeft() + (closestChild2.getWidth() / 2);
                    int distaceBetweenEphs = Math.abs(closest2ChildCenter - closestChildCenter);

                    // A zero spacing would divide by zero, so the picture is then left as the
                    // listener set it.
                    if(distaceBetweenEphs > 0) {

                        // For example, with item centers 400 px apart, the left center at 380 and
                        // the wheel center at 500, the fraction is 120 / 400 = 0.3 of the way
                        // toward the right day.
                        float distRecCenterFromFirstEph =  Math.abs((float)(closestChildCenter - recyclerCenter) / distaceBetweenEphs);
                        // closest2 is passed as e1 and closest as e2, so the result equals the
                        // left day's phase at fraction 0 and the right day's phase at fraction 1.
                        float interpolatedPhase = getInterpolatedPhase(closest2, closest, distRecCenterFromFirstEph);
                        // The float phase is truncated to whole degrees before being mapped to an
                        // image.
                        updateMoonPhaseImage((int)interpolatedPhase);
                    }
                }
            }
        });

        nextFullMoonValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectEphemerides(nextFullMoon);
            }
        });

        nextNewMoonValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectEphemerides(nextNewMoon);
            }
        });

        // Heights can be read only after the first layout, so the shrink-on-scroll setup waits for
        // it.
        moonContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Removing the listener at once makes the initial heights be captured only on the
                // first layout.
                moonContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Altezze iniziali e finali
                final int moonImageInitialHeight = moonPhaseImage.getHeight();
                final int[] moonImageLastHeight = {moonImageInitialHeight};
                // The minimum heights declared for the views are the sizes reached after scrolling
                // the full range.
                final int moonImageFinalHeight = moonPhaseImage.getMinimumHeight();

                final int daysWheelInitialHeight = daysWheelRecyclerView.getHeight();
                final int daysWheelFinalHeight = daysWheelRecyclerView.getMinimumHeight();

                // Distanza in pixel per raggiungere l'altezza finale
                int scrollRange = Dips.asIntPixels(200, getContext());

                final int[] daysWheelLastHeight = {daysWheelInitialHeight};

                scrollView.setOnScrollChangeListener(
                        (NestedScrollView.OnScrollChangeListener)
                                (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {

                            // For example, with a 600 px range, scrollY 150 gives fraction 0.25. A
                            // 300 px image with a 100 px minimum then becomes 300 - 200 × 0.25 =
                            // 250 px. The fraction is clamped, so overscroll never goes past the
                            // two end heights.
                            float fraction = (float) scrollY / scrollRange;
                            fraction = Math.max(0f, Math.min(1f, fraction));

                            int newMoonHeight = (int) (moonImageInitialHeight - (moonImageInitialHeight - moonImageFinalHeight) * fraction);
                            int newDaysHeight = (int) (daysWheelInitialHeight - (daysWheelInitialHeight - daysWheelFinalHeight) * fraction);

                            // Layout params are reassigned only when the integer height actually
                            // changes, which avoids a relayout on every scroll pixel.
                            if (newMoonHeight != moonImageLastHeight[0]) {

                                ViewGroup.LayoutParams moonParams = moonPhaseImage.getLayoutParams();
                                moonParams.height = newMoonHeight;
                                moonPhaseImage.setLayoutParams(moonParams);
                                // Keeps the image's aspect ratio while its height shrinks.
                                moonPhaseImage.setAdjustViewBounds(true);
                                moonImageLastHeight[0] = newMoonHeight;
                            }
                            if (newDaysHeight != daysWheelLastHeight[0]) {

                                ViewGroup.LayoutParams daysParams = daysWheelRecyclerView.getLayoutParams();
                                daysParams.height = newDaysHeight;
                                daysWheelRecyclerView.setLayoutParams(daysParams);
                                daysWheelLastHeight[0] = newDaysHeight;
                            }
                        }
                );
            }
        });


        // Left play runs backward through time: the target is one month before the selected day,
        // reached with RIGHT_SCROLL steps of -100 px.
        leftPlayBtn.setOnClickListener(v -> {

            if (!isPlaying) {

                Calendar cal = Calendar.getInstance();
                // Month navigation in the calendar is disabled while playback runs and enabled
                // again on stop or when the target is reached.
                calendarView.disableNextMonthButton();
                calendarView.disablePrevMonthButton();
                todayBtn.setVisibility(View.GONE);
                leftPLayBtnText.setVisibility(View.GONE);
                leftPlayBtnArrow.setVisibility(View.GONE);
                leftPlayBtnStopText.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the other play button's space, so the layout
                // does not shift while playing.
                rightPlayBtn.setVisibility(View.INVISIBLE);

                try {
                    // Converti selectedDate in Calendar
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    // If the selected day cannot be parsed, playback counts one month from the
                    // current date instead.
                    cal.setTime(sdf.parse(selectedDay.getDay()));
                } catch (ParseException e) {
                    cal.setTime(new Date());
                }

                // Calendar is lenient by default, so subtracting from January (month 0) rolls over
                // to December of the previous year.
                cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 1);
                Date newDate = cal.getTime();

                startGradualScrollUntilTargetDate(daysWheelRecyclerView, 200, newDate, RIGHT_SCROLL);

            } else {

                // A second click while playing stops playback early and restores this button's
                // label and arrow and the other button.
                leftPLayBtnText.setVisibility(View.VISIBLE);
                leftPlayBtnArrow.setVisibility(View.VISIBLE);
                leftPlayBtnStopText.setVisibility(View.GONE);
                calendarView.enableNextMonthButton();
                calendarView.enablePrevMonthButton();
                rightPlayBtn.setVisibility(View.VISIBLE);
                stopGradualScroll();
            }
        });

        rightPlayBtn.setOnClickListener(v -> {

            if (!isPlaying) {

                Calendar cal = Calendar.getInstance();
                todayBtn.setVisibility(View.GONE);
                calendarView.disableNextMonthButton();
                calendarView.disablePrevMonthButton();
                rightPlayBtnText.setVisibility(View.GONE);
                rightPlayBtnArrow.setVisibility(View.GONE);
                rightPlayBtnStopText.setVisibility(View.VISIBLE);
                leftPlayBtn.setVisibility(View.INVISIBLE);

                try {
                    // Converti selectedDate in Calendar
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    cal.setTime(sdf.parse(selectedDay.getDay()));
                } catch (ParseException e) {
                    cal.setTime(new Date());
                }

                // Aggiungi 1 mese
                cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);

                Date newDate = cal.getTime();

                // LEFT_SCROLL steps +100 px toward later days until the centered day is on or
                // after the date one month ahead.
                startGradualScrollUntilTargetDate(daysWheelRecyclerView, 200, newDate, LEFT_SCROLL);

            } else {

                rightPlayBtnText.setVisibility(View.VISIBLE);
                rightPlayBtnArrow.setVisibility(View.VISIBLE);
                rightPlayBtnStopText.setVisibility(View.GONE);
                calendarView.enablePrevMonthButton();
                calendarView.enableNextMonthButton();
                leftPlayBtn.setVisibility(View.VISIBLE);
                stopGradualScroll();
            }
        });

        // Selects today and centers it, provided today was loaded.
        todayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToToday();
            }
        });
    }

    /**
     * Fetches ephemerides for a range of days and adds them to the days wheel.
     * @param startLid Location ID.
     * @param startDate Start date for the fetch.
     * @param endDate Requested number of days.
     * @param goPrevMonth true if the fetched days go before the current ones, false if they go after.
     * @param fromCalendar true if the selected day has to be centered again after the fetch.
     * @param updateOnFinish Callback runnable to execute on completion.
     */
    private void fetchEphemeridesSequential(
            int startLid,
            Date startDate,
            int endDate,
            boolean goPrevMonth,
            boolean fromCalendar,
            Runnable updateOnFinish
    ) {

        // The request covers endDate consecutive days starting at startDate for location startLid.
        // This fragment changes only after the callback answers.
        WeatherApiManager.getInstance().getEphemerides(getContext(), startLid, startDate, endDate, new ApiCallback<EphemerideLocation>() {
            @Override
            public void failure(String message) {
                // Only the loader is hidden here; the calendar month buttons disabled by
                // loadMoreEphemerides are not re-enabled by this callback.
                loader.setVisibility(View.GONE);
            }

            @Override
            public void success(EphemerideLocation data) {

                // A null result is handled as a failure, so nothing is merged and the loader is
                // hidden.
                if (data == null) {
                    failure(null);
                    return;
                }

                // The location model is replaced by the last fetched block.
                ephemerideLocation = data;

                // Days are merged into the map by their "yyyy-MM-dd" key, so a day fetched twice
                // is replaced by the newer object.
                for (Ephemerides new_e : data.getEphemerides())
                    ephemeridesMap.put(new_e.getDay(), new_e);

                // When every fetched day is already in the list, nothing is inserted, for example
                // when the same month was requested twice.
                if (!ephemeridesArrayList.containsAll(data.getEphemerides())) {

                    if (!goPrevMonth) {

                        // Appended days keep chronological order after the current last day.
                        ephemeridesArrayList.addAll(data.getEphemerides());
                        // After a calendar-driven fetch the whole list is refreshed before
                        // recentering; otherwise only the new block is reported. For example, 30
                        // days appended to 62 are reported as positions 62 to 91.
                        if (fromCalendar)
                            ephemeridesMoonWheelAdapter.notifyDataSetChanged();
                        else
                            ephemeridesMoonWheelAdapter.notifyItemRangeInserted(
                                    ephemeridesArrayList.size() - data.getEphemerides().size(),
                                    data.getEphemerides().size()
                            );
                    }
                    else {

                        // Prepending shifts every existing position by the fetched count. For
                        // example, 31 new days move former index 10 to 41.
                        ephemeridesArrayList.addAll(0, data.getEphemerides());
                        if (fromCalendar)
                            ephemeridesMoonWheelAdapter.notifyDataSetChanged();
                        else
                            ephemeridesMoonWheelAdapter.notifyItemRangeInserted(0, data.getEphemerides().size());
                    }
                }

                // If opened from calendar day click
                if (fromCalendar) {

                    // Recenters on the day the listener just set, using its index after the
                    // insertion.
                    ephemeridesMoonWheelAdapter.setCenteredPosition(
                            ephemeridesArrayList.indexOf(selectedDay)
                    );

                    scrollItemToCenter(
                            daysWheelRecyclerView,
                            wheelLayoutManager,
                            ephemeridesArrayList.indexOf(selectedDay)
                    );
                }

                // Full moon information is recomputed over the whole enlarged list through
                // MoonUtils.setFullMoon.
                MoonUtils.setFullMoon(ephemeridesArrayList);

                // Month navigation is re-enabled only after a successful merge.
                calendarView.enableNextMonthButton();
                calendarView.enablePrevMonthButton();
            }

            @Override
            public void onComplete() {

                // Runs the completion action given by the caller; loadMoreEphemerides passes
                // setNextNewMoon so that next new moons cover the new days.
                updateOnFinish.run();
            }
        });
    }

    /** Binds all UI components to their respective class variables. */
    private void findViews(@NonNull View view) {

        locationTitleTv = view.findViewById(R.id.locationTitleTv);
        locationDateTv = view.findViewById(R.id.locationDateTv);
        moonPhaseTitleTv = view.findViewById(R.id.moonPhaseTitle);
        loader = view.findViewById(R.id.loader);
        dataContainer = view.findViewById(R.id.datasetContainer);
        moonContainer = view.findViewById(R.id.moonContainer);
        calendarView = view.findViewById(R.id.calendarView);
        calendarTitle = view.findViewById(R.id.calendarTitle);

        lightValue = view.findViewById(R.id.lightValue);
        riseValue = view.findViewById(R.id.riseValue);
        setValue = view.findViewById(R.id.setValue);

        // This view shows the day count to the next full moon. Its click handler selects that day.
        nextFullMoonValue = view.findViewById(R.id.nextFullMoonDaysDifferenceValue);
        nextNewMoonValue = view.findViewById(R.id.nextNewMoonDayValue);

        moonPhaseImage = view.findViewById(R.id.moonPhaseImage);
        daysWheelRecyclerView = view.findViewById(R.id.daysWheelRV);
        wheelContainer = view.findViewById(R.id.wheelContainer);

        leftPlayBtn = view.findViewById(R.id.leftPlayBtn);
        rightPlayBtn = view.findViewById(R.id.rightPlayBtn);
        scrollView = view.findViewById(R.id.scrollView);
        switchButton = view.findViewById(R.id.switchButton);

        leftPLayBtnText = view.findViewById(R.id.leftPlayBtnText);
        leftPlayBtnArrow = view.findViewById(R.id.leftPlayBtnArrow);
        rightPlayBtnText = view.findViewById(R.id.rightPlayBtnText);
        rightPlayBtnStopText = view.findViewById(R.id.rightPlayBtnTextStop);
        rightPlayBtnArrow = view.findViewById(R.id.rightPlayBtnArrow);
        leftPlayBtnStopText = view.findViewById(R.id.leftPlayBtnTextStop);
        todayBtn = view.findViewById(R.id.todayBtn);
        moonFrame = view.findViewById(R.id.moonFrame);
        nextFullMoonLabel = view.findViewById(R.id.nextFullMoonDaysDifferenceLabel);
    }

    /**
     * Converts raw string dates from the meteo source into standardized entity strings for consistent map lookups.
     * @param meteoInfo The raw Meteo info data model instance.
     */
    private void formatMeteoInfoLocalDate(@NonNull Meteo meteoInfo) {

        try {
            // The meteo date has the form "dd/MM/yyyy HH:mm". The format and parse round-trip
            // through "yyyy-MM-dd" drops the time part, so localDate is midnight of that day.
            Date date = fromMeteoInfoDateFormat.parse(meteoInfo.getLocalDate());
            if (date != null) {
                localDateString = entityDateFormat.format(date);
                localDate = entityDateFormat.parse(localDateString);
            }
        }
        catch (ParseException e) {
            // On a parse failure only the string is reset; localDate keeps whatever value it had.
            localDateString = "";
        }
    }

    /**
     * Returns whole days from start to end: negative when end comes first, -1 when either string
     * does not parse.
     */
    private long getDaysBetween(@NonNull String start, @NonNull String end) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date dateStart = sdf.parse(start);
            Date dateEnd = sdf.parse(end);

            // TimeUnit.toDays truncates toward zero, so any span shorter than 24 hours counts as 0
            // days.
            long diffInMillis = dateEnd.getTime() - dateStart.getTime();

            // Calcola la differenza in giorni
            return TimeUnit.MILLISECONDS.toDays(diffInMillis);

        } catch (ParseException e) {
            // Callers get -1 for unparseable input, which setNextNewMoon treats as a span shorter
            // than 15 days.
            return -1; // Valore di errore
        }
    }

    /**
     * Blends from e2's phase at f = 0 to e1's phase at f = 1, moving down from e2 by the forward
     * circular difference between the two phases.
     */
    private static float getInterpolatedPhase(Ephemerides e1, Ephemerides e2, float f) {

        // calcolo differenza circolare tra phase2 e phase1
        float delta = e2.getMoonPhase() - e1.getMoonPhase();
        // Wraps the difference into 0–360. For example, e1 = 350 and e2 = 10 give -340, then 20.
        if (delta < 0) delta += 360f;

        // interpolazione temporale + verso circolare
        float interpDelta = delta * f;
        // Continuing the example, with f = 0.5 the result is 10 - 10 = 0. A negative result is
        // wrapped back into range.
        float interpolated = e2.getMoonPhase() - interpDelta;
        if (interpolated < 0) interpolated += 360f;

        return interpolated;
    }

    /**
     * Nothing happens when today is null. If today is not in the list, scrollItemToCenter returns
     * on index -1 after the listener has already run.
     */
    private void goToToday() {

        if (today != null) {

            onSelectedDayChangeListener.onSelectedDayChanged(today, false);
            scrollItemToCenter(daysWheelRecyclerView, wheelLayoutManager, ephemeridesArrayList.indexOf(today));
        }
    }

    /** Reapplies the maximum width of the scroll view and of the moon frame. */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {

        // Maximum widths are reapplied after a configuration change, for example a rotation,
        // because the available screen width can change.
        super.onConfigurationChanged(newConfig);

        if (getContext() != null) {

            Dips.setMaxViewWidth(getContext(), scrollView);
            Dips.setMaxViewWidth(getContext(), moonFrame);
        }
    }

    /** Checks if the following month exists in the current ephemeride dataset. */
    private boolean isNextMonthPresent(@NonNull Map<String, Ephemerides> ephemeridesMap,
                                       @NonNull String selectedDay) {

        // Calendar.add clamps to the target month's length, so from the 31st of a month followed
        // by a 30-day month the lookup uses the 30th.
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = entityDateFormat.parse(selectedDay);
            Objects.requireNonNull(date);
            calendar.setTime(date);
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
            calendar.add(Calendar.MONTH, 1);
            date = calendar.getTime();
            String day = entityDateFormat.format(date);

            // Only the presence of that single day counts as the month being loaded.
            return ephemeridesMap.containsKey(day);
        } catch (ParseException e) {
            // An unparseable day counts as absent.
            return false;
        }
    }

    /** Checks if the previous month exists in the current ephemeride dataset. */
    private boolean isPreviousMonthPresent(@NonNull Map<String, Ephemerides> ephemeridesMap,
                                           @NonNull String selectedDay) {

        // Same check one month back; for example, from the 31st of a month that follows a 30-day
        // month it looks up the 30th.
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = entityDateFormat.parse(selectedDay);
            Objects.requireNonNull(date);
            calendar.setTime(date);
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
            calendar.add(Calendar.MONTH, -1);
            date = calendar.getTime();
            String day = entityDateFormat.format(date);

            return ephemeridesMap.containsKey(day);

        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Fetches the month after ("LEFT") or before ("RIGHT") the given date, then recomputes the next new moons.
     */
    private void loadMoreEphemerides(int lid, Date date, String direction, boolean fromCalendar) {

        // Set so that the wheel movement caused by inserting or recentering is not taken as a user
        // pick.
        ignoreFirstScroll = true;
        // Month navigation stays disabled until a successful response re-enables it.
        calendarView.disablePrevMonthButton();
        calendarView.disableNextMonthButton();

        if (direction.equals("LEFT")) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Adding the month before setting day 1 keeps the result in the following month even
            // from a 31st, because add clamps the day first.
            calendar.add(Calendar.MONTH, 1);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // The day count is that month's real length, such as 28, 29, 30 or 31, so exactly one
            // calendar month is requested.
            fetchEphemeridesSequential(lid, calendar.getTime(), calendar.getActualMaximum(Calendar.DAY_OF_MONTH),
                    false, fromCalendar, () -> setNextNewMoon());
            // The direction strings are compared exactly; any other value fetches nothing but
            // still leaves the month buttons disabled.
            return;
        }

        if (direction.equals("RIGHT")) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // The same steps one month back give the first day of the preceding month.
            calendar.add(Calendar.MONTH, -1);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // goPrevMonth true makes the fetched days be inserted at the start of the list.
            fetchEphemeridesSequential(lid, calendar.getTime(), calendar.getActualMaximum(Calendar.DAY_OF_MONTH),
                    true, fromCalendar, () -> setNextNewMoon());
        }
    }

    /** Smoothly centers a specific item in the horizontal scrolling days wheel. */
    private void scrollItemToCenter(@NonNull RecyclerView recyclerView,
                                    LinearLayoutManager layoutManager,
                                    int position) {

        // -1 from indexOf means the day is not loaded, so nothing scrolls.
        if (position == RecyclerView.NO_POSITION) return;

        // The flag is set both now and inside the posted runnable, because a scroll may occur
        // between the two.
        ignoreFirstScroll = true;

        recyclerView.post(() -> {

            ignoreFirstScroll = true;

            // The item's view exists only once it is laid out. Before that, the pixel offset to
            // the center cannot be measured.
            View view = layoutManager.findViewByPosition(position);

            if (view == null) {

                // Brings the item into the laid-out range, then retries on a later frame when its
                // view should exist.
                layoutManager.scrollToPosition(position);

                recyclerView.post(() ->
                        scrollItemToCenter(recyclerView, layoutManager, position)
                );
                return;
            }

            // For example, an item centered at 540 px in a 1000 px wide wheel gives dx = 540 - 500
            // = 40, scrolling 40 px so the item's center meets the wheel's.
            int itemCenter = view.getLeft() + view.getWidth() / 2;
            int recyclerCenter = recyclerView.getWidth() / 2;
            int dx = itemCenter - recyclerCenter;

            if (dx != 0)
                recyclerView.scrollBy(dx, 0);
        });
    }

    /**
     * Programmatically selects a day and updates all UI elements and the calendar view.
     * @param eph The Ephemerides object for the date to select.
     */
    private void selectEphemerides(Ephemerides eph) {

        // With fromCalendar true, a pending month fetch recenters by itself, so centering here
        // happens only when the listener reports nothing pending.
        if(onSelectedDayChangeListener.onSelectedDayChanged(eph, true)) {

            // Centers on selectedDay, which the listener has just set to eph.
            scrollItemToCenter(daysWheelRecyclerView, wheelLayoutManager, ephemeridesArrayList.indexOf(selectedDay));
        }
    }

    /** Maps the moon phase type to the corresponding localized string resource. */
    private void setMoonPhaseTitle(@NonNull Ephemerides ephemeride) {

        // Show the day moon phase type (example. FIRST_QUARTER)
        if (ephemeride.getMoonPhaseType() == MoonPhasesEnum.NEW_MOON) {
            moonPhaseTitleTv.setText(R.string.new_moon);
        }
        else if (ephemeride.getMoonPhaseType() == MoonPhasesEnum.GROWING_MOON) {
            moonPhaseTitleTv.setText(R.string.growing_moon);
        }
        else if (ephemeride.getMoonPhaseType() == MoonPhasesEnum.GROWING_GIBBOUS) {
            moonPhaseTitleTv.setText(R.string.crescent_gibbous_moon);
        }
        else if (ephemeride.getMoonPhaseType() == MoonPhasesEnum.FULL_MOON) {
            // A full moon flagged as both super and micro shows the super-moon title, since that
            // check comes first.
            if (ephemeride.isSuperMoon()) {
                moonPhaseTitleTv.setText(R.string.super_moon);
            }
            else if (ephemeride.isMicroMoon()) {
                moonPhaseTitleTv.setText(R.string.micro_moon);
            }
            else {
                moonPhaseTitleTv.setText(R.string.full_moon);
            }
        }
        else if (ephemeride.getMoonPhaseType() == MoonPhasesEnum.FIRST_QUARTER) {
            moonPhaseTitleTv.setText(R.string.first_quarter_moon);
        }
        else if (ephemeride.getMoonPhaseType() == MoonPhasesEnum.LAST_QUARTER) {
            moonPhaseTitleTv.setText(R.string.last_quarter_moon);
        }
        else if (ephemeride.getMoonPhaseType() == MoonPhasesEnum.WANING_MOON) {
            moonPhaseTitleTv.setText(R.string.waning_moon);
        }
        else if (ephemeride.getMoonPhaseType() == MoonPhasesEnum.WANING_GIBBOUS) {
            // Any other phase type, or a null one, leaves the previous title text in place.
            moonPhaseTitleTv.setText(R.string.waning_gibbous_moon);
        }
    }

    /** Timeline analysis to identify and set the next New Moon event for each day. */
    private void setNextNewMoon() {

        // Quadratic scan: for each day it walks forward to the first qualifying new moon, so its
        // cost grows with the square of the loaded day count.
        for (int i = 0; i < ephemeridesArrayList.size(); i++) {

            Ephemerides eph = ephemeridesArrayList.get(i);
            String nextNewMoonDay = null;

            // The scan starts at the day itself, so a non-new-moon day can never pick an earlier
            // entry.
            for (int j = i; j < ephemeridesArrayList.size(); j++) {

                Ephemerides e = ephemeridesArrayList.get(j);

                if (e.getMoonPhaseType().equals(MoonPhasesEnum.NEW_MOON)) {

                    // A new-moon day skips itself (0 days) and any new-moon-typed day less than 15
                    // days ahead. For example, with new moons at list days 10 and 39, day 5 gets
                    // day 10 and day 10 gets day 39.
                    if (getDaysBetween(eph.getDay(),e.getDay()) >= 15 ||
                            eph.getMoonPhaseType() != MoonPhasesEnum.NEW_MOON) {

                        nextNewMoonDay = e.getDay();
                        break;
                    }
                }
            }
            // Null when no qualifying new moon is loaded after the day. updateSelectedDayUi then
            // leaves the next-new-moon text unchanged.
            eph.setNextNewMoon(nextNewMoonDay);
        }
    }

    /**
     * Starts an automatic animated scroll cycle moving left or right through the months.
     * @param recyclerView The wheel recycler view container.
     * @param delayMillis Delay between individual scroll steps.
     * @param targetDate The ending date where animation should stop.
     * @param orientation Direction constant (LEFT_SCROLL or RIGHT_SCROLL).
     */
    private void startGradualScrollUntilTargetDate (@NonNull RecyclerView recyclerView,
                                                    long delayMillis,
                                                    Date targetDate,
                                                    @NonNull String orientation) {

        // A second start while playing is ignored, so only one step chain runs at a time.
        if (isPlaying) return;

        isPlaying = true;
        this.targetDate = targetDate;

        // This is the same manager as wheelLayoutManager, read back from the wheel.
        LinearLayoutManager layoutManager = (LinearLayoutManager) daysWheelRecyclerView.getLayoutManager();

        Runnable scrollRunnable = new Runnable() {

            @Override
            public void run() {

                // Clearing isPlaying ends the chain at its next step without touching the handler.
                if (isPlaying) {

                    int firstVisible = layoutManager.findFirstVisibleItemPosition();
                    int lastVisible = layoutManager.findLastVisibleItemPosition();
                    // The middle of the visible range stands in for the centered day; for example,
                    // first 10 and last 16 give 13.
                    int centerPosition = firstVisible + (lastVisible - firstVisible) / 2;

                    // -1 appears when nothing is laid out, and then the step is retried after the
                    // delay without scrolling.
                    if (centerPosition < 0 || centerPosition >= ephemeridesArrayList.size()) {

                        handler.postDelayed(this, delayMillis);
                        return;
                    }

                    Ephemerides centeredEph = ephemeridesArrayList.get(centerPosition);

                    if (orientation.equals(LEFT_SCROLL)) {

                        if (centeredEph != null) {
                            try {

                                Date centeredDate = entityDateFormat.parse(centeredEph.getDay());
                                // Forward playback stops once the centered day is on or after the
                                // target, and the play buttons are restored.
                                if (centeredDate != null && !centeredDate.before(targetDate)) {

                                    isPlaying = false;
                                    todayBtn.setVisibility(View.VISIBLE);
                                    leftPlayBtn.setVisibility(View.VISIBLE);
                                    leftPLayBtnText.setVisibility(View.VISIBLE);
                                    leftPlayBtnArrow.setVisibility(View.VISIBLE);
                                    rightPlayBtn.setVisibility(View.VISIBLE);
                                    rightPlayBtnText.setVisibility(View.VISIBLE);
                                    rightPlayBtnArrow.setVisibility(View.VISIBLE);

                                    leftPlayBtnStopText.setVisibility(View.GONE);
                                    rightPlayBtnStopText.setVisibility(View.GONE);
                                    calendarView.enableNextMonthButton();
                                    calendarView.enablePrevMonthButton();

                                    return;
                                }
                            }
                            catch (ParseException e) {}
                         }

                        // Each step moves 100 px forward. Later months appear because the
                        // resulting scroll selections make the listener fetch them.
                        recyclerView.smoothScrollBy(100, 0);
                        handler.postDelayed(this, delayMillis);

                    }
                    else if (orientation.equals(RIGHT_SCROLL)) {

                        if (centeredEph != null) {
                            try {

                                Date centeredDate = entityDateFormat.parse(centeredEph.getDay());
                                // Backward playback stops once the centered day is on or before
                                // the target.
                                if (centeredDate != null && !centeredDate.after(targetDate)) {

                                    isPlaying = false;
                                    todayBtn.setVisibility(View.VISIBLE);
                                    leftPlayBtn.setVisibility(View.VISIBLE);
                                    leftPLayBtnText.setVisibility(View.VISIBLE);
                                    leftPlayBtnArrow.setVisibility(View.VISIBLE);
                                    rightPlayBtn.setVisibility(View.VISIBLE);
                                    rightPlayBtnText.setVisibility(View.VISIBLE);
                                    rightPlayBtnArrow.setVisibility(View.VISIBLE);

                                    leftPlayBtnStopText.setVisibility(View.GONE);
                                    rightPlayBtnStopText.setVisibility(View.GONE);
                                    calendarView.enableNextMonthButton();
                                    calendarView.enablePrevMonthButton();

                                    return;
                                }
                            }
                            catch (ParseException e) {}
                        }

                        // Each step moves 100 px backward, toward earlier days.
                        recyclerView.smoothScrollBy(-100, 0);
                        handler.postDelayed(this, delayMillis);
                    }
                }
            }
        };
        // The first step runs synchronously; each later step is posted delayMillis after the
        // previous one.
        scrollRunnable.run();
    }

    /** Halts the active automatic scroll cycle and restores interactive UI components. */
    private void stopGradualScroll () {

        // Clears the flag and the pending steps, but restores only the today button and the month
        // buttons; the play buttons are restored by the click handler before this call.
        isPlaying = false;
        todayBtn.setVisibility(View.VISIBLE);
        // A null token removes every pending runnable on this handler, including the delayed
        // startup selection if it has not run yet.
        handler.removeCallbacksAndMessages(null);
        calendarView.enablePrevMonthButton();
        calendarView.enableNextMonthButton();
    }

    /** Maps the moon angle to an image index and loads the matching asset. */
    private void updateMoonPhaseImage(int angle) {

        // Mappa il degree della moon phase nel range 0 - 275
        int maxVal = 275;
        // Maps 0–360 degrees down onto 275–0 with integer division. For example, 180 gives 275 -
        // 49500 / 360 = 275 - 137 = 138, so the file "moon_phase_138.png" is loaded.
        int mappedIndex = maxVal - ((angle * maxVal) / 360);

        FileUtils.loadImageFromAssets(requireContext(), moonPhaseImage, "images/fasi_lunari", "moon_phase_" + mappedIndex + ".png");
    }

    /** Refreshes all text views and paths based on the currently focused Ephemerides instance. */
    private void updateSelectedDayUi () {

        // The selected day must be set before this runs; every field below reads selectedDay.
        setMoonPhaseTitle(selectedDay);

        // Illuminated percentage
        int mp = Math.round(selectedDay.getIlluminatedPercentage());

        // The percentage is rounded to an int before being put into the string resource.
        lightValue.setText(getResources().getString(R.string.illuminated_percentage,mp));
        try {

            // Rise time is read as "HH:mm:ss" and shown as "HH:mm". A missing or unparseable
            // value, which throws here, shows "-".
            Date d = hoursMinutesAndSecondsDateFormat.parse(selectedDay.getMoonRise());
            if(d != null) {

                String data = hoursAndMinutesDateFormat.format(d);
                riseValue.setText(data);
            }
            else riseValue.setText("-");
        }
        catch (Exception e) {

            riseValue.setText("-");
        }

        try {

            // Set time uses the same parse and fallback to "-" as the rise time.
            Date d = hoursMinutesAndSecondsDateFormat.parse(selectedDay.getMoonSet());
            if(d != null) {

                String data = hoursAndMinutesDateFormat.format(d);
                setValue.setText(data);
            }
            else setValue.setText("-");
        }
        catch (Exception e) {

            setValue.setText("-");
        }

        // Highlights the selected day in the month calendar.
        calendarView.setSelectedDay(selectedDay);

        ephemeridesArrayList.indexOf(selectedDay);

        // Next New Moon
        if (selectedDay.getNextNewMoon() != null) {

            String nextNewMoon = selectedDay.getNextNewMoon();
            // The map lookup returns null when that day is not loaded, and a later click on the
            // new-moon value then passes null on.
            this.nextNewMoon = ephemeridesMap.get(nextNewMoon);
            try {
                // Converti in Date e formatta con il formatter per l’output
                Date date = entityDateFormat.parse(nextNewMoon);
                String newMoontext = dayNumberMonthLiteralDateFormat.format(date);
                nextNewMoonValue.setText(newMoontext);
                // The calendar gets the same next-new-moon entry from the map, null if it is not
                // loaded.
                calendarView.setNextNewMoon(ephemeridesMap.get(selectedDay.getNextNewMoon()));
            }
            catch (Exception e) {}
        }
        // Next Full Moon
        if (selectedDay.getNextFullMoon() != null) {

            // The full-moon object is read from the map and is used below without a null check.
            nextFullMoon = ephemeridesMap.get(selectedDay.getNextFullMoon());
            // The day count in the text comes from MoonUtils.getDayToNextFullMoon for the selected
            // day.
            nextFullMoonValue.setText(getResources().
                    getString(R.string.next_full_moon_value_table,
                            MoonUtils.getDayToNextFullMoon(selectedDay)));

            // The bold label is rebuilt on every refresh, because setText resets the text and the
            // super or micro suffix is then appended at most once.
            String labelText = getString(R.string.next_full_moon_label);
            SpannableString spannableText = new SpannableString(labelText);
            spannableText.setSpan(new StyleSpan(Typeface.BOLD), 0, labelText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            nextFullMoonLabel.setText(spannableText);

            if (nextFullMoon.isSuperMoon()) {
                nextFullMoonLabel.append(" (" + getString(R.string.super_moon) + ")");
            }
            else if (nextFullMoon.isMicroMoon()) {
                nextFullMoonLabel.append(" (" + getString(R.string.micro_moon) + ")");
            }

            Ephemerides nextFullMoonEph = ephemeridesMap.get(selectedDay.getNextFullMoon());
            // Throws if the next full moon day is missing from the map, instead of handing null to
            // the calendar.
            Objects.requireNonNull(nextFullMoonEph);
            calendarView.setNextFullMoon(nextFullMoonEph);
        }
    }

    /** Handles the layout appearance after loading the ephemerides. */
    private void updateUi(EphemerideLocation ephemerideLocation) {

        dataContainer.setVisibility(View.VISIBLE);
        calendarTitle.setVisibility(View.VISIBLE);
        moonContainer.setVisibility(View.VISIBLE);
        calendarTitle.setVisibility(View.VISIBLE);
        calendarView.setVisibility(View.VISIBLE);
        wheelContainer.setVisibility(View.VISIBLE);

        // The place name is kept as it was when no location model is available.
        if (ephemerideLocation != null)
            locationTitleTv.setText(ephemerideLocation.getPlaceName());

        // Today is passed before the day list, so the calendar can mark it when it receives the
        // days.
        calendarView.setToday(today);

        // The calendar receives this fragment's own list instance, which grows as later fetches
        // add days to it.
        calendarView.setEphemerides(ephemeridesArrayList);

        loader.setVisibility(View.GONE);
    }

    /** Forwards click events from the month calendar view directly to update target states. */
    @Override
    public void onSelectDay(Ephemerides eph) {

        // Forward day click from the month calendar view to the other UI components
        selectEphemerides(eph);
    }

    /** Triggers parent selection mapping actions from next full moon prediction listeners. */
    @Override
    public void onNextFullMoonClick(Ephemerides eph) {

        // Forward next full moon click from the month calendar view to the other UI components
        selectEphemerides(eph);
    }

    /** Triggers parent selection mapping actions from next new moon prediction listeners. */
    @Override
    public void onNextNewMoonClick(Ephemerides eph) {

        // Forward next new moon click from the month calendar view to the other UI components
        selectEphemerides(eph);
    }

    /**
     * Selection callback used by every input path. Its boolean result tells the caller whether to
     * center the wheel on the chosen day itself.
     */
    public interface OnSelectedDayChangeListener {

        /**
         * fromCalendar asks the pending month fetch, if one is started, to rebuild the wheel and
         * recenter on the selected day after inserting it.
         */
        boolean onSelectedDayChanged(Ephemerides eph, boolean fromCalendar);
    }

    /** Assigns a callback listener for propagation when a user selects a day parameter. */
    public void setOnSelectedDayChangeListener(OnSelectedDayChangeListener listener) {

        this.onSelectedDayChangeListener = listener;
    }

    /** Ends any running playback and drops pending steps before the view goes away. */
    @Override
    public void onDestroyView() {

        // Playback is stopped before the view goes away, so no posted step touches views of a
        // destroyed layout.
        isPlaying = false;
        // This also cancels the delayed startup selection if it has not run yet.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /** Applies the maximum view widths and attaches and restarts the rect ad view. */
    @Override
    public void onResume() {

        super.onResume();

        if (getContext() != null) {

            // Widths are applied on every resume as well as on configuration changes.
            Dips.setMaxViewWidth(getContext(), scrollView);
            Dips.setMaxViewWidth(getContext(), moonFrame);
        }

        // One rect ad view held by FragmentsManager is moved into this screen each time it
        // resumes.
        if (FragmentsManager.getInstance().getRectAdView() != null) {

            ViewParent parent = FragmentsManager.getInstance().getRectAdView().getParent();
            // A View can have only one parent, so the ad view is detached from wherever it was
            // before it is added here.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(FragmentsManager.getInstance().getRectAdView());
            }

            // getView() is non-null here because onResume runs while the fragment's view exists.
            ViewGroup adContainer = getView().findViewById(R.id.adContainer);
            // Aggiungi il nuovo adView solo se adContainer è vuoto
            if (adContainer != null && adContainer.getChildCount() == 0) {
                // The ad view is added only when the container is empty, so resuming again does
                // not stack copies.
                adContainer.addView(FragmentsManager.getInstance().getRectAdView());
            }

            // The ad view's timer is started on every resume in which the ad view exists.
            FragmentsManager.getInstance().getRectAdView().startTimer();
        }
    }
}

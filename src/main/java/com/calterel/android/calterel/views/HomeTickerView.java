/*
 * Shows a one-line ticker on the home screen that scrolls items from a news request and a
 * weather-alert request, one item at a time. The static factory inflates the layout, stores the
 * location id, parent and listener, then starts loading. When the ticker is enabled, news is
 * fetched first if its switch is on, and the alert request follows on every news outcome. fillUI
 * runs from the alert callback's onComplete. It fills the item list from a single source, adds the
 * view to its parent and starts a loop of animate, advance, wait and repeat. Attaching and
 * detaching restart or stop that loop, and the listener hears about visibility, loaded news and
 * clicks.
 */
package com.calterel.android.calterel.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.manager.retrofit.ApiCallback;
import com.calterel.android.calterel.manager.retrofit.WeatherApiManager;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.model.MeteoNews;
import com.calterel.android.calterel.model.MeteoNewsCategory;
import com.calterel.android.calterel.model.weather.WeatherAlert;
import com.calterel.android.calterel.utils.VariantUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeTickerView extends LinearLayout {
    private TextView typeLabel;
    private TextView textLabel;

    /**
     * Keys in the default SharedPreferences. Each is read with a default of true, so a missing key
     * counts as enabled.
     */
    public static final String TICKER_PREF_ENABLED = "home_ticker_enabled";
    public static final String TICKER_PREF_NEWS_ENABLED = "home_ticker_news_enabled";
    public static final String TICKER_PREF_ALERT_ENABLED = "home_ticker_alert_enabled";
    public static final String TICKER_PREF_DISTRESS_ENABLED = "home_ticker_distress_enabled";

    private HomeTickerViewListener listener;
    private ViewGroup parent;

    private int lid;
    private Meteo meteoInfo;

    /**
     * Alerts go in the first list and distress items in the second, split by isAlert. Both lists
     * are set to null when the alert request fails.
     */
    private ArrayList<WeatherAlert> weatherAlerts;
    private ArrayList<WeatherAlert> weatherDistress;
    /**
     * When non-null, this outranks every other source in fillUI and fills the location warning
     * text.
     */
    private String currentLocationDBName = null;

    private List<MeteoNews> meteoNewsList;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean isNewsOpened = false;

    /**
     * Rebuilt by each fillUI. currentTickerIndex points at the item now scrolling and wraps to 0
     * after the last one.
     */
    private List<TickerData> tickerData;
    private int currentTickerIndex = 0;
    private final Handler tickerHandler = new Handler();
    /**
     * Holds the most recent animator so that detaching can cancel it. Being non-null also tells
     * onAttachedToWindow that the loop has started.
     */
    private ValueAnimator tickerAnimator;

    /**
     * Inflated with attachToRoot false, so the view joins parent only later in fillUI, and only if
     * it has something to show. The fields must be set before loadView, because the callbacks read
     * lid, listener and parent.
     */
    public static HomeTickerView inflateAndLoad(Context context, ViewGroup parent, int lid, Meteo meteoInfo,
                                                HomeTickerViewListener listener) {
        HomeTickerView tickerView = (HomeTickerView) LayoutInflater.from(context).inflate(R.layout.home_ticker_view, parent, false);
        tickerView.parent = parent;
        tickerView.lid = lid;
        tickerView.meteoInfo = meteoInfo;
        tickerView.listener = listener;
        tickerView.loadView();
        return tickerView;
    }

    public HomeTickerView(Context context) {
        super(context);
    }

    public HomeTickerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeTickerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void loadView() {
        // The light variant makes no requests at all: it hides the view and reports false at once.
        if (VariantUtils.isLightVersion()) {
            setVisibility(GONE);
            if (listener != null) {
                listener.onTickerLoaded(false);
            }
        } else {
            boolean isEnabled = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(TICKER_PREF_ENABLED,
                                true);
            if (isEnabled) {
                boolean isNewsEnabled = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getBoolean(TICKER_PREF_NEWS_ENABLED, true);
                if (isNewsEnabled) {
                    // The news path ends by calling loadWeatherAlert from each of its callbacks,
                    // so alerts always load after news.
                    loadListNews();
                } else {
                    loadWeatherAlert();
                }
            } else {
                setVisibility(GONE);
                if (listener != null) {
                    listener.onTickerLoaded(false);
                }
            }
        }
    }

    private void loadListNews() {
        WSManager wsManager = new WSManager(getContext(), new WSManager.WSManagerListener() {
            @Override
            public void onWSConnectionError() {
                // Network failures still go on to alerts, so the ticker can show alerts even
                // without news.
                loadWeatherAlert();
            }

            @Override
            public void onWSError(Exception e) {
                loadWeatherAlert();
            }

            @Override
            public void onWSResponse(Object wsResult) {
                try {
                    // A result of the wrong type throws here and is swallowed by the catch below.
                    // The category with id "0" is picked, and if several match, the last one wins.
                    ArrayList<MeteoNewsCategory> categoryList = (ArrayList<MeteoNewsCategory>) wsResult;
                    MeteoNewsCategory category = null;
                    if(categoryList != null) {
                        for(int k = 0; k < categoryList.size(); k++) {
                            MeteoNewsCategory categoryItem = categoryList.get(k);
                            if(categoryItem.getId().equals("0")) {
                                category = categoryItem;
                            }
                        }
                    }

                    // If no category matches, meteoNewsList keeps its earlier value (null the
                    // first time) and the listener is not told.
                    if (category != null && category.getNewsList() != null) {
                        meteoNewsList = category.getNewsList();
                        if (listener != null) {
                            listener.onNewsListLoaded(meteoNewsList);
                        }
                    }
                } catch (Exception e) {
                    // no Logs
                }
                // Sits outside the try, so the alert request runs even when parsing throws.
                loadWeatherAlert();
            }
        });
        wsManager.getNews();
    }

    private void loadWeatherAlert() {
        WeatherApiManager.getInstance().getWeatherAlerts(getContext(), lid,
                new ApiCallback<List<WeatherAlert>>() {
                    @Override
                    public void success(List<WeatherAlert> data) {
                        // Fresh lists on every success, so results from an earlier request never
                        // mix in.
                        weatherAlerts = new ArrayList<>();
                        weatherDistress = new ArrayList<>();
                        for(WeatherAlert alert : data) {
                            if(alert.isAlert()) {
                                weatherAlerts.add(alert);
                            } else {
                                weatherDistress.add(alert);
                            }
                        }
                    }

                    @Override
                    public void failure(String errorMessage) {
                        // Nulling both lists makes fillUI skip the alert and distress branches, so
                        // it falls through to news.
                        weatherAlerts = null;
                        weatherDistress = null;
                    }

                    @Override
                    public void onComplete() {
                        // fillUI is started only from here, so the UI is built only once the alert
                        // request reports completion.
                        fillUI();
                    }
                });
    }

    private void fillUI() {
        // Resets the index too, so a rebuild starts from the first item.
        tickerData = new ArrayList<>();
        currentTickerIndex = 0;
        boolean isAnyTickerVisible = false;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The sources are chained with else-if, so only one fills the list. For example, with 2
        // alerts and 3 news items, the ticker shows just the 2 alerts.
        if(currentLocationDBName != null) {
            TickerData data = new TickerData();
            data.type = TickerData.TYPE_CURRENT_LOCATION;
            data.typeContainerColor = R.color.weather_alert_yellow;
            data.title = getResources().getString(R.string.attention).toUpperCase();
            data.titleColor = android.R.color.black;
            data.text = getResources().getString(R.string.ticker_current_location_warning, currentLocationDBName);
            tickerData.add(data);
            isAnyTickerVisible = true;
        } else if (sharedPreferences.getBoolean(TICKER_PREF_ALERT_ENABLED, true) &&
                weatherAlerts != null && weatherAlerts.size() > 0) {
            // ALERT LIST
            for(WeatherAlert alert : weatherAlerts) { // NOSONAR
                try {
                    TickerData data = new TickerData();
                    data.type = TickerData.TYPE_ALERT;
                    // The color resource name comes from the level, e.g. level "RED" gives
                    // "weather_alert_red". getIdentifier returns 0 when no such resource exists.
                    String colorName = "weather_alert_" + alert.getLevel().toLowerCase();
                    data.typeContainerColor = getResources().getIdentifier(colorName, "color", getContext().getPackageName());
                    // Sets the word order. For "ita" the generic alert label comes before the
                    // level word, and in other languages it comes after. A level with no string
                    // resource makes getString throw, the catch skips the item, and the item is
                    // not counted as visible.
                    if(getResources().getString(R.string.languageid).equalsIgnoreCase("ita")) {
                        data.title = getResources().getString(R.string.weather_alert) + " " +
                                getResources().getString(getResources().getIdentifier("weather_alert_" +
                                        alert.getLevel().toLowerCase(), "string", getContext().getPackageName()));
                    } else {
                        data.title = getResources().getString(getResources().getIdentifier("weather_alert_" +
                                alert.getLevel().toLowerCase(), "string", getContext().getPackageName())) + " " +
                                getResources().getString(R.string.weather_alert);
                    }
                    data.titleColor = android.R.color.black;
                    data.text = alert.getDescription();
                    data.alertData = alert;
                    tickerData.add(data);
                    isAnyTickerVisible = true;
                } catch (Exception e) {
                    // no Logs
                }
            }
        } else if (sharedPreferences.getBoolean(TICKER_PREF_DISTRESS_ENABLED, true) && weatherDistress != null &&
                weatherDistress.size() > 0) {
            // DISTRESS LIST
            for(WeatherAlert alert : weatherDistress) { // NOSONAR
                try {
                    TickerData data = new TickerData();
                    data.type = TickerData.TYPE_DISTRESS;
                    // Distress items take their color from the level but their title word from the
                    // raw type.
                    String colorName = "weather_alert_" + alert.getLevel().toLowerCase();
                    data.typeContainerColor = getResources().getIdentifier(colorName, "color", getContext().getPackageName());
                    if(getResources().getString(R.string.languageid).equalsIgnoreCase("ita")) {
                        data.title = getResources().getString(R.string.weather_distress) + " " +
                                getResources().getString(getResources().getIdentifier("weather_distress_" +
                                        alert.getRawType().toLowerCase(), "string", getContext().getPackageName()));
                    } else {
                        data.title = getResources().getString(getResources().getIdentifier("weather_distress_" +
                                alert.getRawType().toLowerCase(), "string", getContext().getPackageName())) + " " +
                                getResources().getString(R.string.weather_distress);
                    }
                    data.titleColor = android.R.color.black;
                    data.text = alert.getDescription();
                    data.alertData = alert;
                    tickerData.add(data);
                    isAnyTickerVisible = true;
                } catch (Exception e) {
                    // no Logs
                }
            }
        } else if (sharedPreferences.getBoolean(TICKER_PREF_NEWS_ENABLED, true) && meteoNewsList != null){
            // NEWS LIST
            for(int i = 0; i < 2 && i < meteoNewsList.size(); i++) {
                TickerData data = new TickerData();
                data.type = TickerData.TYPE_NEWS;
                data.typeContainerColor = R.color.news_ticker_color;
                data.title = getNewsTitleByStatus();
                data.titleColor = android.R.color.white;
                data.text = meteoNewsList.get(i).getText();
                tickerData.add(data);
            }
            // News counts as visible only if at least one item was added. An empty news list hides
            // the ticker.
            isAnyTickerVisible = !tickerData.isEmpty();
        }

        // A hidden ticker is never added to parent and never starts the animation loop.
        if(!isAnyTickerVisible) {
            setVisibility(GONE);
        } else {
            parent.addView(this);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click acts on the item that is scrolling at that moment. Alert and
                    // distress clicks both send one combined list, with alerts first and then
                    // distress.
                    int type = tickerData.get(currentTickerIndex).type;
                    switch(type) {
                        case TickerData.TYPE_ALERT:
                        case TickerData.TYPE_DISTRESS:
                            if(listener != null) {
                                ArrayList<WeatherAlert> alerts = new ArrayList<>(weatherAlerts);
                                alerts.addAll(weatherDistress);
                                listener.onAlertDistressClick(alerts);
                            }
                            break;
                        case TickerData.TYPE_CURRENT_LOCATION:
                            break;
                        case TickerData.TYPE_NEWS:
                            if(listener != null) {
                                listener.onNewsClick();
                            }
                            // Toggles the news state and rewrites the type label.
                            changeNewsTickerStatus();
                            break;
                    }
                }
            });
            // Starts the loop at index 0.
            createTickerAnimation();
        }
        if (listener != null) {
            listener.onTickerLoaded(isAnyTickerVisible);
        }
    }

    /**
     * Builds the news label from the widget title plus two trailing spaces, wrapped in a
     * SpannableString.
     */
    private CharSequence getNewsTitleByStatus() {
        String text = getResources().getString(R.string.widget_news_title) + "  ";
        SpannableString spannableString = new SpannableString(text);
        return spannableString;
    }

    private void createTickerAnimation() {
        // The labels are looked up on every call, so changeNewsTickerStatus needs this to have run
        // at least once first.
        typeLabel = findViewById(R.id.home_ticker_type_label);
        textLabel = findViewById(R.id.home_ticker_text_label);

        final TickerData traffic = tickerData.get(currentTickerIndex);
        typeLabel.setText(traffic.title);
        // The title text is colored with the item's typeContainerColor resource.
        typeLabel.setTextColor(getResources().getColor(traffic.typeContainerColor));

        // Clears any leftover offset from the previous item before measuring.
        textLabel.setTranslationX(0.0f);
        textLabel.setText(traffic.text);
        // measure(0, 0) passes UNSPECIFIED for both sizes, giving the natural one-line width of
        // the text. The label is then given exactly that width.
        textLabel.measure(0, 0);
        final int width = textLabel.getMeasuredWidth();

        LayoutParams lp = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
        textLabel.setLayoutParams(lp);

        // Runs from 1 to 0, and the translation width*value - width runs from 0 to -width. For
        // width 600, value 0.5 gives -300, so the text slides left by its whole width.
        ValueAnimator anim = ValueAnimator.ofFloat(1.0f, 0.0f);
        tickerAnimator = anim;
        anim.setRepeatCount(0);
        anim.setInterpolator(new LinearInterpolator());
        // Allows 180 ms per character, e.g. 50 characters give 9000 ms. Before scrolling, the text
        // rests at its start position for 2000 ms.
        anim.setDuration(textLabel.getText().length() * 180);
        anim.setStartDelay(2000);

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = ((float) (animation.getAnimatedValue()));
                textLabel.setTranslationX((width * value) - width);
                // The linear run ends at value 0, where the animator is cancelled and the next
                // item is scheduled.
                if(value <= 0) {
                    animation.cancel();
                    tickerAnimationEnded();
                }
            }
        });
        anim.start();
    }

    private void tickerAnimationEnded() {
        // With two items the index goes 0, 1, then 2, which resets to 0.
        currentTickerIndex++;
        if(currentTickerIndex == tickerData.size()) {
            currentTickerIndex = 0;
        }
        // Waits 1 s between items. The Handler posts to the looper of the thread that created
        // this view.
        tickerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                createTickerAnimation();
            }
        }, 1000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On reattach, only a loop that was already running restarts, and it replays the current
        // item from its start.
        if (tickerAnimator != null) {
            createTickerAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops any pending next-item post and stops the animator, so nothing advances while the
        // view is detached.
        tickerHandler.removeCallbacksAndMessages(null);
        if (tickerAnimator != null) {
            tickerAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Public and called on news clicks. It flips isNewsOpened and reapplies the news title to
     * typeLabel.
     */
    public void changeNewsTickerStatus() {
        isNewsOpened = !isNewsOpened;
        typeLabel.setText(getNewsTitleByStatus());
    }

    /**
     * One ticker entry. type selects the click behaviour, and typeContainerColor is a color
     * resource id.
     */
    private class TickerData {
        static final int TYPE_ALERT = 0;
        static final int TYPE_DISTRESS = 1;
        static final int TYPE_NEWS = 2;
        static final int TYPE_CURRENT_LOCATION = 3;

        int type;
        int typeContainerColor;
        CharSequence title;
        int titleColor; // NOSONAR
        String text;
        WeatherAlert alertData;
    }

    /**
     * onTickerLoaded fires once loading ends, with whether anything is shown. The other callbacks
     * report loaded news and clicks on an item.
     */
    public interface HomeTickerViewListener {
        void onTickerLoaded(boolean isVisible);
        void onNewsListLoaded(List<MeteoNews> list);
        void onAlertDistressClick(ArrayList<WeatherAlert> weatherAlerts);
        void onNewsClick();
    }
}

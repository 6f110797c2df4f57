/*
 * Shows one location's forecast as a swipeable pager of day pages and keeps the action bar,
 * background and ad banners in step with the selected page. onCreateView reads the Meteo data and
 * starting position from the arguments and builds a pager without an ad page; onViewCreated then
 * asks for a middle-swipe ad, and a successful load rebuilds the adapter with an ad page in it.
 * Each page selection, and each menu preparation, runs changeTitle, which sets the title, the hour
 * button and the subtitle rows, picks the image or video background and injects banners into the
 * visible DayDetailFragment. Pager positions and forecast day indices differ once the ad page is
 * present, so pagerAdapter.getItemDayIndex maps one to the other. The hour button switches between
 * mode 0 and mode 10 through a WSManager request: a response rebuilds the adapter with the new
 * data, and an error reverts the toggle.
 */
package com.calterel.android.calterel.fragment;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.DayDetailPagerAdapter;
import com.calterel.android.calterel.adv.AdMiddleSwipeFragment;
import com.calterel.android.calterel.adv.MeteoRectangleAdView;
import com.calterel.android.calterel.manager.AdvCustomBackgroundManager;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.VideoBackgroundManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.Dips;
import com.calterel.android.calterel.views.SwipeViewPager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own listener: WSManager reports forecast results here, and the middle-swipe ad code
 * reports load, display and navigation events here.
 */
public class DayDetailPagerFragment extends Fragment implements WSManager.WSManagerListener, AdMiddleSwipeFragment.AdMiddleSwipeListener, AdMiddleSwipeFragment.AdMiddleSwipeNavigationListener
{
    /**
     * Its current ImageView is handed to MainActivity, which draws the image or video background
     * into it.
     */
    private ImageSwitcher backgroundSwitcher;
    /**
     * Replaced by every successful forecast response, so later page and ad decisions use the
     * newest data.
     */
    private Meteo meteoInfo;
    private TextView marineForecastTV;
    private ProgressBar progressView;
    /**
     * Cached copy of the shared internal rectangle view from FragmentsManager; injectInternalAd
     * stops its rotation when a page gets no internal banner.
     */
    private MeteoRectangleAdView internalAdView = null;
    /**
     * Replaced whenever the ad page is added or removed or new data arrives; every position lookup
     * must go through the current instance.
     */
    private DayDetailPagerAdapter pagerAdapter = null;
    private SwipeViewPager daysPager;
    /**
     * Pager position shown before the last ordinary page change; -1 means there is none, and
     * removeAdsFromPrevious then does nothing.
     */
    private int previousSelectedDayIndex = -1;
    /**
     * A pager position, not a day index; it stays -1 only until onCreateView reads it from the
     * arguments.
     */
    private int selectedDayIndex = -1;

    private RelativeLayout daySubtitle;
    private LinearLayout   marineSubtitle;
    private RelativeLayout longTermSubtitle;
    private ImageButton hourButton;
    private MenuItem hourButtonItem;
    // 0 = forecast trioraio, 10 = forecast orario
    private int visualizedType = 0;
    /**
     * Non-null while the current adapter was built with the ad view; it is cleared once the ad
     * page is removed again.
     */
    private AdManagerAdView middleSwipeAdView = null;

    /**
     * Set by changeTitle when the ad page is displayed; the next page selection sees it and
     * rebuilds the adapter without the ad page.
     */
    private boolean hasShownAdMiddleSwipe = false;
    /**
     * Non-null only while swiping is locked after an ad was shown; onPause cancels it.
     */
    private Timer noScrollTimer = null;

    /**
     * Rebuilds the adapter so it includes the ad page, then moves the pager back to the position
     * it was showing.
     */
    @Override
    public void onAdLoaded(AdManagerAdView adView) {
        // The load can finish after the fragment has left its host, when the child fragment
        // manager is not usable.
        if (getContext() == null) {
            return;
        }
        middleSwipeAdView = adView;
        pagerAdapter = new DayDetailPagerAdapter(getChildFragmentManager(), this, meteoInfo, middleSwipeAdView);

        daysPager.setAdapter(pagerAdapter);

        // Positions above 0 are shifted up by one for the new adapter, e.g. position 2 becomes 3;
        // position 0 stays as it is.
        if (selectedDayIndex > 0) {
            selectedDayIndex++;
        }
        daysPager.setCurrentItem(selectedDayIndex);
    }

    /**
     * Nothing to undo: the adapter built in onCreateView has no ad page.
     */
    @Override
    public void onAdFailedToLoad() {
    }

    @Override
    public void onAdShown() {
        // The lock time comes from remote config in seconds; 0 or less leaves swiping enabled.
        long noScrollSeconds = FirebaseRemoteConfigManager.getInstance().getAdvMiddleSwipeNoScrollTime();
        if (noScrollSeconds > 0) {
            daysPager.setSwipeEnabled(false);
            // Stored in the field so onPause can cancel it and unlock the pager. Example: a value
            // of 3 schedules the unlock after 3000 ms.
            noScrollTimer = new Timer();
            noScrollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    noScrollTimer = null;
                    daysPager.setSwipeEnabled(true);
                }
            }, noScrollSeconds * 1000);
        }
    }

    /**
     * Called by the ad page's navigation. selectedDayIndex is moved by one before the pager is
     * told, so it matches the target position when onPageSelected fires, and that callback then
     * removes the ad page if it was displayed.
     */
    @Override
    public void performScroll(boolean backwards) {
        if (backwards) {
            selectedDayIndex--;
        } else {
            selectedDayIndex++;
        }
        daysPager.setCurrentItem(selectedDayIndex, true);
    }

    /**
     * Before onCreateView has run, the field is still -1 and the value is read from the arguments
     * instead.
     */
    public int getSelectedDayIndex()
    {
        return selectedDayIndex == -1 ? getArguments().getInt("selected_day_index") : selectedDayIndex;
    }

    /**
     * The long-term row is used only for a type "0" location whose day is long term without
     * three-hour data; the test uses selectedDayIndex as stored, without mapping it through the
     * adapter.
     */
    public RelativeLayout getDaySubtitle() {
        if (meteoInfo.isLongTerm(selectedDayIndex) && !meteoInfo.isLongTermTrihoral(selectedDayIndex)
                && meteoInfo.getLocalita().get("type").equalsIgnoreCase("0")) {
            return longTermSubtitle;
        }
        return daySubtitle;
    }

    public TextView getMarineForecastTV() {
        return marineForecastTV;
    }

    public LinearLayout getMarineSubtitle() {
        return marineSubtitle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Turns the toolbar into back navigation with a back icon; onDestroyView restores the
        // drawer indicator.
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called, and the latter is one
        // of the triggers for changeTitle.
        setHasOptionsMenu(true);

        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);

        //TOP BG
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);

        FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.back_icon);

        View view = inflater.inflate(R.layout.fragment_day_detail, container, false);

        //Resolve the meteo info retrieved from the forecast
        Bundle arguments = getArguments();
        // The "meteo_info" argument must hold a serialized Meteo and "selected_day_index" a pager
        // position; the first pager is built from them.
        meteoInfo = (Meteo) arguments.getSerializable("meteo_info");

        selectedDayIndex = arguments.getInt("selected_day_index");

        progressView = (ProgressBar) view.findViewById(R.id.day_detail_progress);

        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setSubtitle(meteoInfo.getLocalita().get("nome"));

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        marineForecastTV = (TextView) view.findViewById(R.id.marine_forecasts_tv);
        daySubtitle = (RelativeLayout) view.findViewById(R.id.day_subtitle);
        marineSubtitle = (LinearLayout) view.findViewById(R.id.marine_subtitle);
        longTermSubtitle = (RelativeLayout) view.findViewById(R.id.long_term_subtitle);
        TextView tempTextView = (TextView) view.findViewById(R.id.day_subtitle_temp);
        // Only a stored "f" selects the Fahrenheit label; a missing or any other value gives the
        // Celsius label.
        if (sp.getString("temp_unit", "c").equalsIgnoreCase("f")) {
            //L'utente utilizza i gradi Fahrenheit
            tempTextView.setText(getString(R.string.day_subtitle_temp_f));
        }
        else {
            //Gradi Celsius o qualsiasi altro valore
            tempTextView.setText(getString(R.string.day_subtitle_temp));
        }
        TextView windTextView = (TextView) view.findViewById(R.id.day_subtitle_wind);
        TextView marineTextView = (TextView) view.findViewById(R.id.marine_subtitle_wind);
        // Both the day row and the marine row get the same unit label; only "kn" selects knots.
        if (sp.getString("wind_unit", "km").equalsIgnoreCase("kn")) {
            //L'utente utilizza i Nodi
            windTextView.setText(getString(R.string.day_subtitle_wind_kn));
            marineTextView.setText(getString(R.string.day_subtitle_wind_kn));
        }
        else {
            //Chilometri/ora o qualsiasi altro valore
            windTextView.setText(getString(R.string.day_subtitle_wind));
            marineTextView.setText(getString(R.string.day_subtitle_wind));
        }

        //Init the background weather imageview
        backgroundSwitcher = (ImageSwitcher) view.findViewById(R.id.background_weather);
        // ImageSwitcher needs a factory before images can be set or getCurrentView used; each view
        // it makes is transparent, center-cropped and fills the switcher.
        backgroundSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                ImageView imageView = new ImageView(getActivity());
                imageView.setBackgroundResource(android.R.color.transparent);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new ImageSwitcher.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                return imageView;
            }
        });

        //Retrieve the day pager
        daysPager = (SwipeViewPager) view.findViewById(R.id.day_pager);

        //Init the pager adapter
        pagerAdapter = new DayDetailPagerAdapter(getChildFragmentManager(), this, meteoInfo);

        //Update the day pager adapter
        daysPager.setAdapter(pagerAdapter);

        //Set the selected day index
        daysPager.setCurrentItem(selectedDayIndex);

        // setOnPageChangeListener replaces any listener set before, so this is the pager's only
        // page listener here.
        daysPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                //Comunica al main activity che l'utente sta interagendo con l'app
                ((MainActivity)getActivity()).setUserInteraction();

                // The user is leaving the ad page, so the ad page is dropped and the pager moved
                // to the day that was swiped to.
                if (hasShownAdMiddleSwipe) {
                    hasShownAdMiddleSwipe = false;

                    // The new position must be mapped through the old adapter, which still
                    // contains the ad page, before that adapter is replaced.
                    int realSelectedDayIndex = pagerAdapter.getItemDayIndex(position);

                    //Ricostruisci l'adapter senza l'ad fragment
                    pagerAdapter = new DayDetailPagerAdapter(getChildFragmentManager(), DayDetailPagerFragment.this, meteoInfo);
                    daysPager.setAdapter(pagerAdapter);
                    selectedDayIndex = realSelectedDayIndex;
                    daysPager.setCurrentItem(selectedDayIndex);
                    // A new adapter starts at position 0, so no page-selected event follows for it.
                    if (selectedDayIndex == 0) {
                        changeTitle();
                    }

                    // Marks that the current adapter no longer holds the ad view.
                    middleSwipeAdView = null;
                }
                else {
                    // Ordinary path: the old position is kept so changeTitle can strip banners
                    // from the page being left.
                    previousSelectedDayIndex = selectedDayIndex;
                    selectedDayIndex = position;
                    changeTitle();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The interstitial is requested on every view creation; onDestroyView resets the manager's
        // values.
        AdvCustomBackgroundManager.getInstance().showInterstitial(getActivity());

        // Verifica se siamo su tablet e nel caso fissiamo la larghezza delle colonne
        Dips.setTabletColumnWidth(view.findViewById(R.id.day_content_container));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Another content fragment may already be active; only if this one still is does the
        // drawer indicator come back here.
        if (FragmentsManager.getInstance().getActualContentFragment() == this) {
            FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
        }

        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setSubtitle("");
        AdvCustomBackgroundManager.getInstance().resetValues();

        // When the next content is another day pager, the shared rectangle views are not destroyed
        // here.
        if (!(FragmentsManager.getInstance().getActualContentFragment() instanceof DayDetailPagerFragment)) {
            MeteoRectangleAdView internalRectView = FragmentsManager.getInstance().getInternalRectAdView();

            if (internalRectView != null) {
                internalRectView.destroy();
            }

            MeteoRectangleAdView topBottomRectView = FragmentsManager.getInstance().getDetailMiddle2AdView();

            if (topBottomRectView != null) {
                topBottomRectView.destroy();
            }
        }

        // The references are cleared in either case, so the next initInternalAdv or initMiddle2Adv
        // call creates new views.
        FragmentsManager.getInstance().setInternalRectAdView(null);
        FragmentsManager.getInstance().setDetailMiddle2AdView(null);

        if (middleSwipeAdView != null) {
            middleSwipeAdView = null;
        }
    }

    /**
     * Makes the floor banner background transparent and lets both shared rectangle views rotate
     * again after onPause stopped them.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).setFloorBannerBackgroundTransparent(true);

        MeteoRectangleAdView internalRectView = FragmentsManager.getInstance().getInternalRectAdView();

        if (internalRectView != null) {
            internalRectView.forceStopBanner(false);
        }

        MeteoRectangleAdView topBottomRectView = FragmentsManager.getInstance().getDetailMiddle2AdView();

        if (topBottomRectView != null) {
            topBottomRectView.forceStopBanner(false);
        }
    }

    /**
     * Mirrors onResume: the floor banner becomes opaque and the shared rectangle views are forced
     * to stop.
     */
    @Override
    public void onPause() {
        super.onPause();

        ((MainActivity) getActivity()).setFloorBannerBackgroundTransparent(false);

        MeteoRectangleAdView internalRectView = FragmentsManager.getInstance().getInternalRectAdView();

        if (internalRectView != null) {
            internalRectView.forceStopBanner(true);
        }

        MeteoRectangleAdView topBottomRectView = FragmentsManager.getInstance().getDetailMiddle2AdView();

        if (topBottomRectView != null) {
            topBottomRectView.forceStopBanner(true);
        }

        // A pause before the timer fires would otherwise leave the pager unable to swipe; swiping
        // is re-enabled at once and the timer dropped.
        if (noScrollTimer != null) {
            daysPager.setSwipeEnabled(true);
            noScrollTimer.cancel();
            noScrollTimer = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.day_detail_actions, menu);

        // The hour button lives in the item's action view, so clicks are handled on the
        // ImageButton and not through onOptionsItemSelected.
        hourButtonItem = menu.findItem(R.id.action_hour);

        hourButton = (ImageButton) MenuItemCompat.getActionView(hourButtonItem).findViewById(R.id.hour_button);
        // Clears the background, shows the progress bar and hides the pager, then asks for the
        // forecast in the other mode and saves the choice; onWSResponse or an error callback
        // undoes the loading state.
        hourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                backgroundSwitcher.setImageDrawable(null);

                progressView.setVisibility(View.VISIBLE);
                daysPager.setVisibility(View.GONE);

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

                // Integer.parseInt throws NumberFormatException if "lid" is not a decimal integer.
                int lid = Integer.parseInt(meteoInfo.getLocalita().get("lid"));
                // Example: from mode 0 the button shows meteo_1h, mode 10 is requested and
                // "detail_hour_three" is saved as false; from mode 10 the reverse happens.
                if (visualizedType == 0) {
                    hourButton.setImageResource(R.drawable.meteo_1h);
                    visualizedType = 10;
                    WSManager manager = new WSManager(getActivity(), DayDetailPagerFragment.this);
                    manager.getForecast(lid, visualizedType);

                    editor.putBoolean("detail_hour_three", false);
                } else {
                    hourButton.setImageResource(R.drawable.meteo_3h);
                    visualizedType = 0;
                    WSManager manager = new WSManager(getActivity(), DayDetailPagerFragment.this);
                    manager.getForecast(lid, visualizedType);

                    editor.putBoolean("detail_hour_three", true);
                }

                // commit writes synchronously; computeIsThreeHour and the next menu creation read
                // this key.
                editor.commit();
            }
        });

        // Only type "0" locations offer the toggle; for any other type the item is hidden and the
        // saved mode is not restored.
        if (! meteoInfo.getLocalita().get("type").equalsIgnoreCase("0")) {
            hourButtonItem.setVisible(false);
            return;
        }

        // Restore the hourly mode if the user chose it
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The key defaults to true, meaning mode 0; a saved false sets mode 10 and the 1h icon,
        // but no forecast is requested here.
        if (! sp.getBoolean("detail_hour_three", true)) {
            visualizedType = 10;
            hourButton.setImageResource(R.drawable.meteo_1h);
        }
    }

    /**
     * The outgoing bundle is emptied and super is not called, so nothing is written for this
     * fragment and a recreated view reads its data from the arguments again.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outstate)
    {
        outstate.clear();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The ad is requested only after the view exists, because onAdLoaded works on daysPager.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AdMiddleSwipeFragment.loadAd((MainActivity) getActivity(), this);
    }

    /**
     * By this point hourButtonItem has been set, so changeTitle can show or hide the hour button.
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu)
    {
        // Take action when the menu is displayed
        changeTitle();
    }

    /**
     * The fragment may have left its activity before the request ended; then nothing is touched.
     */
    @Override
    public void onWSConnectionError() {
        if (getActivity() == null) {
            return;
        }
        progressView.setVisibility(View.GONE);
        // Restores the pager and the previous mode, since the click handler hid the pager and had
        // already flipped the mode and preference.
        revertHourToggle();
        ((MainActivity) getActivity()).showConnectionError();
    }

    /**
     * Same recovery as a connection error, plus an analytics event and a long toast for unparsable
     * data.
     */
    @Override
    public void onWSError(Exception e) {
        if (getActivity() == null) {
            return;
        }
        progressView.setVisibility(View.GONE);
        revertHourToggle();
        AnalyticsUtils.getInstance().sendConnectionErrorAlertScreen(getActivity());
        Toast.makeText(getActivity(), getString(R.string.xmldataparse_error), Toast.LENGTH_LONG).show();
    }

    /**
     * Replaces the data, shares it with the home fragment and rebuilds the pager on the same day
     * with the new forecast.
     */
    @Override
    public void onWSResponse(Object response) {
        if (getActivity() == null) {
            return;
        }
        meteoInfo = (Meteo) response;

        // Aggiorna anche i dati della home
        if (visualizedType == 0 || visualizedType == 10) {
            Fragment homeFragment = FragmentsManager.getInstance().getContentFragmentAtIndex(0);
            if (homeFragment != null && homeFragment instanceof HomeFragment) {
                ((HomeFragment) homeFragment).updateMeteoInfo(meteoInfo);
            }
        }

        progressView.setVisibility(View.GONE);

        // The new adapter has no ad page, so selectedDayIndex is mapped to its day first to keep
        // the pager on the same day.
        selectedDayIndex = pagerAdapter.getItemDayIndex(selectedDayIndex);
        pagerAdapter = new DayDetailPagerAdapter(getChildFragmentManager(), this, meteoInfo);
        daysPager.setAdapter(pagerAdapter);
        daysPager.setCurrentItem(selectedDayIndex);
        // Shows again the pager the click handler hid.
        daysPager.setVisibility(View.VISIBLE);

        changeTitle();
    }

    /**
     * Flips the mode back and makes the icon and the saved preference agree with it. Example: a
     * click set mode 10 and the request failed, so the mode returns to 0, the icon to meteo_3h and
     * "detail_hour_three" to true.
     */
    private void revertHourToggle() {
        daysPager.setVisibility(View.VISIBLE);
        visualizedType = visualizedType == 0 ? 10 : 0;
        hourButton.setImageResource(visualizedType == 0 ? R.drawable.meteo_3h : R.drawable.meteo_1h);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("detail_hour_three", visualizedType == 0).commit();
    }

    /**
     * Public entry point that reruns changeTitle, which also redraws the background.
     */
    public void refreshBackground() {
        changeTitle();
    }

    /**
     * Applies everything that depends on the selected page: the ad page state, or for a day page
     * the title and subtitle, hour button, subtitle rows, background and banners. It does nothing
     * once the fragment has no activity.
     */
    private void changeTitle()
    {
        if(getActivity() != null) {

            // Maps the pager position to a forecast day; on the ad page this is -1.
            int realDayIndex = pagerAdapter.getItemDayIndex(selectedDayIndex);

            // Verifica se il frammento da visualizzare è un intermezzo pubblicitario
            Fragment toBeDisplayedFrag = pagerAdapter.getItem(selectedDayIndex);
            // On the ad page: hour button hidden, title set to the ad string, subtitle and bottom
            // ad hidden, the ad shown and the flag set so the next selection removes the ad page.
            if (realDayIndex == -1 && toBeDisplayedFrag instanceof AdMiddleSwipeFragment) {
                showHourButton(false);
                ((MainActivity)FragmentsManager.getInstance().getMainActivity()).getSupportActionBar().setTitle(R.string.ad);
                ((MainActivity)FragmentsManager.getInstance().getMainActivity()).getSupportActionBar().setSubtitle(null);
                ((MainActivity)getActivity()).setBottomAdViewVisibile(false);
                ((AdMiddleSwipeFragment) toBeDisplayedFrag).showAd();
                hasShownAdMiddleSwipe = true;
            } else {
                //Otherwise continue with the standard workflow
                ((MainActivity)FragmentsManager.getInstance().getMainActivity()).getSupportActionBar().setSubtitle(meteoInfo.getLocalita().get("nome"));

                ((MainActivity)getActivity()).setBottomAdViewVisibile(true);

                // Long-term days never offer the hour toggle.
                if(meteoInfo.isLongTerm(realDayIndex)) {
                    //The user is seeing a long term day
                    showHourButton(false);

                    if(meteoInfo.getLocalita().get("type").equalsIgnoreCase("0")) {
                        //Long term day -> not display the subtitle row
                        daySubtitle.setVisibility(View.GONE);
                        longTermSubtitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    showHourButton(true);
                }

                // For type "0" locations the long-term row replaces the day row only for long-term
                // days without three-hour data; every other day shows the day row.
                if (meteoInfo.getLocalita().get("type").equalsIgnoreCase("0")) {
                    if (meteoInfo.isLongTerm(realDayIndex) && !meteoInfo.isLongTermTrihoral(realDayIndex)) {
                        daySubtitle.setVisibility(View.GONE);
                        longTermSubtitle.setVisibility(View.VISIBLE);
                    } else {
                        daySubtitle.setVisibility(View.VISIBLE);
                        longTermSubtitle.setVisibility(View.GONE);
                    }
                }

                //Change the background image and video if it is allowed by the user preferences
                if (realDayIndex < 0) {
                    realDayIndex = 0;
                }
                Map<String, String> toShowDayForecast;

                // Type "6" locations take the day from the giornaliero list, all other types from
                // the daily list; both clamp the index to the last entry, e.g. index 7 with 5
                // entries becomes 4.
                if (meteoInfo.getLocalita().get("type").equalsIgnoreCase("6")) {
                    //Location is a street -> show the giornaliero data
                    realDayIndex = (realDayIndex < meteoInfo.getGiornaliero().size() ? realDayIndex : meteoInfo.getGiornaliero().size() - 1);
                    toShowDayForecast = meteoInfo.getGiornaliero().get(realDayIndex);

                    AnalyticsUtils.getInstance().sendScreenView(getActivity(), "strada.giorno-" + realDayIndex);
                }
                else {
                    //Location is a region/city -> show the previsioni data
                    realDayIndex = (realDayIndex < meteoInfo.getDaily().size() ? realDayIndex : meteoInfo.getDaily().size() - 1);
                    toShowDayForecast = meteoInfo.getDaily().get(realDayIndex);

                    AnalyticsUtils.getInstance().sendScreenView(getActivity(), "meteo." + meteoInfo.getLocalita().get("nome") + ".giorno-" + realDayIndex);
                }

                ((MainActivity)FragmentsManager.getInstance().getMainActivity()).getSupportActionBar().setTitle(toShowDayForecast.get("numero"));

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

                final Map<String, String> finalToShowDayForecast = toShowDayForecast;

                final MainActivity mainActivity = (MainActivity) getActivity();

                // Both background preferences default to true; the video is tried first, then a
                // still image.
                if(sp.getBoolean("show_weather_bg", true)) {
                    if (sp.getBoolean("show_weather_video_bg", true)) {
                        // Se è disponibile un video per la mappa metereologica giornaliera allora mostro il video
                        // Nel caso in cui non è disponibile mostro l'immagine per la mappa metereologica

                        try {
                            // Kept in a final local so the download callbacks can tell whether
                            // their symbol is the one this call asked for.
                            final String currentSymbol = finalToShowDayForecast.get("simbolo");

                            VideoBackgroundManager vbManager = VideoBackgroundManager.getInstance(getActivity());

                            // A non-null path is played at once; with null, a drawable stands in,
                            // and the listener may later show the video or the image when the
                            // download for this symbol ends.
                            String videoPath = vbManager.getVideo(currentSymbol, new VideoBackgroundManager.VideoBackgroundManagerLister() {
                                @Override
                                public void videoDownloadFinished(String downloadedSymbol, String filePath) {
                                    // Only a callback for the symbol this listener asked for is
                                    // acted on.
                                    if (downloadedSymbol != null && downloadedSymbol.equals(currentSymbol)) {
                                        mainActivity.showVideo(filePath, (ImageView) backgroundSwitcher.getCurrentView(), finalToShowDayForecast.get("simbolo"));
                                    }
                                }

                                @Override
                                public void videoDownloadError(String symbol) {
                                    if (symbol != null && symbol.equals(currentSymbol)) {
                                        mainActivity.showImageBackground((ImageView) backgroundSwitcher.getCurrentView(), finalToShowDayForecast.get("simbolo"));
                                    }
                                }
                            });

                            if (videoPath != null) {
                                mainActivity.showVideo(videoPath, (ImageView) backgroundSwitcher.getCurrentView(), finalToShowDayForecast.get("simbolo"));
                            } else {
                                //Show the drawable named after the video file of the current symbol
                                String[] videoPathSections = vbManager.getVideoPath(currentSymbol).split("/");
                                // Takes the last path segment and strips the extension, e.g.
                                // "a/b/x.mp4" gives the drawable name "x".
                                String imageName = videoPathSections[videoPathSections.length - 1].replaceAll(".mp4", "");

                                final int imageId = getResources().getIdentifier(imageName, "drawable", getActivity().getPackageName());

                                backgroundSwitcher.setImageResource(imageId);
                            }

                        } catch (Exception e) {
                            //Display the image background
                            mainActivity.showImageBackground((ImageView) backgroundSwitcher.getCurrentView(), finalToShowDayForecast.get("simbolo"));
                        }
                    } else {
                        // With video off, the floor banner is made opaque before the still image
                        // is shown.
                        mainActivity.setFloorBannerBackgroundTransparent(false);
                        //Display the image background
                        mainActivity.showImageBackground((ImageView) backgroundSwitcher.getCurrentView(), finalToShowDayForecast.get("simbolo"));
                    }
                }
                else {
                    // Background off: the floor banner is made opaque, the image cleared and any
                    // video stopped.
                    mainActivity.setFloorBannerBackgroundTransparent(false);
                    backgroundSwitcher.setImageDrawable(null);
                    mainActivity.stopVideoBgPlayback();
                }

                // Inject the rectangle advs in the current fragment
                removeAdsFromPrevious();

                // If the page's list is not ready yet, nothing is injected here; the page calls
                // onListReady later and the banners are added then.
                Fragment currentFragment = pagerAdapter.getItem(selectedDayIndex);
                if (currentFragment instanceof DayDetailFragment) {
                    DayDetailFragment fragment = (DayDetailFragment) currentFragment;
                    if (fragment.isListReady()) {
                        injectAds(fragment, realDayIndex, computeIsThreeHour(realDayIndex));
                    }
                }
            }
        }
    }

    /**
     * Tells whether a day is shown in three-hour form. A saved hourly choice gives false for every
     * day; otherwise day 0 depends on the remote hourly threshold, days 1 to 6 are always true,
     * and later days only if their long-term data is three-hourly. Example: day 3 gives true, day
     * 9 only when isLongTermTrihoral(9) holds.
     */
    private boolean computeIsThreeHour(int dayIndex) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (!sp.getBoolean("detail_hour_three", true)) {
            return false;
        }

        if (dayIndex == 0) {
            long hourlyThreshold = FirebaseRemoteConfigManager.getInstance().getAppForecastHourlyThreshold();
            return meteoInfo.isDay0Trihoral(hourlyThreshold);
        } else if (dayIndex > 0 && dayIndex < 7) {
            return true;
        } else if (meteoInfo.isLongTermTrihoral(dayIndex)) {
            return true;
        }
        return false;
    }

    /**
     * Shows the hour item only when the caller asks to and the day allows it: a type "0" location,
     * not long term, and for day 0 three-hour data under the remote threshold. It does nothing
     * until the menu has been created.
     */
    public void showHourButton(boolean show) {
        if (hourButton != null) {
            boolean allowThreeHour = meteoInfo.getLocalita().get("type").equalsIgnoreCase("0");
            // The pager position is mapped to its forecast day (the ad page counts as a position).
            int dayIndex = pagerAdapter.getItemDayIndex(selectedDayIndex);
            boolean isLongTerm = meteoInfo.isLongTerm(dayIndex);

            if (isLongTerm) {
                allowThreeHour = false;
            }

            // An exception while reading the threshold or checking day 0 leaves the flag as
            // already set.
            try {
                if (dayIndex == 0) {
                    long hourlyThreshold = FirebaseRemoteConfigManager.getInstance().getAppForecastHourlyThreshold();
                    if (!meteoInfo.isDay0Trihoral(hourlyThreshold)) {
                        allowThreeHour = false;
                    }
                }
            } catch (Exception e) {}

            if (show && allowThreeHour) {
                hourButtonItem.setVisible(true);
            } else {
                hourButtonItem.setVisible(false);
            }
        }
    }

    /**
     * Returns the shared internal rectangle view, creating it once with prefetch on and refresh
     * off, or reusing it with a new day index and restarted rotation. A failure clears it both
     * here and in FragmentsManager and returns null.
     */
    private MeteoRectangleAdView initInternalAdv()
    {
        String   initialAdvAdUnit   = FirebaseRemoteConfigManager.getInstance().getAdvAdUnitRectangleView();
        String   _key               = "Nella lista 300x250 dettaglio giornaliero";
        boolean _prefetch = true;
        boolean _enableRefresh = false;

        try
        {
            internalAdView = FragmentsManager.getInstance().getInternalRectAdView();
            if (internalAdView == null) {
                // Built with the pager position; callers then set the real day index with
                // setDayIndex.
                internalAdView = new MeteoRectangleAdView(getActivity(), selectedDayIndex, initialAdvAdUnit, _key, _prefetch, _enableRefresh);
                FragmentsManager.getInstance().setInternalRectAdView(internalAdView);
            } else {
                internalAdView.setDayIndex(selectedDayIndex);
                internalAdView.startBannerRotation();
            }
        }
        catch(Exception e)
        {
            internalAdView = null;
            FragmentsManager.getInstance().setInternalRectAdView(null);
        }

        return internalAdView;
    }

    /**
     * Same reuse pattern as initInternalAdv for the shared Middle2 view; a failure clears the
     * shared reference and returns null.
     */
    private MeteoRectangleAdView initMiddle2Adv()
    {
        String initialAdvAdUnit   = FirebaseRemoteConfigManager.getInstance().getAdvAdUnitMiddle2();

        try
        {
            MeteoRectangleAdView view = FragmentsManager.getInstance().getDetailMiddle2AdView();
            if (view == null) {
                view = new MeteoRectangleAdView(getActivity(), selectedDayIndex, initialAdvAdUnit, "Middle2 300x600 dettaglio giornaliero", true, false, true);
                FragmentsManager.getInstance().setDetailMiddle2AdView(view);
            } else {
                view.setDayIndex(selectedDayIndex);
                view.startBannerRotation();
            }
            return view;
        }
        catch(Exception e)
        {
            FragmentsManager.getInstance().setDetailMiddle2AdView(null);
        }
        return null;
    }

    /**
     * The previous position is looked up in the current adapter; only a DayDetailFragment there
     * loses its footer, internal and bottom banners.
     */
    private void removeAdsFromPrevious() {
        if (previousSelectedDayIndex != -1) {
            Fragment previousFragment = pagerAdapter.getItem(previousSelectedDayIndex);
            if (previousFragment instanceof DayDetailFragment) {
                DayDetailFragment fragment = (DayDetailFragment) previousFragment;
                fragment.removeFooter();
                fragment.removeInternalBanner();
                fragment.removeBottomBanner();
            }
        }
    }

    /**
     * Called by a day page once its list is built; banners are added only if that page's day is
     * the one now selected.
     */
    public void onListReady(DayDetailFragment fragment, int dayIndex) {
        if (dayIndex == pagerAdapter.getItemDayIndex(selectedDayIndex)) {
            injectAds(fragment, dayIndex, computeIsThreeHour(dayIndex));
        }
    }

    /**
     * Three-hour pages get their footer ad asynchronously once the widget count is known; other
     * pages get a footer from FragmentsManager and the Middle2 view as bottom banner at once. The
     * internal banner is handled in both cases.
     */
    private void injectAds(DayDetailFragment fragment, int dayIndex, boolean isThreeHour) {

        if (isThreeHour) {
            // Gestisci ads per il forecast trioraio
            fragment.resolveVisibleWidgets((numCurves) -> {
                // The callback may run after the user has swiped away or the fragment has been
                // removed; then nothing is added.
                if (!isAdded() || pagerAdapter.getItem(selectedDayIndex) != fragment) {
                    // Evita problemi se l'utente cambia giorno al volo
                    return;
                }
                injectTrihoralFooterAd(fragment, dayIndex, numCurves);
            });
        } else {
            // Gestisci ads per il forecast orario/giornaliero
            MeteoRectangleAdView fragFooter = null;
            try {
                fragFooter = FragmentsManager.getInstance().obtainRectAdView(getActivity());
            } catch (Exception e) {}

            MeteoRectangleAdView fragBottom = initMiddle2Adv();

            if (fragFooter != null) {
                fragFooter.setDayIndex(dayIndex);
                fragment.addFooterBanner(fragFooter, false);
            }
            if (fragBottom != null) {
                fragBottom.setDayIndex(dayIndex);
                fragment.addBottomBanner(fragBottom);
            }
        }

        // Runs right away, without waiting for the three-hour callback.
        injectInternalAd(fragment, dayIndex, isThreeHour);
    }

    /**
     * Adds the shared internal banner when the day shows hourly or three-hour rows, is within the
     * first 7 days or is long-term three-hourly, the ad units define a "DFP_INTERNAL_AD_UNIT"
     * entry, and the list is long enough; otherwise the cached view stops rotating.
     */
    private void injectInternalAd(DayDetailFragment fragment, int dayIndex, boolean isThreeHour) {

        boolean showHourly = meteoInfo.getLocalita().get("type").equalsIgnoreCase("0");
        boolean isLongTerm = meteoInfo.isLongTerm(dayIndex);

        // Long-term days without three-hour data have no hourly rows.
        if (isLongTerm && !meteoInfo.isLongTermTrihoral(dayIndex)) {
            showHourly = false;
        }

        try {
            // Per oggi (dayIndex 0) il forecast orario dipende dalla soglia oraria remota
            if (dayIndex == 0) {
                long hourlyThreshold = FirebaseRemoteConfigManager.getInstance().getAppForecastHourlyThreshold();
                if (meteoInfo.isDay0Trihoral(hourlyThreshold)) {
                    showHourly = false;
                }
            } else if (dayIndex == -1) {
                showHourly = false;
            }
        } catch (Exception e) {}

        // Il banner interno si mostra solo entro i primi 7 giorni o per un lungo termine trioraio
        if ((showHourly || isThreeHour) && (dayIndex < 7 || meteoInfo.isLongTermTrihoral(dayIndex))) {
            // Verifica se esiste una struttura dati per l'ad interno
            HashMap<String, String> positions = (HashMap<String, String>) meteoInfo.getAdvUnits().get("DFP_INTERNAL_AD_UNIT");
            if (positions != null) {
                List<Map<String, String>> forecasts = meteoInfo.getForecast().get(dayIndex);
                int minListSize = FirebaseRemoteConfigManager.getInstance().getAdvInternalMinRows();
                // The minimum row count from remote config applies only to hourly lists;
                // three-hour lists skip it.
                if (isThreeHour || forecasts.size() >= minListSize) {
                    MeteoRectangleAdView view = initInternalAdv();

                    if (view != null) {
                        view.setDayIndex(dayIndex);

                        // Three-hour lists get the banner after all rows, e.g. 8 rows give
                        // position 9; hourly lists use the configured "pos" minus one, e.g. "4"
                        // gives position 3.
                        int position = isThreeHour ? forecasts.size() + 1 : Integer.parseInt(positions.get("pos")) - 1;
                        fragment.addInternalBanner(view, position);
                        return;
                    }
                }
            }
        }

        // Nessun banner interno: ferma la rotazione
        if (internalAdView != null) {
            internalAdView.stopBannerRotation();
        }
    }

    /**
     * The Middle2 footer is shown only when the page has at least the remote minimum of widgets.
     * Example: a minimum of 3 with 2 curves stops the shared view's rotation, while 3 or more
     * curves place it as footer.
     */
    private void injectTrihoralFooterAd(DayDetailFragment fragment, int dayIndex, int numCurves) {
        int minNumCurves = (int) FirebaseRemoteConfigManager.getInstance().getAdvMiddle2TrihoralMinWidgets();

        if (numCurves < minNumCurves) {
            MeteoRectangleAdView view = FragmentsManager.getInstance().getDetailMiddle2AdView();
            if (view != null) {
                view.stopBannerRotation();
            }
        } else {
            // Soglia raggiunta: mostra l'ad Middle2 a piè di pagina
            MeteoRectangleAdView view = initMiddle2Adv();

            if (view != null) {
                // The page's bottom banner is removed first, so it does not keep one alongside
                // this footer.
                fragment.removeBottomBanner();
                view.setDayIndex(dayIndex);
                fragment.addFooterBanner(view, true);
            }
        }
    }
}

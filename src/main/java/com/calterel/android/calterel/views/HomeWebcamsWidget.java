/*
 * Shows a home-screen row of webcams for one location, inflated from a layout and filled
 * asynchronously. A static check decides whether the row applies: the location must be Italian and
 * the widget enabled in remote config, and when the locality filter is on, the location id must
 * appear in a JSON integer list. After inflation, loadWidget asks the webcam API for the
 * location's own webcams and, if none are stored, asks for nearby localities instead. fillWidget
 * runs only once one of the two lists is non-empty, picks a pager adapter from it and routes taps
 * to the home listener.
 */
package com.calterel.android.calterel.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calterel.android.calterel.CustomizeHomeActivity;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.HomeDayAdapter;
import com.calterel.android.calterel.adapter.WebcamLocationPagerAdapter;
import com.calterel.android.calterel.adapter.WebcamWidgetPagerAdapter;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.retrofit.ApiCallback;
import com.calterel.android.calterel.manager.retrofit.WebcamApiManager;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.model.WebcamWidgetData;
import com.calterel.android.calterel.model.webcam.Locality;
import com.calterel.android.calterel.model.webcam.Webcam;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.Dips;
import com.calterel.android.calterel.utils.MeteoResourceUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class HomeWebcamsWidget extends LinearLayout {

    /**
     * Supplies the lid and locality name for the API calls and click payloads; inflateAndLoad sets
     * it before loadWidget reads it.
     */
    private WebcamWidgetData webcamWidgetData;
    private HomeDayAdapter.HomeWidgetsListener widgetsListener;
    /**
     * inflateAndLoad always overwrites this default; false hides the customize button and skips
     * the max-width cap.
     */
    private boolean canShowCustomizeHomeButton = true;
    private List<Locality> nearbyLocaliltyList;
    /**
     * Set only by the first API success; when non-empty it takes precedence over
     * nearbyLocaliltyList in every branch of fillWidget.
     */
    private List<Webcam> webcamList;

    public interface WebcamWidgetListener {
        void onLocalitySelected(Locality item);
    }

    public HomeWebcamsWidget(Context context) {
        super(context);
    }

    public HomeWebcamsWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeWebcamsWidget(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * With the filter on and a list of "[101,205]", LID 205 returns true and LID 300 returns
     * false; a list that parses to null or empty returns false.
     */
    public static boolean canShowWebcamsWidget(Context context, int LID, Meteo meteo) {
        if (!MeteoResourceUtil.isLocationItalian(meteo)) {
            return false;
        }

        if (FirebaseRemoteConfigManager.getInstance().isWebcamWidgetEnabled()) {
            if (FirebaseRemoteConfigManager.getInstance().isWebcamFilterWidgetLocalitiesEnabled()) {
                Gson gson = new Gson();
                String value = FirebaseRemoteConfigManager.getInstance().getWebcamFilterWidgetLocalitiesList();

                // The anonymous TypeToken subclass keeps the generic argument, so Gson builds
                // Integer elements and contains(LID) can match the autoboxed id.
                Type listType = new TypeToken<ArrayList<Integer>>() {}.getType();
                ArrayList<Integer> lids = gson.fromJson(value, listType);
                if (lids == null || lids.isEmpty()) {
                    return false;
                }

                return lids.contains(LID);
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Same as the five-argument overload with the customize button shown.
     */
    public static HomeWebcamsWidget inflateAndLoad(Context context, ViewGroup parent, WebcamWidgetData data, HomeDayAdapter.HomeWidgetsListener widgetsListener) {
        return inflateAndLoad(context, parent, data, widgetsListener, true);
    }

    public static HomeWebcamsWidget inflateAndLoad(Context context, ViewGroup parent, WebcamWidgetData data, HomeDayAdapter.HomeWidgetsListener widgetsListener, boolean canShowCustomizeHomeButton) {
        // attachToRoot is false, so the caller adds the widget to parent; the cast requires this
        // class to be the layout's root view.
        HomeWebcamsWidget widget = (HomeWebcamsWidget) LayoutInflater.from(context).inflate(R.layout.home_widget_webcams_row, parent, false);
        widget.webcamWidgetData = data;
        widget.widgetsListener = widgetsListener;
        widget.canShowCustomizeHomeButton = canShowCustomizeHomeButton;

        if (canShowCustomizeHomeButton) {
            Dips.setMaxWidgetWidth(context, widget);
        }

        // Runs last because the API callbacks read the fields assigned above.
        widget.loadWidget();

        return widget;
    }

    private void loadWidget() {
        // success only stores the result; the fallback decision is made in onComplete, so it
        // depends only on whether webcamList ended up non-empty.
        WebcamApiManager.getInstance().getWebcams(webcamWidgetData.getLid(), new ApiCallback<List<Webcam>>() {
            @Override
            public void success(List<Webcam> webcams) {
                webcamList = webcams;
            }

            @Override
            public void failure(String error) {

            }

            @Override
            public void onComplete() {
                if (webcamList != null && webcamList.size() > 0) {
                    refreshWidget();
                } else {
                    // No webcams for this locality: fall back to nearby localities
                    WebcamApiManager.getInstance().getNearbyWebcams(getWebcamWidgetData().getLid(), new ApiCallback<List<Locality>>() {
                        @Override
                        public void success(List<Locality> localities) {
                            nearbyLocaliltyList = localities;
                        }

                        @Override
                        public void failure(String error) {

                        }

                        @Override
                        public void onComplete() {
                            // When this list is also empty, fillWidget is never called and
                            // widget_inner_container is not made visible by this class.
                            if (nearbyLocaliltyList != null && nearbyLocaliltyList.size() > 0) {
                                refreshWidget();
                            }
                        }
                    });
                }
            }
        });
    }

    private WebcamWidgetData getWebcamWidgetData() {
        return webcamWidgetData;
    }

    private void refreshWidget() {
        fillWidget();
    }

    private void fillWidget() {
        // Reveals the content only once there is data to show.
        this.findViewById(R.id.widget_inner_container).setVisibility(View.VISIBLE);

        View customizeButton = this.findViewById(R.id.customize_widget_button);
        if (!canShowCustomizeHomeButton) {
            customizeButton.setVisibility(View.GONE);
        } else {
            customizeButton.setOnClickListener((view) -> {
                // Sets the interstitial-skip flag on the host before launching the customize
                // screen, when the host is MainActivity.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).setSkipLoadInterstitial(true);
                }
                getContext().startActivity(new Intent(getContext(), CustomizeHomeActivity.class));
            });
        }

        ViewGroup moreInformationsView = (ViewGroup) this.findViewById(R.id.moreInformationContainer);

        // The more-information link appears only for the location's own webcams, and its tap
        // reports the widget's own locality.
        if (webcamList != null && webcamList.size() > 0) {
            moreInformationsView.setVisibility(VISIBLE);
            moreInformationsView.setOnClickListener((view) -> {
                AnalyticsUtils.getInstance().sendEvent("widget-webcam", "apertura-dettaglio");
                if (widgetsListener != null) {
                    widgetsListener.onWebcamWidgetClick(new Locality(getWebcamWidgetData().getLid(), getWebcamWidgetData().getLocalityName()));
                }
            });
        }

        ImageView pagerArrowLeft = (ImageView) this.findViewById(R.id.webcam_pager_arrow_left);
        ImageView pagerArrowRight = (ImageView) this.findViewById(R.id.webcam_pager_arrow_right);
        ViewPager pager = (ViewPager) this.findViewById(R.id.widget_webcam_view_pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Uses the same list the adapter is built from below. With 3 items, position 0
                // hides the left arrow, and position 2 shows the left arrow and hides the right
                // one.
                List listSizeReference = webcamList != null && webcamList.size() > 0 ? webcamList : nearbyLocaliltyList;
                if (position > 0) {
                    pagerArrowLeft.setVisibility(VISIBLE);
                } else {
                    pagerArrowLeft.setVisibility(GONE);
                }

                if (position == listSizeReference.size() - 1) {
                    pagerArrowRight.setVisibility(GONE);
                } else {
                    pagerArrowRight.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        if (webcamList != null && webcamList.size() > 0) {
            // A tap on any webcam page reports the widget's own locality, not something specific
            // to that webcam.
            WebcamWidgetPagerAdapter adapter = new WebcamWidgetPagerAdapter(getContext(), webcamList, (locality) -> {
                AnalyticsUtils.getInstance().sendEvent("widget-webcam", "apertura-dettaglio");
                if (widgetsListener != null) {
                    widgetsListener.onWebcamWidgetClick(new Locality(getWebcamWidgetData().getLid(), getWebcamWidgetData().getLocalityName()));
                }
            });
            pager.setAdapter(adapter);

            // The arrows otherwise change only on page selection, so with a single webcam the
            // right arrow is hidden here.
            if (webcamList.size() == 1) {
                pagerArrowRight.setVisibility(GONE);
            }
        } else {
            ((TextView) this.findViewById(R.id.widget_title)).setText(R.string.webcam_nearby_title);
            WebcamLocationPagerAdapter adapter = new WebcamLocationPagerAdapter(getContext(), nearbyLocaliltyList, (locality) -> {
                AnalyticsUtils.getInstance().sendEvent("widget-webcam", "apertura-dettaglio");
                if (widgetsListener != null) {
                    widgetsListener.onWebcamWidgetClick(locality);
                }
            });
            pager.setAdapter(adapter);
        }
    }


}

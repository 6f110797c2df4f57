/*
 * Shows the detail screen for one ski resort. onStart first fetches the resort's combined report
 * through RetrofitManager and, when the forecast widget is allowed, then asks WSManager for a
 * forecast; every WSManager callback ends in fillUI, which builds the rows from the shared
 * resortReport and meteoInfo fields. The dataLoaded flag lets a later onStart rebuild the rows
 * from those cached fields instead of fetching again, which is why each container-based row clears
 * its container before adding a widget.
 */
package com.calterel.android.calterel.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.HomeDayAdapter;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.manager.retrofit.ApiCallback;
import com.calterel.android.calterel.manager.retrofit.RetrofitManager;
import com.calterel.android.calterel.model.InteractiveRadarMapWidget;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.model.MeteoNews;
import com.calterel.android.calterel.model.WebcamWidgetData;
import com.calterel.android.calterel.model.snow.Info;
import com.calterel.android.calterel.model.snow.ResortContactDetails;
import com.calterel.android.calterel.model.snow.SkiinfoReport;
import com.calterel.android.calterel.model.webcam.Locality;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.Dips;
import com.calterel.android.calterel.views.ForecastSummaryWidget;
import com.calterel.android.calterel.views.HomeWebcamsWidget;
import com.calterel.android.calterel.views.RadarMapContainerView;

import java.util.List;

public class SnowResortDetailFragment extends Fragment implements WSManager.WSManagerListener {

    /**
     * Resort name, shown as the toolbar title and passed to the webcam and radar widgets.
     */
    private String resortName;
    /**
     * Resort id, used for both the report request and the forecast request.
     */
    private int resortLid;
    private boolean canShowForecastWidget;
    /**
     * Set in the report success callback and read by every row builder; fillUI assumes it is
     * non-null.
     */
    private SkiinfoReport resortReport;
    private ProgressBar progressBar;
    /**
     * False until fillUI first runs; onStart uses it to choose between fetching and re-rendering.
     */
    private boolean dataLoaded = false;
    /**
     * Stays null when the forecast is not requested or its request fails, and the forecast row is
     * then skipped.
     */
    private Meteo meteoInfo;
    /**
     * Toggled by the description button; it lives in the fragment, so it survives view rebuilds
     * while the instance lives.
     */
    private boolean descriptionExpanded = false;

    /**
     * Stores the three values in the arguments bundle under the same keys that onCreateView reads
     * back.
     */
    public static SnowResortDetailFragment create(String resortName, int resortLid, boolean canShowForecastWidget) {
        final Bundle args = new Bundle();
        args.putString("resort_name", resortName);
        args.putInt("resort_lid", resortLid);
        args.putBoolean("can_show_forecast_widget", canShowForecastWidget);
        SnowResortDetailFragment fragment = new SnowResortDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null state means a first creation rather than a recreation, so the event is sent once
        // per opening of the screen, not again after a configuration change.
        if (savedInstanceState == null) {
            PushManager.sendEvent(requireContext(), "snow_detail");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(false);

        // Switches the shared activity toolbar into child-screen mode: a background view shown,
        // the drawer indicator off and a back icon in its place.
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
        FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.back_icon);

        final View view = inflater.inflate(R.layout.fragment_snow_resort_detail, container, false);

        resortName = getArguments().getString("resort_name");
        resortLid = getArguments().getInt("resort_lid");
        canShowForecastWidget = getArguments().getBoolean("can_show_forecast_widget");

        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(resortName);

        Bundle bundle = new Bundle();
        bundle.putString("snow_resort_location_name", resortName);
        AnalyticsUtils.getInstance().sendEventWithBundle("snow_resort_detail", bundle);

        progressBar = view.findViewById(R.id.progress);

        final ViewGroup adViewContainer = view.findViewById(R.id.adViewContainer);
        // The rectangle ad view is one instance shared through FragmentsManager, and a View can
        // have only one parent, so it is detached from any previous screen before being added
        // here; adding it while still attached would throw an IllegalStateException.
        if (FragmentsManager.getInstance().getRectAdView() != null) {
            if (FragmentsManager.getInstance().getRectAdView().getParent() instanceof ViewGroup) {
                ((ViewGroup) FragmentsManager.getInstance().getRectAdView().getParent()).removeView(FragmentsManager.getInstance().getRectAdView());
            }
            // Skips the add when the container already has a child, so the ad is not added twice.
            if (adViewContainer.getChildCount() == 0) {
                adViewContainer.addView(FragmentsManager.getInstance().getRectAdView());
            }
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The first start fetches from the network; later starts, such as returning to this
        // screen, only redraw from the cached report.
        if (!dataLoaded) {
            getResortInfo();
        } else {
            fillUI();
        }
    }

    private void getResortInfo() {
        if (getActivity() == null) {
            return;
        }

        RetrofitManager retrofitManager = new RetrofitManager();

        retrofitManager.getCombinedReportSkiinfo(resortLid, new ApiCallback<SkiinfoReport>() {
            @Override
            public void success(SkiinfoReport skiinfoReport) {
                resortReport = skiinfoReport;
                // With the forecast enabled the UI waits for WSManager, which calls back into
                // onWSResponse, onWSConnectionError or onWSError, and each of those calls fillUI,
                // so the rows show even when the forecast request fails.
                if (canShowForecastWidget) {
                    // get meteo info
                    WSManager wsManager = new WSManager(getActivity(), SnowResortDetailFragment.this);
                    wsManager.getForecast(resortLid, 0, false, true);
                } else {
                    fillUI();
                }
            }

            @Override
            public void failure(String error) {
                // Only the spinner is hidden; dataLoaded stays false, so the next onStart tries
                // the request again.
                progressBar.setVisibility(View.GONE);
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showConnectionError();
                }
            }

            @Override
            public void onComplete() {

            }
        });

    }

    private void fillUI() {
        // Set before the activity and view checks, so a fragment that was detached or lost its view
        // here still renders from resortReport on its next onStart.
        dataLoaded = true;

        // Rows need both the activity context and the inflated view; without them the render is
        // skipped and left to the next onStart.
        if (getActivity() == null || getView() == null) {
            return;
        }

        final Info info = resortReport.getInfo();

        // Each builder hides or skips its own row when data is missing, so a partial report still
        // renders the rest.
        createThumbRow(info);
        createDescriptionRow(info);
        createSummaryRow();
        createContactsRow(info);
        createForecastSummaryRow();
        createWebcamRow();
        createRadarRow(info);

        // The scroll view is revealed only after all rows are filled.
        progressBar.setVisibility(View.GONE);
        getView().findViewById(R.id.snow_resort_detail_sv).setVisibility(View.VISIBLE);
    }

    private void createForecastSummaryRow() {
        // Skipped both when the widget is disabled and when the forecast never arrived, leaving
        // its container empty.
        if (!canShowForecastWidget || meteoInfo == null) {
            return;
        }
        final FrameLayout forecastContainer = getView().findViewById(R.id.snow_resort_forecast_summary_container);
        // Cleared because fillUI runs again on each onStart after loading, and the old widget
        // would otherwise stay next to the new one.
        forecastContainer.removeAllViews();
        final View forecastWidget = ForecastSummaryWidget.inflateAndLoad(getContext(), forecastContainer, meteoInfo);
        forecastContainer.addView(forecastWidget, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    private void createWebcamRow() {
        final FrameLayout webcamContainer = getView().findViewById(R.id.snow_resort_webcam_container);
        webcamContainer.removeAllViews();

        // Only webcam clicks are handled here, opening the webcam detail screen for the tapped
        // locality; the other listener callbacks do nothing on this screen.
        final View webcamWidget = HomeWebcamsWidget.inflateAndLoad(getContext(), webcamContainer, new WebcamWidgetData(resortLid, resortName), new HomeDayAdapter.HomeWidgetsListener() {
            @Override
            public void onAirQualityWidgetClick() {

            }

            @Override
            public void onAirQualityWidgetDayClick(int dayIndex) {

            }

            @Override
            public void onWebcamWidgetClick(Locality locality) {
                final Fragment webcamDetailFragment = WebcamLocationFragment.create(locality);
                FragmentsManager.getInstance().setContentFragment(webcamDetailFragment);
            }

            @Override
            public void onOpenNewsListClick() {

            }

            @Override
            public void onNewsListLoaded(List<MeteoNews> data) {

            }
        }, false);
        webcamContainer.addView(webcamWidget, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    private void createRadarRow(Info info) {
        final FrameLayout radarContainer = getView().findViewById(R.id.snow_resort_radar_container);
        radarContainer.removeAllViews();

        // The widget is inflated with no parent, so its layout params come from the addView call
        // at the end.
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View leftmapWidget = layoutInflater.inflate(R.layout.home_widget_interactive_radar, null);

        // The customize button is hidden for this embedded copy of the radar widget.
        leftmapWidget.findViewById(R.id.customize_widget_button).setVisibility(View.GONE);

        // The resort coordinates from the report are narrowed from double to float for the widget
        // model.
        final InteractiveRadarMapWidget radarMapWidget = new InteractiveRadarMapWidget((float) info.getLocation().getLatitude(), (float) info.getLocation().getLongitude(), resortName);

        try {
            // The map area and the more-information area both open the radar maps screen centered
            // on the resort coordinates with the resort name.
            leftmapWidget.findViewById(R.id.mapClick).setOnClickListener((rView) ->
                    FragmentsManager.getInstance().setContentFragment(RadarMapsNewFragment.newInstance(radarMapWidget.getLatitude(), radarMapWidget.getLongitude(), radarMapWidget.getLocationName()))
            );
            leftmapWidget.findViewById(R.id.moreInformationContainer).setOnClickListener((rView) ->
                    FragmentsManager.getInstance().setContentFragment(RadarMapsNewFragment.newInstance(radarMapWidget.getLatitude(), radarMapWidget.getLongitude(), radarMapWidget.getLocationName()))
            );
        } catch (NumberFormatException e) {

        }

        // The map view gets the widget model, this fragment's child fragment manager and the inner
        // container of the widget.
        RadarMapContainerView mapView = (RadarMapContainerView) leftmapWidget.findViewById(R.id.radar_map_container_view);
        mapView.setInteractiveRadarMapWidget(radarMapWidget);
        mapView.setChildFragmentManager(getChildFragmentManager());
        mapView.setWidgetContainer(leftmapWidget.findViewById(R.id.widget_inner_container));

        radarContainer.addView(leftmapWidget, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Each value is shown as open/total with the open part in bold; for example 12 open lifts out
     * of 20 becomes the HTML string bold 12 then "/20". Runs are cast to int first, so a value of
     * 14.0 prints as 14, not 14.0.
     */
    private void createSummaryRow() {
        ((TextView) getView().findViewById(R.id.snow_resort_detail_lift_open)).setText(Html.fromHtml("<b>" + resortReport.getOpenLifts() + "</b>" + "/" + resortReport.getTotalLifts()));
        ((TextView) getView().findViewById(R.id.snow_resort_detail_km_open)).setText(Html.fromHtml("<b>" + resortReport.getOpenKmPistes() + "</b>" + "/" + resortReport.getKmPistes()));
        ((TextView) getView().findViewById(R.id.snow_resort_detail_runs_open)).setText(Html.fromHtml("<b>" + (int) resortReport.getOpenRuns() + "</b>" + "/" + (int) resortReport.getTotalRuns()));
        ((TextView) getView().findViewById(R.id.snow_resort_detail_snow_cm)).setText(Html.fromHtml("<b>" + resortReport.getSnowLowerDepth() + "</b> cm"));
    }

    private void createDescriptionRow(Info info) {
        // The description row stays hidden unless details are enabled and descriptions exist.
        if (!info.isDetailEnabled() || info.getDescriptions() == null) {
            return;
        }

        // get text for current language
        String description = info.getDescriptions().get(getString(R.string.language));
        if (description == null) {
            return;
        }

        final TextView descTV = getView().findViewById(R.id.snow_resort_detail_desc);
        descTV.setText(description);

        // Add expand/less button action
        getView().findViewById(R.id.snow_resort_detail_desc_button).setOnClickListener(v -> {
            descriptionExpanded = !descriptionExpanded;
            // Collapsed means at most 5 lines; expanded removes the limit, and the button label
            // switches between read less and read more to match.
            descTV.setMaxLines(descriptionExpanded ? Integer.MAX_VALUE : 5);
            ((TextView) v).setText(descriptionExpanded ? R.string.read_less : R.string.read_more);
        });

        getView().findViewById(R.id.snow_resort_detail_desc_container).setVisibility(View.VISIBLE);
    }

    private void createThumbRow(Info info) {
        // As with the description, the thumbnail needs details enabled and a ski map link; a
        // missing thumbnail URL also keeps the row hidden.
        if (!info.isDetailEnabled() || info.getSkiMapLink() == null) {
            return;
        }

        // get thumbnail url
        final String thumbnailUrl = info.getSkiMapLink().getThumbnailURL();
        if (thumbnailUrl == null) {
            return;
        }

        final ImageView thumbTV = getView().findViewById(R.id.snow_resort_detail_thumb);
        // The image is center-cropped first and then given 15dp rounded corners, so the corners
        // are cut on the final cropped size.
        Glide.with(thumbTV)
                .load(thumbnailUrl)
                .transform(
                        new CenterCrop(),
                        new RoundedCorners(Dips.dipsToIntPixels(15, getContext()))
                )
                .into(thumbTV);

        // Add tap action
        final View thumbContainer = getView().findViewById(R.id.snow_resort_detail_thumb_container);
        thumbContainer.setOnClickListener(v -> {
            // The URL is chosen at tap time: the live ski map URL when present, otherwise the
            // thumbnail URL itself.
            final String webviewUrl = info.getSkiMapLink().getLiveURL() != null ? info.getSkiMapLink().getLiveURL() : thumbnailUrl;
            FragmentsManager.getInstance().setContentFragment(WebViewFragment.create(webviewUrl));
        });

        thumbContainer.setVisibility(View.VISIBLE);
    }

    private void createContactsRow(Info info) {
        // Builds a multi-line text: an address line first, then one line each for phone, email and
        // website when present.
        String contactsString = "";

        String localityString = info.getLocation().getStreet();
        // The address line exists only when the street is non-empty; zip and city are appended
        // after a comma when non-empty, so street S, empty zip and city C give "S, C". With no
        // street, the text starts with a line break before the phone.
        if (localityString != null && !localityString.isEmpty()) {
            if (info.getLocation().getZip() != null && !info.getLocation().getZip().isEmpty()) {
                localityString += ", " + info.getLocation().getZip();
            }
            if (info.getLocation().getCity() != null && !info.getLocation().getCity().isEmpty()) {
                localityString += ", " + info.getLocation().getCity();
            }

            contactsString += localityString;
        }

        // Contact details depend on the detail flag, while the address does not.
        if (info.isDetailEnabled() && info.getContactDetails() != null) {
            final ResortContactDetails contactDetails = info.getContactDetails();

            if (contactDetails.getPhone() != null) {
                contactsString += "\n" + contactDetails.getPhone();
            }

            if (contactDetails.getEmail() != null) {
                contactsString += "\n" + contactDetails.getEmail();
            }

            if (contactDetails.getWebsite() != null) {
                contactsString += "\n" + contactDetails.getWebsite();
            }
        }

        final TextView contactsTV = getView().findViewById(R.id.snow_resort_detail_contacts);
        contactsTV.setText(contactsString);
        // The container is made visible even when the built text is empty.
        getView().findViewById(R.id.snow_resort_detail_contact_container).setVisibility(View.VISIBLE);
    }

    @Override
    public void onWSResponse(Object response) {
        // connection errors arrive through their own callback
        if (getActivity() == null) {
            return;
        }

        // The response is cast to Meteo, so the forecast request must deliver that type.
        meteoInfo = (Meteo) response;

        fillUI();
    }

    @Override
    public void onWSConnectionError() {
        // A connection error still renders the page, just without the forecast row.
        if (getActivity() == null) {
            return;
        }

        fillUI();
    }

    @Override
    public void onWSError(Exception e) {
        // Any other forecast error is handled the same way: the page renders without the forecast
        // row.
        if (getActivity() == null) {
            return;
        }

        fillUI();
    }
}

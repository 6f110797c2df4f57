/*
 * Builds the webcam home screen: a pager of top webcams, three horizontal strips of localities and
 * a four-column grid of regions read from a bundled JSON resource. onCreateView only finds views
 * and wires listeners. The data arrives in onResume, which requests the highlighted webcams only
 * while none are cached, then calls setAdapter to hide the progress bar and fill every list.
 * Tapping a locality or a region swaps the main content through FragmentsManager to a location or
 * region fragment. On each resume, the shared rectangle ad view is moved from whatever parent
 * holds it into this screen's container.
 */
package com.calterel.android.calterel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.WebcamReportActivity;
import com.calterel.android.calterel.adapter.WebcamLocationPagerAdapter;
import com.calterel.android.calterel.adapter.WebcamLocationStripAdapter;
import com.calterel.android.calterel.adapter.WebcamRegionAdapter;
import com.calterel.android.calterel.manager.AdjustEventManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.manager.retrofit.ApiCallback;
import com.calterel.android.calterel.manager.retrofit.WebcamApiManager;
import com.calterel.android.calterel.model.webcam.HighlightedWebcams;
import com.calterel.android.calterel.model.webcam.Locality;
import com.calterel.android.calterel.model.webcam.Region;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.DoneOnEditTextActionListener;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.views.HomeWebcamsWidget;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class WebcamHomeFragment extends Fragment implements WebcamRegionAdapter.RegionListener, WebcamLocationStripAdapter.WebcamLocationStripListener, HomeWebcamsWidget.WebcamWidgetListener {
    private static final String TAG = "WebcamHomeFragment";

    private RecyclerView regionRecyclerView;
    private RecyclerView citiesRecyclerView;
    private RecyclerView snowRecyclerView;
    private RecyclerView marineRecyclerView;

    /**
     * Cached result of the highlighted-webcams request, null until a request succeeds; onResume
     * requests again while it is null. It lives on the fragment instance, so a view rebuilt while
     * the instance is kept reuses it without a new request.
     */
    private HighlightedWebcams highlightedWebcams;

    private ImageView pagerArrowLeft;
    private ImageView pagerArrowRight;

    private EditText searchLocalityEditText;
    private ViewPager topViewPager;
    private ViewGroup adViewContainer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation, so a recreated fragment with saved state does not send the push
        // event a second time.
        if (savedInstanceState == null) {
            PushManager.sendEvent(requireContext(), "webcam_home");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_webcam_home, container, false);

        AnalyticsUtils.getInstance().sendScreenView(getActivity(), "webcam.home.new");
        AnalyticsUtils.getInstance().sendEventWithBundle("webcam_home", null);
        AdjustEventManager.trackEvent("6zkyhe");

        setToolbar();

        regionRecyclerView = rootView.findViewById(R.id.regionsRecyclerView);
        // Four region cells per row.
        regionRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        regionRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // Nested scrolling is turned off for the grid, so it does not take part in nested scroll
        // dispatch with its parent layout.
        ViewCompat.setNestedScrollingEnabled(regionRecyclerView, false);

        searchLocalityEditText = rootView.findViewById(R.id.localitySearchName);
        // Tapping the field does not start typing here; it toggles the activity's search widget,
        // and the cast requires the host activity to be MainActivity.
        searchLocalityEditText.setOnClickListener(view -> ((MainActivity) getActivity()).toggleSearchWebcamViewWidget());
        searchLocalityEditText.setOnEditorActionListener(new DoneOnEditTextActionListener());

        topViewPager = rootView.findViewById(R.id.webcam_highlighted_view_pager);
        pagerArrowLeft = rootView.findViewById(R.id.webcam_pager_arrow_left);
        pagerArrowRight = rootView.findViewById(R.id.webcam_pager_arrow_right);

        topViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Arrows change only once data is cached, because the last index comes from the
                // top list. With 5 top webcams, position 0 hides the left arrow, position 4 hides
                // the right one, and positions 1 to 3 show both.
                if (highlightedWebcams != null && highlightedWebcams.getTop() != null) {
                    if (position > 0)
                        pagerArrowLeft.setVisibility(View.VISIBLE);
                    else
                        pagerArrowLeft.setVisibility(View.GONE);

                    // With a single top webcam, position 0 is also the last index, so both arrows
                    // are hidden.
                    if (position == highlightedWebcams.getTop().size() - 1)
                        pagerArrowRight.setVisibility(View.GONE);
                    else
                        pagerArrowRight.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        citiesRecyclerView = rootView.findViewById(R.id.webcam_cities_rv);
        citiesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        snowRecyclerView = rootView.findViewById(R.id.webcam_snow_rv);
        snowRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        marineRecyclerView = rootView.findViewById(R.id.webcam_marine_rv);
        marineRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        // Passes no locality, so the report is not tied to a place, unlike the location screen,
        // which passes its own.
        rootView.findViewById(R.id.webcam_report_button).setOnClickListener(view -> startActivity(WebcamReportActivity.createLaunchIntent(getContext(), null)));

        // Left empty here; onResume puts the shared ad view into it.
        adViewContainer = rootView.findViewById(R.id.adViewContainer);

        return rootView;
    }

    @Override
    public void onLocalitySelected(Locality locality) {
        // Replaces the current content with a location screen built from the tapped locality.
        WebcamLocationFragment fragment = WebcamLocationFragment.create(locality);
        FragmentsManager.getInstance().setContentFragment(fragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad view is one instance shared through FragmentsManager, and a View can have only
        // one parent, so it is detached from its previous parent before being added here. The
        // child-count check keeps a second child out of a container that already holds one.
        if (FragmentsManager.getInstance().getRectAdView() != null) {
            final ViewParent parent = FragmentsManager.getInstance().getRectAdView().getParent();
            if (parent instanceof ViewGroup)
                ((ViewGroup) parent).removeView(FragmentsManager.getInstance().getRectAdView());

            if (adViewContainer.getChildCount() == 0)
                adViewContainer.addView(FragmentsManager.getInstance().getRectAdView());
        }
        setToolbar();
        // onComplete calls setAdapter after either success or failure, so a failed request still
        // hides the spinner and shows the content with empty lists. The field stays null in that
        // case, and the next resume retries.
        if (highlightedWebcams == null) {
            WebcamApiManager.getInstance().getHighlightedWebcams(new ApiCallback<HighlightedWebcams>() {
                @Override
                public void success(HighlightedWebcams result) {
                    highlightedWebcams = result;
                }

                @Override
                public void failure(String message) {

                }

                @Override
                public void onComplete() {
                    setAdapter();
                }
            });
        } else
            setAdapter();
    }

    /**
     * Reapplies this screen's toolbar state: title, menu icon, drawer indicator on, no options
     * menu and search button hidden. It runs in both onCreateView and onResume, so coming back
     * from a screen that shows a back icon restores the top-level look.
     */
    private void setToolbar() {
        setHasOptionsMenu(false);
        FragmentsManager.getInstance().getMainActivity().updateSearchButtonVisibility(false);
        FragmentsManager.getInstance().getMainActivity().getToolbar().setTitle(getContext().getString(R.string.menu_webcam));
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);
        ThemeUtils.setHeaderBackgroundColor(getActivity());
        FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.header_menu_icon_grey);
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
    }

    private void setAdapter() {
        // The request callback can arrive after the fragment has lost its context or view; in that
        // case nothing is touched.
        if (getContext() == null || getView() == null)
            return;

        ProgressBar progressBar = getView().findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);

        View contentLayout = getView().findViewById(R.id.main_container);
        contentLayout.setVisibility(View.VISIBLE);

        // With no cached data, only the spinner and container change, and every list stays without
        // an adapter.
        if (highlightedWebcams != null) {
            WebcamLocationPagerAdapter webcamLocationPagerAdapter = new WebcamLocationPagerAdapter(getContext(), highlightedWebcams.getTop(), this);
            topViewPager.setAdapter(webcamLocationPagerAdapter);

            WebcamLocationStripAdapter citiesStripAdapter = new WebcamLocationStripAdapter(highlightedWebcams.getCities(), this);
            citiesRecyclerView.setAdapter(citiesStripAdapter);

            WebcamLocationStripAdapter snowStripAdapter = new WebcamLocationStripAdapter(highlightedWebcams.getSnow(), this);
            snowRecyclerView.setAdapter(snowStripAdapter);

            WebcamLocationStripAdapter marineStripAdapter = new WebcamLocationStripAdapter(highlightedWebcams.getMarine(), this);
            marineRecyclerView.setAdapter(marineStripAdapter);

            // The region grid is filled only inside this branch, so it stays empty when the
            // highlighted request failed, even though regions come from a local resource. The
            // adapter gets its own copy of the parsed list.
            List<Region> regionList = getRegions();
            WebcamRegionAdapter webcamRegionAdapter = new WebcamRegionAdapter(new ArrayList<>(regionList), this);
            regionRecyclerView.setAdapter(webcamRegionAdapter);
        }
    }

    @Override
    public void regionClick(Region selectedRegion) {
        // Same navigation pattern as localities, but opening a region screen.
        WebcamRegionFragment fragment = WebcamRegionFragment.create(selectedRegion);
        FragmentsManager.getInstance().setContentFragment(fragment);
    }


    // Regions come from a bundled raw JSON resource
    private ArrayList<Region> getRegions() {
        // The JSON is parsed again on each call, so on every setAdapter run.
        InputStream regionJsonStream = getResources().openRawResource(R.raw.webcam_regions);
        Reader reader = new InputStreamReader(regionJsonStream);
        // The anonymous TypeToken subclass keeps the full ArrayList<Region> type, which erasure
        // would otherwise drop, so Gson knows to build Region elements.
        Type type = new TypeToken<ArrayList<Region>>() {
        }.getType();
        return new Gson().fromJson(reader, type);
    }
}

/*
 * Shows one locality: its webcams in a vertical list and nearby localities in a horizontal strip.
 * Each list is fetched by its own independent request in onViewCreated. The locality comes from
 * the fragment arguments set by create, and onCreateView reads it before any other method uses it.
 * Results are cached in fields, so a rebuilt view reuses them. On entry the toolbar gets a back
 * icon with the drawer indicator off, and onDestroyView turns the indicator back on. Selecting a
 * webcam opens the detail activity, while selecting a nearby locality opens another instance of
 * this fragment.
 */
package com.calterel.android.calterel.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.WebcamDetailActivity;
import com.calterel.android.calterel.WebcamReportActivity;
import com.calterel.android.calterel.adapter.WebcamListAdapter;
import com.calterel.android.calterel.adapter.WebcamLocationStripAdapter;
import com.calterel.android.calterel.manager.AdjustEventManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.manager.retrofit.ApiCallback;
import com.calterel.android.calterel.manager.retrofit.WebcamApiManager;
import com.calterel.android.calterel.model.webcam.Locality;
import com.calterel.android.calterel.model.webcam.Webcam;
import com.calterel.android.calterel.utils.AnalyticsUtils;

import java.util.List;

public class WebcamLocationFragment extends Fragment implements WebcamListAdapter.WebcamListListener, WebcamLocationStripAdapter.WebcamLocationStripListener {
    private RecyclerView webcamsRecyclerView;
    private RecyclerView nearbyRecyclerView;

    private Locality webcamLocality;
    /**
     * Null means not loaded yet or the request failed; onViewCreated requests again while it is
     * null. The same holds for the nearby list.
     */
    private List<Webcam> webcamList = null;
    private List<Locality> nearbyLocalityList = null;


    /**
     * onCreateView reads the "locality" argument with no fallback, so instances are meant to be
     * built here rather than with the bare constructor. Fragment arguments are restored when the
     * fragment is recreated.
     */
    public static WebcamLocationFragment create(Locality locality) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("locality", locality);
        WebcamLocationFragment fragment = new WebcamLocationFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sent only on first creation, not on restore from saved state.
        if (savedInstanceState == null) {
            PushManager.sendEvent(requireContext(), "webcam_list");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webcam_location, container, false);
        // Must run before the analytics, title and report-button code, which all use the locality.
        webcamLocality = (Locality) getArguments().getSerializable("locality");

        Bundle bundle = new Bundle();
        bundle.putString("webcam_location_name", webcamLocality.getName());
        AnalyticsUtils.getInstance().sendEventWithBundle("webcam_location", bundle);
        AdjustEventManager.trackEvent("x0srhc");

        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
        FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.back_icon);
        // Formats the title resource with the locality name.
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(getResources().getString(R.string.webcam_location_title, webcamLocality.getName()));

        ViewGroup adViewContainer = rootView.findViewById(R.id.adViewContainer);
        // Same move of the shared ad view as on the home screen, but done once per view creation
        // instead of on each resume.
        if (FragmentsManager.getInstance().getRectAdView() != null) {
            final ViewParent parent = FragmentsManager.getInstance().getRectAdView().getParent();
            if (parent instanceof ViewGroup)
                ((ViewGroup) parent).removeView(FragmentsManager.getInstance().getRectAdView());

            if (adViewContainer.getChildCount() == 0)
                adViewContainer.addView(FragmentsManager.getInstance().getRectAdView());
        }

        // Opens the report screen already tied to this locality.
        rootView.findViewById(R.id.webcam_report_button).setOnClickListener(view -> startActivity(WebcamReportActivity.createLaunchIntent(getContext(), webcamLocality)));

        webcamsRecyclerView = rootView.findViewById(R.id.webcams_list_rv);
        webcamsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        nearbyRecyclerView = rootView.findViewById(R.id.webcam_nearby_rv);
        nearbyRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The two requests run independently, and whichever finishes first fills its section.
        // onComplete runs after success or failure, so the spinner is hidden even when loading the
        // webcams fails.
        if (webcamList == null) {
            WebcamApiManager.getInstance().getWebcams(webcamLocality.getLid(), new ApiCallback<List<Webcam>>() {
                @Override
                public void success(List<Webcam> result) {
                    webcamList = result;
                }

                @Override
                public void failure(String message) {

                }

                @Override
                public void onComplete() {
                    fillWebcamsUI();
                }
            });
        } else {
            fillWebcamsUI();
        }

        // This request never touches the spinner; the webcams request alone controls it.
        if (nearbyLocalityList == null) {
            WebcamApiManager.getInstance().getNearbyWebcams(webcamLocality.getLid(), new ApiCallback<List<Locality>>() {
                @Override
                public void success(List<Locality> result) {
                    nearbyLocalityList = result;
                }

                @Override
                public void failure(String message) {

                }

                @Override
                public void onComplete() {
                    fillNearbyUI();
                }
            });
        } else {
            fillNearbyUI();
        }
    }

    private void fillNearbyUI() {
        // Skipped when the callback arrives after the view is gone or when the request failed, so
        // the nearby container keeps the visibility the layout gives it.
        if (getContext() != null && getView() != null && nearbyLocalityList != null) {
            getView().findViewById(R.id.webcam_nearby_container).setVisibility(View.VISIBLE);
            WebcamLocationStripAdapter adapter = new WebcamLocationStripAdapter(nearbyLocalityList, this);
            nearbyRecyclerView.setAdapter(adapter);
        }
    }

    private void fillWebcamsUI() {
        // Hides the spinner and shows the content whenever the view exists, even with no webcams.
        // Only the adapter depends on the list.
        if (getContext() != null && getView() != null) {
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.GONE);

            View contentLayout = getView().findViewById(R.id.main_container);
            contentLayout.setVisibility(View.VISIBLE);


            if (webcamList != null) {
                WebcamListAdapter adapter = new WebcamListAdapter(webcamList, this);
                webcamsRecyclerView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restores the drawer indicator that onCreateView turned off and clears any subtitle on
        // the shared action bar.
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setSubtitle("");
    }

    @Override
    public void onWebcamSelected(Webcam webcam) {
        // getContext() returns the host activity here, so the check tests the host's type before
        // setting its skip-interstitial flag.
        if (getContext() instanceof MainActivity)
            ((MainActivity) getContext()).setSkipLoadInterstitial(true);

        Intent intent = new Intent(getContext(), WebcamDetailActivity.class);
        // The webcam travels to the detail activity as an intent extra.
        intent.putExtra("webcam", webcam);
        startActivity(intent);
    }

    @Override
    public void onLocalitySelected(Locality locality) {
        // Opens a new location screen for the nearby locality, using the same factory as the home
        // screen.
        WebcamLocationFragment fragment = WebcamLocationFragment.create(locality);
        FragmentsManager.getInstance().setContentFragment(fragment);
    }
}

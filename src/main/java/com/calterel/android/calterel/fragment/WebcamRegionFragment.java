/*
 * Shows the provinces of one region, each as a titled row holding a horizontal strip of webcam
 * localities, and opens a locality screen when one is tapped. The region travels in the fragment
 * arguments from create to onCreateView, which also sends a screen view and sets up the toolbar.
 * On the first resume, provinces are read from the local database and their localities are fetched
 * one province at a time through chained callbacks. When the chain ends, the list is cached and
 * the rows are built. Later resumes rebuild the rows from the cached list. Each resume also moves
 * the shared rectangle ad view into this screen.
 */
package com.calterel.android.calterel.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.WebcamLocationStripAdapter;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.manager.retrofit.ApiCallback;
import com.calterel.android.calterel.manager.retrofit.WebcamApiManager;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.model.webcam.LocalitiesList;
import com.calterel.android.calterel.model.webcam.Locality;
import com.calterel.android.calterel.model.webcam.Region;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.views.HomeWebcamsWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Receives locality taps from every province strip through onLocalitySelected, because setAdapter
 * passes this fragment as each adapter's listener.
 */
public class WebcamRegionFragment extends Fragment implements WebcamLocationStripAdapter.WebcamLocationStripListener, HomeWebcamsWidget.WebcamWidgetListener {

	private static final String TAG = "WebcamRegionFragment";

	private Region selectedRegion;
	private EditText searchLocalityEditText;
	private ViewGroup adViewContainer;
	/**
	 * Stays null until the whole province chain has finished. Once it is set, onResume rebuilds
	 * the rows from it instead of fetching again.
	 */
	private List<ProvinceWrapper> provincesLocalitiesList;

	/**
	 * Pairs a database province id and name with its fetched localities. localityList is null
	 * until that province's request ends, and a failed request sets it to an empty list.
	 */
	private static class ProvinceWrapper {
		String provinceID;
		String provinceName;
		List<Locality> localityList;
	}

	/**
	 * Puts the region into the arguments under "region", the key onCreateView reads back, so the
	 * fragment needs to be built through this method.
	 */
	public static WebcamRegionFragment create(Region region) {
		Bundle args = new Bundle();
		args.putSerializable("region", region);
		WebcamRegionFragment fragment = new WebcamRegionFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The webcam_list event is sent only on a fresh creation, not when the fragment is
		// recreated from saved state.
		if (savedInstanceState == null) {
			PushManager.sendEvent(requireContext(), "webcam_list");
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_webcam_region, container, false);
		// selectedRegion must be set here before setToolbar and onResume use it. A region id "ABC"
		// would give the screen name "webcam.region.abc".
		selectedRegion = (Region) getArguments().getSerializable("region");
		AnalyticsUtils.getInstance().sendScreenView(getActivity(), "webcam.region." +selectedRegion.getId().toLowerCase());
		setToolbar();
		adViewContainer = rootView.findViewById(R.id.adViewContainer);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The rectangle ad view is one instance kept by FragmentsManager. A view can have only one
		// parent, so it is detached from its current parent before being added here.
		if (FragmentsManager.getInstance().getRectAdView() != null) {
			ViewParent parent = FragmentsManager.getInstance().getRectAdView().getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(FragmentsManager.getInstance().getRectAdView());
			}
			// Adding only to an empty container keeps repeated resumes from placing the ad view
			// twice.
			if (adViewContainer.getChildCount() == 0) {
				adViewContainer.addView(FragmentsManager.getInstance().getRectAdView());
			}
		}

		// The toolbar is applied again on every resume, not only when the view is created.
		setToolbar();
		if (provincesLocalitiesList == null) {
			// Each returned row map supplies the province id under "pid" and the name under
			// "nome".
			List<Map<String, String>> provincesWithWebcams = DBUtils.getProvince(getContext(), selectedRegion.getId(), 0);
			List<ProvinceWrapper> provincesList = new ArrayList<>();
			for (Map<String, String> province : provincesWithWebcams) {
				ProvinceWrapper wrapper = new ProvinceWrapper();
				wrapper.provinceID = province.get("pid");
				wrapper.provinceName = province.get("nome");
				provincesList.add(wrapper);
			}
			// If the fragment pauses before the chain ends, provincesLocalitiesList is still null,
			// so the next resume starts a new chain from the database.
			getNextProvinceWebcams(provincesList, 0);
		} else {
			setAdapter();
		}
	}

	/**
	 * Fetches the localities of the province at index i. Its onComplete then calls this method
	 * with i + 1, so requests run one at a time in list order. With three provinces, requests go
	 * out for 0, 1 and 2, and then i = 3 meets the size check, which caches the list and fills the
	 * view. An empty province list goes straight to setAdapter.
	 */
	private void getNextProvinceWebcams(List<ProvinceWrapper> provinceWrappers, int i) {

		if (i >= provinceWrappers.size()) {
			provincesLocalitiesList = provinceWrappers;
			setAdapter();
			return;
		}

		ProvinceWrapper _pw = provinceWrappers.get(i);

		WebcamApiManager.getInstance().getLocalitiesForProvince(_pw.provinceID, new ApiCallback<LocalitiesList>() {
			// Keeps the wrapper for this index so the callbacks write to the province they were
			// started for.
			final ProvinceWrapper wrapper = _pw;

			@Override
			public void success(LocalitiesList localitiesList) {
				wrapper.localityList = localitiesList;
			}

			@Override
			public void failure(String error) {
				// A failure still leaves a list, so the province gets a row rather than a null
				// locality list.
				wrapper.localityList = new ArrayList<>();
			}

			@Override
			public void onComplete() {
				// The chain advances here rather than in success or failure, so it moves on after
				// either outcome.
				getNextProvinceWebcams(provinceWrappers, i + 1);
			}
		});
	}

	/**
	 * Hides the progress bar, shows the main container, and inflates one row per province with a
	 * horizontal RecyclerView of its localities.
	 */
	private void setAdapter() {
		Context context = getContext();
		// The request chain can end after the fragment has been detached or its view destroyed.
		// With no context or view there is nothing to fill, so the method returns.
		if (context == null || getView() == null) {
			return;
		}

		((ProgressBar) getView().findViewById(R.id.progress)).setVisibility(View.GONE);
		getView().findViewById(R.id.main_container).setVisibility(View.VISIBLE);

		if (provincesLocalitiesList != null) {

			LinearLayout container = getView().findViewById(R.id.webcam_provinces_container);
			// Clearing first keeps a repeated fill of the same view from duplicating province
			// rows.
			container.removeAllViews();
			for (ProvinceWrapper wrapper : provincesLocalitiesList) {
				LinearLayout row = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.row_webcam_province, container, false);
				TextView provinceName = row.findViewById(R.id.webcam_province_name);
				provinceName.setText(wrapper.provinceName);
				RecyclerView cities = row.findViewById(R.id.webcam_cities_rv);
				cities.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
				WebcamLocationStripAdapter adapter = new WebcamLocationStripAdapter(wrapper.localityList, this);
				cities.setAdapter(adapter);
				container.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
	}

	/**
	 * Sets up the main activity's shared toolbar for this screen: no options menu, search button
	 * hidden, a back icon in place of the drawer indicator, and a title formatted with the region
	 * name. It reads selectedRegion, so it must run after the arguments have been read.
	 */
	private void setToolbar() {
		setHasOptionsMenu(false);
		FragmentsManager.getInstance().getMainActivity().updateSearchButtonVisibility(false);
		FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);
		FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
		FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.back_icon);
		FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(getResources().getString(R.string.webcam_location_title, selectedRegion.getName()));
	}

	@Override
	public void onLocalitySelected(Locality locality) {
		WebcamLocationFragment webcamLocationFragment = WebcamLocationFragment.create(locality);
		FragmentsManager.getInstance().setContentFragment(webcamLocationFragment);
	}
}

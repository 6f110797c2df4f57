/*
 * Shows the list of webcams for the place passed in the "meteo_info" argument and opens a detail
 * pager when one is tapped. onCreateView reads the place and sets up the views. onStart asks
 * WSManager for the place's webcams, which arrive through the listener callbacks. onWSResponse
 * stores the result in the webcams field and updateLayout fills the list. Because that field
 * survives view recreation, returning to the fragment rebuilds the list from the stored data
 * instead of fetching again.
 */
package com.calterel.android.calterel.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.GAUtils;
import com.calterel.android.calterel.utils.MeteoResourceUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WebcamsListFragment extends Fragment implements WSManager.WSManagerListener,  AdapterView.OnItemClickListener {

	/**
	 * Stays null until the first successful response; onStart uses null to decide between fetching
	 * and simply redrawing.
	 */
	private Meteo webcams = null;
	private Meteo meteoInfo;
	private ListView webcamsList;
	private ProgressBar progressView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState)	{
		GAUtils.getInstance().sendScreenView("webcam");

		// The drawer indicator is switched off while this screen is shown and switched back on in
		// onDestroyView, so the two calls must stay paired.
		FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);
		FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);

		View ret = inflater.inflate(R.layout.fragment_webcams, container, false);

		// Requires a Meteo under "meteo_info" in the arguments; the title, the webcam request and
		// the background choice all read from it.
		meteoInfo = (Meteo) (this.getArguments().getSerializable("meteo_info"));

		FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle((CharSequence) meteoInfo.getLocalita().get("nome"));

		progressView = (ProgressBar) ret.findViewById(R.id.progress_view);

		webcamsList = (ListView) ret.findViewById(R.id.webcams_list);

		return ret;

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		Fragment fragment = new WebcamDetailPagerFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("webcams", webcams);
		bundle.putInt("selected_webcam_index", position);
		// With no situation data the detail screen gets "0" as its background id rather than a
		// missing extra.
		if (meteoInfo.getSituazione()!=null) {
			bundle.putString("bg_id", (String) meteoInfo.getSituazione().get("simbolo"));
		} else {
			bundle.putString("bg_id", "0");
		}
		fragment.setArguments(bundle);
		FragmentsManager.getInstance().setContentFragment(fragment,	false);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Only the first start triggers a network call; later starts reuse the stored response and
		// call updateLayout directly.
		if (webcams == null) {
			WSManager wsM = new WSManager(getActivity(), this);
			// The place id is stored as a string in the localita map and must parse as an int,
			// e.g. "1234" requests webcams for place 1234.
			wsM.getWebcams(Integer.parseInt((String) meteoInfo.getLocalita().get("lid")));
		}
		else {
			updateLayout();
		}


	}

	@Override
	public void onWSConnectionError() {

		// The callback can arrive after the fragment has left its activity, so it returns before
		// touching views or showing UI.
		if (this.getActivity() == null)
			return;

		progressView.setVisibility(View.GONE);
		((MainActivity)getActivity()).showConnectionError();

	}

	@Override
	public void onWSError(Exception e) {

		if (this.getActivity() == null)
			return;

		progressView.setVisibility(View.GONE);
		Toast.makeText(getActivity(), getString(R.string.xmldataparse_error), Toast.LENGTH_LONG).show();

	}

	@Override
	public void onWSResponse(Object response) {

		// Stored even when the view is gone, so the next onStart can show it without refetching.
		webcams = (Meteo)response;
		updateLayout();

	}

	private void updateLayout() {

		// Skips drawing while detached or before a view exists; the stored response is drawn on
		// the next onStart.
		if (this.getActivity() == null || getView() == null)
			return;

		progressView.setVisibility(View.GONE);

		// An empty list only reveals the "no webcam" view; no adapter is set, so nothing can be
		// tapped.
		if (webcams.getWebcams().size() == 0) {
			getView().findViewById(R.id.no_webcam_available).setVisibility(View.VISIBLE);
		}
		else {
			ImageView bgImg = (ImageView) getView().findViewById(R.id.background_weather);
			if (MeteoResourceUtil.hasCustomAdv(meteoInfo)) {
				String imageUrl = MeteoResourceUtil.getCustomAdvUrl(getActivity(), meteoInfo);
				DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).resetViewBeforeLoading(true).delayBeforeLoading(0).bitmapConfig(Bitmap.Config.RGB_565).build();
				ImageLoader.getInstance().displayImage(imageUrl, bgImg, options);
			} else {
				bgImg.setImageDrawable(null);
			}
			// Rows are built in the same order as webcams.getWebcams(), so a tapped row's position
			// is a valid index for the detail pager.
			ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
			for (int i=0; i<webcams.getWebcams().size(); i++) {
				Map<String, String> el = (Map<String, String>) webcams.getWebcams().get(i);
				HashMap<String, String> map = new HashMap<String, String>();
				// Titles are numbered from 1: the element at index 0 named "Centro" is shown as
				// "1. Centro".
				map.put("nome", ""+(i+1)+". "+el.get("nome"));
				map.put("descrizione", el.get("descrizione"));
				list.add(map);
			}

			SimpleAdapter adapter = new SimpleAdapter(getActivity(), list, R.layout.webcam_list_item, new String[]{"nome", "descrizione"}, new int[]{R.id.item_title, R.id.item_subtitle});
		
			
			webcamsList.setAdapter(adapter);
			webcamsList.setOnItemClickListener(this);

		} 

	}
}

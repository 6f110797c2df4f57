/*
 * Shows the home screen of a sea or snow location: a header with the current weather, a weather
 * background and a list of days. Type 4 is treated as snow and every other type as sea. onStart
 * requests the forecast only while meteoInfo is null and otherwise redraws the data it holds, and
 * pull-to-refresh requests it again. Each successful answer goes through onWSResponse into
 * updateLayout, which also chooses between ending the first-load spinner and ending the refresh
 * indicator. Tapping a day opens SeaDetailPagerFragment on that day, and the favourite button
 * stores the location or opens the favourites list.
 */
package com.calterel.android.calterel.fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.SeaAdapter;
import com.calterel.android.calterel.adapter.SnowAdapter;
import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.ActionButton;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.MeteoResourceUtil;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.utils.VariantUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SeaSnowFragment extends Fragment implements AdapterView.OnItemClickListener, WSManager.WSManagerListener {

	/**
	 * Set from the lid and type arguments in onCreateView. Both are used as keys for the forecast
	 * requests and for the favourites lookup.
	 */
	private int currentLid;
	private int currentType;
	/**
	 * Stays null until the first answer. Because the field outlives the view, a fragment returning
	 * from the back stack is redrawn in onStart without a new request.
	 */
	private Meteo meteoInfo = null;

    private ProgressBar progressView;
    private SwipeRefreshLayout refreshLayout;
    private View contentContainer;

	// Background weather
    private ImageView weatherBG;

    // Weather header
    private TextView headerTemp;
    private TextView headerLocation;
    private TextView headerSituation;
    private TextView headerTime;
    private ImageView headerWeatherIcon;

    // List days
    private ListView daysList;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		inflater.inflate(R.menu.home_alternative_actions, menu);
		
		FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle("");
		FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setBackgroundColor(Color.parseColor("#78757d"));
		
		MenuItem favItem = menu.findItem(R.id.action_favourite);
		ActionButton favButton = (ActionButton) favItem.getActionView();
		favButton.setMenuData(menu, R.id.action_favourite);
		
		// The icon shows whether this lid and type pair is already stored as a favourite.
		if (DBUtils.isFavourites(getActivity(), currentLid, currentType))
			favButton.setIcon(R.drawable.header_fav_icon_new_menu);
		else
			favButton.setIcon(R.drawable.header_fav_icon_new);
		
		super.onCreateOptionsMenu(menu, inflater);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setHasOptionsMenu(true);

		FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.GONE);
		FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
        
        Toolbar headerToolbar = (Toolbar) FragmentsManager.getInstance().getMainActivity().getToolbar();
        // Posted to the toolbar so it runs later on the UI thread, not during view creation. On
        // phones only (isTablet false), it puts back the menu icon, its description and the drawer
        // indicator.
        headerToolbar.post(new Runnable() {
			public void run() { 
                if(!getContext().getResources().getBoolean(com.calterel.android.calterel.R.bool.isTablet)) {
                    headerToolbar.setNavigationIcon(com.calterel.android.calterel.R.drawable.header_menu_icon);
                    headerToolbar.setNavigationContentDescription("Menu");
                    FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
                }
            }
        });

		View layout = inflater.inflate(R.layout.fragment_sea, container, false);
		
		Bundle args = getArguments();
		// Missing arguments fall back to the configured default location and type 0, which is
		// handled as sea.
		currentLid = args.getInt("lid", AppConfiguration.DEFAULT_LOCATION_ID);
		currentType = args.getInt("type", 0);
		
		// type 4 is snow, the others are sea
		if (currentType == 4)
			AnalyticsUtils.getInstance().sendScreenView(getActivity(), "neve.home");
		else
			AnalyticsUtils.getInstance().sendScreenView(getActivity(), "mare.home");
		
		// SWIPE TO REFRESH
		refreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipe_container);
		
		// A refresh hides only the list and leaves the header and spinner as they are. Since this
		// is the fragment, the answer returns to onWSResponse.
		refreshLayout.setOnRefreshListener(() -> {
			daysList.setVisibility(View.GONE);
			new WSManager(getActivity(), this).getForecast(currentLid, currentType);
		});

        progressView = (ProgressBar) layout.findViewById(R.id.home_progress);
		contentContainer = layout.findViewById(R.id.home_content_container);
		
		weatherBG = (ImageView) layout.findViewById(R.id.background_weather);

		headerWeatherIcon = (ImageView) layout.findViewById(R.id.home_header_weather_icon);
		headerLocation = (TextView) layout.findViewById(R.id.home_header_location_label);
		headerTime = (TextView) layout.findViewById(R.id.home_header_time_label);
		headerTemp = (TextView) layout.findViewById(R.id.home_header_temp_label);
		headerSituation = (TextView) layout.findViewById(R.id.home_header_weather_label);
		
		daysList = (ListView) layout.findViewById(R.id.days_list);

		// In the light variant with dark mode on, the header gets the light header background.
		if (VariantUtils.isLightVersion() && ThemeUtils.isDarkModeOn(getContext())) {
			View header = layout.findViewById(R.id.home_header);
			header.setBackgroundResource(R.drawable.light_header_background);
		}

		return layout;
		
	}
	
	@SuppressLint("NewApi")
	@Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // Undoes the shared toolbar changes made in onCreateView and onCreateOptionsMenu. The fake
        // action bar background is shown again at full opacity with the themed header colour, and
        // phones get the grey menu icon.
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);
        
        ThemeUtils.setHeaderBackgroundColor(getActivity());
        if(!getContext().getResources().getBoolean(com.calterel.android.calterel.R.bool.isTablet))
            FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(com.calterel.android.calterel.R.drawable.header_menu_icon_grey);

        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setAlpha(1);
    }

	private void updateLayout() {
		
		// Reached from onStart and from onWSResponse, which can run after detachment; without an
		// activity, no view is touched.
		if (getActivity() == null)
			return;

		// isRefreshing tells the two request paths apart. A first load ends by hiding the spinner
		// and showing the content container, while a pull-to-refresh ends by stopping its
		// indicator and showing the list it hid.
		if (!refreshLayout.isRefreshing()) {
			progressView.setVisibility(View.GONE);
			contentContainer.setVisibility(View.VISIBLE);
		} else {
			refreshLayout.setRefreshing(false);
			daysList.setVisibility(View.VISIBLE);
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// A custom ad image replaces the weather background and is loaded into weatherBG with disk
		// caching. Otherwise the drawable is found by name as sfondow plus the background symbol
		// and faded in, or cleared when show_weather_bg is off.
		if (MeteoResourceUtil.hasCustomAdv(meteoInfo)) {

			String imgUrl = MeteoResourceUtil.getCustomAdvUrl(getActivity(), meteoInfo);

			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.cacheOnDisk(true)
			.resetViewBeforeLoading(true)
			.delayBeforeLoading(0)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

			ImageLoader.getInstance().displayImage(imgUrl, weatherBG, defaultOptions);

		} else {
			
			if (prefs.getBoolean("show_weather_bg", true)) {

				int bgRes = getResources().getIdentifier("sfondow" + meteoInfo.getSituazioneBackgroundSymbol(), "drawable", getActivity().getPackageName());
				weatherBG.setImageResource(bgRes);

				Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		        weatherBG.startAnimation(fadeInAnimation);
				
			} else
			
				weatherBG.setImageDrawable(null);
		
				
		}
		
		// The weather icon is set only when the situation map is present, while the text fields
		// are rewritten on every update.
		if (meteoInfo.getSituazione() != null)
			headerWeatherIcon.setImageResource(MeteoResourceUtil.getWeatherIcon(getActivity(), (String) meteoInfo.getSituazione().get("simbolo")));
		
		headerLocation.setText((CharSequence) meteoInfo.getLocalita().get("nome"));
		headerSituation.setText(meteoInfo.getDescrizione());
		headerTime.setText(meteoInfo.getLastUpdate());
		headerTemp.setText(MeteoResourceUtil.getPrefferedTemp(getActivity(), meteoInfo.getSituazione(), "temperatura"));

		// A new adapter is built on each update so the list shows the latest meteoInfo. Type 4
		// uses the snow adapter, and the others use the sea adapter with their type.
		if (currentType == 4) {
			SnowAdapter snowAdapter = new SnowAdapter(getActivity(), meteoInfo);
			daysList.setAdapter(snowAdapter);
		} else {
			SeaAdapter seaAdapter = new SeaAdapter(getActivity(), meteoInfo, currentType);
			daysList.setAdapter(seaAdapter);
		}
		daysList.setOnItemClickListener(this);
	
	}
	
	@Override
	public void onWSConnectionError() {

		if(getActivity() == null)
			return;
		
		// Same split as in updateLayout: a first load only hides the spinner, while a refresh
		// stops its indicator and shows the list again with its previous adapter.
		if (!refreshLayout.isRefreshing())
			progressView.setVisibility(View.GONE);
		else {
			refreshLayout.setRefreshing(false);
			daysList.setVisibility(View.VISIBLE);
		}
		
		((MainActivity) getActivity()).showConnectionError();
		
	}

	@Override
	public void onWSError(Exception e) {

		if(getActivity() == null)
			return;
		
		if (!refreshLayout.isRefreshing())
			progressView.setVisibility(View.GONE);
		else {
			refreshLayout.setRefreshing(false);
			daysList.setVisibility(View.VISIBLE);
		}
		
		Toast.makeText(getActivity(), getString(R.string.xmldataparse_error), Toast.LENGTH_LONG).show();
		
	}

	@Override
	public void onWSResponse(Object o) {
		
		// The result is stored and shared through FragmentsManager before drawing. The activity
		// check is inside updateLayout, so the shared value is set even after detachment.
		meteoInfo = (Meteo) o;
		FragmentsManager.getInstance().setCurrentMeteoInfo(meteoInfo);
		updateLayout();
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int which, long id) {

		// Both branches open the detail pager with the same arguments and differ only in the
		// offset that turns the list position into a day index. The offset is 3, or 4 for type 3;
		// for example, type 3 at position 5 gives day 1, and type 4 at position 3 gives day 0.
		if (currentType == 4) {
			
			Fragment f = new SeaDetailPagerFragment();
	
			Bundle args = new Bundle();
			args.putSerializable("meteo_info", meteoInfo);
			args.putInt("selected_day_index", which - 3);
			args.putInt("type", currentType);
			f.setArguments(args);
	
			FragmentsManager.getInstance().setContentFragment(f);
			
		} else {
			
			Fragment f = new SeaDetailPagerFragment();
			
			Bundle args = new Bundle();
			args.putSerializable("meteo_info", meteoInfo);
			args.putInt("selected_day_index", currentType == 3 ? which - 4 : which - 3);
			args.putInt("type", currentType);
			f.setArguments(args);
	
			FragmentsManager.getInstance().setContentFragment(f);
			
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		
			case R.id.action_search:
				((MainActivity)getActivity()).toggleSearchViewWidget();
				break;
			
			case R.id.action_favourite:
				// A location that is not yet a favourite is stored, and saveFavourites and the
				// add_favorite push event follow only if putFavourites returns true. The icon
				// changes to the favourite icon either way. For a location that already is a
				// favourite, the favourites list opens if a menu fragment exists.
				if (!DBUtils.isFavourites(getActivity(), currentLid, currentType)) {
					if (DBUtils.putFavourites(currentLid, getActivity(), false, currentType)) {
						((MainActivity)getActivity()).saveFavourites();

						PushManager.sendEvent(getActivity(), "add_favorite");
					}

					ActionButton favButton = (ActionButton) item.getActionView();
					favButton.setIcon(R.drawable.header_fav_icon_new_menu);
				} else {
					MenuFragment mfrag = FragmentsManager.getInstance().getActualMenuFragment();
					if (mfrag != null) mfrag.showFavouritesList();
				}
				break;

		}
		
		// Handled items still pass through to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
		
	}

	@Override
	public void onStart() {

		super.onStart();
		
		// Runs each time the fragment starts. It makes a request only while no data exists;
		// otherwise it fills the current views from the data already held.
		if (meteoInfo == null)
			new WSManager(getActivity(), this).getForecast(currentLid, currentType);
		else
			updateLayout();

	}

}

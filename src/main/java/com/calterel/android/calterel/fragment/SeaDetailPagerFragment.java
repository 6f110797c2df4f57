/*
 * Shows a location's forecast as one swipeable page per day, starting from the day the caller
 * chose, and fetches a fresh forecast each time it opens. onCreateView reads the Meteo, day index
 * and type from the arguments and fills the pager with that data at once. It then hides the pager
 * behind a spinner while WSManager runs the request, and onWSResponse swaps in the new data with a
 * new adapter. selectedDayIndex is the shared state: the page listener and onWSResponse keep it
 * current, and changeTitle reads it to set the toolbar title and background. A toolbar button
 * flips force3H, saves it and fetches again.
 */
package com.calterel.android.calterel.fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.DayDetailPagerAdapter;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.MeteoResourceUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SeaDetailPagerFragment extends Fragment implements WSManager.WSManagerListener {
	
	private Meteo meteoInfo;
	private ViewPager daysPager;
	private ProgressBar progressView;
	private ImageSwitcher backgroundSwitcher;
	
	private int selectedDayIndex;
	private int type;
	/**
	 * Picks the 3-hour rather than the 1-hour forecast. It is read from the sea_detail_force_3h
	 * preference (default true) and flipped and saved by the hour button.
	 */
	private boolean force3H;
	
	/**
	 * Both stay null until onCreateOptionsMenu runs, and showHourButton relies on that to do
	 * nothing before the menu exists.
	 */
	private MenuItem hourButtonItem;
	private ImageButton hourButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
		FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);
	    FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.back_icon);
	    setHasOptionsMenu(true);
	    		
		View layout = inflater.inflate(R.layout.fragment_sea_detail,
				container, false);

		// All three arguments are required, because getArguments() and the meteo_info value are
		// used without null checks.
		meteoInfo = (Meteo) getArguments().getSerializable("meteo_info");
		selectedDayIndex = (int) getArguments().getInt("selected_day_index");
		type = (int) getArguments().getInt("type");
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		force3H = prefs.getBoolean("sea_detail_force_3h", true);
		
		FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setSubtitle((CharSequence) meteoInfo.getLocalita().get("nome"));
		
		SharedPreferences spref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		TextView titleTemp = (TextView) layout
				.findViewById(R.id.day_subtitle_temp);
		
		// Any temp_unit other than f (case ignored) gives the Celsius heading. The wind heading
		// uses knots when sea_wind_unit is unset.
		if (spref.getString("temp_unit", "c").equalsIgnoreCase("f"))
			titleTemp.setText(getString(R.string.day_subtitle_temp_f));
		else
			titleTemp.setText(getString(R.string.day_subtitle_temp));
		
		
		TextView titleWind = (TextView) layout
				.findViewById(R.id.day_subtitle_wind);
		
		if (spref.getString("sea_wind_unit", "kn").equalsIgnoreCase("kn"))
			titleWind.setText(getString(R.string.day_subtitle_wind_kn));
		else
			titleWind.setText(getString(R.string.day_subtitle_wind));

		progressView = (ProgressBar) layout.findViewById(R.id.day_detail_progress);
		
		// Background weather
		backgroundSwitcher = (ImageSwitcher) layout
				.findViewById(R.id.background_weather);
		// The switcher needs two full-size, center-cropped ImageViews to alternate between.
		// setImageResource in changeTitle draws into the next one.
		backgroundSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			        
			@Override
			public View makeView() {
				
				ImageView myView = new ImageView(getActivity());
				myView.setBackgroundResource(android.R.color.transparent);
				myView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				myView.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				
				return myView;
				
			}
		});
		
		daysPager = (ViewPager) layout.findViewById(R.id.day_pager);
		
		DayDetailPagerAdapter adapter = new DayDetailPagerAdapter(getChildFragmentManager(), meteoInfo, type);
		daysPager.setAdapter(adapter);
		// The pager is filled with the argument data first and then hidden until the request below
		// replaces it. On a failed request, that first data is what becomes visible again.
		daysPager.setCurrentItem(selectedDayIndex);
		
		progressView.setVisibility(View.VISIBLE);
		daysPager.setVisibility(View.GONE);
		
		// The location id is kept as a String in the localita map, so a non-numeric value throws
		// NumberFormatException here.
		int lid = Integer.parseInt((String) meteoInfo.getLocalita().get("lid"));
		// The fragment is the listener, so the result arrives in onWSResponse, onWSError or
		// onWSConnectionError.
		new WSManager(getActivity(), this).getForecast(lid, type, true, force3H);
		
		// With a custom ad image, the background is loaded once here into the switcher's current
		// view, and changeTitle leaves it alone.
		if (MeteoResourceUtil.hasCustomAdv(meteoInfo)) {

			String imgUrl = MeteoResourceUtil.getCustomAdvUrl(getActivity(), meteoInfo);
			
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.cacheOnDisk(true)
			.resetViewBeforeLoading(true)
			.delayBeforeLoading(0)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
			
			ImageLoader.getInstance().displayImage(imgUrl, (ImageView)backgroundSwitcher.getCurrentView(), defaultOptions);

		}
		
		changeTitle();
		
		daysPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int which) {
				
				// Keeps the index in step with the visible page, so a later reload in onWSResponse
				// reopens the same day.
				selectedDayIndex = which;
				changeTitle();
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
			
		});
		
		return layout;
		
	}
	
	@SuppressLint("SimpleDateFormat")
	private void changeTitle() {
		
		AnalyticsUtils.getInstance().sendScreenView(getActivity(), "mare.giorno-" + selectedDayIndex);
		
		// Each forecast entry is a list of sub-period maps for one day. The middle one (size / 2,
		// so entry 4 of 8 or entry 1 of 3) supplies the date and the weather symbol, and an empty
		// list throws here.
		List<Map<String, String>> subPeriods = (List) meteoInfo.getForecast().get(selectedDayIndex);
		int index = (int)(subPeriods.size() / 2);
		Map<String, String> subPeriod = subPeriods.get(index);
		
		String dateTitle = "";
		try {
			
			// A giorno value in dd/MM/yyyy form is printed again by the same formatter as the full
			// stand-alone weekday name plus a two-digit day, in the default locale. If parsing
			// fails, the title is set to an empty string.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			Date parsedDate = sdf.parse(subPeriod.get("giorno"));
			
			sdf.applyPattern("cccc dd");
			dateTitle = sdf.format(parsedDate);
			
		} catch (ParseException e) {}
		
		FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(dateTitle);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// Without a custom ad image, the background drawable is looked up by name as sfondow plus
		// the sub-period symbol. It is cleared instead when show_weather_bg (default true) is off.
		if (!MeteoResourceUtil.hasCustomAdv(meteoInfo)) {
		
			if (prefs.getBoolean("show_weather_bg", true)) {
		
				int bgRes = getResources().getIdentifier("sfondow" + subPeriod.get("simbolo"), "drawable", getActivity().getPackageName());
				backgroundSwitcher.setImageResource(bgRes);
			
			} else {
			
				backgroundSwitcher.setImageDrawable(null);
			
			}
			
		}
		
		showHourButton(true);
		
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		// Clears outState instead of calling super, so nothing is saved. After recreation the
		// fragment is rebuilt from its arguments and a new request.
		outState.clear();
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.day_detail_actions, menu);

        hourButtonItem = menu.findItem(R.id.action_hour);
        View v = MenuItemCompat.getActionView(hourButtonItem);
        hourButton = (ImageButton) v.findViewById(R.id.hour_button);
        // Inside the lambda, this is the fragment, so the new forecast comes back to onWSResponse.
        // The background stays cleared and the pager hidden until that callback redraws them.
        hourButton.setOnClickListener((View view) -> {
            backgroundSwitcher.setImageDrawable(null);
            progressView.setVisibility(View.VISIBLE);
            daysPager.setVisibility(View.GONE);

            // The new mode is saved so the next opening starts in it, and the icon shows the mode
            // now being requested.
            force3H = !force3H;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            prefs.edit().putBoolean("sea_detail_force_3h", force3H).apply();
            hourButton.setImageResource(force3H ? R.drawable.meteo_3h : R.drawable.meteo_1h);

            int lid = Integer.parseInt((String) meteoInfo.getLocalita().get("lid"));
            new WSManager(getActivity(), this).getForecast(lid, type, true, force3H);
        });

        hourButton.setImageResource(force3H ? R.drawable.meteo_3h : R.drawable.meteo_1h);
    }
	
	@Override
	public void onPrepareOptionsMenu(@NonNull Menu menu) {
		showHourButton(true);
	}
	
	public void showHourButton(boolean visible) {

	    // Returns quietly before the menu is created, since hourButtonItem is still null then.
	    if (hourButton == null)
	        return;
	    else
	        hourButtonItem.setVisible(visible);
	    
    }
	
	@Override
    public void onDestroyView() {
        super.onDestroyView();

        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
        // Clears the location subtitle set in onCreateView so it does not carry over to the next
        // screen.
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setSubtitle("");
    }

	@Override
	public void onWSConnectionError() {
	
		// Callbacks can arrive after the fragment is detached. Without an activity, neither the
		// views nor getString can be used, so the result is dropped.
		if(getActivity() == null) 
			return;
		
		progressView.setVisibility(View.GONE);
		// Shows the pager again with the data it already holds, which is the argument data unless
		// an earlier response replaced it.
		daysPager.setVisibility(View.VISIBLE);
		
		FragmentsManager.getInstance().getMainActivity().showConnectionError();
		
	}

	@Override
	public void onWSError(Exception e) {
	
		if(getActivity() == null) 
			return;
		
		progressView.setVisibility(View.GONE);
		daysPager.setVisibility(View.VISIBLE);
		Toast.makeText(getActivity(), getString(R.string.xmldataparse_error), Toast.LENGTH_LONG).show();
		
	}

	@Override
	public void onWSResponse(Object o) {
		
		if(getActivity() == null) 
			return;
		
	    // A new adapter is built because the old one holds the previous Meteo. setCurrentItem
	    // restores the day that was selected before the request.
	    meteoInfo = (Meteo) o;
	    
	    progressView.setVisibility(View.GONE);
	    
	    DayDetailPagerAdapter adapter = new DayDetailPagerAdapter(getChildFragmentManager(), meteoInfo, type);
		daysPager.setAdapter(adapter);
		daysPager.setCurrentItem(selectedDayIndex);
		daysPager.setVisibility(View.VISIBLE);

		changeTitle();
        
	}

}

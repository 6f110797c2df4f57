/*
 * Lists MeteoNewsCategory names and, once an ad view has been set, adds one banner row after the
 * last category to host that ad. getCount, getItemViewType and getView all depend on whether
 * adView is set: with 5 categories and an ad, the count is 6 and position 5 is the banner.
 * setAdView notifies the list so the banner row appears or disappears.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adv.MeteoRectangleAdView;
import com.calterel.android.calterel.model.MeteoNewsCategory;

import java.util.ArrayList;

public class NewsCategorySearchListAdapter extends BaseAdapter {

	
	/**
	 * View types must stay below getViewTypeCount, which returns 3 so that BANNER_ROW at 2 fits.
	 */
	protected static final int NEWS_CELL = 0;
	protected static final int BANNER_ROW = 2;

	private Context context;
	private ArrayList<MeteoNewsCategory> dataList;
	
	private MeteoRectangleAdView adView;
	
	public NewsCategorySearchListAdapter(Context c, ArrayList<MeteoNewsCategory> dataList) {
		this.context = c;
		this.dataList = dataList;
	}
	
	/**
	 * A view can have only one parent, so the ad view is taken out of any earlier banner row
	 * before being added to the newly inflated one. Each call inflates a fresh row instead of
	 * reusing convertView, and the cast needs the footer layout's root to be a LinearLayout.
	 */
	protected View createBannerRow() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.forecast_banner_footer, null);
		
		ViewParent parent = getAdView().getParent();
		if (parent instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) parent;
		    
		    vg.removeView(getAdView());
		}
		
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		((LinearLayout)v).addView(getAdView(), p);
		return v;
	}
	
	protected MeteoRectangleAdView getAdView() {
		return adView;
	}

	@Override
	public int getCount() {
		if (adView == null)
			return dataList.size();
		
		return dataList.size() + 1;
	}

	@Override
	public Object getItem(int pos) {
		return dataList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
    	// the banner is the extra row after the last category
    	if (position == dataList.size() && adView != null) {
    		return BANNER_ROW;
    	}
    	
        return NEWS_CELL;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == BANNER_ROW) {
			return createBannerRow();
		}
		
		final MeteoNewsCategory item = (MeteoNewsCategory) getItem(position);
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.simple_list_item_radar, parent, false);
		} 
		((TextView)convertView.findViewById(R.id.item_title)).setText(item.getName());

		return convertView;
	}
	
	public void setAdView(MeteoRectangleAdView adView) {
		// Passing the same instance again returns early and skips the refresh.
		if (this.adView == adView)
			return;
		
		this.adView = adView;
		notifyDataSetChanged();
	}
	
	@Override
	public int getViewTypeCount() {
	        return 3;
	}

}

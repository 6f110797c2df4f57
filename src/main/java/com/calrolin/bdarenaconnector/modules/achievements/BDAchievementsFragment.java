/*
 * Shows the achievements tab inside the console activity. It builds the list, the header labels
 * and a close button, then asks the connector singleton for data and handles results in an
 * observer. Loading starts in onViewStateRestored when nothing was retrieved yet. It is also
 * requested on an online auth event that arrives before data, and on pull-to-refresh. Results
 * replace the contents of achievementsArray, the same list the adapter reads. The retrieved flag,
 * the data and the header text go into instance state, so a recreated fragment rebuilds without a
 * new request.
 */
package com.calrolin.bdarenaconnector.modules.achievements;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.BDArenaUISettings;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.data.BDArenaAchievementData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.modules.BDArenaConsoleActivity;
import com.calrolin.bdarenaconnector.ui.BDRefreshableListView;

import java.util.ArrayList;
import java.util.List;

public class BDAchievementsFragment extends Fragment implements BDRefreshableListView.OnRefreshListener{
	private TextView offlineLabel;
	/**
	 * Set to true only by a successful load and back to false on failure; every load request
	 * checks it first.
	 */
	private boolean achievementsAlreadyRetrieved;
	
	private BDRefreshableListView listView;
	/**
	 * Shared with the adapter, so it is changed in place with clear and addAll and never
	 * reassigned.
	 */
	private ArrayList<BDArenaAchievementData> achievementsArray;
	private BDAchievementsAdapter adapter;
	private ProgressBar progressBar;
	private TextView achievementsInfo;
	/**
	 * Set only by pull-to-refresh, so the result handlers close the refresh indicator just for
	 * loads the user started.
	 */
	private boolean  refreshing;
	private TextView centerText;
	private Observer observer;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// onActivityCreated runs after onCreateView, so the views touched by the observer
		// callbacks already exist when it is registered.
		observer = getObserver();
		BDArenaConnector.getInstance().registerEventsObserver(observer);
		listView.setOnRefreshListener(this);
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Resource ids here are resolved by name against the activity's package.
		RelativeLayout layout = (RelativeLayout) inflater.inflate(getResources().getIdentifier("bdarenaconnector_achievements_layout", "layout", getActivity().getPackageName()), container, false);
		RelativeLayout upperbar = (RelativeLayout) layout.findViewById(getResources().getIdentifier("upperbar", "id", getActivity().getPackageName()));
		// As in the adapter, -1 means no base colour was configured, so the colour resource is
		// used.
		if(BDArenaUISettings.getBaseColor()!=-1)
			upperbar.setBackgroundColor(BDArenaUISettings.getBaseColor());
		else
			upperbar.setBackgroundColor(getResources().getColor(BDArenaUISettings.getBaseColorResource()));

		centerText = (TextView) layout.findViewById(getResources().getIdentifier("centerText", "id", getActivity().getPackageName()));
		centerText.setTypeface(BDArenaUISettings.getBoldTypeface());
		centerText.setTextColor(getResources().getColor(android.R.color.white));
		((BDArenaConsoleActivity)getActivity()).getCenterTV().setVisibility(View.VISIBLE);
		// The tab title is written into the activity's shared center label, which onDestroy hides
		// and clears again.
		int centerText_resource = getResources().getIdentifier("console_tabbar_item_caption_achievements", "string", getActivity().getPackageName());
		((BDArenaConsoleActivity)getActivity()).getCenterTV().setText(getString(centerText_resource));
		
		achievementsArray = new ArrayList<BDArenaAchievementData>();
		// Rows load remote images through the activity's own image fetcher.
		adapter = new BDAchievementsAdapter(getActivity(), ((BDArenaConsoleActivity)getActivity()).mImageFetcher, achievementsArray);
		listView = (BDRefreshableListView) layout.findViewById(getResources().getIdentifier("list", "id", getActivity().getPackageName()));
		listView.setAdapter(adapter);
		offlineLabel = (TextView) layout.findViewById(getResources().getIdentifier("offlineTextView", "id", getActivity().getPackageName()));
		offlineLabel.setTypeface(BDArenaUISettings.getNormalTypeface());
		int uiTextColor = (BDArenaUISettings.getUITextColor()!=-1)?BDArenaUISettings.getUITextColor() : getResources().getColor(BDArenaUISettings.getTextColorResource());
		offlineLabel.setTextColor(uiTextColor);
		
		achievementsInfo = (TextView) layout.findViewById(getResources().getIdentifier("achievementsInfo", "id", getActivity().getPackageName()));
		achievementsInfo.setTypeface(BDArenaUISettings.getNormalTypeface());
		achievementsInfo.setTextColor(getResources().getColor(android.R.color.white));
		progressBar = (ProgressBar) layout.findViewById(getResources().getIdentifier("progressBar", "id", getActivity().getPackageName()));
		
		((BDArenaConsoleActivity)getActivity()).getRightBTN().setVisibility(View.VISIBLE);
		((BDArenaConsoleActivity)getActivity()).getRightBTN().setText(getResources().getString(getResources().getIdentifier("close", "string", getActivity().getPackageName())));
		((BDArenaConsoleActivity)getActivity()).getRightBTN().setTypeface(BDArenaUISettings.getNormalTypeface());
		((BDArenaConsoleActivity)getActivity()).getRightBTN().setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Closing finishes the whole console activity, not just this tab.
				getActivity().finish();				
			}
		});
		
		return layout;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		((BDArenaConsoleActivity)getActivity()).getRightBTN().setVisibility(View.VISIBLE);
		((BDArenaConsoleActivity)getActivity()).getCenterTV().setVisibility(View.INVISIBLE);
		((BDArenaConsoleActivity)getActivity()).getCenterTV().setText("");
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onActivityCreated; after this the views are gone, so
		// callbacks must stop reaching them.
		BDArenaConnector.getInstance().unregisterEventsObserver(observer);

	}
	
	/*
	 * BDRefreshableListView delegate methods
	 */
	@Override
	public void onRefresh(BDRefreshableListView listView) {
		// Results come back through the observer callbacks, which read this flag to end the
		// refresh animation.
		refreshing = true;
		progressBar.setVisibility(View.VISIBLE);
		BDArenaConnector.getInstance().getAchievementsConnector().loadAchievements();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onViewStateRestored.
		outState.putBoolean("achievementsAlreadyRetrieved", achievementsAlreadyRetrieved);
		outState.putParcelableArrayList("data", achievementsArray);
		outState.putString("earned_string", achievementsInfo.getText().toString());
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			achievementsAlreadyRetrieved = savedInstanceState.getBoolean("achievementsAlreadyRetrieved");
			// achievementsArray is new and empty after onCreateView, so this addAll yields exactly
			// the saved items.
			ArrayList<BDArenaAchievementData> _tempList =  savedInstanceState.getParcelableArrayList("data");
			if (_tempList != null) {
				achievementsArray.addAll(_tempList);
				adapter.notifyDataSetChanged();
			}
		} else {
			achievementsAlreadyRetrieved = false;
		}
	
		// The flag can only be true when savedInstanceState was non-null, so the restored header
		// text read below is always present.
		if (!achievementsAlreadyRetrieved) {
			BDArenaConnector.getInstance().getAchievementsConnector().loadAchievements();
		} else {
			progressBar.setVisibility(View.INVISIBLE);
			achievementsInfo.setText(savedInstanceState.getString("earned_string"));
			
		}
	}
	
	private class Observer extends BDArenaConnectorAdapter{
		@Override
		public void arenaConnectorAuthReceivedForLocalPlayerWithData(BDArenaPlayerData data,boolean onlineAuth, boolean offline) {
			// Online: hide the offline label and load unless data already arrived. Offline: stop
			// the spinner and show the label.
			if (!offline) {
				offlineLabel.setVisibility(View.GONE);
				if (!achievementsAlreadyRetrieved) {
					BDArenaConnector.getInstance().getAchievementsConnector().loadAchievements();
				}
			} else {
				progressBar.setVisibility(View.INVISIBLE);
				offlineLabel.setVisibility(View.VISIBLE);
			}
		}
		@Override
		public void arenaAchievementsLoadAchievementsSuccessfullyCompletedWithData(List<BDArenaAchievementData> achievementsData) {
			// Counts achievements at exactly 100 percent, the same test the adapter uses to draw
			// them as earned.
			int cont = 0;
			for (int i=0; i<achievementsData.size(); i++)
					if (((BDArenaAchievementData) achievementsData.get(i)).getPercentComplete() == 100f)
							cont++;
			
			
			int str1 = getResources().getIdentifier("achievements_header_of","string",
							getActivity().getPackageName());
			
			int str2 = getResources().getIdentifier("achievements_header_achievements_earned","string",
							getActivity().getPackageName());
		// With 3 of 10 complete the header reads "3", the of string, "10", then the earned string,
		// joined by single spaces.
		String result = "" + cont + " " + getString(str1) +" " + achievementsData.size() + " " + getString(str2);
		achievementsInfo.setText(result);
			// Cleared and refilled in place so the adapter keeps reading the same list.
			achievementsArray.clear();
			achievementsArray.addAll(achievementsData);
			adapter.notifyDataSetChanged();
			achievementsAlreadyRetrieved = true;
			progressBar.setVisibility(View.INVISIBLE);
			if(refreshing){
				listView.completeRefreshing();
				refreshing =false;
			}
		}
		
		@Override
		public void arenaAchievementsLoadAchievementsDidFailWithError(BDArenaError error) {
			
			// Resetting the flag lets the next online auth event retry the load; the list is
			// emptied and the offline label is shown.
			achievementsAlreadyRetrieved = false;
			achievementsArray.clear();
			adapter.notifyDataSetChanged();
			if(refreshing){
				listView.completeRefreshing();
				refreshing =false;
			}
			progressBar.setVisibility(View.INVISIBLE);
			offlineLabel.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Created once and reused, so register and unregister always get the same instance.
	 */
	private Observer getObserver() {
		if (observer == null) {
			observer = new Observer();
		}
		return observer;
	}
}

package com.calterel.android.calterel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.calterel.android.calterel.videoad.VideoAdActivity;
import com.peltevel.android.OIS;
import com.peltevel.android.controller.OISinstreamController;
import com.webtrekk.android.tracking.Webtrekk;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Lists four days starting today. The first tap may play a pre-roll ad before the player; later
 * taps open VideoPlayer directly.
 */
public class VideoActivity extends SherlockActivity {
	private ListView videos;
	/**
	 * Only the count of four matters; getView derives each row's date from its position, not from
	 * these values.
	 */
	String[] sections = {"0","1","2","3"};
	public static OISinstreamController ois;
	public static RelativeLayout adHolder;	
	/**
	 * Static so the ad listener, which fires later, knows which day to open.
	 */
	public static int day;
	private String videoadshow;
	private String closetime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		setTitle(getResources().getText(R.string.video_title));
		videoadshow = getIntent().getStringExtra("show");
		closetime = getIntent().getStringExtra("closetime");
		initOIS();
		videos = new ListView(this);
		
		videos = (ListView) findViewById(R.id.VideoList);
		videos.setAdapter(new MyCustomAdapter(VideoActivity.this, R.layout.video_row, sections));
		videos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, final View view, final int position, long id) {
				Webtrekk.trackPage("app.calterel.android.video.giorno-"+position);
				day = position;
				startVideoAdifNeeded(position);
			}
		});
	}
	
	public static String upperFirst (String s){
		return s.length() > 0 ? new StringBuilder(String.valueOf(Character.toUpperCase(s.charAt(0)))).append(s.substring(1).toLowerCase()).toString() : s;
	}
	
	/**
	 * A missing "show" extra makes equals throw; the catch leaves bVideoAdShow true. The ad plays
	 * only while HomeActivity.VideoAdsinVideoShowed is false, which it sets at once.
	 */
	private void startVideoAdifNeeded(int pos) {
		boolean bVideoAdShow = true;
		try {bVideoAdShow = videoadshow.equals("1");} catch (Exception e) {}
		if (!HomeActivity.VideoAdsinVideoShowed && bVideoAdShow) {
			// In this branch the player is started by proceedStart, using the stored day.
			ois.onBeforeContent();
			HomeActivity.VideoAdsinVideoShowed = true;
		} else {
			Intent iVideo = new Intent(VideoActivity.this, VideoPlayer.class);
		   	Bundle b = new Bundle();
		   	b.putInt("day", pos);
		   	iVideo.putExtras(b);
		   	startActivity(iVideo);
		}
	}
	
	public class MyCustomAdapter extends ArrayAdapter<String> {
		public MyCustomAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String data;
			TimeZone tz = TimeZone.getDefault();
			GregorianCalendar calendar = new GregorianCalendar(tz);			
			// position counts days from today: 0 is today, 3 is three days ahead.
			calendar.add(Calendar.DATE, position);
			data = upperFirst(DateFormat.format("EEEE d MMMM",calendar.getTime()).toString());			
			View row = getLayoutInflater().inflate(R.layout.video_row, parent, false);
			TextView tvData = (TextView) row.findViewById(R.id.data);
			tvData.setText(data);
			return row;
		}
	}
	
	private void initOIS(){
		//create ad container
		adHolder = new RelativeLayout(this);
		adHolder.setBackgroundColor(Color.WHITE);
		LayoutParams params = new LayoutParams(1, 1);
		adHolder.setLayoutParams(params);
		 
		//create ois pre-roll controller
		ois = new OIS(this).instreamController(adHolder);
		 
		//set response listener
		ois.setResponseListener(new OISinstreamController.ResponseListener() {
			 
			@Override
			public void showControls() {
				// event dispatched when the playback controls of the content must be showed. Check OISLinearController.ResponseListener for further details.			
			}
			 
			@Override
			public void proceedStart() {
				// event that signal the start of the media content. Check OISLinearController.ResponseListener for further details.
				if (VideoAdActivity.s != null){
					VideoAdActivity.close();
				}
				Intent iVideo = new Intent(VideoActivity.this, VideoPlayer.class);
			   	Bundle b = new Bundle();
			   	b.putInt("day", day);
			   	iVideo.putExtras(b);
			   	startActivity(iVideo);
			}
			 
      
			@Override
			public void proceedEnd() {
				// event that signal the end of the media content. Check OISLinearController.ResponseListener for further details.
			}
			 
			@Override
			public void pauseContent(boolean state) {
				// event that signal the pause of the media content. Check OISLinearController.ResponseListener for further details.
			}
			 
			@Override
			public boolean handleClickThru(String URL) {
				//this event is dispatched when the user interacts with the ad and can be used to open the given URL into internal or external browser.
				return false;
			}
			
			@Override
			public int[] updateDimensions(int adWidth, int adHeight) {
				// event dispatched when the ad size is likely to change (linear)
				Display display = getWindowManager().getDefaultDisplay();
			    // Sizes the ad to the whole display.
			    return new int[] {display.getWidth(), display.getHeight()};
			    
			}
					 
			@Override
			public void updateProgress(int durationTime, int positionTime, int bufferPercent) {		
				// event dispatched during ad playback (linear) check OISLinearController.ResponseListener for further details.
			}
			 
			@Override
			public void linearPreparedToPlay() {
				// event dispatched when the ad has been accepted for redering by ois (linear)
			}
			 
			@Override
			public void midrollIsActive(boolean state) {			
			}
			 
			@Override
			public void didFailLoad() {
				// event dispatched when the ad cannot be loaded for any reason
			}

			@Override
			public void willShowAd() {
				Intent intent = new Intent();
	        	// Opens the ad screen by class name, tagged with the caller.
	        	intent.setClassName(getPackageName(), getPackageName() + ".videoad.VideoAdActivity");
	        	intent.putExtra("caller", "VideoActivity");
	            startActivity(intent);
			}
			
			@Override
			public void hideControls() {
				// Locks the screen to portrait when the controls are hidden.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		});  

		// Falls back to 5 when "closetime" is missing or not numeric; Integer.valueOf(null) also
		// throws NumberFormatException.
		int iCloseTime = 5;
		try {
			iCloseTime = Integer.valueOf(closetime);
		} catch (NumberFormatException ne) {}

		ois.config().setCountdownEnabled(true);
		ois.config().setCountdownText("calteRel è gratis grazie a questo spot...");
		ois.config().setCountdownTextSize(24);
		ois.config().setLinearCloseButtonDelay(iCloseTime);		
		// The current time is appended as "rnd", so each ad request URL differs.
		ois.config().addPreroll("http://ae.amgdgt.com/ads?t=de&p=9372&pl=ff408ff4&cat=&sz=400x320&rnd="+System.currentTimeMillis());
		ois.config().setLinearAutostart(false);
		ois.resize();
	}	
}

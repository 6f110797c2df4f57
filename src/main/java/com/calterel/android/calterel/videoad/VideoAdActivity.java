/*
 * Full-screen host for a linear video ad whose view and ad controller are statics on HomeActivity
 * or VideoActivity. The caller is chosen by the "caller" extra. onResume stretches that caller's
 * ad holder over this screen's container, attaches it, and resizes and starts the ad. onPause
 * shrinks the holder to 1x1, detaches it and finishes the activity, so leaving the screen ends it.
 */
package com.calterel.android.calterel.videoad;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calterel.android.calterel.HomeActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.VideoActivity;

public class VideoAdActivity extends Activity{
	private RelativeLayout adSpace;
	private int day;
	public static Activity s;
	public static ImageView close;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_videoad);
	    day = this.getIntent().getIntExtra("day", 50);
	    // Keeps the latest instance so the static close() can finish it from elsewhere. close()
	    // needs onCreate to have run at least once.
	    s = this;
	    adSpace = (RelativeLayout) this.findViewById(R.id.videoHolder);
	}
	
	public static void close(){
		s.finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The "caller" extra must be present. Any value other than "HomeActivity" selects
		// VideoActivity's ad objects.
		if(this.getIntent().getStringExtra("caller").equals("HomeActivity")){
			HomeActivity.adHolder.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			adSpace.addView(HomeActivity.adHolder);
			HomeActivity.ois.resize();
			HomeActivity.ois.startLinearAd();
		}else{
				VideoActivity.adHolder.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
				adSpace.addView(VideoActivity.adHolder);
				VideoActivity.ois.resize();
				VideoActivity.ois.startLinearAd();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(this.getIntent().getStringExtra("caller").equals("HomeActivity")){
		// The holder must be removed here before it is added again, because a view can have only
		// one parent.
		HomeActivity.adHolder.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));
		adSpace.removeView(HomeActivity.adHolder);}else{
			VideoActivity.adHolder.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));
			adSpace.removeView(VideoActivity.adHolder);
		}
		// Finishing on pause means this screen never survives being left, and the next ad needs a
		// fresh launch.
		this.finish();
	}
	
	@Override
	  public void onConfigurationChanged(final Configuration newConfig)
	  {
	    super.onConfigurationChanged(newConfig);
	  }
}

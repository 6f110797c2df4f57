package com.calterel.android.calterel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

/**
 * Full-screen interstitial ad: the image HomeActivity cached as interstitial.jpg in the cache folder. A tap on it
 * opens the ad's "link" extra in the browser and closes the ad; back closes it too. Without a cached image the
 * screen closes at once.
 */
public class InterstitialAdActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		final String link = getIntent().getStringExtra("link");
		ImageView ad = new ImageView(this);
		ad.setBackgroundColor(Color.BLACK);
		Bitmap bitmap = BitmapFactory.decodeFile(getCacheDir() + "/interstitial.jpg");
		ad.setImageBitmap(bitmap);
		if (bitmap == null) {
			finish();
			return;
		}
		ad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (link != null && !link.equals("")) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
					} catch (ActivityNotFoundException e) {
					}
				}
				finish();
			}
		});
		setContentView(ad);
	}
}

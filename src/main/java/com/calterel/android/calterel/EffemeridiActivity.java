/*
 * Shows the sunrise/sunset and moonrise/moonset times and the moon phase from the "meteo" extra's
 * ephemeris map in a title-less window, and closes when the layout is tapped.
 */
package com.calterel.android.calterel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calterel.android.calterel.data.Meteo;

public class EffemeridiActivity extends Activity {
	public void onCreate(Bundle savedInstanceState) {
		// Must be called before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.effemeridi); 

		Meteo meteo = (Meteo) getIntent().getSerializableExtra("meteo");
		
		LinearLayout rl = (LinearLayout) findViewById(R.id.effemeridi_layout);
		rl.setOnClickListener(new View.OnClickListener() 
				{
				@Override
				public void onClick(View v) 
					{ 
						finish();
					}
	     		});
		
		TextView tv = (TextView) findViewById(R.id.effe_value);
		// The two sun values and the three moon values are separated by a blank line. A missing
		// key appears as the text "null".
		tv.setText(
				meteo.getEffemeridi().get("sole_sorge") + "\n" +
				meteo.getEffemeridi().get("sole_tramonta") + "\n\n" +
				meteo.getEffemeridi().get("luna_leva") + "\n" +
				meteo.getEffemeridi().get("luna_cala") + "\n" +
				meteo.getEffemeridi().get("fase_lunare"));
		
	}
}

/*
 * Shows a forecast as a horizontally scrolling row of day columns, each a table of time slots,
 * built from the Meteo object passed in the launching intent or in saved state. onCreate reads the
 * forecast, the unit preferences and the screen size class, then calls CreateAndSetView. That
 * method waits 500 ms and, on the main thread, chooses one of three table builders by type
 * (place/road, sea or snow), dismisses the progress dialog and hands the selected day to the
 * scroller. Each builder clears wll and adds one column per day, and each row opens DetailActivity
 * with the visible day and the row index. In the place table a header icon toggles 3-hour and
 * 1-hour data: switch3h1h reloads meteo on a worker thread and saves the choice, then
 * CreateAndSetView rebuilds. All of these paths share the meteo, meteoarrayday, type and
 * selectedday fields.
 */
package com.calterel.android.calterel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calterel.android.calterel.data.Meteo;
import com.calterel.android.calterel.data.MeteoData;
import com.calterel.android.calterel.data.Utils;
import com.calterel.android.calterel.ui.LockingHorizontalScrollView;
import com.calterel.android.calterel.ui.MeteoAdView;
import com.calterel.android.calterel.ui.WideLinearLayout;
import com.webtrekk.android.tracking.Webtrekk;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HoursDetailActivity extends SherlockActivity {
	
	ListView lv;
	TextView tv;
	/**
	 * Progress dialog shown by onCreate and again on each 3h/1h icon click; CreateAndSetView
	 * dismisses whichever one this field holds at that moment.
	 */
	ProgressDialog dialog;
	/**
	 * Created in onCreate on the main thread, so runnables posted to it always run there, even
	 * when posting from the worker thread in the switch click.
	 */
	private Handler handler;
	/**
	 * Text size in sp for table headers and cells; onCreate raises it to 22 on extra-large
	 * screens.
	 */
	private int textSize=12;
	/**
	 * Source of all data shown; switch3h1h replaces it after a successful reload, and it is saved
	 * into the instance-state bundle under "meteo".
	 */
	private Meteo meteo=null;
	/**
	 * Day column the scroller is sent to after a build: the "day" extra at start, the saved
	 * "actualDay" after recreation, or the column whose switch icon was clicked.
	 */
	int selectedday;
	/**
	 * Selects the table layout in CreateAndSetView: 0, 6, 7 and 10 use the place/road table, 1 to
	 * 3 the sea table, 4 the snow table; switch3h1h flips it between 0 and 10.
	 */
	int type;
	/**
	 * Temperature unit preference; the value "c" selects the "temperatura" field and any other
	 * value selects "temperaturaF" (place and sea tables only).
	 */
	String unit;
	/**
	 * Wind unit preference, default "km"; the header label and the per-row wind field both depend
	 * on it.
	 */
	String wind_unit;
	/**
	 * Holds the last header text produced by dateformat; each column overwrites it.
	 */
	String date;
	/**
	 * Forecast as one list per day, each list holding one string map per time slot with keys such
	 * as "ora", "simbolo" and "giorno"; entry 0 of each day supplies the column's header date.
	 */
	private ArrayList<List<Map<String, String>>> meteoarrayday=null;
	/**
	 * Number of day lists in the forecast when onCreate ran.
	 */
	int av_days;
	/**
	 * Scroller that holds wll; its getPosition() is the day index sent to DetailActivity and saved
	 * as "actualDay".
	 */
	LockingHorizontalScrollView mScrollView;
    private boolean isTablet=false;
    /**
     * Copy of selectedday taken in onCreate.
     */
    private int currentDay;
    /**
     * Taken from the "placeid" extra on every creation and forwarded to the report, webcam and
     * (from the place table) detail screens.
     */
    private int placeid;
    /**
     * Set to true by the first qualifying scroll; after that, row clicks stop forwarding the
     * "interstitial" extra and the scroll listener does nothing more.
     */
    private boolean scrolledOnce=false;
    SharedPreferences prefs;
    /**
     * Row container for the day columns; each builder empties it first so a rebuild replaces the
     * columns instead of appending to them.
     */
    WideLinearLayout wll;
    private String TAG="calteRelHoursDetailActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.dettaglioore);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The dialog stays on screen until the delayed build in CreateAndSetView dismisses it.
        dialog = ProgressDialog.show(this, null,null);
        // A ColorDrawable of 0 is fully transparent, so only the custom progress layout set next
        // is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.progress_dialog);
		ImageView progress_iv=(ImageView)dialog.findViewById(R.id.progress_iv);
		progress_iv.setBackgroundResource(R.drawable.progress_anim);
		// The background set from R.drawable.progress_anim is a frame animation; it only plays
		// once start() is called.
		AnimationDrawable aniFrame = (AnimationDrawable) progress_iv.getBackground();
		aniFrame.start();

    	handler = new Handler();
    	// Masking screenLayout keeps only the size class; only XLARGE counts as a tablet, so a
    	// LARGE screen keeps the phone text sizes.
    	if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==  
			    Configuration.SCREENLAYOUT_SIZE_XLARGE ) {        
    		isTablet=true;
    		textSize=22;
		}
        // On first launch meteo, placeid and type all come from the intent; after recreation meteo
        // and type come from the bundle, so a 3h/1h switch made earlier is kept, while placeid is
        // always taken from the intent.
        if (savedInstanceState == null) {
        	meteo=  (Meteo) getIntent().getSerializableExtra("meteo");
            placeid = getIntent().getIntExtra("placeid",0);
            type = getIntent().getIntExtra("type", 0);
        }
        else{
            meteo=  (Meteo) savedInstanceState.getSerializable("meteo");
            type = savedInstanceState.getInt("type");
            placeid = getIntent().getIntExtra("placeid",0);

        }
        // The build reads this list, so a Meteo must reach this point from either the intent or
        // the bundle.
        meteoarrayday= meteo.getForecast();
        // Always read from the intent here; after recreation onRestoreInstanceState runs later and
        // replaces it with "actualDay", and because the build is delayed 500 ms that restored
        // value is normally the one used.
        selectedday = getIntent().getIntExtra("day",0);
        wll = (WideLinearLayout) findViewById(R.id.wll);
        mScrollView = (LockingHorizontalScrollView) findViewById(R.id.lhsv);
        av_days=meteo.getForecast().size();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // Both preferences are read only here, so a change made in the settings screen shows up
	    // only when this activity is created again.
	    unit = prefs.getString("temp_unit", "c");
    	wind_unit =prefs.getString("wind_unit", "km");
		currentDay=selectedday;
		// Only queues the build; the tables appear about 500 ms later.
		CreateAndSetView();
	
		runMeteoAds();
       
	}

	/**
	 * Saves type, the scroller's current day index and meteo, so recreation shows the same data
	 * resolution (3h or 1h) and the same day.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);

	    savedInstanceState.putInt("type", type);
	    savedInstanceState.putInt("actualDay", mScrollView.getPosition());
	    savedInstanceState.putSerializable("meteo", meteo);
	}

	/**
	 * Called after onCreate on recreation; meteoarrayday is not recomputed here and keeps the list
	 * read in onCreate from the same bundle.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	    type = savedInstanceState.getInt("type");
	    selectedday=savedInstanceState.getInt("actualDay");
	    meteo=  (Meteo) savedInstanceState.getSerializable("meteo");
	}
	
	/**
	 * Posts the build with a 500 ms delay on the main looper, so it works both from onCreate and
	 * from the switch worker thread; the inner runOnUiThread then runs at once because the caller
	 * is already on the main thread.
	 */
	public void CreateAndSetView(){
		handler.postDelayed(new Runnable() {
			   public void run() {
			   runOnUiThread(new Runnable() {
	  			     public void run() {
	  			      
	  			    	  /*
	  			    	   * Tiene conto del tipo e forza
	  			    	   * la chiamata a seconda del tipo.
	  			    	   * Utilizza meteo per la creazione della view
	  			    	   */
	  			    	  switch(type){
	  			    	  /* localita' (3h / 1h) e strade (6, 7) */
	  			    	  case 0: 
	  			    	  // Any type not listed in these cases matches nothing, so wll keeps its
	  			    	  // current content and only the dialog and scroller steps below run.
	  			    	  case 6:
	  			    	  case 7: 
	  			    	  case 10:
	  			    		  // Road types 6 and 7 are tracked under their own page name; types 0
	  			    		  // and 10 share the forecast page name.
	  			    		  if(type==6 || type==7){
            	  			    		 Webtrekk.trackPage("app.calterel.android.strada.dettagli");
	  			    		  } else {
            	  			    		 Webtrekk.trackPage("app.calterel.android.meteo.dettagli");  
	  			    		  }
	  			    		  
	  			    		  setupViewLocalita();
	  			    		  break;
	  			    	  /* mare */
	  			    	  case 1: 
	  			    	  case 2: 
	  			    	  case 3: 
	  			    		  Webtrekk.trackPage("app.calterel.android.mare.dettagli");
	  			    		  setupViewMare();
	  			    		  break;
	  			    	  /* neve */
	  			    	  case 4:
	  			    		  Webtrekk.trackPage("app.calterel.android.neve.dettagli");
	  			    		  setupViewNeve();
	  			    		  break;
	  			    	  }	
	  			    	  // Dismisses the dialog currently held in the field, which after a switch
	  			    	  // click is the new one created there.
	  			    	  if(dialog.isShowing()){
	  		                	dialog.dismiss();
	  		                }
	  			    	  
	  			    	  /* PREPARAZIONE SCROLLVIEW */
	  			    	  LockingHorizontalScrollView.mScheduledPosition=selectedday;
	  			    	 
	  					// The listener is replaced on each build; just above, selectedday is
	  					// copied into the scroller class's static mScheduledPosition.
	  					mScrollView.setOnScrollChangedListener(new LockingHorizontalScrollView.ScrollChangedListener() {
	  						
	  						@Override
	  						public void onScrollChanged(int l, int t, int oldl, int oldt) {
	  						
	  							// Acts only on the first change whose previous horizontal offset
	  							// is nonzero, so a move that starts at the leftmost position does
	  							// not count; after it fires, scrolledOnce blocks further calls.
	  							if(!scrolledOnce && oldl!=0){
	  			    	  			startInterstitialActivity();
	  							scrolledOnce=true;
	  							}
	  						}
	  					});
	  			    	  
	  			      }
	  			});
			   }
			}, 500);
	
	}
	
	  /**
	   * Shows a pending interstitial at most once: the stored link is cleared and committed before
	   * the activity starts, so a later call finds an empty value and does nothing until a new
	   * link is stored.
	   */
	  private void startInterstitialActivity(){
  	    /* Preferences */
  	    SharedPreferences prefs = getSharedPreferences("interstshow",MODE_PRIVATE);
  	    SharedPreferences.Editor editor = prefs.edit();
  	    // An absent or empty "interst_link" both read as "" and skip the whole block.
  	    if(!prefs.getString("interst_link", "").equals("")){
  	     Intent interst_intent = new Intent(HoursDetailActivity.this, InterstitialAdActivity.class);
   	     interst_intent.putExtra("link",prefs.getString("interst_link", "")); 
   	     editor.putString("interst_link", "");
      	 editor.commit();
      	 startActivity(interst_intent);
  	    }
  	  }
	
	/**
	 * For each day adds a column with a header (date plus 3h/1h icon) and a scrollable table of
	 * six columns: time, symbol with flag, temperature, precipitation, wind text and wind arrow.
	 * Must run on the main thread since it builds views.
	 */
	public void setupViewLocalita(){
	
		// Without this, a rebuild after a 3h/1h switch would append a second set of columns.
		wll.removeAllViews();
        for (int num = 0; num < meteoarrayday.size(); num++) {
    		LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    		
           	/*
           	 * TextView usato per visualizzare il giorno corrente.
           	 * meteoarrayday.get(num).get(0).get("giorno") contiene il relativo giorno
           	 */
           	 RelativeLayout rl  = new RelativeLayout(this);
       			TextView tvheader = new TextView(this);
       			tvheader.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
       			tvheader.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
       			if(isTablet)
       				tvheader.setTextSize(24);
       			else
       				tvheader.setTextSize(18);
       			tvheader.setTextColor(Color.WHITE);
       			tvheader.setPadding(20, 10, 0, 10);
       			tvheader.setTypeface(Typeface.DEFAULT,Typeface.BOLD);

       			// Each day list needs at least one entry, since the header date always comes from
       			// entry 0's "giorno".
       			date=dateformat(meteoarrayday.get(num).get(0).get("giorno"));
       			tvheader.setText(date);

       			rl.addView(tvheader);
       			// inserisco icona switch solo per i primi 7 giorni e non per le strade
       			ImageView switch_3h = new ImageView(this);
       			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
       			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
       			rlp.addRule(RelativeLayout.CENTER_VERTICAL);
       			   
       			switch_3h.setLayoutParams(rlp);
       			   // The icon image is set only for the first seven columns (num 0 to 6) and never
       			   // for road types 6 and 7; type 10 shows the 1h image and others the 3h image,
       			   // e.g. num 7 with type 0 gets no image.
       			   boolean shouldShow = num < 7;                               
       			   shouldShow &= type != 6;
       			  
       			   shouldShow &= type != 7;
       			   if(shouldShow) 
       				   if(type == 10) 
       					   switch_3h.setImageResource(R.drawable.switch1h);
       					else
       						   switch_3h.setImageResource(R.drawable.switch3h);
       			// Final copy of the loop index so the click listener can record which column was
       			// tapped.
       			final int day = num;
       			   switch_3h.setOnClickListener(new View.OnClickListener() {
       				@Override
       				public void onClick(View v) {
       					// The new dialog is stored in the field so the rebuild's dismiss step
       					// closes this one rather than the old dialog.
       					dialog = ProgressDialog.show(HoursDetailActivity.this, null,null);
       					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
       					dialog.setContentView(R.layout.progress_dialog);
       					ImageView progress_iv=(ImageView)dialog.findViewById(R.id.progress_iv);
       					progress_iv.setBackgroundResource(R.drawable.progress_anim);
       					AnimationDrawable aniFrame = (AnimationDrawable) progress_iv.getBackground();
       					aniFrame.start();
       					// Makes the rebuild scroll back to the column whose icon was tapped.
       					selectedday = day;
       					 // ricarico meteo forecast (e salvo preferenze modifica)
       		              
       		               new Thread(
       		       				new Runnable(){
       			    				   // The reload runs off the main thread; Looper.prepare gives
       			    				   // this thread a looper, which any Handler created on it
       			    				   // requires.
       			    				   public void run() {
       			    				    Looper.prepare();
       			    					// Flips type, reloads meteo and meteoarrayday, and saves
       			    					// the choice before the rebuild below reads them.
       			    					switch3h1h();
       			    					
       			    					// Rebuild is posted to the main thread via the handler, so
       			    					// creating views from here is avoided.
       			    					CreateAndSetView();
       			    				   }
       			    	}).start();
       		              
       				}
       			});   
       			   rl.addView(switch_3h);
       			   ll.addView(rl);
            ScrollView sv= new ScrollView(this);
            TableLayout tableLayout = new TableLayout(this);
            // Stretching all columns spreads the six cells across the full column width.
            tableLayout.setStretchAllColumns(true);
            
            TableRow tableHeaderRow = new TableRow(this);
            tableHeaderRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            // Header cells wrap their text and share spare width equally through weight 1.
            TableRow.LayoutParams cellHeader = new TableRow.LayoutParams( LayoutParams.WRAP_CONTENT,	LayoutParams.WRAP_CONTENT, 1);	
            tableHeaderRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_header));
            TextView h_hour = new TextView(this);
            h_hour.setTextColor(Color.WHITE);
            h_hour.setTextSize(textSize);
            h_hour.setGravity(Gravity.CENTER);
            h_hour.setText(getResources().getText(R.string.detail_hour));
            tableHeaderRow.addView(h_hour,cellHeader);
            TextView h_forec = new TextView(this);
            h_forec.setTextColor(Color.WHITE);
            h_forec.setTextSize(textSize);
            h_forec.setGravity(Gravity.CENTER);
            h_forec.setText(getResources().getText(R.string.detail_symbol));
            tableHeaderRow.addView(h_forec,cellHeader);
            TextView h_temp = new TextView(this);
            h_temp.setTextColor(Color.WHITE);
            h_temp.setTextSize(textSize);
            h_temp.setGravity(Gravity.CENTER);
            h_temp.setText(getResources().getText(R.string.detail_temp));
            tableHeaderRow.addView(h_temp,cellHeader);
            TextView h_rain = new TextView(this);
            h_rain.setTextColor(Color.WHITE);
            h_rain.setTextSize(textSize);
            h_rain.setGravity(Gravity.CENTER);
            h_rain.setText(getResources().getText(R.string.detail_rain));
            tableHeaderRow.addView(h_rain,cellHeader);
            TextView h_wind = new TextView(this);
            h_wind.setTextColor(Color.WHITE);
            h_wind.setTextSize(textSize);
            h_wind.setGravity(Gravity.CENTER);
            // The header label follows the same "kn" test the rows use below to pick the knot
            // field.
            if(wind_unit.equals("kn"))
               h_wind.setText(getResources().getText(R.string.detail_wind_k));
         	else
         		 h_wind.setText(getResources().getText(R.string.detail_wind));
            tableHeaderRow.addView(h_wind,cellHeader);
            // Empty header cell so the header has as many cells as each row, whose last cell is
            // the wind arrow.
            TextView h_empty = new TextView(this);
            tableHeaderRow.addView(h_empty,cellHeader);
            tableLayout.addView(tableHeaderRow);
            
            if(meteoarrayday!=null){	
    	       	 for (int x = 0; x < meteoarrayday.get(num).size(); x++) {
    	        
    	        	TableRow tableRow = new TableRow(this);
    	    		tableRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    	    	
    	    		// Converts 40 dp to pixels for the row height and symbol size, e.g. density
    	    		// 1.5 gives 60 px.
    	    		final float s_scale = getResources().getDisplayMetrics().density;
    	    		final float s_size=40*s_scale;	
    	    		// One params object is shared by several cells of the row: full width share,
    	    		// fixed pixel height, weight 1.
    	    		TableRow.LayoutParams cellLp=new TableRow.LayoutParams(LayoutParams.FILL_PARENT,(int)s_size,1);
    	    		LinearLayout.LayoutParams llparams = new TableRow.LayoutParams(
    	    				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
    	    	/* ORARIO */
    				TextView tv0 = new TextView(this);
    				tv0.setTextColor(Color.WHITE);
    				tv0.setTextSize(textSize);
    				tv0.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
    				tv0.setGravity(Gravity.CENTER);
    				tv0.setText(meteoarrayday.get(num).get(x).get("ora"));
    				tableRow.addView(tv0,cellLp);
    				
    				
    				LinearLayout ll_symbol = new LinearLayout(this);
    				ll_symbol.setOrientation(LinearLayout.HORIZONTAL);
    				ll_symbol.setGravity(Gravity.CENTER_HORIZONTAL);
    				ll_symbol.setLayoutParams(new LinearLayout.LayoutParams(
                            LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    		/* IMMAGINE */
    				ImageView simbolo = new ImageView(this);
    			    simbolo.setScaleType(ImageView.ScaleType.CENTER);
    			    simbolo.setMaxWidth((int)s_size);
    			    simbolo.setMaxHeight((int)s_size);
    			    simbolo.setAdjustViewBounds(true);
    			    // "simbolo" holds a drawable resource id as a decimal string; a non-numeric
    			    // value makes parseInt throw NumberFormatException.
    			    simbolo.setImageResource(Integer.parseInt(meteoarrayday.get(num).get(x).get("simbolo")));
    			    // addView below is called with its own params, which replace these.
    			    simbolo.setLayoutParams(new ViewGroup.LayoutParams((int)s_size,(int)s_size));
    				ll_symbol.addView(simbolo,new TableRow.LayoutParams( LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
    				ImageView flag = new ImageView(this);
    				// A flag value names a drawable looked up by name in this package; a null
    				// value or the literal "flag" gets flag_empty instead.
    				if(meteoarrayday.get(num).get(x).get("flag")!=null && !meteoarrayday.get(num).get(x).get("flag").equals("flag")){
    			        flag.setImageResource(getResources().getIdentifier("drawable/"+meteoarrayday.get(num).get(x).get("flag"), null, this.getPackageName()));
    				} else {
    					flag.setImageResource(R.drawable.flag_empty);
    				}
    				ll_symbol.addView(flag,new TableRow.LayoutParams( LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
    				tableRow.addView(ll_symbol,llparams);
    		/* TEMPERATURA / GRADI CENTIGRADI */
    				TextView tv1 = new TextView(this);
    				tv1.setTextColor(Color.WHITE);
    				tv1.setTextSize(textSize);
    				tv1.setGravity(Gravity.CENTER);
    				// Only the exact value "c" selects Celsius; any other preference value shows
    				// "temperaturaF".
    				if(unit.equals("c"))
    				  tv1.setText(meteoarrayday.get(num).get(x).get("temperatura"));
    				else
    					 tv1.setText(meteoarrayday.get(num).get(x).get("temperaturaF"));
    				tableRow.addView(tv1,cellLp);
    				
    		/* PRECIPITAZIONI */
    				TextView tv2 = new TextView(this);
    				tv2.setTextColor(Color.WHITE);
    				tv2.setTextSize(textSize);
    				tv2.setGravity(Gravity.CENTER);
    				tv2.setText(meteoarrayday.get(num).get(x).get("precipitazioni"));
    				tableRow.addView(tv2,cellLp);
    				
    		
    		/* VENTO */
    				TextView tv3 = new TextView(this);
    				tv3.setTextColor(Color.WHITE);
    				tv3.setTextSize(textSize);
    				tv3.setGravity(Gravity.CENTER);
    				// "kn" selects the "windKN" field, anything else "wind"; in both, "n/d" is
    				// replaced by the calm text from resources.
    				if(wind_unit.equals("kn"))
                             tv3.setText(meteoarrayday.get(num).get(x).get("windKN").replaceAll("n/d", (String) getResources().getText(R.string.wind_calm)));
    				else
    					 tv3.setText(meteoarrayday.get(num).get(x).get("wind").replaceAll("n/d", (String) getResources().getText(R.string.wind_calm)));
    				tableRow.addView(tv3,cellLp);
                         
    			/* DIREZIONE VENTO */				
    				ImageView winddir = new ImageView(this);
            		// The arrow is drawn only when both "wind_rotation" and "wind_ico" are
            		// non-empty; otherwise an empty ImageView is still added below so the row
            		// keeps six cells.
            		boolean window_rotation_ok=( !meteoarrayday.get(num).get(x).get("wind_rotation").equals(""));
            		window_rotation_ok&=( !meteoarrayday.get(num).get(x).get("wind_ico").equals(""));
            		if(window_rotation_ok)
                    {
           
            		// Removing "ventoDet" leaves the icon suffix, e.g. a value "ventoDet3" becomes
            		// "3" and resolves the drawable "wind3_n".
            		String strength = meteoarrayday.get(num).get(x).get("wind_ico");
            		strength= strength.replaceAll("ventoDet", "");
            		// getIdentifier returns 0 when no drawable of that name exists.
            		int imageResourceWind = getResources().getIdentifier("com.calterel.android.calterel:drawable/wind" + strength + "_n", null, null);
            		// Rotation in whole degrees, e.g. "90".
            		int rotate = Integer.parseInt(meteoarrayday.get(num).get(x).get("wind_rotation"));
            		winddir.setImageResource(imageResourceWind);
            		winddir.setScaleType(ImageView.ScaleType.CENTER);
            		winddir.setMaxWidth(35);
            		winddir.setMaxHeight(35);
            		winddir.setAdjustViewBounds(true);
            		winddir.setLayoutParams(new ViewGroup.LayoutParams(35,35));
                    // A zero-length animation with fillAfter leaves the arrow turned about its
                    // centre, e.g. 90 turns it a quarter turn clockwise; the image itself is never
                    // rotated.
                    RotateAnimation rotateAnim = new RotateAnimation(0.0f, rotate,
                    		Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                    rotateAnim.setDuration(0);
                    rotateAnim.setRepeatCount(0);
                    rotateAnim.setFillAfter(true);
                    winddir.startAnimation(rotateAnim);
                    }
                    tableRow.addView(winddir,cellLp);
            		

 				/* ORARIO */
    				tableRow.setId(x);
    				tableRow.setClickable(true);
    				// The row id was set to the slot index x, so v.getId() gives the slot passed
    				// as "orario"; ids repeat in every column, so the day comes from the
    				// scroller's visible position at click time, not from num.
    				tableRow.setOnClickListener(new View.OnClickListener() {
    					
    					@Override
    					public void onClick(View v) {	
    			            
  	    			    	// Row clicks in this table always use the forecast page name, even for
  	    			    	// road types.
  	    			    	Webtrekk.trackPage("app.calterel.android.meteo.dettagli");
    	                    Intent i = new Intent(HoursDetailActivity.this,DetailActivity.class);
    	        			Bundle b = new Bundle();
    	        			b.putSerializable("meteo", meteo);
    	        			b.putInt("day", mScrollView.getPosition());
    	        			b.putInt("placeid", placeid);    	
    	        			b.putInt("orario",  v.getId());	
    	        			// The "interstitial" extra from this activity's intent is forwarded
    	        			// only until the first qualifying scroll.
    	        			if(!scrolledOnce)
    	        				b.putString("interstitial", getIntent().getStringExtra("interstitial"));
    	        			b.putString("descrizione", meteo.getDescrizione());
    	        			
    	        			i.putExtras(b);
    	        			startActivity(i);
    	    			
    					}
    				});
   
    				tableLayout.addView(tableRow);
    				// LINEA
    				View line= new View(this);
    				line.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,1));
    				line.setBackgroundColor(Color.rgb(87,140,218));
    				tableLayout.addView(line);		   				
    			}
    	 
    	       /* FINE DELLA CELLULA (GIORNO N-EMISSIMO) */
    	       	
    	     sv.addView(tableLayout);
    	     // The table scrolls vertically inside its column while wll scrolls horizontally
    	     // across columns.
    	     ll.addView(sv);
    	     wll.addView(ll);
            }
            else Log.d("HoursDetail", "Meteo object null");
        }
		
	
	}
	/**
	 * Sea variant: each column has a date header without a switch icon and a table of time,
	 * sea-state icon, wave height, temperature or wave period, wind text with arrow, and forecast
	 * symbol.
	 */
	public void setupViewMare(){
		wll.removeAllViews();
        for (int num = 0; num < meteoarrayday.size(); num++) {
    		LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    		
           	/*
           	 * TextView usato per visualizzare il giorno corrente.
           	 * meteoarrayday.get(num).get(0).get("giorno") contiene il relativo giorno
           	 */
           	 RelativeLayout rl  = new RelativeLayout(this);
       			TextView tvheader = new TextView(this);
       			tvheader.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
       			tvheader.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
       			if(isTablet)
       				tvheader.setTextSize(24);
       			else
       				tvheader.setTextSize(18);
       			tvheader.setTextColor(Color.WHITE);
       			tvheader.setPadding(20, 10, 0, 10);
       			tvheader.setTypeface(Typeface.DEFAULT,Typeface.BOLD);

       			date=dateformat(meteoarrayday.get(num).get(0).get("giorno"));
       			tvheader.setText(date);

       			rl.addView(tvheader);
       			ll.addView(rl);
       			
            ScrollView sv= new ScrollView(this);
            TableLayout tableLayout = new TableLayout(this);
            tableLayout.setStretchAllColumns(true);
            
            TableRow tableHeaderRow = new TableRow(this);
            tableHeaderRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            TableRow.LayoutParams cellHeader = new TableRow.LayoutParams( LayoutParams.WRAP_CONTENT,	LayoutParams.WRAP_CONTENT, 1);	
            tableHeaderRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_header));
            TextView h_hour = new TextView(this);
            h_hour.setTextColor(Color.WHITE);
            h_hour.setTextSize(textSize);
            h_hour.setGravity(Gravity.CENTER);
            h_hour.setText(getResources().getText(R.string.detail_hour));
            tableHeaderRow.addView(h_hour,cellHeader);
            TextView h_sea = new TextView(this);
            h_sea.setTextColor(Color.WHITE);
            h_sea.setTextSize(textSize);
            h_sea.setGravity(Gravity.CENTER);
            h_sea.setText(getResources().getText(R.string.detail_sea));
            tableHeaderRow.addView(h_sea,cellHeader);
            TextView h_wave = new TextView(this);
            h_wave.setTextColor(Color.WHITE);
            h_wave.setTextSize(textSize);
            h_wave.setGravity(Gravity.CENTER);
            h_wave.setText(getResources().getText(R.string.detail_wave));
            tableHeaderRow.addView(h_wave,cellHeader);
            TextView h_temp = new TextView(this);
            h_temp.setTextColor(Color.WHITE);
            h_temp.setTextSize(textSize);
            h_temp.setGravity(Gravity.CENTER);
       
            // For type 3 the fourth column shows wave period instead of temperature, both in this
            // header and in the rows below.
            if(type==3)
               h_temp.setText(getResources().getText(R.string.detail_period)); /* period */
            else
            	h_temp.setText(getResources().getText(R.string.detail_temp));
            tableHeaderRow.addView(h_temp,cellHeader);
            TextView h_wind = new TextView(this);
            h_wind.setTextColor(Color.WHITE);
            h_wind.setTextSize(textSize);
            h_wind.setGravity(Gravity.CENTER);
            // The header tests for "kn", while the row text below tests for "km": "km" selects
            // "windKM" and any other value selects "wind".
            if(wind_unit.equals("kn"))
            	h_wind.setText(getResources().getText(R.string.detail_wind_k));
            else
            	h_wind.setText(getResources().getText(R.string.detail_wind));
            tableHeaderRow.addView(h_wind,cellHeader);
            TextView h_forec = new TextView(this);
            h_forec.setTextColor(Color.WHITE);
            h_forec.setTextSize(textSize);
            h_forec.setGravity(Gravity.CENTER);
            h_forec.setText(getResources().getText(R.string.detail_symbol));
            tableHeaderRow.addView(h_forec,cellHeader);
            tableLayout.addView(tableHeaderRow);
            
            if(meteoarrayday!=null){	
            	 int x=0;
    	       	 for (x = 0; x < meteoarrayday.get(num).size(); x++) {
    	        
    	        	TableRow tableRow = new TableRow(this);
    	    		tableRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    	    		// 40 dp in pixels, e.g. 80 px at density 2.0, used for the row height and the
    	    		// sea icon's maximum size.
    	    		final float s_scale = getResources().getDisplayMetrics().density;
    	    		final float s_size=40*s_scale;	
    	    		
    	    		TableRow.LayoutParams cellLp = new TableRow.LayoutParams(LayoutParams.FILL_PARENT,(int)s_size,1);		
    	    		
    	    		LayoutParams llparams = new TableRow.LayoutParams(
    	    				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
    	   
    	               
    	    	/* ORARIO */
    				TextView tv0 = new TextView(this);
    				tv0.setTextColor(Color.WHITE);
    				tv0.setTextSize(textSize);
    				tv0.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
    				tv0.setGravity(Gravity.CENTER);
    				tv0.setText(meteoarrayday.get(num).get(x).get("ora"));
    				tableRow.addView(tv0,cellLp);
    				
    				/* SIMBOLO MARE */				
    				String strength_mare = meteoarrayday.get(num).get(x).get("sea_ico");
    				// "mareDet" must be removed before "mare", otherwise a value like "mareDet2"
    				// would leave "Det2"; in this order it leaves "2" and resolves the drawable
    				// "wave2".
    				strength_mare= strength_mare.replaceAll("mareDet", "");
    				strength_mare= strength_mare.replaceAll("mare", "");
    			    ImageView iv = new ImageView(this);
    			    // Yields 0 when the drawable name does not exist.
    			    int imageResource = getResources().getIdentifier(
                            "com.calterel.android.calterel:drawable/wave" + strength_mare, null,
                            null);
    			    iv.setScaleType(ImageView.ScaleType.CENTER);
    			    iv.setMaxWidth((int)s_size);
    			    iv.setMaxHeight((int)s_size);
    			    iv.setAdjustViewBounds(true);
    			    iv.setImageResource(imageResource);
    			    tableRow.addView(iv,cellLp);
    		/* ALTEZZA ONDA */
    				TextView tv1 = new TextView(this);
    				tv1.setTextColor(Color.WHITE);
    				tv1.setTextSize(textSize);
    				tv1.setGravity(Gravity.CENTER);
    				tv1.setText(meteoarrayday.get(num).get(x).get("altezza_onda"));
    				tableRow.addView(tv1,cellLp);
    				
    		/* TEMPERATURA / PERIODO ONDA */
    				TextView tv2 = new TextView(this);
    				tv2.setTextColor(Color.WHITE);
    				tv2.setTextSize(textSize);
    				tv2.setGravity(Gravity.CENTER);
    				// Type 3 shows "periodo_onda"; other sea types show temperature in the chosen
    				// unit.
    				if(type==3)
    				  tv2.setText(meteoarrayday.get(num).get(x).get("periodo_onda"));
    				else if (unit.equals("c"))
    					tv2.setText(meteoarrayday.get(num).get(x).get("temperatura"));
                    else
                     	tv2.setText(meteoarrayday.get(num).get(x).get("temperaturaF"));
    				tableRow.addView(tv2,cellLp);
    				
    		/* VENTO */
    				String wind_mareologia="";
                // "n/d" in the chosen wind field is replaced by the calm text before display.
                if(wind_unit.equals("km"))
                		wind_mareologia=meteoarrayday.get(num).get(x).get("windKM").replaceAll("n/d", (String) getResources().getText(R.string.wind_calm));
                 else
                	 wind_mareologia=meteoarrayday.get(num).get(x).get("wind").replaceAll("n/d", (String) getResources().getText(R.string.wind_calm));
                
                // Wind text and arrow share one horizontal cell centred in the column.
                LinearLayout ll_symbol = new LinearLayout(this);
 				ll_symbol.setOrientation(LinearLayout.HORIZONTAL);
 				ll_symbol.setGravity(Gravity.CENTER);
 				ll_symbol.setLayoutParams(new LinearLayout.LayoutParams(
                         LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
 				TextView tv3 = new TextView(this);
    				tv3.setTextColor(Color.WHITE);
    				tv3.setTextSize(textSize);
    				tv3.setGravity(Gravity.CENTER);
    				tv3.setText(wind_mareologia);
    				ll_symbol.addView(tv3,new TableRow.LayoutParams( LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
	    			ImageView winddir = new ImageView(this);
              		// Same rule as in the place table: no arrow image unless both rotation and
              		// icon are non-empty.
              		boolean window_rotation_ok=( !meteoarrayday.get(num).get(x).get("wind_rotation").equals(""));
              		window_rotation_ok&=( !meteoarrayday.get(num).get(x).get("wind_ico").equals(""));
              		if(window_rotation_ok)
                      {
             
              		String strength = meteoarrayday.get(num).get(x).get("wind_ico");
              		strength= strength.replaceAll("ventoDet", "");
              		int imageResourceWind = getResources().getIdentifier("com.calterel.android.calterel:drawable/wind" + strength + "_n", null, null);
              		// Degrees for the zero-length rotation below, e.g. "180" points the arrow the
              		// opposite way.
              		int rotate = Integer.parseInt(meteoarrayday.get(num).get(x).get("wind_rotation"));
              		winddir.setImageResource(imageResourceWind);
              		winddir.setScaleType(ImageView.ScaleType.CENTER);
              		winddir.setMaxWidth(35);
              		winddir.setMaxHeight(35);
              		winddir.setAdjustViewBounds(true);
              		winddir.setLayoutParams(new ViewGroup.LayoutParams(35,35));
                      RotateAnimation rotateAnim = new RotateAnimation(0.0f, rotate,
                      		Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                      rotateAnim.setDuration(0);
                      rotateAnim.setRepeatCount(0);
                      rotateAnim.setFillAfter(true);
                      winddir.startAnimation(rotateAnim);
                      }
              		ll_symbol.addView(winddir,cellLp);
              		tableRow.addView(ll_symbol,cellLp); 
    		/* SIMBOLO */				
    			winddir = new ImageView(this);
            winddir.setScaleType(ImageView.ScaleType.CENTER);
            winddir.setMaxWidth(35);
        	winddir.setMaxHeight(35);
        	winddir.setAdjustViewBounds(true);
        	// "simbolo" must be a numeric resource id string here too.
        	winddir.setImageResource(Integer.parseInt(meteoarrayday.get(num).get(x).get("simbolo")));
        	winddir.setLayoutParams(new ViewGroup.LayoutParams(35,35));
    		tableRow.addView(winddir,cellLp);
 				/* ORARIO */
    				tableRow.setId(x);
    				tableRow.setClickable(true);
    				// Unlike the place table, the click passes no placeid or description but a
    				// "title" built from the visible day's header date.
    				tableRow.setOnClickListener(new View.OnClickListener() {
    					
    					@Override
    					public void onClick(View v) {	
    			
    	  	    			Webtrekk.trackPage("app.calterel.android.mare.dettagli");
  	    			    	
    	                    Intent i = new Intent(HoursDetailActivity.this,DetailActivity.class);
    	        			Bundle b = new Bundle();
    	        			b.putSerializable("meteo", meteo);
    	        			b.putInt("day", mScrollView.getPosition());
    	        			
    	        			
    	        			b.putInt("orario",  v.getId());	
    	        			if(!scrolledOnce)
    	        				b.putString("interstitial", getIntent().getStringExtra("interstitial"));
    	        			// Uses the column currently visible in the scroller, not the column
    	        			// that holds the tapped row; both are normally the same.
    	        			b.putString("title", dateformat(meteoarrayday.get(mScrollView.getPosition()).get(0).get("giorno")));
    	        			i.putExtras(b);
    	        			startActivity(i);
    	    			
    					}
    				});
   
    				tableLayout.addView(tableRow);
    				// LINEA
    				View line= new View(this);
    				line.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,1));
    				line.setBackgroundColor(Color.rgb(87,140,218));
    				tableLayout.addView(line);		   				
    			}
    	 
    	       /* FINE DELLA CELLULA (GIORNO N-EMISSIMO) */
    	       	
    	     sv.addView(tableLayout);
    	     ll.addView(sv);
    	     wll.addView(ll);
            }
            else  Log.d("IcsTest", "OGGETTO METEO NULLO");
        }
		
	
	}
	/**
	 * Snow variant: each column has a date header and a table of time, symbol with flag,
	 * temperature, precipitation, the zero-degree and snow level values, and wind chill.
	 */
	public void setupViewNeve(){
		wll.removeAllViews();
        for (int num = 0; num < meteoarrayday.size(); num++) {
    		LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    		
           	/*
           	 * TextView usato per visualizzare il giorno corrente.
           	 * meteoarrayday.get(num).get(0).get("giorno") contiene il relativo giorno
           	 */
           	 RelativeLayout rl  = new RelativeLayout(this);
       			TextView tvheader = new TextView(this);
       			tvheader.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
       			tvheader.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
       			if(isTablet)
       				tvheader.setTextSize(24);
       			else
       				tvheader.setTextSize(18);
       			tvheader.setTextColor(Color.WHITE);
       			tvheader.setPadding(20, 10, 0, 10);
       			tvheader.setTypeface(Typeface.DEFAULT,Typeface.BOLD);

       			date=dateformat(meteoarrayday.get(num).get(0).get("giorno"));
       			tvheader.setText(date);

       			rl.addView(tvheader);
       			ll.addView(rl);
       		 
            ScrollView sv= new ScrollView(this);
            TableLayout tableLayout = new TableLayout(this);
            tableLayout.setStretchAllColumns(true);
            
            TableRow tableHeaderRow = new TableRow(this);
            tableHeaderRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            TableRow.LayoutParams cellHeader = new TableRow.LayoutParams( LayoutParams.WRAP_CONTENT,	LayoutParams.WRAP_CONTENT, 1);	
            tableHeaderRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_header));
            TextView h_hour = new TextView(this);
            h_hour.setTextColor(Color.WHITE);
            h_hour.setTextSize(textSize);
            h_hour.setGravity(Gravity.CENTER);
            h_hour.setText(getResources().getText(R.string.detail_hour));
            tableHeaderRow.addView(h_hour,cellHeader);
            TextView h_forec = new TextView(this);
            h_forec.setTextColor(Color.WHITE);
            h_forec.setTextSize(textSize);
            h_forec.setGravity(Gravity.CENTER);
            h_forec.setText(getResources().getText(R.string.detail_symbol));
            tableHeaderRow.addView(h_forec,cellHeader);
            TextView h_temp = new TextView(this);
            h_temp.setTextColor(Color.WHITE);
            h_temp.setTextSize(textSize);
            h_temp.setGravity(Gravity.CENTER);
             h_temp.setText(getResources().getText(R.string.detail_temp));
            tableHeaderRow.addView(h_temp,cellHeader);
            TextView h_rain = new TextView(this);
            h_rain.setTextColor(Color.WHITE);
            h_rain.setTextSize(textSize);
            h_rain.setGravity(Gravity.CENTER);
             h_rain.setText(getResources().getText(R.string.detail_rain));
            tableHeaderRow.addView(h_rain,cellHeader);
            TextView h_zero = new TextView(this);
            h_zero.setTextColor(Color.WHITE);
            h_zero.setTextSize(textSize);
            h_zero.setGravity(Gravity.CENTER);
             h_zero.setText(getResources().getText(R.string.detail_zero_degrees));
            tableHeaderRow.addView(h_zero,cellHeader);
            TextView h_snow = new TextView(this);
            h_snow.setTextColor(Color.WHITE);
            h_snow.setTextSize(textSize);
            h_snow.setGravity(Gravity.CENTER);
            h_snow.setText(getResources().getText(R.string.detail_snow));
            tableHeaderRow.addView(h_snow,cellHeader);
            TextView h_windc = new TextView(this);
            h_windc.setTextColor(Color.WHITE);
            h_windc.setTextSize(textSize);
            h_windc.setGravity(Gravity.CENTER);
               h_windc.setText(getResources().getText(R.string.detail_windchill));
            tableHeaderRow.addView(h_windc,cellHeader);
            tableLayout.addView(tableHeaderRow);
            
            if(meteoarrayday!=null){	
           
    	       	 for (int x = 0; x < meteoarrayday.get(num).size(); x++) {
    	        
    	        	TableRow tableRow = new TableRow(this);
    	    		tableRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    	    		final float s_scale = getResources().getDisplayMetrics().density;
    	    		final float s_size=40*s_scale;	
    	    		TableRow.LayoutParams cellLp = new TableRow.LayoutParams(LayoutParams.FILL_PARENT,(int)s_size,1);		
    	    		LayoutParams llparams = new TableRow.LayoutParams(
    	    				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
    	    		
    	    	/* ORARIO */
    				TextView tv0 = new TextView(this);
    				tv0.setTextColor(Color.WHITE);
    				tv0.setTextSize(textSize);
    				tv0.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
    				tv0.setGravity(Gravity.CENTER);
    				tv0.setText(meteoarrayday.get(num).get(x).get("ora"));
    				tableRow.addView(tv0,cellLp);
    				
    				LinearLayout ll_symbol = new LinearLayout(this);
    				ll_symbol.setOrientation(LinearLayout.HORIZONTAL);
    				ll_symbol.setGravity(Gravity.CENTER_HORIZONTAL);
    				ll_symbol.setLayoutParams(new LinearLayout.LayoutParams(
                            LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    			
    				/* SIMBOLO */				
    				ImageView simbolo = new ImageView(this);
    			    simbolo.setScaleType(ImageView.ScaleType.CENTER);
    			    // The 95 px width and the 95x270 params are in pixels; the params are replaced
    			    // by the wrap-content params passed to addView, so the max width and height
    			    // bound the size.
    			    simbolo.setMaxWidth(95);
    			    simbolo.setMaxHeight((int)s_size);
    			    simbolo.setAdjustViewBounds(true);
    			    simbolo.setImageResource(Integer.parseInt(meteoarrayday.get(num).get(x).get("simbolo")));
    			    simbolo.setLayoutParams(new ViewGroup.LayoutParams(95,270));
    			    ll_symbol.addView(simbolo,new TableRow.LayoutParams( LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
    			    ImageView flag = new ImageView(this);
    				// Same flag rule as the place table: null or "flag" shows flag_empty.
    				if(meteoarrayday.get(num).get(x).get("flag")!=null && !meteoarrayday.get(num).get(x).get("flag").equals("flag")){
    			        flag.setImageResource(getResources().getIdentifier("drawable/"+meteoarrayday.get(num).get(x).get("flag"), null, this.getPackageName()));
    				} else {
    					flag.setImageResource(R.drawable.flag_empty);
    				}
    				ll_symbol.addView(flag,new TableRow.LayoutParams( LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
    			    tableRow.addView(ll_symbol,cellLp);
    				
    		/* TEMPERATURA / GRADI CENTIGRADI */
    				TextView tv1 = new TextView(this);
    				tv1.setTextColor(Color.WHITE);
    				tv1.setTextSize(textSize);
    				tv1.setGravity(Gravity.CENTER);
    				// This table always shows "temperatura" and ignores the unit preference.
    				tv1.setText(meteoarrayday.get(num).get(x).get("temperatura"));
    				tableRow.addView(tv1,cellLp);
    		
    		/* PRECIPITAZIONI */
    				TextView tv2 = new TextView(this);
    				tv2.setTextColor(Color.WHITE);
    				tv2.setTextSize(textSize);
    				tv2.setGravity(Gravity.CENTER);
    				tv2.setText(meteoarrayday.get(num).get(x).get("precipitazioni"));
    				tableRow.addView(tv2,cellLp);
    				
    		/* QUOTA ZERO */				
    				TextView tv3 = new TextView(this);
    				tv3.setTextColor(Color.WHITE);
    				tv3.setTextSize(textSize);
    				tv3.setGravity(Gravity.CENTER);
    				// Removes the " m" suffix, e.g. "1500 m" becomes "1500".
    				tv3.setText(meteoarrayday.get(num).get(x).get("quotazero").replace(" m", ""));
    				tableRow.addView(tv3,cellLp);
    				
    	    /* QUOTA NEVE */
    			
    				TextView tv4 = new TextView(this);
    				tv4.setTextColor(Color.WHITE);
    				tv4.setTextSize(textSize);
    				tv4.setGravity(Gravity.CENTER);
    				// Same suffix removal for the snow level.
    				tv4.setText(meteoarrayday.get(num).get(x).get("quotaneve").replace(" m", ""));
    				tableRow.addView(tv4,cellLp);
    				
    			    /* Wind Chill*/								
    				TextView tv5 = new TextView(this);
    				tv5.setTextColor(Color.WHITE);
    				tv5.setTextSize(textSize);
    				tv5.setGravity(Gravity.CENTER);
    				tv5.setText(meteoarrayday.get(num).get(x).get("windchill"));
    				tableRow.addView(tv5,cellLp);
    				

          /* ORARIO */
    				tableRow.setId(x);
    				tableRow.setClickable(true);
    				// Row ids are slot indices here too, and the day comes from the visible
    				// scroller position.
    				tableRow.setOnClickListener(new View.OnClickListener() {
    					
    					@Override
    					public void onClick(View v) {	
    			
    	    			    	Webtrekk.trackPage("app.calterel.android.neve.dettagli");
  	    			    	
    	                    Intent i = new Intent(HoursDetailActivity.this,DetailActivity.class);
    	        			Bundle b = new Bundle();
    	        			b.putSerializable("meteo", meteo);
    	        			b.putInt("day", mScrollView.getPosition());
    	        			
    	        			
    	        			b.putInt("orario",  v.getId());	
    	        			if(!scrolledOnce)
    	        				b.putString("interstitial", getIntent().getStringExtra("interstitial"));
    	        			// Title is the visible day's header date, formatted the same way as
    	        			// the column header.
    	        			b.putString("title", dateformat(meteoarrayday.get(mScrollView.getPosition()).get(0).get("giorno")));
    	        			i.putExtras(b);
    	        			startActivity(i);
    	    			
    					}
    				});
   
    				tableLayout.addView(tableRow);
    				// LINEA
    				View line= new View(this);
    				line.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,1));
    				line.setBackgroundColor(Color.rgb(87,140,218));
    				tableLayout.addView(line);		   				
    			}
    	 
    	       /* FINE DELLA CELLULA (GIORNO N-EMISSIMO) */
    	       	
    	     sv.addView(tableLayout);
    	     ll.addView(sv);
    	     wll.addView(ll);
            }
            else  Log.d("IcsTest", "OGGETTO METEO NULLO");
        }
		
	
	}
	
	/**
	 * Parses a "dd/MM/yy" string and rebuilds it as weekday name, day number without leading zero
	 * and month name in the device locale, with weekday and month passed through Utils.UpCase;
	 * e.g. day "05" appears as "5". On a parse failure it shows a toast and returns null.
	 */
	private String dateformat(String data){
		String formattedDate=null;
		try {
			// Start date
			SimpleDateFormat sdfsource = new SimpleDateFormat("dd/MM/yy");
			// The two-digit year and the default locale are those of SimpleDateFormat; only the
			// date part matters since just weekday, day and month are printed.
			Date date = sdfsource.parse(data);
			/* EEEE (weekday in text), d (il giorno in numero), MMMM (nome del mese esteso)*/
    		String day_week = DateFormat.format("EEEE", date.getTime()).toString();
    		String day=DateFormat.format("d", date.getTime()).toString();
    	    String month=DateFormat.format("MMMM", date.getTime()).toString();
    	    // Words joined by single spaces: weekday, day, month.
    	    formattedDate=Utils.UpCase(day_week)+ " " +day+ " " +Utils.UpCase(month);
		} catch (ParseException e) {
			Toast.makeText(this, "Date formatting error - Please inform the developer", Toast.LENGTH_LONG).show();
		}
		return formattedDate;
	}
	/**
	 * Sets up the ad view only when MainActivity.plus is false; the extra parameters are set only
	 * when both the view and HomeActivity.tiscali_url are non-null, and the refresh value comes
	 * from parsing HomeActivity.adRefresh as an integer.
	 */
	private void runMeteoAds(){
		if(!MainActivity.plus){    
	                final MeteoAdView adview=(MeteoAdView)findViewById(R.id.meteoadview);
	             
	                if(adview!=null && HomeActivity.tiscali_url!=null)
	                	adview.setTiscaliParams(HomeActivity.tiscali_url);
	                adview.setAdRefresh(Integer.valueOf(HomeActivity.adRefresh));
		}
	  	 }
	
	/**
	 * Runs on the switch worker thread: flips type (0 becomes 10, any other value becomes 0),
	 * reloads meteo for the location's "lid" at that resolution, stores "meteorange" as "1" or "3"
	 * and posts a toast to the main thread. On IOException meteo and meteoarrayday stay unchanged
	 * while type keeps its flipped value, and an error dialog is posted instead.
	 */
	public void switch3h1h() {
		/* alterna tra previsioni ogni 3h (0) e ogni 1h (10) e ricarica i dati */
		 if(type==0)
             type=10;
         else type=0;
         try {
      	   SharedPreferences.Editor edit = prefs.edit();
      	    MeteoData meteodata =new MeteoData();
        	// The location's "lid" is stored as a string and parsed to an integer before the
        	// reload.
        	meteo = meteodata.getSituazione(Integer.valueOf((String)meteo.getLocalita().get("lid")), true, getApplicationContext(),type); 
	   		// Refreshed together with meteo so the rebuild reads the new slots.
	   		meteoarrayday= meteo.getForecast();
	   		if(type==10){
	 		    	edit.putString("meteorange", "1");
	 		    	// Toasts are posted to the main thread because this method runs on a worker
	 		    	// thread.
	 		    	runOnUiThread(new Runnable() {
	 	                public void run() {
	 	            	  Toast.makeText(getApplicationContext(), "La visualizzazione 1h è stata salvata nelle preferenze", Toast.LENGTH_LONG).show(); 
	 	                }
	 				});
                     }
		    	 else{
		    		 edit.putString("meteorange", "3");
		    		 runOnUiThread(new Runnable() {
		 	                public void run() {
		 	            	  Toast.makeText(getApplicationContext(), "La visualizzazione 3h è stata salvata nelle preferenze", Toast.LENGTH_LONG).show();
		 	                } 	                 
		 				});
		    	
                     }
		    	
		    	 // Commits both branches' "meteorange" value in one write.
		    	 edit.commit();
		    	 // Sets result code 1 reported to the launching activity when this one finishes.
		    	 setResult(1);
         }catch (IOException ex1) {             	   
        	   // Captured as final so the main-thread runnable can use it.
        	   final String errorMessage = ex1.getMessage();
        	   runOnUiThread(new Runnable() {
        		   public void run() {
        			   showMessageOnWebsiteError(errorMessage);
        		   }
        	   });
        	   }
         
	  }
	
	  /**
	   * Shows a non-cancelable warning whose Ok button finishes the activity. The dialog text is
	   * always R.string.warning_site. Any exception here is caught and ignored, and in that case no
	   * dialog appears.
	   */
	  private void showMessageOnWebsiteError(String message){
	      	try{ 
	          AlertDialog.Builder builder = new AlertDialog.Builder(HoursDetailActivity.this);
	          builder.setMessage(getResources().getText(R.string.warning_site))
	          .setCancelable(false)
	          .setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int id) {
	                   // Closes this activity and returns to the one that opened it.
	                   finish();         
	              }
	          });
	          if (message == null || message.equalsIgnoreCase("")) {
	        	  builder.setMessage(getResources().getText(R.string.warning_site));
	          }
	          AlertDialog alert = builder.create();
	          alert.show();  
	      	}
	      	catch(Exception e) {}  
	      }
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {	
		// Clearing first matters because the menu is prepared again each time it is shown, and
		// inflating appends items.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.reduced_menu, menu);
		
		try {
			// The webcam item stays visible only when "hasWebcam" is exactly "1"; a missing value
			// hides it.
			if (meteo.getLocalita().get("hasWebcam") == null
					|| !meteo.getLocalita().get("hasWebcam").equals("1"))
				menu.findItem(R.id.MENU_WEBCAM).setVisible(false);
			// The report item is hidden for location types "2", "3", "5", "6" and "7"; a missing
			// type leaves it visible.
			if (meteo.getLocalita().get("type") != null && (meteo.getLocalita().get("type").equals("2") || meteo.getLocalita().get("type").equals("3") || meteo.getLocalita().get("type").equals("5") || meteo.getLocalita().get("type").equals("6")|| meteo.getLocalita().get("type").equals("7")))
				menu.findItem(R.id.MENU_SEGNALA).setVisible(false);
		} catch(Exception e) {/*nn fa nulla se causa eccezione*/}
		
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each handled item returns true; unknown ids return false so they count as not handled
		// here.
		switch (item.getItemId()) {
		// The action-bar up button simply finishes this activity.
		case android.R.id.home: {
            finish();
            return true;
        }
		case R.id.MENU_SEGNALA:
			Intent segnala = new Intent(HoursDetailActivity.this, MeteoReportsActivity.class);
			Bundle b_report = new Bundle();
			// The report screen receives the current meteo and placeid.
			b_report.putSerializable("meteo", meteo);
			b_report.putInt("placeid", placeid);
			segnala.putExtras(b_report);
			startActivity(segnala);
			return true;
		// Satellite, radar, video and settings screens are opened without extras.
		case R.id.MENU_SATELLITE:
			Intent satellite = new Intent(HoursDetailActivity.this, SatelliteActivity.class);
			startActivity(satellite);
			return true;
		case R.id.MENU_RADAR:
			Intent radar = new Intent(HoursDetailActivity.this, RadarActivity.class);
			startActivity(radar);
			return true;

		case R.id.MENU_VIDEO:
			Intent video = new Intent(HoursDetailActivity.this, VideoActivity.class);
			startActivity(video);
			return true;	
		case R.id.MENU_WEBCAM:
			Intent webcam = new Intent(HoursDetailActivity.this, WebcamActivity.class);
			Bundle b = new Bundle();
			// The webcam screen only needs placeid.
			b.putInt("placeid", placeid);
			webcam.putExtras(b);
			startActivity(webcam);
			return true;
		case R.id.MENU_IMPOSTAZIONI:
			Intent settings = new Intent(HoursDetailActivity.this,
					SettingsActivity.class);		
			startActivity(settings);
			return true;
		default:
			return false;
		}
	}
}

/*
 * Lists saved favourite places, followed by a final "add" row. Tapping a place returns its placeid
 * and type to the caller. Tapping the add row opens search, and the search result is passed back
 * to the caller unchanged. A long press on a place can make it the default, which also refreshes
 * the home-screen widgets on a background thread, or delete it and rebuild the screen.
 */
package com.calterel.android.calterel;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockActivity;
import com.calterel.android.calterel.widget.calteRelClockWidget;
import com.calterel.android.calterel.data.Meteo;
import com.calterel.android.calterel.data.MeteoData;
import com.calterel.android.calterel.data.Utils;
import com.calterel.android.calterel.search.SearchActivity;
import com.calterel.android.calterel.ui.MeteoAdView;
import com.calterel.android.calterel.widget.AppWidget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavouritesActivity extends SherlockActivity {
	List<Map<String, String>> list;
	/**
	 * Same list that backs the adapter, with the add row last. The context menu uses it to map a
	 * pressed position to its entry.
	 */
	List<Map<String, String>> contextlist = null;
	ProgressDialog PDLoading = null;
	Handler handler;
	private ListView lv1;
	
	/**
	 * Request code that marks results coming back from the search screen.
	 */
	private int REQ_CODE_SEARCH = 101;
	
	String unit;
	protected int widgetId;   
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getResources().getText(R.string.favourites_label));

		setContentView(R.layout.favourites);
		
		PDLoading = new ProgressDialog(this);
		handler = new Handler();
		
		List<Map<String, String>> list = Utils.getFavourites(this, false);
			
		// The add row is recognised later by its "citta" text. The blank-pixel drawables leave its
		// icons empty. It has no "id" or "type".
		Map<String, String> map = new HashMap<String, String>();
		map.put("citta", (String) getResources().getText(R.string.favourites_add));
		map.put("provincia", (String) getResources().getText(R.string.favourites_howtodel));   
		map.put("restype", String.valueOf(R.drawable.emptypixel));   
		map.put("predefined", String.valueOf(R.drawable.emptypixel)); 
		
		list.add(map);
		
		contextlist = list;
		String[] from = { "citta", "provincia", "restype", "predefined" };

		lv1 = (ListView)findViewById(R.id.FavouritesList);
		// The four keys in "from" fill the City, Province, Type and Favourite views in that order.
		SimpleAdapter adapter = new SimpleAdapter(this.getApplicationContext(), list, R.layout.favourites_row, from, new int[] { R.id.City, R.id.Province, R.id.Type, R.id.Favourite } );
		lv1.setAdapter(adapter);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) 
        	lv1.setBackgroundColor(0xFF1A80E5);
		
		registerForContextMenu(lv1);
		
		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) lv1.getItemAtPosition(position);
				
				if (map.get("citta").equals(getResources().getText(R.string.favourites_add))) {
					Intent search = new Intent(FavouritesActivity.this, SearchActivity.class);
					startActivityForResult(search, REQ_CODE_SEARCH);
				} else {
    				// A place's "id" and "type" must be numeric strings, or Integer.valueOf
    				// throws.
    				int placeid = Integer.valueOf(map.get("id"));
    				int type = Integer.valueOf(map.get("type"));
    				Intent intent = new Intent();
    				intent.putExtra("placeid", placeid);
    				intent.putExtra("type", type);
    				setResult(RESULT_OK, intent);
    				finish();
				}
			}
		});


		/* Start meteo ads */
		runMeteoAds();
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		 AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		 
		 // don't display context menu for last item
		 if ( !(contextlist.get(info.position).get("citta").equals(getResources().getText(R.string.favourites_add))) ) {
			menu.setHeaderTitle(contextlist.get(info.position).get("citta"));
			menu.add(0, 0, 0, getResources().getText(R.string.favourites_set));
			menu.add(0, 1, 0, getResources().getText(R.string.favourites_del));
		 }
	}
	
	public boolean onContextItemSelected(MenuItem item) {
		// Item id 0 is "set as default" and id 1 is "delete", matching the ids given in
		// onCreateContextMenu.
		if (item.getItemId() == 0) {
			AdapterView.AdapterContextMenuInfo cityid = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			String listItemId = contextlist.get(cityid.position).get("id");
			String listItemType = contextlist.get(cityid.position).get("type");
			
			// An entry without "id" is ignored, leaving the screen open.
			if (listItemId != null) {
				Utils.putFavourites(Integer.parseInt(listItemId), this, true, Integer.parseInt(listItemType));
				// The widget refresh runs on its own thread, and finish() does not wait for it.
				this.updatemeteowidget();
				
				Intent intent = new Intent();
				intent.putExtra("placeid", Integer.parseInt(listItemId));
				intent.putExtra("type", Integer.parseInt(listItemType));
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		if (item.getItemId() == 1) {
			AdapterView.AdapterContextMenuInfo cityid = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Deletion is keyed by "zid", not by the "id" used for selection.
			String listItemId = contextlist.get(cityid.position).get("zid");
			
			Utils.delFavourites(listItemId, this);
			// Reruns the whole setup: it reloads favourites, appends the add row again, sets a new
			// adapter and listeners, and redoes the ad setup.
			onCreate(null);
		}
		return true;
	}
	
	/* 
	 * Update widget
	 */
	public void updatemeteowidget() {
    	
    	// Runs network and widget work off the UI thread. Looper.prepare gives this thread a
    	// Looper for code that needs one.
    	Thread thread = new Thread() {
    		public void run() {
    			Looper.prepare();
                try{
                	MeteoData meteodata = new MeteoData();
                    // The first entry returned by getFavourites(..., true) is used as the place
                    // shown in the widget. Its id is then looked up again from its name.
                    String place = (String) Utils.getFavourites(FavouritesActivity.this, true).get(0).get("citta");
                    int type = Integer.valueOf( (String)Utils.getFavourites(FavouritesActivity.this, true).get(0).get("type"));
                   
                    int placeid = Utils.getLocId(place, FavouritesActivity.this);
                    final Meteo meteo = meteodata.getSituazione(placeid, true, getApplicationContext(), type); 
                    
                    AppWidgetManager manager = AppWidgetManager.getInstance(FavouritesActivity.this);
                	int[] allWidgetIds = manager.getAppWidgetIds(new ComponentName(FavouritesActivity.this, AppWidget.class));

                	RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget);
            		
                	views.setImageViewResource(R.id.icon, Integer.parseInt((String) meteo.getSituazione().get("simbolo")));
                	// Strips "°C", rounds and appends "°", e.g. "21.6°C" gives 21.6, then 22, then
                	// "22°".
                	views.setTextViewText(R.id.temp, String.valueOf(String.valueOf(Math.round(Double.valueOf(((String) meteo.getSituazione().get("temperatura")).replaceAll("°C", ""))))) + "°" );  
                	views.setTextViewText(R.id.location, (CharSequence) meteo.getLocalita().get("nome"));
                	views.setTextViewText(R.id.conditions, meteo.getDescrizione());
                	// High and low come from the first daily entry.
                	views.setTextViewText(R.id.high, (CharSequence) ((Map) meteo.getDaily().get(0)).get("max"));
                	views.setTextViewText(R.id.low, (CharSequence) ((Map) meteo.getDaily().get(0)).get("min"));
                	views.setTextViewText(R.id.LastUpdate, getResources().getText(R.string.lastupdate_hours) +" " +meteo.getLastUpdate());   

                	// Tapping the widget opens MainActivity.
                	Intent intent = new Intent(FavouritesActivity.this, MainActivity.class);
                	PendingIntent pendingIntent = PendingIntent.getActivity(FavouritesActivity.this, 0, intent, 0);
                	views.setOnClickPendingIntent(R.id.widget, pendingIntent);

                    manager.updateAppWidget(allWidgetIds, views);
                    
                    
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(FavouritesActivity.this);
                    // The clock widget is refreshed separately through its own helper.
                    calteRelClockWidget.updateAppWidget(FavouritesActivity.this, appWidgetManager);
                    
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    setResult(RESULT_OK, resultValue);
                }catch(Exception e){          
                }
    		}  
    	};   
    	
    	thread.start();
	}
	
	private void runMeteoAds() {
		if ( !MainActivity.plus )  {
			MeteoAdView adview = (MeteoAdView)findViewById(R.id.meteoadview);
			if (adview != null) {
				if ( HomeActivity.tiscali_url != null )
					adview.setTiscaliParams(HomeActivity.tiscali_url);
				adview.setAdRefresh(Integer.valueOf(HomeActivity.adRefresh));
			}
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK) {
	        // Forwards the chosen placeid and type (each defaulting to 0) and finishes, so the
	        // caller receives the search choice as if picked here.
	        if (requestCode == REQ_CODE_SEARCH) {
	            Intent intent = new Intent();
				intent.putExtra("placeid", data.getIntExtra("placeid",0));
				intent.putExtra("type", data.getIntExtra("type",0));
				setResult(RESULT_OK, intent);
				finish();
	        }
		}
	}
	
}

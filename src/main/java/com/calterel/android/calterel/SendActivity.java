/*
 * Collects a user's weather report from a form and posts it as a multipart HTTP request from a
 * background thread. The form offers city autocomplete from a local database table, spinners for
 * sky symbol, visibility and wind direction, numeric fields, and name and email. onCreate wires
 * the views, prefills saved preferences and restores the pending camera Uri. The send button saves
 * name, email and zone, posts the form, keeps the trimmed reply in risposta and sets send_ok,
 * which onStop turns into a toast. With a photo, onActivityResult reads its EXIF rotation,
 * decodeFile downsamples it and getResizedBitmap scales, rotates, crops and stamps it into bm,
 * which is both attached to the post and offered for sharing by dialogShare.
 */
package com.calterel.android.calterel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calterel.android.calterel.data.DataBaseHelper;
import com.calterel.android.calterel.data.Utils;
import com.webtrekk.android.tracking.Webtrekk;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Its fields are shared between the UI thread and the worker thread started by the send button;
 * that thread reads the views directly and writes risposta and send_ok.
 */
public class SendActivity extends Activity {


	/**
	 * Both timeouts are in milliseconds (8 s to connect, 20 s between reads) and are applied to
	 * the HTTP client built for each send.
	 */
	private static final int HTTP_POST_CONNECTION_TIMEOUT = 8000;	
	private static final int HTTP_POST_READ_TIMEOUT = 20000;
	private static final String ICON_KEY = "icon";
	private static final String LABEL_KEY = "label";
	/**
	 * ICONS, LABELS and symbolId are parallel: index i of each describes spinner row i, so they
	 * must keep the same order and length, and the onCreate loop indexes LABELS up to
	 * ICONS.length.
	 */
	private static final int[] ICONS = { R.drawable.w1_big, R.drawable.w3_big,
		R.drawable.w8_big, R.drawable.w9_big, R.drawable.w10_big, R.drawable.w18_big, 
		R.drawable.w11_big, R.drawable.w12_big, R.drawable.w13_big, R.drawable.w14_big, R.drawable.w17_big };	
	/**
	 * Filled from R.array.forecast in every onCreate and read by drawTextToBitmap at the selected
	 * spinner position, so the stamped label follows the current locale.
	 */
	private static CharSequence[] LABELS;
	/**
	 * Maps the symbol spinner position to the value sent as "simbolo"; for example, position 2
	 * sends "8".
	 */
	private static int[] symbolId = {1,3,8,9,10,18,11,12,13,14,17};	
	/**
	 * Maps the visibility spinner position to "visibilita"; for positions 0 to 5 the sent value
	 * equals the position.
	 */
	private static int[] visId = {0,1,2,3,4,5};
	/**
	 * Maps the wind direction spinner position to "ventodir"; position 0 sends an empty string and
	 * position 2 sends "N", so its order must match R.array.winddirection.
	 */
	private static String[] dirId = {"", "var", "N","NE","E","SE","S","SW","W","NW"};
	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on PICK_FROM_CAMERA.
	 */
	protected static final int PICK_FROM_CAMERA = 5;
	protected static final int PICK_FROM_GALLERY = 6;

	/**
	 * Shown on the UI thread when sending starts and dismissed by the worker thread on both
	 * success and connection failure.
	 */
	ProgressDialog SendProgress;
	/**
	 * Server reply, trimmed, written by the send thread and shown by onStop.
	 */
	String risposta;
	/**
	 * Opened readable in onCreate for the city autocomplete and closed by the send thread only
	 * after a successful post.
	 */
	SQLiteDatabase db;
	Handler handler;
	/**
	 * Becomes true only after a reply was read; onStop shows nothing while it is false.
	 */
	boolean send_ok=false;
	List<NameValuePair> nameValuePairs;
	String url_api = "https://app.weather-service.example/android-app.php?";
	/**
	 * City name passed in the "city" intent extra; it prefills the city field and, not the edited
	 * field, becomes the share subject.
	 */
	private String cityextra;
	String TAG ="calteRelSendActivity";
	private ImageView photoSend;
	/**
	 * File Uri the camera writes to; it is saved in onSaveInstanceState because the activity may
	 * be recreated while the camera is in front.
	 */
	private Uri outputFileUri;
	/**
	 * Set only after a successful capture; the send thread tests it to decide whether to attach bm
	 * and whether to offer the share dialog.
	 */
	private String imagepath;
	private AutoCompleteTextView city;
	private Spinner simbolo;
	private EditText temp;
	/**
	 * Final processed photo (scaled, rotated, cropped and stamped), re-encoded as JPEG at quality
	 * 90 when sent or shared.
	 */
	private Bitmap bm;


	
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send);	
		
		cityextra = getIntent().getStringExtra("city");
		// Restores the camera target before any view setup so a capture that returns after
		// recreation still finds its file in onActivityResult.
		if (savedInstanceState != null) {
			outputFileUri = savedInstanceState.getParcelable("outputFileUri");
		}
		
		Button sendbutton = (Button) findViewById(R.id.Send);
		LinearLayout ll_attachphoto = (LinearLayout) findViewById(R.id.ll_attachphoto);
		photoSend = (ImageView) findViewById(R.id.attachPhoto);
		
		
		// The photo row is hidden unless the device language is Italian and the SDK level is at
		// least 10, so takePicture is reachable only then.
		if(!Locale.getDefault().getLanguage().equals("it") || Build.VERSION.SDK_INT < 10) 
			ll_attachphoto.setVisibility(View.GONE);
		
		city = (AutoCompleteTextView) findViewById(R.id.autocomplete_city);
		simbolo = (Spinner) findViewById(R.id.SpinnerForecast);
		temp = (EditText) findViewById(R.id.Temperature);
		final EditText hum = (EditText) findViewById(R.id.Hum);
		final EditText pressure = (EditText) findViewById(R.id.Pressure);
		final EditText windstr = (EditText) findViewById(R.id.WindStr);
		final EditText nome = (EditText) findViewById(R.id.userName);
		final Spinner vis = (Spinner) findViewById(R.id.SpinnerVisibility);
		final Spinner winddirspin = (Spinner) findViewById(R.id.WindDirSpin);
		final EditText alt = (EditText) findViewById(R.id.Alt);
		final EditText zone = (EditText) findViewById(R.id.Zone);
		final EditText email = (EditText) findViewById(R.id.userEmail);
		// Holds the name, email and zone saved on the last send; each defaults to an empty string
		// on first run.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		String useremail = prefs.getString("useremail", "");
		String username = prefs.getString("username", "");
		String userzone = prefs.getString("zone", "");
		
		//Inserisco nella form lo nome citta ricevuto dall'activity precedente
		city.setText(cityextra);
		nome.setText(username);
		email.setText(useremail);
		zone.setText(userzone);

		//Riempio il spinner della stato atmosferico utilizzando Adapter personalizzato	
		Resources res = getResources();
	    LABELS = res.getTextArray(R.array.forecast);
		List<Map<String, Object>> forecast_list = new ArrayList<Map<String, Object>>();

		// One map per icon; SimpleAdapter binds ICON_KEY to spin_ico and LABEL_KEY to spin_text,
		// so simbolo position i shows ICONS[i] with LABELS[i].
		for (int i = 0; i < ICONS.length; i++) {
			forecast_list.add(createIconDetailListItemMap(ICONS[i], LABELS[i]));
		}

		String[] fromKeys = { ICON_KEY, LABEL_KEY };
		
		
		simbolo.setAdapter(new SimpleAdapter(this, forecast_list,
			R.layout.spinner_rows, fromKeys, new int[] { R.id.spin_ico,
				R.id.spin_text }));


		//Creo i Dialog per i spinner Visibilita e Direzione vento
		ArrayAdapter<CharSequence> adapter_vis = ArrayAdapter.createFromResource(this, R.array.visibility, android.R.layout.simple_spinner_item);
		adapter_vis.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
	    ArrayAdapter<CharSequence> adapter_dir = ArrayAdapter.createFromResource(this, R.array.winddirection, android.R.layout.simple_spinner_item);
		adapter_dir.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		//Il testo dell'elemento selezionato viene colorato di nero
		vis.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// The selected row's displayed view is the spinner's first child; only the visibility
			// spinner gets this recoloring.
			@Override
			public void onItemSelected(AdapterView<?> parentView,View selectedItemView, int position, long id) {
				((TextView) parentView.getChildAt(0)).setTextColor(Color.rgb(0, 0, 0));
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {} 
		});
		vis.setAdapter(adapter_vis);
		winddirspin.setAdapter(adapter_dir);
				
		DataBaseHelper myDbHelper = new DataBaseHelper(this);
		
		db = myDbHelper.getReadableDatabase();	
		// Seeds the adapter with the localita columns it needs; the suggestions themselves come
		// from the filter query below once typing starts.
		final Cursor c = db.rawQuery("SELECT * FROM localita WHERE nome = '1' ORDER by nome", null);
		// Lets the activity manage the cursor's lifecycle along with its own.
		startManagingCursor(c);
		String[] from = new String[] {
				"nome"
		};
		int[] to = new int[] {
				R.id.row
		};

		//Adapter per l'autocomplete del campo citta
		final SimpleCursorAdapter suggestions = new SimpleCursorAdapter(this,R.layout.autocomplete_text, c, from, to); 
		//Per il dropdown dei saggerimenti dobbiamo puntare su nome
		suggestions.setStringConversionColumn(c.getColumnIndexOrThrow("nome"));		
		// Each filter pass runs a prefix LIKE query with the typed text as a bound argument, e.g.
		// "Pal" becomes nome like 'Pal%'; a null constraint yields a null cursor.
		suggestions.setFilterQueryProvider(new FilterQueryProvider() {
			public Cursor runQuery(CharSequence constraint) {
				Cursor cursor = null;
				if (constraint != null) {
					String partialItemName = constraint.toString();
					cursor = db.rawQuery("SELECT * FROM localita WHERE nome like ? ORDER by nome", new String[] { partialItemName + "%" });
				}
				return cursor;
			}
		});
		city.setThreshold(3); //Il dropdown si attiva dopo 3 lettere
		city.setAdapter(suggestions);
		// The disclaimer appears on each tap until it is accepted once; refusing leaves the flag
		// true so it shows again next time.
		photoSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean photoDisclaimer = prefs.getBoolean("photoDisclaimer", true); //true di default
				
				if(photoDisclaimer) {
					//Disclaimer che deve essere accettato per poter aprire la fotocamera
					final AlertDialog.Builder welcome = new AlertDialog.Builder(SendActivity.this);
					LayoutInflater inflater = LayoutInflater.from(SendActivity.this);
					View dialogView = inflater.inflate(R.layout.send_photo_disclaimer, null);
					welcome.setView(dialogView)
					.setTitle("Condizioni")
					.setPositiveButton("Accetta",  new DialogInterface.OnClickListener() {
			
						public void onClick(DialogInterface dialog, int arg1) {
							//Scrivo nelle SharedPref che ho visualizzato il Disclaimer
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("photoDisclaimer", false);
							// The flag is committed before the camera opens, so acceptance is
							// stored even if the activity is later destroyed.
							editor.commit();
							takePicture();	 	
					}})
					.setNegativeButton("Rifiuta", new DialogInterface.OnClickListener() {
			
						public void onClick(DialogInterface dialog, int arg1) {
					}});
					welcome.show();
				} else {
					
					takePicture();	
				}
						
			}
		});

	

     	//Action sul click del button
		sendbutton.setOnClickListener(new View.OnClickListener() {

			// Only name and email are required; every other field may be empty and is then sent as
			// an empty string.
			public void onClick(View v) {

				if(nome.getText().toString().equals("") || email.getText().toString().equals("")) {
					// A duration of 1 is the value of Toast.LENGTH_LONG.
					Toast.makeText(SendActivity.this,
							getResources().getText(R.string.send_nofields), 1).show();
					
				} else {
					
					SendProgress = ProgressDialog.show(SendActivity.this, "", getResources().getText(R.string.send_sendb), true);

					//Avvio Runnable per la connessione al server
					new Thread() {
																		
						// Runs off the UI thread; toasts and the share dialog are posted through
						// runOnUiThread.
						public void run() {
							
							Looper.prepare();
							
							//scrivo le preferenze: email, nome, zone
							SharedPreferences.Editor editor = prefs.edit();						
							editor.putString("useremail", email.getText().toString());
							editor.putString("username", nome.getText().toString());
							editor.putString("zone", zone.getText().toString());
							// Preferences are written before the network call, so they are kept
							// even when the post fails.
							editor.commit();
							
							Webtrekk.trackAction("app.calterel.android.segnala", "app.calterel.android.segnala");

							try {
								final HttpParams httpParameters = new BasicHttpParams();
								HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_POST_CONNECTION_TIMEOUT);
								HttpConnectionParams.setSoTimeout(httpParameters, HTTP_POST_READ_TIMEOUT);
								DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
								final HttpPost postRequest = new HttpPost(url_api);
								
								// Each part is added as a named form field; the photo part comes
								// first when present.
								MultipartEntity reqentity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
								// The photo part is sent only after a successful capture,
								// re-encoding bm as JPEG at quality 90 under the file name
								// "photo.jpg".
								if (imagepath != null && imagepath != ""){
									ByteArrayOutputStream bos = new ByteArrayOutputStream();
									bm.compress(Bitmap.CompressFormat.JPEG, 90, bos);
									byte[] imgdata = bos.toByteArray();
									bos.close();
									ByteArrayBody bab = new ByteArrayBody(imgdata, "photo.jpg");
									reqentity.addPart("foto", bab);
									Webtrekk.trackAction("app.calterel.android.segnala-foto", "app.calterel.android.segnala-foto");
								}
								// Each text value is URL-encoded as UTF-8 before going into its
								// StringBody, so "San Vito" is sent as "San+Vito".
								reqentity.addPart("method", new StringBody(URLEncoder.encode("sendSegnalazione", "UTF-8" )));
								reqentity.addPart("citta", new StringBody(URLEncoder.encode(city.getText().toString(), "UTF-8" )));
								reqentity.addPart("zona", new StringBody(URLEncoder.encode(zone.getText().toString(), "UTF-8" )));
								// The location id is looked up by Utils.getLocId from the city
								// text as typed, not from a chosen suggestion.
								reqentity.addPart("lid", new StringBody(URLEncoder.encode(String.valueOf(Utils.getLocId(city.getText().toString(),getApplicationContext())), "UTF-8" )));
								// Spinner positions are translated through symbolId, dirId and
								// visId; e.g. a wind direction at position 2 sends "N".
								reqentity.addPart("simbolo", new StringBody(URLEncoder.encode(String.valueOf(symbolId[simbolo.getSelectedItemPosition()]), "UTF-8" )));
				                reqentity.addPart("temperatura", new StringBody(URLEncoder.encode(temp.getText().toString(), "UTF-8" )));
				                reqentity.addPart("umidita", new StringBody(URLEncoder.encode(hum.getText().toString(), "UTF-8" )));
				                reqentity.addPart("pressione", new StringBody(URLEncoder.encode(pressure.getText().toString(), "UTF-8" )));
				                reqentity.addPart("ventodir", new StringBody(URLEncoder.encode(String.valueOf(dirId[winddirspin.getSelectedItemPosition()]), "UTF-8" )));
				                reqentity.addPart("ventoint", new StringBody(URLEncoder.encode(windstr.getText().toString(), "UTF-8" )));
				                reqentity.addPart("nome", new StringBody(URLEncoder.encode(nome.getText().toString(), "UTF-8" )));
				                reqentity.addPart("email", new StringBody(URLEncoder.encode(email.getText().toString(), "UTF-8" )));
				                reqentity.addPart("visibilita", new StringBody(URLEncoder.encode(String.valueOf(visId[vis.getSelectedItemPosition()]), "UTF-8" )));
				                reqentity.addPart("altitudine", new StringBody(URLEncoder.encode(alt.getText().toString(), "UTF-8" )));
				                reqentity.addPart("source", new StringBody(URLEncoder.encode("android", "UTF-8" )));
								postRequest.setEntity(reqentity);
								// Blocks until the reply arrives or a timeout fires; timeouts
								// surface as IOException and take the catch path.
								HttpResponse response = httpClient.execute(postRequest);											
								// request never throws: it returns "Error" if reading the body
								// fails, and the trim removes the newline it appends to each line.
								risposta = request(response);
								
								risposta = risposta.trim();
								
							} catch (IOException e) {
								// On failure send_ok stays false and the thread returns before
								// finish, so the form stays open for a retry and onStop shows no
								// reply.
								SendProgress.dismiss();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(SendActivity.this, "Errore di connessione. Riprova pi\u00f9 tardi", Toast.LENGTH_LONG).show();
									}
								});
								return;
							}

							// Reached only after the post completed, so send_ok is set only when a
							// reply was read.
							SendProgress.dismiss();
							// On this path the activity finishes either now or from a share dialog
							// button, and onStop then shows the reply.
							db.close();
							send_ok = true;
														
							// With a photo, the share dialog must be built on the UI thread; each
							// of its buttons finishes the activity, while without a photo it
							// finishes at once.
							if (imagepath != null && imagepath != "") {
								runOnUiThread(new Runnable() {									
									@Override
									public void run() {
										dialogShare(bm);										
									}
								});
							} else {
							finish();
							}
							
						}

					}.start();
									
				}
				
			}

		});

	}

	/**
	 * Reads the whole response body line by line with the platform default charset, appending "\n"
	 * after each line, and returns "Error" if any step throws.
	 */
	public static String request(HttpResponse response){
		String result ="Error";
		try{
			InputStream in = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder str = new StringBuilder();
			String line = null;
			while((line = reader.readLine()) != null){
				str.append(line + "\n");
			}
			in.close();
			result = str.toString();
		}catch(Exception e){

		}
		return result;
	}	
	
	/**
	 * Runs after finish, so the reply is toasted with the application context and stays visible
	 * after the activity closes; any reply not starting with '<' is shown verbatim.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		//Se cliccato il button send
		if(send_ok && risposta != null) {	
			//Una risposta che inizia con '<' indica un errore del server
			
			if(risposta.startsWith("<")){
				Toast.makeText(getApplicationContext(), "Errore del server. Riprova pi\u00f9 tardi", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), risposta, Toast.LENGTH_LONG).show();
			}	
			
						
		}
		
	}
	

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate; a null Uri is stored when no capture was started.
		outState.putParcelable("outputFileUri", outputFileUri);
	}

	/**
	 * Builds one spinner row map keyed by ICON_KEY and LABEL_KEY, the keys given to SimpleAdapter.
	 */
	private Map<String, Object> createIconDetailListItemMap(int icon, CharSequence label) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put(ICON_KEY, icon);
		row.put(LABEL_KEY, label);
		return row;
	}
	
    /**
     * Refuses only when storage is read-only, shared or unmounted; in any other state it proceeds.
     * Each capture writes the same tempPhoto.jpg in the calterel folder, replacing the previous
     * one.
     */
    private void takePicture() {

    	// Checking if there is the External Storage Available
    	String state = Environment.getExternalStorageState();
		
		if(state.equals(Environment.MEDIA_MOUNTED_READ_ONLY) || state.equals(Environment.MEDIA_SHARED) || state.equals(Environment.MEDIA_UNMOUNTED)) {
			Toast.makeText(this, "Impossibile accedere alla SD-Card, se si sta " +
					 "usando il telefono in modalit\u00E0 usb disconnetterlo.", Toast.LENGTH_LONG).show();
			
		} else {
			
			File root = new File(Environment.getExternalStorageDirectory() + File.separator + "calterel" + File.separator);
					        								
			// The mkdirs result is not checked; a folder that already exists is fine.
			root.mkdirs();
			
			File sdImageMainDirectory = new File(root, "tempPhoto.jpg");
			outputFileUri = Uri.fromFile(sdImageMainDirectory);
			
			// EXTRA_OUTPUT makes the camera write the full image to outputFileUri; the returned
			// data intent is not read.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			startActivityForResult(intent, PICK_FROM_CAMERA);
			
		}
		
    }
    
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A cancelled capture leaves imagepath and bm unchanged, so an earlier photo is still
		// sent.
		if (requestCode == PICK_FROM_CAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				imagepath = outputFileUri.getPath();
				// correct the rotation reported in the EXIF data
				int rotate_angle = 0;
				try {
					ExifInterface exif = new ExifInterface(imagepath);
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
					switch(orientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							rotate_angle = 90;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							rotate_angle = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							rotate_angle = 270;
							break;
					}
				} catch (Exception ignore) {
					// nothing to do if some error occours
				}
				
				// The stamp reads city, temperature and symbol now, so it shows the form as it is
				// at capture time. Trace for a 4000x3000 image tagged 90 degrees: decodeFile picks
				// sample size 2, giving 2000x1500; scale 375/1500 = 0.25 gives 500x375, rotated to
				// 375x500; the crop keeps 375x500.
				bm = getResizedBitmap(decodeFile(new File(imagepath)), 375, 500, rotate_angle, true);
				photoSend.setImageBitmap(bm);
			}
		}
    	
		super.onActivityResult(requestCode, resultCode, data);
		
		
	}
	
	/**
	 * Two passes: the first reads only the dimensions, the second decodes with a power-of-two
	 * sample size. The size doubles while both halved dimensions stay at least 1000, so a
	 * downsampled image keeps its shorter side between 1000 and 2000; a missing file returns null.
	 */
	private Bitmap decodeFile(File f){
	    Bitmap b = null;
	    int IMAGE_MAX_SIZE = 1000;
	
	    try {
	        //Decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	
	        FileInputStream fis = new FileInputStream(f);
	        BitmapFactory.decodeStream(fis, null, o);
	
	        int scale = 1;
	        while((o.outWidth / scale / 2 >= IMAGE_MAX_SIZE) && (o.outHeight / scale / 2  >= IMAGE_MAX_SIZE)) {
	            scale *= 2;
	        }
	
	        //Decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;
	        fis = new FileInputStream(f);
	        b = BitmapFactory.decodeStream(fis, null, o2);
	
	    } catch (FileNotFoundException e) {
	    }
	    
	    return b;
	}
	
	/**
	 * The scale brings the shorter side to minSize, e.g. 2000x1500 gives 375/1500 = 0.25; square
	 * images use scaleH, which is the same value. Rotation is applied after scaling, so the crop
	 * test uses the rotated size and sets the longer side to maxSize before the text stamp is
	 * drawn; with crop false neither step runs.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int minSize, int maxSize, int orientation, boolean crop){
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleW = (float) minSize / width;
		float scaleH = (float) minSize / height;
		float scale;
		
		if(width < height){
			scale = scaleW;
		} else {
			scale = scaleH;
		}		
		
		Matrix matrix = new Matrix();        
		matrix.postScale(scale, scale);
		matrix.postRotate(orientation);
		Bitmap resizedBitmap = Bitmap.createBitmap(
					bm, 0, 0, width, height, matrix, false);
		
        //Centro l'immagine
		if(crop){
			Bitmap cropedBitmap = null;		
			if(resizedBitmap.getWidth()<resizedBitmap.getHeight()){
				cropedBitmap = scaleCenterCrop(resizedBitmap, resizedBitmap.getWidth(), maxSize);
			} else {
				cropedBitmap = scaleCenterCrop(resizedBitmap, maxSize, resizedBitmap.getHeight());
			}
			resizedBitmap = drawTextToBitmap(this, cropedBitmap);
		}
		return resizedBitmap;
	}
	
	/**
	 * Uses the larger of the two ratios so the image covers the target. For example, 375x468 into
	 * 375x500 scales by 500/468 = 1.068 to about 400.6x500, so left = -12.8 and about 12.8 px are
	 * trimmed from each side.
	 */
	public Bitmap scaleCenterCrop(Bitmap source, int newWidth, int newHeight) {
	    int sourceWidth = source.getWidth();
	    int sourceHeight = source.getHeight();
	     
	    // Compute the scaling factors to fit the new height and width, respectively.
	    // To cover the final image, the final scaling will be the bigger 
	    // of these two.
	    float xScale = (float) newWidth / sourceWidth;
	    float yScale = (float) newHeight / sourceHeight;
	    float scale = Math.max(xScale, yScale);
	    
	    // Now get the size of the source bitmap when scaled
	    float scaledWidth = scale * sourceWidth;
	    float scaledHeight = scale * sourceHeight;
	    
	    // Let's find out the upper left coordinates if the scaled bitmap
	    // should be centered in the new size give by the parameters
	    float left = (newWidth - scaledWidth) / 2;
	    float top = (newHeight - scaledHeight) / 2;
	    
	    // The target rectangle for the new, scaled version of the source bitmap will now
	    // be
	    RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);
	    
	    // Finally, we create a new bitmap of the specified size and draw our new,
	    // scaled bitmap onto it.
	    Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
	    Canvas canvas = new Canvas(dest);
	    canvas.drawBitmap(source, null, targetRect, null);
	    
	    return dest;
	}
	
	/**
	 * Draws on a mutable copy: a translucent band over the bottom 75 px, the watermark 74 px from
	 * the right edge and 10 px from the top, the city in 35 px text, the temperature and symbol
	 * label in 16 px text, and the current time right-aligned on the bottom line.
	 */
	public Bitmap drawTextToBitmap(Context gContext, Bitmap bitmap) {
		
		Paint paintbkg, painttxt;
		Bitmap watermark;
					
		Bitmap.Config bitmapConfig = bitmap.getConfig();
		// set default bitmap config if none
		if(bitmapConfig == null) {
			bitmapConfig = Bitmap.Config.ARGB_8888;
		}

		// resource bitmaps are immutable, 
		// so we need to convert it to mutable one
		bitmap = bitmap.copy(bitmapConfig, true);

		Canvas canvas = new Canvas(bitmap);
		painttxt = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintbkg = new Paint(Paint.ANTI_ALIAS_FLAG);
		painttxt.setColor(Color.WHITE);
		// "#22000000" is black with an alpha of 0x22, so the band only slightly darkens the photo.
		paintbkg.setColor(Color.parseColor("#22000000"));
				
		// The font is loaded from the assets file on every call.
		Typeface fontFace = Typeface.createFromAsset(getAssets(), "fonts/helvetica-neue-condensed.ttf");
		
		painttxt.setTypeface(fontFace);
		painttxt.setShadowLayer(1f, 0f, 1f, Color.BLACK);
        
        watermark = BitmapFactory.decodeResource(getResources(), R.drawable.watermark_small);
                
		canvas.drawRect(0, bitmap.getHeight() - 75, bitmap.getWidth(), bitmap.getHeight(), paintbkg);
		canvas.drawBitmap(watermark, bitmap.getWidth() - 74, 10.0f, painttxt);
		
		painttxt.setTextSize(35);
				
		canvas.drawText(city.getText().toString(), 10f, bitmap.getHeight() - 40, painttxt);
		painttxt.setTextSize(16);
		StringBuilder situazione = new StringBuilder();
		//Se ho inserito la temperatura
		if(!temp.getText().toString().equals("")){
			situazione.append(temp.getText().toString()+"\u00b0C ");
		}
		situazione.append(LABELS[simbolo.getSelectedItemPosition()].toString());
		canvas.drawText(situazione.toString(), 10f, bitmap.getHeight()-10, painttxt);
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	    String currentDateandTime = sdf.format(new Date());
	    // The time uses 18 px on landscape images and 16 px otherwise, and measureText gives its
	    // width so it ends 10 px from the right edge.
	    if(bitmap.getWidth() > bitmap.getHeight()) {
	    	painttxt.setTextSize(18);
	    } else {
	    	painttxt.setTextSize(16);
	    }
	    float timedatesize = painttxt.measureText(currentDateandTime);
		canvas.drawText(currentDateandTime, bitmap.getWidth() - timedatesize -10f, bitmap.getHeight()-10, painttxt);

        return bitmap;

    }

	/**
	 * Yes saves bm as JPEG at quality 90 and shares it as a file Uri; both buttons finish the
	 * activity, which lets onStop show the server reply.
	 */
	private void dialogShare(final Bitmap bm) {
		AlertDialog.Builder sharePhoto = new AlertDialog.Builder(this);
		sharePhoto.setMessage("Vuoi condividere questa foto sui social network ?")
		       .setTitle("Condividi foto")
		       .setPositiveButton("Si", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int arg1) {
		        	   
		        	   //salvataggio bitmap su file
		        	   SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy");
		        	   // The name carries only the day, so photos shared on the same day overwrite
		        	   // one file.
		        	   String currentDateandTime = sdf.format(new Date());
		    		   try{					  
						  FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory().toString() + "/calterel/calterel_"+currentDateandTime+".jpg");					  
						  bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		    		   } catch (Exception e) {
		    		     e.printStackTrace();
		    		   }
		    		   
		    		    //apertura della finestra per la condivisione
		    			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		    			// The share Uri is built from the same path the file was just written to.
		    			Uri shareImage = Uri.parse("file://" + Environment.getExternalStorageDirectory().toString() + "/calterel/calterel_"+currentDateandTime+".jpg");
		    			
		    			sharingIntent.setType("image/jpg");
		    			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Scattata con l'app \"calteRel\" per Android - http://www.weather-service.example/mobile/");
		    			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Foto " + cityextra);
		    			sharingIntent.putExtra(Intent.EXTRA_STREAM, shareImage);
		    			startActivity(Intent.createChooser(sharingIntent, "Condividi la tua foto su..."));
		    			Webtrekk.trackAction("app.calterel.android.condividi-foto", "app.calterel.android.condividi-foto");
		    			finish();
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int arg1) {
		        	   finish();
		           }
		       });
		sharePhoto.show();
	}

}

/*
 * Plays one video, given by URL, id and yyyyMMdd date in the launching intent, full screen in a
 * VideoView and reports playback to a singleton playback reporter. onCreate reads the extras and
 * builds the dialog, controller and URI, then initVideo wires the prepared, play/pause,
 * completion, buffering and error listeners. These listeners share flags such as isVideoEnded and
 * isPlayheadPosition, which decide when play, stop, end and playhead reports are sent. Lifecycle
 * callbacks pause and resume the video, stop reporting on pause and end it after a back press.
 * Screenshot detection runs only between onStart and onStop.
 */
package com.calterel.android.calterel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.RequiresApi;

import com.calterel.android.calterel.manager.AppSDKNielsenManager;
import com.calterel.android.calterel.manager.ScreenshotDetectionDelegate;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.utils.VideoViewPlayPauseView;

import java.util.Map;

public class VideoPlayerActivity extends Activity implements ScreenshotDetectionDelegate.ScreenshotDetectionListener {
	private static final String TAG = "VideoPlayerActivity";

	private static final boolean TEST_MODE = false;

	private VideoViewPlayPauseView videoview;
	private Uri video;

	/**
	 * Set in onPause and read in onResume, so that only a video that was playing when the activity
	 * paused is resumed.
	 */
	private boolean playingBeforeActivityPause = false;
	/**
	 * Starts true so the first onPlay reports a play; the completion listener sets it back to true
	 * so a replay reports a new play.
	 */
	private boolean isFirstTimeVideoPlay = true;
	private boolean isBackButtonPressed = false;
	private boolean adRequested = false;
	private ProgressDialog pDialog;
	private String videoURL;
	private String idVideo;
	private String dateVideo;
	private ViewGroup mAdUiContainer;
	/**
	 * Last whole second sent as playhead, so repeated ticks within the same second are sent only
	 * once.
	 */
	private long mOldSecond = 0;
	private boolean isVideoEnded = true;
	private int duration = 0;

	private long bufferingStartTimestamp = 0;
	private long bufferingEndTimestamp = 0;
	private Handler bufferingHandler;
	/**
	 * Becomes true after the first playhead report; a long buffering reports a stop only once this
	 * is set.
	 */
	private boolean isPlayheadPosition = false;

	private boolean mIsAdDisplayed;

	private ScreenshotDetectionDelegate mScreenshotDetectionDelegate;

	public VideoPlayerActivity() {
		mScreenshotDetectionDelegate = new ScreenshotDetectionDelegate(this, this);
	}

	/**
	 * Builds ad targeting extras: today's launch count always, then place, daily forecast and any
	 * extra targeting pairs from meteo when it is non-null. An exception partway through keeps the
	 * keys added before it.
	 */
	private Bundle createDFPCustomParams(Meteo meteo) {
		Bundle extras = new Bundle();
		extras.putInt("start", MainActivity.getTodayLaunchCount(this));

		if (meteo != null) {
			try {
				extras.putString("com", (String) meteo.getLocalita().get("nome"));
				extras.putString("pid", (String) meteo.getLocalita().get("pid"));
				if(meteo.getLocalita().get("rid") != null)
					extras.putString("rid", (String) meteo.getLocalita().get("rid"));

				if (meteo.getDaily() != null) {

					extras.putString("tmin", ((String) ((Map) meteo.getDaily().get(0)).get("min")).replaceAll("°", ""));
					extras.putString("tmax", ((String) ((Map) meteo.getDaily().get(0)).get("max")).replaceAll("°", ""));

					int simbolo = Integer.parseInt((String) ((Map) meteo.getDaily().get(0)).get("simbolo"));
					// Symbol codes of 100 or more are folded down, so 103 becomes 3 and 45 stays
					// 45.
					extras.putInt("previsione", (simbolo >= 100) ? simbolo - 100 : simbolo);
				}

				if (meteo.getAdvTargeting() != null && meteo.getAdvTargeting().size() > 0) {
					for (String key : meteo.getAdvTargeting().keySet()) {
						extras.putString(key, (String) meteo.getAdvTargeting().get(key));
					}
				}
			} catch (Exception e) {

			}
		}
		return extras;
	}

	private VideoViewPlayPauseView.PlayPauseListener createPlayPauseListener() {
		return new VideoViewPlayPauseView.PlayPauseListener() {
			@Override
			public void onPlay(VideoViewPlayPauseView view) {
				if (isVideoEnded) {
					AppSDKNielsenManager.getInstance().play(videoURL);
					isVideoEnded = false;
				}

				// Duration in milliseconds becomes whole seconds by integer division, so 95500
				// gives 95.
				duration = view.getDuration() / 1000;

				if (isFirstTimeVideoPlay) {
					isFirstTimeVideoPlay = false;
				}

				sendContentType();

			}

			@Override
			public void onPause() {
				Log.d(TAG, "Stop: Pausa Video");
				AppSDKNielsenManager.getInstance().stop();
			}

			@Override
			public void onSecondElapsed(int secondsElapsed) {
				// The division is on ints and truncates before Math.round runs, so 2999 ms gives
				// 2.
				long seconds = Math.round(secondsElapsed / 1000);
				// Second zero is never reported.
				if (mOldSecond != seconds && seconds != 0) {
					mOldSecond = seconds;
					Log.d(TAG, "onSecondElapsed: " + seconds);
					AppSDKNielsenManager.getInstance().playHeadPosition(seconds);
					isPlayheadPosition = true;
				}
			}
		};
	}

	private String formatAirdateContentMetadata() {
		String dateFormatted;

		// A missing date falls back to the epoch start, matching the id and title formatters.
		if (dateVideo != null) {
			dateFormatted = String.format("%s 00:00:00", dateVideo);
		} else {
			dateFormatted = "19700101 00:00:00";
		}

		return dateFormatted;
	}

	private String formatDateForIDVideo(String idVideo) {
		// dateVideo, or the epoch start when it is null, must be a yyyyMMdd string of at least
		// eight characters, or substring throws. The result is those eight digits, a dash and the
		// id. A null id becomes the text "null".
		String data = (dateVideo != null) ? dateVideo : "19700101";
		String giorno = data.substring(6, 8);
		String mese = data.substring(4, 6);
		String anno = data.substring(0,4);

		String dateFormatted = String.format("%s%s%s-%s", anno, mese, giorno, idVideo);

		return dateFormatted;
	}

	/**
	 * Splits dateVideo as yyyyMMdd into day, month and year and builds an Italian title; a month
	 * outside 01 to 12 leaves the month name empty.
	 */
	private String formatTitleContentMetadata() {
		String data = (dateVideo != null) ? dateVideo : "19700101";
		String giorno = data.substring(6, 8);
		String mese = data.substring(4, 6);
		String anno = data.substring(0,4);
		String meseStringa = "";

		switch (mese) {
			case "01":
				meseStringa = "Gennaio";
				break;
			case "02":
				meseStringa = "Febbraio";
				break;
			case "03":
				meseStringa = "Marzo";
				break;
			case "04":
				meseStringa = "Aprile";
				break;
			case "05":
				meseStringa = "Maggio";
				break;
			case "06":
				meseStringa = "Giugno";
				break;
			case "07":
				meseStringa = "Luglio";
				break;
			case "08":
				meseStringa = "Agosto";
				break;
			case "09":
				meseStringa = "Settembre";
				break;
			case "10":
				meseStringa = "Ottobre";
				break;
			case "11":
				meseStringa = "Novembre";
				break;
			case "12":
				meseStringa = "Dicembre";
				break;
			default:
				break;
		}
		String dataFormattata = String.format("Previsioni del %s %s %s", giorno, meseStringa, anno);

		return dataFormattata;
	}

	/**
	 * Needs pDialog and video set by onCreate; shows the buffering dialog until the prepared
	 * listener dismisses it and starts playback.
	 */
	private void initVideo() {
		pDialog.setMessage("buffering...");
		if (!pDialog.isShowing()) {
			pDialog.show();
		}
		videoview.setVideoURI(video);
		videoview.requestFocus();
		videoview.setOnPreparedListener(mediaPlayer -> {
			pDialog.dismiss();
			videoview.start();
		});

		videoview.setPlayPauseListener(createPlayPauseListener());


		// Resets the flags so a later play counts as a new first play and reports play again.
		videoview.setOnCompletionListener(mp -> {
			videoview.stopTimer();
			videoview.setStarted(false);
			AppSDKNielsenManager.getInstance().end();
			isVideoEnded = true;
			isFirstTimeVideoPlay = true;
		});

		videoview.setOnInfoListener((mediaPlayer, what, extra) -> {
			// Pauses the playhead timer and schedules a stop one second later; resetStopIsAlready
			// runs first so that stop is sent even if one was sent before.
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
				bufferingStartTimestamp = System.currentTimeMillis();
				videoview.stopTimer();
				// Only report a stop if buffering lasts longer than one second
				bufferingHandler = new Handler();
				bufferingHandler.postDelayed(() -> {
					AppSDKNielsenManager.getInstance().resetStopIsAlready();
					Log.d(TAG, "Stop: Buffering delayed (start)");
					if (isPlayheadPosition) {
						AppSDKNielsenManager.getInstance().stop();
					}
				}, 1000);
			} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
				// Buffering of 1000 ms or more means the delayed stop has already fired, so
				// content metadata is sent again; shorter buffering, such as 400 ms, cancels the
				// pending stop so no report is sent.
				bufferingEndTimestamp = System.currentTimeMillis();
				long durata = bufferingEndTimestamp - bufferingStartTimestamp;
				if (durata >= 1000) {
					sendContentType();
				} else if (bufferingHandler != null) {
					bufferingHandler.removeCallbacksAndMessages(null);
				}

				videoview.startTimer();
			}
			// Returning true marks every info event as handled.
			return true;
		});

		// Returning true tells the platform the error was handled, so the completion listener is
		// not called and no end is reported, only a stop.
		videoview.setOnErrorListener((mp, what, extra) -> {
			Toast.makeText(VideoPlayerActivity.this, "Errore: video non ancora disponibile!", Toast.LENGTH_LONG).show();
			if (pDialog != null) {
				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}
			}
			Log.d(TAG, "Stop: Errore");
			AppSDKNielsenManager.getInstance().stop();
			return true;
		});

	}

	@RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
	private void registerOnBackInvokedCallback() {
		// On API 33 and above this callback handles back navigation and sets the flag before
		// finish, so onPause reports end.
		this.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
			OnBackInvokedDispatcher.PRIORITY_DEFAULT,
			() -> {
				isBackButtonPressed = true;
				finish();
			}
		);
	}

	/**
	 * Rebuilds the id, title and airdate from dateVideo, idVideo and the duration in seconds each
	 * time; called on play and after long buffering.
	 */
	private void sendContentType() {
		String dateAirtdateContentMetadata = formatAirdateContentMetadata();
		String titleContentMetadata = formatTitleContentMetadata();
		String formattedIDVideo = formatDateForIDVideo(idVideo);

		AppSDKNielsenManager.getInstance().sendContentType(formattedIDVideo, titleContentMetadata, String.valueOf(duration), dateAirtdateContentMetadata);
	}


	@Override
	protected void attachBaseContext(Context newBase){
		super.attachBaseContext(ThemeUtils.wrapWithAppFontScale(newBase));
	}

	/**
	 * The flag is set after super, which starts finishing, and onPause still sees it because it
	 * runs later.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		isBackButtonPressed = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {


		// Window features must be requested before content is set, so these come ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			registerOnBackInvokedCallback();
		}


		setContentView(R.layout.activity_video_player);

		mAdUiContainer = findViewById(R.id.videoPlayerWithAdPlayback);

		videoview = findViewById(R.id.video_surface);

		// getExtras must be non-null here or onCreate throws.
		videoURL = getIntent().getExtras().getString("video_url");
		idVideo = getIntent().getExtras().getString("video_id");
		dateVideo = getIntent().getExtras().getString("video_date");

		try {
			MediaController mediaController = new MediaController(this);
			mediaController.setAnchorView(videoview);

			pDialog = new ProgressDialog(this);
			pDialog.setMessage("Loading...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);

			// A null or bad URL sent to Uri.parse ends up in the catch below, which shows a
			// message and finishes.
			video = Uri.parse(videoURL);

			videoview.setMediaController(mediaController);
		} catch (Exception e) {
			Log.d("calteRelVideoView", "Errore: " + e.getMessage());
			if (pDialog != null) {
				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}
			}
			Toast.makeText(VideoPlayerActivity.this, "Errore: video non ancora disponibile!", Toast.LENGTH_LONG).show();
			finish();
		}


		initVideo();
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Remembers whether playback was running so onResume can restart it.
		if (videoview.isPlaying()) {
			playingBeforeActivityPause = true;
			videoview.pause();
		} else {
			playingBeforeActivityPause =false;
		}

		Log.d(TAG, "Stop: onPause Activity");
		AppSDKNielsenManager.getInstance().stop();

		// End is only reported when leaving by back; other pauses only stop.
		if (isBackButtonPressed) {
			AppSDKNielsenManager.getInstance().end();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (playingBeforeActivityPause) {
			videoview.resume();
		}
		// Cleared so a back press in an earlier pause does not cause end on a later ordinary
		// pause.
		isBackButtonPressed = false;
	}

	@Override
	public void onScreenCaptured(String path) {
		Log.d(TAG, "onScreenCaptured: Screen captured");
		// Each detected screenshot sends one analytics event.
		AnalyticsUtils.getInstance().sendScreenshotGestureEvent();
	}

	@Override
	public void onScreenCapturedWithDeniedPermission() {
		Log.d(TAG, "onScreenCapturedWithDeniedPermission: Screen captured");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Detection is started here and stopped in onStop, so it is active only while the activity
		// is visible.
		mScreenshotDetectionDelegate.startScreenshotDetection();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mScreenshotDetectionDelegate.stopScreenshotDetection();
	}
}

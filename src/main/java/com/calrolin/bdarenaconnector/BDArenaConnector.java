package com.calrolin.bdarenaconnector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.core.BDArenaAchievements;
import com.calrolin.bdarenaconnector.core.BDArenaChatConnector;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorCore;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorListener;
import com.calrolin.bdarenaconnector.core.BDArenaLeaderboards;
import com.calrolin.bdarenaconnector.core.BDArenaPlayConnector;
import com.calrolin.bdarenaconnector.core.BDArenaPush;
import com.calrolin.bdarenaconnector.data.BDArenaAdClipConfigData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.modules.adv.BDArenaAdvActivity;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.util.List;

/**
 * BDArenaConnector class.
 * 
 * Entry point for Arena services from Android applications.
 * To get the BDArenaConnector class instance you may call "BDArenaConnector.getInstance" class method.
 * BDArenaConnector is a singleton, making the entire access to any method related to BDArenaConnector performed from the same instance.
 *
 *
 */
public class BDArenaConnector implements BDArenaConnectorCore.BDArenaConnectorCoreListener {

	/**
	 * Guards reads of mInstance in getInstance and hasInstance.
	 */
	private static final Object mLock = new Object();

	/**
	 * Stays null until initializeWithAppKey runs.
	 */
	private static BDArenaConnector mInstance = null;
	private Context _context;
	
	private BDArenaNotificationsManager notificationsManager;
	
	private static final String TAG = "BDArenaConnector";

	
	/**
	 * getInstance.
	 * 
	 * Gets the master instance of Arena Connector.
	 * May return null if Arena Connector was not previously initialized with App Key.
	 * 
	 *
	 */
	public static BDArenaConnector getInstance() {
		synchronized (mLock) {
			if (mInstance == null) {
				Log.d(TAG,
						"'BDArenaConnector' not initialized yet. To initialize BDArenaConnector, please call 'initializeWithApiKey' class method");
			}
			// Returns null when called before initializeWithAppKey.
			return mInstance;
		}
	}
	
	
	/**
	 * hasInstance.
	 * 
	 * Checks if BDArenaConnector was previously initialized or not.
	 * 
	 *
	 */
	public static boolean hasInstance() {
		synchronized (mLock) {
			if (mInstance == null) {
				return false;
			}
			else {
				return true;
			}			
		}
	}
	
	
	/**
	 * initializeWithAppKey.
	 * 
	 * Starts Arena Connector with the app key, configuring the core listener.
	 * 
	 *
	 */
	public static BDArenaConnector initializeWithAppKey(Context context, String appKey, boolean testModeSandbox){
		// Only the first call builds the singleton; later calls return the existing instance and
		// ignore their context, appKey and testModeSandbox arguments.
		if (mInstance == null) {
			// mInstance is assigned before the core is initialized, because the next two lines
			// register this same instance as the core listener.
			mInstance = new BDArenaConnector(context);
		    BDArenaConnectorCore.initializeWithAppKey(context, appKey, testModeSandbox);
			// The core must be initialized on the line above before getInstance() here is used to
			// attach the listener.
			BDArenaConnectorCore.getInstance().setCoreListener(mInstance);
			
			// If the app defines no string resource named "language", getIdentifier returns 0 and
			// getString then throws Resources.NotFoundException, so that resource is required.
			int res = context.getResources().getIdentifier("language", "string", context.getPackageName());
		    String lang = context.getString(res);
		    
		    //set the language from the 'language' string resource
			BDArenaConnectorCore.getInstance().setCurrentLanguage(lang);
			
			// UI settings are initialized last, after the core has its listener and language.
			BDArenaUISettings.init(context);
		}
		return mInstance;
	}
	
	
	/**
	 * Private so the singleton is only created through initializeWithAppKey.
	 */
	private BDArenaConnector(Context context) {
		super();
		
		// The context given to the first initializeWithAppKey call is kept for the life of the
		// singleton and used for strings, drawables and starting the ad activity.
		_context = context;
		
		// A bold typeface set before initialization is kept; the "copperplate" raw font is only a
		// default when none is set yet.
		if (BDArenaUISettings.getBoldTypeface() == null) {
			BDArenaUISettings.setBoldTypeface(BDUtils.getFontFromRes(context, _context.getResources().getIdentifier("copperplate", "raw", _context.getPackageName())));			
		}
		
		// Same rule as the bold typeface, with the same "copperplate" default.
		if (BDArenaUISettings.getNormalTypeface() == null) {
			BDArenaUISettings.setNormalTypeface(BDUtils.getFontFromRes(context, _context.getResources().getIdentifier("copperplate", "raw", _context.getPackageName())));			
		}
		
		// One notifications manager is created per connector and returned by
		// getNotificationsManager.
		this.notificationsManager = new BDArenaNotificationsManager();
		
	}
	
	
	/**
	 * onResume.
	 * 
	 * Calls resume event in ArenaConnector core.
	 * Must resume the core once the application enters onResume
	 * 
	 *
	 */
	public void onResume() {
		// Like every delegating method here, this calls BDArenaConnectorCore.getInstance(), so
		// initializeWithAppKey must have run first.
		BDArenaConnectorCore.getInstance().onResume();
	}
	
	
	/**
	 * onPause.
	 * 
	 * Calls pause event in ArenaConnector core.
	 * Must pause the core once the application enters onPause
	 * 
	 *
	 */
	public void onPause() {
		// Pairs with onResume; call it from the host activity's onPause.
		BDArenaConnectorCore.getInstance().onPause();
	}
	
	
	/**
	 * getAppKey.
	 * 
	 * Returns the Arena Connector integration app key.
	 * App key is set during Arena Connector initialization.
	 * 
	 *
	 */
	public String getAppKey() {
		return BDArenaConnectorCore.getInstance().getAppKey();
	}

	
	/**
	 * disableAliveThread.
	 * 
	 * Pauses the alive thread.
	 * 
	 *
	 */
	public void disableAliveThread() {
		// Stays off until enableAliveThread is called.
		BDArenaConnectorCore.getInstance().disableAliveThread();
	}

	
	/**
	 * enableAliveThread.
	 * 
	 * Resumes the alive thread.
	 * 
	 *
	 */
	public void enableAliveThread() {
		BDArenaConnectorCore.getInstance().enableAliveThread();
	}
	

	/**
	 * getPushConnector.
	 * 
	 * Returns the Arena push notifications connector instance for direct access.
	 * 
	 *
	 */
	public BDArenaPush getPushConnector() {
		return BDArenaConnectorCore.getInstance().getPushConnector();
	}
	
	
	/**
	 * getChatConnector.
	 * 
	 * Returns the Arena chat connector instance for direct access.
	 * 
	 *
	 */
	public BDArenaChatConnector getChatConnector() {
		return BDArenaConnectorCore.getInstance().getChatConnector();
	}
	
	
	/**
	 * getPlayConnector.
	 * 
	 * Returns the Arena plays connector instance for direct access.
	 * 
	 *
	 */
	public BDArenaPlayConnector getPlayConnector() {
		return BDArenaConnectorCore.getInstance().getPlayConnector();
	}
	
	
	/**
	 * getLeaderboardsConnector.
	 * 
	 * Returns an instance of Arena Leaderboards engine.
	 * 
	 */
	public BDArenaLeaderboards getLeaderboardsConnector() {
		return BDArenaConnectorCore.getInstance().getLeaderboardsConnector();
	}
	
	
	/**
	 * getAchievementsConnector.
	 * 
	 * Gets the Arena Connector Achievements connector instance for direct access.
	 * 
	 *
	 */
	public BDArenaAchievements getAchievementsConnector() {
		return BDArenaConnectorCore.getInstance().getAchievementsConnector();
	}
	
	
	/**
	 * registerEventsObserver.
	 * 
	 * Registers an object to the list of model-view-controller listeners.
	 * 
	 *
	 */
	public void registerEventsObserver(BDArenaConnectorListener obj) {
		BDArenaConnectorCore.getInstance().registerEventsObserver(obj);
	}
		
	
	/**
	 * unregisterEventsObserver.
	 * 
	 * Unregisters an object from the list of model-view-controller listeners.
	 * 
	 *
	 */
	public void unregisterEventsObserver(BDArenaConnectorListener obj) {
		BDArenaConnectorCore.getInstance().unregisterEventsObserver(obj);
	}


	/**
	 * getNotificationsManager.
	 * 
	 * Gets the instance of notifications and badges manager for Arena Connector.
	 * 
	 *
	 */
	public BDArenaNotificationsManager getNotificationsManager() {
		return notificationsManager;
	}

	
	/**
	 * Returns the local player data.
	 * 
	 * 
	 *
	 */
	public BDArenaPlayerData getLocalPlayerData(){
		return BDArenaConnectorCore.getInstance().getLocalPlayerData();
	}

	
	/**
	 * Returns true if the local player is authenticated.
	 * 
	 * 
	 *
	 */
	public boolean isLocalPlayerAuthenticated(){
		return BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated();
	}

	
	/**
	 * Returns true if the local player is registered.
	 * 
	 * 
	 *
	 */
	public boolean isLocalPlayerRegistered() {
		return BDArenaConnectorCore.getInstance().isLocalPlayerRegistered();
	}
	
	
	/**
	 * Returns the current access token.
	 * 
	 * 
	 *
	 */
	public String getAccessToken() {
		return BDArenaConnectorCore.getInstance().getAccessToken();
	}

	
	/**
	 * Returns true if the connector is running in sandbox.
	 * 
	 * 
	 *
	 */
	public boolean isRunningInSandbox() {
		return BDArenaConnectorCore.getInstance().isRunningInSandbox();
	}

	
	/**
	 * Autoretry boolean setter
	 * 
	 * 
	 *
	 */
	public void setForceAutoretryIfAuthFails(boolean force) {
		// Only stores the flag in the core; it affects later authentication attempts.
		BDArenaConnectorCore.getInstance().setForceAutoretryIfAuthFails(force);
	}


	/**
	 * Returns true if autoretry is set.
	 * 
	 * 
	 *
	 */
	public boolean isForceAutoretryIfAuthFails() {
		return BDArenaConnectorCore.getInstance().isForceAutoretryIfAuthFails();
	}

	
	/**
	 * Returns the task currently in progress.
	 * 
	 * 
	 *
	 */
	public int getTaskInProgress() {
		return BDArenaConnectorCore.getInstance().getTaskInProgress();
	}


	/**
	 * Request Data for player with specific account id.
	 * 
	 * 
	 *
	 */
	public void getDataForPlayerWithAuid(int auid) {
		BDArenaConnectorCore.getInstance().getDataForPlayerWithAuid(auid);
	}
	
	
	/**
	 * Request Data for a group of players.
	 * 
	 * 
	 *
	 */
	public void getDataForPlayersWithAuid(List<Integer> auids) {
		// Requests data for every account id in the list with one core call.
		BDArenaConnectorCore.getInstance().getDataForPlayersWithAuid(auids);
	}
	
	
	/**
	 * Sets the player login E-Mail and password to perform authentication.
	 * 
	 * 
	 *
	 */
	public void loginWithEmail(String email, String password) {
		BDArenaConnectorCore.getInstance().loginWithEmail(email, password);
	}

	
	/**
	 * RequestAuth forces the core to authenticate a player.
	 * 
	 *
	 */
	public void requestAuth() {
		BDArenaConnectorCore.getInstance().requestAuth();
	}


	/**
	 * Register player account with parameters email, nickname and pwd.
	 * 
	 * 
	 *
	 */
	public void registerLocalPlayerProfileWithEmail(String login, String pwd,
			String nickname, int birthYear, boolean isMale, byte[] avatar) {
		// The avatar is passed as raw bytes to the core together with the other profile fields.
		BDArenaConnectorCore.getInstance().registerLocalPlayerProfileWithEmail(login, pwd, nickname, birthYear, isMale, avatar);
	}

	
	/**
	 * updateLocalPlayerProfileWithNickname updates player account with parameters email, nickname and pwd.
	 * 
	 * 
	 *
	 */
	public void updateLocalPlayerProfileWithNickname(String login, String pwd,
			String nickname, int birthYear, boolean isMale, byte[] avatar) {
		BDArenaConnectorCore.getInstance().updateLocalPlayerProfileWithNickname(login, pwd, nickname, birthYear, isMale, avatar);
	}


	/**
	 * Requests a password reset for the given e-mail.
	 * 
	 * 
	 *
	 */
	public void resetPassword(String email) {
		BDArenaConnectorCore.getInstance().resetPassword(email);
	}
	

	/**
	 * Deletes the account.
	 * 
	 * 
	 *
	 */
	public void deleteAccount() {
		BDArenaConnectorCore.getInstance().deleteAccount();
	}

	
	/**
	 * Log out the profile.
	 * 
	 * 
	 *
	 */
	public void logout() {
		BDArenaConnectorCore.getInstance().logout();
	}
	
	
	/**
	 * Checks if device is offline.
	 * 
	 * 
	 *
	 */
	public boolean isOffline() {
		return BDArenaConnectorCore.getInstance().isOffline();
	}
	

	
	
	
	/**
	 * Core callback run after the local player is authenticated.
	 */
	@Override
	public void authReceivedForLocalPlayerWithData(
			BDArenaPlayerData playerData, boolean isReturningPlayer,
			boolean isBackground) {
		String txt = null; 
		if (isReturningPlayer) {
			int res = 0;
			// The female greeting is used only for registered players not marked male;
			// unregistered players always get the neutral "welcome_back" text.
			if (playerData.isRegistered() && !playerData.isMale()) {
				res = _context.getResources().getIdentifier("welcome_back_f", "string", _context.getPackageName());
			}
			else {
				res = _context.getResources().getIdentifier("welcome_back", "string", _context.getPackageName());
			}
			
			// For a player nicknamed "Sam" this gives the "welcome_back" text followed by ", Sam".
			txt = _context.getResources().getString(res)+", "+playerData.getNickname();
		}
		else {
			int res = _context.getResources().getIdentifier("welcome", "string", _context.getPackageName());
			txt = _context.getResources().getString(res)+", "+playerData.getNickname();
		}

		// The greeting is built either way, but the badge is shown only for authentications not
		// flagged as background.
		if (!isBackground) {
			notificationsManager.showAuthBadgeWithText(_context, txt);			
		}

	}
	

	/**
	 * Core callback for an earned achievement; the badge is shown even when the app is in the
	 * background.
	 */
	@Override
	public void onShowNotificationForEarnedAchievement(String achievementName) {
		int res = _context.getResources().getIdentifier("achievements_earned", "string", _context.getPackageName());
		// For achievement "First Win" the text is the "achievements_earned" string followed by " :
		// First Win".
		String txt = _context.getString(res)+" : "+achievementName;

		// Requires a drawable named "bdarenaconnector_notification_achievement_earned" in the app
		// package; without it img_res is 0 and getDrawable throws.
		int img_res = _context.getResources().getIdentifier("bdarenaconnector_notification_achievement_earned", "drawable", _context.getPackageName());


		this.notificationsManager.showAuthBadgeWithText(_context, txt, _context.getResources().getDrawable(img_res));

	}
	
	
	/**
	 * Core callback asking to open an ad page at the given url.
	 */
	@Override
	public void onShowAdvActivity(String url) {
		// At most one ad activity is launched; a request arriving while one is running is dropped.
		if (!BDArenaAdvActivity.isRunning()) {
			Intent intent = new Intent(this._context, BDArenaAdvActivity.class);
			Bundle extras = new Bundle();
			// The ad activity reads the address from the "url" extra.
			extras.putString("url", url);
			intent.putExtras(extras);

			// Starting an activity from a non-Activity context, such as an application context,
			// needs FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
			if (!(this._context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			
			this._context.startActivity(intent);
		}		
	}
	
	
	/**
	 * Request banner for specific format.
	 * 
	 *
	 */
	public void advRequestBannerWithFormat(int adFormat) {
		BDArenaConnectorCore.getInstance().advRequestBannerWithFormat(adFormat);
	}

	
	/**
	 * Returns the banner view for specific adFormat.
	 * 
	 *
	 */
	public LinearLayout advGetBannerViewForAdFormat(int adFormat) {
		return BDArenaConnectorCore.getInstance().advGetBannerViewForAdFormat(adFormat);
	}

	
	/**
	 * Requests banner advertisement in the given view.
	 * 
	 *
	 */
	public void advRequestBannerInViewWithFormat(LinearLayout view, int adFormat) {
		BDArenaConnectorCore.getInstance().advRequestBannerInViewWithFormat(view, adFormat);
	}

	
	/**
	 * Disables rotation of banner advertisement.
	 * 
	 *
	 */
	public void advDisableRotationForBannerFormat(int adFormat) {
		BDArenaConnectorCore.getInstance().advDisableRotationForBannerFormat(adFormat);
	}
	

	/**
	 * Enables rotation of banner advertisement.
	 * 
	 *
	 */
	public void advEnableRotationForBannerFormat(int adFormat) {
		BDArenaConnectorCore.getInstance().advEnableRotationForBannerFormat(adFormat);
	}

	
	/**
	 * Returns the fullscreen smartphone banner view.
	 * 
	 *
	 */
	public LinearLayout advGetFullscreenSmartphoneBannerView() {
		return BDArenaConnectorCore.getInstance().advGetFullscreenSmartphoneBannerView();
	}


	/**
	 * Returns the fullscreen tablet banner view.
	 * 
	 *
	 */
	public LinearLayout advGetFullscreenTabletBannerView() {
		return BDArenaConnectorCore.getInstance().advGetFullscreenTabletBannerView();
	}


	/**
	 * Requests fullscreen smartphone banner advertisement.
	 * 
	 *
	 */
	public void advRequestSmartphoneFullscreenBanner() {
		BDArenaConnectorCore.getInstance().advRequestSmartphoneFullscreenBanner();
	}


	/**
	 * Requests fullscreen tablet banner advertisement.
	 * 
	 *
	 */
	public void advRequestTabletFullscreenBanner() {
		BDArenaConnectorCore.getInstance().advRequestTabletFullscreenBanner();
	}
	
	
	/**
	 * Requests a 'Ghost Over' ad.
	 * 
	 *  
	 */
	public void advRequestGhostOverAd(Activity activity) {
		BDArenaConnectorCore.getInstance().advRequestGhostOverAd(activity);
	}
	
	
	/**
	 * Shows the 'Ghost Over' ad requested before.
	 * 
	 */
	public void advPlayGhostOverAd() {
		BDArenaConnectorCore.getInstance().advPlayGhostOverAd();
	}

	
	/**
	 * Requests an 'AdClip' ad in the given view with a clip configuration.
	 * 
	 *  
	 */
	public void advRequestAdClipInView(Context context, RelativeLayout adView, BDArenaAdClipConfigData adClipConfig) {
		BDArenaConnectorCore.getInstance().advRequestAdClipInView(context, adView, adClipConfig);
	}
	
	
	/**
	 * Requests an 'AdClip' ad in the given view.
	 * 
	 *  
	 */
	public void advRequestAdClipInView(Context context, RelativeLayout adView) {
		// Same as the three-argument overload with no clip configuration, passing null.
		BDArenaConnectorCore.getInstance().advRequestAdClipInView(context, adView, null);
	}

	
	/**
	 * Resizes the AdClip in the given view.
	 * 
	 *  
	 */
	public void advResizeAdClipInView(RelativeLayout adView, int newWidth, int newHeight) {
		BDArenaConnectorCore.getInstance().advResizeAdClipInView(adView, newWidth, newHeight);
	}

	
	/**
	 * Plays the AdClip in the given view.
	 * 
	 *  
	 */
	public void advPlayAdClipInView(RelativeLayout adView) {
		BDArenaConnectorCore.getInstance().advPlayAdClipInView(adView);
	}


	/**
	 * Sets whether the skip button stays hidden after the delay.
	 * Use getAdClipSkipDelayValue to get the Delay for an ad clip
	 * 
	 *  
	 */
	public void setAdvKeepSkipButtonHiddenAfterDelay(boolean b) {
		// Pair with getAdClipSkipDelayValue to know when the delay ends.
		BDArenaConnectorCore.getInstance().setAdvKeepSkipButtonHiddenAfterDelay(b);
	}
	
	
	/**
	 * Gets if advertising skip button is hidden after delay
	 * 
	 *  
	 */
	public boolean advKeepSkipButtonHiddenAfterDelay() {
		return BDArenaConnectorCore.getInstance().advKeepSkipButtonHiddenAfterDelay();
	}
	
	
	/**
	 * Forces AdClip to finalize before end
	 * 
	 */
	public void advSkipAdClipInView(RelativeLayout adView) {
		// Ends the clip playing in adView before it reaches its end.
		BDArenaConnectorCore.getInstance().advSkipAdClipInView(adView);
	}


	/**
	 * Gets the skip delay for the default AdClip.
	 *
	 */
	public int getAdClipSkipDelayValue() {
		return BDArenaConnectorCore.getInstance().getAdClipSkipDelayValue();
	}
	

	/**
	 * Gets AdClip delay to the skip clip button.
	 * 
	 * 
	 */
	public int getAdClipSkipDelayValue(String fileExtensionUrl) {
		// Unlike the no-argument overload, the delay is looked up for the given file extension
		// url.
		return BDArenaConnectorCore.getInstance().getAdClipSkipDelayValue(fileExtensionUrl);
	}


	/**
	 * Indicates if rotation banner is running
	 * 
	 * 
	 */
	public boolean advIsBannerRotationActive() {
		return BDArenaConnectorCore.getInstance().advIsBannerRotationActive();
	}


	/**
	 * Stops banner rotation
	 * 
	 * 
	 */
	public void advBannerStopRotation() {
		BDArenaConnectorCore.getInstance().advBannerStopRotation();
	}


	/**
	 * Starts banner rotation
	 * 
	 * 
	 */
	public void advBannerStartRotation() {
		BDArenaConnectorCore.getInstance().advBannerStartRotation();
	}




}

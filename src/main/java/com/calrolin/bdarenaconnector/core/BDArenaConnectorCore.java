/*
 * Builds one shared core that creates the gate, chat, play, adv, custom adv, leaderboards,
 * achievements and push connectors, and gives each its own private callback object. The callbacks
 * relay every connector event to all registered BDArenaConnectorListener objects by posting a
 * Runnable to a Handler on the context's main looper. initializeWithAppKey must run first: it
 * creates the instance, allocates the listener list and the connectors, and asks
 * BDUniqueIdentifierUtils for a device id. Auth starts from requestAuth once that id exists, or
 * from the id callback if requestAuth came earlier. Public request methods hand work to a new
 * Thread or AsyncTask that calls a connector, which reports back through the callbacks. Shared
 * state includes the listener list, the taskInProgress code (stored by didStartTask and reset to 0
 * by most result callbacks), the offline flag and notifyProfileDidUpdateAfterAuth.
 */
package com.calrolin.bdarenaconnector.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.data.BDArenaAchievementData;
import com.calrolin.bdarenaconnector.data.BDArenaAdClipConfigData;
import com.calrolin.bdarenaconnector.data.BDArenaChatHistoryItemData;
import com.calrolin.bdarenaconnector.data.BDArenaLeaderboardData;
import com.calrolin.bdarenaconnector.data.BDArenaMatchData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.data.BDArenaRoomData;
import com.calrolin.bdarenaconnector.data.BDArenaScoreData;
import com.calrolin.bdarenaconnector.data.BDArenaTableData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.gcm.GCMRegister;
import com.calrolin.bdarenaconnector.utils.BDArenaFrequencyCapManager;
import com.calrolin.bdarenaconnector.utils.BDParams;
import com.calrolin.bdarenaconnector.utils.BDUniqueIdentifierUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main class of ArenaDemon SDK. You have to request authentication through this class to
 * make other call to other protocol connectors.
 */
@SuppressLint("NewApi")
public class BDArenaConnectorCore {
	// ArenaDemon SDK version
	public static final String SDK_VERSION = "5.0.3";
	
	/**
	 * Log tag used for every Log.d call in this class.
	 */
	private static final String TAG = "BDArenaConnector";
	private Context context;
	/**
	 * The single instance; only initializeWithAppKey assigns it, so getInstance returns null until
	 * that has run.
	 */
	protected static BDArenaConnectorCore mInstance = null;
	/**
	 * Guards the reads of mInstance in getInstance and hasInstance and the add and remove calls on
	 * the listener list.
	 */
	private static final Object mLock = new Object();
	
	/**
	 * Allocated in initHiddenWithAppKey, so it is null before initialization. The copy-on-write
	 * list lets main-thread Runnables iterate a stable snapshot while other threads register or
	 * unregister listeners, without ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<BDArenaConnectorListener> listeners;
	/**
	 * Single internal listener. authReceivedForLocalPlayerWithData,
	 * showNotificationForAchievements and showAdvAcitivty call it with no null check, so it must
	 * be set before those paths run.
	 */
	private BDArenaConnectorCoreListener coreListener;
	
	//Protocol
	private BDArenaGate gateConnector;
	/**
	 * Connector fields are all created together in initHiddenWithAppKey, each with its own
	 * callback object. customAdvConnector reuses arenaAdvCallback.
	 */
	private BDArenaPlayConnector playConnector;
	private BDArenaChatConnector chatConnector;
	private BDArenaAdvConnector advConnector;
	private BDArenaLeaderboards leaderboardsConnector;
    private BDArenaAchievements achievementsConnector;
	private BDArenaPush pushConnector;
	private BDArenaCustomAdvConnector customAdvConnector;
	
	//ArenaDemon SDK protocols listener
	private ArenaGateCallback arenaGateCallback;
	/**
	 * The callback objects implement each connector's listener interface. They move events onto
	 * the main thread and fan them out to the listeners.
	 */
	private ArenaChatCallback arenaChatCallback;
	private ArenaPlayCallback arenaPlayCallback;
	private ArenaAdvCallback  arenaAdvCallback;
	private ArenaLeaderboardsCallback arenaLeaderboardsCallback;
	private ArenaAchievementsCallback arenaAchievementsCallback;
	private ArenaPushCallback arenaPushCallback;
		
	/**
	 * Background loop started once in initHiddenWithAppKey. Every 500 ms it updates
	 * aliveThreadEnabled and enablingTimeout.
	 */
	private ApplicationAliveThread applicationAliveThread;
	/**
	 * Makes the check-and-set of the gate's auth-loop flag in authWithUDID atomic. requestAuth and
	 * the device-id callback can both reach authWithUDID from different threads, and only one of
	 * them may start an auth loop.
	 */
	private Object authLock = new Object();
	
	private String appKey;
	/**
	 * Stays null until BDUniqueIdentifierUtils answers; requestAuth treats null as "id not ready
	 * yet".
	 */
	private String udid = null;
	/**
	 * Set together with udid: the same id on success, or a fixed constant when id lookup fails.
	 */
	private String advId = null;

	/**
	 * Starts true in initHiddenWithAppKey. It changes only in authReceivedForLocalPlayerWithData,
	 * which sets it to the gate's value, and in the auth-failure callback, which sets it back to
	 * true.
	 */
	private boolean isOffline;
	/**
	 * enableAliveThread raises aliveThreadEnabling, and the alive thread then counts
	 * enablingTimeout up to the switch-over that sets aliveThreadEnabled.
	 */
	private boolean aliveThreadEnabled;
	private boolean aliveThreadEnabling;
	/**
	 * Copied into the gate each time authWithUDID actually starts a loop, so a change takes effect
	 * on the next auth attempt only.
	 */
	private boolean forceAutoretryIfAuthFails;
	/**
	 * Only stored and read back by the two adv accessor methods; nothing else in this class uses
	 * it.
	 */
	private boolean advKeepSkipButtonHiddenAfterDelay;
	
	/**
	 * When true, initializeWithAppKey builds a fresh instance even if one already exists.
	 */
	private static boolean isInBackground;
	/**
	 * Set by logout success and delete-account success. The next
	 * authReceivedForLocalPlayerWithData uses it to refresh chat and play profile info, then
	 * clears it.
	 */
	protected boolean notifyProfileDidUpdateAfterAuth = false;
	/**
	 * Records that auth was requested before the device id arrived, so the id callback can start
	 * auth itself.
	 */
	private boolean isAuthRequested = false;
	
	/**
	 * Language code, "en" by default; this class only stores it and returns it.
	 */
	private String currentLanguage ="en";
	
	/**
	 * Maps an auid, as a decimal string, to the last encoded profile seen for that player.
	 * profileDidChangeForPlayer uses it to send change notifications only when the encoding
	 * differs.
	 */
	private HashMap<String, Object> profileUpdaterHashMap;
	/**
	 * Bound to the main looper of the context passed at construction; every listener notification
	 * in this class is posted through it.
	 */
	private Handler handler;
	/**
	 * Milliseconds counted by the alive thread while aliveThreadEnabling is set; reset to 0 by
	 * disableAliveThread and at each switch-over.
	 */
	private int enablingTimeout;
	
	/**
	 * Code of the task the gate last reported through didStartTask; 0 means no task is in
	 * progress.
	 */
	private int taskInProgress;
	
	/**
	 * Only initializeWithAppKey calls this constructor. The Handler uses context.getMainLooper(),
	 * so posted Runnables run on the UI thread whatever thread the connectors call back on. All
	 * other setup happens in initHiddenWithAppKey.
	 */
	private BDArenaConnectorCore(Context context) {
		this.context = context;
		this.handler = new Handler(context.getMainLooper());
		advKeepSkipButtonHiddenAfterDelay = false;
	}
	
	/**
	 * Use the method 'updateLocalPlayerProfileWithNickname' to request an update for the Local Player profile.
	 *  BDArenaConnectorListener will get 'arenaConnectorUpdateProfileSuccessForLocalPlayerWithData' 
	 *  		or 'arenaConnectorUpdateProfileFailedForLocalPlayerWithError' in case of errors.
	 * @param nickname			- the new nickname
	 * @param newPassword		- the new password for account access
	 * @param oldPassword		- the old password
	 * @param currentDateInTime	- date of birth in time
	 * @param isMale			- boolean value with specified gender
	 * @param image				- avatar image bytes
	 */
	public void updateLocalPlayerProfileWithNickname(String nickname, String newPassword, String oldPassword, int currentDateInTime, boolean isMale, final byte[] image) {
		// Runs on an AsyncTask background thread. The outcome arrives through
		// updateProfileSuccessForLocalPlayerWithData or updateProfileFailedForLocalPlayerWithError
		// in ArenaGateCallback.
		new UpdateProfile(nickname, newPassword, oldPassword, currentDateInTime, isMale, image).execute();
	}
	
	/**
	 * Register a number of listeners to let you know anything about this SDK such as results, errors, gateway connections and so on.
	 * @param listener - the instance of the listener 
	 */
	public void registerEventsObserver(BDArenaConnectorListener listener){
		// Duplicates are not filtered: a listener registered twice is called twice per event.
		// Calling this before initializeWithAppKey throws NullPointerException because listeners
		// is still null.
		synchronized (mLock) {
			listeners.add(listener);
		}
	}
	
	/**
	 * Delete access to SDK listeners.
	 * @param listener - the instance of the listener 
	 */
	public void unregisterEventsObserver(BDArenaConnectorListener listener){
		synchronized (mLock) {
			// CopyOnWriteArrayList.remove drops only the first matching entry, so a
			// twice-registered listener needs two calls.
			listeners.remove(listener);
		}
	}
	
	/**
	 * Set the internal listener for core connector events.
	 * @param coreListener - the instance of the listener 
	 */
	public void setCoreListener(BDArenaConnectorCoreListener coreListener){
		this.coreListener = coreListener;
	}
	
	/**
	 * Get the device identifier used for authentication.
	 * @return Unique Device Identifier, or null if not yet available
	 */
	public String getUDID(){
		// Null until the device-id callback in initHiddenWithAppKey has run.
		return udid;
	}
	
	protected void setTaskInProgress(int taskInProgress) {
		// Written from connector callback threads (didStartTask, some failure callbacks) and from
		// main-thread Runnables, so readers may see either write order.
		this.taskInProgress = taskInProgress;
	}

	/**
	 * 0 when idle; otherwise the code most recently passed to ArenaGateCallback.didStartTask.
	 */
	public int getTaskInProgress() {
		return taskInProgress;
	}

	/**
	 * Get current value of config parameter 'forceAutoretryIfAuthFails'.
	 * @return the current value
	 */
	public boolean isForceAutoretryIfAuthFails() {
		return forceAutoretryIfAuthFails;
	}

	/**
	 * Set the parameter 'forceAutoretryIfAuthFails' passed to the gate before authentication.
	 * @param value the new value
	 */
	public void setForceAutoretryIfAuthFails(boolean value) {
		// Does not affect an auth loop that is already running; authWithUDID copies the value only
		// when it starts a new loop.
		this.forceAutoretryIfAuthFails = value;
	}

	/**
	 * Get PlayConnector instance.
	 * @return the instance
	 */
	public BDArenaPlayConnector getPlayConnector() {
		return playConnector;
	}

	/**
	 * Get ChatConnector instance.
	 * @return the instance
	 */
	public BDArenaChatConnector getChatConnector() {
		return chatConnector;
	}
	
	/**
	 * Get leaderboardsConnector instance.
	 * @return the instance
	 */
	public BDArenaLeaderboards getLeaderboardsConnector() {
		return leaderboardsConnector;
	}

	public BDArenaAchievements getAchievementsConnector() {
		return achievementsConnector;
	}

	/**
	 * Get session token.
	 * @return the session token (available after auth)
	 */
	public String getAccessToken() {
		// Delegates to the gate, so it needs initializeWithAppKey first; gateConnector is null
		// before that and the call would throw.
		return gateConnector.getAccessToken();
	}

	/**
	 * Get the Local Player data.
	 * @return an object of type 'BDArenaPlayerData'
	 */
	public BDArenaPlayerData getLocalPlayerData() {
		// Delegates to the gate, so it needs initializeWithAppKey first; gateConnector is null
		// before that and the call would throw.
		return gateConnector.getLocalPlayerData();
	}

	/**
	 * Get the singleton instance. If still not exist a previous instance, the code 
	 * cannot performed any action until a sucessful call of initializeWithAppKey method.
	 * @return the single instance of BDArenaConnectorCore
	 */
	public static BDArenaConnectorCore getInstance() {
		// Does not create anything: without a prior initializeWithAppKey it logs a hint and
		// returns null.
		synchronized (mLock) {
			if (mInstance == null) {
				Log.d(TAG, "'BDArenaConnector' not initialized yet. To initialize BDArenaConnector, please call 'initializeWithApiKey' class method");
			} 
			return mInstance;
		}
	}
	
	/**
	 * Return if the instance was previously instantiated.
	 * @return true if the instance exist, false otherwise
	 */
	public static boolean hasInstance() {
		synchronized (mLock) {
			if (mInstance == null) 
				return false;
			else 
				return true;
		}
	}

	/**
	 * Starts the authentication of the current device on the gate,
	 * unless an authentication loop is already in progress.
	 */
	private void authWithUDID() {
		synchronized (authLock){
			// The in-progress flag is checked and set inside authLock, so concurrent callers start
			// at most one gate auth loop. Calls made while a loop runs are ignored.
			if (!gateConnector.isAuthLoopAlreadyInProgress()){
				gateConnector.setAuthLoopAlreadyInProgress(true);
				// The retry flag is pushed to the gate before the auth call reads it.
				gateConnector.setForceAutoretryIfAuthFails(forceAutoretryIfAuthFails);
				gateConnector.authWithUDID(context);
			}
		}
	}
	
	/**
	 * Disable application alive thread. 
	 */
	public void disableAliveThread() {
		// Resets the counter and clears the flag. The alive thread sets aliveThreadEnabled back to
		// true on its next tick, within about 500 ms.
		enablingTimeout = 0;
		aliveThreadEnabled = false;
	}

	/**
	 * Enable application alive thread. 
	 */
	public void enableAliveThread() {
		// Only raises the request flag. The alive thread completes the switch once enablingTimeout
		// passes 2000 ms.
		aliveThreadEnabling = true;
	}
	
	public void onPause(){
	}

	public void onResume(){
		// Advances the daily session index kept by the frequency cap manager. It is skipped when
		// context is null.
		if (context != null)
			BDArenaFrequencyCapManager.updateCurrentDailySessionIndex(context);
	}
	
	/**
	 * Get ArenaDemon SDK running mode.
	 * @return true if it is running in Sandbox (Testing) mode, false otherwise
	 */
	public boolean isRunningInSandbox() {
		return BDArenaSettings.isRunInSandbox();
	}
	
	/**
	 * Allocate and initialize ArenaDemon SDK. 
	 * @param context
	 * @param appKey
	 */
	private void initHiddenWithAppKey(final Context context, final String appKey) {
		// The sandbox flag was already set by initializeWithAppKey, so this warning reflects the
		// current call's mode.
		if (BDArenaSettings.isRunInSandbox())
			Log.d(TAG, "WARNING!! You are running ArenaDemon in SANDBOX environment. Do not forget to set FALSE at 'runInSandboxEnvironment' parameter in the initialization call before publish the application.");

		this.appKey = appKey;
		// The SDK reports offline until an auth result arrives.
		setOffline(true);
		
		profileUpdaterHashMap = new HashMap<String, Object>();
		
		// The alive thread starts before the connectors exist; it touches only the alive flags and
		// counter.
		applicationAliveThread = new ApplicationAliveThread();
		applicationAliveThread.start();

		// Allocated here, so registerEventsObserver and any notification before this point would
		// hit a null list.
		listeners = new CopyOnWriteArrayList<BDArenaConnectorListener>();
		
		// Callback objects must exist before the connectors, because each connector constructor
		// receives one.
		arenaGateCallback = new ArenaGateCallback();
		arenaChatCallback = new ArenaChatCallback();
		arenaPlayCallback = new ArenaPlayCallback();
		arenaAdvCallback  = new ArenaAdvCallback();
		arenaLeaderboardsCallback = new ArenaLeaderboardsCallback();
        arenaAchievementsCallback = new ArenaAchievementsCallback();
		arenaPushCallback = new ArenaPushCallback();
		
		Log.d(TAG, "Allocate modules");
		
		// Every connector gets the same context; customAdvConnector (below) shares
		// arenaAdvCallback with advConnector, so events from both arrive through the same adv
		// methods.
		gateConnector = new BDArenaGate(context, arenaGateCallback);
		chatConnector = new BDArenaChatConnector(context, arenaChatCallback);
		playConnector = new BDArenaPlayConnector(context, arenaPlayCallback);
		advConnector = new BDArenaAdvConnector(context, arenaAdvCallback);
		customAdvConnector = new BDArenaCustomAdvConnector(context, arenaAdvCallback);
		leaderboardsConnector = new BDArenaLeaderboards(context, arenaLeaderboardsCallback);
        achievementsConnector = new BDArenaAchievements(context, arenaAchievementsCallback);
		pushConnector = new BDArenaPush(context, arenaPushCallback);

		// The id lookup reports asynchronously, possibly on another thread. Both branches set udid
		// and advId before calling requestAuth, so that call finds udid non-null and can start
		// auth.
		BDUniqueIdentifierUtils.getInstance().getBDUniqueIdentifier(context, new BDUniqueIdentifierUtils.UDIDGeneratorCallback() {
			@Override
			public void onUDIDReceived(String UDID) {
				udid = UDID;
				advId = UDID;
				// Only resumes an auth that was requested while udid was still null; without a
				// prior requestAuth the id is just stored.
				if (isAuthRequested)
					requestAuth();
			}

			@Override
			public void onError() {
				// On failure both ids get fixed constants, so a pending auth request still
				// proceeds instead of waiting forever.
				udid = "0F607264FC6318A92B9E13C65DB7CD3C";
				advId = "00000000-0000-0000-0000-000000000000";
				if (isAuthRequested)
					requestAuth();
			}
		});
	}
	
	/**
	 * Builds a new instance when none exists or isInBackground is true. Otherwise it returns the
	 * existing instance and ignores the new context, appKey and sandbox flag.
	 */
	public static BDArenaConnectorCore initializeWithAppKey(final Context context, final String appKey, final boolean runInSandboxMode) {
		Log.d(TAG, "isInBackground: " + isInBackground);
		if (mInstance == null || isInBackground) {
			// Set before construction so initHiddenWithAppKey's sandbox warning and
			// isRunningInSandbox see the new mode.
			BDArenaSettings.setRunInSandbox(runInSandboxMode);
			mInstance = new BDArenaConnectorCore(context);
			mInstance.initHiddenWithAppKey(context, appKey);
		}
		return mInstance;
	}

	/**
	 * Logout the previously authenticated Local Player.
	 */
	public void logout() {
		// Runs in an AsyncTask. The result arrives as arenaGateLogoutSuccess, which also sets
		// notifyProfileDidUpdateAfterAuth, or as logoutFailedForLocalPlayerWithError.
		new Logout().execute();
	}
	
	/**
	 * Delete account for the Local Player.
	 */
	public void deleteAccount() {
		// Runs in an AsyncTask. The result arrives as arenaGateDeleteAccountSuccess or
		// deleteAccountFailedForLocalPlayerWithError.
		new DeleteAccount().execute();
	}
	
	protected void setOffline(boolean isOffline) {
		this.isOffline = isOffline;
	}

	/**
	 * Get if ArenaDemon SDK is running on offline mode or.
	 * @return true if the SDK is offline, false otherwise
	 */
	public boolean isOffline() {
		return isOffline;
	}
	
	/**
	 * Allows the External App Controller to request some informations about PlayerData for the specified targetPlayer.
	 * 
	 * @param targetPlayerAuid	- id of the target player, always mandatory for request
	 */
	public void getDataForPlayerWithAuid(int targetPlayerAuid) {
		// Uses the single-auid constructor, which leaves auids null. That null makes the worker
		// call the single-player gate request. Results come through
		// getPlayerInfoSuccessfullyCompletedWithData or getPlayerInfoFailedWithError.
		new GetInfoForPlayer(this.context, targetPlayerAuid).start();
	}
	
	/**
	 * Allows the External App Controller to request some informations about PlayerData for the specified array of players.
	 * 
	 * @param targetPlayerAuids	- array of the target players, always mandatory for request
	 */
	public void getDataForPlayersWithAuid(List<Integer> targetPlayerAuids) {
		// The list reference is stored as given and read later on the worker thread. A null list
		// makes the worker fall back to the single-player request with auid 0.
		new GetInfoForPlayer(this.context, targetPlayerAuids).start();
	}
	
	private void arenaConnectorProfileDidChangeForPlayer(final BDArenaPlayerData playerData){
		// Posted so listeners always run on the main thread, even though profileDidChangeForPlayer
		// may be called from any thread.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				for (BDArenaConnectorListener listener: listeners) {
					listener.arenaConnectorProfileDidChangeForPlayer(playerData);
				}				
			}
		});
	}
	
	/**
	 * Notifies only on a new or changed profile. For auid 42, the first call stores the encoding
	 * under key "42" and notifies. A second call with an identical encoding does nothing. A call
	 * with a different encoding replaces the entry and notifies again.
	 */
	protected void profileDidChangeForPlayer(BDArenaPlayerData playerData){
		// Encoding happens outside the lock; only the map lookup and update are synchronized.
		String playerEncodeProfileData = playerData.encodeProfileData();
		boolean playerHasChanged = false;
		synchronized (profileUpdaterHashMap) {
			String playerKey = Integer.valueOf(playerData.getAuid()).toString();
			String userData = (String) profileUpdaterHashMap.get(playerKey);

			if (userData != null) {
				if (!userData.equals(playerEncodeProfileData)) {
					// Profile has changed
					profileUpdaterHashMap.remove(playerKey);
					profileUpdaterHashMap.put(playerKey, playerEncodeProfileData);
					playerHasChanged = true;	
				}
			} else {
				profileUpdaterHashMap.put(playerKey, playerEncodeProfileData);
				playerHasChanged = true;
			}

			if (playerHasChanged) {
				// Called while holding the map lock, but it only posts; listeners run later on the
				// main thread, outside the lock.
				this.arenaConnectorProfileDidChangeForPlayer(playerData);
			}
		}
	}
	
	/**
	 * Loop with a 500 ms tick. It completes enableAliveThread requests after the counter passes
	 * 2000 ms, and turns aliveThreadEnabled back on whenever it finds it off. It ends when cancel
	 * sets stop or the thread is interrupted.
	 */
	private class ApplicationAliveThread extends Thread {
		private boolean stop = false;

		public void cancel() {
			stop = true;
		}

		public void run() {
			// The enabled flag is set as soon as the thread starts, before the first tick.
			aliveThreadEnabled = true;

			while (!stop) {
				try {
					sleep(500);
					if (aliveThreadEnabling) {
						enablingTimeout += 500;
						// Each tick adds 500, so the counter reads 500, 1000, 1500, 2000, 2500.
						// The test first passes at 2500, on the fifth tick after
						// enableAliveThread, about 2.5 s later.
						if (enablingTimeout > 2000) {
							enablingTimeout = 0;
							aliveThreadEnabling = false;
							aliveThreadEnabled = true;
						}
					}
					
					// Undoes disableAliveThread on the next tick, because this check runs every
					// loop regardless of aliveThreadEnabling.
					if (!aliveThreadEnabled) {
						aliveThreadEnabled = true;
					}
				} catch (InterruptedException e) {
					// An interrupt during sleep ends the loop instead of continuing.
					stop = true;
				}
			}
		}
	}

	/**
	 * Every push event is posted to the main thread and passed unchanged to each listener's method
	 * of the same name. None of these events touches taskInProgress.
	 */
	private class ArenaPushCallback implements BDArenaPushListener {
		@Override
		public void arenaPushGetSubcriptionsDidFail(final BDArenaPush pushConnector, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPushGetSubcriptionsDidFail(pushConnector, error);
					}
				}
			});
		}

		@Override
		public void arenaPushGetSubcriptionsDidSucceed(final BDArenaPush pushConnector, final List<String> channels) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPushGetSubcriptionsDidSucceed(pushConnector, channels);
					}				
				}
			});		
		}

		@Override
		public void arenaPushRegisterDeviceDidSucceed(final BDArenaPush pushConnector, final String regID) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPushRegisterDeviceDidSucceed(pushConnector, regID);
					}				
				}
			});		
		}

		@Override
		public void arenaPushRegisterDeviceTokenDidFail(final BDArenaPush pushConnector, final String regID, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPushRegisterDeviceTokenDidFail(pushConnector, regID, error);
					}
				}
			});
		}

		@Override
		public void arenaPushSendPushToChannelDidFail(final BDArenaPush pushConnector, final String pushIdentifier, final String channelName, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPushSendPushToChannelDidFail(pushConnector, pushIdentifier, channelName, error);
					}				
				}
			});
		}

		@Override
		public void arenaPushSendPushToChannelDidSucceed(final BDArenaPush pushConnector, final String pushIdentifier, final String channelName) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPushSendPushToChannelDidSucceed(pushConnector, pushIdentifier, channelName);
					}				
				}
			});
		}

		@Override
		public void arenaPushSendPushToPlayerDidFail(final BDArenaPush pushConnector, final String pushIdentifier, final int targetPlayerAuid, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPushSendPushToPlayerDidFail(pushConnector, pushIdentifier, targetPlayerAuid, error);
					}				
				}
			});
		}

		@Override
		public void arenaPushSendPushToPlayerDidSucceed(final BDArenaPush pushConnector, final String pushIdentifier, final int targetPlayerAuid) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPushSendPushToPlayerDidSucceed(pushConnector, pushIdentifier, targetPlayerAuid);
					}				
				}
			});
		}

		@Override
		public void arenaPushSubscriptionToChannelDidFail(final BDArenaPush pushConnector, final String channelName, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPushSubscriptionToChannelDidFail(pushConnector, channelName, error);
					}				
				}
			});
		}

		@Override
		public void arenaPushSubscriptionToChannelDidSucceed(final BDArenaPush pushConnector, final String channelName, final boolean alreadySubscribed) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPushSubscriptionToChannelDidSucceed(pushConnector, channelName, alreadySubscribed);
					}				
				}
			});
		}

		@Override
		public void arenaPushUnsubscriptionFromChannelDidFail(final BDArenaPush pushConnector, final String channelName, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPushUnsubscriptionFromChannelDidFail(pushConnector, channelName, error);
					}				
				}
			});
		}

		@Override
		public void arenaPushUnsubscriptionFromChannelDidSucceed(final BDArenaPush pushConnector, final String channelName, final boolean didSubscribe) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPushUnsubscriptionFromChannelDidSucceed(pushConnector, channelName, didSubscribe);
					}				
				}
			});
		}
	}
	
	/**
	 * Relays gate events to listeners on the main thread and keeps taskInProgress in step. Some
	 * failure callbacks reset taskInProgress at once on the calling thread, while success
	 * callbacks reset it inside the posted Runnable after listeners have run. So a listener
	 * reading getTaskInProgress sees 0 in the first case and the task code in the second.
	 */
	private class ArenaGateCallback implements BDArenaGateListener {
		@Override
		public void performDidAuthForLocalPlayer(final boolean alreadyMet, final boolean isOffline) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Local player data is read again when the Runnable runs. If the gate has none
					// at that moment, nothing is forwarded and taskInProgress keeps its value.
					if (gateConnector.getLocalPlayerData() != null)
						authReceivedForLocalPlayerWithData(gateConnector.getLocalPlayerData(), alreadyMet, isOffline);
				}
			});
		}

		@Override
		public void authFailedForLocalPlayerWithError(JSONException error) {
		}

		@Override
		public void authFailedForLocalPlayerWithError(final BDArenaError error) {
			// Sets the offline flag before listeners are told of the failure.
			setOffline(true);
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaConnectorAuthFailedForLocalPlayerWithError(error);
					}
				}
			});
			// Runs on the callback thread right after posting, so taskInProgress is already 0 when
			// listeners receive the failure.
			setTaskInProgress(0);
		}

		@Override
		public void loginSuccessForLocalPlayerWithData(final BDArenaPlayerData localPlayerData) {
			// Push registration starts on the callback thread before listeners hear of the login.
			new GCMRegister(context).startGCMRegistration();
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaConnectorLoginSuccessForLocalPlayerWithData(localPlayerData);
					}
					// Chat and play are told the local profile changed only after every listener
					// has handled the login; each is null-checked.
					if (chatConnector != null)
						chatConnector.arenaConnectorLocalPlayerDidUpdateProfileInfo();
					if (playConnector != null)
						playConnector.arenaConnectorLocalPlayerDidUpdateProfileInfo();
					setTaskInProgress(0);
				}
			});
		}

		@Override
		public void loginFailedForLocalPlayerWithError(final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaConnectorLoginFailedForLocalPlayerWithError(error);
					}
					setTaskInProgress(0);
				}
			});
		}

		@Override
		public void resetPasswordSuccessForPlayerWithEmail(final String email) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaConnectorResetPasswordSuccessForPlayerWithEmail(email);
					}
					setTaskInProgress(0);
				}
			});
		}

		@Override
		public void resetPasswordFailedForPlayerWithError(final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaConnectorResetPasswordFailedForPlayerWithError(error);
					}
					setTaskInProgress(0);
				}
			});
		}

		@Override
		public void registerProfileSuccessForLocalPlayerWithData(final BDArenaPlayerData localPlayerData) {
			// Push registration starts on the callback thread before listeners hear of the
			// registration.
			new GCMRegister(context).startGCMRegistration();
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaConnectorRegisterProfileSuccessForLocalPlayerWithData(localPlayerData);
					}
					// Chat and play profile info is refreshed after the listeners, the same way as
					// after a login.
					if (chatConnector != null)
						chatConnector.arenaConnectorLocalPlayerDidUpdateProfileInfo();
					if (playConnector != null)
						playConnector.arenaConnectorLocalPlayerDidUpdateProfileInfo();
					setTaskInProgress(0);
				}
			});
		}

		@Override
		public void registerProfileFailedForLocalPlayerWithError(final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaConnectorRegisterProfileFailedForLocalPlayerWithError(error);
					}
				}
			});
			// Reset on the callback thread, not inside the Runnable, so it may happen before
			// listeners run.
			setTaskInProgress(0);
		}

		@Override
		public void updateProfileSuccessForLocalPlayerWithData(final BDArenaPlayerData localPlayerData) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaConnectorUpdateProfileSuccessForLocalPlayerWithData(localPlayerData);
					}
					// A successful profile update also refreshes chat and play profile info after
					// listeners are notified.
					if (chatConnector != null)
						chatConnector.arenaConnectorLocalPlayerDidUpdateProfileInfo();
					if (playConnector != null)
						playConnector.arenaConnectorLocalPlayerDidUpdateProfileInfo();
					setTaskInProgress(0);
				}
			});
		}
		
		@Override
		public void updateProfileFailedForLocalPlayerWithError(final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaConnectorUpdateProfileFailedForLocalPlayerWithError(error);
					}
					setTaskInProgress(0);
				}
			});
		}
		
		@Override
		public void logoutFailedForLocalPlayerWithError(final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaConnectorLogoutFailedForLocalPlayerWithError(error);
					}
				}
			});
			
			// Reset on the callback thread right after posting, unlike the logout success path,
			// which resets inside the Runnable.
			setTaskInProgress(0);
		}
		
		@Override
		public void arenaGateLogoutSuccess() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaConnectorLogoutSuccess();
					}
					// Set after listeners run, so the next authReceivedForLocalPlayerWithData
					// refreshes chat and play profile info once.
					notifyProfileDidUpdateAfterAuth = true;
					setTaskInProgress(0);
				}
			});
		}
		
		@Override
		public void arenaGateDeleteAccountSuccess() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaConnectorDeleteAccountSuccess();
					}
					// Same rule as after logout: the next auth refreshes chat and play profile
					// info.
					notifyProfileDidUpdateAfterAuth = true;
					setTaskInProgress(0);
				}
			});
		}
		
		@Override
		public void deleteAccountFailedForLocalPlayerWithError(final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaConnectorDeleteAccountFailedForLocalPlayerWithError(error);
					}
				}
			});			
			// Reset immediately on the callback thread rather than after the listeners.
			setTaskInProgress(0);
		}
		
		@Override
		public void getPlayerInfoFailedWithError(final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaConnectorGetPlayerDataFailedWithError(error);
					}
				}
			});
			// Unlike the multi-player failure below, this reset happens on the callback thread
			// before listeners run.
			setTaskInProgress(0);
		}
		
		@Override
		public void getPlayersInfoFailedWithError(final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaConnectorGetPlayersDataFailedWithError(error);
					}
					setTaskInProgress(0);
				}
			});
		}
		
		@Override
		public void getPlayerInfoSuccessfullyCompletedWithData(final BDArenaPlayerData playerData) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaConnectorGetPlayerDataSuccessfullyCompletedWithData(playerData);
					}
					setTaskInProgress(0);
				}
			});
		}
		
		@Override
		public void getPlayersInfoSuccessfullyCompletedWithArray(final List<BDArenaPlayerData> playersDataArray) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaConnectorGetPlayersDataSuccessfullyCompletedWithArray(playersDataArray);
					}
					setTaskInProgress(0);
				}
			});
		}
		
		/**
		 * Not posted, so it runs on the gate's callback thread. Keys are read in order, and the
		 * first missing or badly typed required key throws, leaving earlier setters applied and
		 * later ones skipped. For example, a missing "chat_port" leaves play host, play port and
		 * chat host set but not the chat port. The push sender id is optional: optString runs only
		 * when the key is present.
		 */
		@Override
		public void appDataReceived(JSONObject jsonObject) {
			try {
				playConnector.setHost(jsonObject.getString("play_host"));
				playConnector.setPort(jsonObject.getInt("play_port"));
				chatConnector.setHost(jsonObject.getString("chat_host"));
				chatConnector.setPort(jsonObject.getInt("chat_port"));
				if (jsonObject.has("android_push_sender_id"))
					pushConnector.setGCMSenderID(jsonObject.optString("android_push_sender_id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void didStartTask(final int task) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaConnectorDidStartTask(task);
					}
				}
			});
			// The task code is stored at once, before the posted listener Runnable runs, so
			// listeners see it already set.
			setTaskInProgress(task);
		}
	}

	/**
	 * Every chat event is posted to the main thread and passed unchanged to each listener's method
	 * of the same name. Chat events never change taskInProgress or the offline flag.
	 */
	private class ArenaChatCallback implements BDArenaChatConnectorListener {
		@Override
		public void arenaChatConnectionEstabilished() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatConnectionEstabilished();
					}
				}
			});
		}

		@Override
		public void arenaChatConnectionFailedWithError(final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatConnectionFailedWithError(error);
					}					
				}
			});
		}

		@Override
		public void arenaChatConnectionDidClose() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatConnectionDidClose();
					}
				}
			});
		}

		@Override
		public void arenaChatRequestDidFail(final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatRequestDidFail(error);
					}
				}
			});
		}

		@Override
		public void arenaChatRoomJoined(final String roomName, final int numberOfPlayers, final ArrayList<BDArenaPlayerData> players) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatRoomJoined(roomName, numberOfPlayers, players);
					}
				}
			});
		}

		@Override
		public void arenaChatRoomJoined(final String roomName, final int numberOfPlayers, final ArrayList<BDArenaPlayerData> players, final int localPlayerAdministrationRole, final int localPlayerRestrictionMask) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatRoomJoined(roomName, numberOfPlayers, players, localPlayerAdministrationRole, localPlayerRestrictionMask);
					}
				}
			});
		}
		
		@Override
		public void arenaChatRoomLeft(final String roomName) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatRoomLeft(roomName);
					}
				}
			});
		}

		@Override
		public void arenaChatRoomsListReceived(final ArrayList<BDArenaRoomData> currentRooms) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatRoomsListReceived(currentRooms);
					}				
				}
			});
		}

		@Override
		public void arenaChatRoomsListReceivedForPlayer(final ArrayList<BDArenaRoomData> roomsList, final int targetUid) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatRoomsListReceivedForPlayer(roomsList, targetUid);
					}				
				}
			});
		}

		@Override
		public void arenaChatJoinRoomDidFailWithError(final String roomName, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatJoinRoomDidFailWithError(roomName, error);
					}
				}
			});			
		}

		@Override
		public void arenaChatRoomAlreadyJoined(final String roomName) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatRoomAlreadyJoined(roomName);
					}
				}
			});			
		}

		@Override
		public void arenaChatMessageSuccessfullySentInRoom(final String roomName) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatMessageSuccessfullySentInRoom(roomName);
					}				
				}
			});
		}

		@Override
		public void arenaChatNewMessageReceivedInRoomFromPlayer(final String message, final String roomName, final BDArenaPlayerData playerData) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatNewMessageReceivedInRoomFromPlayer(message, roomName, playerData);
					}
				}
			});			
		}

		@Override
		public void arenaChatNewPrivateMessageReceivedFromPlayer(final String message, final BDArenaPlayerData playerData) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatNewPrivateMessageReceivedFromPlayer(message, playerData);
					}				
				}
			});
		}

		@Override
		public void arenaChatMessageSuccessfullySentToPlayer(final int toPlayer) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatMessageSuccessfullySentToPlayer(toPlayer);
					}
				}
			});
		}

		@Override
		public void arenaChatNotificationLocalPlayerDidUpdateInfoAndAdministrationRoleStatus(final BDArenaPlayerData localPlayerData, final int administrationRole) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatNotificationLocalPlayerDidUpdateInfoAndAdministrationRoleStatus(localPlayerData, administrationRole);
					}
				}
			});
		}

		@Override
		public void arenaChatPlayerJoinedRoom(final BDArenaPlayerData player, final String roomName) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatPlayerJoinedRoom(player, roomName);
					}
				}
			});
		}

		@Override
		public void arenaChatPlayerLeftRoom(final BDArenaPlayerData player, final String roomName) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatPlayerLeftRoom(player, roomName);
					}
				}
			});
		}

		@Override
		public void arenaChatNumberOfPlayersGlobal(final int numberOfPlayers) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatNumberOfPlayersGlobal(numberOfPlayers);
					}				
				}
			});
			
		}

		@Override
		public void arenaChatNumberOfPlayersInRoom(final int numberOfPlayers, final String roomName) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatNumberOfPlayersInRoom(numberOfPlayers, roomName);
					}				
				}
			});
			
		}

		@Override
		public void arenaChatHistorySuccessfullyReceived(final List<BDArenaChatHistoryItemData> requestedHistory, final String roomName, final int filterMask) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatHistorySuccessfullyReceived(requestedHistory, roomName, filterMask);
					}
				}
			});
		}

		@Override
		public void arenaChatHistoryFailedToReceive(final String roomName, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatHistoryFailedToReceive(roomName, error);
					}
				}
			});
			
		}

		@Override
		public void arenaChatHistorySuccessfullyCleared(final String roomName) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatHistorySuccessfullyCleared(roomName);
					}
				}
			});			
		}

		@Override
		public void arenaChatHistoryFailedToClear(final String roomName, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatHistoryFailedToClear(roomName, error);
					}
				}
			});
		}

		@Override
		public void arenaChatStatusReceivedForPlayerWithAuid(final int playerAuid, final int playerStatus) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatStatusReceivedForPlayerWithAuid(playerAuid, playerStatus);
					}
				}
			});			
		}

		@Override
		public void arenaChatIgnoredPlayersListReceived(final ArrayList<BDArenaPlayerData> ignoredPlayersList) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatIgnoredPlayersListReceived(ignoredPlayersList);
					}
				}
			});			
		}

		@Override
		public void arenaChatStartIgnoringMessageDidSucceedForPlayerWithAuid(final int playerAuid) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatStartIgnoringMessageDidSucceedForPlayerWithAuid(playerAuid);
					}
				}
			});
		}
		
		@Override
		public void arenaChatStartIgnoringMessageAlreadySetForPlayerWithAuid(final int playerAuid) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatStartIgnoringMessageAlreadySetForPlayerWithAuid(playerAuid);
					}
				}
			});
		}

		@Override
		public void arenaChatStartIgnoringMessageFromPlayerWithAuidDidFail(final int playerAuid, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatStartIgnoringMessageFromPlayerWithAuidDidFail(playerAuid, error);
					}
				}
			});
		}

		@Override
		public void arenaChatEndIgnoringMessageDidSucceedForPlayerWithAuid(final int playerAuid) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatEndIgnoringMessageDidSucceedForPlayerWithAuid(playerAuid);
					}
				}
			});
		}
		
		@Override
		public void arenaChatEndIgnoringMessageAlreadySetForPlayerWithAuid(final int playerAuid) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatEndIgnoringMessageAlreadySetForPlayerWithAuid(playerAuid);
					}
				}
			});
		}

		@Override
		public void arenaChatEndIgnoringMessageFromPlayerWithAuidDidFail(final int playerAuid, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatEndIgnoringMessageFromPlayerWithAuidDidFail(playerAuid, error);
					}
				}
			});			
		}

		@Override
		public void arenaChatNotificationEndIgnoringMessagesReceivedFromPlayer(final BDArenaPlayerData playerData) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatNotificationEndIgnoringMessagesReceivedFromPlayer(playerData);
					}
				}
			});
		}

		@Override
		public void arenaChatNotificationStartIgnoringMessagesReceivedFromPlayer(final BDArenaPlayerData playerData) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatNotificationStartIgnoringMessagesReceivedFromPlayer(playerData);
					}
				}
			});			
		}

		@Override
		public void arenaChatHistoryPrivateSuccessfullyReceived(final List<BDArenaChatHistoryItemData> requestedHistory, final int targetPlayerAuid, final int filterMask) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatHistoryPrivateSuccessfullyReceived(requestedHistory, targetPlayerAuid, filterMask);
					}
				}
			});			
		}

		@Override
		public void arenaChatHistoryPrivateFailedToReceive(final int playerAuid, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatHistoryPrivateFailedToReceive(playerAuid, error);
					}
				}
			});			
		}

		@Override
		public void arenaChatHistoryPrivateSuccessfullyCleared(final int targetPlayer) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatHistoryPrivateSuccessfullyCleared(targetPlayer);
					}
				}
			});			
		}

		@Override
		public void arenaChatHistoryPrivateFailedToClear(final int targetPlayer, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatHistoryPrivateFailedToClear(targetPlayer, error);
					}
				}
			});			
		}

		@Override
		public void arenaChatLocalPlayerDidLoginFromDifferentDevice() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatLocalPlayerDidLoginFromDifferentDevice();
					}
				}
			});						
		}

		@Override
		public void arenaChatRestrictionMaskAlreadySet(final int restrictionMask, final int playerAuid, final String roomName) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatRestrictionMaskAlreadySet(restrictionMask, playerAuid, roomName);
					}
				}
			});						
		}

		@Override
		public void arenaChatRestrictionMaskReceivedForPlayer(final int restrictionMask, final int playerAuid, final String roomName) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatRestrictionMaskReceivedForPlayer(restrictionMask, playerAuid, roomName);
					}
				}
			});						
		}

		@Override
		public void arenaChatRestrictionMaskDidFailWithError(final int restrictionMask, final int playerAuid, final String roomName, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatRestrictionMaskDidFailWithError(restrictionMask, playerAuid, roomName, error);
					}
				}
			});			
		}

		@Override
		public void arenaChatRestrictionMaskSuccessfullyUpdated(final int oldMask, final int newMask, final int playerAuid, final String roomName) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatRestrictionMaskSuccessfullyUpdated(oldMask, newMask, playerAuid, roomName);
					}
				}
			});						
		}

		@Override
		public void arenaChatRestrictionsReceivedForRoomsGlobal(final TreeMap<String, ArrayList<BDArenaPlayerData>> restrictions) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatRestrictionsReceivedForRoomsGlobal(restrictions);
					}
				}
			});			
		}

		@Override
		public void arenaChatNotificationRemotePlayerDidUpdateInfo(final BDArenaPlayerData newPlayerData, final BDArenaPlayerData oldPlayerData) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatNotificationRemotePlayerDidUpdateInfo(newPlayerData, oldPlayerData);
					}					
				}
			});
		}

		@Override
		public void arenaChatPlayersListReceivedForRoom(final String roomName, final ArrayList<BDArenaPlayerData> playersList) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatPlayersListReceivedForRoom(roomName, playersList);
					}					
				}
			});
		}

		@Override
		public void arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForPlayer(final int oldRestrictionMask, final int newRestrictionMask, final BDArenaPlayerData targetPlayerData, final String roomName, final BDArenaPlayerData administratorData) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForPlayer(oldRestrictionMask, newRestrictionMask, targetPlayerData, roomName, administratorData);
					}					
				}
			});
		}

		@Override
		public void arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForLocalPlayer(final int oldRestrictionMask, final int newRestrictionMask, final String roomName, final BDArenaPlayerData administratorData) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatNotificationRestrictionMaskSuccessfullyUpdatedToMaskForLocalPlayer(oldRestrictionMask, newRestrictionMask, roomName, administratorData);
					}					
				}
			});
		}

		@Override
		public void arenaChatMessageFailedToSendBecauseLocalPlayerIsIgnoredByPlayerWithAuid(final int playerAuid) {
			handler.post(new Runnable() {				
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatMessageFailedToSendBecauseLocalPlayerIsIgnoredByPlayerWithAuid(playerAuid);
					}					
				}
			});			
		}

		@Override
		public void arenaChatMessageFailedToSendBecauseLocalPlayerIsRestrictedInRoom(final String roomName) {
			handler.post(new Runnable() {				
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaChatMessageFailedToSendBecauseLocalPlayerIsRestrictedInRoom(roomName);
					}
				}
			});
		}
	}
	
	// Notifies listeners of the authentication result and, if requested, refreshes the profile info on chat and play connectors.
	private void authReceivedForLocalPlayerWithData(final BDArenaPlayerData localPlayerData, final boolean alreadyMet, final boolean isOffline) {
		setOffline(isOffline);
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Push registration runs on the main thread here; the login and register callbacks
				// start it on their callback thread instead.
				new GCMRegister(context).startGCMRegistration();
				for (BDArenaConnectorListener listener: listeners) {
					listener.arenaConnectorAuthReceivedForLocalPlayerWithData(localPlayerData, alreadyMet, isOffline);
				}
				
				// Consumed once: after a logout or account deletion, only the first auth refreshes
				// chat and play profile info.
				if (notifyProfileDidUpdateAfterAuth) {
					if (chatConnector != null)
						chatConnector.arenaConnectorLocalPlayerDidUpdateProfileInfo();
					if (playConnector != null)
						playConnector.arenaConnectorLocalPlayerDidUpdateProfileInfo();
					notifyProfileDidUpdateAfterAuth = false;
				}
				setTaskInProgress(0);
				// Called last, after listeners and the taskInProgress reset. It has no null check,
				// so setCoreListener must have been called before the first auth result.
				coreListener.authReceivedForLocalPlayerWithData(localPlayerData, alreadyMet, isOffline);
			}
		});
	}
	
	/**
	 * Every play event is posted to the main thread and passed unchanged, including the
	 * playConnector argument, to each listener's method of the same name. None of these events
	 * touches taskInProgress.
	 */
	private class ArenaPlayCallback implements BDArenaPlayConnectorListener {
		
		@Override
		public void arenaPlayConnectionEstablished() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayConnectionEstablished();
					}				
				}
			});
		}

		@Override
		public void arenaPlayConnectionFailed(final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayConnectionFailed(error);
					}				
				}
			});
		}

		@Override
		public void arenaPlayConnectionDidClose() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayConnectionDidClose();
					}				
				}
			});
		}

		@Override
		public void arenaPlayRegistrationToTableSuccessfullyCompleted(final BDArenaPlayConnector playConnector, final String tableID, final String matchId) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayRegistrationToTableSuccessfullyCompleted(playConnector, tableID, matchId);
					}				
				}
			});		
		}

		@Override
		public void arenaPlayUnregistrationFailedFromTable(final BDArenaPlayConnector playConnector, final String tableID) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayUnregistrationFailedFromTable(playConnector, tableID);
					}				
				}
			});
		}

		@Override
		public void arenaPlayParamReceivedForTable(final BDArenaPlayConnector playConnector, final String param, final String tableID) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayParamReceivedForTable(playConnector, param, tableID);
					}				
				}
			});
		}

		@Override
		public void arenaPlayRequestDidFail(final BDArenaPlayConnector playConnector, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayRequestDidFail(playConnector, error);
					}				
				}
			});			
		}

		@Override
		public void arenaPlayAlreadyRegisteredToTable(final BDArenaPlayConnector playConnector, final String tableID) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayAlreadyRegisteredToTable(playConnector, tableID);
					}				
				}
			});
		}

		@Override
		public void arenaPlayNotRegisteredToTable(final BDArenaPlayConnector playConnector, final String tableID) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayNotRegisteredToTable(playConnector, tableID);
					}				
				}
			});
		}

		@Override
		public void arenaPlayDidRemoveTableTableWithId(final BDArenaPlayConnector playConnector, final String tableID) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayDidRemoveTableTableWithId(playConnector, tableID);
					}				
				}
			});
		}

		@Override
		public void arenaPlayTablesListReceived(final BDArenaPlayConnector playConnector, final List<BDArenaTableData> tablesList, final int activeMatches, final int activePlayers) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayTablesListReceived(playConnector, tablesList, activeMatches, activePlayers);
					}				
				}
			});
		}

		@Override
		public void arenaPlayPlayersListReceived(final BDArenaPlayConnector playConnector, final List<BDArenaPlayerData> playersList, final String tableID) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayPlayersListReceived(playConnector, playersList, tableID);
					}				
				}
			});
		}

		@Override
		public void arenaPlayStatusReceivedForPlayer(final BDArenaPlayConnector playConnector, final int status, final int playerAuid) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayStatusReceivedForPlayer(playConnector, status, playerAuid);
					}				
				}
			});
		}

		@Override
		public void arenaPlayMessageSuccessfullySentInMatch(final BDArenaPlayConnector playConnector, final String jsonData, final int matchID) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayMessageSuccessfullySentInMatch(playConnector, jsonData, matchID);
					}				
				}
			});
		}

		/**
		 * This overload adds the recipient auid and maps to the four-argument listener method,
		 * separate from the broadcast variant above.
		 */
		@Override
		public void arenaPlayMessageSuccessfullySentInMatch(final BDArenaPlayConnector playConnector, final String jsonData, final int toPlayerAuid, final int matchID) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayMessageSuccessfullySentInMatch(playConnector, jsonData, toPlayerAuid, matchID);
					}				
				}
			});
		}

		@Override
		public void arenaPlayNewMessageReceivedInMatch(final BDArenaPlayConnector playConnector, final String jsonData, final BDArenaPlayerData playerData, final int matchID) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayNewMessageReceivedInMatch(playConnector, jsonData, playerData, matchID);
					}				
				}
			});
		}

		@Override
		public void arenaPlayStartChallengeDidFail(final BDArenaPlayConnector playConnector, final String challengeId, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayStartChallengeDidFail(playConnector, challengeId, error);
					}				
				}
			});
		}

		@Override
		public void arenaPlayReadyToStartChallenge(final BDArenaPlayConnector playConnector, final String challengeId, final String challengeName, final int matchId, final String param, final List<BDArenaPlayerData> players, final BDArenaPlayerData organizer) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayReadyToStartChallenge(playConnector, challengeId, challengeName, matchId, param, players, organizer);
					}				
				}
			});
		}
		
		@Override
		public void arenaPlayMatchDidStart(final BDArenaPlayConnector playConnector, final BDArenaMatchData matchData) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayMatchDidStart(playConnector, matchData);
					}				
				}
			});
		}

		@Override
		public void arenaPlayPlayerLeftMatch(final BDArenaPlayConnector playConnector, final int playerAuid, final int matchID) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayPlayerLeftMatch(playConnector, playerAuid, matchID);
					}				
				}
			});
		}

		@Override
		public void arenaPlayLeaveMatchWithIdDidFailWithError(final BDArenaPlayConnector playConnector, final int matchID, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayLeaveMatchWithIdDidFailWithError(playConnector, matchID, error);
					}				
				}
			});
		}

		@Override
		public void arenaPlayMatchSuccessfullyLeft(final BDArenaPlayConnector playConnector, final int matchID) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayMatchSuccessfullyLeft(playConnector, matchID);
					}				
				}
			});
		}

		@Override
		public void arenaPlayPlayersListReceivedForMatch(final BDArenaPlayConnector playConnector, final List<BDArenaPlayerData> playersList, final int matchID) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayPlayersListReceivedForMatch(playConnector, playersList, matchID);
					}				
				}
			});
		}

		@Override
		public void arenaPlayChallengeCreationFailed(final BDArenaPlayConnector playConnector, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayChallengeCreationFailed(playConnector, error);
					}				
				}
			});
		}

		@Override
		public void arenaPlayChallengeCreationSuccessfullyCompleted(final BDArenaPlayConnector playConnector, final String challengeId, final String challengeName, final String param, final List<BDArenaPlayerData> players, final int matchId) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayChallengeCreationSuccessfullyCompleted(playConnector, challengeId, challengeName, param, players, matchId);
					}				
				}
			});
		}

		@Override
		public void arenaPlayInvitationToChallengeAcceptedByPlayer(final BDArenaPlayConnector playConnector, final String challengeId, final int playerAuid) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayInvitationToChallengeAcceptedByPlayer(playConnector, challengeId, playerAuid);
					}				
				}
			});
		}

		@Override
		public void arenaPlayInvitationToChallengeSuccessfullyAccepted(final BDArenaPlayConnector playConnector, final String challengeId) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayInvitationToChallengeSuccessfullyAccepted(playConnector, challengeId);
					}				
				}
			});
		}

		@Override
		public void arenaPlayInvitationAcceptanceToChallengeDidFail(final BDArenaPlayConnector playConnector, final String challengeId, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayInvitationAcceptanceToChallengeDidFail(playConnector, challengeId, error);
					}				
				}
			});
		}

		@Override
		public void arenaPlayInvitationToChallengeRefusedByPlayer(final BDArenaPlayConnector playConnector, final String challengeId, final int playerAuid) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayInvitationToChallengeRefusedByPlayer(playConnector, challengeId, playerAuid);
					}				
				}
			});
		}

		@Override
		public void arenaPlayInvitationToChallengeSuccessfullyRefused(final BDArenaPlayConnector playConnector, final String challengeId) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayInvitationToChallengeSuccessfullyRefused(playConnector, challengeId);
					}				
				}
			});
		}

		@Override
		public void arenaPlayInvitationRefusalToChallengeDidFail(final BDArenaPlayConnector playConnector, final String challengeId, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayInvitationRefusalToChallengeDidFail(playConnector, challengeId, error);
					}				
				}
			});
		}

		@Override
		public void arenaPlayChallengeInvitationReceivedFromPlayer(final BDArenaPlayConnector playConnector, final BDArenaPlayerData organizer, final String challengeId, final String challengeName, final String param, final List<BDArenaPlayerData> players, final int matchId) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayChallengeInvitationReceivedFromPlayer(playConnector, organizer, challengeId, challengeName, param, players, matchId);
					}				
				}
			});
		}

		@Override
		public void arenaPlayChallengeCancelled(final BDArenaPlayConnector playConnector, final String challengeId, final int reason) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayChallengeCancelled(playConnector, challengeId, reason);
					}				
				}
			});
		}

		@Override
		public void arenaPlayPlayerLeftChallenge(final BDArenaPlayConnector playConnector, final int playerAuid, final String challengeId) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayPlayerLeftChallenge(playConnector, playerAuid, challengeId);
					}				
				}
			});
		}

		@Override
		public void arenaPlayChallengeSuccessfullyLeft(final BDArenaPlayConnector playConnector, final String challengeId) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayChallengeSuccessfullyLeft(playConnector, challengeId);
					}				
				}
			});
		}

		@Override
		public void arenaPlayLeaveChallengeDidFail(final BDArenaPlayConnector playConnector, final String challengeId, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayLeaveChallengeDidFail(playConnector, challengeId, error);
					}				
				}
			});

		}

		@Override
		public void arenaPlayChallengeCancellationSuccessfullyCompleted(final BDArenaPlayConnector playConnector, final String challengeId) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayChallengeCancellationSuccessfullyCompleted(playConnector, challengeId);
					}				
				}
			});
		}

		@Override
		public void arenaPlayChallengeCancellationFailed(final BDArenaPlayConnector playConnector, final String challengeId, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayChallengeCancellationFailed(playConnector, challengeId, error);
					}				
				}
			});
		}

		@Override
		public void arenaPlayUnregistrationSuccessfullyCompletedFromTable(final BDArenaPlayConnector playConnector, final String tableID) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayUnregistrationSuccessfullyCompletedFromTable(playConnector, tableID);
					}				
				}
			});
		}

		@Override
		public void arenaPlayLocalPlayerDidLoginFromDifferentDevice() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaPlayLocalPlayerDidLoginFromDifferentDevice();
					}				
				}
			});
		}
	}
	
	/**
	 * Leaderboard events go to listeners on the main thread, then reset taskInProgress to 0. The
	 * two one-argument success overloads, for post score and set score, are the exceptions and
	 * leave it unchanged.
	 */
	private class ArenaLeaderboardsCallback implements BDArenaLeaderboardsListener {
		@Override
		public void arenaLeaderboardsGetLeaderboardsDidFailWithError(final BDArenaError error) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaLeaderboardsGetLeaderboardsDidFailWithError(error);
					}
					setTaskInProgress(0);
				}
			});
		}

		@Override
		public void arenaLeaderboardsGetLeaderboardsSuccessfullyCompletedWithArray(final List<BDArenaLeaderboardData> leaderboardsArray) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaLeaderboardsGetLeaderboardsSuccessfullyCompletedWithArray(leaderboardsArray);
					}					
					setTaskInProgress(0);
				}
			});			
		}

		@Override
		public void arenaLeaderboardsPostScoreToLeaderboardWithIdDidFailWithError(final int leaderboardId, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaLeaderboardsPostScoreToLeaderboardWithIdDidFailWithError(leaderboardId, error);
					}
					setTaskInProgress(0);
				}
			});
		}

		/**
		 * No reset here, unlike the four-argument overload, so taskInProgress keeps its value
		 * after this event.
		 */
		@Override
		public void arenaLeaderboardsPostScoreSuccessfullyCompletedToLeaderboardWithId(final int leaderboardId) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaLeaderboardsPostScoreSuccessfullyCompletedToLeaderboardWithId(leaderboardId);
					}					
				}
			});
		}

		@Override
		public void arenaLeaderboardsPostScoreSuccessfullyCompletedToLeaderboardWithId(final int leaderboardId, final int postedScore, final int newScore, final int placement) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaLeaderboardsPostScoreSuccessfullyCompletedToLeaderboardWithId(leaderboardId, postedScore, newScore, placement);
					}
					setTaskInProgress(0);
				}
			});
		}

		@Override
		public void arenaLeaderboardsSetScoreToLeaderboardWithIdDidFailWithError(final int leaderboardId, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaLeaderboardsSetScoreToLeaderboardWithIdDidFailWithError(leaderboardId, error);
					}
					setTaskInProgress(0);
				}
			});
		}

		/**
		 * No reset here, unlike the three-argument overload.
		 */
		@Override
		public void arenaLeaderboardsSetScoreSuccessfullyCompletedToLeaderboardWithId(final int leaderboardId) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaLeaderboardsSetScoreSuccessfullyCompletedToLeaderboardWithId(leaderboardId);
					}					
				}
			});
		}

		@Override
		public void arenaLeaderboardsSetScoreSuccessfullyCompletedToLeaderboardWithId(final int leaderboardId, final int score, final int placement) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaLeaderboardsSetScoreSuccessfullyCompletedToLeaderboardWithId(leaderboardId, score, placement);
					}
					setTaskInProgress(0);
				}
			});
		}

		@Override
		public void arenaLeaderboardsSetHighscoreToLeaderboardWithIdDidFailWithError(final int leaderboardId, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaLeaderboardsSetHighscoreToLeaderboardWithIdDidFailWithError(leaderboardId, error);
					}
					setTaskInProgress(0);
				}
			});	
		}

		@Override
		public void arenaLeaderboardsSetHighscoreSuccessfullyCompletedToLeaderboardWithId(final int leaderboardId, final int oldHighscore, final int score, final int placement, final boolean didOverwrite) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaLeaderboardsSetHighscoreSuccessfullyCompletedToLeaderboardWithId(leaderboardId, oldHighscore, score, placement, didOverwrite);
					}
					setTaskInProgress(0);
				}
			});
		}

		@Override
		public void arenaLeaderboardsGetScoreForLeaderboardWithIdDidFailWithError(final int targetLeaderboardId, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaLeaderboardsGetScoreForLeaderboardWithIdDidFailWithError(targetLeaderboardId, error);
					}
					setTaskInProgress(0);
				}
			});
		}

		@Override
		public void arenaLeaderboardsGetScoreForPlayerWithAuidDidFailWithError(final int targetPlayerAuid, final int leaderboardId, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaLeaderboardsGetScoreForPlayerWithAuidDidFailWithError(targetPlayerAuid, leaderboardId, error);
					}
					setTaskInProgress(0);
				}
			});
		}

		@Override
		public void arenaLeaderboardsGetScoreForPlayerWithAuidSuccessfullyCompleted(final int auid, final int score, final int placement, final BDArenaPlayerData playerData, final int leaderboardId) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaLeaderboardsGetScoreForPlayerWithAuidSuccessfullyCompleted(auid, score, placement, playerData, leaderboardId);
					}
					setTaskInProgress(0);
				}
			});
		}

		@Override
		public void arenaLeaderboardsGetScoreForLeaderboardWithIdSuccessfullyCompletedWithArray(final int leaderboardId, final List<BDArenaScoreData> rankings) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaLeaderboardsGetScoreForLeaderboardWithIdSuccessfullyCompletedWithArray(leaderboardId, rankings);
					}
					setTaskInProgress(0);
				}
			});
		}
	}


	/**
	 * Achievement events go to listeners on the main thread and reset taskInProgress afterwards.
	 * The one-argument report failure is the exception and leaves it unchanged.
	 */
	private class ArenaAchievementsCallback implements BDArenaAchievementsListener {
		@Override
		public void arenaAchievementsLoadAchievementsDidFailWithError(final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaAchievementsLoadAchievementsDidFailWithError(error);
					}
					setTaskInProgress(0);
				}
			});
		}
		
		@Override
		public void arenaAchievementsLoadAchievementsSuccessfullyCompletedWithData(final List<BDArenaAchievementData> achievementsArray) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaAchievementsLoadAchievementsSuccessfullyCompletedWithData(achievementsArray);
					}
					setTaskInProgress(0);
				}
			});
		}
		
		/**
		 * This overload does not reset taskInProgress; the two-argument overload below does.
		 */
		@Override
		public void arenaAchievementsReportAchievementDidFailWithError(final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaAchievementsReportAchievementDidFailWithError(error);
					}
				}
			});
		}

		@Override
		public void arenaAchievementsReportAchievementDidFailWithError(final BDArenaError error, final int achievementId) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaAchievementsReportAchievementDidFailWithError(error, achievementId);
					}
					setTaskInProgress(0);
				}
			});
		}

		@Override
		public void arenaAchievementsReportAchievementSuccessfullyCompletedWithData(final BDArenaAchievementData node) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaAchievementsReportAchievementSuccessfullyCompletedWithData(node);
					}
					setTaskInProgress(0);
				}
			});
		}
	}

	public void loginWithEmail(final String email, final String password) {
		// Runs on a plain Thread; the result arrives as loginSuccessForLocalPlayerWithData or
		// loginFailedForLocalPlayerWithError.
		new LoginThread(email, password).start();
	}
	
    public void registerLocalPlayerProfileWithEmail(String email, String nickname, String password, int currentDateInTime, boolean isMale, byte[] image) {
		// RegisterProfile's constructor takes (nickname, password, email, image, isMale,
		// dateOfBirth), a different order from this method, so arguments must be kept matched by
		// name when editing.
		new RegisterProfile(nickname, password, email, image, isMale, currentDateInTime).execute();
	}
	
	/**
	 * Play the previously requested ghost-over ad.
	 * @return the result reported by the adv connector
	 */
	public boolean advPlayGhostOverAd(){
		// Runs synchronously on the caller's thread, unlike the request methods that use worker
		// threads.
		return advConnector.playGhostOverAd();
	}

	public void advRequestSmartphoneFullscreenBanner() {		
		// Both fullscreen requests share one worker class and differ only in the format code: 5
		// here, 6 for tablets.
		AdvRequestFullscreenBannerAdWithFormat fullscreenBannerThread = new AdvRequestFullscreenBannerAdWithFormat(5);
		fullscreenBannerThread.start();
	}
	
	public void advRequestTabletFullscreenBanner() {
		AdvRequestFullscreenBannerAdWithFormat fullscreenBannerThread = new AdvRequestFullscreenBannerAdWithFormat(6);
		fullscreenBannerThread.start();
	}
	
	/**
	 * Request a ghost-over ad.
	 */
	public void advRequestGhostOverAd(Activity activity) {
		// The activity goes to a worker thread, so requestGhostOverAd runs off the main thread.
		AdvRequestGhostOverAd ghost = new AdvRequestGhostOverAd(activity);
		ghost.start();
		
	}
	
	/**
	 * Use this method to request a banner with the given format.
	 */
	public void advRequestBannerWithFormat(int adFormat){
		// The format code is passed through unchanged on a worker thread;
		// advGetBannerViewForAdFormat reads the resulting views for codes 1 to 4.
		AdvRequestBannerWithFormat banner = new AdvRequestBannerWithFormat(adFormat);
		banner.start();
	}
	
	/**
	 * Use this method to request a custom banner inside the given view.
	 * @param bannerView - the LinearLayout container for banner
	 * @param bannerFormat - the banner format
	 */
	public void advRequestBannerInViewWithFormat(LinearLayout bannerView, int bannerFormat){
		// Runs synchronously on the caller's thread and uses customAdvConnector, whose events
		// still come back through arenaAdvCallback.
		customAdvConnector.requestCustomBannerWithFormat(bannerView, bannerFormat);
	}
	
	public void advEnableRotationForBannerFormat(int adFormat){
		advConnector.enableRotationForBannerFormat(adFormat);
	}
	
	public void advDisableRotationForBannerFormat(int adFormat){
		advConnector.disableRotationForBannerFormat(adFormat);
	}
	
	public void advBannerStartRotation(){
		advConnector.startBannerRotation();
	}
	
	public void advBannerStopRotation(){
		advConnector.stopBannerRotation();
	}
	
	public boolean advIsBannerRotationActive(){
		return advConnector.isAdvBannerRotationActive();
	}
	
	public LinearLayout advGetBannerViewForAdFormat(int adFormat){
		// Only codes 1 to 4 map to a view, each to the getter named after a banner size. Any other
		// code, including 5 and 6 used for fullscreen requests, returns null; fullscreen views
		// have their own getters below.
		switch (adFormat){
		case 1:
			return advConnector.getBannerViewForFormat320x53();
		case 2:
			return advConnector.getBannerViewForFormat300x250();
		case 3:
			return advConnector.getBannerViewForFormat468x60();
		case 4:
			return advConnector.getBannerViewForFormat728x90();
		default:
			return null;
		}
	}
	
	public LinearLayout advGetFullscreenSmartphoneBannerView(){
		return advConnector.getFullscreenSmartphoneBannerView();
	}
	
	public LinearLayout advGetFullscreenTabletBannerView(){
		return advConnector.getFullscreenTabletBannerView();
	}

	
	
	/**
	 * Use this method to request an AdClip. Please remind that this call must be performed before showing advs. 
	 * @param context - the context used for the request
	 * @param containerView - the RelativeLayout for adClip
	 * @param configData - clip configuration data
	 */
	public void advRequestAdClipInView(Context context, RelativeLayout containerView, BDArenaAdClipConfigData configData){
		// Runs on a worker thread and passes the caller's context, not the one stored at
		// initialization.
		AdvRequestAdClip requestAdClip = new AdvRequestAdClip(context, containerView, configData);
		requestAdClip.start();
		
	}
	
	/**
	 * Use this method to play an AdClip.
	 * @param containerView - the RelativeLayout for clip
	 */
	public void advPlayAdClipInView(RelativeLayout containerView){
		// Play, resize and skip run directly on the caller's thread, with no worker thread.
		advConnector.playClipInView(containerView);
	}

    /**
     * Use this method to resize an AdClip.
     * @param containerView - the RelativeLayout for clip
     * @param width - the new width for the clip
     * @param height - the new height for the clip
     */
    public void advResizeAdClipInView(RelativeLayout containerView, int width, int height){
        advConnector.resizeClipInView(containerView, width, height);
    }
	
	/**
	 * Use this method to skip an AdClip.
	 * @param containerView - the RelativeLayout for clip
	 */
	public void advSkipAdClipInView(RelativeLayout containerView){
		advConnector.skipClipInView(containerView);
	}

	public void setAdvKeepSkipButtonHiddenAfterDelay(boolean value) {
		advKeepSkipButtonHiddenAfterDelay = value;
	}
	
	public boolean advKeepSkipButtonHiddenAfterDelay() {
		return advKeepSkipButtonHiddenAfterDelay;
	}

    public boolean isLocalPlayerRegistered() {
		// Unlike isLocalPlayerAuthenticated below, this method has no null check and needs
		// initializeWithAppKey first.
		return gateConnector.isLocalPlayerRegistered();
	}

	public BDArenaPush getPushConnector() {
		return pushConnector;
	}

	public String getCurrentLanguage() {
		return currentLanguage;
	}

	public void setCurrentLanguage(String currentLanguage) {
		this.currentLanguage = currentLanguage;
	}

	public boolean isLocalPlayerAuthenticated() {
		// Returns false before initialization instead of throwing.
		if (gateConnector != null)
			return gateConnector.isLocalPlayerAuthenticated();
		else
			return false;
	}

	protected void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	/**
	 * Get the appKey.
	 * @return the current app key
	 */
	public String getAppKey() {
		return appKey;
	}

	/**
	 * Request authentication of the current device. If the device identifier
	 * is not available yet, authentication starts as soon as it is received.
	 */
	public void requestAuth() {
		// The flag is set before the id test so the device-id callback can finish the request
		// later. Repeated calls are harmless because authWithUDID ignores them while a loop is in
		// progress.
		isAuthRequested = true;
		if (udid != null)
			authWithUDID();
	}
	
	/**
	 * Request a password reset for the player with the given e-mail.
	 * @param email
	 */
	public void resetPassword(String email){
		// Runs on a plain Thread; the result arrives as resetPasswordSuccessForPlayerWithEmail or
		// resetPasswordFailedForPlayerWithError.
		new ResetPassThread(email).start();
	}
	
	protected void showNotificationForAchievements(final String title) {
		// Posted to the main thread. coreListener has no null check, so it must be set before an
		// achievement notification.
		handler.post(new Runnable() {
			@Override
			public void run() {
				coreListener.onShowNotificationForEarnedAchievement(title);
			}
	    });
	}
	
	public int getAdClipSkipDelayValue(String adName) {
		// The delay is looked up per ad name in the frequency cap manager, using the stored
		// context.
		return BDArenaFrequencyCapManager.getSkipAfterSecsValueForItem(context, adName);
	}
	
	public int getAdClipSkipDelayValue() {
		// Uses the item name "DEFAULT" when no ad name is given.
		return getAdClipSkipDelayValue("DEFAULT");
	}
	
	protected void showAdvAcitivty(String adName) {
		// Called directly on the caller's thread, not through the handler, and needs coreListener
		// to be set.
		coreListener.onShowAdvActivity(adName);
	}

	public String getAdvertisingId() {
		// Null until the device-id callback runs; after a failed id lookup it holds the fixed
		// constant set there.
		return advId;
	}
	
	/**
	 * Worker thread that performs the password reset through the gate with the stored context.
	 */
	private class ResetPassThread extends Thread {
		private String email;

		protected ResetPassThread(String email) {
			this.email = email;
		}
		@Override
		public void run() {
			gateConnector.resetPassword(context, email);
		}
	}
	
	
	/**
	 * Holds the profile fields for one update. Only doInBackground is overridden, so nothing runs
	 * on the UI thread afterwards; the result comes through the gate callbacks. On API 11 and
	 * later, AsyncTask.execute runs tasks one at a time on a shared serial executor, so this waits
	 * behind other queued AsyncTasks.
	 */
	private class UpdateProfile extends AsyncTask<Void, Void, Void> {
		private String nickname;
		private String newPassword;
		private String oldPassword;
		private byte[] image;
		private int dateOfBirth;
		private boolean isMale;

		protected UpdateProfile(String nickname, String newPassword, String oldPassword, 
				int dateOfBirth, boolean isMale, byte[] image){
			this.nickname = nickname;
			this.newPassword = newPassword;
			this.oldPassword = oldPassword;
			this.dateOfBirth = dateOfBirth;
			this.isMale = isMale;
			this.image = image;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Null passwords become empty strings so both keys are always filled. Nickname and
			// image are passed as given and may be null.
			if (newPassword == null)
				newPassword = "";
			
			if (oldPassword == null)
				oldPassword = "";
			
			BDParams requestParams = new BDParams();
			requestParams.put("newPassword", newPassword);
			requestParams.put("nickname", nickname);
			requestParams.put("oldPassword", oldPassword);
			requestParams.put("dateOfBirth", dateOfBirth);
			requestParams.put("isMale", isMale);
			requestParams.put("image", image);
			gateConnector.updateLocalPlayerProfileInfo(context, requestParams);
			return null;
		}
	}
	
	private class RegisterProfile extends AsyncTask<Void, Void, Void> {
		private String nickname;
		private String email;
		private String password;
		private byte[] image;
		private int dateOfBirth;
		private boolean isMale;

		protected RegisterProfile(String nickname, String password, String email, byte[] image, 
				boolean isMale, int dateOfBirth){
			this.nickname = nickname;
			this.email = email;
			this.password = password;
			this.image = image;
			this.dateOfBirth = dateOfBirth;
			this.isMale = isMale;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Unlike UpdateProfile, no null values are replaced; every field is put as given.
			BDParams requestParams = new BDParams();
			requestParams.put("email", email);
			requestParams.put("nickname", nickname);
			requestParams.put("password", password);
			requestParams.put("image", image);
			requestParams.put("isMale", isMale);
			requestParams.put("dateOfBirth", dateOfBirth);
			gateConnector.registerLocalPlayerProfileInfo(context, requestParams);
			return null;
		}
	}
	
	private class Logout extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// The gate call runs on the AsyncTask thread; the outcome comes back through
			// arenaGateLogoutSuccess or logoutFailedForLocalPlayerWithError.
			gateConnector.logout(context);
			return null;
		}
	}
	
	private class DeleteAccount extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			gateConnector.deleteAccount(context);
			return null;
		}
	}
	
	private class LoginThread extends Thread {
		private String email;
		private String password;

		/**
		 * Holds the credentials until run passes them to the gate on the new thread.
		 */
		protected LoginThread(String email, String password){
			this.email = email;
			this.password = password;
		}
		@Override
		public void run() {
			gateConnector.loginWithEmail(context, email, password);
		}
	}
	
	/**
	 * A null auids list selects the single-player gate request, so the single-auid constructor
	 * relies on auids staying null. The list constructor leaves auid at 0.
	 */
	private class GetInfoForPlayer extends Thread {
		/**
		 * Shadows the outer context field; both public callers pass the core's own context.
		 */
		private Context context;
		private int auid;
		private List<Integer> auids;
		
		public GetInfoForPlayer(Context context, int auid) {
			this.context = context;
			this.auid = auid;
		}
		
		public GetInfoForPlayer(Context context, List<Integer> auids) {
			this.context = context;
			this.auids = auids;
		}
		
		@Override
		public void run() {
			// Mode is chosen by whether auids is null, not by which constructor was used.
			if (auids == null) {
				gateConnector.getDataForPlayerWithAuid(context, auid);
			} else {
				gateConnector.getDataForPlayersWithAuid(context, auids);
			}
		}
	}
	
	/**
	 * Worker thread for requestGhostOverAd; results return through the ghost-over methods of
	 * ArenaAdvCallback.
	 */
	private class AdvRequestGhostOverAd extends Thread {
		private Activity _activity;
		
		public AdvRequestGhostOverAd(Activity activity) {
			this._activity = activity;
		}
		
		@Override
		public void run() {
			advConnector.requestGhostOverAd(_activity);
		}
		
	}
	
	/**
	 * Worker thread for a standard banner request; results return through the banner methods of
	 * ArenaAdvCallback.
	 */
	private class AdvRequestBannerWithFormat extends Thread {
		private int bannerFormat;
		
		public AdvRequestBannerWithFormat(int bannerFormat) {
			this.bannerFormat = bannerFormat;
		}
		
		@Override
		public void run() {
			advConnector.requestBannerWithFormat(bannerFormat);
		}
	}
	
	/**
	 * Worker thread for the fullscreen banner request; the format code comes from the caller (5 or
	 * 6 in this class).
	 */
	private class AdvRequestFullscreenBannerAdWithFormat extends Thread{
		private int bannerFormat;
		
		public AdvRequestFullscreenBannerAdWithFormat(int bannerFormat){
			this.bannerFormat = bannerFormat;
		}
		
		@Override
		public void run() {
			advConnector.requestFullscreenBannerAdWithFormat(bannerFormat);
		}
	}
	
	/**
	 * Worker thread for requestAdClip, carrying the caller's context, container view and clip
	 * configuration.
	 */
	private class AdvRequestAdClip extends Thread {
		private Context _context;
		private RelativeLayout containerView;
		private BDArenaAdClipConfigData configData;
		
		public AdvRequestAdClip(Context context, RelativeLayout containerView, BDArenaAdClipConfigData configData) {
			this._context = context;
			this.containerView = containerView;
			this.configData = configData;
		}
		
		@Override
		public void run() {
			advConnector.requestAdClip(_context, containerView, configData);
		}
		
	}

    /**
     * Internal listener set through setCoreListener. Auth results and earned-achievement titles
     * reach it on the main thread through the handler, while onShowAdvActivity is called on
     * whatever thread calls showAdvAcitivty.
     */
    public interface BDArenaConnectorCoreListener {
		/**
		 * Event fired when ArenaDemon has finished the authentication.
		 * @param isOffline - whether the SDK is running in offline mode
		 */
		void authReceivedForLocalPlayerWithData(BDArenaPlayerData localPlayerData, boolean alreadyMet, boolean isOffline);

		/**
		 * Event fired when an adv activity has to be shown
		 * @param advName - the ad name
		 */
		void onShowAdvActivity(String advName);

		/**
		 * Event fired when an achievement is earned
		 * @param title - the title of the achievement
		 */
		void onShowNotificationForEarnedAchievement (String title);
	}

	/**
	 * Shared by advConnector and customAdvConnector. Each ad event is posted to the main thread
	 * and passed unchanged to each listener's method of the same name, without touching
	 * taskInProgress.
	 */
	private class ArenaAdvCallback implements BDArenaAdvConnectorListener {
		@Override
		public void arenaAdvConnectorClipDidFailToReceiveAd(
				final RelativeLayout containerView, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The error and container view are passed on as received.
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaAdvConnectorClipDidFailToReceiveAd(containerView, error);
					}
				}
			});
		}
		
		@Override
		public void arenaAdvConnectorClipDidFinishPlayback(
				final RelativeLayout containerView, final int reason) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaAdvConnectorClipDidFinishPlayback(containerView, reason);
					}
				}
			});			
		}
		
		@Override
		public void arenaAdvConnectorClipDidUpdateAdPlaybackTimeAndDuration(
				final RelativeLayout containerView, final double playbackTime, final double duration) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener : listeners) {
						// Playback time and duration are forwarded as received, with no
						// conversion.
						listener.arenaAdvConnectorClipDidUpdateAdPlaybackTimeAndDuration(containerView, playbackTime, duration);
					}
				}
			});
		}
		
		@Override
		public void arenaAdvConnectorClipReadyToPlay(
				final RelativeLayout containerView) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaAdvConnectorClipReadyToPlay(containerView);
					}
				}
			});			
		}
		
		@Override
		public void arenaAdvConnectorClipReadyToSkip(
				final RelativeLayout containerView) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaAdvConnectorClipReadyToSkip(containerView);
					}
				}
			});
		}
		
		@Override
		public void arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(
				final LinearLayout targetView, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(targetView, error);
					}
				}
			});
		}
		
		@Override
		public void arenaAdvConnectorDidFailToReceiveAdForFullscreenBannerViewWithError(
				final LinearLayout targetView, final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaAdvConnectorDidFailToReceiveAdForFullscreenBannerViewWithError(targetView, error);
					}
				}
			});		
		}
		
		@Override
		public void arenaAdvConnectorDidReceiveAdForBannerView(
				final LinearLayout targetView) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaAdvConnectorDidReceiveAdForBannerView(targetView);
					}
				}
			});
		}
		
		@Override
		public void arenaAdvConnectorDidReceiveAdForFullscreenBannerView(
				final LinearLayout targetView) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaAdvConnectorDidReceiveAdForFullscreenBannerView(targetView);
					}
				}
			});
			
		}
		
		@Override
		public void arenaAdvConnectorGhostOverDidBreak(final long playbackTime) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener : listeners) {
						// Playback time reaches listeners as received; the event's meaning is left
						// to the adv connector and listeners.
						listener.arenaAdvConnectorGhostOverDidBreak(playbackTime);
					}
				}
		    });
		}
		
		@Override
		public void arenaAdvConnectorGhostOverDidChangeMuteState(final boolean isMute) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener : listeners) {
						listener.arenaAdvConnectorGhostOverDidChangeMuteState(isMute);
					}
				}
		    });
		}
		
		@Override
		public void arenaAdvConnectorGhostOverDidFailToReceiveAd(
				final BDArenaError error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);
					}
				}
		    });
		}
		
		@Override
		public void arenaAdvConnectorGhostOverDidReachCompletion(final long playbackTime) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaAdvConnectorGhostOverDidReachCompletion(playbackTime);
					}
				}
		    });
		}
		
		@Override
		public void arenaAdvConnectorGhostOverDidStartPlaybackAd(final long duration) {		
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaAdvConnectorGhostOverDidStartPlaybackAd(duration);
					}
				}
		    });
		}
		
		@Override
		public void arenaAdvConnectorGhostOverDidUpdateAdPlaybackTime(
				final long playbackTime, final long duration) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						// Time and duration go through as received, on the main thread.
						listener.arenaAdvConnectorGhostOverDidUpdateAdPlaybackTime(playbackTime, duration);
					}
				}
		    });
		}
		
		@Override
		public void arenaAdvConnectorGhostOverPauseOnUnsupportedOrientationTimedOut(
				final long timeout) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaAdvConnectorGhostOverPauseOnUnsupportedOrientationTimedOut(timeout);
					}
				}
		    });
		}
		
		@Override
		public void arenaAdvConnectorGhostOverReadyToPlay() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaAdvConnectorGhostOverReadyToPlay();
					}
				}
		    });
		}
		
		@Override
		public void arenaAdvConnectorGhostOverWillPresentLandingScreen() {	
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaAdvConnectorGhostOverWillPresentLandingScreen();
					}
				}
		    });
		}
		
		@Override
		public void arenaAdvConnectorWillPresentLandingScreen(final WebView landingScreenView) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						// The landing-screen WebView is handed to listeners on the main thread,
						// where view work on it is allowed.
						listener.arenaAdvConnectorWillPresentLandingScreen(landingScreenView);
					}
				}
		    });
		}
		
		@Override
		public void arenaAdvConnectorWillStartRequestForBannerViewWithParams(final LinearLayout targetView) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						listener.arenaAdvConnectorWillStartRequestForBannerViewWithParams(targetView);
					}
				}
		    });
		}
		@Override
		public void arenaAdvConnectorWillStartRequestForFullscreenBannerView(final LinearLayout targetView) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BDArenaConnectorListener listener: listeners) {
						// The fullscreen banner's target view goes to each listener as received.
						listener.arenaAdvConnectorWillStartRequestForFullscreenBannerView(targetView);
					}
				}
		    });
		}
	}
}

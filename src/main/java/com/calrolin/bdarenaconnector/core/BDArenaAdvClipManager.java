/*
 * Runs a waterfall of VAST clip ad tags for one container view, trying each tag in order until one
 * plays or the list runs out. Each tag picks one of two player SDKs by its "video_player" value;
 * the player is built on the main thread and wrapped in a listener that becomes vastPlayer. The
 * listeners forward ready, progress, skip and finish events to advConnector.listener, mark the
 * frequency-cap slot as consumed on finish, and call requestAdForNextIndex again on failure or
 * passback. playClipInView, skipClipInView and resizeClipInView act on the current player only
 * when its view is the given layout.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.data.BDArenaAdClipConfigData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDArenaFrequencyCapManager;
import com.calrolin.bdarenaconnector.utils.BDLogger;
import com.calterio.MTKVastPlayer;
import com.calterio.MTKVastPlayerListener;
import com.calterio.config.VastPlayerConfiguration;
import com.calterio.exceptions.MTKError;
import com.peltevel.android.OIS;
import com.peltevel.android.controller.OISinstreamController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Random;
import java.util.TreeMap;

public class BDArenaAdvClipManager {
	
	/**
	 * Ordered ad tags; each map is read for the "vast_url" and "video_player" keys. It may be
	 * null, which requestAdForNextIndex treats like an empty list.
	 */
	private ArrayList<TreeMap<String, String>> tagsList;
	/**
	 * Index of the tag being tried; startJob sets it to -1 so the first advance lands on 0.
	 */
	private int currentTagIndex;
	private Context context;
	private BDArenaAdvConnector advConnector;
	private RelativeLayout clipContainerView;
	private BDArenaAdClipConfigData clipConfigData;
	/**
	 * Bound to the main looper, so both player setups run on the UI thread whatever thread starts
	 * the job.
	 */
	private Handler handler;
	/**
	 * Holds an OISResponseListener or an InternalVastPlayerListener; it stays null, or keeps the
	 * previous tag's listener, until the posted setup runnable has run.
	 */
	private Object vastPlayer;
	
	public BDArenaAdvClipManager(Context context, BDArenaAdvConnector advConnector, ArrayList<TreeMap<String, String>> tagsList, RelativeLayout clipContainerView, BDArenaAdClipConfigData configurationData) {
		this.context = context;
		this.advConnector = advConnector;
		this.tagsList = tagsList;
		this.clipContainerView = clipContainerView;
		this.clipConfigData = configurationData;
		this.handler = new Handler(context.getMainLooper());
	}
	
	/**
	 * Returns true only when this manager's current player is shown in exactly this layout
	 * (reference equality). The OIS path starts the linear ad because autostart is disabled at
	 * setup; the internal path shows the player.
	 */
	protected boolean playClipInView(RelativeLayout layout) {
		boolean viewFound = false;
		if (vastPlayer instanceof OISResponseListener) {
			OISResponseListener oisListener = ((OISResponseListener)vastPlayer);
			if (oisListener.getController().getAdHolder() == layout) {
				viewFound = true;
				oisListener.getController().startLinearAd();
			}
		}
		if (viewFound) {
			return true;
		}
		if (vastPlayer instanceof InternalVastPlayerListener) {
			InternalVastPlayerListener oisListener = ((InternalVastPlayerListener)vastPlayer);
			if (oisListener.getController().getClipContainerLayout() == layout) {
				viewFound = true;
				oisListener.getController().showPlayer();
			}
		}
		return viewFound;
	}
	
	/**
	 * Fixed dimensions are stored on the listener before resize so that updateDimensions returns
	 * them when the SDK asks for the size.
	 */
	protected void resizeClipInView(RelativeLayout layout, int w, int h) {
		if (vastPlayer instanceof OISResponseListener) {
			OISResponseListener oisListener = ((OISResponseListener)vastPlayer);
			if (oisListener.getController().getAdHolder() == layout) {
				oisListener.setFixedDimensions(w, h);
				oisListener.getController().resize();
			}
		} else {
			//internal player resizing not handled
		}
	}
	
	/**
	 * Returns true whenever the layout matches, even if the skip delay has not yet passed; in that
	 * case nothing is stopped. canSkipNotified is set only once the elapsed playback time reaches
	 * allowSkipAfterDelay.
	 */
	protected boolean skipClipInView(RelativeLayout layout) {
		boolean viewFound = false;
		if (vastPlayer instanceof OISResponseListener) {
			OISResponseListener oisListener = ((OISResponseListener)vastPlayer);
			if (oisListener.getController().getAdHolder() == layout) {
				viewFound = true;
				if (oisListener.canSkipNotified) {
					oisListener.getController().skipAllAds();
				}
			}
		}
		if (viewFound) {
			return true;
		}
		if (vastPlayer instanceof InternalVastPlayerListener) {
			InternalVastPlayerListener oisListener = ((InternalVastPlayerListener)vastPlayer);
			if (oisListener.getController().getClipContainerLayout() == layout) {
				viewFound = true;
				if (oisListener.canSkipNotified) {
					oisListener.getController().stopPlayer();
				}
			}
		}
		return viewFound;
	}
	
	/**
	 * Starts the waterfall from the first tag; calling it again restarts from index 0.
	 */
	protected void startJob() {
		currentTagIndex = -1;
		requestAdForNextIndex();
	}

	/**
	 * Advances to the next tag and either sets up a player or recurses past tags it cannot use.
	 * When the list is exhausted it reports error 801 and removes this manager from the connector,
	 * so no further callbacks should be expected from it.
	 */
	private void requestAdForNextIndex() {
		currentTagIndex++;

		if (tagsList == null || currentTagIndex >= tagsList.size()) {
			BDArenaError err = new BDArenaError("ArenaErrorDomain", 801);
			err.addParam("description", "No ad available");
			advConnector.listener.arenaAdvConnectorClipDidFailToReceiveAd(clipContainerView, err);
			advConnector.removeManagerFromArray(this);
		} else {
			TreeMap<String, String> advTagTreeMap = tagsList.get(currentTagIndex);
			String tagUrl = advTagTreeMap.get("vast_url");
			String playerType = advTagTreeMap.get("video_player");
			
			// Tags whose player type is neither "smartclip" nor "internal" fall through to the
			// last else branch and are skipped.
			if ("smartclip".equalsIgnoreCase(playerType)) {
				if (tagUrl != null) {
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							OISinstreamController instreamSDK = new OIS(context).instreamController(clipContainerView);
							final OISResponseListener l = new OISResponseListener(instreamSDK, clipConfigData.getFrequencyCapSlotIdentifier());
							instreamSDK.setResponseListener(l);
							
							Random rand = new Random();
							// Builds eight random decimal digits, e.g. "40718263", which outside
							// sandbox mode are appended as "&rnd=40718263" to the tag URL; in
							// sandbox mode the URL is used unchanged.
							String rndNumber = rand.nextInt(10) + "" + rand.nextInt(10) + rand.nextInt(10) + rand.nextInt(10) + rand.nextInt(10) + rand.nextInt(10) + rand.nextInt(10) + rand.nextInt(10);
							if (BDArenaConnectorCore.getInstance().isRunningInSandbox()) {
								rndNumber = tagUrl;
							} else {
								rndNumber = tagUrl + "&rnd=" + rndNumber;
							}

							instreamSDK.config().addPreroll(rndNumber);
							// Autostart is off, so the ad waits for playClipInView to call
							// startLinearAd after linearPreparedToPlay has reported it ready.
							instreamSDK.config().setLinearAutostart(false);
							
							instreamSDK.config().setCountdownEnabled(true);
							instreamSDK.config().setCountdownText("Please wait [remaining] seconds...");
							
							// -1 means no skip for this slot. Otherwise, e.g. 5, the listener
							// announces ready-to-skip once 5 whole seconds have played, and the
							// SDK's own close button is delayed by 5 seconds unless the core asks
							// to keep it hidden.
							int skipAfterValue = BDArenaFrequencyCapManager.getSkipAfterSecsValueForItem(context, clipConfigData.getFrequencyCapSlotIdentifier());
							if (skipAfterValue != -1) {
								l.allowSkipAfterDelay = skipAfterValue;
								l.allowSkipElapsedTime = 0;
								
								if (!BDArenaConnectorCore.getInstance().advKeepSkipButtonHiddenAfterDelay()) {
									instreamSDK.config().setLinearCloseButtonDelay(skipAfterValue);
								}
								
							}
							// Each configured text overrides the SDK's value only when non-null;
							// the countdown text set above is only the default.
							if (clipConfigData.getCountdownText() != null) {
								instreamSDK.config().setCountdownText(clipConfigData.getCountdownText());
							}
							if (clipConfigData.getClickThruAlertTitle() != null) {
								instreamSDK.config().setClickThruAlertTitle(clipConfigData.getClickThruAlertTitle());
							}
							if (clipConfigData.getClickThruAlertMessage() != null) {
								instreamSDK.config().setClickThruAlertMessage(clipConfigData.getClickThruAlertMessage());
							}
							if (clipConfigData.getClickThruAlertOpenButtonTitle() != null) {
								instreamSDK.config().setClickThruAlertOpenButtonTitle(clipConfigData.getClickThruAlertOpenButtonTitle());
							}
							if (clipConfigData.getClickThruAlertCancelButtonTitle() != null) {
								instreamSDK.config().setClickThruAlertCancelButtonTitle(clipConfigData.getClickThruAlertCancelButtonTitle());
							}
							instreamSDK.config().setShowLoadingView(clipConfigData.isShowLoadingView());
							instreamSDK.config().setOpenClickThruExternal(true);
							
							// Starts the preroll request; results arrive through the response
							// listener registered above.
							instreamSDK.onBeforeContent();

							// Published only after setup, so play, skip and resize calls made
							// before this runnable runs do not find this player.
							vastPlayer = l;
						}
					});
					
				} else {
					requestAdForNextIndex();
				}
			} else if ("internal".equalsIgnoreCase(playerType)) {
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Mirrors the smartclip setup for the other SDK: skip delay and texts go
						// into a VastPlayerConfiguration, and the countdown text becomes the
						// overlay title.
						final InternalVastPlayerListener sl = new InternalVastPlayerListener(clipContainerView, clipConfigData.getFrequencyCapSlotIdentifier());
						VastPlayerConfiguration configuration = new VastPlayerConfiguration();
						int skipAfterValue = BDArenaFrequencyCapManager.getSkipAfterSecsValueForItem(context, clipConfigData.getFrequencyCapSlotIdentifier());
						if (skipAfterValue != -1) {
							sl.allowSkipAfterDelay = skipAfterValue;
							sl.allowSkipElapsedTime = 0;
							
							if (!BDArenaConnectorCore.getInstance().advKeepSkipButtonHiddenAfterDelay()) {
								configuration.setSkipButtonDelay(skipAfterValue);
							}
							
						}
						if (clipConfigData.getCountdownText() != null) {
							configuration.setOverlayTitle(clipConfigData.getCountdownText());
						}
						if (clipConfigData.getClickThruAlertTitle() != null) {
							configuration.setClickAlertTitle(clipConfigData.getClickThruAlertTitle());
						}
						if (clipConfigData.getClickThruAlertMessage() != null) {
							configuration.setClickAlertMessage(clipConfigData.getClickThruAlertMessage());
						}
						if (clipConfigData.getClickThruAlertOpenButtonTitle() != null) {
							configuration.setClickAlertOkButton(clipConfigData.getClickThruAlertOpenButtonTitle());
						}
						if (clipConfigData.getClickThruAlertCancelButtonTitle() != null) {
							configuration.setClickAlertCancelButton(clipConfigData.getClickThruAlertCancelButtonTitle());
						}
						
						MTKVastPlayer mtkVastPlayer = new MTKVastPlayer(context, tagUrl, configuration, clipContainerView, sl);
						mtkVastPlayer.loadPlayer();
						// The controller is attached after loadPlayer, so getController returns
						// null in any callback delivered while loadPlayer is still running.
						sl.setController(mtkVastPlayer);
						vastPlayer = sl;
					}
				});
				
			} else {
				requestAdForNextIndex();
			}

		}
	}
	
	/**
	 * Adapts the internal player's callbacks to the connector's clip events and to the waterfall:
	 * errors and passbacks move to the next tag, while finish, skip and landing screen end the
	 * job.
	 */
	protected class InternalVastPlayerListener implements MTKVastPlayerListener {
		
		/**
		 * Skip threshold in whole seconds; -1 disables the ready-to-skip notification.
		 */
		public int allowSkipAfterDelay = -1;
		/**
		 * Whole seconds of playback so far, updated on each playback-time callback.
		 */
		public int allowSkipElapsedTime = -1;
		/**
		 * Ensures arenaAdvConnectorClipReadyToSkip fires at most once per listener, and gates
		 * skipClipInView.
		 */
		private boolean canSkipNotified = false;
		private RelativeLayout clipContainer;
		private MTKVastPlayer controller;
		private String freqCapID;
		
		public MTKVastPlayer getController() {
			return controller;
		}

		public void setController(MTKVastPlayer controller) {
			this.controller = controller;
		}

		public InternalVastPlayerListener(RelativeLayout clipView, String freqCapIdentifier) {
			this.clipContainer = clipView;
			this.freqCapID = freqCapIdentifier;
		}

		@Override
		public void onPlayerDidFinishPlayback() {
			BDArenaFrequencyCapManager.setDisplayConsumedForItem(context, freqCapID);
			
			// Finish reason code 1 is used for normal completion and the landing screen;
			// onPlayerDidSkip reports 2.
			advConnector.listener.arenaAdvConnectorClipDidFinishPlayback(clipContainer, 1);
			//clear internal sdk
			advConnector.removeManagerFromArray(BDArenaAdvClipManager.this);
		}

		@Override
		public void onPlayerDidSkip() {
			BDArenaFrequencyCapManager.setDisplayConsumedForItem(context, freqCapID);
			
			advConnector.listener.arenaAdvConnectorClipDidFinishPlayback(clipContainer, 2);
			//clear internal sdk
			advConnector.removeManagerFromArray(BDArenaAdvClipManager.this);
		}

		@Override
		public void onPlayerError(MTKError error) {
			requestAdForNextIndex();
		}

		@Override
		public void onPlayerPassback() {
			requestAdForNextIndex();
		}

		@Override
		public void onPlayerReady() {
			advConnector.listener.arenaAdvConnectorClipReadyToPlay(clipContainer);
		}

		@Override
		public void onPlayerUpdatePlaybackTime(double currentPlaybackTimeMillis,
				double totalTimeMillis, int adRepetitionCount) {
			// The cast applies to the milliseconds before the division, so 4999.7 becomes 4999 and
			// then 4 seconds by integer division.
			allowSkipElapsedTime = (int) currentPlaybackTimeMillis/1000;
			BDLogger.d("BDArenaAdvConnector", "Skip after: "+allowSkipAfterDelay+" - Elapsed time: "+allowSkipElapsedTime, BDArenaSettings.isEnabledArenaAdvConsoleLog());
			
			if (!canSkipNotified && 
					allowSkipAfterDelay >= 0 && 
						allowSkipElapsedTime >= allowSkipAfterDelay) {
				canSkipNotified = true;
				advConnector.listener.arenaAdvConnectorClipReadyToSkip(clipContainer);
			}
			advConnector.listener.arenaAdvConnectorClipDidUpdateAdPlaybackTimeAndDuration(clipContainer, currentPlaybackTimeMillis, totalTimeMillis);
		}
		
		@Override
		public void onPresentingLandingScreen() {
			onPlayerDidFinishPlayback();
		}
		
	}
	
	/**
	 * Adapts the instream SDK's callbacks to the connector's clip events. A tag counts as
	 * delivered only if linearPreparedToPlay fired before proceedStart; otherwise proceedStart
	 * moves on to the next tag.
	 */
	protected class OISResponseListener implements OISinstreamController.ResponseListener {
		private OISinstreamController instreamSDK;
		private Object layoutListener;
		/**
		 * Starts true and is cleared by linearPreparedToPlay, so reaching proceedStart while it is
		 * still true means no linear ad was prepared.
		 */
		private boolean didReceivePassback;
		/**
		 * -1 means unset; both must be set for updateDimensions to use them.
		 */
		private int fixedW, fixedH;
		public int allowSkipAfterDelay = -1;
		public int allowSkipElapsedTime = -1;
		private boolean canSkipNotified = false;
		private String freqCapID;
		
		public OISinstreamController getController() {
			return instreamSDK;
		}
		
		public void setFixedDimensions(int w, int h) {
			this.fixedW = w;
			this.fixedH = h;
		}
		
		public OISResponseListener(OISinstreamController instreamSDK, String freqCapIdentifier) {
			layoutListener = null;
			didReceivePassback = true;
			fixedW = -1;
			fixedH = -1;
			this.instreamSDK = instreamSDK;
			this.freqCapID = freqCapIdentifier;

			// On API level 11 and above, a layout-change helper is loaded by class name and
			// attached to the controller through reflection; any failure is printed and the ad
			// continues without it.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				Object newObject;
				try {
					Class<?> myClazz = Class.forName("com.calrolin.bdarenaconnector.utils.BDClipLayoutChangeListener");
					newObject = myClazz.newInstance();
					layoutListener = newObject;

					// add listener
					Class<?> c = Class.forName("com.calrolin.bdarenaconnector.utils.BDClipLayoutChangeListener");
					Method method = c.getDeclaredMethod("addListenerOnController", OISinstreamController.class);
					method.invoke(newObject, instreamSDK );
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		
		@Override
		public boolean handleClickThru(String arg0) {
			return false;
		}

		@Override
		public void midrollIsActive(boolean arg0) {

		}

		@Override
		public void pauseContent(boolean arg0) {

		}

		@Override
		public void proceedEnd() {

		}

		/**
		 * Called when the SDK hands control back; the layout helper is detached first, then the
		 * outcome is decided by didReceivePassback.
		 */
		@Override
		public void proceedStart() {
			if (layoutListener != null) {
			Class<?> c;
				try {
					c = Class.forName("com.calrolin.bdarenaconnector.utils.BDClipLayoutChangeListener");
					Method method = c.getDeclaredMethod("removeListenerOnController", null);
					method.invoke(layoutListener, (Object[]) null );
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (didReceivePassback) {
				requestAdForNextIndex();
			} else {
				BDArenaFrequencyCapManager.setDisplayConsumedForItem(context, freqCapID);
				
				advConnector.listener.arenaAdvConnectorClipDidFinishPlayback(instreamSDK.getAdHolder(), 1);
				//clear internal sdk
				advConnector.removeManagerFromArray(BDArenaAdvClipManager.this);
			}
		}

		@Override
		public void showControls() {
			
		}

		@Override
		public void hideControls() {
			
		}

		@Override
		public void willShowAd() {

		}

		@Override
		public void linearPreparedToPlay() {
			didReceivePassback = false;
			advConnector.listener.arenaAdvConnectorClipReadyToPlay(instreamSDK.getAdHolder());
		}

		@Override
		public int[] updateDimensions(int width, int height) {
			// Fixed dimensions from resizeClipInView win; otherwise the current size of the ad
			// holder view is returned and the SDK's proposed width and height are ignored.
			if (fixedW != -1 && fixedH != -1) {
				return new int[] { fixedW, fixedH };
			} else {
				return new int[] { instreamSDK.getAdHolder().getWidth(),
						instreamSDK.getAdHolder().getHeight() };
			}
		}

		@Override
		public void updateProgress(int totalTimeMillis, int milis, int buffer) {
			// Integer division truncates, e.g. 5300 ms gives 5 seconds, which meets a skip delay
			// of 5.
			allowSkipElapsedTime = (int) milis/1000;
			BDLogger.d("BDArenaAdvConnector", "Skip after: "+allowSkipAfterDelay+" - Elapsed time: "+allowSkipElapsedTime, BDArenaSettings.isEnabledArenaAdvConsoleLog());
			
			if (!canSkipNotified && 
					allowSkipAfterDelay >= 0 && 
						allowSkipElapsedTime >= allowSkipAfterDelay) {
				canSkipNotified = true;
				advConnector.listener.arenaAdvConnectorClipReadyToSkip(instreamSDK.getAdHolder());
			}
			advConnector.listener.arenaAdvConnectorClipDidUpdateAdPlaybackTimeAndDuration(instreamSDK.getAdHolder(), milis, totalTimeMillis);
		}

		/**
		 * A load failure detaches the layout helper the same way as proceedStart, then tries the
		 * next tag.
		 */
		@Override
		public void didFailLoad() {
			if (layoutListener != null) {
				Class<?> c;
				try {
					c = Class.forName("com.calrolin.bdarenaconnector.utils.BDClipLayoutChangeListener");
					Method method = c.getDeclaredMethod("removeListenerOnController", null);
					method.invoke(layoutListener, (Object[]) null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			requestAdForNextIndex();
		}
		
	}

}

/*
 * Declares the push service's replies: device token registration, sending a push to a player or a
 * channel, listing subscriptions, and subscribing or unsubscribing. Each callback passes the
 * raising BDArenaPush first. Each request has a DidSucceed and DidFail pair, and the failure form
 * keeps the request's key and adds a BDArenaError.
 */
package com.calrolin.bdarenaconnector.core;

import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.data.BDArenaAchievementData;
import com.calrolin.bdarenaconnector.data.BDArenaChatHistoryItemData;
import com.calrolin.bdarenaconnector.data.BDArenaLeaderboardData;
import com.calrolin.bdarenaconnector.data.BDArenaMatchData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.data.BDArenaRoomData;
import com.calrolin.bdarenaconnector.data.BDArenaScoreData;
import com.calrolin.bdarenaconnector.data.BDArenaTableData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Callbacks of BDArenaPush: device token, channels and sending pushes.
 */
public interface BDArenaPushListener {

	public void arenaPushRegisterDeviceDidSucceed(BDArenaPush push, String deviceToken);
	public void arenaPushRegisterDeviceTokenDidFail(BDArenaPush push, String deviceToken, BDArenaError error);
	public void arenaPushSendPushToPlayerDidSucceed(BDArenaPush push, String msg, int auid);
	public void arenaPushSendPushToPlayerDidFail(BDArenaPush push, String msg, int auid, BDArenaError error);
	public void arenaPushSendPushToChannelDidSucceed(BDArenaPush push, String msg, String channel);
	public void arenaPushSendPushToChannelDidFail(BDArenaPush push, String msg, String channel, BDArenaError error);
	/**
	 * Channel names come as a List<String>, and the failure form carries no names.
	 */
	public void arenaPushGetSubcriptionsDidSucceed(BDArenaPush push, List<String> channelNames);
	public void arenaPushGetSubcriptionsDidFail(BDArenaPush push, BDArenaError error);
	/**
	 * The subscribe and unsubscribe success callbacks also carry a boolean success, so a listener
	 * should read it rather than rely on the method name for the outcome.
	 */
	public void arenaPushSubscriptionToChannelDidSucceed(BDArenaPush push, String channelName, boolean success);
	public void arenaPushSubscriptionToChannelDidFail(BDArenaPush push, String channelName, BDArenaError error);
	public void arenaPushUnsubscriptionFromChannelDidSucceed(BDArenaPush push, String channelName, boolean success);
	public void arenaPushUnsubscriptionFromChannelDidFail(BDArenaPush push, String channelName, BDArenaError error);
}

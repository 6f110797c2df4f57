/*
 * Registers a device for push notifications with a remote REST service, then subscribes to
 * channels, lists subscriptions and sends pushes to channels or players for it. Each public call
 * first checks that BDArenaConnectorCore has an authenticated local player with an access token,
 * then checks its input and builds a two-level BDParams holding a method name and that method's
 * parameters. Failed checks reach the listener at once, on the calling thread. Otherwise a
 * self-starting worker thread posts the encoded parameters to the method's .php endpoint, decodes
 * the reply and reports success or an error to the listener from that worker thread. A successful
 * registerDeviceToken stores the token in regID, and the subscribe, unsubscribe, get-subscriptions
 * and both send methods require it, so registration must succeed first.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;

import com.calrolin.bdarenaconnector.data.BDArenaPushData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDParams;
import com.calrolin.bdarenaconnector.utils.BDUtils;
import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance holds its own registration state: a new instance starts with regID null, so its
 * subscribe, unsubscribe, get-subscriptions and send calls fail with 900 until its own
 * registerDeviceToken succeeds.
 */
public class BDArenaPush {

	/**
	 * Used only to look up the app's package name and, during registration, the app version.
	 */
	private Context context;
	/**
	 * Receives every success and failure event without a null check, both on the caller's thread
	 * and on worker threads, so it must be non-null and able to handle calls from background
	 * threads.
	 */
	private BDArenaPushListener listener;

	/**
	 * Null until setGCMSenderID is called; this class only stores it and returns it.
	 */
	private String gcmSenderID = null;	
	/**
	 * Device token accepted by the server; stays null until a register_push_device_token reply
	 * carries error_code 0, and while null the channel, subscription and send methods report code
	 * 900 without sending anything.
	 */
	private String regID = null;

	/**
	 * Does no network work; all requests start later from the public methods.
	 */
	public BDArenaPush(Context context, BDArenaPushListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Convert BDParams value to HttpEntity instance
	 * @param params BDParams container
	 * @return StringEntity of JSONObject
	 * @throws JSONException
	 * @throws UnsupportedEncodingException
	 */
	private StringEntity createEntity( BDParams params ) throws JSONException, UnsupportedEncodingException {
		// getJSONObject may throw JSONException, which propagates to the calling worker's outer
		// catch and is reported there as a 500 error.
		final JSONObject jsonObject = params.getJSONObject();
		// The JSON text becomes bytes in the platform default charset and is encoded with
		// BDBase64, so the request body is the encoded string, not raw JSON; each worker decodes
		// the reply the same way.
		return new StringEntity( BDBase64.encodeBytes( jsonObject.toString().getBytes() ) );
	}

	/**
	 * Sends feedback to the server that a push notification has been opened by the user.
	 * Delegates to {@code BDArenaPushFeedback}.
	 * @param context The current {@code Context}.
	 * @param pushID The ID of the push notification opened by the user.
	 */
	public static void feedbackServicePushOpened( Context context, String pushID ) {
		// Static, so it needs no instance and does none of the authentication or regID checks the
		// instance methods make.
		BDArenaPushFeedback.feedbackServicePushOpened( context, pushID);
	}

	/**
	 * Method for converting the InputStream (HTTP Response) to String
	 * @param is The InputStream to convert to string
	 * @return The converted string
	 */
	private String stream2String( InputStream is ) {		
		// InputStreamReader without a charset argument reads with the platform default charset.
		BufferedReader br = new BufferedReader( new InputStreamReader( is ) );
		String line = null;
		StringBuilder string = new StringBuilder();
		// Each line gets a trailing newline, so a reply of one line "abc" returns "abc\n";
		// original line terminators all become "\n".
		try {
			while ( ( line = br.readLine()) != null) string.append( line + "\n" );
		} catch (IOException e) {
			// A read error is only printed; the text gathered so far is still returned, and a body
			// with no lines gives the empty string.
			e.printStackTrace();
		} finally {
			try {
				// The stream is closed on every path, so callers must not read it again.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return string.toString();
	}

	/**
	 * Returns null until setGCMSenderID has been called.
	 */
	public String getGCMSenderID() {
		return gcmSenderID;
	}

	/**
	 * Gets the push channel subscriptions<br>
	 * The related event {@link BDArenaPushListener.arenaPushGetSubcriptionsDidFail} will<br>
	 * return with failure code {@code 900} when push notification module is not enabled.
	 */
	public void getSubscriptions() {
		// Authentication is tested before regID, so an unauthenticated caller gets 504 even when
		// no device is registered.
		if( BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() && BDArenaConnectorCore.getInstance().getAccessToken() != null ) {
			if( regID == null ) {
				// Code 900 covers every request made on this instance before a successful
				// registration.
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 900 );
				error.addParam( "description", "Push notification module not enabled" );
				listener.arenaPushGetSubcriptionsDidFail( this, error );
				return;
			}
			// finalParams carries the endpoint name under "method" and the payload under "params";
			// only the payload is serialised into the body, and the method name becomes the URL
			// path.
			BDParams finalParams = new BDParams();
			BDParams params = new BDParams();
			// getLocalPlayerData is used without a null check, relying on the authentication test
			// above.
			params.put( "auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid() );
			params.put( "accessToken", BDArenaConnectorCore.getInstance().getAccessToken() );
			params.put( "app_key", BDArenaConnectorCore.getInstance().getAppKey() );
			params.put( "app_identifier", BDUtils.getAppPackageName( context ) );
			// Every payload built in this class sends app_environment as the fixed value
			// "PRODUCTION".
			params.put( "app_environment", "PRODUCTION" );
			finalParams.put( "method", "get_push_subscriptions" );
			finalParams.put( "params", params );
			// The thread starts in its constructor, so the outcome arrives later through the
			// listener, not as a result of this call.
			new PerformGetSubscriptionsInBackground( finalParams );
		} else {
			// This failure is delivered synchronously on the calling thread, unlike the server
			// outcomes.
			BDArenaError error = new BDArenaError( "ArenaErrorDomain", 504 );
			error.addParam( "description", "Authentication required" );
			listener.arenaPushGetSubcriptionsDidFail( this, error );
		}
	}

	/**
	 * Registers device to push server.<br>
	 * The related event {@link BDArenaPushListener.arenaPushRegisterDeviceTokenDidFail} will return<br>
	 * with failure code {@code 504} when authentication is required.
	 * @param deviceToken The device token provided by push provider
	 */
	public void registerDeviceToken( String deviceToken ) {
		// Registration does not test regID, because its own success is what sets regID.
		if( BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() && BDArenaConnectorCore.getInstance().getAccessToken() != null ) {
			BDParams finalParams = new BDParams();
			BDParams params = new BDParams();
			params.put( "auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid() );
			params.put( "device_token", deviceToken );					// Set device token
			params.put( "udid", BDUtils.getUniqueDeviceIdentifier() );	// Set device identifier (UDID)
			// System name, version and model are each encoded with BDBase64 here, and the whole
			// payload is encoded again in createEntity; device_token and udid go in as plain
			// strings.
			params.put( "device_system_name", BDBase64.encodeBytes( "Android".getBytes() ) );
			// The int version becomes decimal text before encoding, for example 21 becomes "21",
			// whose bytes are then encoded.
			params.put( "device_system_version", BDBase64.encodeBytes( Integer.valueOf( BDUtils.getAndroidVersion() ).toString().getBytes() ) );
			params.put( "device_model", BDBase64.encodeBytes( BDUtils.getDeviceModel().getBytes() ) );
			params.put( "app_key", BDArenaConnectorCore.getInstance().getAppKey() );
			params.put( "app_version", BDUtils.getAppVersion( context ) );
			params.put( "app_identifier", BDUtils.getAppPackageName( context ) );
			params.put( "sdk_version", "5.0.3" );
			params.put( "app_environment", "PRODUCTION" );
			// The badge number is always sent as the string "0" during registration.
			params.put( "current_icon_badge_number", "0" );
			finalParams.put( "method", "register_push_device_token" );
			finalParams.put( "params", params );
			// The token stays in the payload, where the worker reads it back both for failure
			// events and to set regID on success.
			new PerformRegisterDeviceTokenInBackground( finalParams );
		} else {
			// The failure event gets the token exactly as passed in, including null.
			BDArenaError error = new BDArenaError( "ArenaErrorDomain", 504 );
			error.addParam( "description", "Authentication required" );
			listener.arenaPushRegisterDeviceTokenDidFail( this, deviceToken, error );
		}
	}

	/**
	 * Sends push notification based on fields specified in BDArenaPushData, on a particular push channel<br>
	 * The related event {@link BDArenaPushListener.arenaPushSendPushToChannelDidFail} will return with failure<br>
	 * code {@code 900} when push notification module is not enabled, or with the failure code {@code 901} when<br>
	 * the {@code BDArenaPushData} instance is nil, or with the failure code {@code 902} when badge value is<br>
	 * negative/invalid (valid values are -1,-2, and 0 or above), or with the failure code {@code 903} when neither<br>
	 * {@code body} nor {@code locKey} is defined, or with the failure code {@code 906} when custom parameters contain forbidden data type.
	 * @param pushData An instance of {@link BDArenaPushData} with all fields populated
	 * @param channelName The push channel name
	 */
	public void sendPushToChannel( BDArenaPushData pushData, String channelName ) {
		// Checks run in a fixed order: authentication (504), regID (900), null pushData (901),
		// badge (902), missing text (903), custom parameters (906); the first failing check is
		// reported and nothing is sent.
		if( BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() && BDArenaConnectorCore.getInstance().getAccessToken() != null ) {
			if( regID == null ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 900 );
				error.addParam( "description", "Push notification module not enabled" );
				// pushData may still be null here, so the identifier is taken only when it exists.
				listener.arenaPushSendPushToChannelDidFail( this, pushData == null ? null : pushData.getIdentifier(), channelName, error );
				return;
			}
			if( pushData == null ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 901 );
				error.addParam( "description", "Push data cannot be nil" );
				listener.arenaPushSendPushToChannelDidFail( this, null, channelName, error );
				return;
			}
			// Values -2, -1 and anything from 0 up pass; -3 or lower is rejected with 902.
			if( pushData.getBadge() < -2 ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 902 );
				error.addParam( "description", "Invalid badge value" );
				listener.arenaPushSendPushToChannelDidFail( this, pushData.getIdentifier(), channelName, error );
				return;
			}
			// Either text field is enough; with only locKey set, "body" is still put below with a
			// null value.
			if( pushData.getBody() == null && pushData.getLocKey() == null ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 903 );
				error.addParam( "description", "No message found. Use 'body' or 'locKey' to set the text of the message" );
				listener.arenaPushSendPushToChannelDidFail( this, pushData.getIdentifier(), channelName, error );
				return;
			}
			String customParams;
			try {
				// Null custom parameters give the empty string, which later leaves
				// custom_parameters out; serialising here, before the payload is built, turns a
				// JSONException into 906 instead of letting it reach the worker.
				customParams = pushData.getCustomParams() == null ? "" : pushData.getCustomParams().getJSONObject().toString();
			} catch ( JSONException e ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 906 );
				error.addParam( "description", "Custom parameters must contain only values of type string, number, or array of strings and numbers" );
				listener.arenaPushSendPushToChannelDidFail( this, pushData.getIdentifier(), channelName, error );
				return;
			}
			BDParams finalParams = new BDParams();
			BDParams params = new BDParams();
			params.put( "identifier", pushData.getIdentifier() );
			params.put( "auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid() );
			params.put( "channel_name", channelName );
			params.put( "accessToken", BDArenaConnectorCore.getInstance().getAccessToken() );	// Set access token
			params.put( "app_key", BDArenaConnectorCore.getInstance().getAppKey() );
			params.put( "app_identifier", BDUtils.getAppPackageName( context ) );
			params.put( "app_environment", "PRODUCTION" );
			// The boolean is sent as an int, for example true becomes 1.
			params.put( "content_available", pushData.isContentAvailable() ? 1 : 0 );
			// The badge goes out as its int value, including the -1 and -2 accepted above.
			params.put( "badge", pushData.getBadge() );
			params.put( "body", pushData.getBody() );
			// Optional fields are added only when non-null, so an unset field is absent from the
			// payload.
			if( pushData.getLocArgs() != null ) params.put( "loc_args", pushData.getLocArgs() );
			if( pushData.getSound() != null ) params.put( "sound", pushData.getSound() );
			if( pushData.getActionLocKey() != null ) params.put( "action_loc_key", pushData.getActionLocKey() );
			if( pushData.getLocKey() != null ) params.put( "loc_key", pushData.getLocKey() );
			if( pushData.getLaunchImage() != null ) params.put( "launch_image", pushData.getLaunchImage() );
			// custom_parameters travels as a JSON string nested in the payload, not as a nested
			// object.
			if( !customParams.isEmpty() ) params.put( "custom_parameters", customParams );
			finalParams.put( "method", "send_push_to_channel" );
			finalParams.put( "params", params );
			// The shared send worker picks the channel or player events by the "method" entry.
			new PerformSendPushInBackground( finalParams );
		} else {
			BDArenaError error = new BDArenaError( "ArenaErrorDomain", 504 );
			error.addParam( "description", "Authentication required" );
			listener.arenaPushSendPushToChannelDidFail( this, pushData == null ? null : pushData.getIdentifier(), channelName, error );
		}
	}

	/**
	 * Sends push notification based on fields specified in BDArenaPushData, to a particular player<br>
	 * The related event {@link BDArenaPushListener.arenaPushSendPushToPlayerDidFail} will return with failure<br>
	 * code {@code 900} when push notification module is not enabled, or with the failure code {@code 901} when<br>
	 * the {@code BDArenaPushData} instance is nil, or with the failure code {@code 902} when badge value is<br>
	 * negative/invalid (valid values are -1,-2, and 0 or above), or with the failure code {@code 903} when neither<br>
	 * {@code body} nor {@code locKey} is defined, or with the failure code {@code 906} when custom parameters contain forbidden data type.
	 * @param pushData An instance of {@link BDArenaPushData} with all fields populated
	 * @param toAuid The AUID of recipient player receiving the push notification
	 */
	public void sendPushToPlayer( BDArenaPushData pushData, int toAuid ) {
		// Same checks, codes and order as sendPushToChannel, with toAuid in place of the channel
		// name in each failure event.
		if( BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() && BDArenaConnectorCore.getInstance().getAccessToken() != null ) {
			if( regID == null ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 900 );
				error.addParam( "description", "Push notification module not enabled" );
				listener.arenaPushSendPushToPlayerDidFail( this, pushData == null ? null : pushData.getIdentifier(), toAuid, error );
				return;
			}
			if( pushData == null ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 901 );
				error.addParam( "description", "Push data cannot be nil" );
				listener.arenaPushSendPushToPlayerDidFail( this, null, toAuid, error );
				return;
			}
			if( pushData.getBadge() < -2 ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 902 );
				error.addParam( "description", "Invalid badge value" );
				listener.arenaPushSendPushToPlayerDidFail( this, pushData.getIdentifier(), toAuid, error );
				return;
			}
			if( pushData.getBody() == null && pushData.getLocKey() == null ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 903 );
				error.addParam( "description", "No message found. Use 'body' or 'locKey' to set the text of the message" );
				listener.arenaPushSendPushToPlayerDidFail( this, pushData.getIdentifier(), toAuid, error );
				return;
			}
			String customParams;
			try {
				customParams = pushData.getCustomParams() == null ? "" : pushData.getCustomParams().getJSONObject().toString();
			} catch ( JSONException e ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 906 );
				error.addParam( "description", "Custom parameters must contain only values of type string, number, or array of strings and numbers" );
				listener.arenaPushSendPushToPlayerDidFail( this, pushData.getIdentifier(), toAuid, error );
				return;
			}
			BDParams finalParams = new BDParams();
			BDParams params = new BDParams();
			params.put( "identifier", pushData.getIdentifier() );
			params.put( "auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid() );
			// The send worker reads destination_auid back with an (Integer) cast, so it must stay
			// an Integer here.
			params.put( "destination_auid", toAuid );
			params.put( "accessToken", BDArenaConnectorCore.getInstance().getAccessToken() );
			params.put( "app_key", BDArenaConnectorCore.getInstance().getAppKey() );
			params.put( "app_identifier", BDUtils.getAppPackageName( context ) );
			params.put( "app_environment", "PRODUCTION" );
			params.put( "content_available", pushData.isContentAvailable() ? 1 : 0 );
			params.put( "badge", pushData.getBadge() );
			params.put( "body", pushData.getBody() );
			if( pushData.getLocArgs() != null ) params.put( "loc_args", pushData.getLocArgs() );
			if( pushData.getSound() != null ) params.put( "sound", pushData.getSound() );
			if( pushData.getActionLocKey() != null ) params.put( "action_loc_key", pushData.getActionLocKey() );
			if( pushData.getLocKey() != null ) params.put( "loc_key", pushData.getLocKey() );
			if( pushData.getLaunchImage() != null ) params.put( "launch_image", pushData.getLaunchImage() );
			if( !customParams.isEmpty() ) params.put( "custom_parameters", customParams );
			finalParams.put( "method", "send_push_to_player" );
			finalParams.put( "params", params );
			// Shares the worker with sendPushToChannel; the method "send_push_to_player" routes
			// its outcome to the player events.
			new PerformSendPushInBackground( finalParams );
		} else {
			BDArenaError error = new BDArenaError( "ArenaErrorDomain", 504 );
			error.addParam( "description", "Authentication required" );
			listener.arenaPushSendPushToPlayerDidFail( this, pushData == null ? null : pushData.getIdentifier(), toAuid, error );
		}
	}

	/**
	 * Sets the GCM sender ID.
	 * @param gcmSenderID The GCM sender ID to set
	 */
	protected void setGCMSenderID( String gcmSenderID )
	{
		// Stored only; getGCMSenderID reads it back.
		this.gcmSenderID = gcmSenderID;
	}

	/**
	 * Subscribes to push channel<br>
	 * The related event {@link BDArenaPushListener.arenaPushSubscriptionToChannelDidFail} will return with failure<br>
	 * code {@code 900} when push notification module is not enabled.
	 * @param channelName The name of the push channel
	 */
	public void subscribeToChannel( String channelName ) {
		// Authentication is tested before regID, as in the other calls, so 504 wins over 900.
		if( BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() && BDArenaConnectorCore.getInstance().getAccessToken() != null ) {
			if( regID == null ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 900 );
				error.addParam( "description", "Push notification module not enabled" );
				listener.arenaPushSubscriptionToChannelDidFail( this, channelName, error );
				return;
			}
			BDParams finalParams = new BDParams();
			BDParams params = new BDParams();
			params.put( "auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid() );
			// The worker reads channel_name back from the payload to name the channel in every
			// event.
			params.put( "channel_name", channelName );
			params.put( "accessToken", BDArenaConnectorCore.getInstance().getAccessToken() );
			params.put( "app_key", BDArenaConnectorCore.getInstance().getAppKey() );
			params.put( "app_identifier", BDUtils.getAppPackageName( context ) );
			params.put( "app_environment", "PRODUCTION" );
			finalParams.put( "method", "subscribe_to_push_channel" );
			finalParams.put( "params", params );
			new PerformSubscribeToChannelInBackground( finalParams );
		} else {
			BDArenaError error = new BDArenaError( "ArenaErrorDomain", 504 );
			error.addParam( "description", "Authentication required" );
			listener.arenaPushSubscriptionToChannelDidFail( this, channelName, error );
		}
	}

	/**
	 * Unsubscribes from push channel<br>
	 * The related event {@link BDArenaPushListener.arenaPushUnsubscriptionFromChannelDidFail} will return with failure<br>
	 * code {@code 900} when push notification module is not enabled.
	 * @param channelName The name of the push channel
	 */
	public void unsubscribeFromChannel( String channelName ) {
		// Same checks and payload as subscribeToChannel except for the method name; its success
		// event instead reports whether the player was found in the channel.
		if( BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() && BDArenaConnectorCore.getInstance().getAccessToken() != null ) {
			if( regID == null ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 900 );
				error.addParam( "description", "Push notification module not enabled" );
				listener.arenaPushUnsubscriptionFromChannelDidFail( this, channelName, error );
				return;
			}
			BDParams finalParams = new BDParams();
			BDParams params = new BDParams();
			params.put( "auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid() );
			params.put( "channel_name", channelName );
			params.put( "accessToken", BDArenaConnectorCore.getInstance().getAccessToken() );
			params.put( "app_key", BDArenaConnectorCore.getInstance().getAppKey() );
			params.put( "app_identifier", BDUtils.getAppPackageName( context ) );
			params.put( "app_environment", "PRODUCTION" );
			finalParams.put( "method", "unsubscribe_from_push_channel" );
			finalParams.put( "params", params );
			new PerformUnsubscribeToChannelInBackground( finalParams );
		} else {
			BDArenaError error = new BDArenaError( "ArenaErrorDomain", 504 );
			error.addParam( "description", "Authentication required" );
			listener.arenaPushUnsubscriptionFromChannelDidFail( this, channelName, error );
		}
	}

	/**
	 * Background thread performing the subscribe_to_push_channel request
	 */
	private class PerformSubscribeToChannelInBackground extends Thread {
		/**
		 * Method name and payload; read by run on the worker thread.
		 */
		private BDParams params;
		
		public PerformSubscribeToChannelInBackground( BDParams params ) {
			this.params = params;
			// start is called from the constructor, so run may begin before the creating call
			// returns; params is assigned first so run sees it.
			this.start();
		}
		
		public void run() {
			// Read before the try block so every failure path below can name the channel.
			String channelName = (String) ((BDParams) params.get( "params" )).get( "channel_name" );			
			try {
				final StringEntity entity = createEntity( (BDParams) params.get( "params" ) );
				final DefaultHttpClient httpClient = new DefaultHttpClient();
				// The URL is the configured REST base plus the method and ".php", for example the
				// base followed by "subscribe_to_push_channel.php".
				HttpPost httpPost = new HttpPost( BDArenaSettings.getArenaRestApiURL() + (String) params.get( "method" ) + ".php" );
				httpPost.setEntity( entity );
				// FirebasePerfHttpClient.execute runs the request through httpClient while
				// recording it for Firebase Performance Monitoring.
				HttpResponse response = FirebasePerfHttpClient.execute(httpClient, httpPost);
				HttpEntity httpEntity = response.getEntity();
				// A reply with no body is reported as 500 Internal Error.
				if( httpEntity == null ) {
					BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
					error.addParam( "description", "Internal Error" );
					listener.arenaPushSubscriptionToChannelDidFail( BDArenaPush.this, channelName, error );
					return;
				}
				// stream2String consumes this stream and closes it.
				InputStream is = httpEntity.getContent();
				String result = stream2String( is );
				// The body is decoded with BDBase64 and the bytes read in the platform default
				// charset before JSON parsing.
				String stringResponse = new String( BDBase64.decode( result ) );
				JSONObject jsonObject = null;
				try {
					// Unparseable text gives 500 with the description "JSONException", which tells
					// it apart from the "Internal Error" cases.
					jsonObject = new JSONObject( stringResponse );
				} catch ( JSONException e ) {
					BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
					error.addParam( "description", "JSONException" );
					listener.arenaPushSubscriptionToChannelDidFail( BDArenaPush.this, channelName, error );
					return;
				}
				try {
					int errorCode = jsonObject.getInt( "error_code" );
					// already_subscribed is read before error_code is tested, so a reply lacking
					// it falls to the catch below and is reported as 500 even when error_code is
					// non-zero.
					boolean alreadySubscribed = jsonObject.getBoolean( "already_subscribed" ); 
					// Only error_code 0 is success; any other value, for example 17, becomes a
					// BDArenaError with code 17 and the server's error_description.
					if( errorCode == 0 ) {
						listener.arenaPushSubscriptionToChannelDidSucceed( BDArenaPush.this, channelName, alreadySubscribed );
					} else {
						// getString throws when error_description is absent, which also ends in
						// the 500 catch.
						String errorDescription = jsonObject.getString( "error_description" );
						BDArenaError error = new BDArenaError( "ArenaErrorDomain", errorCode );
						error.addParam( "description", errorDescription );
						listener.arenaPushSubscriptionToChannelDidFail( BDArenaPush.this, channelName, error );
					}
				} catch ( JSONException e ) {
					BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
					error.addParam( "description", "Internal Error" );
					listener.arenaPushSubscriptionToChannelDidFail( BDArenaPush.this, channelName, error );
				}
			} catch ( UnsupportedEncodingException e ) {
				// ClientProtocolException and UnsupportedEncodingException both extend
				// IOException, so their catch blocks must stay ahead of the IOException one or the
				// code will not compile; each of them reports 500.
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
				error.addParam( "description", "Internal Error" );
				listener.arenaPushSubscriptionToChannelDidFail( BDArenaPush.this, channelName, error );
			} catch ( ClientProtocolException e ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
				error.addParam( "description", "Internal Error" );
				listener.arenaPushSubscriptionToChannelDidFail( BDArenaPush.this, channelName, error );
			} catch ( IOException e ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
				error.addParam( "description", "Internal Error" );
				listener.arenaPushSubscriptionToChannelDidFail( BDArenaPush.this, channelName, error );
			} catch ( JSONException e ) {
				// A JSONException reaching this catch can only come from createEntity serialising
				// the payload, since the reply parsing has its own catches.
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
				error.addParam( "description", "Internal Error" );
				listener.arenaPushSubscriptionToChannelDidFail( BDArenaPush.this, channelName, error );
			}
		}
	}

	/**
	 * Background thread performing the unsubscribe_from_push_channel request
	 */
	private class PerformUnsubscribeToChannelInBackground extends Thread {
		/**
		 * Same request flow as the subscribe worker; it differs only in the reply flag it reads
		 * and the events it calls.
		 */
		private BDParams params;

		public PerformUnsubscribeToChannelInBackground( BDParams params ) {
			this.params = params;
			this.start();
		}

		public void run() {
			String channelName = (String) ((BDParams) params.get( "params" )).get( "channel_name" );		
			try {
				final StringEntity entity = createEntity( (BDParams) params.get( "params" ) );
				final DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost( BDArenaSettings.getArenaRestApiURL() + (String) params.get( "method" ) + ".php" );
				httpPost.setEntity( entity );
				HttpResponse response = FirebasePerfHttpClient.execute(httpClient, httpPost);
				HttpEntity httpEntity = response.getEntity();
				if( httpEntity == null ) {
					BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
					error.addParam( "description", "Internal Error" );
					listener.arenaPushUnsubscriptionFromChannelDidFail( BDArenaPush.this, channelName, error );
					return;
				}
				InputStream is = httpEntity.getContent();
				String result = stream2String( is );
				String stringResponse = new String( BDBase64.decode( result ) );
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject( stringResponse );
				} catch ( JSONException e ) {
					BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
					error.addParam( "description", "JSONException" );
					listener.arenaPushUnsubscriptionFromChannelDidFail( BDArenaPush.this, channelName, error );
					return;
				}
				try {
					int errorCode = jsonObject.getInt( "error_code" );
					// auid_found_in_channel is read before error_code is tested, so a reply
					// lacking it is reported as 500 whatever its error_code.
					boolean foundInChannel = jsonObject.getBoolean( "auid_found_in_channel" ); 
					if( errorCode == 0 ) {
						listener.arenaPushUnsubscriptionFromChannelDidSucceed( BDArenaPush.this, channelName, foundInChannel );
					} else {
						String errorDescription = jsonObject.getString( "error_description" );
						BDArenaError error = new BDArenaError( "ArenaErrorDomain", errorCode );
						error.addParam( "description", errorDescription );
						listener.arenaPushUnsubscriptionFromChannelDidFail( BDArenaPush.this, channelName, error );
					}
				} catch ( JSONException e ) {
					BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
					error.addParam( "description", "Internal Error" );
					listener.arenaPushUnsubscriptionFromChannelDidFail( BDArenaPush.this, channelName, error );
				}
			} catch ( UnsupportedEncodingException e ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
				error.addParam( "description", "Internal Error" );
				listener.arenaPushUnsubscriptionFromChannelDidFail( BDArenaPush.this, channelName, error );
			} catch ( ClientProtocolException e ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
				error.addParam( "description", "Internal Error" );
				listener.arenaPushUnsubscriptionFromChannelDidFail( BDArenaPush.this, channelName, error );
			} catch ( IOException e ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
				error.addParam( "description", "Internal Error" );
				listener.arenaPushUnsubscriptionFromChannelDidFail( BDArenaPush.this, channelName, error );
			} catch ( JSONException e ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
				error.addParam( "description", "Internal Error" );
				listener.arenaPushUnsubscriptionFromChannelDidFail( BDArenaPush.this, channelName, error );
			}
		}
	}

	/**
	 * Background thread performing the get_push_subscriptions request
	 */
	private class PerformGetSubscriptionsInBackground extends Thread {
		/**
		 * No per-request value is reported back, so its failure events carry only the error.
		 */
		private BDParams params;

		public PerformGetSubscriptionsInBackground( BDParams params ) {
			this.params = params;
			this.start();
		}

		public void run() {
			try {
				// Nothing is read from the payload before the try, since the events need no
				// channel or token.
				final StringEntity entity = createEntity( (BDParams) params.get( "params" ) );
				final DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost( BDArenaSettings.getArenaRestApiURL() + (String) params.get( "method" ) + ".php" );
				httpPost.setEntity( entity );
				HttpResponse response = FirebasePerfHttpClient.execute(httpClient, httpPost);
				HttpEntity httpEntity = response.getEntity();
				if( httpEntity == null ) {
					BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
					error.addParam( "description", "Internal Error" );
					listener.arenaPushGetSubcriptionsDidFail( BDArenaPush.this, error );
					return;
				}
				InputStream is = httpEntity.getContent();
				String response2 = stream2String( is );
				String stringResponse = new String( BDBase64.decode( response2 ) );
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject( stringResponse );
				} catch ( JSONException e ) {
					BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
					error.addParam( "description", "JSONException" );
					listener.arenaPushGetSubcriptionsDidFail( BDArenaPush.this, error );
					return;
				}
				try {
					int errorCode = jsonObject.getInt( "error_code" );
					// channels is required even when error_code is non-zero, so a failure reply
					// without it is reported as 500 rather than with the server's code.
					JSONArray channels = jsonObject.getJSONArray( "channels" );
					ArrayList<String> list = new ArrayList<String>();
					// Entries are read as strings in server order; an empty array gives an empty
					// list to the success event.
					for( int i = 0; i < channels.length(); i++ ) {
						list.add( channels.getString( i ) );
					}
					if( errorCode == 0 ) {
						listener.arenaPushGetSubcriptionsDidSucceed( BDArenaPush.this, list );
					} else {
						String errorDescription = jsonObject.getString( "error_description" );
						BDArenaError error = new BDArenaError( "ArenaErrorDomain", errorCode );
						error.addParam( "description", errorDescription );
						listener.arenaPushGetSubcriptionsDidFail( BDArenaPush.this, error );
					}
				} catch ( JSONException e ) {
					BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
					error.addParam( "description", "Internal Error" );
					listener.arenaPushGetSubcriptionsDidFail( BDArenaPush.this, error );
				}
			} catch ( UnsupportedEncodingException e ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
				error.addParam( "description", "Internal Error" );
				listener.arenaPushGetSubcriptionsDidFail( BDArenaPush.this, error );
			} catch ( ClientProtocolException e ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
				error.addParam( "description", "Internal Error" );
				listener.arenaPushGetSubcriptionsDidFail( BDArenaPush.this, error );
			} catch ( IOException e ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
				error.addParam( "description", "Internal Error" );
				listener.arenaPushGetSubcriptionsDidFail( BDArenaPush.this, error );
			} catch ( JSONException e ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
				error.addParam( "description", "Internal Error" );
				listener.arenaPushGetSubcriptionsDidFail( BDArenaPush.this, error );
			}
		}
	}

	/**
	 * Background thread performing the register_push_device_token request
	 */
	private class PerformRegisterDeviceTokenInBackground extends Thread {
		private BDParams params;

		public PerformRegisterDeviceTokenInBackground( BDParams params ) {
			this.params = params;
			this.start();
		}

		public void run() {
			// This is the token passed to registerDeviceToken, so every failure event echoes the
			// caller's value.
			String token = (String) ((BDParams) params.get( "params" )).get( "device_token" );
			try {
				final StringEntity entity = createEntity( (BDParams) params.get( "params" ) );
				final DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost( BDArenaSettings.getArenaRestApiURL() + (String) params.get( "method" ) + ".php" );
				httpPost.setEntity( entity );
				HttpResponse response = FirebasePerfHttpClient.execute(httpClient, httpPost);
				HttpEntity httpEntity = response.getEntity();
				if( httpEntity == null ) {
					BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
					error.addParam( "description", "Internal Error" );
					listener.arenaPushRegisterDeviceTokenDidFail( BDArenaPush.this, token, error );
					return;
				}
				InputStream is = httpEntity.getContent();
				String response2 = stream2String( is );
				String stringResponse = new String( BDBase64.decode( response2 ) );
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject( stringResponse );
				} catch ( JSONException e ) {
					BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
					error.addParam( "description", "JSONException" );
					listener.arenaPushRegisterDeviceTokenDidFail( BDArenaPush.this, token, error );
					return;
				}
				try {
					// regID and the success callback depend only on error_code being 0. Other
					// codes leave regID as it was and are reported as failures.
					int errorCode = jsonObject.getInt( "error_code" );
					if( errorCode == 0 ) {
						// The stored value is the token that was sent, read back from the payload,
						// not a value taken from the reply.
						regID = (String) ((BDParams) params.get( "params" )).get( "device_token" );
						listener.arenaPushRegisterDeviceDidSucceed( BDArenaPush.this, regID );
					} else {
						BDArenaError error = new BDArenaError( "ArenaErrorDomain", errorCode );
						// A missing error_description falls back to "Undefined Error" here, where
						// the other workers would report 500.
						error.addParam( "description", jsonObject.optString( "error_description", "Undefined Error" ) );
						listener.arenaPushRegisterDeviceTokenDidFail( BDArenaPush.this, token, error );
					}
				} catch ( JSONException e ) {
					BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
					error.addParam( "description", "Internal Error" );
					listener.arenaPushRegisterDeviceTokenDidFail( BDArenaPush.this, token, error );
				}
			} catch ( UnsupportedEncodingException e ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
				error.addParam( "description", "Internal Error" );
				listener.arenaPushRegisterDeviceTokenDidFail( BDArenaPush.this, token, error );
			} catch ( ClientProtocolException e ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
				error.addParam( "description", "Internal Error" );
				listener.arenaPushRegisterDeviceTokenDidFail( BDArenaPush.this, token, error );
			} catch ( IOException e ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
				error.addParam( "description", "Internal Error" );
				listener.arenaPushRegisterDeviceTokenDidFail( BDArenaPush.this, token, error );
			} catch ( JSONException e ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
				error.addParam( "description", "Internal Error" );
				listener.arenaPushRegisterDeviceTokenDidFail( BDArenaPush.this, token, error );
			}
		}		
	}

	/**
	 * Background thread performing the send push requests; each outcome reaches the listener's
	 * channel or player event, by the request's method
	 */
	private class PerformSendPushInBackground extends Thread {
		/**
		 * Shared by both send methods; each request gets its own thread and its own payload.
		 */
		private BDParams params;
		
		public PerformSendPushInBackground( BDParams params ) {
			this.params = params;
			this.start();
		}

		/**
		 * Any method other than "send_push_to_channel" is treated as a player push.
		 */
		private void succeed() {
			BDParams p = (BDParams) params.get( "params" );
			if( "send_push_to_channel".equals( params.get( "method" ) ) ) {
				listener.arenaPushSendPushToChannelDidSucceed( BDArenaPush.this, (String) p.get( "identifier" ), (String) p.get( "channel_name" ) );
			} else {
				// The identifier comes from the payload and may be null if pushData had none.
				listener.arenaPushSendPushToPlayerDidSucceed( BDArenaPush.this, (String) p.get( "identifier" ), (Integer) p.get( "destination_auid" ) );
			}
		}

		/**
		 * Every failure path below goes through here, so each reaches the same channel or player
		 * event with the payload's identifier.
		 */
		private void fail( BDArenaError error ) {
			BDParams p = (BDParams) params.get( "params" );
			if( "send_push_to_channel".equals( params.get( "method" ) ) ) {
				listener.arenaPushSendPushToChannelDidFail( BDArenaPush.this, (String) p.get( "identifier" ), (String) p.get( "channel_name" ), error );
			} else {
				listener.arenaPushSendPushToPlayerDidFail( BDArenaPush.this, (String) p.get( "identifier" ), (Integer) p.get( "destination_auid" ), error );
			}
		}
		
		public void run() {			
			try {
				final StringEntity entity = createEntity( (BDParams) params.get( "params" ) );
				final DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost( BDArenaSettings.getArenaRestApiURL() + (String) params.get( "method" ) + ".php" );
				httpPost.setEntity( entity );
				HttpResponse response = FirebasePerfHttpClient.execute(httpClient, httpPost);
				HttpEntity httpEntity = response.getEntity();
				if( httpEntity == null ) {
					BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
					error.addParam( "description", "Internal Error" );
					fail( error );
					return;
				}
				InputStream is = httpEntity.getContent();
				String response2 = stream2String( is );
				String stringResponse = new String( BDBase64.decode( response2 ) );
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject( stringResponse );
				} catch ( JSONException e ) {
					BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
					error.addParam( "description", "JSONException" );
					fail( error );
					return;
				}
				try {
					int errorCode = jsonObject.getInt( "error_code" );
					if( errorCode == 0 ) {
						// Success needs only error_code 0; no other reply field is read.
						succeed();
					} else {
						BDArenaError error = new BDArenaError( "ArenaErrorDomain", errorCode );
						// A missing error_description throws JSONException and is reported as 500
						// by the catch below.
						error.addParam( "description", jsonObject.getString( "error_description" ) );
						fail( error );
					}
				} catch ( JSONException e ) {
					BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
					error.addParam( "description", "Internal Error" );
					fail( error );
				}
			} catch ( UnsupportedEncodingException e ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
				error.addParam( "description", "Internal Error" );
				fail( error );
			} catch ( ClientProtocolException e ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
				error.addParam( "description", "Internal Error" );
				fail( error );
			} catch ( IOException e ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
				error.addParam( "description", "Internal Error" );
				fail( error );
			} catch ( JSONException e ) {
				BDArenaError error = new BDArenaError( "ArenaErrorDomain", 500 );
				error.addParam( "description", "Internal Error" );
				fail( error );
			}
		}
	}
}

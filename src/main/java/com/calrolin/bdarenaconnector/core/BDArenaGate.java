/*
 * Authenticates the device's player against an arena gate server over a plain socket, and runs the
 * account operations (login, register, update, logout, delete, password reset, player lookups) as
 * base64-encoded JSON POSTs to a REST endpoint. Authentication starts when authWithUDID starts an
 * AuthWithUDID thread, which builds the device parameters and calls performAuthInBackground; that
 * method uses the connectToGate handshake and, when the gate is unreachable or reports an error,
 * falls back to the player record saved on the device. Every outcome is reported through the
 * BDArenaGateListener, and failed or offline attempts schedule another attempt after ten seconds
 * through a timer on the main looper. The account methods first check the
 * isLocalPlayerAuthenticated and isLocalPlayerRegistered flags, then send the auid and access
 * token kept from the last successful response. A successful response rewrites the saved player
 * record and reloads it into localPlayerData.
 */
package com.calrolin.bdarenaconnector.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDArenaFrequencyCapManager;
import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDHashing;
import com.calrolin.bdarenaconnector.utils.BDLogger;
import com.calrolin.bdarenaconnector.utils.BDParams;
import com.calrolin.bdarenaconnector.utils.BDUtils;
import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the session identity (_auid, _accessToken, _nickname, _registered) and the
 * status flags that every operation reads. The auth worker thread writes them, and the account
 * methods copy them into later requests, so an account call made before any successful
 * authentication sends whatever defaults those fields still hold.
 */
public class BDArenaGate {

	/**
	 * Worker thread for one authentication attempt. authWithUDID creates a new instance for every
	 * attempt, including each timer-driven retry, because a Thread object can be started only
	 * once.
	 */
	private class AuthWithUDID extends Thread {

		/**
		 * Used for the app version and package name, and passed on to performAuthInBackground for
		 * reading and writing the saved player record.
		 */
		private Context context;

		public AuthWithUDID(Context context) {
			super();
			this.context = context;
		}

		@Override
		public void run() {
			Log.d(TAG, "AuthWithUDID is running");
			// Stays true for the whole attempt; the finally block clears it on every exit path,
			// including a silent exception.
			isAuthLoopAlreadyInProgress = true;
			// A new attempt clears the value that isRetry reports.
			retrying = false;

			String environment = BDArenaSettings.isRunInSandbox() ? "sandbox"
					: "live";
			try {
				// The outer map carries the method name, and the nested map under "params" carries
				// the payload; connectToGate serialises the outer map as JSON.
				BDParams params = new BDParams();
				params.put("method", "auth_player");
				BDParams _params = new BDParams();
				// The device and advertising identifiers are sent as they are, while the OS name,
				// version and model below are base64-encoded.
				_params.put("udid", BDUtils.getUniqueDeviceIdentifier());
				_params.put("advertising_id", BDUtils.getAdvertisingIdentifier());
				_params.put(
						"device_system_name",
						BDBase64.encodeBytes("Android".getBytes()));
				// The version goes through Integer.valueOf and toString, so an API level of 30 is
				// sent as the base64 of the text "30".
				_params.put(
						"device_system_version",
						BDBase64.encodeBytes(Integer.valueOf(
								BDUtils.getAndroidVersion()).toString()
								.getBytes()));
				_params.put("device_model", BDBase64.encodeBytes(BDUtils
						.getDeviceModel().getBytes()));
				_params.put("app_key", BDArenaConnectorCore.getInstance()
						.getAppKey());
				_params.put("environment", environment);
				_params.put("app_version",
						BDUtils.getAppVersion(this.context));
				_params.put("app_identifier",
						BDUtils.getAppPackageName(this.context));
				// The same SDK version string appears in the connection log line in
				// performAuthInBackground, so both must change together.
				_params.put("sdk_version", "5.0.3");
				params.put("params", _params);
				// Blocks this worker thread for the whole socket exchange and for any offline
				// fallback and listener callbacks that follow.
				performAuthInBackground(this.context, params);
			} catch (Exception e) {
				// Any exception ends the attempt without a listener callback and without
				// scheduling a retry.
				return;
			} finally {
				isAuthLoopAlreadyInProgress = false;
			}
		}

	}

	/**
	 * Holder for one gate outcome: the action code, the player data, whether the player was
	 * already met, and whether the result came from offline mode or asks for a retry.
	 */
	protected class GateConnectorResponse {
		private int action;
		private BDArenaPlayerData localPlayerData;
		private boolean alreadyMet;
		private boolean isOffline;
		private boolean retry;

		/**
		 * A new response starts as offline and not retrying until a setter says otherwise.
		 */
		public GateConnectorResponse() {
			this.isOffline = true;
			this.retry = false;
		}

		public int getAction() {
			return action;
		}

		public BDArenaPlayerData getLocalPlayerData() {
			return localPlayerData;
		}

		public boolean isAlreadyMet() {
			return alreadyMet;
		}

		public boolean isOffline() {
			return isOffline;
		}

		public boolean isRetry() {
			return retry;
		}

		public void setAction(int action) {
			this.action = action;
		}

		public void setAlreadyMet(boolean alreadyMet) {
			this.alreadyMet = alreadyMet;
		}

		public void setLocalPlayerData(BDArenaPlayerData localPlayerData) {
			this.localPlayerData = localPlayerData;
		}

		public void setOffline(boolean isOffline) {
			this.isOffline = isOffline;
		}

		public void setRetry(boolean retry) {
			this.retry = retry;
		}

	}

	private static final String TAG = "GateConnector";

	/**
	 * Delay in milliseconds before an automatic re-authentication; both retry timers use it as
	 * their total countdown, with ticks every 500 ms.
	 */
	final static long AutoAuthRetryDelayAfterFailure = 10000;

	/**
	 * Reports the retrying flag; AuthWithUDID.run resets it to false at the start of every
	 * attempt.
	 */
	public boolean isRetry() {
		return retrying;
	}

	public void setRetry(boolean retry) {
		this.retrying = retry;
	}

	/**
	 * Bound to the main looper in the constructor, so the retry CountDownTimers are created on a
	 * thread that has a Looper even when the failure happens on a worker thread.
	 */
	private Handler handler;
	/**
	 * Gates only the failure retries; performStartTimerForRetryingAuthAfterOffline does not read
	 * it, so offline sessions always schedule another attempt.
	 */
	private boolean forceAutoretryIfAuthFails;

	/**
	 * Replaced on every connection attempt in connectToGate, including each redirect; sender and
	 * closeConnection always act on the latest socket and streams.
	 */
	private Socket socket;
	private BufferedReader in;
	private BufferedWriter out;
	private boolean isAuthLoopAlreadyInProgress;
	/**
	 * Terminator written after each JSON request sent to the gate.
	 */
	private final String lineSeparator = "\r";

	private boolean retrying = false;
	private boolean isLocalPlayerAuthenticated;
	private boolean isLocalPlayerAuthenticatedInOffline;
	private boolean isLocalPlayerRegistered;
	/**
	 * Session identity from the last successful auth, login, registration or update. Logout and
	 * account deletion reset it to null and -1.
	 */
	private String _nickname;
	private String _accessToken;
	private int _auid;
	private int _registered;

	/**
	 * Always assigned from BDArenaPlayerData.loadData, so it mirrors the persisted record and is
	 * null when nothing has been saved yet.
	 */
	private BDArenaPlayerData localPlayerData;

	private BDArenaGateListener listener;

	/**
	 * The context is needed only to reach the main looper for the handler; all status flags start
	 * false and the session fields start at their defaults.
	 */
	protected BDArenaGate(Context context, BDArenaGateListener listener) {
		super();
		this.listener = listener;
		this.isLocalPlayerAuthenticated = false;
		this.isLocalPlayerRegistered = false;
		this.isAuthLoopAlreadyInProgress = false;
		this.isLocalPlayerAuthenticatedInOffline = false;
		this.handler = new Handler(context.getMainLooper());
	}

	/**
	 * Closes the writer, then the reader, then the socket. The fields keep pointing at the closed
	 * objects afterwards, so sender's null check does not tell whether a connection is open.
	 */
	private void closeConnection() {
		try {
			if(out != null)
				out.close();
			if(in != null)
				in.close();
			if(socket != null)
				socket.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Returns the decoded JSON text of the gate's reply, or null on any failure. The exchange is:
	 * connect, read a greeting, send the request, then read base64 text until the server closes
	 * the stream. If the greeting is an overload notice, the method reconnects on the port it
	 * names instead. Every failure closes the connection before returning null.
	 */
	private String connectToGate(BDParams params) {
		String response = null;
		int gatePort = BDArenaSettings.getArenaGatePort();
		String arenaGateHost = BDArenaSettings.getArenaGateHost();
		String environment = BDArenaSettings.isRunInSandbox() ? "sandbox"
				: "live";
		// The gate is reached through a host name built per device, app and environment, in the
		// form udid.appKey.sandbox.gateHost or udid.appKey.live.gateHost.
		String connectionURl = BDUtils.getUniqueDeviceIdentifier()
				+ "."
				+ BDArenaConnectorCore.getInstance().getAppKey() + "." + environment + "."	+ arenaGateHost;
		// Each pass makes one connection; a pass that ends without returning has been redirected
		// to another port.
		do {
			try {
				// The system property "bdarena.host", when set, replaces the per-device host name,
				// while the port still comes from gatePort.
				socket = new Socket(System.getProperty("bdarena.host", connectionURl), gatePort);
				// A 30-second read timeout applies to the greeting and to every chunk of the
				// reply; a silent server ends in a SocketTimeoutException and a null result.
				socket.setSoTimeout(1000 * 30);
				out = new BufferedWriter(new OutputStreamWriter(
						socket.getOutputStream()));
				in = new BufferedReader(new InputStreamReader(
						socket.getInputStream()));
			} catch (UnknownHostException u) {
				closeConnection(u);
				return null;
			} catch (IOException e) {
				closeConnection(e);
				return null;
			}
			try {
				char[] cbuf = new char[1024];
				// The greeting is taken from a single read of at most 1024 characters, so it must
				// arrive in one piece to be recognised.
				int ret = in.read(cbuf, 0, cbuf.length);
				// -1 means the server closed the connection before sending anything.
				if(ret == -1) {
					closeConnection();
					return null;
				}
				response = new String(cbuf, 0, ret);
			} catch (SocketTimeoutException s1) {
				closeConnection(s1);
				return null;
			} catch (IOException e) {
				closeConnection(e);
				return null;
			}
			// The comparison is exact and includes the trailing newline; any other greeting falls
			// through to the overload check below.
			if(response.equals("welcome to arena gate\n")) {
				BDLogger.d(TAG, "response received -> " + response, BDArenaSettings.isEnabledArenaGateConsoleLog());
				try {
					// The JSON request is written on one line; sender's return code is not
					// checked, so a failed write shows up as a timeout or an empty reply in the
					// read that follows.
					sender(params.getJSONObject().toString());
				} catch (JSONException jsone) {
					closeConnection(jsone);
					return null;
				}
				int ret;
				try {
					char[] cbuf = new char[1024];
					String s = "";
					// Read base64 chunks until the gate closes the stream
					do {
						// read returns -1 only at end of stream, so the loop collects chunks until
						// the gate closes its side. A server that keeps the stream open past 30
						// seconds hits the timeout instead.
						ret = in.read(cbuf, 0, cbuf.length);
						if(ret > 0) {
							s += new String(cbuf, 0, ret);
						}
					} while(ret > 0);
					// A closed stream with no reply text counts as no response.
					if(ret == -1 && s.length() == 0) {
						closeConnection();
						return null;
					}
					// trim removes any whitespace around the base64 text before it is decoded into
					// the JSON reply.
					byte arr[] = BDBase64.decode(s.trim());
					response = new String(arr, 0, arr.length);
				} catch (SocketTimeoutException s2) {
					closeConnection(s2);
					return null;
				} catch (IOException e) {
					closeConnection(e);
					return null;
				}
				BDLogger.d(TAG, "response received ->(len = " + ret + ") " + response, BDArenaSettings.isEnabledArenaGateConsoleLog());
				return response;
			}
			// Any greeting that is neither the welcome line nor an overload notice ends the
			// attempt.
			if(!response.startsWith("server overloaded, retry connecting on port:")) {
				closeConnection();
				return null;
			}
			try {
				// The overload prefix is 44 characters long, so substring(44) keeps only the
				// digits after the colon. For example, "server overloaded, retry connecting on
				// port:7001\n" yields 7001. If parsing fails, gatePort keeps its previous value.
				gatePort = Integer.valueOf(response.trim().substring(44));
				closeConnection();
			} catch (NumberFormatException nfe) { }
		} while(gatePort != BDArenaSettings.getArenaGatePort());
		return null;
	}

	/**
	 * Serialises the params map to JSON, base64-encodes the JSON bytes and wraps the result as the
	 * POST body. The REST handlers below decode their replies the same way in reverse.
	 */
	private StringEntity createEntity(BDParams params) throws JSONException,
			UnsupportedEncodingException {
		JSONObject json = params.getJSONObject();
		String jsonRaw = json.toString();
		String jsonRaw64 = BDBase64.encodeBytes(jsonRaw.getBytes());
		StringEntity entity = new StringEntity(jsonRaw64);
		return entity;
	}

	/**
	 * Returns the persisted player record, or null when none exists; tryToAuthInOfflineMode uses
	 * that null to decide whether offline mode is possible.
	 */
	private BDArenaPlayerData loadLatestLoggedInLocalPlayerData(Context context) {
		BDArenaPlayerData localPlayerData = BDArenaPlayerData.loadData(context);
		return localPlayerData;
	}

	/**
	 * Runs on the AuthWithUDID thread. It turns the gate reply into flag updates, a saved player
	 * record and exactly one listener outcome: online success, offline success or failure. When
	 * the gate is unreachable or reports an error, it tries offline mode first. An offline success
	 * always schedules a re-auth; a failure schedules one only when forceAutoretryIfAuthFails is
	 * set, and never for error 501.
	 */
	private void performAuthInBackground(Context context, BDParams params) {
		// Task code 1 marks authentication; the other operations use 2 to 8.
		listener.didStartTask(1);

		Log.d(TAG, "Connecting to Gate - SDK v. 5.0.3");
		String response = connectToGate(params);
		if(response == null) {
			Log.d(TAG, "no response from Gate");
			// Loads the saved record into localPlayerData; success means there was a previous
			// player to resume.
			boolean isOffline = tryToAuthInOfflineMode(context);
			if(isOffline) {
				Log.d(TAG, "authenticated in offline mode");
				this.isLocalPlayerAuthenticated = true;
				// localPlayerData is non-null here, because tryToAuthInOfflineMode returned true
				// only after loading a record.
				this.isLocalPlayerRegistered = localPlayerData.isRegistered();
				// The offline timer runs regardless of forceAutoretryIfAuthFails, so an offline
				// session retries every ten seconds until an online attempt succeeds.
				performStartTimerForRetryingAuthAfterOffline(context);
				// Both arguments true: the player counts as already met, and the session is
				// offline.
				listener.performDidAuthForLocalPlayer(true, true);
			} else {
				this.isLocalPlayerAuthenticated = false;
				this.isLocalPlayerRegistered = false;
				// 502 is reported when there is no gate reply and no saved player to fall back on.
				BDArenaError error = new BDArenaError("ArenaErrorDomain",
						502);
				error.addParam("description",
						"ArenaDemon is unreachable");
				// Returns at once unless forceAutoretryIfAuthFails is set.
				performStartTimerForRetryingAuthAfterFailure(context);
				listener.authFailedForLocalPlayerWithError(error);
			}
		} else {
			// trim strips the whitespace around the decoded reply before it is parsed as JSON.
			String str = response.trim();
			if(str.substring(str.length() - 2).equals("\n"))
				str = str.substring(0, str.length() - 2);
			try {
				JSONObject response_JSON = new JSONObject(str);
				try {
					// A missing or non-numeric error_code throws JSONException and falls through
					// to the offline fallback in the catch below.
					int error_code = (int) response_JSON
							.getLong("error_code");
					if (error_code == 0) {
						JSONObject app_data = null;
						JSONObject frequencyCapSettings = null;
						String tokenSeed = null;
						String playerFrequencyCapChecksum = null;
						// app_data, frequency_cap_settings and frequency_cap_checksum are all
						// required; if any is missing, the inner catch sends the attempt to
						// offline fallback before any player data is read.
						app_data = response_JSON
								.getJSONObject("app_data");
						frequencyCapSettings = app_data
								.getJSONObject("frequency_cap_settings");
						playerFrequencyCapChecksum = app_data
								.getString("frequency_cap_checksum");
						// The listener receives the app data before player_data is validated, so
						// it can see app data even when this attempt later reports failure or goes
						// offline.
						listener.appDataReceived(app_data);
						JSONObject player_data = response_JSON
								.getJSONObject("player_data");
						int auid;
						String nickname;
						String accessToken;
						int registered;
						int alreadyMet;
						int dateOfBirth = 0;
						String gender;
						// auid, nickname, accessToken, registered, alreadyMet and gender are
						// required; dateOfBirth alone is optional and stays 0 when absent.
						try {
							auid = player_data.getInt("auid");
							nickname = player_data
									.getString("nickname");
							accessToken = player_data
									.getString("accessToken");
							registered = player_data
									.getInt("registered");
							alreadyMet = player_data
									.getInt("alreadyMet");
							try {
								dateOfBirth = player_data
										.getInt("dateOfBirth");
							} catch (JSONException e) {
							}
							gender = player_data.getString("gender");
						} catch (JSONException e) {
							// A reply that reports success but lacks a required player field is
							// treated like an unreachable gate: it resumes offline if possible,
							// and otherwise fails with 500 and retries only when forced.
							if (tryToAuthInOfflineMode(context)) {
								isLocalPlayerAuthenticated = true;
								performStartTimerForRetryingAuthAfterOffline(context);
								listener.performDidAuthForLocalPlayer(true,
										true);
							} else {
								isLocalPlayerAuthenticated = false;
								BDArenaError error = new BDArenaError(
										"ArenaErrorDomain", 500);
								error.addParam("description",
										"Internal Server Error");
								if (forceAutoretryIfAuthFails)
									performStartTimerForRetryingAuthAfterFailure(context);
								listener.authFailedForLocalPlayerWithError(error);
							}
							return;
						}

						// The avatar URLs and the email are optional and default to empty strings;
						// the email arrives base64-encoded and is decoded here.
						String avatarImageOriginal = "";
						try {
							avatarImageOriginal = player_data
									.getString("avatarImageOriginal");
						} catch (JSONException e) {
						}

						String avatarImageThumb = "";
						try {
							avatarImageThumb = player_data
									.getString("avatarImageThumb");
						} catch (JSONException e) {
						}
						String email = "";
						try {
							String raw = player_data.getString("email");
							byte[] nicknameBytes = BDBase64.decode(raw);
							email = new String(nicknameBytes);
						} catch (JSONException e) {
						}
						// The nickname is stored decoded, while _accessToken is kept exactly as
						// received.
						this._nickname = new String(
								BDBase64.decode(nickname));
						this._accessToken = accessToken;
						this._auid = auid;
						this._registered = registered;

						// Update Local Player Data
						BDArenaPlayerData tmpLocalPlayerData = new BDArenaPlayerData();
						tmpLocalPlayerData.setAuid(_auid);
						tmpLocalPlayerData
								.setNickname(_nickname);
						// The device name is always "-", while the OS version and model are read
						// from the device again rather than taken from the reply.
						tmpLocalPlayerData.setDeviceName("-");
						tmpLocalPlayerData
								.setDeviceSystemName("Android");
						tmpLocalPlayerData
								.setDeviceSystemVersion(Integer.valueOf(
										BDUtils.getAndroidVersion())
										.toString());
						tmpLocalPlayerData
								.setDeviceModel(BDUtils
										.getDeviceModel());
						tmpLocalPlayerData
								.setRegistered(registered == 1);
						tmpLocalPlayerData.setEmail(email);
						tmpLocalPlayerData
								.setAvatarImageOriginal(avatarImageOriginal);
						tmpLocalPlayerData
								.setAvatarImageThumb(avatarImageThumb);
						tmpLocalPlayerData
								.setDateOfBirth(dateOfBirth);
						// Only the first letter is checked: "Male" or "M" becomes "M", "F..."
						// becomes "F", and any other value leaves the gender unset.
						if (gender != null)
							if (gender.startsWith("M")) {
								tmpLocalPlayerData
										.setGender("M");
							} else {
								if (gender.startsWith("F"))
									tmpLocalPlayerData
											.setGender("F");
							}

						// Frequency-cap settings are stored before the player record is saved,
						// using the checksum taken from app_data.
						BDArenaFrequencyCapManager.updateFrequencyCapSettings(context, frequencyCapSettings, playerFrequencyCapChecksum);

						// Saving and then reloading makes localPlayerData the persisted form of
						// the record, not the temporary object built above.
						BDArenaPlayerData.saveData(context, tmpLocalPlayerData);
						localPlayerData = BDArenaPlayerData.loadData(context);

						// Cleared here as well as in run's finally block, so the flag already
						// reads false when the listener callback below runs.
						isAuthLoopAlreadyInProgress = false;
						isLocalPlayerAuthenticated = true;
						isLocalPlayerRegistered = (_registered == 1 ? true : false);
						// A successful online attempt ends any offline session that a previous
						// attempt started.
						isLocalPlayerAuthenticatedInOffline = false;

						// When a seed is present, it is base64-decoded, XOR-unmasked with a
						// repeating byte key, and base64-decoded again; the resulting text is
						// stored on localPlayerData.
						tokenSeed = response_JSON.optString("device_session_token_seed");
						if(tokenSeed != null)
							try {
								// The seed is base64 of an XOR-masked base64 string
								byte[] _key = "TOKEN_SEED_KEY_PLACEHOLDER".getBytes();
								byte[] _tokenSeed = BDBase64.decode(tokenSeed);
								byte[] _tokenSeedXOR = new byte[_tokenSeed.length];
								// The key repeats through i modulo its length; for example, with a
								// 10-byte key, seed byte 23 is combined with key byte 3.
								for(int i = 0; i < _tokenSeed.length; i++)
									_tokenSeedXOR[i] = (byte)(_tokenSeed[i] ^ _key[i % _key.length]);
								byte[] _tokenSeedDecodedXOR = BDBase64.decode(_tokenSeedXOR);
								tokenSeed = new String(_tokenSeedDecodedXOR);
								// Set on the object reloaded above after saveData has run, so this
								// call alone does not write the seed to storage.
								localPlayerData.setDeviceSessionTokenSeed(tokenSeed);
							} catch(Exception e) {}

						// The first argument reflects the server's alreadyMet flag, and the second
						// is false because this result came online.
						listener.performDidAuthForLocalPlayer(
								alreadyMet == 1, false);
					} else {
						// A non-zero error_code also tries offline mode first, so a player with a
						// saved record resumes offline instead of seeing the error.
						if (tryToAuthInOfflineMode(context)) {
							isLocalPlayerAuthenticated = true;
							performStartTimerForRetryingAuthAfterOffline(context);
							listener.performDidAuthForLocalPlayer(true, true);
						} else {
							isLocalPlayerAuthenticated = false;
							String description = "Undefined Error";
							try {
								description = response_JSON
										.getString("error_description");
							} catch (JSONException e) {
							}
							// error_description is optional; without it the error carries
							// "Undefined Error" and the server's code.
							if (description == null)
								description = "Undefined Error";
							BDArenaError error = new BDArenaError(
									"ArenaErrorDomain", error_code);
							error.addParam("description",
									description);
							// Error 501 is treated as a configuration error and is never retried
							// automatically; all other codes retry when forced.
							if(error_code != 501)
								performStartTimerForRetryingAuthAfterFailure(context);
							else
								BDLogger.d(TAG, "Invalid APP_KEY provided. Please check carefully your app settings!", BDArenaSettings.isEnabledArenaGateConsoleLog());
							listener.authFailedForLocalPlayerWithError(error);
						}
					}
				} catch (JSONException e) {
					// Reached when error_code, app_data or player_data is missing or malformed. It
					// uses the same offline-or-500 handling as a missing player field, but the
					// retry is left to performStartTimerForRetryingAuthAfterFailure's own check.
					if (tryToAuthInOfflineMode(context)) {
						isLocalPlayerAuthenticated = true;
						performStartTimerForRetryingAuthAfterOffline(context);
						listener.performDidAuthForLocalPlayer(true, true);
					} else {
						isLocalPlayerAuthenticated = false;
						BDArenaError error = new BDArenaError(
								"ArenaErrorDomain", 500);
						error.addParam("description",
								"Internal Server Error");
						performStartTimerForRetryingAuthAfterFailure(context);
						listener.authFailedForLocalPlayerWithError(error);
					}
				} catch (IOException e) {
					// This branch neither tries offline mode nor changes the authentication flags;
					// it only reports 500 and retries when forced.
					BDArenaError error = new BDArenaError(
							"ArenaErrorDomain", 500);
					error.addParam("description",
							"Internal Server Error");
					if (forceAutoretryIfAuthFails)
						performStartTimerForRetryingAuthAfterFailure(context);
					listener.authFailedForLocalPlayerWithError(error);
				}
			} catch (JSONException e) {
				// The reply was not valid JSON at all; the listener receives the JSONException
				// itself rather than a 500 error.
				e.printStackTrace();
				if (tryToAuthInOfflineMode(context)) {
					isLocalPlayerAuthenticated = true;
					performStartTimerForRetryingAuthAfterOffline(context);
					listener.performDidAuthForLocalPlayer(true, true);
				} else {
					isLocalPlayerAuthenticated = false;
					if (forceAutoretryIfAuthFails) {
						performStartTimerForRetryingAuthAfterFailure(context);
					}
					listener.authFailedForLocalPlayerWithError(e);
				}

			}
		}
	}

	/**
	 * Runs synchronously on the calling thread and performs blocking network I/O, so it must not
	 * be called from the main thread. On success it clears the session, stores a blank temporary
	 * record and starts a fresh authentication.
	 */
	private void performDeleteAccountInBackground(Context context,
			BDParams obj) {
		// Task code 4 is shared with logout, so the listener cannot tell the two apart from this
		// code alone.
		listener.didStartTask(4);

		StringEntity entity;
		try {
			// The nested params map becomes the POST body, and the method name becomes the
			// endpoint file name.
			BDParams params = (BDParams) obj.get("params");
			entity = createEntity(params);

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(BDArenaSettings
					.getArenaRestApiURL()
					+ obj.get("method") + ".php");
			httpPost.setEntity(entity);
			// FirebasePerfHttpClient.execute runs the request through the given client while
			// recording network performance metrics.
			HttpResponse httpResponse = FirebasePerfHttpClient.execute(httpClient, httpPost);

			HttpEntity httpResponseEntity = httpResponse.getEntity();
			if (httpResponseEntity != null) {
				// stream2String ends every line with "\n", and the base64 decoder receives that
				// text as it is.
				String inputStreamStringBase64 = stream2String(httpResponseEntity
						.getContent());
				byte[] inputStreamStringBytes = BDBase64.decode(inputStreamStringBase64);
				String inputStreamString = new String(inputStreamStringBytes);
				try {
					JSONObject JSONObject = new JSONObject(inputStreamString);

					int error = JSONObject.getInt("error_code"); // error_code

					if (error != 0) {

						// descrizione
						String description = "Undefined Error";
						try {
							description = JSONObject
									.getString("error_description");
						} catch (JSONException e) {
						}
						if (description == null)
							description = "Undefined Error";

						BDArenaError errorObj = new BDArenaError(
								"ArenaErrorDomain", error);
						errorObj.addParam("description", description);
						listener.deleteAccountFailedForLocalPlayerWithError(errorObj);

					} else {

						// Sentinel values mark that no account is active; logout uses the same
						// ones.
						this._nickname = null;
						this._accessToken = null;
						this._auid = -1;
						this._registered = -1;
						this.isLocalPlayerRegistered = false;
						this.isLocalPlayerAuthenticated = false;

						// Only device fields and registered=false are set; the nickname, email,
						// avatars and auid keep whatever defaults BDArenaPlayerData gives them.
						BDArenaPlayerData tmpLocalPlayerData = new BDArenaPlayerData();
						tmpLocalPlayerData.setDeviceName("-");
						tmpLocalPlayerData.setDeviceSystemName("Android");
						tmpLocalPlayerData.setDeviceSystemVersion(Integer
								.valueOf(BDUtils.getAndroidVersion())
								.toString());
						tmpLocalPlayerData.setDeviceModel(BDUtils
								.getDeviceModel());
						tmpLocalPlayerData.setRegistered(false);

						BDArenaPlayerData.saveData(context, tmpLocalPlayerData);
						localPlayerData = BDArenaPlayerData.loadData(context);
						listener.arenaGateDeleteAccountSuccess();

						// Starts a new authentication thread so the device gets a fresh temporary
						// account; the success callback above has already fired by then.
						authWithUDID(context);
					}

				} catch (JSONException e) {
					// A reply that is not JSON or lacks error_code is reported as 500 "Internal
					// Error".
					BDArenaError errorObj = new BDArenaError(
							"ArenaErrorDomain", 500);
					errorObj.addParam("description", "Internal Error");
					listener.deleteAccountFailedForLocalPlayerWithError(errorObj);
				}
			} else {
				BDArenaError errorObj = new BDArenaError("ArenaErrorDomain",
						500);
				errorObj.addParam("description", "Internal Error");
				listener.deleteAccountFailedForLocalPlayerWithError(errorObj);
			}
		} catch (UnsupportedEncodingException e) {
			// Transport and encoding failures all become 500 "Internal Error" here and in logout,
			// whereas login, registration, update and lookups report the exception class name with
			// code -1.
			BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", 500);
			errorObj.addParam("description", "Internal Error");
			listener.deleteAccountFailedForLocalPlayerWithError(errorObj);
		} catch (ClientProtocolException e) {
			BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", 500);
			errorObj.addParam("description", "Internal Error");
			listener.deleteAccountFailedForLocalPlayerWithError(errorObj);
		} catch (IOException e) {
			BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", 500);
			errorObj.addParam("description", "Internal Error");
			listener.deleteAccountFailedForLocalPlayerWithError(errorObj);
		} catch (JSONException e) {
			// A JSONException at this level can only come from createEntity while the request body
			// is built.
			BDArenaError errorObj = new BDArenaError("JSONException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.deleteAccountFailedForLocalPlayerWithError(errorObj);
		}
	}

	/**
	 * Fetches one player's public data by auid and delivers a BDArenaPlayerData built by
	 * initWith64 from the reply's player_data object. It runs synchronously with blocking network
	 * I/O.
	 */
	private void performGetPlayerInfoInBackground(Context context, BDParams obj) {
		String description = "Undefined Error";
		// Task code 7 marks a single-player lookup.
		listener.didStartTask(7);
		StringEntity entity;
		try {
			BDParams params = (BDParams) obj.get("params");
			entity = createEntity(params);

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(BDArenaSettings
					.getArenaRestApiURL()
					+ obj.get("method") + ".php");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = FirebasePerfHttpClient.execute(httpClient, httpPost);

			HttpEntity httpResponseEntity = httpResponse.getEntity();
			if (httpResponseEntity != null) {
				String inputStreamStringBase64 = stream2String(httpResponseEntity
						.getContent());
				byte[] inputStreamStringBytes = BDBase64.decode(inputStreamStringBase64);
				String inputStreamString = new String(inputStreamStringBytes);
				JSONObject JSONObject;
				try {
					// Parsed separately so that a reply that is not JSON is reported with the
					// description "JSONException" rather than "Internal Error".
					JSONObject = new JSONObject(inputStreamString);
				} catch (JSONException e) {
					BDArenaError errorObj = new BDArenaError("ArenaErrorDomain",
							500);
					errorObj.addParam("description", "JSONException");
					listener.getPlayerInfoFailedWithError(errorObj);
					return;
				}
				try {
					int error = JSONObject.getInt("error_code"); // error_code

					if (error != 0) {

						// descrizione
						try {
							description = JSONObject
									.getString("error_description");
						} catch (JSONException e) {
						}
						if (description == null)
							description = "Undefined Error";

						BDArenaError errorObj = new BDArenaError(
								"ArenaErrorDomain", error);
						errorObj.addParam("description", description);
						listener.getPlayerInfoFailedWithError(errorObj);

					} else {

						// A missing player_data object, or any field that initWith64 cannot read,
						// is caught below as 500 "Internal Error".
						BDArenaPlayerData remoteData = BDArenaPlayerData.initWith64(JSONObject.getJSONObject("player_data"));
						listener.getPlayerInfoSuccessfullyCompletedWithData(remoteData);

					}

				} catch (JSONException e) {
					BDArenaError errorObj = new BDArenaError(
							"ArenaErrorDomain", 500);
					errorObj.addParam("description", "Internal Error");
					listener.getPlayerInfoFailedWithError(errorObj);
				}
			} else {
				BDArenaError errorObj = new BDArenaError("ArenaErrorDomain",
						500);
				errorObj.addParam("description", "Internal Error");
				listener.getPlayerInfoFailedWithError(errorObj);
			}
		} catch (UnsupportedEncodingException e) {
			// Failures outside reply parsing are named by exception class, with code -1 and the
			// exception message as the description.
			BDArenaError errorObj = new BDArenaError(
					"UnsupportedEncodingException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.getPlayerInfoFailedWithError(errorObj);
		} catch (ClientProtocolException e) {
			BDArenaError errorObj = new BDArenaError(
					"ClientProtocolException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.getPlayerInfoFailedWithError(errorObj);
		} catch (IOException e) {
			BDArenaError errorObj = new BDArenaError("IOException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.getPlayerInfoFailedWithError(errorObj);
		} catch (JSONException e) {
			BDArenaError errorObj = new BDArenaError("JSONException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.getPlayerInfoFailedWithError(errorObj);
		}
	}

	/**
	 * Fetches several players in one request and delivers them as a list in the order of the
	 * reply's "players" array. It runs synchronously with blocking network I/O.
	 */
	private void performGetPlayersInfoInBackground(Context context, BDParams obj) {

		String description = "Undefined Error";
		// Task code 8 marks a multi-player lookup.
		listener.didStartTask(8);
		StringEntity entity;
		try {
			BDParams params = (BDParams) obj.get("params");
			entity = createEntity(params);

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(BDArenaSettings
					.getArenaRestApiURL()
					+ obj.get("method") + ".php");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = FirebasePerfHttpClient.execute(httpClient, httpPost);

			HttpEntity httpResponseEntity = httpResponse.getEntity();
			if (httpResponseEntity != null) {
				String inputStreamStringBase64 = stream2String(httpResponseEntity
						.getContent());
				byte[] inputStreamStringBytes = BDBase64.decode(inputStreamStringBase64);
				String inputStreamString = new String(inputStreamStringBytes);
				JSONObject JSONObject;
				try {
					JSONObject = new JSONObject(inputStreamString);
				} catch (JSONException e) {
					BDArenaError errorObj = new BDArenaError("ArenaErrorDomain",
							500);
					errorObj.addParam("description", "JSONException");
					listener.getPlayersInfoFailedWithError(errorObj);
					return;
				}
				try {
					int error = JSONObject.getInt("error_code"); // error_code

					if (error != 0) {

						// descrizione
						try {
							description = JSONObject
									.getString("error_description");
						} catch (JSONException e) {
						}
						if (description == null)
							description = "Undefined Error";

						BDArenaError errorObj = new BDArenaError(
								"ArenaErrorDomain", error);
						errorObj.addParam("description", description);
						listener.getPlayersInfoFailedWithError(errorObj);

					} else {

						JSONArray JSONArray = JSONObject.getJSONArray("players");
						List<BDArenaPlayerData> playerDataArray = new ArrayList<BDArenaPlayerData>();

						// One unreadable entry throws out of the loop, so the caller receives a
						// failure and none of the entries already converted.
						for(int i=0; i<JSONArray.length(); i++) {
							BDArenaPlayerData remoteData = BDArenaPlayerData.initWith64(JSONArray.getJSONObject(i));
							playerDataArray.add(remoteData);
						}
						listener.getPlayersInfoSuccessfullyCompletedWithArray(playerDataArray);

					}

				} catch (JSONException e) {
					BDArenaError errorObj = new BDArenaError(
							"ArenaErrorDomain", 500);
					errorObj.addParam("description", "Internal Error");
					listener.getPlayersInfoFailedWithError(errorObj);
				}
			} else {
				BDArenaError errorObj = new BDArenaError("ArenaErrorDomain",
						500);
				errorObj.addParam("description", "Internal Error");
				listener.getPlayersInfoFailedWithError(errorObj);
			}
		} catch (UnsupportedEncodingException e) {
			BDArenaError errorObj = new BDArenaError(
					"UnsupportedEncodingException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.getPlayersInfoFailedWithError(errorObj);
		} catch (ClientProtocolException e) {
			BDArenaError errorObj = new BDArenaError(
					"ClientProtocolException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.getPlayersInfoFailedWithError(errorObj);
		} catch (IOException e) {
			BDArenaError errorObj = new BDArenaError("IOException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.getPlayersInfoFailedWithError(errorObj);
		} catch (JSONException e) {
			BDArenaError errorObj = new BDArenaError("JSONException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.getPlayersInfoFailedWithError(errorObj);
		}
	}

	/**
	 * Logs in with email and password. On success it replaces the session identity, saves and
	 * reloads the player record, and passes the reloaded record to the listener. It runs
	 * synchronously with blocking network I/O.
	 */
	private void performLoginInBackground(Context context, BDParams object) {
		// Task code 5 marks a login.
		listener.didStartTask(5);

		StringEntity entity;

		try {
			BDParams params = (BDParams) object.get("params");
			entity = createEntity(params);
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(BDArenaSettings
					.getArenaRestApiURL()
					+ object.get("method") + ".php");
			httpPost.setEntity(entity);

			HttpResponse httpResponse = FirebasePerfHttpClient.execute(httpClient, httpPost);
			HttpEntity httpResponseEntity = httpResponse.getEntity();
			if (httpResponseEntity != null) {
				String inputStreamStringBase64 = stream2String(httpResponseEntity
						.getContent());
				byte[] inputStreamStringBytes = BDBase64.decode(inputStreamStringBase64);
				String inputStreamString = new String(inputStreamStringBytes);
				JSONObject JSONObject;
				try {
					JSONObject = new JSONObject(inputStreamString);
				} catch (JSONException e) {
					BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", 500);
					errorObj.addParam("description", "JSONException");
					listener.loginFailedForLocalPlayerWithError(errorObj);
					return;
				}
				try {
					int error = JSONObject.getInt("error_code"); // error_code
					if (error == 0) {
						JSONObject player_data = JSONObject
								.getJSONObject("player_data");
						int auid;
						String nickname;
						String accessToken;
						int registered;
						// auid, accessToken, nickname and registered are required; a missing one
						// is reported as 500 "Internal Server Error" and leaves the session
						// unchanged.
						try {
							auid = player_data.getInt("auid");
							accessToken = player_data
									.getString("accessToken");
							// Unlike the auth path, the nickname is decoded while it is read, so
							// _nickname is set from text that is already decoded.
							nickname = new String(BDBase64.decode(player_data.getString("nickname")));
							registered = player_data.getInt("registered");
						} catch (JSONException e) {
							BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", 500);
							errorObj.addParam("description", "Internal Server Error");
							listener.loginFailedForLocalPlayerWithError(errorObj);
							return;
						}
						String avatarImageOriginal = "";
						try {
							avatarImageOriginal = player_data
									.getString("avatarImageOriginal");
						} catch (JSONException e) {
						}

						String avatarImageThumb = "";
						try {
							avatarImageThumb = player_data
									.getString("avatarImageThumb");
						} catch (JSONException e) {
						}
						String email = "";
						try {
							String raw = player_data.getString("email");
							byte[] nicknameBytes = BDBase64.decode(raw);
							email = new String(nicknameBytes);
						} catch (JSONException e) {
						}
						// dateOfBirth and gender are optional here; gender starts as null, so a
						// missing value leaves the saved gender unset.
						int dateOfBirth = 0;
						String gender = null;
						try {
							dateOfBirth = player_data.getInt("dateOfBirth");
						} catch (Exception e) {
						}
						try {
							gender = player_data.getString("gender");
						} catch (Exception e1) {
						}
						this._nickname = new String(nickname);
						;
						this._accessToken = accessToken;
						this._auid = auid;
						this._registered = registered;
						// The registered flag is updated, but isLocalPlayerAuthenticated is not
						// touched, because login requires an authenticated session already.
						this.isLocalPlayerRegistered = (_registered == 1 ? true
								: false);

						// Update Local Player Data
						BDArenaPlayerData tmpLocalPlayerData = new BDArenaPlayerData();
						tmpLocalPlayerData.setAuid(_auid);
						tmpLocalPlayerData.setNickname(_nickname);
						tmpLocalPlayerData.setDeviceName("-");
						tmpLocalPlayerData.setDeviceSystemName("Android");
						tmpLocalPlayerData.setDeviceSystemVersion(Integer
								.valueOf(BDUtils.getAndroidVersion())
								.toString());
						tmpLocalPlayerData.setDeviceModel(BDUtils
								.getDeviceModel());
						tmpLocalPlayerData
								.setRegistered(isLocalPlayerRegistered);
						tmpLocalPlayerData.setEmail(email);
						tmpLocalPlayerData
								.setAvatarImageOriginal(avatarImageOriginal);
						tmpLocalPlayerData.setAvatarImageThumb(avatarImageThumb);
						tmpLocalPlayerData.setDateOfBirth(dateOfBirth);
						if (gender != null)
							if (gender.startsWith("M")) {
								tmpLocalPlayerData.setGender("M");
							} else {
								if (gender.startsWith("F"))
									tmpLocalPlayerData.setGender("F");
							}

						// The saved record replaces the one from authentication, so a later
						// offline fallback resumes this logged-in player.
						BDArenaPlayerData.saveData(context, tmpLocalPlayerData);
						localPlayerData = BDArenaPlayerData.loadData(context);

						listener.loginSuccessForLocalPlayerWithData(localPlayerData);

					} else {
						String description = "Undefined Error";
						try {
							description = JSONObject.getString("error_description");
						} catch (JSONException e) {
						}
						if (description == null)
							description = "Undefined Error";
						BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", error);
						errorObj.addParam("description", description);
						listener.loginFailedForLocalPlayerWithError(errorObj);
					}
				} catch (JSONException e) {
					BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", 500);
					errorObj.addParam("description", "Internal Error");
					listener.loginFailedForLocalPlayerWithError(errorObj);
				}
			} else {
				BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", 500);;
				errorObj.addParam("description", "Internal Error");
				listener.loginFailedForLocalPlayerWithError(errorObj);
			}
		} catch (UnsupportedEncodingException e) {
			BDArenaError errorObj = new BDArenaError("UnsupportedEncodingException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.loginFailedForLocalPlayerWithError(errorObj);
		} catch (ClientProtocolException e) {
			BDArenaError errorObj = new BDArenaError("ClientProtocolException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.loginFailedForLocalPlayerWithError(errorObj);
		} catch (IOException e) {
			BDArenaError errorObj = new BDArenaError("IOException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.loginFailedForLocalPlayerWithError(errorObj);
		} catch (JSONException e) {
			BDArenaError errorObj = new BDArenaError("JSONException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.loginFailedForLocalPlayerWithError(errorObj);
		}
	}

	/**
	 * Logs out the registered player. On success it clears the in-memory session and starts a new
	 * authentication, without rewriting the saved player record. It runs synchronously with
	 * blocking network I/O.
	 */
	private void performLogoutInBackground(Context context, BDParams obj) {
		// Task code 4 is also used by account deletion.
		listener.didStartTask(4);

		StringEntity entity;
		try {
			BDParams params = (BDParams) obj.get("params");
			entity = createEntity(params);

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(BDArenaSettings
					.getArenaRestApiURL()
					+ obj.get("method") + ".php");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = FirebasePerfHttpClient.execute(httpClient, httpPost);
			HttpEntity httpResponseEntity = httpResponse.getEntity();
			if (httpResponseEntity != null) {
				String inputStreamStringBase64 = stream2String(httpResponseEntity
						.getContent());
				byte[] inputStreamStringBytes = BDBase64.decode(inputStreamStringBase64);
				String inputStreamString = new String(inputStreamStringBytes);
				try {
					JSONObject JSONObject = new JSONObject(inputStreamString);

					int error = JSONObject.getInt("error_code"); // error_code

					if (error != 0) {

						// descrizione
						String description = "Undefined Error";
						try {
							description = JSONObject
									.getString("error_description");
						} catch (JSONException e) {
						}
						if (description == null)
							description = "Undefined Error";

						BDArenaError errorObj = new BDArenaError(
								"ArenaErrorDomain", error);
						errorObj.addParam("description", description);
						listener.logoutFailedForLocalPlayerWithError(errorObj);

					} else {

						this._nickname = null;
						this._accessToken = null;
						this._auid = -1;
						this._registered = -1;
						this.isLocalPlayerRegistered = false;
						// Cleared before the listener and the new authentication run, so account
						// calls made in between fail the authentication check with 504.
						this.isLocalPlayerAuthenticated = false;
						listener.arenaGateLogoutSuccess();
						// The new authentication replaces the cleared session once the gate
						// answers; until then the saved record still describes the old player.
						authWithUDID(context);
					}

				} catch (JSONException e) {
					BDArenaError errorObj = new BDArenaError(
							"ArenaErrorDomain", 500);
					errorObj.addParam("description", "Internal Error");
					listener.logoutFailedForLocalPlayerWithError(errorObj);
				}
			} else {
				BDArenaError errorObj = new BDArenaError("ArenaErrorDomain",
						500);
				errorObj.addParam("description", "Internal Error");
				listener.logoutFailedForLocalPlayerWithError(errorObj);
			}
		} catch (UnsupportedEncodingException e) {
			BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", 500);
			errorObj.addParam("description", "Internal Error");
			listener.logoutFailedForLocalPlayerWithError(errorObj);
		} catch (ClientProtocolException e) {
			BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", 500);
			errorObj.addParam("description", "Internal Error");
			listener.logoutFailedForLocalPlayerWithError(errorObj);
		} catch (IOException e) {
			BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", 500);
			errorObj.addParam("description", "Internal Error");
			listener.logoutFailedForLocalPlayerWithError(errorObj);
		} catch (JSONException e) {
			BDArenaError errorObj = new BDArenaError("JSONException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.logoutFailedForLocalPlayerWithError(errorObj);
		}
	}

	/**
	 * Turns the temporary account into a registered one using the reply's player_data. It follows
	 * the same required-field and save-then-reload rules as login. It runs synchronously with
	 * blocking network I/O.
	 */
	private void performRegisterProfileInBackground(Context context,
			BDParams obj) {
		// Task code 3 marks a registration.
		listener.didStartTask(3);

		StringEntity entity;
		try {
			BDParams params = (BDParams) obj.get("params");
			entity = createEntity(params);

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(BDArenaSettings
					.getArenaRestApiURL()
					+ obj.get("method") + ".php");
			httpPost.setEntity(entity);

			HttpResponse httpResponse = FirebasePerfHttpClient.execute(httpClient, httpPost);
			HttpEntity httpResponseEntity = httpResponse.getEntity();
			if (httpResponseEntity != null) {
				String inputStreamStringBase64 = stream2String(httpResponseEntity
						.getContent());
				byte[] inputStreamStringBytes = BDBase64.decode(inputStreamStringBase64);
				String inputStreamString = new String(inputStreamStringBytes);
				JSONObject JSONObject;
				try {
					JSONObject = new JSONObject(inputStreamString);
				} catch (JSONException e) {
					BDArenaError errorObj = new BDArenaError(
							"ArenaErrorDomain", 500);
					errorObj.addParam("description", "JSONException");
					listener.registerProfileFailedForLocalPlayerWithError(errorObj);
					return;
				}
				try {
					int error = JSONObject.getInt("error_code"); // error_code
					if (error == 0) {
						JSONObject player_data = JSONObject
								.getJSONObject("player_data");
						int auid;
						String nickname;
						String accessToken;
						int registered;
						try {
							auid = player_data.getInt("auid");
							accessToken = player_data
									.getString("accessToken");
							nickname = new String(BDBase64.decode(player_data.getString("nickname")));
							registered = player_data.getInt("registered");
						} catch (JSONException e) {
							BDArenaError errorObj = new BDArenaError(
									"ArenaErrorDomain", 500);
							errorObj.addParam("description", "Internal Server Error");
							listener.registerProfileFailedForLocalPlayerWithError(errorObj);
							return;
						}
						String avatarImageOriginal = "";
						try {
							avatarImageOriginal = player_data
									.getString("avatarImageOriginal");
						} catch (JSONException e) {
						}

						String avatarImageThumb = "";
						try {
							avatarImageThumb = player_data
									.getString("avatarImageThumb");
						} catch (JSONException e) {
						}
						String email = "";
						try {
							String raw = player_data.getString("email");
							byte[] nicknameBytes = BDBase64.decode(raw);
							email = new String(nicknameBytes);
						} catch (JSONException e) {
						}
						int dateOfBirth = 0;
						// gender starts as an empty string, which matches neither "M" nor "F", so
						// a missing value leaves the saved gender unset.
						String gender = "";
						try {
							dateOfBirth = player_data.getInt("dateOfBirth");
						} catch (Exception e) {
						}
						try {
							gender = player_data.getString("gender");
						} catch (Exception e1) {
						}
						this._nickname = new String(nickname);
						;
						this._accessToken = accessToken;
						this._auid = auid;
						this._registered = registered;
						this.isLocalPlayerRegistered = (_registered == 1 ? true
								: false);

						// Update Local Player Data
						BDArenaPlayerData tmpLocalPlayerData = new BDArenaPlayerData();
						tmpLocalPlayerData.setAuid(_auid);
						tmpLocalPlayerData.setNickname(_nickname);
						tmpLocalPlayerData.setDeviceName("-");
						tmpLocalPlayerData.setDeviceSystemName("Android");
						tmpLocalPlayerData.setDeviceSystemVersion(Integer
								.valueOf(BDUtils.getAndroidVersion())
								.toString());
						tmpLocalPlayerData.setDeviceModel(BDUtils
								.getDeviceModel());
						tmpLocalPlayerData
								.setRegistered(isLocalPlayerRegistered);
						tmpLocalPlayerData.setEmail(email);
						tmpLocalPlayerData
								.setAvatarImageOriginal(avatarImageOriginal);
						tmpLocalPlayerData.setAvatarImageThumb(avatarImageThumb);
						tmpLocalPlayerData.setDateOfBirth(dateOfBirth);
						if (gender != null)
							if (gender.startsWith("M")) {
								tmpLocalPlayerData.setGender("M");
							} else {
								if (gender.startsWith("F"))
									tmpLocalPlayerData.setGender("F");
							}

						BDArenaPlayerData.saveData(context, tmpLocalPlayerData);
						localPlayerData = BDArenaPlayerData.loadData(context);

						listener.registerProfileSuccessForLocalPlayerWithData(localPlayerData);

					} else {
						String description = "Undefined Error";
						try {
							description = JSONObject
									.getString("error_description");
						} catch (JSONException e) {
						}
						if (description == null)
							description = "Undefined Error";
						BDArenaError errorObj = new BDArenaError(
								"ArenaErrorDomain", error);
						errorObj.addParam("description", description);
						listener.registerProfileFailedForLocalPlayerWithError(errorObj);
					}
				} catch (JSONException e) {
					BDArenaError errorObj = new BDArenaError(
							"ArenaErrorDomain", 500);
					errorObj.addParam("description", "Internal Error");
					listener.registerProfileFailedForLocalPlayerWithError(errorObj);
				}
			} else {
				BDArenaError errorObj = new BDArenaError("ArenaErrorDomain",
						500);
				errorObj.addParam("description", "Internal Error");
				listener.registerProfileFailedForLocalPlayerWithError(errorObj);
			}
		} catch (UnsupportedEncodingException e) {
			BDArenaError errorObj = new BDArenaError(
					"UnsupportedEncodingException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.registerProfileFailedForLocalPlayerWithError(errorObj);
		} catch (ClientProtocolException e) {
			BDArenaError errorObj = new BDArenaError(
					"ClientProtocolException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.registerProfileFailedForLocalPlayerWithError(errorObj);
		} catch (IOException e) {
			BDArenaError errorObj = new BDArenaError("IOException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.registerProfileFailedForLocalPlayerWithError(errorObj);
		} catch (JSONException e) {
			BDArenaError errorObj = new BDArenaError("JSONException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.registerProfileFailedForLocalPlayerWithError(errorObj);
		}
	}

	/**
	 * Asks the server to start a password reset. On success it hands the listener the server's
	 * base64 email, decoded. It runs synchronously with blocking network I/O.
	 */
	private void performResetPasswordInBackground(Context context, BDParams obj) {
		String description = "Undefined Error";
		// Task code 6 marks a password reset.
		listener.didStartTask(6);
		StringEntity entity;
		try {
			BDParams params = (BDParams) obj.get("params");
			entity = createEntity(params);

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(BDArenaSettings
					.getArenaRestApiURL()
					+ obj.get("method") + ".php");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = FirebasePerfHttpClient.execute(httpClient, httpPost);
			HttpEntity httpResponseEntity = httpResponse.getEntity();
			if (httpResponseEntity != null) {
				String inputStreamStringBase64 = stream2String(httpResponseEntity
						.getContent());
				byte[] inputStreamStringBytes = BDBase64.decode(inputStreamStringBase64);
				String inputStreamString = new String(inputStreamStringBytes);
				try {
					JSONObject JSONObject = new JSONObject(inputStreamString);

					int error = JSONObject.getInt("error_code"); // error_code

					if (error != 0) {

						// descrizione
						try {
							description = JSONObject
									.getString("error_description");
						} catch (JSONException e) {
						}
						if (description == null)
							description = "Undefined Error";

						BDArenaError errorObj = new BDArenaError(
								"ArenaErrorDomain", error);
						errorObj.addParam("description", description);
						listener.resetPasswordFailedForPlayerWithError(errorObj);

					} else {
						// A success reply without an email field is caught below and reported as
						// 500 with the description "JSONException".
						String email = JSONObject.getString("email");
						String decoded = new String(BDBase64.decode(email));
						listener.resetPasswordSuccessForPlayerWithEmail(decoded);
					}

				} catch (JSONException e) {
					BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", 500);
					errorObj.addParam("description", "JSONException");
					listener.resetPasswordFailedForPlayerWithError(errorObj);
				}
			} else {
				BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", 500);;
				errorObj.addParam("description", "Internal Error");
				listener.resetPasswordFailedForPlayerWithError(errorObj);
			}
		} catch (UnsupportedEncodingException e) {
			BDArenaError errorObj = new BDArenaError("UnsupportedEncodingException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.resetPasswordFailedForPlayerWithError(errorObj);
		} catch (ClientProtocolException e) {
			BDArenaError errorObj = new BDArenaError("ClientProtocolException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.resetPasswordFailedForPlayerWithError(errorObj);
		} catch (IOException e) {
			BDArenaError errorObj = new BDArenaError("IOException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.resetPasswordFailedForPlayerWithError(errorObj);
		} catch (JSONException e) {
			BDArenaError errorObj = new BDArenaError("JSONException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.resetPasswordFailedForPlayerWithError(errorObj);
		}
	}

	/**
	 * Schedules one more authentication after AutoAuthRetryDelayAfterFailure milliseconds, but
	 * only when forceAutoretryIfAuthFails is set. Each failed attempt schedules the next one, so
	 * retries continue every ten seconds until an attempt succeeds or fails with 501.
	 */
	private void performStartTimerForRetryingAuthAfterFailure(
			final Context context) {

		if (!forceAutoretryIfAuthFails) {
			return;
		}

		// CountDownTimer needs a thread with a Looper, so the timer is created on the main looper
		// even though this method is called from the auth worker thread.
		this.handler.post(new Runnable() {

			@Override
			public void run() {
				// The timer runs for 10000 ms with a tick every 500 ms. Integer division makes a
				// tick at 9500 ms log "9", so each second is logged about twice.
				new CountDownTimer(
						AutoAuthRetryDelayAfterFailure, 500) {

					public void onTick(long millisUntilFinished) {
						Log.d("GateConnector", "seconds remaining: "
								+ millisUntilFinished / 1000);
					}

					public void onFinish() {
						// Starts a brand-new AuthWithUDID thread, so the attempt itself never runs
						// on the main thread.
						authWithUDID(context);
					}
				}.start();
			}

		});
	}

	/**
	 * Same ten-second countdown as the failure timer, but unconditional: once offline, the gate
	 * keeps trying to reach the server until an online attempt succeeds.
	 */
	private void performStartTimerForRetryingAuthAfterOffline(
			final Context context) {

		this.handler.post(new Runnable() {

			@Override
			public void run() {
				new CountDownTimer(
						AutoAuthRetryDelayAfterFailure, 500) {

					public void onTick(long millisUntilFinished) {
						Log.d(TAG, "seconds remaining: "
								+ millisUntilFinished / 1000);
					}

					public void onFinish() {
						authWithUDID(context);
					}
				}.start();
			}

		});
	}

	/**
	 * Updates the registered player's profile and stores the returned player_data in the same way
	 * as login and registration. It runs synchronously with blocking network I/O.
	 */
	private void performUpdateProfileInBackground(Context context,
			BDParams obj) {
		// Task code 2 marks a profile update.
		listener.didStartTask(2);

		StringEntity entity;
		try {
			BDParams params = (BDParams) obj.get("params");
			entity = createEntity(params);

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(BDArenaSettings
					.getArenaRestApiURL()
					+ obj.get("method") + ".php");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = FirebasePerfHttpClient.execute(httpClient, httpPost);
			HttpEntity httpResponseEntity = httpResponse.getEntity();
			if (httpResponseEntity != null) {
				String inputStreamStringBase64 = stream2String(httpResponseEntity
						.getContent());
				byte[] inputStreamStringBytes = BDBase64.decode(inputStreamStringBase64);
				String inputStreamString = new String(inputStreamStringBytes);
				JSONObject JSONObject;
				try {
					JSONObject = new JSONObject(inputStreamString);
				} catch (JSONException e) {
					BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", 500);
					errorObj.addParam("description", "JSONException");
					listener.updateProfileFailedForLocalPlayerWithError(errorObj);
					return;
				}
				try {
					int error = JSONObject.getInt("error_code"); // error_code
					if (error == 0) {
						JSONObject player_data = JSONObject
								.getJSONObject("player_data");
						int auid;
						String nickname;
						String accessToken;
						int registered;
						// A reply without auid, accessToken, nickname or registered fails with 500
						// and leaves the current session and the saved record unchanged.
						try {
							auid = player_data.getInt("auid");
							accessToken = player_data
									.getString("accessToken");
							nickname = new String(BDBase64.decode(player_data.getString("nickname")));
							registered = player_data.getInt("registered");
						} catch (JSONException e) {
							BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", 500);
							errorObj.addParam("description", "Internal Server Error");
							listener.updateProfileFailedForLocalPlayerWithError(errorObj);
							return;
						}
						String avatarImageOriginal = "";
						try {
							avatarImageOriginal = player_data
									.getString("avatarImageOriginal");
						} catch (JSONException e) {
						}

						String avatarImageThumb = "";
						try {
							avatarImageThumb = player_data
									.getString("avatarImageThumb");
						} catch (JSONException e) {
						}
						String email = "";
						try {
							String raw = player_data.getString("email");
							byte[] nicknameBytes = BDBase64.decode(raw);
							email = new String(nicknameBytes);
						} catch (JSONException e) {
						}
						int dateOfBirth = 0;
						String gender = "";
						try {
							dateOfBirth = player_data.getInt("dateOfBirth");
						} catch (Exception e) {
						}
						try {
							gender = player_data.getString("gender");
						} catch (Exception e1) {
						}
						this._nickname = new String(nickname);
						;
						this._accessToken = accessToken;
						this._auid = auid;
						this._registered = registered;
						this.isLocalPlayerRegistered = (_registered == 1 ? true
								: false);

						// Update Local Player Data
						BDArenaPlayerData tmpLocalPlayerData = new BDArenaPlayerData();
						tmpLocalPlayerData.setAuid(_auid);
						tmpLocalPlayerData.setNickname(_nickname);
						tmpLocalPlayerData.setDeviceName("-");
						tmpLocalPlayerData.setDeviceSystemName("Android");
						tmpLocalPlayerData.setDeviceSystemVersion(Integer
								.valueOf(BDUtils.getAndroidVersion())
								.toString());
						tmpLocalPlayerData.setDeviceModel(BDUtils
								.getDeviceModel());
						tmpLocalPlayerData
								.setRegistered(isLocalPlayerRegistered);
						tmpLocalPlayerData.setEmail(email);
						tmpLocalPlayerData
								.setAvatarImageOriginal(avatarImageOriginal);
						tmpLocalPlayerData.setAvatarImageThumb(avatarImageThumb);
						tmpLocalPlayerData.setDateOfBirth(dateOfBirth);
						if (gender != null)
							if (gender.startsWith("M")) {
								tmpLocalPlayerData.setGender("M");
							} else {
								if (gender.startsWith("F"))
									tmpLocalPlayerData.setGender("F");
							}

						// The refreshed record is saved before the listener is told, so the
						// listener receives the persisted copy.
						BDArenaPlayerData.saveData(context, tmpLocalPlayerData);
						localPlayerData = BDArenaPlayerData.loadData(context);

						listener.updateProfileSuccessForLocalPlayerWithData(localPlayerData);

					} else {
						String description = "Undefined Error";
						try {
							description = JSONObject
									.getString("error_description");
						} catch (JSONException e) {
						}
						if (description == null)
							description = "Undefined Error";
						BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", error);
						errorObj.addParam("description", description);
						listener.updateProfileFailedForLocalPlayerWithError(errorObj);
					}
				} catch (JSONException e) {
					BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", 500);
					errorObj.addParam("description", "Internal Error");
					listener.updateProfileFailedForLocalPlayerWithError(errorObj);
				}
			} else {
				BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", 500);
				errorObj.addParam("description", "Internal Error");
				listener.updateProfileFailedForLocalPlayerWithError(errorObj);
			}
		} catch (UnsupportedEncodingException e) {
			BDArenaError errorObj = new BDArenaError("UnsupportedEncodingException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.updateProfileFailedForLocalPlayerWithError(errorObj);
		} catch (ClientProtocolException e) {
			BDArenaError errorObj = new BDArenaError("ClientProtocolException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.updateProfileFailedForLocalPlayerWithError(errorObj);
		} catch (IOException e) {
			BDArenaError errorObj = new BDArenaError("IOException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.updateProfileFailedForLocalPlayerWithError(errorObj);
		} catch (JSONException e) {
			BDArenaError errorObj = new BDArenaError("JSONException", -1);
			errorObj.addParam("description", e.getMessage());
			listener.updateProfileFailedForLocalPlayerWithError(errorObj);
		}
	}

	/**
	 * Writes one request line to the gate. It returns 0 after a successful write and flush, or -1
	 * when the socket or writer was never created or the write fails.
	 */
	private int sender(String request) {
		if (this.socket == null | this.out == null) {
			return -1;
		} else {
			BDLogger.d(TAG, "request sent -> " + request, BDArenaSettings.isEnabledArenaGateConsoleLog());
			try {
				this.out.write(request);
				// The "\r" terminator follows the JSON request, which must itself contain no line
				// break for the gate to see one complete request.
				this.out.write(this.lineSeparator);
				this.out.flush();
				return 0;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				return -1;
			}
		}
	}

	/**
	 * Reads the whole response body as text and returns it. readLine removes each line ending and
	 * a "\n" is appended instead, so every returned line, the last one included, ends with "\n".
	 */
	private String stream2String(InputStream is) {
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ((line = rd.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			// A read failure is printed and whatever was read so far is still returned, so callers
			// may decode a partial body.
			e.printStackTrace();
		} finally {
			try {
				// The stream is closed whether or not reading succeeded.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	/**
	 * Loads the saved record into localPlayerData and reports whether offline mode is possible.
	 * The field is overwritten even when nothing is saved, which sets it to null and clears
	 * isLocalPlayerAuthenticatedInOffline.
	 */
	private boolean tryToAuthInOfflineMode(Context context) {
		localPlayerData = loadLatestLoggedInLocalPlayerData(context);
		if (localPlayerData != null) {
			isLocalPlayerAuthenticatedInOffline = true;
			return true;
		} else {
			isLocalPlayerAuthenticatedInOffline = false;
			return false;
		}
	}

	/**
	 * Starts authentication on a new thread and returns at once; results arrive through the
	 * listener. It does not consult isAuthLoopAlreadyInProgress, so a call made during a running
	 * attempt starts a second thread.
	 */
	protected void authWithUDID(Context context) {

		AuthWithUDID authUDID = new AuthWithUDID(context);
		authUDID.start();

	}

	/**
	 * Requires an authenticated and registered player; otherwise it reports 504 or 411 through the
	 * listener without any network call.
	 */
	protected void deleteAccount(Context context) {
		if (!this.isLocalPlayerAuthenticated) {
			Log.d(TAG,
					"To perform deleteAccount, local player needs to be authenticated first");
			BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", 504);
			errorObj.addParam("description", "Authentication missing");
			listener.deleteAccountFailedForLocalPlayerWithError(errorObj);
		} else {
			if (!this.isLocalPlayerRegistered) {
				BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", 411);
				errorObj.addParam("description", "Player not registered");
				Log.d(TAG,
						"It seems that local player runs on a temp account. To perform deleteAccount, local player needs to be registered and logged in");
				listener.deleteAccountFailedForLocalPlayerWithError(errorObj);
			} else {
				BDParams params = new BDParams();
				params.put("method", "delete_account");
				BDParams _obj = new BDParams();
				String environment = BDArenaSettings.isRunInSandbox() ? "sandbox" : "live";
				_obj.put("environment", environment);
				_obj.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
				// auid is sent as a decimal string here and in the other account requests, but as
				// a number in the player lookups.
				_obj.put("auid", Integer.valueOf(_auid).toString());
				_obj.put("accessToken", _accessToken);
				_obj.put("udid", BDUtils.getUniqueDeviceIdentifier());
				params.put("params", _obj);
				performDeleteAccountInBackground(context, params);
			}
		}
	}

	protected String getAccessToken() {
		return this._accessToken;
	}

	/**
	 * No authentication check is made, but localPlayerData must already be loaded, since its auid
	 * is sent as requesterAuid.
	 */
	public void getDataForPlayerWithAuid(Context context, int auid) {
		BDParams params = new BDParams();
		params.put("method", "get_player_info");
		BDParams _params = new BDParams();
		_params.put("accessToken", _accessToken);
		_params.put("requesterAuid", getLocalPlayerData().getAuid());
		_params.put("auid", auid);
		params.put("params", _params);
		performGetPlayerInfoInBackground(context, params);
	}

	/**
	 * The list of auids goes into the request as given, and the reply's players array is returned
	 * in the server's order.
	 */
	public void getDataForPlayersWithAuid(Context context, List<Integer> auids) {
		BDParams params = new BDParams();
		params.put("method", "get_players_info");
		BDParams _params = new BDParams();
		_params.put("accessToken", _accessToken);
		_params.put("requesterAuid", getLocalPlayerData().getAuid());
		_params.put("auids", auids);
		params.put("params", _params);
		performGetPlayersInfoInBackground(context, params);
	}

	protected BDArenaPlayerData getLocalPlayerData() {
		return localPlayerData;
	}

	protected boolean isAuthLoopAlreadyInProgress() {
		return this.isAuthLoopAlreadyInProgress;
	}

	protected boolean isForceAutoretryIfAuthFails() {
		return this.forceAutoretryIfAuthFails;
	}

	protected boolean isLocalPlayerAuthenticated() {
		return this.isLocalPlayerAuthenticated;
	}

	public boolean isLocalPlayerAuthenticatedInOffline() {
		return this.isLocalPlayerAuthenticatedInOffline;
	}

	protected boolean isLocalPlayerRegistered() {
		return this.isLocalPlayerRegistered;
	}

	/**
	 * Requires an authenticated session, even a temporary one; otherwise it reports 504 without
	 * any network call.
	 */
	@SuppressLint("DefaultLocale")
	protected void loginWithEmail(Context context, String email,
			String pwd) {
		if (!this.isLocalPlayerAuthenticated) {
			Log.d(TAG,
					"To perform login, local player needs to be authenticated first");
			BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", 504);
			errorObj.addParam("description", "Authentication missing");
			listener.loginFailedForLocalPlayerWithError(errorObj);
		} else {
			BDParams params = new BDParams();
			String environment = BDArenaSettings.isRunInSandbox() ? "sandbox"
					: "live";
			params.put("environment", environment);
			params.put("app_key", BDArenaConnectorCore.getInstance().getAppKey());
			// The email is lower-cased with the default locale before it is base64-encoded, so
			// addresses that differ only in case log in to the same account.
			params.put("email", BDBase64.encodeBytes(email.toLowerCase()
					.getBytes()));
			params.put("password", BDBase64.encodeBytes(pwd.getBytes()));
			params.put("udid", BDUtils.getUniqueDeviceIdentifier());
			BDParams _params = new BDParams();
			_params.put("method", "login");
			_params.put("params", params);
			performLoginInBackground(context, _params);
		}
	}

	/**
	 * Requires an authenticated and registered player; otherwise it reports 504 or 411 without any
	 * network call.
	 */
	protected void logout(Context context) {
		if (!this.isLocalPlayerAuthenticated) {
			Log.d(TAG,
					"To perform logout, local player needs to be authenticated first");
			BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", 504);
			errorObj.addParam("description", "Authentication missing");
			listener.logoutFailedForLocalPlayerWithError(errorObj);
		} else {
			if (!this.isLocalPlayerRegistered) {
				BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", 411);
				errorObj.addParam("description", "Player not registered");
				Log.d(TAG,
						"It seems that local player runs on a temp account. To perform logout, local player needs to be registered and logged in");
				listener.logoutFailedForLocalPlayerWithError(errorObj);
			} else {
				BDParams params = new BDParams();
				params.put("method", "logout");
				BDParams _params = new BDParams();
				String environment = BDArenaSettings.isRunInSandbox() ? "sandbox"
						: "live";
				_params.put("environment", environment);
				_params.put("app_key", BDArenaConnectorCore.getInstance()
						.getAppKey());
				_params.put("auid", Integer.valueOf(_auid).toString());
				_params.put("accessToken", _accessToken);
				_params.put("udid", BDUtils.getUniqueDeviceIdentifier());
				params.put("params", _params);
				performLogoutInBackground(context, params);
			}
		}
	}

	/**
	 * Registers the current temporary account. Without authentication it reports 500 "Internal
	 * Server Error" rather than the 504 used by the other account methods.
	 */
	@SuppressLint("DefaultLocale")
	protected void registerLocalPlayerProfileInfo(Context context,
			BDParams _params) {
		if (!isLocalPlayerAuthenticated) {
			BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", 500);
			errorObj.addParam("description", "Internal Server Error");
			listener.registerProfileFailedForLocalPlayerWithError(errorObj);
		} else {
			// email, nickname and password must be non-null strings; the email is lower-cased with
			// the default locale, matching loginWithEmail.
			String email = ((String) _params.get("email")).toLowerCase();
			String nickname = (String) _params.get("nickname");
			String password = (String) _params.get("password");
			// Unboxing requires isMale and dateOfBirth to be present as Boolean and Integer; a
			// missing value throws before any request is made.
			boolean isMale = (Boolean) _params.get("isMale");
			int dateOfBirth = (Integer) _params.get("dateOfBirth");
			byte[] image = null;
			// An image of the wrong type is ignored and the request goes ahead without one.
			try {
				image = (byte[]) _params.get("image");
			} catch (Exception e) {
			}
			BDParams params = new BDParams();
			String environment = BDArenaSettings.isRunInSandbox() ? "sandbox"
					: "live";
			params.put("environment", environment);
			params.put("udid", BDUtils.getUniqueDeviceIdentifier());
			params.put("auid", Integer.valueOf(_auid).toString());
			params.put("accessToken", _accessToken);
			params.put("email", BDBase64.encodeBytes(email.getBytes()));
			params.put("nickname", BDBase64.encodeBytes(nickname.getBytes()));
			params.put("password", BDBase64.encodeBytes(password.getBytes()));
			// gender is sent as the isMale boolean, while replies carry a text value that the
			// response handlers reduce to "M" or "F".
			params.put("gender", isMale);
			params.put("dateOfBirth", dateOfBirth);
			if (image != null) {
				params.put("image", BDBase64.encodeBytes(image));
			}
			BDParams _params2 = new BDParams();
			_params2.put("method", "register_player");
			_params2.put("params", params);

			performRegisterProfileInBackground(context, _params2);
		}
	}

	/**
	 * Clears only the two status flags; the auid, access token and stored player record are kept.
	 */
	protected void resetLocalPlayerStatus() {
		this.isLocalPlayerAuthenticated = false;
		this.isLocalPlayerRegistered = false;
	}

	/**
	 * Requires an authenticated session, but not a registered one; otherwise it reports 504
	 * without any network call.
	 */
	@SuppressLint("DefaultLocale")
	protected void resetPassword(Context context, String email){
		if (!this.isLocalPlayerAuthenticated) {
			Log.d(TAG, "To perform resetPassword, local player needs to be authenticated first");
			BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", 504);
			errorObj.addParam("description", "Authentication missing");
			listener.resetPasswordFailedForPlayerWithError(errorObj);
		} else {
			BDParams params = new BDParams();
			params.put("email", BDBase64.encodeBytes(email.toLowerCase().getBytes()));
			params.put("auid", Integer.valueOf(_auid).toString());
			params.put("accessToken", _accessToken);
			params.put("udid", BDUtils.getUniqueDeviceIdentifier());
			// The device's language code goes with the request, alongside the app key under the
			// key "appKey".
			params.put("language", Locale.getDefault().getLanguage());
			params.put("appKey", BDArenaConnectorCore.getInstance().getAppKey());
			// The hash is computed from the map as it stands at this point, so any key added after
			// this line is not covered by it.
			params.put("hash", BDHashing.hashForResetPassword(params));
			BDParams _params = new BDParams();
			_params.put("method", "reset_password");
			_params.put("params", params);
			performResetPasswordInBackground(context, _params);
		}
	}

	protected void setAccessToken(String _accessToken) {
		this._accessToken = _accessToken;
	}

	protected void setAuthLoopAlreadyInProgress(
			boolean isAuthLoopAlreadyInProgress) {
		this.isAuthLoopAlreadyInProgress = isAuthLoopAlreadyInProgress;
	}

	/**
	 * Takes effect on the next failure; an offline retry timer does not read it.
	 */
	protected void setForceAutoretryIfAuthFails(boolean forceAutoretryIfAuthFails) {
		this.forceAutoretryIfAuthFails = forceAutoretryIfAuthFails;
	}

	protected void setLocalPlayerAuthenticated(boolean isLocalPlayerAuthenticated) {
		this.isLocalPlayerAuthenticated = isLocalPlayerAuthenticated;
	}

	protected void setLocalPlayerData(BDArenaPlayerData localPlayerData) {
		this.localPlayerData = localPlayerData;
	}

	protected void setLocalPlayerRegistered(boolean isLocalPlayerRegistered) {
		this.isLocalPlayerRegistered = isLocalPlayerRegistered;
	}

	/**
	 * Requires an authenticated and registered player; otherwise it reports 504 or 411 without any
	 * network call.
	 */
	protected void updateLocalPlayerProfileInfo(Context context,
			BDParams _params) {
		if (!this.isLocalPlayerAuthenticated) {
			Log.d(TAG,
					"To perform Profile Info Update, local player needs to be authenticated first");
			BDArenaError errorObj = new BDArenaError("ArenaErrorDomain",
					504);
			errorObj.addParam("description",
					"Authentication missing");
			listener.updateProfileFailedForLocalPlayerWithError(errorObj);
		} else {
			if (!this.isLocalPlayerRegistered) {
				BDArenaError errorObj = new BDArenaError("ArenaErrorDomain", 411);
				errorObj.addParam("description", "Player not registered");
				Log.d(TAG,
						"It seems that local player runs on a temp account. To perform Profile Info Update, local player needs to be registered.");
				listener.updateProfileFailedForLocalPlayerWithError(errorObj);
			} else {
				String nickname = (String) _params.get("nickname");
				String newPwd = (String) _params.get("newPassword");
				String oldPwd = (String) _params.get("oldPassword");
				// Unboxing requires isMale and dateOfBirth to be present as Boolean and Integer;
				// the nickname and both password strings must also be non-null.
				boolean isMale = (Boolean) _params.get("isMale");
				int dateOfBirth = (Integer) _params.get("dateOfBirth");
				byte[] image = null;
				try {
					image = (byte[]) _params.get("image");
				} catch (Exception e) {
				}
				BDParams params = new BDParams();
				String environment = BDArenaSettings.isRunInSandbox() ? "sandbox"
						: "live";
				params.put("environment", environment);
				params.put("app_key", BDArenaConnectorCore.getInstance()
						.getAppKey());
				params.put("udid", BDUtils.getUniqueDeviceIdentifier());
				params.put("auid", Integer.valueOf(_auid).toString());
				params.put("accessToken", _accessToken);
				params.put("nickname", BDBase64.encodeBytes(nickname.getBytes()));
				// Empty password strings are left out of the request, so a profile can be updated
				// without changing the password.
				if (newPwd.length() > 0)
					params.put("newPassword",
							BDBase64.encodeBytes(newPwd.getBytes()));
				if (oldPwd.length() > 0)
					params.put("oldPassword",
							BDBase64.encodeBytes(oldPwd.getBytes()));
				params.put("gender", isMale);
				params.put("dateOfBirth", dateOfBirth);
				if (image != null) {
					params.put("image", BDBase64.encodeBytes(image));
				}
				BDParams _params2 = new BDParams();
				_params2.put("method", "update_player");
				_params2.put("params", params);
				performUpdateProfileInBackground(context, _params2);
			}
		}
	}

	/**
	 * Logs the cause and then closes the connection the same way as the overload without an
	 * argument.
	 */
	private void closeConnection(Exception e) {
		Log.d(TAG, "Connection closed: cause-> " + e.getMessage());
		closeConnection();
	}

}

/*
 * Wraps one static Nielsen AppSdk behind a singleton that tracks page views and video playback.
 * initAppSDK must run first. All other methods except resetStopIsAlready throw
 * IllegalArgumentException while the SDK is missing, including when building its config failed. A
 * caller loads metadata for a static page or for content, reports play and playhead positions,
 * then calls stop. isStoppedAlready makes repeated stop calls reach the SDK only once, until play,
 * a metadata load, end or resetStopIsAlready clears it.
 */
package com.calterel.android.calterel.manager;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.calterel.android.calterel.utils.VariantUtils;
import com.nielsen.app.sdk.AppSdk;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSDKNielsenManager {

  private static final String TAG = "AppSDKNielsenManager";
  /**
   * Static, so one SDK object is shared by the whole process.
   */
  private static AppSdk sAppSdk;
  private static AppSDKNielsenManager INSTANCE;

  public static AppSDKNielsenManager getInstance() {
    if (INSTANCE == null) INSTANCE = new AppSDKNielsenManager();
    return INSTANCE;
  }

  /**
   * Becomes true after stop reaches the SDK and blocks further stop calls until something clears
   * it.
   */
  private boolean isStoppedAlready = false;

  private AppSDKNielsenManager() {
  }

  /**
   * Clears the stop guard before ending, so the next stop goes through to the SDK.
   */
  public void end() {
    if (sAppSdk == null) {
      throw new IllegalArgumentException("L'appSdk non è inizializzato");
    } else {
      isStoppedAlready = false;
      sAppSdk.end();
    }
  }

  public String getOptOutURL() {
    if (sAppSdk == null) {
      throw new IllegalArgumentException("L'appSdk non è inizializzato");
    } else {
      return sAppSdk.userOptOutURLString();
    }
  }

  /**
   * Only the first successful call creates the SDK, and later calls ignore their context. If the
   * JSON config throws, sAppSdk stays null and the other methods keep throwing.
   */
  public void initAppSDK(Context context) {
    if (sAppSdk == null) {
      try {
        JSONObject appSdkConfig = new JSONObject()
            .put("appid", "NIELSEN_APP_ID_PLACEHOLDER")
            .put("appversion", "2.92.0")
            .put("appname", "calterel.it")
            .put("sfcode", "it");

        sAppSdk = new AppSdk(context, appSdkConfig, null);
      } catch (JSONException e) {
        Log.e(TAG, "Couldn't prepare JSONObject for appSdkConfig", e);
      }
    }
  }

  /**
   * Starts a play session for the given channel name, then re-arms stop.
   */
  public void play(String channelName) {
    if (sAppSdk == null) {
      throw new IllegalArgumentException("L'appSdk non è inizializzato");
    } else {
      try {
        JSONObject playConfig;
        playConfig = new JSONObject().put("channelName", channelName);

        sAppSdk.play(playConfig);
        isStoppedAlready = false;
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Passes the position to the SDK unchanged.
   */
  public void playHeadPosition(long position) {
    if (sAppSdk == null) {
      throw new IllegalArgumentException("L'appSdk non è inizializzato");
    } else {
      sAppSdk.setPlayheadPosition(position);
    }
  }

  public void resetStopIsAlready() {
    isStoppedAlready = false;
  }

  /**
   * Loads content metadata with fixed values for isfullepisode, adloadtype and program; the
   * caller's four strings are passed through as given.
   */
  public void sendContentType(String assetId, String title, String length, String airDate) {
    if (sAppSdk == null) {
      throw new IllegalArgumentException("L'appSdk non è inizializzato");
    } else {
      try {
        isStoppedAlready = false;
        JSONObject metaConfig;
        metaConfig = new JSONObject()
            .put("type", "content")
            .put("assetid", assetId)
            .put("title", title)
            .put("isfullepisode", "y")
            .put("adloadtype", "2")
            .put("program", "Previsioni del tempo")
            .put("length", length)
            .put("airdate", airDate);

        sAppSdk.loadMetadata(metaConfig);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Loads static page metadata; the section depends on the app variant, and the asset id is "lid-"
   * plus the location id, so "123" becomes "lid-123".
   */
  public void sendStaticType(@NonNull String lid) {
    if (sAppSdk == null) {
      throw new IllegalArgumentException("L'appSdk non è inizializzato");
    } else {
      try {
        isStoppedAlready = false;
        JSONObject metaConfig;
        metaConfig = new JSONObject()
            .put("type", "static");

        if (VariantUtils.isLightVersion()) {
          metaConfig.put("section", "home_ilmeteolight_android");
        } else {
          metaConfig.put("section", "home");
        }
        metaConfig.put("assetid", "lid-" + lid);

        sAppSdk.loadMetadata(metaConfig);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public void stop() {
    if (sAppSdk == null) {
      throw new IllegalArgumentException("L'appSdk non è inizializzato");
    } else {
      if (!isStoppedAlready) {
        isStoppedAlready = true;
        sAppSdk.stop();
      }
    }
  }
}

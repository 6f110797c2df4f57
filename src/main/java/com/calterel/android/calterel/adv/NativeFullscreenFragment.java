/*
 * Shows one full-screen native ad in a fragment and, through static helpers, decides whether to
 * request such an ad and builds the request. loadAd runs its guards in turn: the extra
 * entitlement, ad consent, the remote config flag, then the wait since the last impression. Any
 * guard that fails calls onAdFailedToLoad before loadAd returns. Otherwise an AdLoader forwards a
 * fill or a failure to the listener, and on impression writes the time to private preferences,
 * which the next loadAd reads. The caller hands the loaded ad to setNativeAd before the view is
 * created, and a navigation listener before the arrows are tapped.
 */
package com.calterel.android.calterel.adv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.BillingManager;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.AnalyticsUtils;

import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class NativeFullscreenFragment extends Fragment {

    /**
     * Assigned only through setNativeAd; onCreateView dereferences it, so it must be non-null by
     * then.
     */
    private NativeAd nativeAd = null;
    private NativeFullscreenNavigationListener navigationListener = null;

    /**
     * loadAd reports through these; guard failures arrive synchronously, SDK results later on its
     * callbacks.
     */
    public interface NativeFullScreenListener {
        void onAdFailedToLoad();
        void onAdLoaded(NativeAd ad);
    }

    /**
     * Receives true from the left arrow and false from the right arrow.
     */
    public interface NativeFullscreenNavigationListener {
        void performScroll(boolean left);
    }

    /**
     * Never returns null: if FragmentsManager has no instance or building the params throws, an
     * empty bundle is returned.
     */
    private static Bundle createAdParams(Context context) {
        Bundle res = null;
        try {
            if (FragmentsManager.getInstance() != null) {
                res = createDFPCustomParams(context, FragmentsManager.getInstance().getCurrentMeteoInfo());
            }
        } catch (Exception ignored) {}
        if (res == null) {
            res = new Bundle();
        }
        return res;
    }

    /**
     * The stored user_uuid, when present, becomes the publisher provided id; each param is added
     * both as custom targeting and, as a whole bundle, as extras for the banner adapter.
     */
    private static AdManagerAdRequest.Builder createAdRequest(Context context) {
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String userUuid = sp.getString("user_uuid", null);
        if (userUuid != null) builder.setPublisherProvidedId(userUuid);
        Bundle extra = createAdParams(context);
        for (String key : extra.keySet()) {
            // Concatenation turns every value into text, so the int 3 is sent as "3".
            builder.addCustomTargeting(key, extra.get(key) + "");
        }
        builder.addCustomEventExtrasBundle(GADMAdmobBannerAdapter.class, extra);
        ContentUrlMapper.setContentUrl(builder, context);
        return builder;
    }

    /**
     * start, newmediation and app_version are always set; the location and forecast keys share one
     * try, so an exception keeps the keys already put and drops the rest.
     */
    private static Bundle createDFPCustomParams(Context context, Meteo meteoInfo) {
        Bundle b = new Bundle();
        b.putInt("start", MainActivity.getTodayLaunchCount(context));
        b.putInt("newmediation", 1);
        b.putString("app_version", AnalyticsUtils.getMinorAppVersion(context));
        if (meteoInfo != null) {
            try {
                b.putString("com", (String) meteoInfo.getLocalita().get("nome"));
                b.putString("pid", (String) meteoInfo.getLocalita().get("pid"));
                if (meteoInfo.getLocalita().get("rid") != null) {
                    b.putString("rid", (String) meteoInfo.getLocalita().get("rid"));
                }
                if (meteoInfo.getDaily() != null) {
                    // Only the first daily entry, taken as today, is read for min, max and symbol.
                    String rawMin = (String) ((Map) meteoInfo.getDaily().get(0)).get("min");
                    // Strips the degree sign, so "12°" becomes "12".
                    String rawGradiMin = rawMin.replaceAll("°", "");
                    b.putString("tmin", rawGradiMin);
                    String rawMax = (String) ((Map) meteoInfo.getDaily().get(0)).get("max");
                    String rawGradiMax = rawMax.replaceAll("°", "");
                    b.putString("tmax", rawGradiMax);
                    String rawSimbolo = (String) ((Map) meteoInfo.getDaily().get(0)).get("simbolo");
                    int simbolo = Integer.parseInt(rawSimbolo);
                    // Codes of 100 or more are folded down by 100: 103 becomes 3, while 99 stays
                    // 99.
                    if (simbolo >= 100) simbolo = simbolo - 100;
                    b.putInt("previsione", simbolo);
                }
                if (meteoInfo.getAdvTargeting() != null && meteoInfo.getAdvTargeting().size() > 0) {
                    // Copied last, so a targeting key named like an earlier one, such as pid,
                    // replaces that value.
                    for (String key : meteoInfo.getAdvTargeting().keySet()) b.putString(key, (String) meteoInfo.getAdvTargeting().get(key));
                }
            } catch (Exception ignored) {}
        }
        return b;
    }

    /**
     * Package-visible entry used by the impression callback to start the wait period.
     */
    static void recordAdShown(Context context) {
        setAdShowed(context);
    }

    /**
     * Returns -1 when no impression was ever stored, which loadAd's greater-than-zero test treats
     * as no wait.
     */
    private static long getLastAdShowedTime(Context context) {
        return context.getSharedPreferences("native_ad_fullscreen", Context.MODE_PRIVATE).getLong("last_ad_showed_time", -1);
    }

    public static void loadAd(final Context context, final NativeFullScreenListener listener) {
        // Each guard returns right after reporting failure, so no request is built when any check
        // fails.
        if (BillingManager.getInstance().isExtraActive()) {
            listener.onAdFailedToLoad();
            return;
        }
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
        if (!consentInformation.canRequestAds()) {
            listener.onAdFailedToLoad();
            return;
        }
        if (!FirebaseRemoteConfigManager.getInstance().isAdvNativeFullscreenEnabled()) {
            listener.onAdFailedToLoad();
            return;
        }
        // Skip the request while the configured wait since the last shown ad has not elapsed
        long waitSeconds = FirebaseRemoteConfigManager.getInstance().getAdvNativeFullscreenWait();
        long lastTimeShowd = getLastAdShowedTime(context);
        long now = System.currentTimeMillis();
        // With a wait of 60 seconds and the last impression 30000 ms ago, 30000 < 60000 and the
        // request is skipped; at 61000 ms it proceeds.
        if (lastTimeShowd > 0 && (now - lastTimeShowd) < (waitSeconds * 1000)) {
            listener.onAdFailedToLoad();
            return;
        }
        String name = FirebaseRemoteConfigManager.getInstance().getAdvNativeFullscreenAdUnit();
        // The ad unit comes from remote config; options ask for portrait media and AdChoices in
        // the top right corner.
        final AdLoader adLoader = new AdLoader.Builder(context, name)
                .forNativeAd(nativeAd -> {
                    Log.d("calteRelNativeFullscreen", "Filled");
                    listener.onAdLoaded(nativeAd);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        Log.d("calteRelNativeFullscreen", "No fill");
                        listener.onAdFailedToLoad();
                    }

                    @Override
                    public void onAdImpression() {
                        Log.d("calteRelNativeFullscreen", "Impression");
                        // The wait is timed from the impression, not from the fill, so an ad
                        // loaded but never shown does not delay the next one.
                        NativeFullscreenFragment.recordAdShown(context);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                        .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_PORTRAIT)
                        .build()).build();
        Log.d("calteRelNativeFullscreen", "Start request");
        adLoader.loadAd(createAdRequest(context).build());
    }

    private static void setAdShowed(Context context) {
        // Same preferences file and key that getLastAdShowedTime reads.
        SharedPreferences sp = context.getSharedPreferences("native_ad_fullscreen", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("last_ad_showed_time", System.currentTimeMillis());
        // apply writes in the background, so a read immediately afterwards still sees the new
        // value from memory.
        editor.apply();
    }

    /**
     * Leaves the field set, so the fragment still holds the destroyed ad afterwards.
     */
    public void destroyAd() {
        if (nativeAd != null) nativeAd.destroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Each asset view gets its text and is registered with the NativeAdView before setNativeAd
        // is called at the end.
        View v =  inflater.inflate(R.layout.fragment_native_fullscreen, container, false);
        NativeAdView myView = v.findViewById(R.id.native_ad_view);
        TextView tv = v.findViewById(R.id.native_ad_headline);
        tv.setText(nativeAd.getHeadline());
        myView.setHeadlineView(tv);
        tv = v.findViewById(R.id.native_ad_body);
        tv.setText(nativeAd.getBody());
        myView.setBodyView(tv);
        tv = v.findViewById(R.id.native_ad_cta);
        tv.setText(nativeAd.getCallToAction());
        myView.setCallToActionView(tv);
        MediaView mediaView = v.findViewById(R.id.native_ad_media_view);
        myView.setMediaView(mediaView);
        // When there is no media content the media view stays registered but empty.
        if (nativeAd.getMediaContent() != null) {
            mediaView.setMediaContent(nativeAd.getMediaContent());
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        myView.setNativeAd(nativeAd);
        // The arrows only delegate scrolling; navigationListener must be set before either is
        // tapped.
        v.findViewById(R.id.native_fullscreen_arrow_left).setOnClickListener(v1 -> {
            navigationListener.performScroll(true);
        });
        v.findViewById(R.id.native_fullscreen_arrow_right).setOnClickListener(v12 -> {
            navigationListener.performScroll(false);
        });
        return v;
    }

    public void setNativeAd(NativeAd ad) {
        // Must be called before the fragment's view is created.
        nativeAd = ad;
    }

    public void setNavigationListener(NativeFullscreenNavigationListener listener) {
        navigationListener = listener;
    }
}

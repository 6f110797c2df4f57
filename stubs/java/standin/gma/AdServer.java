// Part of the Google Mobile Ads stand-in (not a GMA class): what the stand-in ad server answers and what it was asked.
// Every load answers "no fill" unless a test's own call says to fill (fill(...)); every request is recorded (ad unit,
// format, request) and every ad it delivers, for tests to read back. Answers reach the caller's listener on the main
// thread, as the SDK does.
package standin.gma;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class AdServer {

    /** One ad request as the stand-in received it. */
    public static final class Request {
        public final String adUnitId;
        public final String format;
        public final AdRequest request;

        Request(String adUnitId, String format, AdRequest request) {
            this.adUnitId = adUnitId;
            this.format = format;
            this.request = request;
        }
    }

    /** The ad a filled native request gets: its texts. */
    public static final class NativeAssets {
        public final String headline;
        public final String body;
        public final String callToAction;

        public NativeAssets(String headline, String body, String callToAction) {
            this.headline = headline;
            this.body = body;
            this.callToAction = callToAction;
        }
    }

    /** The ad a filled custom-format request gets: its text assets and its image assets (by address). */
    public static final class CustomFormatAssets {
        public final Map<String, String> texts;
        public final Map<String, String> images;

        public CustomFormatAssets(Map<String, String> texts, Map<String, String> images) {
            this.texts = texts;
            this.images = images;
        }
    }

    private static final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private static final List<Object> delivered = Collections.synchronizedList(new ArrayList<>());
    private static volatile boolean fill = false;
    private static volatile NativeAssets nativeAssets = new NativeAssets("", "", "");
    private static volatile CustomFormatAssets customFormatAssets =
            new CustomFormatAssets(Collections.emptyMap(), Collections.emptyMap());

    private AdServer() {
    }

    /** A test's own call: from now on every request fills (banners load, native requests get these assets). */
    public static void fill(NativeAssets assets) {
        fill = true;
        if (assets != null) {
            nativeAssets = assets;
        }
    }

    /** A test's own call: from now on every request fills; custom-format requests get these assets. */
    public static void fillCustomFormat(CustomFormatAssets assets) {
        fill = true;
        if (assets != null) {
            customFormatAssets = assets;
        }
    }

    /** Back to the default: every request answers "no fill"; the recorded requests are forgotten. */
    public static void reset() {
        fill = false;
        nativeAssets = new NativeAssets("", "", "");
        customFormatAssets = new CustomFormatAssets(Collections.emptyMap(), Collections.emptyMap());
        requests.clear();
        delivered.clear();
    }

    public static List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Records the request; answers whether it fills. */
    public static boolean receive(String adUnitId, String format, AdRequest request) {
        requests.add(new Request(adUnitId, format, request));
        return fill && adUnitId != null && !adUnitId.isEmpty();
    }

    /** Records an ad handed to the app; returns it. */
    public static <T> T deliver(T ad) {
        delivered.add(ad);
        return ad;
    }

    /** The ads handed to the app, in order (StandInNativeAd, StandInCustomFormatAd, StandInInterstitialAd). */
    public static List<Object> delivered() {
        synchronized (delivered) {
            return new ArrayList<>(delivered);
        }
    }

    public static NativeAssets nativeAssets() {
        return nativeAssets;
    }

    public static CustomFormatAssets customFormatAssets() {
        return customFormatAssets;
    }

    public static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}

// Stand-in for Google's User Messaging Platform com.google.android.ump.UserMessagingPlatform: the consent service of
// the app. The consent status starts REQUIRED (consent is asked for) and is kept in the app's own preferences; a
// consent form is available once the info is updated. Showing the form records the user's answer (the one set with
// standin.ump.ConsentAnswer, default: consent to all), writes the IAB TCF v2 values (IABTCF_* keys of the default
// SharedPreferences) as a consent SDK does, and tells the dismissed listener. canRequestAds() is true once consent is
// OBTAINED. Listeners run on the main thread.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import standin.ump.ConsentAnswer;
import standin.ump.TcfString;

public final class UserMessagingPlatform {

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(@NonNull ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(@NonNull FormError formError);
    }

    private static final String STORE = "ump_standin_consent";
    private static final String KEY_STATUS = "consent_status";
    private static final String KEY_INFO_UPDATED = "info_updated";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private UserMessagingPlatform() {
    }

    @NonNull
    public static ConsentInformation getConsentInformation(@NonNull Context context) {
        return new Information(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public static void loadConsentForm(@NonNull Context context,
                                       @NonNull OnConsentFormLoadSuccessListener successListener,
                                       @NonNull OnConsentFormLoadFailureListener failureListener) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        MAIN.post(() -> {
            if (!store(app).getBoolean(KEY_INFO_UPDATED, false)) {
                failureListener.onConsentFormLoadFailure(new FormError(FormError.ErrorCode.INVALID_OPERATION,
                        "No available form can be built."));
            } else {
                successListener.onConsentFormLoadSuccess(new Form(app));
            }
        });
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private static final class Information implements ConsentInformation {
        private final Context context;

        Information(Context context) {
            this.context = context;
        }

        @Override
        public void requestConsentInfoUpdate(@NonNull Activity activity, @NonNull ConsentRequestParameters params,
                                             @NonNull OnConsentInfoUpdateSuccessListener onConsentInfoUpdateSuccessListener,
                                             @NonNull OnConsentInfoUpdateFailureListener onConsentInfoUpdateFailureListener) {
            // Always succeeds without any network request and ignores the activity and params,
            // including the under-age tag. UMP asks its server instead and may call the failure
            // listener.
            store(context).edit().putBoolean(KEY_INFO_UPDATED, true).apply();
            MAIN.post(onConsentInfoUpdateSuccessListener::onConsentInfoUpdateSuccess);
        }

        @Override
        public int getConsentStatus() {
            // Before any update this gives REQUIRED, where UMP gives UNKNOWN until consent info
            // has been requested.
            return store(context).getInt(KEY_STATUS, ConsentStatus.REQUIRED);
        }

        @Override
        public boolean isConsentFormAvailable() {
            // True after any update here, whereas UMP bases this on whether a form is configured
            // for the app.
            return store(context).getBoolean(KEY_INFO_UPDATED, false);
        }

        @Override
        public boolean canRequestAds() {
            int status = getConsentStatus();
            return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
        }

        @Override
        public void reset() {
            store(context).edit().clear().apply();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            for (String key : prefs.getAll().keySet()) {
                if (key.startsWith("IABTCF_")) {
                    editor.remove(key);
                }
            }
            editor.apply();
        }
    }

    private static final class Form implements ConsentForm {
        private final Context context;

        Form(Context context) {
            this.context = context;
        }

        @Override
        public void show(@NonNull Activity activity, @NonNull OnConsentFormDismissedListener onConsentFormDismissedListener) {
            // No form is shown and the activity is ignored, unlike UMP, which waits for the user's
            // choice in a displayed form. The preset answer is recorded at once, and vendor
            // consents and legitimate interests are written as empty strings.
            boolean[] purposes = ConsentAnswer.get().purposeConsents();
            long now = System.currentTimeMillis();
            StringBuilder purposeConsents = new StringBuilder();
            for (boolean p : purposes) {
                purposeConsents.append(p ? '1' : '0');
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putInt("IABTCF_CmpSdkID", TcfString.CMP_ID)
                    .putInt("IABTCF_CmpSdkVersion", TcfString.CMP_VERSION)
                    .putInt("IABTCF_PolicyVersion", TcfString.POLICY_VERSION)
                    .putInt("IABTCF_gdprApplies", 1)
                    .putString("IABTCF_PublisherCC", "IT")
                    .putInt("IABTCF_PurposeOneTreatment", 0)
                    .putInt("IABTCF_UseNonStandardTexts", 0)
                    .putString("IABTCF_TCString", TcfString.encode(now, purposes))
                    .putString("IABTCF_PurposeConsents", purposeConsents.toString())
                    .putString("IABTCF_PurposeLegitimateInterests", "")
                    .putString("IABTCF_VendorConsents", "")
                    .putString("IABTCF_VendorLegitimateInterests", "")
                    .putString("IABTCF_SpecialFeaturesOptIns", "")
                    .apply();
            store(context).edit().putInt(KEY_STATUS, ConsentInformation.ConsentStatus.OBTAINED).apply();
            MAIN.post(() -> onConsentFormDismissedListener.onConsentFormDismissed(null));
        }
    }
}

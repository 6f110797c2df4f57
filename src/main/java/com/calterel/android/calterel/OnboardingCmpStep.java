/*
 * Resolves the consent page of onboarding. A consent-info request and form load start at creation,
 * and show() is called later when the page appears. The preloadSettled and showRequested flags
 * make sure whichever of the two finishes last calls proceed(). The flow may show the consent
 * form, then compare the stored purpose consents with a remote all-consent string. On a mismatch
 * it either resets consent and asks again, or offers a dialog to return to consent, continue in
 * limited mode, or purchase, with the purchase result arriving through the billing listener. Every
 * ending goes through complete(), guarded by finished so the callback runs once.
 */
package com.calterel.android.calterel;

import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.ProductDetails;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.calterel.android.calterel.manager.BillingManager;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.LimitedModeManager;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.views.DialogExtras;

/**
 * The CMP/paywall consent step of {@link OnboardingActivity}.
 *
 * Owns the consent → extras → purchase flow:
 *  - {@link #preload} checks whether the consent form is needed and loads it in the background;
 *  - {@link #show} proceeds with the flow as soon as the preload has settled and calls
 *    the given callback once consent/extras are resolved.
 */
public class OnboardingCmpStep implements BillingManager.BillingListener {

    /**
     * Analytics event names, each sent with null parameters.
     */
    private static final String EVENT_CONSENT_ACCEPTED = "cmp_consent_accepted";
    private static final String EVENT_SUBSCRIPTION_PURCHASED = "cmp_subscription_purchased";
    private static final String EVENT_CONTINUE_LIMITED = "cmp_continue_limited";

    private final AppCompatActivity activity;

    /**
     * Stays null when isCmpNeeded was false; proceed and restartConsentFlow then complete without
     * any UI.
     */
    private ConsentInformation consentInformation;
    private ConsentForm preloadedForm;      // ready to show — when non-null, proceed() shows it directly
    private boolean skip = false;           // no consent flow needed (extra active, CMP disabled, error, no form)
    /**
     * Set by every preload outcome, success or error, so show() is never left waiting.
     */
    private boolean preloadSettled = false;
    /**
     * True only when show() ran before the preload settled; settlePreload then calls proceed().
     */
    private boolean showRequested = false;
    private Runnable onComplete;

    // Set once the step has completed, so onComplete runs only once.
    private boolean finished = false;

    /**
     * Private, so every instance comes from preload() and loading always starts at creation.
     */
    private OnboardingCmpStep(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Creates the step and starts the consent-info update and form loading in the background.
     */
    public static OnboardingCmpStep preload(AppCompatActivity activity) {
        OnboardingCmpStep step = new OnboardingCmpStep(activity);
        step.beginPreload();
        return step;
    }

    /**
     * Displays the step once the preload has settled. {@code onComplete} is called once
     * consent/extras are resolved.
     */
    public void show(Runnable onComplete) {
        // Stored first so that whichever path later reaches complete() can run it.
        this.onComplete = onComplete;
        // For example, if the preload settled while the user was still on the location page,
        // proceed runs now; if the user reached this page before the network reply, settlePreload
        // runs it later.
        if (preloadSettled) {
            proceed();
        } else {
            // The preload is still in flight: settlePreload() will proceed.
            showRequested = true;
        }
    }

    private void complete() {
        // Several asynchronous paths can reach this method (form errors, dialog actions, billing
        // results); only the first has any effect.
        if (finished) return;
        finished = true;
        // Drops the listener registered in purchaseItem, so later billing callbacks no longer
        // reach this step.
        BillingManager.getInstance(activity).removeBillingListener();

        // Enable the analytics services allowed by the consent
        AnalyticsUtils.getInstance().enableAvailableAnalyticsService();

        // Set analytics user property cmp user consent
        AnalyticsUtils.getInstance().setUserPropertyCMPConsentStatus();

        if (onComplete != null) onComplete.run();
    }

    /**
     * The flow runs only when the remote flag is on and no extra is active; otherwise the preload
     * marks skip.
     */
    private boolean isCmpNeeded() {
        return FirebaseRemoteConfigManager.getInstance().isAccettaPaghiEnabled()
                && !BillingManager.getInstance(activity).isExtraActive();
    }

    /**
     * Asks the UMP backend for the consent info and, when a form is available, loads it.
     */
    private void beginPreload() {
        if (!isCmpNeeded()) {
            skip = true;
            settlePreload();
            return;
        }

        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);

        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> {
                    // A form is loaded only when UMP reports one available; otherwise the step is
                    // skipped.
                    if (consentInformation.isConsentFormAvailable()) {
                        // Keep the loaded form: proceed() shows it later.
                        UserMessagingPlatform.loadConsentForm(
                                activity,
                                consentForm -> {
                                    preloadedForm = consentForm;
                                    settlePreload();
                                },
                                formError -> {
                                    // An unloadable form skips the step.
                                    skip = true;
                                    settlePreload();
                                });
                    } else {
                        skip = true;
                        settlePreload();
                    }
                },
                (FormError requestInfoUpdateError) -> {
                    Log.d("CMP ERROR", requestInfoUpdateError.toString());
                    // The error path must settle too, otherwise the step would never proceed.
                    skip = true;
                    settlePreload();
                });
    }

    private void settlePreload() {
        preloadSettled = true;
        if (showRequested) {
            proceed();
        }
    }

    private void proceed() {
        // Guards against proceeding after completion.
        if (finished) return;
        if (skip || consentInformation == null) {
            complete();
        } else if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            // Status REQUIRED with a loaded form: it is shown immediately, with no second network
            // round trip.
            if (preloadedForm != null) {
                ConsentForm form = preloadedForm;
                // Cleared so this form object is shown at most once; any later showing reloads
                // through loadCMPForm.
                preloadedForm = null;
                showConsentForm(form);
            } else {
                // No preloaded form: load it now.
                loadCMPForm(false);
            }
        } else {
            // Consent is not REQUIRED, so the stored consents are checked in the mode that resets
            // and retries on a mismatch.
            checkIfNoConsentAndShowExtra(false);
        }
    }

    /**
     * With false, a mismatch resets consent and asks again; with true (only after the form was
     * shown and dismissed), a mismatch shows the extras dialog.
     */
    private void checkIfNoConsentAndShowExtra(boolean loadExtraIfNeeded) {
        if (BillingManager.getInstance(activity).isExtraActive()) {
            LimitedModeManager.setActive(activity, false);
            complete();
            return;
        }

        // The IAB TCF purpose-consent string in the default preferences must equal the remote
        // all-consent string, ignoring case, to count as full consent.
        String purposeConsents = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("IABTCF_PurposeConsents", null);
        String cmpAllConsentString = FirebaseRemoteConfigManager.getInstance().getCMPAllConsentString();

        // A missing stored string counts as a mismatch.
        if (purposeConsents != null && purposeConsents.equalsIgnoreCase(cmpAllConsentString)) {
            if (loadExtraIfNeeded) {
                // The accepted event is sent only right after the user has seen the form.
                AnalyticsUtils.getInstance().sendEvent(EVENT_CONSENT_ACCEPTED, null);
            }
            LimitedModeManager.setActive(activity, false);
            complete();
        } else {
            if (!loadExtraIfNeeded) {
                // Resetting clears the stored consent, so the info update that follows reports
                // whether the form is needed again.
                consentInformation.reset();
                restartConsentFlow();
                return;
            }
            showExtrasDialog();
        }
    }

    private void restartConsentFlow() {
        if (finished) return;
        if (consentInformation == null) {
            complete();
            return;
        }

        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> {
                    // The form is loaded only when it is available and still REQUIRED after the
                    // reset; otherwise the step completes without asking.
                    if (consentInformation.isConsentFormAvailable()
                            && consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                        loadCMPForm(false);
                    } else {
                        complete();
                    }
                },
                (FormError requestInfoUpdateError) -> {
                    Log.d("CMP ERROR", requestInfoUpdateError.toString());
                    complete();
                });
    }

    private void loadCMPForm(boolean checkCMP) {
        UserMessagingPlatform.loadConsentForm(
                activity,
                consentForm -> {
                    // The status is read again when the form finishes loading; REQUIRED shows the
                    // form, and any other status checks the stored consents.
                    if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                        showConsentForm(consentForm);
                    } else {
                        checkIfNoConsentAndShowExtra(checkCMP);
                    }
                },
                formError -> complete());
    }

    private void showConsentForm(ConsentForm consentForm) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong("iab_cmp_last_seen_timestamp", System.currentTimeMillis())
                .apply();

        // The dismissal callback runs with or without an error and reloads with checkCMP true. A
        // status still REQUIRED shows the form again, and otherwise partial consent leads to the
        // extras dialog.
        consentForm.show(
                activity,
                formError -> {
                    AnalyticsUtils.getInstance().setUserPropertyCMPConsentStatus();

                    loadCMPForm(true);
                }
        );
    }

    private void showExtrasDialog() {
        DialogExtras extras = DialogExtras.inflateAndLoad(activity);
        final AlertDialog alertDialog = new MaterialAlertDialogBuilder(activity)
                .setView(extras)
                .setCancelable(true)
                .setOnCancelListener((dialog) -> {
                    // Cancelling the dialog by back or outside touch acts like the back-to-consent
                    // button.
                    consentInformation.reset();
                    restartConsentFlow();
                })
                .show();
        extras.setListener(new DialogExtras.DialogExtrasListener() {
            @Override
            public void backToConsentPressed() {
                alertDialog.dismiss();
                consentInformation.reset();
                restartConsentFlow();
            }

            @Override
            public void continueLimitedPressed() {
                alertDialog.dismiss();
                AnalyticsUtils.getInstance().sendEvent(EVENT_CONTINUE_LIMITED, null);
                // Limited mode is turned on only through this choice.
                LimitedModeManager.setActive(activity, true);
                complete();
            }

            @Override
            public void purchaseItem(ProductDetails productDetails) {
                alertDialog.dismiss();
                // The listener is registered before launching billing, so the purchase result
                // reaches needsToRefreshUI.
                BillingManager.getInstance(activity).setBillingListener(OnboardingCmpStep.this);
                BillingManager.getInstance(activity).launchBillingFlow(activity, productDetails, true);
            }
        });
        applyTabletSizing(alertDialog);
    }

    /** Applies the 60% height cap on tablets. */
    private void applyTabletSizing(AlertDialog dialog) {
        // Applies only on tablets, and only when the dialog has a window.
        if (!activity.getResources().getBoolean(R.bool.isTablet)) return;
        if (dialog.getWindow() == null) return;
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // For example, a display 2000 px tall gives a dialog 1200 px tall.
        params.height = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.6f);
        dialog.getWindow().setAttributes(params);
    }

    // Implements BillingManager.BillingListener

    @Override
    public void needsToRefreshUI(boolean refreshUI) {
        // Removed first, so only one billing result is handled per purchase attempt.
        BillingManager.getInstance(activity).removeBillingListener();
        // True is handled as a completed purchase; false sends the user back through the consent
        // request.
        if (refreshUI) {
            AnalyticsUtils.getInstance().sendEvent(EVENT_SUBSCRIPTION_PURCHASED, null);
            LimitedModeManager.setActive(activity, false);
            complete();
        } else {
            restartConsentFlow();
        }
    }
}

/*
 * Decides in onCreate which screen comes first and starts the onboarding through
 * onboardingLauncher. An OK result from OnboardingActivity leads to openMain, and any other result
 * closes the app. openMain copies the launch intent onto a MainActivity intent and then finishes,
 * so Back never returns here.
 */
package com.calterel.android.calterel;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: on a first run it runs the onboarding, after an update the onboarding's "what's
 * new" pages once, then it opens MainActivity with the extras, action and data it was started
 * with (widget settings link, push, deep link).
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Registered as a field initializer, which is before the activity starts, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> onboardingLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    openMain();
                } else {
                    finish();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated while the onboarding runs: its result comes back to the launcher above.
        if (savedInstanceState != null) return;

        if (!OnboardingActivity.isOnboardingCompleted(this)) {
            onboardingLauncher.launch(new Intent(this, OnboardingActivity.class));
        } else if (getSharedPreferences("last_update", 0)
                .getInt(OnboardingActivity.PREF_WHATS_NEW_LAST_SHOWN_VERSION_CODE, 0) < versionCode()) {
            // Reached when the stored version code is below the installed one. For example, a
            // stored 0 against an installed 42 shows the pages, while an equal or higher stored
            // value goes straight to MainActivity.
            Intent whatsNew = new Intent(this, OnboardingActivity.class);
            whatsNew.putExtra(OnboardingActivity.EXTRA_ENTRY_MODE, OnboardingActivity.ENTRY_MODE_UPDATE);
            onboardingLauncher.launch(whatsNew);
        } else {
            openMain();
        }
    }

    private int versionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returning 0 makes the what's new check false for any stored value of 0 or more, so
            // the pages are skipped.
            return 0;
        }
    }

    private void openMain() {
        Intent main = new Intent(this, MainActivity.class);
        Intent started = getIntent();
        if (started.getExtras() != null) {
            main.putExtras(started.getExtras());
        }
        // A start from the launcher icon gives MainActivity an intent without action or data. Any
        // other start, such as a deep link view, carries both over.
        if (!Intent.ACTION_MAIN.equals(started.getAction())) {
            main.setAction(started.getAction());
            main.setData(started.getData());
        }
        startActivity(main);
        finish();
    }
}

package com.calrolin.bdarenaconnector.modules.adv;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

public class BDArenaAdvActivity extends FragmentActivity implements BDArenaAdvWebFragment.BDArenaWebFragmentListener {
    /**
     * Shared by all instances: set true in onCreate, and cleared in onPause or when a market link
     * is forwarded.
     */
    private static boolean isRunning = false;

    public static boolean isRunning() {
        return isRunning;
    }

    @Override
    public void onClose() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isRunning = true;

        // The no-title feature has to be requested before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(getResources().getIdentifier("bdarenaconnector_adv_activity_layout", "layout", getPackageName()));

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry an "url" extra; it is read without a null check.
        String url = extras.getString("url");

        if (url.startsWith("market://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
            isRunning = false;
            finish();
        } else {
            // Resources are found by name at runtime rather than through generated R constants.
            int contentId = getResources().getIdentifier("content", "id", getPackageName());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(contentId, BDArenaAdvWebFragment.newInstance(url));
            ft.commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        isRunning = false;
    }
}

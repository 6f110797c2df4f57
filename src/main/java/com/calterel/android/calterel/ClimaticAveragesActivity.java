/*
 * Hosts a ClimaticAveragesFragment full screen: the launching intent's extras become the
 * fragment's arguments, and the fragment is placed in the fragment container of
 * activity_climatic_averages.
 */
package com.calterel.android.calterel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calterel.android.calterel.fragment.ClimaticAveragesFragment;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.utils.WindowInsetUtils;

public class ClimaticAveragesActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so that resources this activity resolves use the app font scale
        // from ThemeUtils.
        super.attachBaseContext(ThemeUtils.wrapWithAppFontScale(base));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getIntent().getExtras();

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.activity_climatic_averages, null);
        setContentView(view);

        // Content is drawn edge to edge behind the system bars, and inset handling for
        // main_container is handed to WindowInsetUtils.
        WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.main_container), WindowInsetUtils::setViewInsetForFullscreen);

        // Without extras, no fragment is added and the container stays empty. With extras, the
        // fragment is replaced on every onCreate, including after recreation.
        if (bundle != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = new ClimaticAveragesFragment();
            fragment.setArguments(bundle);
            ft.replace(R.id.fragment_container_view, fragment);
            // The commit runs synchronously, so the fragment is attached before onCreate returns.
            ft.commitNowAllowingStateLoss();
        }
    }
}

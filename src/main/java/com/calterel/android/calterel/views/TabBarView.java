/*
 * Implements the bottom tab bar: a layout of icon buttons whose clicks all pass through one
 * handler. The handler opens home, radar or support through the current menu fragment, replaces
 * the content with settings, launches PositionActivity, or shares the current forecast URL.
 * Selection is drawn by first resetting every icon to its theme variant with a borderless ripple
 * background, then giving the chosen button a theme capsule background. The location icon turns
 * blue whenever foreground location permission is granted. A shared preference controls whether
 * the bar is shown, and the light variant hides the radar button.
 */
package com.calterel.android.calterel.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.calterel.android.calterel.PositionActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.fragment.SettingsFragment;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.LocationManager;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.MeteoResourceUtil;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.utils.VariantUtils;

public class TabBarView extends LinearLayout {

    /**
     * Looked up in init; radarButton is still fetched in the light version, because resetButtons
     * and clearCapsule touch all six buttons.
     */
    private ImageView homeButton, locationButton, radarButton, shareButton, supportButton, settingsButton;
    /**
     * Set for every button except location, including share, although sharing does not move the
     * capsule.
     */
    private int selectedButtonID;

    public TabBarView(Context context) {
        super(context);

        init(context);
    }

    public TabBarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TabBarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Mantiene la posizione del marker (cerchio blu) blu quando si visualizza il contenuto anche se non è più premuto
     */
    private void applyActiveColorToLocation() {
        // Runs after the other icons are reset, so with permission granted the blue icon replaces
        // the theme position icon.
        if (isLocalizationActive())
            locationButton.setImageResource(R.drawable.icon_position_blue);
        else
            locationButton.setImageDrawable(themeIcon("icon_position_" + ThemeUtils.getThemeName(getContext())));
    }

    private void buttonSelected(int buttonID) {

        // Location opens a separate activity and returns early, so the current selection and
        // capsule stay unchanged.
        if (buttonID == R.id.tab_bar_button_location) {
            FragmentsManager.getInstance().getMainActivity().setSkipLoadInterstitial(true);
            getContext().startActivity(new Intent(getContext(), PositionActivity.class));
            return;
        }

        selectedButtonID = buttonID;

        if (buttonID == R.id.tab_bar_button_home) {
            setHomeSelected();
            FragmentsManager.getInstance().getActualMenuFragment().showHome(true);
        } else if (buttonID == R.id.tab_bar_button_radar) {
            setRadarSelected();
            FragmentsManager.getInstance().getActualMenuFragment().showRadarInteractive();
        } else if (buttonID == R.id.tab_bar_button_share) {
            Meteo meteo = FragmentsManager.getInstance().getCurrentMeteoInfo();

            // Sharing needs both a current forecast and its URL; if either is missing, the tap
            // does nothing.
            if (meteo != null && meteo.getAdvContentUrl() != null) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Strips every literal "?standard=1" from the URL, e.g. ".../page?standard=1"
                // becomes ".../page".
                sendIntent.putExtra(Intent.EXTRA_TEXT, meteo.getAdvContentUrl().replace("?standard=1", ""));
                sendIntent.setType("text/plain");

                Intent shareIntent = Intent.createChooser(sendIntent, "Share");
                getContext().startActivity(shareIntent);
            }
        } else if (buttonID == R.id.tab_bar_button_support) {
            setSupportSelected();
            FragmentsManager.getInstance().getActualMenuFragment().showSupport();
        } else if (buttonID == R.id.tab_bar_button_settings) {
            setSettingsSelected();
            // Settings replaces the content fragment directly, unlike home, radar and support,
            // which go through the current menu fragment.
            FragmentsManager.getInstance().setContentFragment(new SettingsFragment(), false);
        }

    }

    /**
     * Resolves the theme's borderless selectable background so unselected buttons keep their touch
     * ripple instead of the capsule.
     */
    private void clearCapsule(ImageView imageView) {
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
        imageView.setBackgroundResource(outValue.resourceId);
    }

    private void init(Context context) {

        // Inflated without attaching and then added, so the tab bar holds the inflated
        // LinearLayout as its single child.
        LinearLayout mainLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_tab_bar, this, false);
        addView(mainLayout);

        homeButton = mainLayout.findViewById(R.id.tab_bar_button_home);
        homeButton.setOnClickListener(v -> buttonSelected(v.getId()));

        locationButton = mainLayout.findViewById(R.id.tab_bar_button_location);
        locationButton.setOnClickListener(v -> buttonSelected(v.getId()));

        radarButton = mainLayout.findViewById(R.id.tab_bar_button_radar);

        if (VariantUtils.isLightVersion()) {
            // La lite version non deve mostrare il tasto del radar interattivo.
            View radarButtonContainer = mainLayout.findViewById(R.id.tab_bar_button_radar_container);
            radarButtonContainer.setVisibility(View.GONE);

            // Imposta il peso del layout a 5 perché è stato tolto il tasto del radar.
            mainLayout.setWeightSum(5);
        } else {
            // Only the full version wires the radar click; in the light version the button stays
            // hidden with no listener.
            radarButton.setOnClickListener(v -> buttonSelected(v.getId()));
        }

        shareButton = mainLayout.findViewById(R.id.tab_bar_button_share);
        shareButton.setOnClickListener(v -> buttonSelected(v.getId()));
        supportButton = mainLayout.findViewById(R.id.tab_bar_button_support);
        supportButton.setOnClickListener(v -> buttonSelected(v.getId()));
        settingsButton = mainLayout.findViewById(R.id.tab_bar_button_settings);
        settingsButton.setOnClickListener(v -> buttonSelected(v.getId()));

        // The initial state is home; visibility from the preference is applied before the home
        // capsule is drawn.
        selectedButtonID = R.id.tab_bar_button_home;
        changeVisibility();
        setHomeSelected();
    }

    /**
     * Controllo se è presente almeno una delle localizzazioni (coarse e/o fine)
     */
    private boolean isLocalizationActive() {
        return LocationManager.isForegroundLocationPermissionEnabled(getContext());
    }

    /**
     * Resets icons first, then backgrounds, then the location colour, so a following setCapsule
     * leaves exactly one highlighted button.
     */
    private void resetButtons() {
        String themeName = ThemeUtils.getThemeName(getContext());
        homeButton.setImageDrawable(themeIcon("icon_home_" + themeName));
        locationButton.setImageDrawable(themeIcon("icon_position_" + themeName));
        radarButton.setImageDrawable(themeIcon("icon_radar_" + themeName));
        shareButton.setImageDrawable(themeIcon("icon_share_" + themeName));
        supportButton.setImageDrawable(themeIcon("icon_support_" + themeName));
        settingsButton.setImageDrawable(themeIcon("icon_settings_" + themeName));

        clearCapsule(homeButton);
        clearCapsule(locationButton);
        clearCapsule(radarButton);
        clearCapsule(shareButton);
        clearCapsule(supportButton);
        clearCapsule(settingsButton);
        applyActiveColorToLocation();
    }

    private void setCapsule(ImageView imageView) {
        // The drawable name is built from the theme name, e.g. a theme named "dark" gives
        // "tab_bar_item_capsule_dark".
        imageView.setBackground(themeIcon("tab_bar_item_capsule_" + ThemeUtils.getThemeName(getContext())));
    }

    /**
     * Looks up drawables by resource name at runtime, so every "icon_*_" name plus a theme name
     * must exist as a drawable.
     */
    private Drawable themeIcon(String iconName) {
        return MeteoResourceUtil.getDrawableIdFromStringName(getContext(), iconName);
    }

    public void changeVisibility() {
        // The preference defaults to true, so the bar shows until the user disables it; each call
        // also refreshes the location icon and the analytics user property.
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("tab_bar_enabled_v2", true)) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
        applyActiveColorToLocation();
        AnalyticsUtils.getInstance().setUserPropertyTabBar();
    }

    public void setHomeSelected() {
        resetButtons();
        setCapsule(homeButton);
    }

    /**
     * With permission granted, the blue icon alone marks location and no capsule is drawn.
     */
    public void setLocationSelected() {
        resetButtons();

        // Imposta lo sfondo del Marker blu
        if (!isLocalizationActive()) {
            setCapsule(locationButton);
        }
    }

    public void setRadarSelected() {
        resetButtons();
        setCapsule(radarButton);
    }

    public void setSettingsSelected() {
        resetButtons();
        setCapsule(settingsButton);
    }

    public void setSupportSelected() {
        resetButtons();
        setCapsule(supportButton);
    }
}

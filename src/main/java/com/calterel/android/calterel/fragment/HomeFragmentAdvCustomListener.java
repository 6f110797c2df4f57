/*
 * Runs when the custom native background ad has loaded. It paints the ad's background image behind
 * the home screen, wires taps on the day list and on the optional footer image to the ad's click
 * reporting, records the impression and stores a frequency-cap time. It also turns a reported
 * asset click into a browser intent. Each step reads its image, URL and tracker values from the
 * shared AdvCustomBackgroundManager singleton, and reaches the fragment's private state through
 * HomeFragment's static accessors.
 */
package com.calterel.android.calterel.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.adapter.HomeDayAdapter;
import com.calterel.android.calterel.manager.AdvCustomBackgroundManager;
import com.calterel.android.calterel.manager.WSManager;

class HomeFragmentAdvCustomListener implements AdvCustomBackgroundManager.AdvCustomBackgroundManagerListener {

    /**
     * The fragment whose views, flags and web-service listener every callback acts on.
     */
    final HomeFragment homeFragment;

    HomeFragmentAdvCustomListener(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    @Override
    public void onAdvCustomBackgroundLoaded(final NativeCustomFormatAd nativeCustomFormatAd) {
        final AdvCustomBackgroundManager advCustomBackgroundManager = AdvCustomBackgroundManager.getInstance();
        // If the fragment is detached or the manager has no instance, the method returns before
        // anything is shown, so no impression, tracker call or frequency-cap time is recorded
        // either.
        if (homeFragment.getContext() == null || advCustomBackgroundManager == null)
            return;

        // The flag is set before any view work, so the fragment already counts the background as
        // loaded even if a later step fails.
        HomeFragment.setAdvCustomBackgroundLoaded(homeFragment, true);
        ((MainActivity) homeFragment.getActivity()).hideViewBg();

        HomeFragment.getBackgroundView(homeFragment).setVisibility(View.VISIBLE);
        Glide.with(homeFragment.getContext()).load(
                advCustomBackgroundManager.getBackgroundImage().getUri())
                .into(HomeFragment.getBackgroundView(homeFragment));

        // The cast assumes the day list is always backed by a HomeDayAdapter; the listener given
        // to it fires only when the manager has a primary click URL.
        HomeDayAdapter adapter = (HomeDayAdapter) HomeFragment.getRecyclerView(homeFragment).getAdapter();
        adapter.setListener(() -> {
            //Click Listener
            if (advCustomBackgroundManager.getClickUrl() != null) {
                nativeCustomFormatAd.performClick("ClickThroughUrl");

                if (advCustomBackgroundManager.getTrackerThirdPartyClick() != null) {
                    new WSManager(homeFragment.getContext(),
                            HomeFragment.getWsManagerListener(homeFragment))
                            .sendBackgroundNativeTrackerThirdParty(
                                    advCustomBackgroundManager.getTrackerThirdPartyClick());
                }
            }
        });

        // The footer loading flag is cleared whether or not this ad brings a footer.
        HomeFragment.setFooterAdLoading(homeFragment, false);

        // When there is a footer, the standard banner view is hidden and the ad's floor image is
        // shown in its place.
        if (advCustomBackgroundManager.hasFooterAd()) {
            MainActivity mainActivity = (MainActivity) homeFragment.getActivity();
            mainActivity.getAdView().setVisibility(View.GONE);
            mainActivity.getFloorAdvCustomContainer().setVisibility(View.VISIBLE);
            Glide.with(homeFragment.getContext()).load(
                    advCustomBackgroundManager.getFloorImage().getUri())
                    .into(mainActivity.getFloorAdvCustomImage());

            // The footer tap prefers the secondary click URL and falls back to the primary one. If
            // neither exists, no click listener is set and the image is inert.
            if (advCustomBackgroundManager.getClickSecondaryUrl() != null) {
                mainActivity.getFloorAdvCustomImage().setOnClickListener(view -> {
                    nativeCustomFormatAd.performClick("ClickThroughUrlSecondary");

                    if (advCustomBackgroundManager.getTrackerThirdPartyClick() != null) {
                        new WSManager(homeFragment.getContext(),
                                HomeFragment.getWsManagerListener(homeFragment))
                                .sendBackgroundNativeTrackerThirdParty(
                                        advCustomBackgroundManager.getTrackerThirdPartyClick());
                    }
                });
            } else if (advCustomBackgroundManager.getClickUrl() != null) {
                mainActivity.getFloorAdvCustomImage().setOnClickListener(view -> {
                    nativeCustomFormatAd.performClick("ClickThroughUrl");

                    if (advCustomBackgroundManager.getTrackerThirdPartyClick() != null) {
                        new WSManager(homeFragment.getContext(),
                                HomeFragment.getWsManagerListener(homeFragment))
                                .sendBackgroundNativeTrackerThirdParty(
                                        advCustomBackgroundManager.getTrackerThirdPartyClick());
                    }
                });
            }
        }

        //Impression
        nativeCustomFormatAd.recordImpression();
        // The third-party impression tracker is sent only when the manager supplies one.
        if (advCustomBackgroundManager.getTrackerThirdPartyImpression() != null) {
            new WSManager(homeFragment.getContext(),
                    HomeFragment.getWsManagerListener(homeFragment))
                    .sendBackgroundNativeTrackerThirdParty(
                            advCustomBackgroundManager.getTrackerThirdPartyImpression());
        }

        // Stores the load time in whole seconds, not milliseconds. For example, 90,500 ms is saved
        // as 90.
        SharedPreferences default_shared_preferences = PreferenceManager.getDefaultSharedPreferences(
                homeFragment.getContext());
        default_shared_preferences.edit().putLong("frequency_cap_native_ad",
                System.currentTimeMillis() / 1000).apply();

    }

    @Override
    public void onAdvCustomBackgroundClick(NativeCustomFormatAd nativeCustomFormatAd,
                                           String assetName) {
        try {
            // A null asset name means there is no asset to read a URL from, so nothing opens.
            if (assetName == null)
                return;

            // The text value of the named asset is used as the target URL; a missing value opens
            // nothing.
            CharSequence url = nativeCustomFormatAd.getText(assetName);
            if (url != null) {
                // The clicked flag is set before startActivity, so it stays true even if the
                // launch throws. Any exception here is printed and swallowed.
                HomeFragment.setAdvCustomBackgroundClicked(homeFragment, true);
                homeFragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

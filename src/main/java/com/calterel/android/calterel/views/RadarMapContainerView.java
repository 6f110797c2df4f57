/*
 * Hosts the radar map on a widget: when the view attaches to a window, it places an
 * OverlayTileRadarMapFragment in a child container through the FragmentManager the host supplied.
 * Once the map reports ready, the view checks whether the widget's coordinates fall inside the
 * radar's bounding box. Inside, or when either piece is unknown, it reveals the invisible-group
 * views and centres the map on that location. Outside, it hides both groups of views. The setters
 * must run before attachment, because setup happens only from onAttachedToWindow and only once per
 * instance.
 */
package com.calterel.android.calterel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.fragment.OverlayTileRadarMapFragment;
import com.calterel.android.calterel.model.InteractiveRadarMapWidget;
import com.calterel.android.calterel.model.radar.RadarMetadata;
import com.calterel.android.calterel.model.radar.RadarTileInfo;

import java.util.ArrayList;

public class RadarMapContainerView extends RelativeLayout {

    /**
     * Must be set before the view attaches; if it is still null at that point, no fragment is
     * created on that attach.
     */
    private FragmentManager childFragmentManager;
    private InteractiveRadarMapWidget interactiveRadarMapWidget;
    private OverlayTileRadarMapFragment overlayTileRadarMapFragment;
    /**
     * Views hidden with GONE when the location is outside coverage; nothing in this class makes
     * them visible again.
     */
    private View[] widgetContainers = new View[0];
    /**
     * Views that keep their layout space while hidden (INVISIBLE) and become VISIBLE once the map
     * is ready and the location is covered.
     */
    private View[] invisibleWidgetContainers = new View[0];
    /**
     * Ensures the fragment is created and added at most once, even if the view is detached and
     * attached again.
     */
    private boolean wasInitialized = false;
    /**
     * Container that receives the fragment; any override through setFragmentContainerID has to
     * happen before attachment.
     */
    private int fragmentContainerID = R.id.interactiveRadarMapFragmentContainer;

    public RadarMapContainerView(Context context) {
        super(context);
    }

    public RadarMapContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadarMapContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Null entries are skipped, so callers may pass optional views in either group.
     */
    private void hideWidgetContainers() {
        for (View widgetContainer : widgetContainers) {
            if (widgetContainer != null)
                widgetContainer.setVisibility(View.GONE);
        }
        for (View invisibleWidgetContainer : invisibleWidgetContainers) {
            if (invisibleWidgetContainer != null)
                invisibleWidgetContainer.setVisibility(View.INVISIBLE);
        }
    }

    private void initInterativeMap() {
        if (childFragmentManager != null && !wasInitialized) {
            // The flag is set before the transaction, so if setup throws, the exception is
            // swallowed in onAttachedToWindow and later attaches do not retry.
            wasInitialized = true;
            overlayTileRadarMapFragment = new OverlayTileRadarMapFragment();
            overlayTileRadarMapFragment.setTileType(1);
            overlayTileRadarMapFragment.setShowOnlyLatestRadarTile(true);
            // Runs synchronously, so the fragment is already in the container before its listeners
            // are set; state loss is tolerated if the host state was already saved.
            childFragmentManager.beginTransaction()
                    .replace(fragmentContainerID, overlayTileRadarMapFragment)
                    .commitNowAllowingStateLoss();
            overlayTileRadarMapFragment.setOnMapListener(new OverlayTileRadarMapFragment.MapListener() {
                @Override
                public void onMapReady(RadarMetadata radarMetadata) {
                    // Shows when there is no bounding box, no widget, or the widget's
                    // latitude/longitude lies inside the box; only a known location outside a
                    // known box hides the containers.
                    if (radarMetadata.getBoundingBox() == null || interactiveRadarMapWidget == null || radarMetadata.getBoundingBox().locationIsInBound(interactiveRadarMapWidget.getLatitude(), interactiveRadarMapWidget.getLongitude())) {
                        showInvisibleWidgetContainers();
                        // A NumberFormatException while centring leaves the map uncentred, but the
                        // eye menu settings are still applied below.
                        try {
                            if (interactiveRadarMapWidget != null) {
                                overlayTileRadarMapFragment.setCenterMap(interactiveRadarMapWidget.getLatitude(), interactiveRadarMapWidget.getLongitude(), (float) radarMetadata.getWidgetZoom(), true, interactiveRadarMapWidget.getLocationName());
                            }
                        } catch (NumberFormatException e) {

                        }
                        overlayTileRadarMapFragment.setEyeMenuSettings();
                    } else {
                        hideWidgetContainers();
                    }
                }

                @Override
                public void onTileLayerChanged(ArrayList<String> list, RadarTileInfo actualRadarTileInfo) {

                }
            });
            overlayTileRadarMapFragment.setOnAnimationListener(new OverlayTileRadarMapFragment.AnimationListener() {
                @Override
                public void onPlay(int radarID) {

                }

                @Override
                public void onPause(int radarID) {

                }

                @Override
                public void onPositionChange(String radarType, int time) {

                }

                // Of the animation callbacks, only prefetch completion is used: it switches the
                // map to the latest radar tile.
                @Override
                public void onPrefetchFinished() {
                    overlayTileRadarMapFragment.showLatestRadarTile();
                }
            });
        }
    }

    private void showInvisibleWidgetContainers() {
        for (View invisibleWidgetContainer : invisibleWidgetContainers) {
            if (invisibleWidgetContainer != null)
                invisibleWidgetContainer.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Any failure during fragment setup is printed and swallowed, so attaching this view
        // cannot crash the layout.
        try {
            initInterativeMap();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setChildFragmentManager(FragmentManager childFragmentManager) {
        this.childFragmentManager = childFragmentManager;
    }

    public void setFragmentContainerID(int fragmentContainerID) {
        this.fragmentContainerID = fragmentContainerID;
    }

    public void setInteractiveRadarMapWidget(InteractiveRadarMapWidget interactiveRadarMapWidget) {
        this.interactiveRadarMapWidget = interactiveRadarMapWidget;
    }

    /**
     * Replaces the whole group; calling it with no arguments leaves an empty array, so nothing is
     * revealed.
     */
    public void setInvisibleWidgetContainer(View... container) {
        invisibleWidgetContainers = container;
    }

    public void setWidgetContainer(View... container) {
        widgetContainers = container;
    }
}

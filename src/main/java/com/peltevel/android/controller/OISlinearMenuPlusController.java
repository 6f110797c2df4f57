/*
 * Drives a tappable overlay menu of ad buttons on top of a linear ad, reacting to show and hide
 * events that the model delivers through a listener registered in the constructor. On show it
 * builds one button view per configured button, sized from the menu view's current dimensions,
 * plus an open button and a close button. Tapping the open button or the menu area fades the
 * background, buttons and close container in, and the close button fades them out. A button tap
 * fires an optional tracking GET, then launches a VIEW intent built from the click type, or hands
 * a fallback to the icon menu when no activity can handle it. The fade animations and the
 * once-only open-tracker flag are shared by all these handlers.
 */
package com.peltevel.android.controller;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.peltevel.android.model.OISlinearMenuPlus;
import com.peltevel.android.model.OISmodel;
import com.peltevel.android.utils.OIShttp;
import com.peltevel.android.utils.OISlog;
import com.peltevel.android.view.OISlinearMenuOpenButtonView;
import com.peltevel.android.view.OISlinearMenuTextButtonView;

import java.util.ArrayList;

public class OISlinearMenuPlusController {

	private OISmodel model;

	private OISlinearMenuPlus linearMenuPlus;

	private AlphaAnimation fadeIn;

	private AlphaAnimation fadeOut;

	/**
	 * Registers the model callbacks and builds the animations, so the model's current ad must
	 * already be set here because both durations are read from it.
	 */
	public OISlinearMenuPlusController(OISmodel model) {

		this.model = model;
		model.setLinearMenuPlusListener(new OISmodel.LinearMenuPlusListener() {

			public void onHideLinearButtonMenuPlus() {
				hideLinearButtonMenu();
			}

			public void onShowLinearButtonMenuPlus() {
				showLinearButtonMenu();
			}
		});

		// Both fades use the same duration from the current ad and run between 0.01 and full
		// alpha; setFillAfter keeps the end alpha applied once each animation finishes.
		fadeIn = new AlphaAnimation(0.01f, 1.0f);
		fadeIn.setFillAfter(true);
		fadeIn.setDuration(model.getCurrentAd().getLinearMenuFadeOutDuration());
		fadeIn.setInterpolator(new DecelerateInterpolator());

		fadeOut = new AlphaAnimation(1.0f, 0.01f);
		fadeOut.setFillAfter(true);
		fadeOut.setDuration(model.getCurrentAd().getLinearMenuFadeOutDuration());
		fadeOut.setInterpolator(new AccelerateInterpolator());

		menuAlreadyOpened = false;

	}

	/**
	 * Set once the open tracker has fired, so it fires at most once for this controller; hiding
	 * the menu does not clear it.
	 */
	private boolean menuAlreadyOpened;

	/**
	 * Skips null or empty URLs; otherwise sends a GET to the tracker and ignores whatever the call
	 * returns.
	 */
	private void callTracker(String toCall) {
		OISlog.d("callTracker " + toCall);
		if (toCall != null && toCall.length() > 0) {
			Log.i("", "toCall " + toCall);
			OIShttp http = new OIShttp();
			http.get(toCall);
		}
	}

	/**
	 * Besides hiding and resetting the view, zeroes the menu height stored on the current ad.
	 */
	private void hideLinearButtonMenu() {
		model.getLinearButtonMenuPlusView().setVisibility(View.INVISIBLE);
		model.getLinearButtonMenuPlusView().reset();
		model.getCurrentAd().setLinearMenuHeight(0);
	}

	private void showLinearButtonMenu() {

		// Builds nothing when the ad has no menu extension or the extension has no buttons, so the
		// view stays as it was.
		if (model.getCurrentAd().getLinearMenuPlusExtension() != null && model.getCurrentAd().getLinearMenuPlusExtension().getButtons().size() > 0) {

			linearMenuPlus = model.getCurrentAd().getLinearMenuPlusExtension();

			final ArrayList<OISlinearMenuPlus.Button> buttons = linearMenuPlus.getButtons();

			for (final OISlinearMenuPlus.Button button : buttons) {

				final OISlinearMenuTextButtonView button_view;

				// Dimensions are read from the menu view as it is currently laid out, once for
				// each button.
				final int menuHeight = model.getLinearButtonMenuPlusView().getHeight();
				final int menuWidth = model.getLinearButtonMenuPlusView().getWidth();
				final float buttonSpacing = 20;

				float buttonWidth;
				float buttonHeight;
				float buttonMargin;

				// alignment 0 stacks the buttons vertically, otherwise they are laid out side by side
				if (linearMenuPlus.getButtonsAlignment() == 0) {
					// For three stacked buttons in a 600-high menu, 600 / 3 is integer division
					// giving 200, minus 20 spacing gives 180, which is below 0.45 * 600 = 270, and
					// then the 120 cap applies; since (120 + 20) * 3 = 420 fits in 600 the margin
					// is the full 20, otherwise it drops to 10.
					buttonWidth = (int) (0.45 * menuWidth);
					buttonHeight = Math.min(menuHeight / buttons.size() - buttonSpacing, (int) (0.45 * menuHeight));
					if (buttonHeight > 120f) buttonHeight = 120f;
					if ((buttonHeight + buttonSpacing) * buttons.size() < menuHeight) {
						buttonMargin = (int) buttonSpacing;
					} else {
						buttonMargin = (int) (buttonSpacing - 0.5 * buttonSpacing);
					}
				} else {
					// Side-by-side buttons keep a fixed height of 120; for two buttons in a
					// 1000-wide menu the width is min(500 - 20, 450) = 450, and (450 + 20) * 2 =
					// 940 is under 1000, so the margin is 20.
					buttonHeight = 120f;
					buttonWidth = Math.min(menuWidth / buttons.size() - buttonSpacing, (int) (0.45 * menuWidth));
					if ((buttonWidth + buttonSpacing) * buttons.size() < menuWidth) {
						buttonMargin = (int) buttonSpacing;
					} else {
						buttonMargin = (int) (buttonSpacing - 0.5 * buttonSpacing);
					}
				}

				button_view = new OISlinearMenuTextButtonView(OISmodel.getContext(),
						button.getTitle(),
						button.getType());
				// Type 1 is a text button coloured from the button data; every other type shows an
				// image loaded from the static resource URL.
				if (button.getType() == 1) {
					button_view.setLabelColor(button.getLabelColor());
					button_view.setBackgroundColor(button.getBackgroundColor());
				} else {
					button_view.setImageResourceUrl(button.getStaticResourceURL());
				}

				button_view.setSize((int) buttonWidth, (int) buttonHeight);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// The margin goes above each button when they are stacked and to its left when
				// they are in a row, spacing the buttons along the layout direction.
				if (linearMenuPlus.getButtonsAlignment() == 0) {
					params.topMargin = (int) buttonMargin;
				} else {
					params.leftMargin = (int) buttonMargin;
				}
				button_view.setLayoutParams(params);

				button_view.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						// Click tracking fires before navigation, whether or not any app can open
						// the target.
						if (button.getClick().getClickTracking() != null && button.getClick().getClickTracking().length() > 0) {
							OIShttp httpTracking = new OIShttp();
							httpTracking.get(button.getClick().getClickTracking());
						}

						String urlToLoad = button.getClick().getClickThrough();

						// Known click types replace the click-through URL with an app store
						// details, dialer or map query URI built from the extra data; any other
						// type keeps the click-through as it is.
						if (button.getClick().getClickType().equalsIgnoreCase("appDownload")) {
							urlToLoad = "market://details?id=" + button.getClick().getExtraData();
						} else if (button.getClick().getClickType().equalsIgnoreCase("call")) {
							urlToLoad = "tel:" + button.getClick().getExtraData();
						} else if (button.getClick().getClickType().equalsIgnoreCase("map")) {
							urlToLoad = "geo:0,0?q=" + button.getClick().getExtraData();
						}

						// A null or empty URL does nothing further, not even the fallback.
						if (urlToLoad != null && urlToLoad.length() > 0) {
							Intent intent = new Intent("android.intent.action.VIEW");
							intent.setData(Uri.parse(urlToLoad));

							// Checks that some activity accepts the intent before starting it,
							// since starting an unresolved intent throws; only in that case is the
							// pause-on-focus flag set, just before leaving for the other activity.
							Boolean canIntentHandled = Boolean.valueOf(OISmodel.getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0);

							if (canIntentHandled.booleanValue()) {
								model.setPauseAdOnFocus(true);
								OISmodel.getContext().startActivity(intent);
							} else if (button.getClick().getClickFallback() != null) {
								// When nothing can handle the intent, a non-null fallback is
								// passed to the icon menu view's click handling instead.
								model.getLinearIconMenuView().fireClickListener(button.getClick().getClickFallback());
							}
						}

					}
				});

				model.getLinearButtonMenuPlusView().content.addView(button_view);

			}

			// The open button and the whole menu view get the same handler: pause a video ad, hide
			// the open container, fade the menu in and fire the open tracker the first time only.
			final OISlinearMenuOpenButtonView button_open_view = new OISlinearMenuOpenButtonView(OISmodel.getContext(), linearMenuPlus.getCtaPosition(), linearMenuPlus.getCtaLabel());
			button_open_view.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					if ("video".equals(model.getCurrentAd().getMediaType())) {
						model.pauseLinear(true);
					}

					model.getLinearButtonMenuPlusView().open.setVisibility(View.INVISIBLE);
					fadeInButtons();

					if (!menuAlreadyOpened) {
						callTracker(linearMenuPlus.getMenuOpenTracker());
						menuAlreadyOpened = true;
					}
				}
			});
			model.getLinearButtonMenuPlusView().setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					if ("video".equals(model.getCurrentAd().getMediaType())) {
						model.pauseLinear(true);
					}

					model.getLinearButtonMenuPlusView().open.setVisibility(View.INVISIBLE);
					fadeInButtons();

					if (!menuAlreadyOpened) {
						callTracker(linearMenuPlus.getMenuOpenTracker());
						menuAlreadyOpened = true;
					}
				}
			});

			model.getLinearButtonMenuPlusView().open.addView(button_open_view);
			// Non-video ads show the menu view at once; for video ads the view's visibility is
			// left unchanged here.
			if (!"video".equals(model.getCurrentAd().getMediaType())) {
				model.getLinearButtonMenuPlusView().setVisibility(View.VISIBLE);
			}

			// The close button is a fixed 200 by 70 text button, inset 15 from the bottom and
			// right of its container.
			final OISlinearMenuTextButtonView close_button_view = new OISlinearMenuTextButtonView(OISmodel.getContext(), "close");
			close_button_view.setSize(200, 70);
			close_button_view.setOnClickListener(new View.OnClickListener() {

				// Reverses opening: fade the menu out, bring back the open button and resume a
				// video ad.
				public void onClick(View v) {
					fadeOutButtons();
					model.getLinearButtonMenuPlusView().open.setVisibility(View.VISIBLE);
					if ("video".equals(model.getCurrentAd().getMediaType())) {
						model.resumeLinear(true);
					}
				}
			});

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.bottomMargin = 15;
			params.rightMargin = 15;
			close_button_view.setLayoutParams(params);

			model.getLinearButtonMenuPlusView().close.addView(close_button_view);

		}

	}

	/**
	 * Hides the countdown, makes every content and close child clickable and sets the
	 * pause-on-focus flag, then fades in the background, content and close containers; each
	 * animation starts before its view is made visible.
	 */
	public void fadeInButtons() {

		// hide countdown
		model.getCountdownView().setVisibility(View.INVISIBLE);

		// make menu clickable
		for (int i = 0; i < model.getLinearButtonMenuPlusView().content.getChildCount(); i++) {
			model.getLinearButtonMenuPlusView().content.getChildAt(i).setClickable(true);
		}

		for (int i = 0; i < model.getLinearButtonMenuPlusView().close.getChildCount(); i++) {
			model.getLinearButtonMenuPlusView().close.getChildAt(i).setClickable(true);
		}

		model.setPauseAdOnFocus(true);

		// show menu
		model.getLinearButtonMenuPlusView().bg.startAnimation(fadeIn);
		model.getLinearButtonMenuPlusView().bg.setVisibility(View.VISIBLE);

		model.getLinearButtonMenuPlusView().content.startAnimation(fadeIn);
		model.getLinearButtonMenuPlusView().content.setVisibility(View.VISIBLE);

		model.getLinearButtonMenuPlusView().close.startAnimation(fadeIn);
		model.getLinearButtonMenuPlusView().close.setVisibility(View.VISIBLE);

	}

	/**
	 * Mirror of fadeInButtons: the countdown returns, clicks are disabled on all content and close
	 * children, the pause-on-focus flag is cleared, and each container fades out and is marked
	 * invisible.
	 */
	public void fadeOutButtons() {

		// show countdown
		model.getCountdownView().setVisibility(View.VISIBLE);

		// make menu not clickable
		for (int i = 0; i < model.getLinearButtonMenuPlusView().content.getChildCount(); i++) {
			model.getLinearButtonMenuPlusView().content.getChildAt(i).setClickable(false);
		}

		for (int i = 0; i < model.getLinearButtonMenuPlusView().close.getChildCount(); i++) {
			model.getLinearButtonMenuPlusView().close.getChildAt(i).setClickable(false);
		}

		model.setPauseAdOnFocus(false);

		// hide menu
		model.getLinearButtonMenuPlusView().bg.startAnimation(fadeOut);
		model.getLinearButtonMenuPlusView().bg.setVisibility(View.INVISIBLE);

		model.getLinearButtonMenuPlusView().content.startAnimation(fadeOut);
		model.getLinearButtonMenuPlusView().content.setVisibility(View.INVISIBLE);

		model.getLinearButtonMenuPlusView().close.startAnimation(fadeOut);
		model.getLinearButtonMenuPlusView().close.setVisibility(View.INVISIBLE);

	}

}

/*
 * Builds and drives the two overlay menus of a linear ad: a grid of icons placed by position codes
 * and a list of text buttons behind an open button. The model calls in through the listener
 * registered in the constructor, and each show or hide path reads its content from the model's
 * current ad and writes into the model's menu views. The icon path sizes icons in pixels, places
 * them in a 3x3 grid or at absolute offsets, and, once an icon finishes, measures the menu and
 * scales it down to the ad's height limit. A single handler and task fade the icon menu out after
 * a delay, and every fade-in restarts that timer.
 */
package com.peltevel.android.controller;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.peltevel.android.model.OISenv;
import com.peltevel.android.model.OISmodel;
import com.peltevel.android.model.OISvast2;
import com.peltevel.android.utils.OIShttp;
import com.peltevel.android.view.OISlinearIconView;
import com.peltevel.android.view.OISlinearMenuOpenButtonView;
import com.peltevel.android.view.OISlinearMenuTextButtonView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps no view of its own; all views, flags and sizes live in the model and its current ad.
 */
public class OISlinearMenuController {
	private OISmodel model;

	/**
	 * Shared by every fade-in and fade-out call; both take their duration from the current ad when
	 * the controller is built.
	 */
	private AlphaAnimation fadeIn;
	private AlphaAnimation fadeOut;

	/**
	 * Created with no looper argument, so it posts to the looper of the thread that builds the
	 * controller; that thread must have one.
	 */
	private Handler fadeOutHandler = new Handler();

	/**
	 * Hold the last lists read from the current ad by the show methods.
	 */
	private ArrayList<OISvast2.SClinearIcon> icons;
	private ArrayList<OISvast2.SClinearButton> buttons;

	/**
	 * Posted by fadeInIcons and removed by both fade methods, so at most one delayed fade-out is
	 * pending.
	 */
	private Runnable fadeOutIconsTask = new Runnable() {
		@Override
		public void run() {
			fadeOutIcons();
		}
	};

	public OISlinearMenuController(OISmodel model) {
		this.model = model;

		// Routes the model's menu events to this controller; the button-menu fade event does
		// nothing here.
		this.model.setLinearMenuListener(new OISmodel.LinearMenuListener() {
			@Override
			public void onFadeLinearButtonMenu() {
			}

			@Override
			public void onFadeLinearIconMenu() {
				fadeInIcons();
			}

			@Override
			public void onHideLinearButtonMenu() {
				hideLinearButtonMenu();
			}

			@Override
			public void onHideLinearIconMenu() {
				hideLinearIconMenu();
			}

			@Override
			public void onShowLinearButtonMenu() {
				showLinearButtonMenu();
			}

			@Override
			public void onShowLinearIconMenu() {
				showLinearIconMenu();
			}
		});

		// Alpha stops at 0.01 rather than 0, and setFillAfter keeps the end alpha once the
		// animation ends. The current ad must already be set, because its fade duration is read
		// here only once.
		fadeIn = new AlphaAnimation(0.01f, 1.0f);
		fadeIn.setFillAfter(true);
		fadeIn.setDuration(this.model.getCurrentAd().getLinearMenuFadeOutDuration());
		fadeIn.setInterpolator(new DecelerateInterpolator());

		fadeOut = new AlphaAnimation(1.0f, 0.01f);
		fadeOut.setFillAfter(true);
		fadeOut.setDuration(this.model.getCurrentAd().getLinearMenuFadeOutDuration());
		fadeOut.setInterpolator(new AccelerateInterpolator());
	}

	/**
	 * Converts dips to pixels for the display density, then in portrait takes away half the gap
	 * between pixels and dips. Example at density 2.0: 50 dip gives 100 px in landscape, and in
	 * portrait 100 - round(50 / 2.0) = 75 px.
	 */
	private int getPixels(int dip) {
		Resources r = OISmodel.getContext().getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());

		if (OISenv.orientation().equals("portrait")) {
			px -= Math.round((px - dip) / 2.0);
		}

		return px;
	}

	/**
	 * Clearing the menu height undoes the height that the icon finish pass stores on the current
	 * ad.
	 */
	private void hideLinearButtonMenu() {
		this.model.getLinearButtonMenuView().setVisibility(View.INVISIBLE);
		this.model.getLinearButtonMenuView().reset();

		this.model.getCurrentAd().setLinearMenuHeight(0);
	}

	private void hideLinearIconMenu() {
		this.model.getLinearIconMenuView().setVisibility(View.INVISIBLE);
		this.model.getLinearIconMenuView().reset();

		this.model.getCurrentAd().setLinearMenuHeight(0);
	}

	/**
	 * Resizes each child from its current measured size, so it must run after layout; zero sizes
	 * stay zero. Example: scale 0.5 turns 120x80 into 60x40. The new LayoutParams replace the old
	 * ones, so any margins they held are dropped.
	 */
	private void scaleIcons(final LinearLayout ll, double scale) {
		ViewGroup.LayoutParams params;

		int w;
		int h;

		for (int i = 0, cc = ll.getChildCount(); i < cc; i++) {
			w = (int) Math.round(ll.getChildAt(i).getWidth() * scale);
			h = (int) Math.round(ll.getChildAt(i).getHeight() * scale);

			params = new LinearLayout.LayoutParams(w, h);
			ll.getChildAt(i).setLayoutParams(params);
		}
	}

	/**
	 * Filters the installed text/plain share targets down to those whose lowercased package or
	 * activity name contains socialNetwork. If none match, nothing is started.
	 */
	private void share(String socialNetwork, String message, String url, String image) {

		this.model.setResumeAdOnFocus(true);

		// For "facebook" the URL is sent as the text; every other network gets the message.
		final String SHARE_MESSAGE = (socialNetwork.equals("facebook")) ? url : message;
		List<Intent> targetedShareIntents = new ArrayList<Intent>();

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		List<ResolveInfo> resInfos = OISmodel.getContext().getPackageManager().queryIntentActivities(shareIntent, 0);

		if (!resInfos.isEmpty()) {
			for (ResolveInfo resInfo : resInfos) {
				Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
				targetedShareIntent.setType("text/plain");

				String packageName = resInfo.activityInfo.packageName.toLowerCase(Locale.getDefault());
				String name = resInfo.activityInfo.name.toLowerCase(Locale.getDefault());

				if (packageName.contains(socialNetwork) || name.contains(socialNetwork)) {
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, SHARE_MESSAGE.trim());
					targetedShareIntent.setPackage(resInfo.activityInfo.packageName);
					targetedShareIntents.add(targetedShareIntent);
				}
			}

			if (!targetedShareIntents.isEmpty()) {
				// The first matching intent becomes the chooser's main target, and the others are
				// offered as extra initial intents.
				Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
				OISmodel.getContext().startActivity(chooserIntent);
			}
		}
	}

	/**
	 * Starts by hiding and resetting the icon menu, not the button menu. It does nothing when the
	 * ad has no buttons.
	 */
	private void showLinearButtonMenu() {
		hideLinearIconMenu();

		if (this.model.getCurrentAd().getLinearMenuButtons() != null && this.model.getCurrentAd().getLinearMenuButtons().size() > 0) {
			this.buttons = this.model.getCurrentAd().getLinearMenuButtons();

			// only the first three buttons are shown
			int limit = 4;

			for (final OISvast2.SClinearButton b : this.buttons) {
				// limit runs 3, 2, 1 for the first three buttons and reaches 0 from the fourth on,
				// so later buttons are skipped.
				if (--limit <= 0)
					continue;

				int boxHeight = this.model.getLinearButtonMenuView().getHeight();
				int boxWidth = this.model.getLinearButtonMenuView().getWidth();

				float buttonMargin = 20.0f;
				// Height is split over all buttons in the list, not only the three shown, using
				// integer division and capped at 95. Example: box 400 with 4 buttons gives 400/4 -
				// 20 = 80, and since (80 + 20) * 4 = 400 >= 400 the margin drops from 20 to 10.
				float buttonHeight = (boxHeight / this.buttons.size()) - 20.0f;

				buttonHeight = (buttonHeight >= 95.0f) ? 95.0f : buttonHeight;

				if (((buttonHeight + 20.0f) * this.buttons.size()) >= boxHeight) {
					buttonMargin = (float) (20 - (0.5 * 20));
				}

				OISlinearMenuTextButtonView btn = new OISlinearMenuTextButtonView(OISmodel.getContext(), b.title);
				btn.setSize((int) (boxWidth * 0.45), (int) buttonHeight);

				LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				btnParams.topMargin = 0;

				// Only the second and third buttons get a top margin; the first sits flush.
				if (limit < 3) {
					btnParams.topMargin = (int) buttonMargin;
				}

				btn.setLayoutParams(btnParams);

				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The tracking GET is sent before any navigation. If the URL has no
						// handler, the click-back goes through the icon menu view's click
						// listener.
						if (b.clickTrack.length() > 0) {
							new OIShttp().get(b.clickTrack);
						}

						if (b.click.length() > 0) {
							Intent i = new android.content.Intent(android.content.Intent.ACTION_VIEW);
							i.setData(Uri.parse(b.click));

							PackageManager pm = OISmodel.getContext().getPackageManager();
							Boolean isIntentSafe = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY)
									.size() > 0;

							if (isIntentSafe) {
								model.setPauseAdOnFocus(true);
								OISmodel.getContext().startActivity(i);
							} else {
								model.getLinearIconMenuView().fireClickListener(b.clickBack);
							}
						}
					}
				});

				this.model.getLinearButtonMenuView().content.addView(btn);
			}

			OISlinearMenuOpenButtonView openBtn = new OISlinearMenuOpenButtonView(OISmodel.getContext());
			// The open button and a tap anywhere on the menu view do the same thing: pause a video
			// ad, hide the open control and fade the buttons in.
			openBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (model.getCurrentAd().getMediaType() == "video") {
						model.pauseLinear(true);
					}

					model.getLinearButtonMenuView().open.setVisibility(View.INVISIBLE);
					fadeInButtons();
				}
			});

			this.model.getLinearButtonMenuView().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (model.getCurrentAd().getMediaType() == "video") {
						model.pauseLinear(true);
					}

					model.getLinearButtonMenuView().open.setVisibility(View.INVISIBLE);
					fadeInButtons();
				}
			});

			this.model.getLinearButtonMenuView().open.addView(openBtn);

			// For video media the menu view stays as hideLinear... left it and is not made visible
			// here.
			if (model.getCurrentAd().getMediaType() != "video") {
				model.getLinearButtonMenuView().setVisibility(View.VISIBLE);
			}

			// Fades the buttons out, brings the open control back and resumes a video ad, undoing
			// what opening did.
			OISlinearMenuTextButtonView closeBtn = new OISlinearMenuTextButtonView(OISmodel.getContext(), "close");
			closeBtn.setSize(200, 70);

			closeBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					fadeOutButtons();
					model.getLinearButtonMenuView().open.setVisibility(View.VISIBLE);

					if (model.getCurrentAd().getMediaType() == "video") {
						model.resumeLinear(true);
					}
				}
			});

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.bottomMargin = 15;
			params.rightMargin = 15;

			closeBtn.setLayoutParams(params);

			this.model.getLinearButtonMenuView().close.addView(closeBtn);
		}
	}

	/**
	 * Rebuilds the icon menu from scratch after a reset. The menu is made visible and fade-in
	 * starts even when the ad has no icons.
	 */
	private void showLinearIconMenu() {
		hideLinearIconMenu();

		if (model.getCurrentAd().getLinearMenuIcons() != null && model.getCurrentAd().getLinearMenuIcons().size() > 0) {
			this.icons = this.model.getCurrentAd().getLinearMenuIcons();

			for (final OISvast2.SClinearIcon icon : this.icons) {
				final OISlinearIconView iconView = new OISlinearIconView(OISmodel.getContext());

				iconView.setDimensions(0, 0, getPixels(icon.width), getPixels(icon.height));
				iconView.setIcon(icon);
				iconView.setVisibility(View.VISIBLE);

				// Outside overlay mode the menu position overwrites the icon's own yPos, changing
				// the shared icon object.
				if (!model.getCurrentAd().getLinearMenuPosition().equals("overlay")) {
					icon.yPos = model.getCurrentAd().getLinearMenuPosition();
				}

				if (icon.xPos.equals("left") && icon.yPos.equals("top")) {
					this.model.getLinearIconMenuView().topLeft.addView(iconView);
				} else if (icon.xPos.equals("left") && icon.yPos.equals("middle")) {
					this.model.getLinearIconMenuView().middleLeft.addView(iconView);
				} else if (icon.xPos.equals("left") && icon.yPos.equals("bottom")) {
					this.model.getLinearIconMenuView().bottomLeft.addView(iconView);
				} else if (icon.xPos.equals("center") && icon.yPos.equals("top")) {
					this.model.getLinearIconMenuView().topCenter.addView(iconView);
				} else if (icon.xPos.equals("center") && icon.yPos.equals("middle")) {
					this.model.getLinearIconMenuView().middleCenter.addView(iconView);
				} else if (icon.xPos.equals("center") && icon.yPos.equals("bottom")) {
					this.model.getLinearIconMenuView().bottomCenter.addView(iconView);
				} else if (icon.xPos.equals("right") && icon.yPos.equals("top")) {
					this.model.getLinearIconMenuView().topRight.addView(iconView);
				} else if (icon.xPos.equals("right") && icon.yPos.equals("middle")) {
					this.model.getLinearIconMenuView().middleRight.addView(iconView);
				} else if (icon.xPos.equals("right") && icon.yPos.equals("bottom")) {
					this.model.getLinearIconMenuView().bottomRight.addView(iconView);
				} else if (model.getCurrentAd().getLinearMenuPosition().equals("overlay")) {
					try {
						int left = Integer.parseInt(icon.xPos);
						int top = Integer.parseInt(icon.yPos);

						this.model.getLinearIconMenuView().addView(iconView);

						// A negative offset counts back from the right or bottom edge. Example: ad
						// width 1080, icon 100 px and xPos -20 give left = -20 + (1080 - 100) =
						// 960. Bottom offsets also take off the model's bottom offset.
						if (left < 0) {
							left += (this.model.getAdViewWidth() - getPixels(icon.width));
						}

						if (top < 0) {
							top += (this.model.getAdViewHeight() - this.model.getOffsetBottom() - getPixels(icon.height));
						}

						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.leftMargin = left;
						params.topMargin = top;

						iconView.setLayoutParams(params);
					} catch (NumberFormatException ex) {
					}
				}

				// Registered on each icon view, so the pass can run once per icon. It places the
				// menu, then takes h as the tallest cell in the rows used by the position: top row
				// for "top", bottom row for "bottom", all nine cells for "overlay".
				iconView.setFinishListener(new OISlinearIconView.FinishListener() {
					@Override
					public void onFinish() {
						model.getLinearIconMenuView().placeTo(model.getAdViewWidth(), model.getAdViewHeight(),
								model.getOffsetTop(), model.getOffsetBottom());

						int h = 0;

						if (model.getCurrentAd().getLinearMenuPosition() != null
								&& model.getCurrentAd().getLinearMenuPosition().equals("top")) {
							if (model.getLinearIconMenuView().topLeft.getHeight() > h) {
								h = model.getLinearIconMenuView().topLeft.getHeight();
							}

							if (model.getLinearIconMenuView().topCenter.getHeight() > h) {
								h = model.getLinearIconMenuView().topCenter.getHeight();
							}

							if (model.getLinearIconMenuView().topRight.getHeight() > h) {
								h = model.getLinearIconMenuView().topRight.getHeight();
							}
						}

						if (model.getCurrentAd().getLinearMenuPosition() != null
								&& model.getCurrentAd().getLinearMenuPosition().equals("bottom")) {
							if (model.getLinearIconMenuView().bottomLeft.getHeight() > h) {
								h = model.getLinearIconMenuView().bottomLeft.getHeight();
							}

							if (model.getLinearIconMenuView().bottomCenter.getHeight() > h) {
								h = model.getLinearIconMenuView().bottomCenter.getHeight();
							}

							if (model.getLinearIconMenuView().bottomRight.getHeight() > h) {
								h = model.getLinearIconMenuView().bottomRight.getHeight();
							}
						}

						if (model.getCurrentAd().getLinearMenuPosition() != null
								&& model.getCurrentAd().getLinearMenuPosition().equals("overlay")) {
							if (model.getLinearIconMenuView().topLeft.getHeight() > h) {
								h = model.getLinearIconMenuView().topLeft.getHeight();
							}

							if (model.getLinearIconMenuView().topCenter.getHeight() > h) {
								h = model.getLinearIconMenuView().topCenter.getHeight();
							}

							if (model.getLinearIconMenuView().topRight.getHeight() > h) {
								h = model.getLinearIconMenuView().topRight.getHeight();
							}

							if (model.getLinearIconMenuView().middleLeft.getHeight() > h) {
								h = model.getLinearIconMenuView().middleLeft.getHeight();
							}

							if (model.getLinearIconMenuView().middleCenter.getHeight() > h) {
								h = model.getLinearIconMenuView().middleCenter.getHeight();
							}

							if (model.getLinearIconMenuView().middleRight.getHeight() > h) {
								h = model.getLinearIconMenuView().middleRight.getHeight();
							}

							if (model.getLinearIconMenuView().bottomLeft.getHeight() > h) {
								h = model.getLinearIconMenuView().bottomLeft.getHeight();
							}

							if (model.getLinearIconMenuView().bottomCenter.getHeight() > h) {
								h = model.getLinearIconMenuView().bottomCenter.getHeight();
							}

							if (model.getLinearIconMenuView().bottomRight.getHeight() > h) {
								h = model.getLinearIconMenuView().bottomRight.getHeight();
							}
						}

						if (h > 0) {
							// The test uses integer percent, so 205 px of 1000 counts as 20 and
							// passes a limit of 20. Example: h 300 of 1000 with a 20 percent limit
							// gives scale 20 / 30, about 0.667, applied to every cell.
							if ((h * 100 / model.getAdViewHeight()) > model.getCurrentAd()
									.getLinearMenuMaxHeightPercent()) {
								double currentPercent = h * 100.0 / model.getAdViewHeight();
								double maxPercent = model.getCurrentAd().getLinearMenuMaxHeightPercent();
								double scale = maxPercent / currentPercent;

								scaleIcons(model.getLinearIconMenuView().topLeft, scale);
								scaleIcons(model.getLinearIconMenuView().topCenter, scale);
								scaleIcons(model.getLinearIconMenuView().topRight, scale);

								scaleIcons(model.getLinearIconMenuView().middleLeft, scale);
								scaleIcons(model.getLinearIconMenuView().middleCenter, scale);
								scaleIcons(model.getLinearIconMenuView().middleRight, scale);

								scaleIcons(model.getLinearIconMenuView().bottomLeft, scale);
								scaleIcons(model.getLinearIconMenuView().bottomCenter, scale);
								scaleIcons(model.getLinearIconMenuView().bottomRight, scale);
							}

							// The stored menu height is h before scaling.
							model.getCurrentAd().setLinearMenuHeight(h);
						}

						// Pushes the unchanged ad size back to the model, presumably so the layout
						// is redone with the new menu height.
						model.setDimensions(model.getAdViewWidth(), model.getAdViewHeight());
					}
				});

				iconView.setTouchListener(new OISlinearIconView.TouchListener() {
					@Override
					public void onTouchDown(OISlinearIconView view, OISvast2.SClinearIcon icon) {
						// Shows the highlight image on press and restores the normal image on
						// release.
						iconView.loadHighlightResource();
					}

					@Override
					public void onTouchUp(OISlinearIconView view, OISvast2.SClinearIcon icon) {
						iconView.loadResource();

						if (icon.clickTrack.length() > 0) {
							new OIShttp().get(icon.clickTrack);
						}

						// A plain link opens only when some activity can handle it; otherwise the
						// click-back is fired. The social branch also runs when both socialNetwork
						// and click are empty, and then matches nothing.
						if (icon.socialNetwork.length() == 0 && icon.click.length() > 0) {
							Intent i = new android.content.Intent(android.content.Intent.ACTION_VIEW);
							i.setData(Uri.parse(icon.click));

							PackageManager pm = OISmodel.getContext().getPackageManager();
							Boolean isIntentSafe = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY)
									.size() > 0;

							if (isIntentSafe) {
								model.setResumeAdOnFocus(true);
								OISmodel.getContext().startActivity(i);
							} else {
								model.getLinearIconMenuView().fireClickListener(icon.clickBack);
							}
						} else {
							if (icon.socialNetwork.equals("twitter")) {
								// "twit" is matched as a substring of share target names inside
								// share.
								share("twit", icon.socialMessage, icon.socialURL, icon.socialImage);
							} else if (icon.socialNetwork.equals("facebook")) {
								share("facebook", icon.socialMessage, icon.socialURL, icon.socialImage);
							}
						}
					}
				});

				iconView.loadResource();
			}
		}

		this.model.getLinearIconMenuView().setVisibility(View.VISIBLE);

		fadeInIcons();
	}

	/**
	 * Makes the buttons clickable and sets pause-on-focus before the fade. fadeOutButtons undoes
	 * each of these steps in the same order.
	 */
	public void fadeInButtons() {
		this.model.getCountdownView().setVisibility(View.INVISIBLE);

		for (int i = 0; i < this.model.getLinearButtonMenuView().content.getChildCount(); i++) {
			this.model.getLinearButtonMenuView().content.getChildAt(i).setClickable(true);
		}

		this.model.setPauseAdOnFocus(true);

		this.model.getLinearButtonMenuView().bg.startAnimation(fadeIn);
		this.model.getLinearButtonMenuView().bg.setVisibility(View.VISIBLE);

		this.model.getLinearButtonMenuView().content.startAnimation(fadeIn);
		this.model.getLinearButtonMenuView().content.setVisibility(View.VISIBLE);

		this.model.getLinearButtonMenuView().close.startAnimation(fadeIn);
		this.model.getLinearButtonMenuView().close.setVisibility(View.VISIBLE);
	}

	/**
	 * Each call cancels the pending fade-out and schedules a new one after the fade-out delay plus
	 * the fade duration, so repeated calls keep the icons shown.
	 */
	public void fadeInIcons() {
		this.model.getLinearIconMenuView().startAnimation(fadeIn);

		this.fadeOutHandler.removeCallbacks(this.fadeOutIconsTask);

		this.fadeOutHandler.postDelayed(this.fadeOutIconsTask, this.model.getCurrentAd().getLinearMenuFadeOutAfter()
				+ this.model.getCurrentAd().getLinearMenuFadeOutDuration());
	}

	public void fadeOutButtons() {
		this.model.getCountdownView().setVisibility(View.VISIBLE);

		for (int i = 0; i < this.model.getLinearButtonMenuView().content.getChildCount(); i++) {
			this.model.getLinearButtonMenuView().content.getChildAt(i).setClickable(false);
		}

		this.model.setPauseAdOnFocus(false);

		this.model.getLinearButtonMenuView().bg.startAnimation(fadeOut);
		this.model.getLinearButtonMenuView().bg.setVisibility(View.INVISIBLE);

		this.model.getLinearButtonMenuView().content.startAnimation(fadeOut);
		this.model.getLinearButtonMenuView().content.setVisibility(View.INVISIBLE);

		this.model.getLinearButtonMenuView().close.startAnimation(fadeOut);
		this.model.getLinearButtonMenuView().close.setVisibility(View.INVISIBLE);
	}

	/**
	 * Removing the task here also cancels a fade-out that is still pending when this is called
	 * directly.
	 */
	public void fadeOutIcons() {
		this.model.getLinearIconMenuView().startAnimation(fadeOut);

		this.fadeOutHandler.removeCallbacks(this.fadeOutIconsTask);
	}

	/**
	 * Sends the current ad's "click" tracker.
	 */
	public void fireClickThruTracker() {
		this.model.getCurrentAd().callTracker("click");
	}

	/**
	 * Skipping only hides and resets the icon menu; the button menu is left as it is.
	 */
	public void skip() {
		hideLinearIconMenu();
	}
}

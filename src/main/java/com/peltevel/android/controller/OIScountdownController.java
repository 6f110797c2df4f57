/*
 * Drives the countdown bar shown during a linear ad. The constructor registers a listener on the
 * model, so the model decides when the bar is shown or hidden, and each show event restyles the
 * bar from the current config, fills the text placeholders and sets progress. Because styling is
 * reapplied on every show event, config changes take effect on the next event. skip hides the bar
 * directly.
 */
package com.peltevel.android.controller;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import com.peltevel.android.model.OISmodel;

public class OIScountdownController {

    private OISmodel model;

    public OIScountdownController(OISmodel model) {
        this.model = model;

        // The listener holds this controller, so the model keeps it reachable for as long as the
        // listener stays registered.
        model.setCountdownListener(new OISmodel.CountdownListener() {
            @Override
            public void onHideCountdown() {
                hideCountdown();
            }

            @Override
            public void onShowCountdown(int duration, int position, int percent) {
                showCountdown(duration, position, percent);
            }
        });
    }

    //region Private methods

    private void hideCountdown() {
        model.getCountdownView().setVisibility(View.INVISIBLE);
    }

    private void showCountdown(int duration, int position, int percent) {
        // Color.parseColor throws IllegalArgumentException for a color string it cannot parse,
        // which would stop the update here.
        model.getCountdownView().getBackgroundView().setBackgroundColor(Color.parseColor(model.getConfig().getCountdownBarColor()));
        model.getCountdownView().getProgressView().setBackgroundColor(Color.parseColor(model.getConfig().getCountdownProgressColor()));
        model.getCountdownView().getTextView().setTextSize(model.getConfig().getCountdownTextSize());
        model.getCountdownView().getTextView().setTextColor(Color.parseColor(model.getConfig().getCountdownTextColor()));

        // Fill the placeholders; times are given in milliseconds and shown in seconds
        String countdownText = model.getConfig().getCountdownText();
        String valuePercent = String.valueOf(percent);
        // The replacement values are plain digits or minus signs, so no characters in them are
        // special to replaceAll. Example: duration 30000 and position 12400 give duration 30,
        // position 12 (12.4 rounds down) and remaining 18 (17.6 rounds up).
        countdownText = countdownText.replaceAll("\\[percent\\]", valuePercent);
        countdownText = countdownText.replaceAll("\\[duration\\]", String.valueOf(Math.round(((double) duration) / 1000)));
        countdownText = countdownText.replaceAll("\\[position\\]", String.valueOf(Math.round(((double) position) / 1000)));
        countdownText = countdownText.replaceAll("\\[remaining\\]", String.valueOf(Math.round(((double) (duration - position)) / 1000)));
        model.getCountdownView().getTextView().setText(countdownText);

        // Any value other than "left" or "right" centers the text.
        if (model.getConfig().getCountdownTextAlign().equals("left")) {
            model.getCountdownView().getTextView().setGravity(Gravity.LEFT);
        } else if (model.getConfig().getCountdownTextAlign().equals("right")) {
            model.getCountdownView().getTextView().setGravity(Gravity.RIGHT);
        } else {
            model.getCountdownView().getTextView().setGravity(Gravity.CENTER);
        }

        model.getCountdownView().placeTo(model.getConfig().getCountdownBarPosition());
        model.getCountdownView().updateBackground();
        // The close button is raised after the countdown view so it stays above the bar when they
        // overlap.
        model.getCountdownView().bringToFront();
        model.getLinearCloseButton().bringToFront();
        model.getCountdownView().setVisibility(View.VISIBLE);

        // With progress disabled the bar is drawn at 0 instead of the real percent.
        if (model.getConfig().isCountdownProgressEnabled()) {
            model.getCountdownView().setProgress(percent);
        } else {
            model.getCountdownView().setProgress(0);
        }
    }

    //endregion

    //region Public methods

    public void skip() {
        hideCountdown();
    }

    //endregion
}

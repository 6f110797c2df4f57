/*
 * Styles the sponsor bar from the config on every show, so config changes made between ads take
 * effect the next time the bar appears. Hiding only changes the bar's visibility.
 */
package com.peltevel.android.controller;

import android.graphics.Color;
import android.view.View;

import com.peltevel.android.model.OISmodel;

/**
 * Registers itself as the model's sponsor listener and styles the sponsor bar from the config on
 * each show.
 */
public class OISsponsorController {

	private OISmodel model;

	public OISsponsorController(OISmodel model) {
		this.model = model;

		model.setSponsorListener(new OISmodel.SponsorListener() {
			@Override
			public void onHideSponsor() {
				hideSponsor();
			}

			@Override
			public void onShowSponsor() {
				showSponsor();
			}
		});
	}

	private void hideSponsor() {
		// INVISIBLE rather than GONE, so the bar keeps its layout space while hidden.
		if (model.getSponsorView() != null) model.getSponsorView().setVisibility(View.INVISIBLE);
	}

	private void showSponsor() {
		model.getSponsorView().getTextView().setText(model.getConfig().getSponsorText());
		model.getSponsorView().getTextView().setTextSize(model.getConfig().getSponsorTextSize());
		// Color.parseColor throws IllegalArgumentException for a colour string it cannot read,
		// such as "#GG0000".
		model.getSponsorView().getTextView().setTextColor(Color.parseColor(model.getConfig().getSponsorTextColor()));
		model.getSponsorView().getTextView().setBackgroundColor(Color.parseColor(model.getConfig().getSponsorBarColor()));
		model.getSponsorView().placeTo(model.getConfig().getSponsorBarPosition(), model.getConfig().getSponsorBarAlign());
		model.getSponsorView().bringToFront();
		// The close button is raised after the bar so it stays above it. The bar is made visible
		// only once fully styled.
		model.getLinearCloseButton().bringToFront();
		model.getSponsorView().setVisibility(View.VISIBLE);
	}

	public void skip() {
		hideSponsor();
	}
}

/*
 * A plain mutable model of the menu. The menu holds the CTA placement, label, open tracker and a
 * list of buttons, and each button holds its look and a click description that is null until set.
 * Numeric codes are stored as given, with no range checks, so an out-of-range position, alignment
 * or type is kept unchanged.
 */
package com.peltevel.android.model;

import java.util.ArrayList;

/**
 * The SCLinearMenuExtensionPlus menu of an ad: call-to-action button and the buttons it opens.
 */
public class OISlinearMenuPlus {

	/**
	 * 3 topRight, 2 topLeft, 1 bottomRight, 0 bottomLeft.
	 */
	private int ctaPosition;
	/**
	 * 1 horizontal, 0 vertical.
	 */
	private int buttonsAlignment;
	private String ctaLabel;
	private String menuOpenTracker;
	/**
	 * Starts as an empty list rather than null.
	 */
	private ArrayList<Button> buttons = new ArrayList<>();

	/**
	 * Returns the live list, so a caller can add buttons to it directly.
	 */
	public ArrayList<Button> getButtons() {
		return buttons;
	}

	public int getButtonsAlignment() {
		return buttonsAlignment;
	}

	public String getCtaLabel() {
		return ctaLabel;
	}

	public int getCtaPosition() {
		return ctaPosition;
	}

	public String getMenuOpenTracker() {
		return menuOpenTracker;
	}

	/**
	 * Stores the reference given, so a null here replaces the empty default, and later changes to
	 * the passed list show up in this menu.
	 */
	public void setButtons(ArrayList<Button> buttons) {
		this.buttons = buttons;
	}

	public void setButtonsAlignment(int buttonsAlignment) {
		this.buttonsAlignment = buttonsAlignment;
	}

	public void setCtaLabel(String ctaLabel) {
		this.ctaLabel = ctaLabel;
	}

	public void setCtaPosition(int ctaPosition) {
		this.ctaPosition = ctaPosition;
	}

	public void setMenuOpenTracker(String menuOpenTracker) {
		this.menuOpenTracker = menuOpenTracker;
	}

	/**
	 * One menu entry. Every field is null or 0 until its setter runs.
	 */
	public static class Button {
		private ButtonClick click;
		/**
		 * 0 image, 1 label.
		 */
		private int type;
		private String staticResourceURL;
		private int staticResourceWidth;
		private int staticResourceHeight;
		private String title;
		/**
		 * Colours are held as ints, so any conversion from text happens before they are set.
		 */
		private int labelColor;
		private int backgroundColor;

		public int getBackgroundColor() {
			return backgroundColor;
		}

		/**
		 * Null when the button was given no click.
		 */
		public ButtonClick getClick() {
			return click;
		}

		public int getLabelColor() {
			return labelColor;
		}

		public int getStaticResourceHeight() {
			return staticResourceHeight;
		}

		public String getStaticResourceURL() {
			return staticResourceURL;
		}

		public int getStaticResourceWidth() {
			return staticResourceWidth;
		}

		public String getTitle() {
			return title;
		}

		public int getType() {
			return type;
		}

		public void setBackgroundColor(int backgroundColor) {
			this.backgroundColor = backgroundColor;
		}

		public void setClick(ButtonClick click) {
			this.click = click;
		}

		public void setLabelColor(int labelColor) {
			this.labelColor = labelColor;
		}

		public void setStaticResourceHeight(int staticResourceHeight) {
			this.staticResourceHeight = staticResourceHeight;
		}

		public void setStaticResourceURL(String staticResourceURL) {
			this.staticResourceURL = staticResourceURL;
		}

		public void setStaticResourceWidth(int staticResourceWidth) {
			this.staticResourceWidth = staticResourceWidth;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setType(int type) {
			this.type = type;
		}
	}

	/**
	 * Describes what a pressed button does. Every field, including clickType, is a string and null
	 * until set.
	 */
	public static class ButtonClick {
		private String clickType;
		private String clickThrough;
		private String clickFallback;
		private String clickTracking;
		private String extraData;

		public String getClickFallback() {
			return clickFallback;
		}

		public String getClickThrough() {
			return clickThrough;
		}

		public String getClickTracking() {
			return clickTracking;
		}

		public String getClickType() {
			return clickType;
		}

		public String getExtraData() {
			return extraData;
		}

		public void setClickFallback(String clickFallback) {
			this.clickFallback = clickFallback;
		}

		public void setClickThrough(String clickThrough) {
			this.clickThrough = clickThrough;
		}

		public void setClickTracking(String clickTracking) {
			this.clickTracking = clickTracking;
		}

		public void setClickType(String clickType) {
			this.clickType = clickType;
		}

		public void setExtraData(String extraData) {
			this.extraData = extraData;
		}
	}
}

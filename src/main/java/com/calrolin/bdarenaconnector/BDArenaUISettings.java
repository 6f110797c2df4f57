/*
 * Holds the arena console's look and section switches in static fields, so every reader in the
 * process shares one copy for the life of the process. Typefaces, drawables and strings start
 * null, and the int fields start at -1, which marks them as not set. init(Context) looks up
 * default resource IDs by name, but only for the colour resources and the background that are
 * still -1, so an app's setter call keeps its value whether it runs before or after init. The
 * getters just return the field; nothing is computed on read.
 */
package com.calrolin.bdarenaconnector;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Looks of the arena console, set by the app before it opens the console. Colours given as
 * values win over colour resources (-1 means "not set"); drawables win over drawable resources
 * (-1 means "not set"). init() fills the colour resources and the background the app left unset
 * with the library's defaults (res/values/bdarena.xml), found by name in the app's package.
 */
public class BDArenaUISettings {

	/**
	 * Null means no custom face; BDArenaNotificationsManager checks for null before applying the
	 * bold one.
	 */
	private static Typeface boldTypeface;
	private static Typeface normalTypeface;

	/**
	 * All three sections start shown, and the setters below turn one off.
	 */
	private static boolean showMeSection = true;
	private static boolean showLeaderboardsSection = true;
	private static boolean showAchievementsSection = true;
	/**
	 * Both start true, so age and gender appear unless changed.
	 */
	private static boolean showLocalPlayerAgeInMeSection = true;
	private static boolean showLocalPlayerGenderInMeSection = true;
	/**
	 * Starts at 0, the first index.
	 */
	private static int tabBarDefaultSelectedIndex = 0;

	/**
	 * These are packed ARGB colour values. -1 is the not-set marker, and since -1 is also
	 * 0xFFFFFFFF (opaque white), that exact colour reads the same as not set.
	 */
	private static int baseColor = -1;
	private static int buttonColor = -1;
	private static int buttonTextColor = -1;
	private static int textColor = -1;
	private static int textFieldBorderColor = -1;
	private static int textFieldFontColor = -1;
	private static int privacyPolicyTextColor = -1;
	private static int avatarImageBorderColor = -1;
	private static int achievementsPercentageRingColor = -1;

	/**
	 * These are colour resource IDs. They stay -1 until a setter or init() fills them. init()
	 * stores whatever getIdentifier returns, which is 0 when no colour of that name exists. So
	 * after init, 0 means the default was not found and -1 means init was never called.
	 */
	private static int baseColorResource = -1;
	private static int buttonColorResource = -1;
	private static int buttonTextColorResource = -1;
	private static int textColorResource = -1;
	private static int textFieldBorderColorResource = -1;
	private static int textFieldFontColorResource = -1;
	private static int privacyPolicyTextColorResource = -1;
	private static int avatarImageBorderColorResource = -1;
	private static int achievementsPercentageRingColorResource = -1;
	private static int backgroundResource = -1;

	/**
	 * These per-section backgrounds and button images are never touched by init(), so they stay -1
	 * unless a setter changes them.
	 */
	private static int meBackgroundResource = -1;
	private static int leaderboardsBackgroundResource = -1;
	private static int achievementsBackgroundResource = -1;
	private static int defaultAvatarImageResource = -1;
	private static int loginLogoutButtonResource = -1;
	private static int editRegisterButtonResource = -1;
	private static int passwordEditChangeButtonResource = -1;
	private static int ageButtonResource = -1;
	private static int genderButtonResource = -1;
	private static int dialogConfirmButtonResource = -1;
	private static int dialogCancelButtonResource = -1;

	/**
	 * These start null, which marks them as not set.
	 */
	private static Drawable meBackgroundDrawable;
	private static Drawable leaderboardBackgroundDrawable;
	private static Drawable achievementBackgroundDrawable;
	private static Drawable loginLogoutButtonDrawable;
	private static Drawable editRegisterButtonDrawable;
	private static Drawable passwordEditChangeButtonDrawable;
	private static Drawable ageButtonDrawable;
	private static Drawable genderButtonDrawable;
	private static Drawable dialogConfirmButtonDrawable;
	private static Drawable dialogCancelButtonDrawable;

	/**
	 * Both labels start null.
	 */
	private static String leaderboardsStringForPoint;
	private static String leaderboardsStringForPoints;

	/**
	 * It must run before anything reads a default ID, since until then the colour resources and
	 * the background read -1. Each lookup goes by name through Resources.getIdentifier rather than
	 * an R field.
	 */
	public static void init(Context context) {
		// Worked case: if the app called setBaseColorResource first, the field is not -1 and this
		// lookup is skipped. Otherwise the field takes the ID of bdarenaconnector_base_color from
		// the app package, or 0 if that name is absent.
		if (baseColorResource == -1) baseColorResource = color(context, "bdarenaconnector_base_color");
		if (buttonColorResource == -1) buttonColorResource = color(context, "bdarenaconnector_button_color");
		if (buttonTextColorResource == -1) buttonTextColorResource = color(context, "bdarenaconnector_button_text_color");
		if (textColorResource == -1) textColorResource = color(context, "bdarenaconnector_text_color");
		if (textFieldBorderColorResource == -1) textFieldBorderColorResource = color(context, "bdarenaconnector_text_field_border_color");
		if (textFieldFontColorResource == -1) textFieldFontColorResource = color(context, "bdarenaconnector_text_field_font_color");
		if (privacyPolicyTextColorResource == -1) privacyPolicyTextColorResource = color(context, "bdarenaconnector_privacy_policy_text_color");
		if (avatarImageBorderColorResource == -1) avatarImageBorderColorResource = color(context, "bdarenaconnector_avatar_border_color");
		if (achievementsPercentageRingColorResource == -1) achievementsPercentageRingColorResource = color(context, "bdarenaconnector_achievements_ring_color");
		// This follows the same rule as the colours but uses the drawable type.
		if (backgroundResource == -1) backgroundResource = context.getResources().getIdentifier("bdarenaconnector_background", "drawable", context.getPackageName());
	}

	/**
	 * Searches under the app's package name, so it finds library colours only once they are merged
	 * into the app's resources. It returns 0 on no match.
	 */
	private static int color(Context context, String name) {
		return context.getResources().getIdentifier(name, "color", context.getPackageName());
	}

	/**
	 * Passing null to a setter restores the not-set state.
	 */
	public static Typeface getBoldTypeface() { return boldTypeface; }
	public static void setBoldTypeface(Typeface typeface) { boldTypeface = typeface; }
	public static Typeface getNormalTypeface() { return normalTypeface; }
	public static void setNormalTypeface(Typeface typeface) { normalTypeface = typeface; }

	/**
	 * The setters only assign the flag; they do not touch views already built.
	 */
	public static boolean showsMeSection() { return showMeSection; }
	public static void setShowMeSection(boolean show) { showMeSection = show; }
	public static boolean showsLeaderboardsSection() { return showLeaderboardsSection; }
	public static void setShowLeaderboardsSection(boolean show) { showLeaderboardsSection = show; }
	public static boolean showsAchievementsSection() { return showAchievementsSection; }
	public static void setShowAchievementsSection(boolean show) { showAchievementsSection = show; }
	public static boolean showLocalPlayerAgeInMeSection() { return showLocalPlayerAgeInMeSection; }
	public static boolean showLocalPlayerGenderInMeSection() { return showLocalPlayerGenderInMeSection; }
	public static int getTabBarDefaultSelectedIndex() { return tabBarDefaultSelectedIndex; }

	/**
	 * These return the raw packed colour, or -1 when unset, so a reader must compare with -1
	 * before using the value.
	 */
	public static int getBaseColor() { return baseColor; }
	public static int getButtonColor() { return buttonColor; }
	public static int getUIButtonTextColor() { return buttonTextColor; }
	public static int getUITextColor() { return textColor; }
	public static int getUITextFieldBorderColor() { return textFieldBorderColor; }
	public static int getUITextFieldFontColor() { return textFieldFontColor; }
	public static int getUIPrivacyPolicyTextColor() { return privacyPolicyTextColor; }
	public static int getAvatarImageBorderColor() { return avatarImageBorderColor; }
	public static int getAchievementsPercentageRingColor() { return achievementsPercentageRingColor; }

	/**
	 * Returns -1 before init when no setter ran, 0 after init if the default name was missing, and
	 * otherwise a real ID.
	 */
	public static int getBaseColorResource() { return baseColorResource; }
	/**
	 * Any value is accepted; passing -1 lets the next init() put the default back.
	 */
	public static void setBaseColorResource(int res) { baseColorResource = res; }
	public static int getButtonColorResource() { return buttonColorResource; }
	public static void setButtonColorResource(int res) { buttonColorResource = res; }
	public static int getButtonTextColorResource() { return buttonTextColorResource; }
	public static void setButtonTextColorResource(int res) { buttonTextColorResource = res; }
	public static int getTextColorResource() { return textColorResource; }
	public static void setTextColorResource(int res) { textColorResource = res; }
	public static int getPrivacyPolicyTextColorResource() { return privacyPolicyTextColorResource; }
	public static void setPrivacyPolicyTextColorResource(int res) { privacyPolicyTextColorResource = res; }
	public static int getTextFieldBorderColorResource() { return textFieldBorderColorResource; }
	public static int getTextFieldFontColorResource() { return textFieldFontColorResource; }
	public static int getAvatarImageBorderColorResource() { return avatarImageBorderColorResource; }
	public static int getAchievementsPercentageRingColorResource() { return achievementsPercentageRingColorResource; }
	/**
	 * Filled only by init(), from the drawable named bdarenaconnector_background.
	 */
	public static int getBackgroundResource() { return backgroundResource; }

	/**
	 * These stay -1 unless set, because init() never fills them.
	 */
	public static int getMeBackgroundResource() { return meBackgroundResource; }
	public static void setMeBackgroundResource(int res) { meBackgroundResource = res; }
	public static int getLeaderboardsBackgroundResource() { return leaderboardsBackgroundResource; }
	public static int getAchievementsBackgroundResource() { return achievementsBackgroundResource; }
	public static int getDefaultAvatarImageResource() { return defaultAvatarImageResource; }
	public static int getLoginLogoutButtonResource() { return loginLogoutButtonResource; }
	public static int getEditRegisterButtonResource() { return editRegisterButtonResource; }
	public static int getPasswordEditChangeButtonResource() { return passwordEditChangeButtonResource; }
	public static int getAgeButtonResource() { return ageButtonResource; }
	public static int getGenderButtonResource() { return genderButtonResource; }
	public static int getDialogConfirmButtonResource() { return dialogConfirmButtonResource; }
	public static int getDialogCancelButtonResource() { return dialogCancelButtonResource; }

	/**
	 * These return null when no drawable has been set.
	 */
	public static Drawable getMeBackgroundDrawable() { return meBackgroundDrawable; }
	public static Drawable getLeaderboardBackgroundDrawable() { return leaderboardBackgroundDrawable; }
	public static Drawable getAchievementBackgroundDrawable() { return achievementBackgroundDrawable; }
	public static Drawable getLoginLogoutButtonDrawable() { return loginLogoutButtonDrawable; }
	public static Drawable getEditRegisterButtonDrawable() { return editRegisterButtonDrawable; }
	public static Drawable getPasswordEditChangeButtonDrawable() { return passwordEditChangeButtonDrawable; }
	public static Drawable getAgeButtonDrawable() { return ageButtonDrawable; }
	public static Drawable getGenderButtonDrawable() { return genderButtonDrawable; }
	public static Drawable getDialogConfirmButtonDrawable() { return dialogConfirmButtonDrawable; }
	public static Drawable getDialogCancelButtonDrawable() { return dialogCancelButtonDrawable; }

	/**
	 * Both return null until set.
	 */
	public static String getLeaderboardsStringForPoint() { return leaderboardsStringForPoint; }
	public static String getLeaderboardsStringForPoints() { return leaderboardsStringForPoints; }
}

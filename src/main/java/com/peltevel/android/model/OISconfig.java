/*
 * Holds the ad schedule and the display settings for a player: preroll, postroll and overlay URL
 * arrays, three midroll maps, slot limits per ad type, and colours, texts and delays read through
 * plain getters. The add methods append URL arrays to the preroll and postroll lists or merge them
 * into the midroll map for their key, and the clear methods swap in empty containers. Once the
 * content duration is known, initMidrolls folds the three midroll maps into one map keyed by
 * second and marks each key in midrollAt. isMidrollAt then asks whether a second has a pending
 * slot, and getMidrollAt takes its URLs and unmarks it.
 */
package com.peltevel.android.model;

import android.annotation.SuppressLint;
import android.widget.RelativeLayout;

import com.peltevel.android.utils.OIShelper;
import com.peltevel.android.utils.OIShttp;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class OISconfig
{
	/**
	 * Slot limit per ad type, keyed by "preroll", "midroll" and "postroll"; resetMaxAdSlots seeds
	 * all three with 0 and the setMax*Ads methods overwrite them.
	 */
	private HashMap<String, Integer>	maxAdSlots;

	private String[]					preroll;

	/**
	 * Midroll URLs keyed by a percentage of the content duration; initMidrolls turns each key into
	 * a second.
	 */
	private HashMap<Integer, String[]>	midrollRelative;
	/**
	 * Midroll URLs keyed by a period in seconds; initMidrolls repeats them at every multiple of
	 * the period below the duration.
	 */
	private HashMap<Integer, String[]>	midrollInterval;
	/**
	 * Midroll URLs keyed by the second that OIShelper.HHMMSStoSec returns for the time string
	 * given to addMidrollAt.
	 */
	private HashMap<Integer, String[]>	midrollAbsolute;
	/**
	 * Seconds that still have an untaken midroll slot. It is null until initMidrolls runs, so
	 * isMidrollAt and getMidrollAt need that call first.
	 */
	private HashMap<Integer, Boolean>	midrollAt;
	/**
	 * Merged schedule of all three midroll maps keyed by second, built by initMidrolls.
	 */
	private HashMap<Integer, String[]>	midroll;
	/**
	 * Guards initMidrolls so the merged schedule is built only once; setMidrollInit(false) lets
	 * the next call rebuild it.
	 */
	private boolean						midrollInit;

	private String[]					postroll;

	private String[]					overlay;
	private int							overlayDelay								= 5;
	private String						overlayPosition								= "bottom";												// top
																																	// |
																																	// bottom

	private int							maxOverlayDuration							= 15;
	private int							maxLinearImageDuration						= 15;
	
	private RelativeLayout				clickThruView;

	/**
	 * A duration below this value makes initMidrolls build an empty midroll schedule.
	 */
	private int							minDurationForMidroll						= 100;

	private String						linearBackgroundColor						= "#ff000000";
	private boolean						linearAutostart								= true;
	private boolean						showLoadingView								= false;
	
	private boolean						countdownEnabled							= false;
	private String						countdownBarColor							= "#77000000";
	private String						countdownBarPosition						= "top";												// top
																																	// |
																																	// bottom
	private boolean						countdownProgressEnabled					= false;
	private String						countdownProgressColor						= "#11000000";

	private String						countdownText								= "[remaining] seconds remaining, [percent] percent played.";
	private String						countdownTextAlign							= "center";											// left,
																																// center,
																																// right
	private int							countdownTextSize							= 14;
	private String						countdownTextColor							= "#ffffffff";

	private boolean						sponsorEnabled								= false;
	private String						sponsorBarColor								= "#77000000";
	private String						sponsorBarPosition							= "bottom";											// top
																																// |
																																// bottom
	private String						sponsorBarAlign								= "right";													// left
																																// |
																																// right
	private String						sponsorText									= "ads by smartclip";
	private int							sponsorTextSize								= 12;
	private String						sponsorTextColor							= "#ffffffff";

	private boolean						clickThruAlertEnabled						= true;
	private String						clickThruAlertTitle							= "Advertisement";
	private String						clickThruAlertMessage						= "Open website?";
	private String						clickThruAlertCancelButtonTitle				= "No";
	private String						clickThruAlertOpenButtonTitle				= "Open";
	private boolean						openClickThruExternal						= false;

	private int							linearCloseButtonDelay						= -1;
	private int							nonLinearCloseButtonDelay					= 0;

	private int							minBitrate									= 0;

	/**
	 * clearAdCalls runs first so the preroll, postroll and overlay arrays and the three midroll
	 * maps exist before any add, clear or get call uses them.
	 */
	public OISconfig ()
	{
		clearAdCalls();
		resetMaxAdSlots();
	}

	/**
	 * Builds count URLs from one template, each through OIShttp.setCounterPlaceholder with index 0
	 * to count-1, and files them under the percentage procent. A count outside 1..99 makes the
	 * call do nothing. When procent already holds URLs, OIShelper.mergeArrays gets the old array
	 * first and the new one second.
	 */
	public void addMidrollAt (final String url, final int procent, final int count)
	{
		if (count > 0 && count < 100)
		{
			final String[] c = new String[count];
			for (int i = 0; i < count; i++)
				c[i] = OIShttp.setCounterPlaceholder(url, i);
			if (this.midrollRelative.containsKey(procent))
			{
				final String[] a = this.midrollRelative.get(procent);
				this.midrollRelative.put(procent, OIShelper.mergeArrays(a, c));
			}
			else
			{
				this.midrollRelative.put(procent, c);
			}
		}
	}

	/**
	 * Stores the caller's array object itself when procent is new, so later changes to that array
	 * show up in the schedule; otherwise merges it after the URLs already held there.
	 */
	public void addMidrollAt (final String[] url, final int procent)
	{
		if (this.midrollRelative.containsKey(procent))
		{
			final String[] a = this.midrollRelative.get(procent);
			this.midrollRelative.put(procent, OIShelper.mergeArrays(a, url));
		}
		else
		{
			this.midrollRelative.put(procent, url);
		}
	}
	
	/**
	 * Works like the percent form but keys by OIShelper.HHMMSStoSec(time), so two time strings
	 * that give the same second share one entry.
	 */
	public void addMidrollAt (final String[] url, final String time)
	{
		int sec = OIShelper.HHMMSStoSec(time);
		if (this.midrollAbsolute.containsKey(sec))
		{
			final String[] a = this.midrollAbsolute.get(sec);
			this.midrollAbsolute.put(sec, OIShelper.mergeArrays(a, url));
		}
		else
		{
			this.midrollAbsolute.put(sec, url);
		}
	}
	
	/**
	 * Builds count placeholder URLs as the counted percent form does (count 1..99, else nothing
	 * happens) and files them under the second parsed from time.
	 */
	public void addMidrollAt (final String url, final String time, final int count)
	{
		if (count > 0 && count < 100)
		{
			final String[] c = new String[count];
			for (int i = 0; i < count; i++)
				c[i] = OIShttp.setCounterPlaceholder(url, i);
			int sec = OIShelper.HHMMSStoSec(time);
			if (this.midrollAbsolute.containsKey(sec))
			{
				final String[] a = this.midrollAbsolute.get(sec);
				this.midrollAbsolute.put(sec, OIShelper.mergeArrays(a, c));
			}
			else
			{
				this.midrollAbsolute.put(sec, c);
			}
		}
	}

	/**
	 * A second call with the same period merges into that period's URLs rather than adding a
	 * separate period.
	 */
	public void addMidrollInterval (final String[] url, final int seconds)
	{
		if (this.midrollInterval.containsKey(seconds))
		{
			final String[] a = this.midrollInterval.get(seconds);
			this.midrollInterval.put(seconds, OIShelper.mergeArrays(a, url));
		}
		else
		{
			this.midrollInterval.put(seconds, url);
		}
	}

	/**
	 * Appends count URLs made from url with counter indices 0 to count-1; a count outside 1..99
	 * leaves postroll as it was.
	 */
	public void addPostroll (final String url, final int count)
	{
		if (count > 0 && count < 100)
		{
			final String[] a = new String[count];
			for (int i = 0; i < count; i++)
				a[i] = OIShttp.setCounterPlaceholder(url, i);
			this.postroll = OIShelper.mergeArrays(this.postroll, a);
		}
	}

	public void addPostroll (final String[] urls)
	{
		this.postroll = OIShelper.mergeArrays(this.postroll, urls);
	}

	/**
	 * Same counted build as addPostroll, appended to the preroll array.
	 */
	public void addPreroll (final String url, final int count)
	{
		if (count > 0 && count < 100)
		{
			final String[] a = new String[count];
			for (int i = 0; i < count; i++)
				a[i] = OIShttp.setCounterPlaceholder(url, i);
			this.preroll = OIShelper.mergeArrays(this.preroll, a);
		}
	}

	public void addPreroll (final String[] urls)
	{
		this.preroll = OIShelper.mergeArrays(this.preroll, urls);
	}

	/**
	 * Empties the preroll, midroll, postroll and overlay input. The merged midroll schedule,
	 * midrollAt and midrollInit stay as they were until setMidrollInit(false) and another
	 * initMidrolls rebuild them.
	 */
	public void clearAdCalls ()
	{
		clearPrerolls();
		clearMidrolls();
		clearPostrolls();
		clearOverlay();
	}

	public void clearMidrolls ()
	{
		this.midrollAbsolute = new HashMap<Integer, String[]>();
		this.midrollRelative = new HashMap<Integer, String[]>();
		this.midrollInterval = new HashMap<Integer, String[]>();
	}

	/**
	 * Drops only the absolute entry for that second; relative and interval midrolls that land on
	 * it stay.
	 */
	public void clearMidrollsAt (final int seconds)
	{
		if (this.midrollAbsolute.containsKey(seconds))
			this.midrollAbsolute.remove(seconds);
	}

	public void clearOverlay ()
	{
		this.overlay = new String[] {};
	}

	public void clearPostrolls ()
	{
		this.postroll = new String[] {};
	}

	public void clearPrerolls ()
	{
		this.preroll = new String[] {};
	}

	public String getClickThruAlertCancelButtonTitle ()
	{
		return this.clickThruAlertCancelButtonTitle;
	}

	public String getClickThruAlertMessage ()
	{
		return this.clickThruAlertMessage;
	}

	public String getClickThruAlertOpenButtonTitle ()
	{
		return this.clickThruAlertOpenButtonTitle;
	}

	public String getClickThruAlertTitle ()
	{
		return this.clickThruAlertTitle;
	}

	public RelativeLayout getClickThruView ()
	{
		return this.clickThruView;
	}

	public String getCountdownBarColor ()
	{
		return this.countdownBarColor;
	}

	public String getCountdownBarPosition ()
	{
		return this.countdownBarPosition;
	}

	public String getCountdownProgressColor ()
	{
		return this.countdownProgressColor;
	}

	public String getCountdownText ()
	{
		return this.countdownText;
	}

	public String getCountdownTextAlign ()
	{
		return this.countdownTextAlign;
	}

	public String getCountdownTextColor ()
	{
		return this.countdownTextColor;
	}

	public int getCountdownTextSize ()
	{
		return this.countdownTextSize;
	}

	public String getLinearBackgroundColor ()
	{
		return this.linearBackgroundColor;
	}

	public int getLinearCloseButtonDelay ()
	{
		return this.linearCloseButtonDelay;
	}

	/**
	 * Returns 0 for a type without an entry, the same as the seeded default.
	 */
	public int getMaxAdSlotsFor (final String type)
	{
		if (this.maxAdSlots.containsKey(type))
			return this.maxAdSlots.get(type);
		else
			return 0;
	}
	
	public int getMaxLinearImageDuration ()
	{
		return this.maxLinearImageDuration;
	}
	
	public int getMaxOverlayDuration ()
	{
		return this.maxOverlayDuration;
	}

	/**
	 * Returns the live map, so changes made through it alter this configuration and the next
	 * initMidrolls.
	 */
	public HashMap<Integer, String[]> getMidrollAbsolute ()
	{
		return this.midrollAbsolute;
	}
	
	/**
	 * Unmarks sec in midrollAt so isMidrollAt(sec) reports false afterwards, then returns the URLs
	 * from the merged schedule, or null if sec has none. It needs initMidrolls to have run first.
	 */
	public String[] getMidrollAt (final int sec)
	{
		this.midrollAt.remove(sec);
		return this.midroll.get(sec);
	}

	public HashMap<Integer, String[]> getMidrollInterval ()
	{
		return this.midrollInterval;
	}

	public HashMap<Integer, String[]> getMidrollRelative ()
	{
		return this.midrollRelative;
	}

	public int getMinBitrate ()
	{
		return this.minBitrate;
	}

	public int getMinDurationForMidroll ()
	{
		return this.minDurationForMidroll;
	}

	public int getNonLinearCloseButtonDelay ()
	{
		return this.nonLinearCloseButtonDelay;
	}

	public String[] getOverlay ()
	{
		return this.overlay;
	}

	public int getOverlayDelay ()
	{
		return this.overlayDelay;
	}

	public String getOverlayPosition ()
	{
		return this.overlayPosition;
	}

	public String[] getPostroll ()
	{
		return this.postroll;
	}

	public String[] getPreroll ()
	{
		return this.preroll;
	}

	public String getSponsorBarAlign ()
	{
		return this.sponsorBarAlign;
	}

	public String getSponsorBarColor ()
	{
		return this.sponsorBarColor;
	}

	public String getSponsorBarPosition ()
	{
		return this.sponsorBarPosition;
	}

	public String getSponsorText ()
	{
		return this.sponsorText;
	}

	public String getSponsorTextColor ()
	{
		return this.sponsorTextColor;
	}

	public int getSponsorTextSize ()
	{
		return this.sponsorTextSize;
	}

	/**
	 * Does nothing once midrollInit is set. A duration of at least minDurationForMidroll starts
	 * from the absolute map, then adds each relative entry at its rounded second and each interval
	 * entry at every multiple below duration, merging into URLs already at that second. A shorter
	 * duration yields an empty schedule.
	 */
	public void initMidrolls (int duration)
	{
		// midrollAt is replaced before the duration check, so a short duration still leaves an
		// empty, non-null map for isMidrollAt.
		if (this.midrollInit == false)
			this.midrollAt = new HashMap<Integer, Boolean>();
		if (this.midrollInit == false && duration >= this.minDurationForMidroll)
		{
			// midroll starts as a copy of midrollAbsolute, so the merges below leave the source
			// map as it was.
			this.midroll = new HashMap<Integer, String[]>(getMidrollAbsolute());
			
			for (Map.Entry<Integer, String[]> entry : getMidrollRelative().entrySet())
			{
				final int key = entry.getKey().intValue();
				final String[] data = entry.getValue();
				// Converts a percentage to a second, rounded to nearest: duration 250 and key 33
				// give round(2.5 * 33) = round(82.5) = 83.
				final int time = (int) Math.round(((double) duration / 100) * key);
				// A relative entry that lands on a second already held by an absolute entry or an
				// earlier relative entry is merged after the URLs there.
				if (midroll.containsKey(time))
				{
					final String[] a = midroll.get(time);
					midroll.put(time, OIShelper.mergeArrays(a, data));
				}
				else
				{
					// Stores the same array object that midrollRelative holds.
					midroll.put(time, data);
				}
			}
			
			for (Map.Entry<Integer, String[]> entry : getMidrollInterval().entrySet())
			{
				final int key = entry.getKey().intValue();
				final String[] data = entry.getValue();
				int time = key;
				// The bound is strict: key 30 with duration 100 gives 30, 60 and 90, while key 50
				// gives only 50, since 100 is not below the duration.
				while (time < duration)
				{
					if (midroll.containsKey(time))
					{
						final String[] a = midroll.get(time);
						midroll.put(time, OIShelper.mergeArrays(a, data));
					}
					else
						midroll.put(time, data);
					time = time + key;
				}
			}
			

			// Marks every scheduled second as pending; getMidrollAt clears each mark when its URLs
			// are taken.
			for (int key : midroll.keySet())
				this.midrollAt.put(key, true);

		}
		else if (this.midrollInit == false)
			this.midroll = new HashMap<Integer, String[]>();
		// Set on both branches, including the short-duration one, so initMidrolls returns at once
		// until setMidrollInit(false).
		this.midrollInit = true;
	}

	public boolean isClickThruAlertEnabled ()
	{
		return this.clickThruAlertEnabled;
	}

	public boolean isCountdownEnabled ()
	{
		return this.countdownEnabled;
	}

	public boolean isCountdownProgressEnabled ()
	{
		return this.countdownProgressEnabled;
	}

	public boolean isLinearAutostart ()
	{
		return this.linearAutostart;
	}
	
	/**
	 * True only for a second that initMidrolls scheduled and whose URLs getMidrollAt has not yet
	 * taken.
	 */
	public boolean isMidrollAt (final int sec)
	{
		if (this.midrollAt.containsKey(sec))
			return this.midrollAt.get(sec);
		else
			return false;
	}

	public boolean isMidrollInit ()
	{
		return this.midrollInit;
	}

	public boolean isOpenClickThruExternal ()
	{
		return this.openClickThruExternal;
	}

	public boolean isShowLoadingView()
	{
		return this.showLoadingView;
	}

	public boolean isSponsorEnabled ()
	{
		return this.sponsorEnabled;
	}

	/**
	 * Replaces the whole map, so any limits set earlier go back to 0.
	 */
	public void resetMaxAdSlots ()
	{
		this.maxAdSlots = new HashMap<String, Integer>();
		this.maxAdSlots.put("preroll", 0);
		this.maxAdSlots.put("midroll", 0);
		this.maxAdSlots.put("postroll", 0);
	}

	public void setClickThruAlertCancelButtonTitle (final String clickThruAlertCancelButtonTitle)
	{
		this.clickThruAlertCancelButtonTitle = clickThruAlertCancelButtonTitle;
	}

	public void setClickThruAlertEnabled (final boolean clickThruAlertEnabled)
	{
		this.clickThruAlertEnabled = clickThruAlertEnabled;
	}

	public void setClickThruAlertMessage (final String clickThruAlertMessage)
	{
		this.clickThruAlertMessage = clickThruAlertMessage;
	}

	public void setClickThruAlertOpenButtonTitle (final String clickThruAlertOpenButtonTitle)
	{
		this.clickThruAlertOpenButtonTitle = clickThruAlertOpenButtonTitle;
	}

	public void setClickThruAlertTitle (final String clickThruAlertTitle)
	{
		this.clickThruAlertTitle = clickThruAlertTitle;
	}

	public void setClickThruView (final RelativeLayout clickThruView)
	{
		this.clickThruView = clickThruView;
	}

	public void setCountdownBarColor (final String countdownBarColor)
	{
		this.countdownBarColor = countdownBarColor;
	}

	public void setCountdownBarPosition (final String countdownBarPosition)
	{
		this.countdownBarPosition = countdownBarPosition;
	}

	public void setCountdownEnabled (final boolean countdownEnabled)
	{
		this.countdownEnabled = countdownEnabled;
	}

	public void setCountdownProgressColor (final String countdownProgressColor)
	{
		this.countdownProgressColor = countdownProgressColor;
	}

	public void setCountdownProgressEnabled (final boolean countdownProgressEnabled)
	{
		this.countdownProgressEnabled = countdownProgressEnabled;
	}

	public void setCountdownText (final String countdownText)
	{
		this.countdownText = countdownText;
	}

	public void setCountdownTextAlign (final String countdownTextAlign)
	{
		this.countdownTextAlign = countdownTextAlign;
	}

	public void setCountdownTextColor (final String countdownTextColor)
	{
		this.countdownTextColor = countdownTextColor;
	}

	public void setCountdownTextSize (final int countdownTextSize)
	{
		this.countdownTextSize = countdownTextSize;
	}

	public void setLinearAutostart (final boolean linearAutostart)
	{
		this.linearAutostart = linearAutostart;
	}

	public void setLinearBackgroundColor (final String linearBackgroundColor)
	{
		this.linearBackgroundColor = linearBackgroundColor;
	}

	public void setLinearCloseButtonDelay (final int linearCloseButtonDelay)
	{
		this.linearCloseButtonDelay = linearCloseButtonDelay;
	}
	
	public void setMaxLinearImageDuration(int duration)
	{
		this.maxLinearImageDuration = duration;
	}

	/**
	 * Overwrites the value getMaxAdSlotsFor("midroll") returns.
	 */
	public void setMaxMidrollAds (final int count)
	{
		this.maxAdSlots.put("midroll", count);
	}

	public void setMaxOverlayDuration(int duration)
	{
		this.maxOverlayDuration = duration;
	}
	
	public void setMaxPostrollAds (final int count)
	{
		this.maxAdSlots.put("postroll", count);
	}

	public void setMaxPrerollAds (final int count)
	{
		this.maxAdSlots.put("preroll", count);
	}

	/**
	 * Passing false lets the next initMidrolls rebuild midroll and midrollAt, for example after
	 * the midroll inputs change.
	 */
	public void setMidrollInit (final boolean midrollInit)
	{
		this.midrollInit = midrollInit;
	}

	public void setMinBitrate (final int minBitrate)
	{
		this.minBitrate = minBitrate;
	}

	public void setMinDurationForMidroll (final int minDurationForMidroll)
	{
		this.minDurationForMidroll = minDurationForMidroll;
	}

	public void setNonLinearCloseButtonDelay (final int nonLinearCloseButtonDelay)
	{
		this.nonLinearCloseButtonDelay = nonLinearCloseButtonDelay;
	}

	public void setOpenClickThruExternal (final boolean openClickThruExternal)
	{
		this.openClickThruExternal = openClickThruExternal;
	}

	/**
	 * Stores the array as given; clearOverlay swaps in an empty one.
	 */
	public void setOverlay (final String[] url)
	{
		this.overlay = url;
	}

	public void setOverlayDelay (final int overlayDelay)
	{
		this.overlayDelay = overlayDelay;
	}

	public void setOverlayPosition (final String overlayPosition)
	{
		this.overlayPosition = overlayPosition;
	}

	public void setShowLoadingView (final boolean showLoadingView)
	{
		this.showLoadingView = showLoadingView;
	}

	public void setSponsorBarAlign (final String sponsorBarAlign)
	{
		this.sponsorBarAlign = sponsorBarAlign;
	}

	public void setSponsorBarColor (final String sponsorBarColor)
	{
		this.sponsorBarColor = sponsorBarColor;
	}

	public void setSponsorBarPosition (final String sponsorBarPosition)
	{
		this.sponsorBarPosition = sponsorBarPosition;
	}

	public void setSponsorEnabled (final boolean sponsorEnabled)
	{
		this.sponsorEnabled = sponsorEnabled;
	}

	public void setSponsorText (final String sponsorText)
	{
		this.sponsorText = sponsorText;
	}

	public void setSponsorTextColor (final String sponsorTextColor)
	{
		this.sponsorTextColor = sponsorTextColor;
	}

	public void setSponsorTextSize (final int sponsorTextSize)
	{
		this.sponsorTextSize = sponsorTextSize;
	}
}

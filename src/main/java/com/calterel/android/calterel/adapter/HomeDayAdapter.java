/*
 * Builds the rows of a scrolling home list from a mixed list of items and picks the layout for
 * each row from the integer view type that getView reads for its position. Day forecast rows come
 * from string maps and are rebound in full on every call. Most widget rows are inflated once and
 * then returned unchanged when recycled. One native ad widget is cached across calls until
 * destroyNativeAd releases it. The air quality widget created last also receives the ski data
 * callbacks that this adapter gets from the ski widgets it creates.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.calterel.android.calterel.CustomizeHomeActivity;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adv.NativeAdHomeWidget;
import com.calterel.android.calterel.fragment.RadarMapsNewFragment;
import com.calterel.android.calterel.manager.AdvCustomBackgroundManager;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.AirQuality;
import com.calterel.android.calterel.model.ClimaticAveragesWidgetData;
import com.calterel.android.calterel.model.EphemeridesWidgetData;
import com.calterel.android.calterel.model.InteractiveRadarMapWidget;
import com.calterel.android.calterel.model.MarineWidgetForecast;
import com.calterel.android.calterel.model.MeteoNews;
import com.calterel.android.calterel.model.MeteoNewsHomeList;
import com.calterel.android.calterel.model.WebcamWidgetData;
import com.calterel.android.calterel.model.snow.SkiinfoReport;
import com.calterel.android.calterel.model.webcam.Locality;
import com.calterel.android.calterel.utils.Dips;
import com.calterel.android.calterel.utils.MeteoResourceUtil;
import com.calterel.android.calterel.utils.StringUtils;
import com.calterel.android.calterel.views.HomeAirQualityWidget;
import com.calterel.android.calterel.views.HomeChartsWidget;
import com.calterel.android.calterel.views.HomeClimaticAveragesWidget;
import com.calterel.android.calterel.views.HomeEffemeridiWidget;
import com.calterel.android.calterel.views.HomeMarineWidget;
import com.calterel.android.calterel.views.HomeNewsListWidget;
import com.calterel.android.calterel.views.HomeSkiWidget;
import com.calterel.android.calterel.views.HomeWebcamsWidget;
import com.calterel.android.calterel.views.NotificationsWidget;
import com.calterel.android.calterel.views.RadarMapContainerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements the ski widget listener so that each HomeSkiWidget created in createSnowRow reports
 * back to this adapter, which forwards the report to airQualityWidget.
 */
public class HomeDayAdapter extends FooterBannerNewsAdapter implements HomeSkiWidget.HomeSkiWidgetListener {

	/**
	 * Read only when the custom background image is clicked, so it can be set after that row
	 * exists.
	 */
	private HomeDayAdapterListener listener;
	/**
	 * Checked when the next/less days button rows are first inflated; a row inflated while this is
	 * null never gets the toggle click listener.
	 */
	private HomeDayUpdateLayoutListener updateLayoutListener;
	private double screenInches;
	private HomeWidgetsListener widgetsListener;

	/**
	 * Single native ad view handed back for every type 14 position; it stays alive until
	 * destroyNativeAd clears it.
	 */
	private NativeAdHomeWidget nativeAdHomeWidget = null;
	/**
	 * Holds the air quality widget inflated last; null until such a row is built, and the ski
	 * callbacks are dropped while it is null.
	 */
	private HomeAirQualityWidget airQualityWidget = null;

	/**
	 * Passed to each radar container view when its row is inflated, so it must be set before radar
	 * rows are first created.
	 */
	FragmentManager childFragmentManager;

	/**
	 * Consulted only at inflation time of the next/less days buttons to decide whether the compare
	 * button is shown.
	 */
	private HomeDayAdapterCompareForecastsListener compareForecastsListener;
	/**
	 * Read inside click handlers, so setting it later still affects header rows that are already
	 * inflated.
	 */
	private HeaderRowsListener headerRowsListener;

	public void setListener(HomeDayAdapterListener listener) {
		this.listener = listener;
	}

	public void setUpdateLayoutListener(HomeDayUpdateLayoutListener updateLayoutListener) {
		this.updateLayoutListener = updateLayoutListener;
	}

	public void setWidgetsListener(HomeWidgetsListener listener) {
		this.widgetsListener = listener;
	}

	public void setChildFragmentManager(FragmentManager fragmentManager) {
		childFragmentManager = fragmentManager;
	}

	/**
	 * Rows inflated before this is set keep the compare button hidden, because recycled button
	 * rows are returned without being rebuilt.
	 */
	public void setCompareForecastsListener(HomeDayAdapterCompareForecastsListener listener) {
		compareForecastsListener = listener;
	}

	public void setHeaderRowsListener(HeaderRowsListener listener) {
		this.headerRowsListener = listener;
	}

	public HomeDayAdapter(Context c, ArrayList<Object> homeArray, double screenInches) {
		super(c, homeArray);
		this.screenInches = screenInches;
	}

	public int getCount() {
		// A null backing list reports an empty adapter instead of delegating to the superclass
		// count.
		if (homeArray == null) return 0;
		return super.getCount();
	}

	public Object getItem(int position) {
		// No bounds or null check: callers must pass a position below getCount().
		return homeArray.get(position);
	}

	public long getItemId(int position) {
		// Every item reports the same id of 0.
		return 0;
	}

	/**
	 * Branches on the view type of the position. Type 0 binds a day forecast map in full. Types 15
	 * and 18 build news rows. The remaining known types delegate to a create method, and any other
	 * type returns null.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		// Day rows are recycled, so every visibility, text and size below is set on each call, not
		// only on first inflation, to clear state left by the previous position.
		if (getItemViewType(position)==0) {// HomeItem
			if(row == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.home_day_item, null);
			}

			Map<String, String> item = null;
			try	{
				// The generic cast is unchecked, so only an item that is not a Map at all fails
				// here; that case returns the recycled or freshly inflated row without binding.
				item = (Map<String, String>) homeArray.get(position);
			} catch (ClassCastException e) {
				return row;
			}

			// The first day (index 0) gets the rounded top background and all later days the
			// middle one; a missing or non-numeric index makes parseInt throw
			// NumberFormatException out of getView.
			if (Integer.parseInt(item.get("index"))==0) {
				row.findViewById(R.id.container).setBackgroundResource(R.drawable.widget_background_rounded_top);
			} else {
				row.findViewById(R.id.container).setBackgroundResource(R.drawable.widget_background_middle);
			}

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			boolean showReliabilityIndex = pref.getBoolean("show_reliability_index", false);

			RelativeLayout reliabilityIndexContainer = row.findViewById(R.id.reliability_index_container);

			String attendibilitaProb = item.get("attendibilita_prob");
			// Only an all-digit value counts, e.g. "85" is shown as "85%", while "85.5", "" or
			// null hide the whole reliability block.
			boolean hasAttendibilitaProb = attendibilitaProb != null && attendibilitaProb.matches("\\d+");
			boolean canShowReliabilityIndex = showReliabilityIndex && hasAttendibilitaProb;

			if (canShowReliabilityIndex) {
				reliabilityIndexContainer.setVisibility(View.VISIBLE);
				TextView reliabilityIndexTv = row.findViewById(R.id.reliability_index_tv);
				String attendibilita = attendibilitaProb + "%";
				reliabilityIndexTv.setText(attendibilita);

				CardView reliabilityIndexColorView = row.findViewById(R.id.reliability_index_color_view);
				String attendibilitaColoreString = item.get("attendibilita_colore");

				Integer reliabilityIndexColor = StringUtils.parseColorSafely(attendibilitaColoreString);
				String hiddenColor = FirebaseRemoteConfigManager.getInstance().getReliabilityIndexHiddenColor();
				// The colour swatch is shown only when the colour parses and differs from the
				// remote config hidden colour; otherwise the swatch is GONE while the percentage
				// text stays visible.
				if (reliabilityIndexColor != null &&
						!StringUtils.isSameHexColor(attendibilitaColoreString, hiddenColor)) {
					// set provided color
					reliabilityIndexColorView.setCardBackgroundColor(reliabilityIndexColor);
					reliabilityIndexColorView.setVisibility(View.VISIBLE);
				} else {
					// hide color view
					reliabilityIndexColorView.setVisibility(View.GONE);
				}
			} else {
				// hide all
				reliabilityIndexContainer.setVisibility(View.GONE);
			}

			ImageView day_w_icon = row.findViewById(R.id.day_w_icon);
			day_w_icon.setImageResource(MeteoResourceUtil.getWeatherIcon(context, item.get("simbolo")));

			ImageView day_f_icon = row.findViewById(R.id.day_f_icon);
			day_f_icon.setImageResource(MeteoResourceUtil.getFlagIcon(context, item.get("flag")));

			TextView day_label = row.findViewById(R.id.day_label);
			RelativeLayout snowTubeAndAir = row.findViewById(R.id.snow_tube_and_air_container);

			// On small or zoomed screens the label width is capped at 90dp converted to pixels, so
			// the wind and temperature parts keep their space.
			if (Dips.isScreenSmallOrZoomed(context)) {
				// on small or zoomed screen device limit the label to a fixed max width
				ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) day_label.getLayoutParams();
				params.matchConstraintMaxWidth = Dips.dipsToIntPixels(90, context);
				day_label.setLayoutParams(params);
			}

			// Clearing the long/short pair means the layout listener still attached from a
			// previous bind finds no tag and does nothing, so "today" or the short label set below
			// is not overwritten.
			day_label.setTag(R.id.day_label, null); // reset the tag of cached view
			// Index 0 shows "today". Other days on normal screens get the long text with a
			// fallback to the short one when it does not fit. Small or zoomed screens always get
			// the short text.
			if (Integer.parseInt(item.get("index"))==0) {
				day_label.setText(R.string.today);
			} else if (!Dips.isScreenSmallOrZoomed(context)) {
				setFittingDayLabel(day_label, item.get("numero"), item.get("numero_short"));
			} else {
				day_label.setText(item.get("numero_short"));
			}

			// Test Tube/Wind
			RelativeLayout test_tube_container = row.findViewById(R.id.test_tube_container);
			ImageView wind_gif = row.findViewById(R.id.wind_gif);
			View windIconContainer = row.findViewById(R.id.air_quality_icon_container);
			ImageView airQualityImg = row.findViewById(R.id.air_quality_img);
			View flakeContainer = row.findViewById(R.id.day_item_snow_flake_container);

			// All three indicators start INVISIBLE, which keeps their space. At most one of them
			// is then shown: the snowflake first, then the flag3 icon, and the rain tube only when
			// neither applies.
			test_tube_container.setVisibility(View.INVISIBLE);
			wind_gif.setVisibility(View.INVISIBLE);
			windIconContainer.setVisibility(View.INVISIBLE);
			flakeContainer.setVisibility(View.INVISIBLE);

			// Snow takes priority when the accumulation value is present, non-empty and not "-";
			// flag3 and the rain tube are then ignored for this row.
			if (item.get("precipitazioni_accumulo_neve")!=null && !item.get("precipitazioni_accumulo_neve").isEmpty() && !item.get("precipitazioni_accumulo_neve").trim().equalsIgnoreCase("-")){
				// set snowflake
				try
				{
					// A missing colour key (trim on null) or an invalid colour string throws here;
					// the empty catch below then leaves the flake container invisible.
					String color = item.get("colore_accumulo_neve").trim();
					View view = row.findViewById(R.id.day_item_snow_flake_fill_color);
					view.setBackgroundColor(Color.parseColor(color));

					TextView skiInfoAccumuloNeve = row.findViewById(R.id.day_item_snow_label);
					// The accumulation text is hidden when visualizza_accumulo is missing or "0",
					// and shown trimmed otherwise.
					if (item.get("visualizza_accumulo") == null || item.get("visualizza_accumulo").trim().equals("0")){
						skiInfoAccumuloNeve.setVisibility(View.GONE);
					} else {
						skiInfoAccumuloNeve.setText(item.get("precipitazioni_accumulo_neve").trim());
						skiInfoAccumuloNeve.setVisibility(View.VISIBLE);
					}

					// ico_accumulo is the fill percentage of the snow flake
					String ico_accumulo = item.get("precipitazioni_ico_accumulo_neve");
					int h = 0;
					if (ico_accumulo != null && !ico_accumulo.equalsIgnoreCase("") && !ico_accumulo.equalsIgnoreCase("0")) {
						// Fill height is a percentage of the flake height, e.g. 40 with a 50px
						// flake gives 40 * 50 / 100 = 20px; multiplying first keeps integer
						// division from truncating to 0. A non-numeric value throws into the
						// catch.
						h = Integer.valueOf(ico_accumulo) * context.getResources().getDimensionPixelSize(R.dimen.snow_flake_height) / 100;
					}

					View inner = row.findViewById(R.id.day_item_snow_flake_filler);
					ViewGroup.LayoutParams params = inner.getLayoutParams();
					params.height = h;
					inner.setLayoutParams(params);

					flakeContainer.setVisibility(View.VISIBLE);
				} catch (Exception e) {}
			} else if (item.get("flag3") != null && !item.get("flag3").isEmpty()) {
				// "V" shows the gust icon. "A" with a non-empty aria_iqa_flag shows the air
				// quality circle tinted with that colour. Any other flag3 value leaves every
				// indicator invisible.
				if (item.get("flag3").equals("V")) { //raffiche di vento
					wind_gif.setVisibility(View.VISIBLE);
					wind_gif.setImageResource(R.drawable.wind_gust_icon);
				} else if (item.get("flag3").equals("A") && item.get("aria_iqa_flag") != null && !item.get("aria_iqa_flag").isEmpty()) { // air quality
					windIconContainer.setVisibility(View.VISIBLE);
					// set custom color
					Integer color = StringUtils.parseColorSafely(item.get("aria_iqa_flag"));
					if (color != null && airQualityImg.getDrawable() instanceof GradientDrawable) {
						// mutate() gives this image its own drawable state, so tinting one row
						// does not recolour other views sharing the same drawable.
						GradientDrawable airQualityCircle = (GradientDrawable) airQualityImg.getDrawable().mutate();
						if (airQualityCircle != null) {
							airQualityCircle.setColor(color);
						}
					}

				}
			} else {
				// set test_tube
				String ico = item.get("precipitazioni_ico");
				// The tube appears only for a non-empty value other than "0"; its fill height
				// scales like the snowflake, e.g. 60 with a 100px tube gives 60px.
				if (ico != null && !ico.equalsIgnoreCase("") && !ico.equalsIgnoreCase("0")) {
					test_tube_container.setVisibility(View.VISIBLE);

					View view = row.findViewById(R.id.test_tube_view);
					int value = StringUtils.parseIntSafely(ico);
					Integer color = StringUtils.parseColorSafely(item.get("precipitazioni_colore"));

					if (color != null) {
						View color_view = row.findViewById(R.id.test_tube_fill_color);
						color_view.setBackgroundColor(color);
					}
					int height;
					height = value * context.getResources().getDimensionPixelSize(R.dimen.test_tube_home_height) / 100;
					ViewGroup.LayoutParams params = view.getLayoutParams();
					params.height = height;
					view.setLayoutParams(params);
				}
			}

			// update wind info
			if (!pref.getBoolean("home_wind_enabled", true)) {
				row.findViewById(R.id.day_wind_container).setVisibility(View.GONE);
			} else {
				row.findViewById(R.id.day_wind_container).setVisibility(View.VISIBLE);
				// try to prevent wind data long text
				ImageView windIcon = row.findViewById(R.id.day_wind_icon);
				ImageView windBg = row.findViewById(R.id.day_wind_bg);
				TextView windLabel = row.findViewById(R.id.day_wind_label);

				String windPrefferedUnit = MeteoResourceUtil.getPrefferedWind(context, item, "wind");
				// An empty, null or "-" wind value shows the "wind absent" text instead of a
				// speed.
				if (windPrefferedUnit != null && !windPrefferedUnit.isEmpty() && !windPrefferedUnit.trim().equalsIgnoreCase("-")) {
					// strip the unit labels, keeping only the speed
					String speed = windPrefferedUnit.replaceAll("km/h", "").replaceAll("nodi", "").trim();

					// add new line every space char if speed length > 3
					String speedWrap = speed;
					// Texts longer than 3 characters put each space-separated part on its own
					// line, e.g. "5 - 10" becomes three lines, so the narrow label does not
					// overflow sideways.
					if (speed.length() > 3) {
						speedWrap = speedWrap.replaceAll(" ", "\n");
					}

					windLabel.setText(speedWrap.toUpperCase());
				} else {
					windLabel.setText(R.string.wind_absent);
				}

				// The circle is reset on every bind, and its mutated copy below takes either the
				// item colour or the primary colour when the value is missing or does not parse.
				windBg.setImageResource(R.drawable.circular_background_colored);

				if (windBg.getDrawable() instanceof GradientDrawable) {
					GradientDrawable circle = (GradientDrawable) windBg.getDrawable().mutate();

					// set wind color
					if (item.get("wind_color") != null && !item.get("wind_color").isEmpty()) {
						try {
							int color = Color.parseColor( item.get("wind_color"));
							circle.setColor(color);
						} catch (Exception ex) {
							circle.setColor(context.getColor(R.color.primary_color));
						}
					} else {
						// default val
						circle.setColor(context.getColor(R.color.primary_color));
					}
				}

				// A recycled icon may still carry the fill-after rotation of its previous
				// position, so it is cleared before either branch runs.
				windIcon.clearAnimation();
				if (item.get("wind_rotation") != null && !item.get("wind_rotation").isEmpty()) {
					windIcon.setImageResource(R.drawable.wind_arrow_icon);

					// rotate icon
					int rotation = 0;
					try {
						// A non-numeric rotation falls back to 0 degrees, so the arrow is still
						// shown, pointing unrotated.
						rotation = Integer.parseInt(item.get("wind_rotation"));
					} catch (NumberFormatException ex) {
						// do nothing
					}

					// A zero-duration RotateAnimation with fillAfter keeps the arrow rotated
					// around its own centre (0.5 relative pivots) without animating.
					Animation anim = new RotateAnimation(0, rotation, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					anim.setDuration(0);
					anim.setRepeatCount(0);
					anim.setFillAfter(true);
					windIcon.startAnimation(anim);
				} else {
					windIcon.setImageResource(R.drawable.no_wind_icon);
					windIcon.setRotation(0);
				}
			}

			// Posting defers the check until after layout, when the width is known; a container
			// narrower than 24dp converted to pixels is hidden.
			snowTubeAndAir.post(() -> {
				// hide snow/test tube container if not enough width
				if (snowTubeAndAir.getWidth() < Dips.asFloatPixels(24, context)) {
					snowTubeAndAir.setVisibility(View.GONE);
				}
			});

			((TextView) row.findViewById(R.id.day_min_temp_label)).setText(MeteoResourceUtil.getPrefferedTemp(context, item, "min"));
			((TextView) row.findViewById(R.id.day_max_temp_label)).setText(MeteoResourceUtil.getPrefferedTemp(context, item, "max"));

			TextView fTv = row.findViewById(R.id.fahrenheit_label);
			// The Fahrenheit marker is shown only when temp_unit equals "f", ignoring case; the
			// default "c" keeps it INVISIBLE but still taking space.
			if (pref.getString("temp_unit", "c").equalsIgnoreCase("f")) {
				fTv.setVisibility(View.VISIBLE);
			} else {
				fTv.setVisibility(View.INVISIBLE);
			}

		} else if (getItemViewType(position)==15 ||
				getItemViewType(position)==18) {
			// Types 15 and 18 carry a MeteoNewsHomeList: the header variant builds a news pager,
			// and the other variant builds the news list widget.
			MeteoNewsHomeList item = (MeteoNewsHomeList) homeArray.get(position);
			if (item.isInHeader()) {
				// Phones reuse a recycled header row with its existing pager; tablets inflate a
				// new header on every call.
				if (row == null || context.getResources().getBoolean(R.bool.isTablet)) {
					LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					row = inflater.inflate(R.layout.home_header_news, parent, false);

					// set hide news listener
					row.findViewById(R.id.home_header_close_button).setOnClickListener(view -> {
						if (this.headerRowsListener != null) {
							this.headerRowsListener.homeHeaderNewsCloseButtonClicked();
						}
					});

					ViewPager newsHeaderPager = row.findViewById(R.id.news_header_pager);
					// The pager adapter needs the host context to be a MainActivity for its
					// fragment manager; any exception is swallowed and the pager is left without
					// an adapter.
					try {
						List<MeteoNews> list = item.getMeteoNewsList();
						HomeNewsPagerAdapter adapter = new HomeNewsPagerAdapter(context,
								((MainActivity) context).getSupportFragmentManager(),
								list,
								item.isInHeader());
						newsHeaderPager.setAdapter(adapter);
					}catch (Exception ex) {}
				}
			} else {
				// show news list component
				row = createNewsListWidgetRow(position, row, parent);
			}
		} else if (getItemViewType(position)==1) {
			row = createBannerRow(position);
		} else if (getItemViewType(position)==9) {
			row = createAirQualityWidgetRow(position, row, parent);
		} else if (getItemViewType(position)==10) {
			row = createChartsWidgetRow(position, row, parent);
		} else if (getItemViewType(position)==11) {
			row = createMarineWidgetRow(position, row, parent);
		} else if (getItemViewType(position)==12) {
			row = createInteractiveRadarWidgetRow(position, row, parent);
		} else if (getItemViewType(position)==5) {
			row = createSnowRow(position, row, parent);
		} else if (getItemViewType(position)==14) {
			row = createNativeAdWidgetRow(position, row, parent);
		} else if (getItemViewType(position)==13) {
			row = createWebcamWidgetRow(position, row, parent);
		} else if (getItemViewType(position)==4) {
			row = createCustomADVNativeImage(position, parent);
		} else if (getItemViewType(position)==16) {
			row = createEffemeridiWidgetRow(position, row, parent);
		} else if (getItemViewType(position)==17) {
			row = createClimaticAveragesWidgetRow(position, row, parent);
		} else if (getItemViewType(position)==19) {
			row = createHeaderRadarRow(position, row, parent);
		} else if (getItemViewType(position)==20) {
			row = createNotificationsWidgetRow(parent);
		} else if (getItemViewType(position)==6) {
			row = createButtonNextDays(row, parent);
		} else if (getItemViewType(position)==7) {
			row = createLessDaysButton(row, parent);
		} else if (getItemViewType(position)==8) {
			row = createButtonCustomizeHome(row, parent);
		} else {
			// Unknown view types produce no row at all.
			return null;
		}

		return row;
	}

	// HomeSkiWidget Implementation
	@Override
	public void onSkiDataLoaded(SkiinfoReport report) {
		// Ski results are passed on only when an air quality widget has been created; otherwise
		// they are dropped.
		if (airQualityWidget != null) {
			airQualityWidget.onSkiDataLoaded(report);
		}
	}

	@Override
	public void onSkiDataError() {
		if (airQualityWidget != null) {
			airQualityWidget.onSkiDataError();
		}
	}

	/**
	 * Callback for clicks on the custom background image row.
	 */
	public interface HomeDayAdapterListener {
		void onImageNativeBgClick();
	}

	public interface HomeDayUpdateLayoutListener {

		/**
		 * Fired by the main button of both the next days row and the less days row.
		 */
		void onNextLessDayClick();
	}

	/**
	 * Passed on to the news, air quality, webcam and native ad widgets when they are inflated.
	 */
	public interface HomeWidgetsListener {

		void onNewsListLoaded(List<MeteoNews> list);
		void onOpenNewsListClick();
		void onAirQualityWidgetClick();
		void onAirQualityWidgetDayClick(int selectedIndex);
		void onWebcamWidgetClick(Locality localityWithFav);

	}

	public interface HomeDayAdapterCompareForecastsListener {
		/**
		 * Both the next days row and the less days row call this with true.
		 */
		void compareForecastsClicked(boolean isNextDaysButton);

		boolean canShowCompareForecastsButton();

		boolean isCompareForecastsButtonNew();
	}

	/**
	 * Close actions of the header news and header radar rows.
	 */
	public interface HeaderRowsListener {
		void homeHeaderNewsCloseButtonClicked();

		void homeHeaderRadarCloseButtonClicked();

	}

	// onLayoutChange listener for day label: re-fits the label text whenever the view is laid out
	private static final View.OnLayoutChangeListener DAY_LABEL_FIT_LISTENER = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
		// Posting moves the re-fit to after the current layout pass instead of changing the text
		// inside the layout callback.
		v.post(() -> applyFittingDayLabel((TextView) v));
	};

	/**
	 * Sets the day label text to the long version stored in the view tag if it fits
	 * the available width, otherwise to the short version.
	 * @param view TextView layout to fit
	 */
	private static void applyFittingDayLabel(TextView view) {
		// Retrieves the "extra" info
		String[] tag = (String[])view.getTag(R.id.day_label);
		// Calculate the available width
		int emptySpaceWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
		// If the space is available
		if (tag != null && emptySpaceWidth > 0) {
			String s;
			// The long text is measured with the label's own Paint, e.g. 120px needed against
			// 100px free selects the short text. A width of 0 or less, as before the first layout,
			// skips the fit.
			if (view.getPaint().measureText(tag[0]) > emptySpaceWidth) {
				// more space needed, set short version
				s = tag[1];
			} else {
				// enough space, set long version
				s = tag[0];
			}
			// Skipping an unchanged text avoids a redundant text update and relayout each time the
			// listener fires.
			if (!s.contentEquals(view.getText())) {
				// only changes the view if for real it is necessary
				view.setText(s);
			}
		}
	}

	/**
	 * Stores the long/short pair in the view tag and keeps the label fitted to its width through a
	 * shared layout listener.
	 */
	private void setFittingDayLabel(TextView textView, String longVersion, String shortVersion) {
		// With one version missing the other is set directly and no fitting occurs; if both are
		// null the text is set to null, and the old tag was already cleared in getView.
		if (longVersion == null || shortVersion == null) {
			// one of the two versions is missing, set the other one if any
			textView.setText(longVersion == null ? shortVersion : longVersion);
			return;
		}
		textView.setTag(R.id.day_label, new String[] { longVersion, shortVersion }); // extra data available for the fit algorithm
		// Set the long version, then re-fit the label on every layout change
		textView.setText(longVersion);
		// The listener is a single static instance, so removing it first keeps a recycled label
		// from holding it twice.
		textView.removeOnLayoutChangeListener(DAY_LABEL_FIT_LISTENER);
		textView.addOnLayoutChangeListener(DAY_LABEL_FIT_LISTENER);
		// Fits at once when the view already has a width. On a first bind the width is 0, so the
		// layout listener does the fitting.
		applyFittingDayLabel(textView);
	}

	private View createWebcamWidgetRow(int position, View row, ViewGroup parent) {
		// A recycled row is returned as is and keeps the data it was first loaded with.
		if (row != null) return row; // already inflated, reuse it

		WebcamWidgetData i = (WebcamWidgetData) getItem(position);
		return HomeWebcamsWidget.inflateAndLoad(context, parent, i, this.widgetsListener);
	}

	private View createAirQualityWidgetRow(int position, View row, ViewGroup parent) {
		if (row != null) return row; // already inflated, reuse it

		AirQuality deAirQualityForDetails = (AirQuality) getItem(position);
		// Stored so that onSkiDataLoaded and onSkiDataError reach this widget.
		airQualityWidget = HomeAirQualityWidget.inflateAndLoad(context, parent, deAirQualityForDetails, this.widgetsListener);
		return airQualityWidget;
	}

	private View createChartsWidgetRow(int position, View row, ViewGroup parent) {
		if (row != null) return row;

		HomeChartsWidget.HomeChartsData data = (HomeChartsWidget.HomeChartsData) getItem(position);
		return HomeChartsWidget.inflateAndLoad(context, parent, data.getMeteoInfo(), data.getLid());
	}

	private View createMarineWidgetRow(int position, View row, ViewGroup parent) {
		MarineWidgetForecast deMarineWidget = (MarineWidgetForecast) getItem(position);
		// Unlike most widget rows, the marine widget is rebound with the current item when the
		// recycled view is a HomeMarineWidget, and inflated only otherwise.
		if (row instanceof HomeMarineWidget) {
			HomeMarineWidget marineWidget = (HomeMarineWidget) row;
			marineWidget.updateData(deMarineWidget);
		} else {
			HomeMarineWidget marineWidget = HomeMarineWidget.inflateAndLoad(context, parent, deMarineWidget);
			row = marineWidget;
		}
		return row;
	}

	private View createNativeAdWidgetRow(int position, View row, ViewGroup parent) {
		// The recycled row and the position are ignored; every type 14 position gets the same
		// cached ad view until destroyNativeAd resets it.
		if (nativeAdHomeWidget == null) {
			nativeAdHomeWidget = NativeAdHomeWidget.inflateAndLoad(context, parent, this.widgetsListener);
		}
		return nativeAdHomeWidget;
	}

	private View createSnowRow(int position, View row, ViewGroup parent) {
		if (row != null) return row;

		SkiinfoReport info = (SkiinfoReport) getItem(position);
		// Passing this adapter as listener routes the ski results into onSkiDataLoaded and
		// onSkiDataError above.
		HomeSkiWidget skiWidget = HomeSkiWidget.inflateAndLoad(context, parent, info, this);
		return skiWidget;
	}

	private View createCustomADVNativeImage(int position, ViewGroup parent) {
		// Always inflates a new view, ignoring any recycled row.
		View view = LayoutInflater.from(context).inflate(R.layout.row_primary_image_custom_bg, parent, false);
		ImageView imageView = view.findViewById(R.id.image);

		AdvCustomBackgroundManager adv = (AdvCustomBackgroundManager) getItem(position);
		// The image URI is loaded only when a primary image exists; otherwise the ImageView stays
		// empty but is still clickable.
		if (adv.getPrimaryImage() != null) {
			Glide.with(context).load(adv.getPrimaryImageUri()).into(imageView);
		}
		imageView.setOnClickListener(v -> {
			if (listener != null) {
				listener.onImageNativeBgClick();
			}
		});
		return view;
	}

	/**
	 * Creates the button to recall compareForecasts (next days comparison fragment)
	 */
	private View createButtonNextDays(View row, ViewGroup parent) {
		if (row != null) {
			return row;
		}
		LayoutInflater inflater = LayoutInflater.from(context);
		row = inflater.inflate(R.layout.home_show_next_days_compare_button, parent, false);

		// set bottom margin
		View container = row.findViewById(R.id.container);
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
		// The bottom margin comes from the shared vertical widget margin dimension.
		layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.home_widget_margin_vertical);
		container.setLayoutParams(layoutParams);

		// Get the generic compareForecastsClickable clickable UI component.
		View compareForecastsClickable = row.findViewById(R.id.compareForecastsClickable);
		RelativeLayout container1 = row.findViewById(R.id.compare_clickable_container);

		// Shows the subbutton or sets invisible the UI component if required listener is not set
		if (compareForecastsListener == null || !compareForecastsListener.canShowCompareForecastsButton()) {
			container1.setVisibility(View.INVISIBLE);
			compareForecastsClickable.setVisibility(View.GONE);
		} else {
			container1.setVisibility(View.VISIBLE);
			compareForecastsClickable.setVisibility(View.VISIBLE);

			// show the "new" banner if required
			if (compareForecastsListener.isCompareForecastsButtonNew()) {
				// The "new" banner is only switched on here and depends on the layout default
				// otherwise.
				row.findViewById(R.id.newBannerContainer).setVisibility(View.VISIBLE);
			}

			// Sets the click listener to the clickable component to listen a click and call
			// the compareForecastsListener's callback
			row.findViewById(R.id.compareForecastsClickable).setOnClickListener(view -> {
				compareForecastsListener.compareForecastsClicked(true);
			});
		}

		// toggle between more and less days
		if (updateLayoutListener != null) {
			// The main button toggles between more and fewer days through the layout listener, and
			// is wired only if that listener exists at inflation.
			row.findViewById(R.id.clickable).setOnClickListener(view -> {
				updateLayoutListener.onNextLessDayClick();
			});
		}
		return row;

	}

	/**
	 * Creates the button to recall compareForecasts (previous day comparison fragment)
	 */
	private View createLessDaysButton(View row, ViewGroup parent) {
		if (row != null) {
			return row;
		}
		LayoutInflater inflater = LayoutInflater.from(context);
		row = inflater.inflate(R.layout.home_show_less_days_compare_button, parent, false);

		// set bottom margin
		View container = row.findViewById(R.id.container);
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
		layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.home_widget_margin_vertical);
		container.setLayoutParams(layoutParams);

		// Get the generic compareForecastsClickable clickable UI component.
		View compareForecastsClickable = row.findViewById(R.id.compareForecastsClickable);
		RelativeLayout container1 = row.findViewById(R.id.compare_clickable_container);

		// Shows the subbutton or sets invisible the UI component if required listener is not set
		if (compareForecastsListener == null || !compareForecastsListener.canShowCompareForecastsButton()) {
			container1.setVisibility(View.INVISIBLE);
			compareForecastsClickable.setVisibility(View.GONE);
		} else {
			container1.setVisibility(View.VISIBLE);
			compareForecastsClickable.setVisibility(View.VISIBLE);

			// show the "new" banner if required
			if (compareForecastsListener.isCompareForecastsButtonNew()) {
				row.findViewById(R.id.newBannerContainer).setVisibility(View.VISIBLE);
			}

			// Sets the click listener to the clickable component to listen a click and call
			// the compareForecastsListener's callback
			row.findViewById(R.id.compareForecastsClickable).setOnClickListener(view -> {
				compareForecastsListener.compareForecastsClicked(true);
			});
		}

		// toggle between more and less days
		if (updateLayoutListener != null) {
			row.findViewById(R.id.clickable).setOnClickListener(view -> {
				updateLayoutListener.onNextLessDayClick();
			});
		}
		return row;
	}

	/**
	 * Creates the button to open customizeActivity
	 */
	private View createButtonCustomizeHome(View row, ViewGroup parent) {
		if (row != null) {
			return row;
		}
		LayoutInflater inflater = LayoutInflater.from(context);
		row = inflater.inflate(R.layout.row_item_rounded_button, parent, false);
		TextView label = row.findViewById(R.id.rounded_button_label);
		label.setText(R.string.customize_home_button);

		// When hosted by MainActivity, the interstitial load is skipped before the customize
		// screen is started.
		row.setOnClickListener(view -> {
			Context context = this.context;
			if (context instanceof MainActivity) {
				((MainActivity) context).setSkipLoadInterstitial(true);
			}

			this.context.startActivity(new Intent(this.context, CustomizeHomeActivity.class));
		});
		return row;
	}

	private View createNewsListWidgetRow(int position, View row, ViewGroup parent) {
		// Phones reuse a recycled news list row unchanged; tablets always inflate a new one.
		if (row != null && !context.getResources().getBoolean(R.bool.isTablet)) {
			return row;
		}

		row = HomeNewsListWidget.inflateAndLoad(context, parent, this.widgetsListener);
		return row;
	}

	private View createEffemeridiWidgetRow(int position, View row, ViewGroup parent) {
		if (row != null) return row;

		EphemeridesWidgetData ephemeridesWidgetData = (EphemeridesWidgetData) getItem(position);
		return HomeEffemeridiWidget.inflateAndLoad(context, parent, ephemeridesWidgetData.getMeteoInfo(), ephemeridesWidgetData.getSelectedDate());
	}

	private View createClimaticAveragesWidgetRow(int position, View row, ViewGroup parent) {
		if (row != null) return row;

		ClimaticAveragesWidgetData climateWidgetData = (ClimaticAveragesWidgetData) getItem(position);

		return HomeClimaticAveragesWidget.inflateAndLoad(context, parent, climateWidgetData.getMeteoInfo(), climateWidgetData.getSelectedDate(), true);
	}

	// lazy inflate radar widget if needed
	private View createInteractiveRadarWidgetRow(int position, View row, ViewGroup parent) {
		if (row != null) return row;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, then capped to the maximum widget width for the screen.
		row = inflater.inflate(R.layout.home_widget_interactive_radar, null);
		Dips.setMaxWidgetWidth(context, row);

		// add listener to button
		row.findViewById(R.id.customize_widget_button).setOnClickListener(view -> {
			Context context1 = context;
			if (context1 instanceof MainActivity) {
				((MainActivity) context1).setSkipLoadInterstitial(true);
			}

			// open customize home
			context.startActivity(new Intent(context, CustomizeHomeActivity.class));
		});

		InteractiveRadarMapWidget interactiveMapWidget = (InteractiveRadarMapWidget) getItem(position);

		try {
			View mapClick = row.findViewById(R.id.mapClick);
			// Both the map area and the "more information" container open RadarMapsNewFragment for
			// this widget's coordinates and location name through FragmentsManager.
			mapClick.setOnClickListener(v ->
					FragmentsManager.getInstance().setContentFragment(RadarMapsNewFragment.newInstance(interactiveMapWidget.getLatitude(), interactiveMapWidget.getLongitude(), interactiveMapWidget.getLocationName())));

			View moreInformationContainer = row.findViewById(R.id.moreInformationContainer);
			moreInformationContainer.setOnClickListener(v ->
					FragmentsManager.getInstance().setContentFragment(RadarMapsNewFragment.newInstance(interactiveMapWidget.getLatitude(), interactiveMapWidget.getLongitude(), interactiveMapWidget.getLocationName())));
		} catch (NumberFormatException e) {}

		RadarMapContainerView radarContainer = row.findViewById(R.id.radar_map_container_view);
		// The radar container receives its widget data, the child fragment manager from
		// setChildFragmentManager (null if not set yet) and the inner container view.
		radarContainer.setInteractiveRadarMapWidget(interactiveMapWidget);
		radarContainer.setChildFragmentManager(this.childFragmentManager);
		radarContainer.setWidgetContainer(row.findViewById(R.id.widget_inner_container));

		return row;
	}

	private View createHeaderRadarRow(int position, View row, ViewGroup parent) {
		if (row != null) return row;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Header variant of the radar row: a close button goes through headerRowsListener, and
		// only the map area opens the radar screen.
		row = inflater.inflate(R.layout.home_header_radar, null);
		Dips.setMaxWidgetWidth(context, row);
		// set close listener
		row.findViewById(R.id.home_header_close_button).setOnClickListener(view -> {
			if (this.headerRowsListener != null) {
				this.headerRowsListener.homeHeaderRadarCloseButtonClicked();
			}
		});

		InteractiveRadarMapWidget interactiveMapWidget = (InteractiveRadarMapWidget) getItem(position);

		try {
			View mapClick = row.findViewById(R.id.mapClick);
			mapClick.setOnClickListener(v ->
				FragmentsManager.getInstance().setContentFragment(RadarMapsNewFragment.newInstance(interactiveMapWidget.getLatitude(), interactiveMapWidget.getLongitude(), interactiveMapWidget.getLocationName())));
		} catch (NumberFormatException e) {}

		RadarMapContainerView radarContainer = row.findViewById(R.id.radar_map_container_view);
		radarContainer.setInteractiveRadarMapWidget(interactiveMapWidget);
		radarContainer.setChildFragmentManager(this.childFragmentManager);
		radarContainer.setWidgetContainer(row.findViewById(R.id.widget_inner_container));

		return row;
	}

	private View createNotificationsWidgetRow(ViewGroup parent) {
		// Inflated on every call with the HOME host; recycled rows are not reused.
		return NotificationsWidget.inflateAndLoad(context, parent, NotificationsWidget.Host.HOME);
	}

	// destroys the native ad
	public void destroyNativeAd() {
		// After destroying the ad the field is cleared, so the next type 14 row inflates a fresh
		// NativeAdHomeWidget.
		if (nativeAdHomeWidget != null) {
			nativeAdHomeWidget.destroyAd();

			nativeAdHomeWidget = null;
		}
	}

}

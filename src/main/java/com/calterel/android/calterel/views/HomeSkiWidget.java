/*
 * A home-screen row for one ski resort. inflateAndLoad stores a seed report, whose lid keys the
 * request, along with a listener, then loadData fetches a combined report through RetrofitManager.
 * In the ApiCallback, success swaps in the fetched report and keeps the seed's lid, failure clears
 * it, and onComplete renders and notifies the listener from whatever the field then holds.
 * loadWidget fills lift, piste, snow-depth, difficulty-ring, lift-type and elevation views and
 * wires the expand toggle, source link, detail navigation and logo. hasLoaded makes later loadData
 * calls render from the stored report without a new request.
 */
package com.calterel.android.calterel.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.calterel.android.calterel.CustomizeHomeActivity;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.fragment.SnowResortDetailFragment;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.retrofit.ApiCallback;
import com.calterel.android.calterel.manager.retrofit.RetrofitManager;
import com.calterel.android.calterel.model.snow.SkiinfoReport;
import com.calterel.android.calterel.utils.Dips;
import com.calterel.android.calterel.utils.MeteoResourceUtil;

public class HomeSkiWidget extends LinearLayout {

    /**
     * Opened with ACTION_VIEW when the logo shown for configured lids is tapped.
     */
    private static final String ALTOSANGRO_URL = "https://ski-resort.example/";

    /**
     * onSkiDataLoaded receives the fetched report; onSkiDataError fires when the report is null at
     * completion.
     */
    public interface HomeSkiWidgetListener {
        void onSkiDataLoaded(SkiinfoReport skiinfoReport);
        void onSkiDataError();
    }

    /**
     * Starts as the seed report passed to inflateAndLoad, is replaced by the fetched report on
     * success or set to null on failure, and is dereferenced throughout loadWidget and its click
     * handlers.
     */
    private SkiinfoReport skiinfoReport;
    private HomeSkiWidgetListener onHomeSkiWidgetListener;
    /**
     * hasLoaded is set in onComplete. isExpanded starts false and is flipped on each tap of the
     * expand container.
     */
    private boolean hasLoaded = false, isExpanded = false;

    public HomeSkiWidget(Context context) {
        super(context);
    }

    public HomeSkiWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeSkiWidget(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns a string from resources, replacing the placeholders with the arguments.
     * @param id The string resource ID.
     * @param objects The arguments to replace the placeholders in the string resource.
     * @return The string from resources with the placeholders replaced.
     */
    private Spanned getStringFromResource(int id, Object... objects){
        // Delegates to MeteoResourceUtil with this view's context, so the result is a Spanned
        // rather than a plain String.
        return MeteoResourceUtil.getStringFromResource(getContext(), id, objects);
    }

    /**
     * The seed report must be non-null: on a fresh instance hasLoaded is false, so loadData always
     * reads its lid to build the request.
     */
    public static HomeSkiWidget inflateAndLoad(
            Context context, ViewGroup parent,
            SkiinfoReport skiinfoReport, HomeSkiWidgetListener onHomeSkiWidgetListener){
        HomeSkiWidget result = (HomeSkiWidget) LayoutInflater
                .from(context)
                .inflate(R.layout.home_widget_snow_row,parent,false);

        result.skiinfoReport = skiinfoReport;
        result.onHomeSkiWidgetListener = onHomeSkiWidgetListener;
        Dips.setMaxWidgetWidth(context,result);
        result.loadData();
        return result;
    }

    private void loadData() {
        // A repeat call on the same instance only re-renders the stored report; if that report is
        // null, nothing is drawn and no retry is made.
        if (hasLoaded) {
            if (skiinfoReport!=null) loadWidget();
            return;
        }

        RetrofitManager rfManager = new RetrofitManager();
        rfManager.getCombinedReportSkiinfo(skiinfoReport.getLid(), new ApiCallback<SkiinfoReport>() {
            @Override
            public void onComplete() {
                // hasLoaded becomes true even when the report is null, so later loadData calls
                // never request again.
                hasLoaded = true;
                if (skiinfoReport != null) {
                    loadWidget();
                    if (onHomeSkiWidgetListener != null) onHomeSkiWidgetListener.onSkiDataLoaded(skiinfoReport);
                } else {
                    if (onHomeSkiWidgetListener != null) onHomeSkiWidgetListener.onSkiDataError();
                }
            }

            @Override
            public void failure(String error) {
                // Clearing the field sends onComplete down the error branch.
                skiinfoReport = null;
            }

            @Override
            public void success(SkiinfoReport skiinfoReport1) {
                // The lid is copied from the seed onto the fetched report because moreInfoClicked
                // and the logo check read getLid from whichever report is stored.
                skiinfoReport1.setLid(skiinfoReport.getLid());
                skiinfoReport = skiinfoReport1;
            }
        });
    }

    private void loadWidget() {
        // The inner container is revealed only here, once there is a report to show.
        findViewById(R.id.widget_inner_container).setVisibility(View.VISIBLE);

        findViewById(R.id.expandContainer).setOnClickListener(v -> {
            // First tap: isExpanded becomes true, the arrow rotates to -90, the text reads
            // collapse, and both the lifts and altitude containers show; a second tap reverses all
            // four.
            isExpanded = !isExpanded;
            ((ImageView)findViewById(R.id.expandArrow)).setRotation(isExpanded ? -90f : 90f);
            ((TextView)findViewById(R.id.expandTxt)).setText(
                    isExpanded?R.string.home_charts_collapse:R.string.home_charts_expand);
            findViewById(R.id.home_ski_impianti_container).setVisibility(isExpanded ? View.VISIBLE : View.GONE);
            findViewById(R.id.home_ski_altitude_container).setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        });

        TextView tvLatestSnow = findViewById(R.id.latestSnow);
        TextView pistaInfoTxt = findViewById(R.id.runsOpenTitle);

        TextView skiInfoSource = findViewById(R.id.skiinfoSource);

        // When the provider name is null, the source text keeps its layout value.
        if (skiinfoReport.getResortProviderFullName()!=null) skiInfoSource.setText(getStringFromResource(R.string.fonte_snow_provider, skiinfoReport.getResortProviderFullName()));
        skiInfoSource.setOnClickListener(v -> {
            String url = skiinfoReport.getResortProviderLink();
            // The provider link is preferred; the profile URL from the report's links is the
            // fallback, and when both are null the tap does nothing.
            if (url==null) url = skiinfoReport.getLinks().getLinks().getProfile().getUrl();
            if (url!=null) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getContext().startActivity(i);
            }
        });

        findViewById(R.id.customize_widget_button).setOnClickListener(view -> {
            if (getContext() instanceof MainActivity) ((MainActivity)getContext()).setSkipLoadInterstitial(true);
            getContext().startActivity(new Intent(getContext(), CustomizeHomeActivity.class));
        });

        View emptyLeftThickness = findViewById(R.id.emptyLeftThicknes);
        View emptyRightThickness = findViewById(R.id.emptyRightThickness);

        ViewGroup beginnerRunsLayout = findViewById(R.id.beginnerRunsProgressBarContainer);
        ProgressBar beginnerRunsCircularProgressBar = findViewById(R.id.beginnerRunsCircularProgressBar);
        ProgressBar intermediateRunsCircularProgressBar = findViewById(R.id.intermediateRunsCircularProgressBar);
        ProgressBar advancedRunsCircularProgressBar = findViewById(R.id.advancedRunsCircularProgressBar);
        ProgressBar expertRunsCircularProgressBar = findViewById(R.id.expertRunsCircularProgressBar);

        TextView beginnerRunsCircularTextView = findViewById(R.id.beginnerRunsCircularTextView);
        TextView intermediateRunsCircularTextView = findViewById(R.id.intermediateRunsCircularTextView);
        TextView advancedRunsCircularTextView = findViewById(R.id.advancedRunsCircularTextView);
        TextView expertRunsCircularTextView = findViewById(R.id.expertRunsCircularTextView);

        TextView gondolaTrans = findViewById(R.id.gondolaTrans);
        TextView eightLifts = findViewById(R.id.eightLifts);
        TextView sixChairLifts = findViewById(R.id.sixChairLifts);
        TextView fourChairHighSpeedLifts = findViewById(R.id.fourChairHighSpeedLifts);
        TextView fourChairsLifts = findViewById(R.id.fourChairsLifts);
        TextView mTripleChairLifts = findViewById(R.id.tripleCharisLifts);
        TextView mDoubleChairLifts = findViewById(R.id.doubleChairLifts);
        TextView mSurfaceLifts = findViewById(R.id.surfaceLifts);

        TextView elevationOnTopTxt = findViewById(R.id.elevationOnTop);
        TextView verticalHeightTxt = findViewById(R.id.verticalHeight);
        TextView elevationBaseTxt = findViewById(R.id.elevationBase);

        ViewGroup moreInformationContainer = findViewById(R.id.moreInformationContainer);
        TextView moreInformationTxt = findViewById(R.id.moreInformationTxt);

        TextView tvLiftOpen = findViewById(R.id.snow_resort_detail_lift_open);
        TextView tvKmOpen = findViewById(R.id.snow_resort_detail_km_open);
        TextView tvRunsOpen = findViewById(R.id.snow_resort_detail_runs_open);
        TextView tvUpperCm = findViewById(R.id.snow_resort_detail_upper_snow_cm);
        TextView tvUpperLabel = findViewById(R.id.snow_resort_detail_upper_snow_label);
        TextView tvCm = findViewById(R.id.snow_resort_detail_snow_cm);
        TextView tvLabel = findViewById(R.id.snow_resort_detail_snow_label);

        // Each count is rendered as bold open over total; runs are cast to int, so 12.0 open of
        // 30.0 shows a bold 12, then /30.
        tvLiftOpen.setText(Html.fromHtml("<b>"+skiinfoReport.getOpenLifts()+"</b>/"+skiinfoReport.getTotalLifts()));
        tvKmOpen.setText(Html.fromHtml("<b>"+skiinfoReport.getOpenKmPistes()+"</b>/"+skiinfoReport.getKmPistes()));
        tvRunsOpen.setText(Html.fromHtml("<b>"+(int)skiinfoReport.getOpenRuns()+"</b>/"+(int)skiinfoReport.getTotalRuns()));

        // Each depth is shown in bold followed by " cm", with the matching surface description
        // beneath it.
        tvUpperCm.setText(Html.fromHtml("<b>"+skiinfoReport.getSnowUpperDepth()+"</b> cm"));
        tvUpperLabel.setText(skiinfoReport.getSnowSurfaceTop());

        tvCm.setText(Html.fromHtml("<b>"+skiinfoReport.getSnowLowerDepth()+"</b> cm"));
        tvLabel.setText(skiinfoReport.getSnowSurfaceBottom());

        tvLatestSnow.setText(String.valueOf(skiinfoReport.getLatestSnow()));

        // The title uses the same int-cast open and total run counts as tvRunsOpen.
        pistaInfoTxt.setText(getStringFromResource(R.string.SKI_INFO_OPEN_LIFTS_TITLE,
                (int)skiinfoReport.getOpenRuns(), (int) skiinfoReport.getTotalRuns()));

        // The beginner ring appears only when the green total is non-zero. With a total of 0, the
        // ring container is hidden and the two empty spacer views are shown instead.
        if (skiinfoReport.getTotalGreenRuns()!=0) {
            beginnerRunsLayout.setVisibility(View.VISIBLE);
            beginnerRunsCircularProgressBar.setMax((int)skiinfoReport.getTotalGreenRuns());
            beginnerRunsCircularProgressBar.setProgress((int)skiinfoReport.getGreenOpenRuns());
            beginnerRunsCircularTextView.setText(getStringFromResource(R.string.SKI_INFO_NUMBER_OF_NUMBER, (int)skiinfoReport.getGreenOpenRuns(), (int)skiinfoReport.getTotalGreenRuns()));
            emptyLeftThickness.setVisibility(View.GONE);
            emptyRightThickness.setVisibility(View.GONE);
        } else {
            beginnerRunsLayout.setVisibility(View.GONE);
            emptyLeftThickness.setVisibility(View.VISIBLE);
            emptyRightThickness.setVisibility(View.VISIBLE);
        }

        // The blue, red and black rings are filled on every render, each with its max as the total
        // and its progress as the open count, plus an open-of-total label.
        intermediateRunsCircularProgressBar.setProgress((int)skiinfoReport.getBlueOpenRuns());
        intermediateRunsCircularProgressBar.setMax((int)skiinfoReport.getTotalBlueRuns());
        intermediateRunsCircularTextView.setText(getStringFromResource(R.string.SKI_INFO_NUMBER_OF_NUMBER, (int)skiinfoReport.getBlueOpenRuns(),(int)skiinfoReport.getTotalBlueRuns()));

        advancedRunsCircularProgressBar.setMax((int)skiinfoReport.getTotalRedRuns());
        advancedRunsCircularProgressBar.setProgress((int)skiinfoReport.getRedOpenRuns());
        advancedRunsCircularTextView.setText(getStringFromResource(R.string.SKI_INFO_NUMBER_OF_NUMBER,(int)skiinfoReport.getRedOpenRuns(), (int)skiinfoReport.getTotalRedRuns()));

        expertRunsCircularProgressBar.setMax((int)skiinfoReport.getTotalBlackRuns());
        expertRunsCircularProgressBar.setProgress((int)skiinfoReport.getBlackOpenRuns());
        expertRunsCircularTextView.setText(getStringFromResource(R.string.SKI_INFO_NUMBER_OF_NUMBER,(int)skiinfoReport.getBlackOpenRuns(), (int)skiinfoReport.getTotalBlackRuns()));

        // Each lift type count fills its own format string resource.
        gondolaTrans.setText(getStringFromResource(R.string.SKI_INFO_GONDOLANS_TRANS, skiinfoReport.getNumGondolasTrans()));
        eightLifts.setText(getStringFromResource(R.string.SKI_INFO_EIGHT_LIFTS, skiinfoReport.getNumEightLifts()));
        sixChairLifts.setText(getStringFromResource(R.string.SKI_INFO_HIGH_SPEED_SIX, skiinfoReport.getNumHighSpeedSix()));
        fourChairHighSpeedLifts.setText(getStringFromResource(R.string.SKI_INFO_HIGH_SPEED_QUADS, skiinfoReport.getNumHighSpeedQuads()));
        fourChairsLifts.setText(getStringFromResource(R.string.SKI_INFO_QUAD_CHAIRS, skiinfoReport.getNumQuadChairs()));
        mTripleChairLifts.setText(getStringFromResource(R.string.SKI_INFO_TRIPLE_CHAIRS, skiinfoReport.getNumTripleChairs()));
        mDoubleChairLifts.setText(getStringFromResource(R.string.SKI_INFO_DOUBLE_CHAIRS, skiinfoReport.getNumDoubleChairs()));
        mSurfaceLifts.setText(getStringFromResource(R.string.SKI_INFO_SURFACE_LIFTS, skiinfoReport.getNumSurfaceLifts()));

        // Elevations are truncated by the int cast, so 1849.7 is shown as 1849.
        elevationOnTopTxt.setText(getStringFromResource(R.string.SKI_INFO_ELEVATION_TOP, (int) skiinfoReport.getElevationTop()));
        verticalHeightTxt.setText(getStringFromResource(R.string.SKI_INFO_VERTICAL_HEIGHT, (int) skiinfoReport.getVerticalHeight()));
        elevationBaseTxt.setText(getStringFromResource(R.string.SKI_INFO_ELEVATION_BASE, (int) skiinfoReport.getElevationBase()));

        // The detail navigation listener is set only when the report's info enables detail;
        // otherwise widget_clickable keeps whatever listener it already had.
        if (skiinfoReport.getInfo().isDetailEnabled()) findViewById(R.id.widget_clickable).setOnClickListener(v -> moreInfoClicked());
        ImageView ivAltosangroLogo = findViewById(R.id.altosangroLogo);
        // Remote config decides, by lid, whether the logo is shown. Both branches set the click
        // listener, so a re-render with a different lid also clears it.
        if (FirebaseRemoteConfigManager.getInstance().isSkiInfoAltosangroLid(skiinfoReport.getLid())) {
            ivAltosangroLogo.setVisibility(View.VISIBLE);
            ivAltosangroLogo.setOnClickListener(v -> {
                try {
                    // ActivityNotFoundException is ignored, so a tap with no app able to view the
                    // URL does nothing.
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ALTOSANGRO_URL)));
                } catch (ActivityNotFoundException ignored) { }
            });
        } else {
            ivAltosangroLogo.setVisibility(View.GONE);
            ivAltosangroLogo.setOnClickListener(null);
        }
    }

    /**
     * Replaces the content fragment with the resort detail, built from the stored report's name
     * and lid.
     */
    private void moreInfoClicked() {
        FragmentsManager.getInstance().setContentFragment(
                SnowResortDetailFragment.create(
                        skiinfoReport.getResortName(),
                        skiinfoReport.getLid(),
                        false
                )
        );
    }

    /**
     * onComplete reads the field at completion time, so a listener set here before the request
     * finishes still receives the result.
     */
    public void setOnHomeSkiWidgetListener(HomeSkiWidgetListener onHomeSkiWidgetListener) {
        this.onHomeSkiWidgetListener = onHomeSkiWidgetListener;
    }
}

/*
 * Collects a user's report of a webcam (video URL, email, website, optional name and description,
 * locality and three confirmation checkboxes) and sends it through WebcamApiManager. The locality
 * comes either from the launch intent or from a search widget fragment shown in
 * searchViewContainer. toggleSearchViewWidget adds and removes that fragment, and
 * setSelectedLocation toggles it before storing the picked place. sendReport validates the form
 * and hides the tapped view behind a progress bar. On failure it restores the view; on success it
 * shows a dialog whose OK button finishes the activity.
 */
package com.calterel.android.calterel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.calterel.android.calterel.fragment.search.SearchViewWidgetFragment;
import com.calterel.android.calterel.manager.retrofit.ApiCallback;
import com.calterel.android.calterel.manager.retrofit.WebcamApiManager;
import com.calterel.android.calterel.model.webcam.Locality;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.ScreenUtils;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.utils.WindowInsetUtils;

public class WebcamReportActivity extends AppCompatActivity {

    /**
     * Extra key shared by createLaunchIntent and onCreate.
     */
    private static final String LOCALITY_PARAM = "LOCALITY";
    /**
     * Tracks whether the search fragment is shown; toggleSearchViewWidget relies on it to choose
     * between adding and removing.
     */
    private boolean isSearchWidgetDisplayed = false;
    /**
     * Null until a locality arrives via the intent or setSelectedLocation; sendReport refuses to
     * send while it is null.
     */
    private Locality webcamLocality;
    private EditText localityField;
    private FrameLayout searchViewContainer;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ThemeUtils.wrapWithAppFontScale(newBase));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        ThemeUtils.setCurrentTheme(this);
        super.onCreate(savedInstanceState);
        ScreenUtils.setOrientationByDevice(this);
        setContentView(R.layout.activity_webcam_report);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_content_container), WindowInsetUtils::setViewInsetForFullscreen);

        View header = findViewById(R.id.header);
        if(!ThemeUtils.isDarkModeOn(this)){
            header.setBackgroundResource(R.color.header_background);
        }else{
            header.setBackgroundResource(R.color.header_background_dark);
        }
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        try {
            setSupportActionBar(tb);
        } catch (Throwable t) {
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setTitle(R.string.webcam_report_button);
        tb.setNavigationIcon(R.drawable.back_icon);
        tb.setNavigationOnClickListener((v) -> {
            finish();
        });

        // The extra is optional; when absent the field stays empty until a search result is
        // picked.
        webcamLocality = (Locality) getIntent().getSerializableExtra(LOCALITY_PARAM);
        localityField = findViewById(R.id.webcam_report_locality);
        findViewById(R.id.webcam_report_locality_search).setOnClickListener((v) -> {
            toggleSearchViewWidget();
        });

        if(webcamLocality != null) {
            fillLocalityField();
        }

        // Assigned here, before any tap can reach toggleSearchViewWidget, which uses it.
        searchViewContainer = findViewById(R.id.search_view_container);

        AnalyticsUtils.getInstance().sendScreenView(this, "webcam.report");
    }

    /**
     * Toggles first, which closes the search widget when it is open, then stores the pick as a
     * Locality of lid and name and shows that name in the field.
     */
    public void setSelectedLocation(String name, int lid, int groupId) {
        toggleSearchViewWidget();
        webcamLocality = new Locality(lid, name);
        fillLocalityField();
    }

    private void fillLocalityField(){
        localityField.setText(webcamLocality.getName());
    }

    public void toggleSearchViewWidget() {
        // Removal looks the fragment up by the same SEARCH_WIDGET tag that the add branch passes
        // to replace.
        if(isSearchWidgetDisplayed) {
            isSearchWidgetDisplayed = false;
            searchViewContainer.setVisibility(View.GONE);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("SEARCH_WIDGET");
            FragmentTransaction fragTmp = getSupportFragmentManager().beginTransaction();
            fragTmp.remove(fragment);
            fragTmp.commit();
        }else {
            isSearchWidgetDisplayed = true;
            searchViewContainer.setVisibility(View.VISIBLE);
            Fragment fragment = new SearchViewWidgetFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("from_webcam_report", true);
            fragment.setArguments(bundle);

            FragmentTransaction fragTmp = getSupportFragmentManager().beginTransaction();
            // replace clears anything left in the container before adding the new fragment under
            // the tag.
            fragTmp.replace(R.id.search_view_container, fragment, "SEARCH_WIDGET");
            fragTmp.commit();
        }
    }

    /**
     * Shows the AlertDialog ERROR
     */
    private void showFieldMissingError(){
        // One generic message serves every validation failure, so the dialog does not name the
        // missing field.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.attention).setMessage(R.string.webcam_report_error_message).setPositiveButton(R.string.ok, null).show();
    }


    /**
     * Checks the fields in a fixed order: URL, email, locality, website, then the three
     * checkboxes. It stops with one error dialog at the first check that fails, and name and
     * description may be empty. For example, a URL of only spaces trims to empty and shows the
     * dialog without checking anything else.
     */
    public void sendReport(final View view) {

        String videoUrl = ((EditText) findViewById(R.id.webcam_report_url)).getText().toString();
        if (!checkMandatoryField(videoUrl)) {
            return;
        }

        String email = ((EditText) findViewById(R.id.webcam_report_mail)).getText().toString();
        if (!checkMandatoryField(email)) {
            return;
        }
        if (webcamLocality == null) {
            showFieldMissingError();
            return;
        }

        String name = ((EditText) findViewById(R.id.webcam_report_name)).getText().toString();
        String description = ((EditText) findViewById(R.id.webcam_report_description)).getText().toString();
        String domain = ((EditText) findViewById(R.id.webcam_report_website)).getText().toString();

        if (!checkMandatoryField(domain)) {
            return;
        }

        if(!((CheckBox) findViewById(R.id.webcam_report_check_1)).isChecked()) {
            showFieldMissingError();
            return;
        }
        if(!((CheckBox) findViewById(R.id.webcam_report_check_2)).isChecked()) {
            showFieldMissingError();
            return;
        }
        if(!((CheckBox) findViewById(R.id.webcam_report_check_3)).isChecked()) {
            showFieldMissingError();
            return;
        }

        final ProgressBar bar = (ProgressBar) findViewById(R.id.progress);
        // Hiding the tapped view keeps it from being pressed again until failure restores it; on
        // success it stays hidden.
        view.setVisibility(View.GONE);
        bar.setVisibility(View.VISIBLE);

        // The locality id and name are sent with the form values, and the callback shows the
        // outcome in a dialog.
        WebcamApiManager.getInstance().sendReport(webcamLocality.getLid(), webcamLocality.getName(), email, videoUrl, domain, name, description, new ApiCallback<Void>() {
            @Override
            public void failure(String error) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(WebcamReportActivity.this);
                builder.setTitle(R.string.attention).setMessage(R.string.webcam_report_send_error).setPositiveButton(R.string.ok, null).show();
                view.setVisibility(View.VISIBLE);
                bar.setVisibility(View.GONE);
            }

            @Override
            public void success(Void data) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(WebcamReportActivity.this);
                // Only tapping OK finishes the activity; dismissing the dialog another way leaves
                // the form on screen with its button still hidden.
                builder.setMessage(R.string.webcam_report_send_success).setPositiveButton(R.string.ok, (dialog, which) -> {
                    finish();
                }).show();
            }

            @Override
            public void onComplete() {

            }
        });
    }


    /**
     * Check the Edit text mandatory field
     *
     * @param fieldText String
     * @return true if the fields is not empty
     */
    private boolean checkMandatoryField(String fieldText) {
        // Whitespace-only text counts as missing: "  " trims to empty.
        if (fieldText == null || fieldText.trim().isEmpty()) {
            showFieldMissingError();
            return false;
        }
        return true;
    }


    /**
     * Builds the intent that preselects a locality; a null locality leaves the field empty in
     * onCreate.
     */
    public static Intent createLaunchIntent(Context c, Locality locality) {
        Intent i = new Intent(c, WebcamReportActivity.class);
        i.putExtra(LOCALITY_PARAM, locality);
        return i;
    }

}

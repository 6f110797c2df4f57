/*
 * Shows a small dialog with details for one day of a Meteo forecast: the date, a reliability
 * percentage with a coloured dot, a rainfall tube scaled by percentage, wind text and an air
 * quality dot with a label. The arguments carry the Meteo under "meteo_info" and the day index
 * under "selected_day_index", and the day is read from getDaily(). onCreateDialog removes the
 * title bar, onCreateView fills the views from the day map, and onStart sizes the window. A view
 * whose key is missing keeps what its layout sets.
 */
package com.calterel.android.calterel.fragment;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.AirQualityManager;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.StringUtils;

import java.util.Map;

public class HomeDayDialogFragment extends DialogFragment {

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so the title is removed here,
        // before onCreateView inflates the content.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null) {
            // hide title bar of Dialog
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home_day_dialog, container, false);

        if (getDialog().getWindow() != null) {
            // Set transparency of Dialog Window
            getDialog().getWindow().getAttributes().alpha = 0.8f;
        }

        TextView dateTv = rootView.findViewById(R.id.date_tv);
        TextView reliabilityIndexTv = rootView.findViewById(R.id.reliability_index_tv);
        CardView reliabilityIndexColorView = rootView.findViewById(R.id.reliability_index_color_view);
        RelativeLayout testTubeContainer = rootView.findViewById(R.id.test_tube_container);
        TextView rainfallTv = rootView.findViewById(R.id.rainfall_tv);
        ImageView windGif = rootView.findViewById(R.id.wind_gif);
        TextView windTv = rootView.findViewById(R.id.wind_tv);
        ImageView airQualityImg = rootView.findViewById(R.id.air_quality_img);
        TextView airQualityTv = rootView.findViewById(R.id.air_quality_tv);

        Meteo meteo = (Meteo) getArguments().getSerializable("meteo_info");
        int selectedDayIndex = getArguments().getInt("selected_day_index");
        Map<String, String> dayMap = null;
        // A negative index or a missing Meteo leaves dayMap null, which skips all filling below.
        if (selectedDayIndex >= 0 && meteo != null) {
            dayMap = meteo.getDaily().get(selectedDayIndex);
        }
        // A non-empty "numero" is required before any view is filled.
        if (dayMap != null && dayMap.get("numero") != null && !dayMap.get("numero").isEmpty()) {

            // -------- DATE TEXTVIEW --------
            String day = dayMap.get("numero");
            if (dayMap.get("mese") != null && !dayMap.get("mese").isEmpty()) {
                // A "numero" of "12" and a "mese" of "Mar" give "12 Mar"; with no month only the
                // number shows.
                day = day + " " + dayMap.get("mese");
            }
            dateTv.setText(day);

            // -------- RELIABILITY VIEW --------
            // Text
            String sReliability = dayMap.get("attendibilita_prob");
            if (sReliability != null) {
                // Keeps only numeric reliability values
                if (!sReliability.matches("\\d+")) {
                    sReliability = "";
                }
            } else {
                sReliability = "";
            }
            // Ensures reliability TextView displays empty instead of "%" when no reliability value is present
            reliabilityIndexTv.setText((sReliability.isEmpty()) ? "" : sReliability + "%");
            // Dot
            String reliabilityColor = dayMap.get("attendibilita_colore");
            // A colour that fails to parse, or that equals the remote-config hidden colour, counts
            // as not found.
            Integer color = StringUtils.parseColorSafely(reliabilityColor);
            boolean colorFound = color != null && !StringUtils.isSameHexColor(reliabilityColor, FirebaseRemoteConfigManager.getInstance().getReliabilityIndexHiddenColor());
            // The dot shows only with both a numeric reliability and a usable colour.
            if (sReliability.isEmpty() || !colorFound) {
                reliabilityIndexColorView.setVisibility(View.GONE);
            } else {
                reliabilityIndexColorView.setCardBackgroundColor(color);
                reliabilityIndexColorView.setVisibility(View.VISIBLE);
            }

            // -------- RAINFALL VIEW (TestTube) --------
            String sPrecipitations = dayMap.get("precipitazioni_ico");
            // An empty or "0" value hides the tube with INVISIBLE, so its space in the layout is
            // kept.
            if (sPrecipitations != null && !sPrecipitations.equalsIgnoreCase("") && !sPrecipitations.equalsIgnoreCase("0")) {
                testTubeContainer.setVisibility(View.VISIBLE);

                // TestTube Size
                View testTubeView = rootView.findViewById(R.id.test_tube_view);
                int testTubeSize = getResources().getDimensionPixelSize(R.dimen.test_tube_bigger_height);
                int precipitations = StringUtils.parseIntSafely(sPrecipitations);
                // The tube's full height is scaled by the percentage, multiplying before dividing
                // so integer division loses less: 40 with a full height of 200 px gives 80 px.
                testTubeSize = (precipitations * testTubeSize) / 100;
                ViewGroup.LayoutParams layoutParams = testTubeView.getLayoutParams();
                layoutParams.height = testTubeSize;
                testTubeView.setLayoutParams(layoutParams);

                // TestTube Color
                color = StringUtils.parseColorSafely(dayMap.get("precipitazioni_colore"));
                if (color != null) {
                    View colorView = rootView.findViewById(R.id.test_tube_fill_color);
                    colorView.setBackgroundColor(color);
                }

                // Rainfall TextView
                if (dayMap.get("precipitazioni_valore") != null && !dayMap.get("precipitazioni_valore").isEmpty()) {
                    // The rainfall text is set only when present, so an empty value leaves the
                    // layout's text.
                    rainfallTv.setText(dayMap.get("precipitazioni_valore"));
                }
            } else {
                testTubeContainer.setVisibility(View.INVISIBLE);
            }

            // -------- WIND VIEW --------
            // TODO GIF RESOURCE
            windGif.setImageResource(R.drawable.wind_gust_icon);
            // Wind TextView
            if (dayMap.get("wind") != null && !dayMap.get("wind").isEmpty()) {
                // Wind text is set only when present; the icon is always set.
                windTv.setText(dayMap.get("wind"));
            }

            // -------- AIR QUALITY VIEW --------
            if (dayMap.get("aria_iqa_flag") != null && !dayMap.get("aria_iqa_flag").isEmpty()) {
                // Dot
                airQualityImg.setVisibility(View.VISIBLE);
                // The flag value itself is parsed as the dot colour, which is applied only when
                // the image's drawable is a GradientDrawable.
                color = StringUtils.parseColorSafely(dayMap.get("aria_iqa_flag"));
                if (color != null) {
                    if (airQualityImg.getDrawable() instanceof GradientDrawable) {
                        GradientDrawable gradientDrawable = (GradientDrawable) airQualityImg.getDrawable();
                        if (gradientDrawable != null) {
                            gradientDrawable.setColor(color);
                        }
                    }
                }
                // Text
                int index = StringUtils.parseIntSafely(dayMap.get("aria_iqa_index"));
                // Only a positive index gets a label; anything else leaves the text unchanged.
                if (index > 0) {
                    airQualityTv.setText(AirQualityManager.getLabelFromAirIndex(getContext(), index));
                }
            } else {
                // Hidden with INVISIBLE, so the layout keeps the dot's space.
                airQualityImg.setVisibility(View.INVISIBLE);
            }
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        int dialogHeight = getResources().getDimensionPixelSize(R.dimen.home_day_dialog_fragment_height);
        // The width is the smaller of the screen width and the dialog height dimension: a 400 px
        // height on a 360 px wide screen gives 360 × 400, and on a wider screen the dialog is a
        // 400 px square.
        int dialogWidth = getResources().getDisplayMetrics().widthPixels < dialogHeight ? getResources().getDisplayMetrics().widthPixels : dialogHeight;
        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
    }


}

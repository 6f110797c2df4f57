/*
 * Dialog showing the absolute coldest and hottest temperature records for one calendar day, each
 * with its year. The title bar is removed in onCreateDialog, the window is made partly
 * transparent, and the day and values are read from the arguments "day_date", "min_temp",
 * "max_temp", "min_temp_year" and "max_temp_year".
 */
package com.calterel.android.calterel.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.calterel.android.calterel.R;

import java.util.Locale;

/**
 * Finestrina di dialogo che mostra più dettagli sui record assoluti del giorno.
 */
public class ClimaticAveragesCalendarDayDialogFragment extends DialogFragment {




    /**
     * The no-title feature is requested here, before any content view is set, which
     * Window.requestFeature requires.
     */
    @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if(dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }


    @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_climatic_averages_day_dialog, container, false);

        if (getDialog().getWindow() != null) {
            // Sets the whole dialog window to 80% opacity.
            getDialog().getWindow().getAttributes().alpha = 0.8f;
        }


        // Without arguments the layout is returned with its default texts.
        if(getArguments() == null) return view;

        // Load data
        float coolerTemp = getArguments().getFloat("min_temp");
        float hottestTemp = getArguments().getFloat("max_temp");
        int coolerYear = getArguments().getInt("min_temp_year");
        int hottestYear = getArguments().getInt("max_temp_year");
        String day = getArguments().getString("day_date");


        // update UI
        TextView recordTV = (TextView) view.findViewById(R.id.right_down_container_title);
        TextView coolerTempTV = (TextView) view.findViewById(R.id.coldest_day_temp_tv);
        TextView hottestTempTV = (TextView) view.findViewById(R.id.hottest_day_temp_tv);
        TextView coolerYearTV = (TextView) view.findViewById(R.id.coldest_day_date_tv);
        TextView hottestYearTV = (TextView) view.findViewById(R.id.hottest_day_date_tv);

        recordTV.setText(getResources().getString(R.string.daily_record_absolute, day));
        // Locale.US keeps a dot as the decimal separator on every device; one decimal is kept, so
        // 12.34 is shown as "12.3°".
        coolerTempTV.setText(String.format(Locale.US,"%.1f°", coolerTemp));
        hottestTempTV.setText(String.format(Locale.US,"%.1f°", hottestTemp));
        coolerYearTV.setText(String.valueOf(coolerYear));
        hottestYearTV.setText(String.valueOf(hottestYear));




        return view;
    }




}

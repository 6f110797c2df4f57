/*
 * Shows one fixed help text in a padded, scrolling TextView built in code, and sets the action bar
 * title and the drawer's back state through FragmentsManager each time the view is made.
 */
package com.calterel.android.calterel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FragmentsManager;

/**
 * What the earthquake list shows and how its magnitude filters read.
 */
public class EarthquakeInfoFragment extends Fragment {

    public EarthquakeInfoFragment() {
        super();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentsManager.getInstance().setDrawerBack();
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(getString(R.string.earthquake_info_title));
        ScrollView scroll = new ScrollView(requireContext());
        TextView text = new TextView(requireContext());
        // 16 dp converted to pixels by the screen density, e.g. 48 px at density 3.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(R.string.earthquake_info_text);
        scroll.addView(text);
        return scroll;
    }
}

/*
 * Builds the overlay in code instead of from a layout file: a vertical LinearLayout that gets up
 * to five views, each added only when its map value is present. onCreateView reads the
 * "meteo_info" map once. addText is the shared helper that skips null or empty strings, so a row
 * that lacks some keys just gives a shorter overlay.
 */
package com.calterel.android.calterel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FragmentsManager;

import java.util.Map;

/**
 * Overlay over the day detail with one row of the radar (nowcast) forecast ("meteo_info", the
 * row's values): time, weather symbol and rain. A tap closes it.
 */
public class HourDetailRadarFragment extends Fragment {

    public HourDetailRadarFragment() {
        super();
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast is unchecked, so getArguments() must be non-null and hold a Map<String, String>
        // under this key, or this line throws.
        Map<String, String> weatherData = (Map<String, String>) getArguments().getSerializable("meteo_info");

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.color.header_background);
        // Converts 16dp to pixels: on a density-2.0 screen the padding is 32 px, and the symbol
        // below becomes 128 px square (padding * 4).
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        // Making the layout clickable lets it take the tap that closes the overlay, so the tap
        // does not reach the day detail underneath.
        layout.setClickable(true);
        layout.setOnClickListener(v -> FragmentsManager.getInstance().goBack());

        addText(layout, weatherData.get("ora"), 22);
        // Looks the drawable up by name: a "simbolo" value X resolves "sfondowX". getIdentifier
        // returns 0 when no drawable has that name, and a 0 skips the image.
        int symbolId = weatherData.get("simbolo") != null
                ? getResources().getIdentifier("sfondow" + weatherData.get("simbolo"), "drawable", requireContext().getPackageName()) : 0;
        if (symbolId != 0) {
            ImageView symbol = new ImageView(requireContext());
            symbol.setImageResource(symbolId);
            layout.addView(symbol, new LinearLayout.LayoutParams(padding * 4, padding * 4));
        }
        addText(layout, weatherData.get("descrizione"), 16);
        addText(layout, weatherData.get("precipitazioni_descri"), 16);
        // Uses "precipitazioni_valore" first and falls back to "precipitazioni" only when the
        // first key is null, not when it is empty. An empty first value is then dropped by
        // addText.
        addText(layout, weatherData.get("precipitazioni_valore") != null ? weatherData.get("precipitazioni_valore") : weatherData.get("precipitazioni"), 16);
        return layout;
    }

    private void addText(LinearLayout layout, String value, int sizeSp) {
        if (value == null || value.isEmpty()) {
            return;
        }
        TextView text = new TextView(requireContext());
        text.setText(value);
        text.setTextSize(sizeSp);
        text.setTextColor(getResources().getColor(R.color.white));
        layout.addView(text);
    }
}

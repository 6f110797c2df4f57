/*
 * Shows the weather charts for one location, fetched from the web service, in a vertical list. The
 * location arrives as a serialized Meteo argument; once the view exists, its numeric location id
 * is sent to WSManager, and the listener callbacks hide the loader and either report an error or
 * store the returned chart list. setAdapter then translates Italian chart and day names in place
 * when the device language is English and builds a compact or extended adapter from the stored
 * list. The toolbar button, the initial argument and configuration changes all feed back into
 * setAdapter, which reads currentChartMode.
 */
package com.calterel.android.calterel.fragment;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.ChartsAdapter;
import com.calterel.android.calterel.adapter.ChartsExtendedAdapter;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.model.MeteoGraphData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class ChartsFragment extends Fragment implements WSManager.WSManagerListener {

    private RecyclerView chartsRV;
    /**
     * Set in onCreateView to a vertical LinearLayoutManager.
     */
    private RecyclerView.LayoutManager layoutManager = null;
    /**
     * Replaced on every setAdapter call with a ChartsAdapter (compact) or ChartsExtendedAdapter
     * (extended), never reused.
     */
    private RecyclerView.Adapter adapter = null;
    /**
     * Chart data from the last non-null web-service response; null until then, and setAdapter does
     * nothing while it is null or empty.
     */
    private ArrayList<MeteoGraphData> meteoGraphDataArrayList;
    private ProgressBar loader = null;
    private SharedPreferences pref;
    /**
     * Location passed in the "meteo_info" argument; its localita map supplies the title ("nome")
     * and the id used for the request ("lid").
     */
    private Meteo meteoInfo = null;
    private MenuItem chartModeButtonItem;
    private TextView chartModeButton;
    /**
     * Starts compact unless the "show_extended" argument is true; flipped by the toolbar button.
     */
    private ChartMode currentChartMode = ChartMode.COMPACT;

    public enum ChartMode {
        COMPACT,
        EXTENDED
    }

    /**
     * Costruttore.
     */
    public ChartsFragment() {

    }


    /**
     * Rebuilds the list adapter from the stored chart data, so it is called after each response,
     * mode switch and configuration change.
     */
    private void setAdapter() {


        if (meteoGraphDataArrayList != null && !meteoGraphDataArrayList.isEmpty()){

            for (MeteoGraphData md : meteoGraphDataArrayList) {

                // Names are rewritten on the stored objects themselves, so later calls find
                // English names that match no case and are left alone.
                if (Locale.getDefault().getLanguage().equals("en")) {

                    if (Objects.equals(md.getNome(), "TEMPO - PRECIPITAZIONI")) {
                        md.setNome("WEATHER - PRECIPITATIONS");
                        md.setDescrizione("(Rain mm - Snow cm)");
                    } else if (Objects.equals(md.getNome(), "TEMPERATURA")) {
                        md.setNome("TEMPERATURE");
                    } else if (Objects.equals(md.getNome(), "VENTO")) {
                        md.setNome("WIND");
                    } else if (Objects.equals(md.getNome(), "UMIDITA'")) {
                        md.setNome("HUMIDITY");
                    } else if (Objects.equals(md.getNome(), "PRESSIONE")) {
                        md.setNome("PRESSURE");
                    }


                    // Only the first Italian weekday found in each value is replaced, and the
                    // result is written back under the same key. For example, a value containing
                    // "Lunedi" becomes the same text with "Monday" in its place.
                    for (Map.Entry<String, String> entry : md.getDaysMap().entrySet()) {
                        String dayName = entry.getValue();
                        if (dayName.contains("Lunedi")) {
                            dayName = dayName.replace("Lunedi", "Monday");
                        } else if (dayName.contains("Martedi")) {
                            dayName = dayName.replace("Martedi", "Tuesday");
                        } else if (dayName.contains("Mercoledi")) {
                            dayName = dayName.replace("Mercoledi", "Wednesday");
                        } else if (dayName.contains("Giovedi")) {
                            dayName = dayName.replace("Giovedi", "Thursday");
                        } else if (dayName.contains("Venerdi")) {
                            dayName = dayName.replace("Venerdi", "Friday");
                        } else if (dayName.contains("Sabato")) {
                            dayName = dayName.replace("Sabato", "Saturday");
                        } else if (dayName.contains("Domenica")) {
                            dayName = dayName.replace("Domenica", "Sunday");
                        }

                        md.getDaysMap().put(entry.getKey(), dayName);
                    }
                }
            }

            if (currentChartMode == ChartMode.COMPACT){
                //compactMode show only 'temp' and 'weather' data
                int tempPos = -1, weatherPos = -1;
                // Local list that shadows the field; the field is read through this. below, and
                // only this filtered list reaches the compact adapter.
                ArrayList<MeteoGraphData> meteoGraphDataArrayList = new ArrayList<>();

                for (int i = 0; i < this.meteoGraphDataArrayList.size(); i++) {
                    if (!(this.meteoGraphDataArrayList.get(i) instanceof MeteoGraphData)) continue;

                    MeteoGraphData md = this.meteoGraphDataArrayList.get(i);

                    if (md.getId().equals("temperatura")){
                        meteoGraphDataArrayList.add(md);
                        tempPos = i;
                    }
                    else if (md.getId().equals("tempo")){
                        meteoGraphDataArrayList.add(md);
                        weatherPos = i;
                    }
                    // Once both charts are found the loop stops. If weather came first, the list
                    // is reversed so temperature is always first. Example: "tempo" at index 0 and
                    // "temperatura" at index 2 give [tempo, temperatura], and since 2 > 0 this
                    // becomes [temperatura, tempo]. If only one of the two ids exists, the list
                    // holds just that one.
                    if (tempPos != -1 && weatherPos != -1){
                        if (tempPos < weatherPos){ //needed to keep weather and temp in the right order
                            break;
                        }
                        Collections.reverse(meteoGraphDataArrayList);
                        break;
                    }
                }

                adapter = new ChartsAdapter(meteoGraphDataArrayList);
            }
            else{
                // Extended mode passes the full stored list, every chart included.
                adapter = new ChartsExtendedAdapter(getContext(), meteoGraphDataArrayList);
            }

            chartsRV.setAdapter(adapter);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuild the adapter shortly after the configuration change
        chartsRV.postDelayed(new Runnable() {
            @Override
            public void run() {
                setAdapter();
            }
        }, 50);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Reads the location and the starting mode; without arguments meteoInfo stays null and
            // no request is made later.
            meteoInfo = (Meteo) getArguments().getSerializable("meteo_info");
            if(getArguments().getBoolean("show_extended", false)){
                currentChartMode = ChartMode.EXTENDED;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.chart_actions, menu);

        chartModeButtonItem = menu.findItem(R.id.action_chart); //displays button to switch chart mode
        View chartButton = MenuItemCompat.getActionView(chartModeButtonItem);
        chartModeButton = chartButton.findViewById(R.id.chart_tv);

        // The label names the mode the button switches to. In compact mode the text from the
        // action layout is kept; in extended mode it shows the compact label.
        if (currentChartMode == ChartMode.EXTENDED){
            chartModeButton.setText(getString(R.string.chart_compact));
        }

        chartModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Swaps the label and the mode together, then rebuilds the adapter so the list
                // matches the new mode at once.
                if (currentChartMode == ChartMode.COMPACT){
                    chartModeButton.setText(getString(R.string.chart_compact));
                    currentChartMode = ChartMode.EXTENDED;
                }
                else{
                    chartModeButton.setText(getString(R.string.chart_extended));
                    currentChartMode = ChartMode.COMPACT;
                }

                setAdapter();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_charts, container, false);

        // Switches the shared activity toolbar to a back-arrow look with the fake action-bar
        // background; onDestroyView reverses each of these changes.
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);

        setHasOptionsMenu(true);

        FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.back_icon);

        chartsRV = (RecyclerView) view.findViewById(R.id.charts_rv);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        chartsRV.setLayoutManager(((LinearLayoutManager) layoutManager));

        loader = (ProgressBar) view.findViewById(R.id.loader);


        pref = PreferenceManager.getDefaultSharedPreferences(getContext());


        if (meteoInfo != null) {
            // The title is changed only when the location map has a "nome" entry; otherwise the
            // toolbar keeps its previous title.
            if (meteoInfo.getLocalita() != null && meteoInfo.getLocalita().get("nome") != null){
                FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(meteoInfo.getLocalita().get("nome"));
            }
        }

        return view ;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.GONE);
        // Resets the shared background view to its grey color, as well as hiding it, before the
        // next screen uses it.
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setBackgroundColor(Color.parseColor("#78757d"));

        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
        // Reimposta icona menu se non è un tablet
        if (!getContext().getResources().getBoolean(R.bool.isTablet)) FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.header_menu_icon_grey);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (meteoInfo != null) {
            // The request is made only with a "lid" entry. The loader stays visible until one of
            // the three listener callbacks hides it. Integer.parseInt throws NumberFormatException
            // if the id is not numeric.
            if (meteoInfo.getLocalita() != null && meteoInfo.getLocalita().get("lid") != null){
                loader.setVisibility(View.VISIBLE);
                WSManager manager = new WSManager(getActivity(), this);
                manager.getMeteoGraphs(Integer.parseInt(meteoInfo.getLocalita().get("lid")));
            }
        }
    }

    /**
     * WSManagerListener: onWSConnectionError.
     */
    @Override
    public void onWSConnectionError() {
        // Callbacks can arrive after the fragment has left its activity; in that case they return
        // without touching views.
        if(getActivity() == null) return;
        loader.setVisibility(View.GONE);
        ((MainActivity) getActivity()).showConnectionError();
    }

    /**
     * WSManagerListener: onWSError.
     * @param ex
     */
    @Override
    public void onWSError(Exception ex) {
        if(getActivity() == null) return;
        loader.setVisibility(View.GONE);
        Toast.makeText(getActivity(), getString(R.string.xmldataparse_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * WSManagerListener: onWSResponse.
     * @param response
     */
    @Override
    public void onWSResponse(Object response) {
        // A null response only hides the loader. An empty list is stored but no adapter is built,
        // so any earlier adapter stays shown.
        loader.setVisibility(View.GONE);

        if (response != null) {
            //noinspection unchecked
            meteoGraphDataArrayList = (ArrayList<MeteoGraphData>) response;
            if (!meteoGraphDataArrayList.isEmpty()) setAdapter();

        }
    }
}

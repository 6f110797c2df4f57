/*
 * The place comes from the Meteo in the arguments: its "nome" becomes the title, and its "lid",
 * parsed as an int, is the key for WSManager.getReports. The reply arrives in onWSResponse, which
 * turns each report map into a two-field row for a SimpleAdapter. Every failure path (no place, no
 * reports, a parse error or a connection error) ends in showEmpty, which shows the unavailable
 * text in place of the list.
 */
package com.calterel.android.calterel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.Meteo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The weather reports sent by users for the place of "meteo_info": time, reporter and temperature
 * of each report, newest as the service sends them.
 */
public class ReportsListFragment extends Fragment implements WSManager.WSManagerListener {

    private ListView reportsList;
    private ProgressBar progressView;
    private TextView emptyView;

    public ReportsListFragment() {
        super();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.g_fragment_list, container, false);
        reportsList = view.findViewById(R.id.g_list);
        progressView = view.findViewById(R.id.g_progress);
        emptyView = view.findViewById(R.id.g_empty);

        // Missing arguments, a missing Meteo or a Meteo without place data all show the
        // unavailable text, and the service is never called.
        Meteo meteoInfo = getArguments() != null ? (Meteo) getArguments().getSerializable("meteo_info") : null;
        if (meteoInfo == null || meteoInfo.getLocalita() == null) {
            showEmpty();
            return view;
        }
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(meteoInfo.getLocalita().get("nome"));
        progressView.setVisibility(View.VISIBLE);
        // "lid" must be a decimal integer string. A null or non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        new WSManager(getActivity(), this).getReports(Integer.parseInt(meteoInfo.getLocalita().get("lid")));
        return view;
    }

    private void showEmpty() {
        progressView.setVisibility(View.GONE);
        emptyView.setText(R.string.report_list_unavailble);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onWSResponse(Object response) {
        // Drops replies that arrive after the fragment has lost its activity or its view.
        if (getActivity() == null || getView() == null) return;
        // Any reply that is not a Meteo counts as having no reports.
        List<Map<String, String>> reports = response instanceof Meteo ? ((Meteo) response).getReports() : null;
        if (reports == null || reports.isEmpty()) {
            showEmpty();
            return;
        }
        progressView.setVisibility(View.GONE);
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> report : reports) {
            Map<String, String> row = new HashMap<>();
            // Missing keys become empty strings, so SimpleAdapter gets text for every row.
            row.put("title", report.get("reporter") != null ? report.get("reporter") : "");
            String time = report.get("ora") != null ? report.get("ora") : "";
            String temperature = report.get("temperatura");
            // Example: "ora" 14:00 and "temperatura" 21 give "14:00 - 21". With no temperature
            // only the time shows, and with neither key the subtitle is an empty string.
            row.put("subtitle", temperature != null ? time + " - " + temperature : time);
            rows.add(row);
        }
        // Rows keep the order of the reply. The place-list row layout is reused: the reporter goes
        // in the title view, and time and temperature go in the subtitle view.
        reportsList.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.location_item_row,
                new String[]{"title", "subtitle"}, new int[]{R.id.location_item_title, R.id.location_item_subtitle}));
    }

    @Override
    public void onWSError(Exception e) {
        if (getActivity() == null || getView() == null) return;
        showEmpty();
        Toast.makeText(getActivity(), getString(R.string.xmldataparse_error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onWSConnectionError() {
        if (getActivity() == null || getView() == null) return;
        showEmpty();
        ((MainActivity) getActivity()).showConnectionError();
    }
}

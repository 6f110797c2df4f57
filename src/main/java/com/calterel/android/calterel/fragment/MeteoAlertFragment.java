/*
 * Every path that fills meteoAlertsList (arguments, service reply or error fallback) ends in
 * showList, which rebuilds the adapter from that field. WSManager calls the same three callbacks
 * for the first load and for every state save, so onWSResponse tells the two apart by the type of
 * the reply. The menu action and a tap on the empty view both go through addAlert, which passes
 * the current list on to MeteoAlertDetailFragment.
 */
package com.calterel.android.calterel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.MeteoAlertListAdapter;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.MeteoAlert;

import java.util.ArrayList;

/**
 * The user's weather alerts. The list comes as the "meteo_alert_list" argument (after a save) or
 * is loaded from the service. A row's state button switches the alert on or off, its type area
 * opens it in MeteoAlertDetailFragment; the add action opens a new alert.
 */
public class MeteoAlertFragment extends Fragment implements MeteoAlertListAdapter.StateButtonListener, WSManager.WSManagerListener {

    /**
     * Stays null until the arguments or the service supply it. The error callbacks replace null
     * with an empty list, which makes the add action usable.
     */
    private ArrayList<MeteoAlert> meteoAlertsList;
    private ListView listView;
    private ProgressBar progressView;
    private TextView emptyView;

    public MeteoAlertFragment() {
        super();
    }

    /**
     * Reopens the screen with a list already in hand, which skips the service load in
     * onCreateView.
     */
    public static MeteoAlertFragment newInstance(ArrayList<MeteoAlert> meteoAlertsList) {
        MeteoAlertFragment fragment = new MeteoAlertFragment();
        Bundle args = new Bundle();
        args.putSerializable("meteo_alert_list", meteoAlertsList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is never called and the add action does not
        // appear.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.g_fragment_list, container, false);
        listView = view.findViewById(R.id.g_list);
        progressView = view.findViewById(R.id.g_progress);
        emptyView = view.findViewById(R.id.g_empty);
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(getString(R.string.meteo_alert));

        // A list passed in the arguments wins. Only when none is there does the screen show the
        // progress bar and ask the service.
        if (getArguments() != null && getArguments().getSerializable("meteo_alert_list") != null) {
            meteoAlertsList = (ArrayList<MeteoAlert>) getArguments().getSerializable("meteo_alert_list");
            showList();
        } else {
            loadAlerts();
        }
        return view;
    }

    private void loadAlerts() {
        progressView.setVisibility(View.VISIBLE);
        // Creates a new WSManager for each request, with this fragment as listener. The list
        // arrives in onWSResponse as an ArrayList.
        new WSManager(getActivity(), this).getMeteoAlerts();
    }

    private void showList() {
        progressView.setVisibility(View.GONE);
        // The adapter is rebuilt on every call, so a replaced list or a replaced element shows up.
        listView.setAdapter(new MeteoAlertListAdapter(getActivity(), meteoAlertsList, this));
        // The empty view doubles as an add button: its text invites the user to add an alert, and
        // a tap opens a new one.
        emptyView.setText(R.string.meteo_alert_add);
        emptyView.setVisibility(meteoAlertsList.isEmpty() ? View.VISIBLE : View.GONE);
        emptyView.setOnClickListener(v -> addAlert());
    }

    private void addAlert() {
        // Passes size + 1 (4 when three alerts exist) and the meteo_alert_type_0 string together
        // with the current list.
        FragmentsManager.getInstance().setContentFragment(
                MeteoAlertDetailFragment.newInstance(meteoAlertsList, meteoAlertsList.size() + 1, getString(R.string.meteo_alert_type_0)));
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.g_meteo_alert_actions, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The add action is ignored while the list is still null, that is, while the first load is
        // pending.
        if (item.getItemId() == R.id.g_action_add_alert && meteoAlertsList != null) {
            addAlert();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Switches the alert on ("1") or off ("0") and saves it; the list is shown again with the saved
     * alert.
     */
    @Override
    public void onStateButtonClicked(ImageView stateImageView, MeteoAlert alert) {
        // Any state other than "1", including null, becomes "1". The button image switches at
        // once, before the service answers.
        alert.setState("1".equals(alert.getState()) ? "0" : "1");
        stateImageView.setImageResource("1".equals(alert.getState())
                ? R.drawable.meteoalert_activation_green_button : R.drawable.meteoalert_activation_red_button);
        progressView.setVisibility(View.VISIBLE);
        // The reply is the saved MeteoAlert, and onWSResponse puts it in place of its entry.
        new WSManager(getActivity(), this).saveMeteoAlertItem(alert, true);
    }

    @Override
    public void onAlertButtonClicked(MeteoAlert alert, String mode) {
        FragmentsManager.getInstance().setContentFragment(MeteoAlertDetailFragment.newInstance(meteoAlertsList, alert));
    }

    /**
     * The answer is the list (load) or the saved alert (state switch), which replaces its entry.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onWSResponse(Object response) {
        // Drops a reply that arrives after the fragment has lost its activity or its view, when no
        // view could be updated.
        if (getActivity() == null || getView() == null) return;
        if (response instanceof ArrayList) {
            meteoAlertsList = (ArrayList<MeteoAlert>) response;
        } else if (response instanceof MeteoAlert && meteoAlertsList != null) {
            MeteoAlert saved = (MeteoAlert) response;
            // Matches by id, so a saved alert whose id is null or not in the list replaces
            // nothing, and the list is still redrawn. Every entry with an equal id is replaced,
            // not only the first.
            for (int i = 0; i < meteoAlertsList.size(); i++) {
                if (meteoAlertsList.get(i).getId() != null && meteoAlertsList.get(i).getId().equals(saved.getId())) {
                    meteoAlertsList.set(i, saved);
                }
            }
        }
        // A reply that leaves the list null becomes an empty list, so showList can call isEmpty.
        if (meteoAlertsList == null) meteoAlertsList = new ArrayList<>();
        showList();
    }

    @Override
    public void onWSError(Exception e) {
        if (getActivity() == null || getView() == null) return;
        progressView.setVisibility(View.GONE);
        Toast.makeText(getActivity(), getString(R.string.xmldataparse_error), Toast.LENGTH_SHORT).show();
        // After a failed state save the list already shown stays. Only a failed first load falls
        // back to the empty list with the add prompt.
        if (meteoAlertsList == null) {
            meteoAlertsList = new ArrayList<>();
            showList();
        }
    }

    @Override
    public void onWSConnectionError() {
        if (getActivity() == null || getView() == null) return;
        progressView.setVisibility(View.GONE);
        ((MainActivity) getActivity()).showConnectionError();
        if (meteoAlertsList == null) {
            meteoAlertsList = new ArrayList<>();
            showList();
        }
    }
}

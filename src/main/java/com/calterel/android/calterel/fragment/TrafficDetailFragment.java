/*
 * Lists traffic events either for one road, named by the sigla argument, or for all roads, fetched
 * through WSManager into the traffico list and bound to a SimpleAdapter. Tapping a row opens the
 * forecast screen for a road: the highway passed in the arguments in single-road mode, or the road
 * looked up in the local database by the row's sigla in all-roads mode. The traffico field doubles
 * as the loaded flag that onStart checks.
 */
package com.calterel.android.calterel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.model.Traffico;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class TrafficDetailFragment extends Fragment implements WSManager.WSManagerListener, AdapterView.OnItemClickListener {

    private ProgressBar progressView;
    private String selectedSigla;
    /**
     * Road map passed in the arguments; used as the tap target in single-road mode.
     */
    private Map<String, String> highway;
    private boolean allRoads;
    /**
     * Null means not yet loaded; once set, onStart redraws from it without a new request.
     */
    private List<Map<String, String>> traffico = null;
    private ListView trafficList;

    public TrafficDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
        FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.back_icon);

        View v_trafficdetail = inflater.inflate(R.layout.fragment_traffic_detail, container, false);
        selectedSigla = getArguments().getString("sigla");
        // The serializable argument is cast unchecked, so the caller must pass a Map of strings.
        highway = (Map<String, String>) getArguments().getSerializable("highway");
        allRoads = getArguments().getBoolean("all_roads", false);
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(selectedSigla);
        progressView = (ProgressBar) v_trafficdetail.findViewById(R.id.progress_view);
        trafficList = (ListView) v_trafficdetail.findViewById(R.id.traffic_list);

        return v_trafficdetail;
    }

    private void updateLayout() {
        if (getActivity() == null) {
            return;
        }

        progressView.setVisibility(View.GONE);


        // Each row map's keys image, time, description and title fill, in that order, the tag,
        // time, situation and title views of the row layout.
        final SimpleAdapter adapter = new SimpleAdapter(getActivity(), traffico, R.layout.traffic_row, new String[]{"image", "time", "description", "title"},
                new int[]{R.id.TrafficTag, R.id.TrafficTime, R.id.TrafficSituation, R.id.TrafficTitle});

        trafficList.setAdapter(adapter);
        trafficList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {

        // In single-road mode every row leads to the same highway from the arguments.
        Map<String, String> roadItem = highway;

        if (allRoads) {
            // In all-roads mode each row names its own road; a row without a sigla, or one the
            // database does not know, does nothing when tapped.
            String sigla = traffico.get(position).get("sigla");
            if (sigla != null) {
                roadItem = DBUtils.getHighwayBySigla(getActivity(), sigla);
            } else {
                roadItem = null;
            }

            if (roadItem == null) {
                // road not found; skip action
                return;
            }

        }

        final Fragment fragment = new HighwayForecastFragment();
        final Bundle bundle = new Bundle();
        bundle.putSerializable("highway", (Serializable) roadItem);
        bundle.putBoolean("backButtonShow", true);
        fragment.setArguments(bundle);
        // Resets the side menu selection to item 0 before replacing the content.
        FragmentsManager.getInstance().getActualMenuFragment().setMenuItemSelected(0);
        FragmentsManager.getInstance().setContentFragment(fragment, false);

    }

    @Override
    public void onStart() {
        super.onStart();

        // The first start requests either the all-roads list or the list for the selected road;
        // later starts only rebind the cached list.
        if (traffico == null) {
            if (allRoads) {
                new WSManager(getActivity(), this).getAllRoadsTrafficList();
            } else {
                new WSManager(getActivity(), this).getTrafficList(selectedSigla);
            }
        } else {
            updateLayout();
        }

    }

    @Override
    public void onWSResponse(Object response) {
        // The list is stored even if the fragment has detached; updateLayout then returns early,
        // and the next onStart shows the stored data without another request.
        traffico = ((Traffico) response).getTraffico();

        updateLayout();
    }

    @Override
    public void onWSConnectionError() {
        if (getActivity() == null) {
            return;
        }

        // The spinner is hidden and the list stays empty; traffico stays null, so the next onStart
        // requests again.
        progressView.setVisibility(View.GONE);
        ((MainActivity) getActivity()).showConnectionError();

    }

    @Override
    public void onWSError(Exception e) {
        if (getActivity() == null) {
            return;
        }

        progressView.setVisibility(View.GONE);
        // A non-connection error is reported as a data parse error in a long toast.
        Toast.makeText(getActivity(), getString(R.string.xmldataparse_error), Toast.LENGTH_LONG).show();
    }
}

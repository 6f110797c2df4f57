/*
 * Lists the "Plus" extras fetched from the web service and opens a chosen one in
 * NewsDetailActivity. onStart fetches the list through WSManager the first time and rebuilds the
 * list from the cached extras field after that. Responses and errors come back through the
 * WSManagerListener callbacks.
 */
package com.calterel.android.calterel.fragment;

import android.content.Intent;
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
import com.calterel.android.calterel.NewsDetailActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.MeteoExtras;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtrasListFragment extends Fragment implements WSManager.WSManagerListener, AdapterView.OnItemClickListener {

    /**
     * Null means the list has not been fetched yet; once a response has been stored, later onStart
     * calls reuse it instead of calling the service again.
     */
    private ArrayList<MeteoExtras> extras = null;
    private ProgressBar progressView;
    private ListView extrasList;

    private void updateLayout() {

        // The service answer is asynchronous and may arrive after the fragment has left its
        // activity, in which case there is nothing to update.
        if (getActivity() == null) {
            return;
        }

        progressView.setVisibility(View.GONE);

        // Each extra becomes a single-key map whose "name" value is bound to item_title, so row
        // positions follow the order of extras.
        List<Map<String, String>> mData = new ArrayList<Map<String, String>>();
        for (MeteoExtras el : extras) {
            Map<String,String> itemMap =  new HashMap<String,String>();
            itemMap.put("name",el.getTitolo());
            mData.add(itemMap);
        }

        SimpleAdapter adapter = new SimpleAdapter(getActivity(), mData, R.layout.simple_list_item_radar,
                new String[]{"name"}, new int[]{R.id.item_title});

        extrasList.setAdapter(adapter);
        extrasList.setOnItemClickListener(this);
    }

    /*
     * Fragment overridden methods
     * */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(false);
        FragmentsManager.getInstance().setDrawerMenu();
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle("Plus");

        View viewHierarchy = inflater.inflate(R.layout.fragment_extra_plus, container, false);
        progressView = viewHierarchy.findViewById(R.id.progress_view);
        extrasList = viewHierarchy.findViewById(R.id.extra_list);

        return viewHierarchy;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (extras == null) {
            WSManager wsManager = new WSManager(getActivity(), this);
            wsManager.getExtrasList();
        }
        else {
            updateLayout();
        }
    }

    /*
     * Intents managers
     * */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The position indexes extras directly, which holds because the adapter rows were built in
        // the same order.
        final MeteoExtras extra = extras.get(i);

        if(getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setSkipLoadInterstitial(true);
        }

        Intent intent = new Intent(getContext(), NewsDetailActivity.class);
        // The extra is passed as an intent extra, which needs MeteoExtras to be Serializable or
        // Parcelable.
        intent.putExtra("extra", extra);
        startActivity(intent);
    }

    /*
     * WSManagerListener overridden methods
     * */
    @Override
    public void onWSResponse(Object response) {
        // The response is cast unchecked to the list type and stored even if the fragment is
        // detached, so the next onStart can draw it.
        extras = (ArrayList<MeteoExtras>)response;   //Store the list of extras for caching
        updateLayout();
    }

    @Override
    public void onWSError(Exception e) {

        if (getActivity() == null) {
            return;
        }

        progressView.setVisibility(View.GONE);
        // A service error hides the spinner and shows the data parsing error as a long toast.
        Toast.makeText(getActivity(), getString(R.string.xmldataparse_error), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onWSConnectionError() {

        if (getActivity() == null) {
            return;
        }

        progressView.setVisibility(View.GONE);
        ((MainActivity)getActivity()).showConnectionError();
    }
}

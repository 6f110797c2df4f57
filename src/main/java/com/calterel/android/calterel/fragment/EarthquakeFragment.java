/*
 * Shows earthquakes fetched through WSManager, filtered by a minimum magnitude of 0, 2 or 4 picked
 * with three radio buttons. onCreateView requests magnitude 0 on start, and each radio click
 * stores the new threshold in magMin, hides the list, shows the spinner and issues a fresh
 * request. onWSResponse hides the spinner, shows either the list or an empty message worded from
 * magMin, and fills or refreshes the adapter. The options menu adds an info item that opens
 * EarthquakeInfoFragment.
 */
package com.calterel.android.calterel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.ListEarthquakeAdapter;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.MeteoEarthquake;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class EarthquakeFragment extends Fragment implements WSManager.WSManagerListener, View.OnClickListener {
    private static final String TAG = "EarthquakeFragment";
    private MainActivity mMainActivity;

    private RadioButton mAnyMagRb, mTwoMagRb, mFourMagRb;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private TextView mNoEarthquakesFounded;

    /**
     * Minimum magnitude of the latest request; onWSResponse reads it to word the empty-list
     * message, so it is set before each getEarthquake call.
     */
    int magMin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_earthquake, container, false);
        // Hides the fake action bar background and the search button for this screen.
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.GONE);
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle("");
        FragmentsManager.getInstance().getMainActivity().updateSearchButtonVisibility(false);

        setHasOptionsMenu(true);

        mMainActivity = (MainActivity) getActivity();

        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(getString(R.string.menu_earthquake_title));

        mNoEarthquakesFounded = rootView.findViewById(R.id.eart_no_earthquakes_founded);

        mAnyMagRb = rootView.findViewById(R.id.eart_any_magnitudo);
        mTwoMagRb = rootView.findViewById(R.id.eart_two_magnitudo);
        mFourMagRb = rootView.findViewById(R.id.eart_four_magnitudo);

        mRecyclerView = rootView.findViewById(R.id.eart_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        mRecyclerView.setHasFixedSize(true);

        mProgressBar = rootView.findViewById(R.id.eart_progress);

        mAnyMagRb.setOnClickListener(this);
        mTwoMagRb.setOnClickListener(this);
        mFourMagRb.setOnClickListener(this);

        magMin = 0;
        mProgressBar.setVisibility(View.VISIBLE);
        WSManager wsManager = new WSManager(getActivity(), this);
        wsManager.getEarthquake(magMin);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_earthquake, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_info) {
            Fragment fragment = new EarthquakeInfoFragment();
            FragmentsManager.getInstance().setContentFragment(fragment);
        }
        // Returns true for every item, marking any menu click as handled here.
        return true;
    }

    private String timestampToStringDate(long timestamp) {
        return timestampToStringDate(timestamp, "dd/MM/yyyy HH:mm");
    }

    /**
     * Input is in seconds and multiplied by 1000 for Timestamp: 60 becomes 60000 ms, one minute
     * after the epoch, formatted in the default locale and time zone.
     */
    private String timestampToStringDate(long timestamp, String stringFormat) {
        java.sql.Timestamp stamp = new java.sql.Timestamp(timestamp * 1000);
        DateFormat df = new SimpleDateFormat(stringFormat);
        return df.format(stamp);
    }

    private String currentDateString() {
        // Divides current milliseconds by 1000 to match the helper's seconds input.
        return timestampToStringDate(System.currentTimeMillis() / 1000);
    }

    // --- LOAD ADAPTER
    private void setAdapter(ArrayList<MeteoEarthquake.Terremoto> meteoEarthquake) {
        // The first response creates the adapter; later ones hand the new list to setTerremoti and
        // keep the same adapter.
        if (mRecyclerView.getAdapter() == null) {
            ListEarthquakeAdapter listEarthquakeAdapter;
            listEarthquakeAdapter = new ListEarthquakeAdapter((MainActivity) getActivity(), meteoEarthquake);
            mRecyclerView.setAdapter(listEarthquakeAdapter);
        } else {
            ((ListEarthquakeAdapter) mRecyclerView.getAdapter()).setTerremoti(meteoEarthquake);
        }
    }

    // ---- CLICK LISTENER FOR THE RADIO BUTTON
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The list is hidden until the response arrives, so results for the old threshold aren't
        // shown under the new selection.
        mProgressBar.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        WSManager wsManager;
        switch (id) {
            case R.id.eart_any_magnitudo:
                magMin = 0;
                wsManager = new WSManager(getActivity(), this);
                wsManager.getEarthquake(magMin);
                break;
            case R.id.eart_two_magnitudo:
                magMin = 2;
                wsManager = new WSManager(getActivity(), this);
                wsManager.getEarthquake(magMin);
                break;
            case R.id.eart_four_magnitudo:
                magMin = 4;
                wsManager = new WSManager(getActivity(), this);
                wsManager.getEarthquake(magMin);
                break;
            default:
                break;
        }
    }



    // --- UPDATE LIST VIEW WITH THE CORRECT LIST' SIZE
    @Override
    public void onWSResponse(Object data) {
        // The response can arrive after the fragment is detached, in which case the views are left
        // untouched.
        if (getActivity() == null)
            return;
        MeteoEarthquake meteoEarthquake = (MeteoEarthquake) data;

        mProgressBar.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);

        int size = meteoEarthquake.getTerremoti().size();
        // Example: with magMin 2 and an empty list, the list is hidden and the message shows
        // threshold 2 through eart_no_eartquake_greater_than.
        mRecyclerView.setVisibility((size > 0) ? View.VISIBLE : View.GONE);
        mNoEarthquakesFounded.setVisibility((size <= 0) ? View.VISIBLE : View.GONE);

        if (size == 0) {
            if (magMin == 0)
                mNoEarthquakesFounded.setText(getResources().getString(R.string.eart_no_eartquake));
            else if (magMin > 0)
                mNoEarthquakesFounded.setText(getResources().getString(R.string.eart_no_eartquake_greater_than, magMin));
        }

        // Called even for an empty list so the adapter drops the previous threshold's results.
        setAdapter(meteoEarthquake.getTerremoti());
    }

    @Override
    public void onWSError(Exception e) {
        // Only the spinner is hidden on failure; the list keeps whatever visibility the last click
        // or response set.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onWSConnectionError() {
        mProgressBar.setVisibility(View.GONE);
    }

}

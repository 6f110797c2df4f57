/*
 * Displays a swipeable pager of webcams taken from a Meteo object passed as the "webcams"
 * argument, opening on the index given by "selected_webcam_index". The action bar title and
 * subtitle follow the current page through changeTitle, which reads the "nome" and "descrizione"
 * entries of that webcam's map. The refresh action replaces the pager adapter, so every page
 * fragment is rebuilt. The pause and destroy callbacks forward to whichever adapter is current.
 */
package com.calterel.android.calterel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.WebcamsDetailPagerAdapter;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.Meteo;

import java.util.Map;

public class WebcamDetailPagerFragment extends Fragment {
    /**
     * Index of the webcam being shown. changeTitle reads it, so it must be updated before each
     * call.
     */
    private int selectedWebcamIndex;
    private Meteo webcamInfo;
    private ViewPager webcamsPager;

    private void changeTitle() {
        Map<String, String> webcamData = (Map) this.webcamInfo.getWebcams().get(this.selectedWebcamIndex);
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(webcamData.get("nome"));
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setSubtitle(webcamData.get("descrizione"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.webcam_list_actions, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The drawer indicator is turned off for this screen and turned back on in onDestroyView.
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(0);
        View view = inflater.inflate(R.layout.fragment_webcams_pager, container, false);
        this.webcamInfo = (Meteo) getArguments().getSerializable("webcams");
        this.selectedWebcamIndex = getArguments().getInt("selected_webcam_index");
        this.webcamsPager = (ViewPager) view.findViewById(R.id.webcams_pager);
        // getFragmentManager is the manager that holds this fragment, so the page fragments are
        // added to that same manager rather than as children of this fragment.
        this.webcamsPager.setAdapter(new WebcamsDetailPagerAdapter(getFragmentManager(), this.webcamInfo));
        this.webcamsPager.setCurrentItem(this.selectedWebcamIndex);
        // setCurrentItem runs before the page listener is attached, so the first title comes from
        // this explicit call.
        changeTitle();
        this.webcamsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                WebcamDetailPagerFragment.this.selectedWebcamIndex = position;
                WebcamDetailPagerFragment.this.changeTitle();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the cached page fragments from their manager when this fragment is destroyed.
        WebcamsDetailPagerAdapter adapter = (WebcamsDetailPagerAdapter) this.webcamsPager.getAdapter();
        adapter.clearFragments();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setSubtitle("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            // A new adapter starts with an empty cache, so every webcam page is created again; the
            // saved index brings back the page the user was on.
            this.webcamsPager.setAdapter(new WebcamsDetailPagerAdapter(getFragmentManager(), this.webcamInfo));
            this.webcamsPager.setCurrentItem(this.selectedWebcamIndex);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        WebcamsDetailPagerAdapter adapter = (WebcamsDetailPagerAdapter) this.webcamsPager.getAdapter();
        // The page fragments are paused together with this fragment.
        adapter.pauseFragments();
    }
}

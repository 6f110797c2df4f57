/*
 * Shows a list of weather videos fetched from a web service and opens a video player activity for
 * the tapped entry. onStart starts a WSManager request only while videos is still null;
 * onWSResponse stores the list and calls updateLayout, which hides the spinner and binds a
 * VideoAdapter. When the fragment starts again with data already held, onStart rebinds the list
 * without a new request. The two error callbacks hide the spinner and show either a toast or the
 * activity's connection error. Each callback returns early when the fragment has no activity.
 */
package com.calterel.android.calterel.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.VideoPlayerActivity;
import com.calterel.android.calterel.adapter.VideoAdapter;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.MeteoVideo;
import com.calterel.android.calterel.utils.AnalyticsUtils;

import java.util.ArrayList;

public class VideoListFragment extends Fragment implements WSManager.WSManagerListener, AdapterView.OnItemClickListener {


    /**
     * Null means not yet loaded; onStart uses that to choose between fetching and rebinding. The
     * list lasts as long as this fragment instance.
     */
    private ArrayList<MeteoVideo> videos = null;

    private ProgressBar progressView;
    private ListView videoList;

    public VideoListFragment() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.search_only_actions, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AnalyticsUtils.getInstance().sendScreenView(getActivity(), "video.home");

        setHasOptionsMenu(true);

        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(getString(R.string.video_title));

        View v = inflater.inflate(R.layout.fragment_video, container, false);

        // Visible until a response or an error hides it.
        progressView = v.findViewById(R.id.progress_view);

        videoList = v.findViewById(R.id.video_list);




        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The screen name carries the tapped position: the third row sends "video.giorno-2".
        AnalyticsUtils.getInstance().sendScreenView(getActivity(), "video.giorno-" + position);

        // The adapter is built from this same list, so position indexes it directly.
        MeteoVideo video = videos.get(position);

        ((MainActivity)getActivity()).setSkipLoadInterstitial(true);

        Intent videoPlayerActivity = new Intent(getActivity(), VideoPlayerActivity.class);

        // The player activity has to read these extras under the same three keys.
        videoPlayerActivity.putExtra("video_url", video.getUrl());
        videoPlayerActivity.putExtra("video_id", video.getId());
        videoPlayerActivity.putExtra("video_date", video.getDate());

        startActivity(videoPlayerActivity);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_search) {

            ((MainActivity)getActivity()).toggleSearchViewWidget();
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Example: on first display videos is null, so a request starts; after returning from the
        // player the list is kept and only rebound.
        if (videos == null) {

            (new WSManager(getActivity(), this)).getVideos();

        } else {

            updateLayout();
        }
    }

    @Override
    public void onWSResponse(Object object) {

        // Only the ArrayList type is checked at runtime; the element type is erased, so a wrong
        // element would fail later at videos.get in onItemClick.
        videos = (ArrayList<MeteoVideo>) object;

        updateLayout();
    }

    @Override
    public void onWSError(Exception e) {

        // The response can arrive after the fragment has detached; getString would throw without
        // an activity.
        if (getActivity() == null) return;

        progressView.setVisibility(View.GONE);
        Toast.makeText(getActivity(), getString(R.string.xmldataparse_error), Toast.LENGTH_LONG).show();
    }

    private void updateLayout() {

        // Same guard as the error callbacks, since onWSResponse also calls this.
        if (getActivity() == null) return;

        progressView.setVisibility(View.GONE);

        VideoAdapter adapter = new VideoAdapter(getActivity(), videos);
        videoList.setAdapter(adapter);
        // The click listener is set only once data are bound, so onItemClick never runs with
        // videos null.
        videoList.setOnItemClickListener(this);
    }

    @Override
    public void onWSConnectionError() {

        if (getActivity() == null) return;

        // Spinner is hidden before the activity shows its own error.
        progressView.setVisibility(View.GONE);
        ((MainActivity)getActivity()).showConnectionError();
    }
}

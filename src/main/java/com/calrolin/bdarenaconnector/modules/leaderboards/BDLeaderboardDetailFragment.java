/*
 * Shows the scores of one leaderboard, chosen by the "id" argument, as a pull-to-refresh list with
 * a "load more" footer. Requests go through BDArenaConnector's leaderboards connector. Their
 * results arrive asynchronously on the inner Observer, which is registered in onActivityCreated
 * and unregistered in onDestroyView. Each request asks for LIMIT + 1 scores but keeps at most
 * LIMIT, so receiving the extra score means another page exists and the footer stays visible. The
 * flags isRefreshing, isRequestingMore and isLoadingData keep refreshes and paging from
 * overlapping, and the rows and paging state are saved so a re-created fragment can skip
 * refetching.
 */
package com.calrolin.bdarenaconnector.modules.leaderboards;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.BDArenaUISettings;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.data.BDArenaScoreData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.modules.BDArenaConsoleActivity;
import com.calrolin.bdarenaconnector.ui.BDRefreshableListView;

import java.util.ArrayList;
import java.util.List;

public class BDLeaderboardDetailFragment extends Fragment implements BDRefreshableListView.OnRefreshListener, View.OnClickListener {
    /**
     * Page size. Requests ask for one more score than this only to find out whether another page
     * exists.
     */
    private static final int LIMIT = 25;

    private BDRefreshableListView listView;
    private BDLeaderboardAdapter adapter;
    private ProgressBar listLoader;
    private TextView leaderboardTitle;
    /**
     * True once a response held fewer than LIMIT + 1 scores; while true the footer is hidden.
     */
    public boolean allScoresLoaded;
    private boolean isRefreshing;
    private boolean isRequestingMore;
    private RelativeLayout mFooterContainer;
    private TextView mFooterTW;
    private ProgressBar mFooterPB;
    /**
     * Set while any fetch is outstanding, and cleared by the observer on success or failure for
     * this leaderboard.
     */
    private boolean isLoadingData;
    private ArrayList<BDLeaderboardDetailItem> leaderboardItems;
    /**
     * Records whether a response for this id has arrived; onViewStateRestored uses it to decide
     * whether the first page must still be fetched.
     */
    private boolean leaderboardsForIdAlreadyRetrieved;

    private Handler handler;
    private Observer observer;

    private void getMoreScore() {
        // The offset equals the number of rows already shown. For example, after one full page of
        // 25 rows the next request starts at 25 and asks for 26 scores.
        int offset = leaderboardItems.size();

        isLoadingData = true;

        BDArenaConnector.getInstance().getLeaderboardsConnector().getScoreForLeaderboardWithId(getArguments().getInt("id"), offset, LIMIT + 1);
    }

    /**
     * Created lazily so that the same instance is registered and later unregistered.
     */
    private Observer getObserver() {
        if (observer == null) {
            observer = new Observer();
        }

        return observer;
    }

    public static BDLeaderboardDetailFragment newInstance(int id, String title) {
        BDLeaderboardDetailFragment fragment = new BDLeaderboardDetailFragment();

        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("title", title);
        fragment.setArguments(args);

        return fragment;
    }

    private void prepareToRequestMore() {
        // Ignored while a refresh, a page request or any other load is running, so repeated footer
        // taps cannot start overlapping requests.
        if (!isRequestingMore && !isRefreshing && !isLoadingData) {
            isRequestingMore = true;

            // Posted to the handler created in onActivityCreated. The footer text is swapped for
            // its spinner before the fetch starts.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mFooterTW.setVisibility(View.INVISIBLE);
                    mFooterPB.setVisibility(View.VISIBLE);

                    getMoreScore();
                }
            });
        }
    }

    public CharSequence getLeaderboardTitle() {
        return leaderboardTitle.getText();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreateView has already run at this point, so the title view exists.
        leaderboardTitle.setText(getArguments().getString("title"));

        observer = getObserver();
        // Registered here, before onViewStateRestored starts the first fetch, so the reply to that
        // fetch is not missed.
        BDArenaConnector.getInstance().registerEventsObserver(observer);

        listView.setOnRefreshListener(this);

        handler = new Handler();
    }

    @Override
    public void onClick(View v) {
        prepareToRequestMore();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout layout = (RelativeLayout) inflater.inflate(getResources().getIdentifier("bdarenaconnector_leaderboard_layout", "layout", getActivity().getPackageName()), container, false);
        leaderboardItems = new ArrayList<>();
        // The adapter shares leaderboardItems, so changing that list and then notifying updates
        // the rows. The host activity must be a BDArenaConsoleActivity to supply the image
        // fetcher.
        adapter = new BDLeaderboardAdapter(getActivity(), ((BDArenaConsoleActivity) getActivity()).mImageFetcher, leaderboardItems);

        mFooterContainer = (RelativeLayout) inflater.inflate(getResources().getIdentifier("bdarenaconnector_leaderboard_footer_layout", "layout", getActivity().getPackageName()), null);
        // The footer starts hidden and is shown only after a response reports that more scores
        // remain.
        mFooterContainer.setVisibility(View.GONE);
        mFooterTW = (TextView) mFooterContainer.findViewById(getResources().getIdentifier("footerTextView", "id", getActivity().getPackageName()));
        mFooterTW.setTypeface(BDArenaUISettings.getBoldTypeface());
        int textColor = BDArenaUISettings.getUITextColor() != -1 ? BDArenaUISettings.getUITextColor() : getResources().getColor(BDArenaUISettings.getTextColorResource());
        mFooterTW.setTextColor(textColor);
        mFooterTW.setOnClickListener(this);

        mFooterPB = (ProgressBar) mFooterContainer.findViewById(getResources().getIdentifier("progressBar", "id", getActivity().getPackageName()));

        listView = (BDRefreshableListView) layout.findViewById(getResources().getIdentifier("list", "id", getActivity().getPackageName()));
        // The footer is added before setAdapter, which older ListView versions require.
        listView.addFooterView(mFooterContainer, null, true);
        listView.setFooterDividersEnabled(false);
        listView.setAdapter(adapter);

        leaderboardTitle = (TextView) layout.findViewById(getResources().getIdentifier("leaderboardTitle", "id", getActivity().getPackageName()));
        leaderboardTitle.setTypeface(BDArenaUISettings.getBoldTypeface());
        int textColor1 = BDArenaUISettings.getUITextColor() != -1 ? BDArenaUISettings.getUITextColor() : getResources().getColor(BDArenaUISettings.getTextColorResource());
        leaderboardTitle.setTextColor(textColor1);

        listLoader = (ProgressBar) layout.findViewById(getResources().getIdentifier("progressBar", "id", getActivity().getPackageName()));

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        BDArenaConnector.getInstance().unregisterEventsObserver(observer);
    }

    @Override
    public void onRefresh(BDRefreshableListView listView) {
        // A pull is ignored while another load is running.
        if (!isRefreshing && !isLoadingData) {
            isRefreshing = true;
            isLoadingData = true;

            // An id of -1 sends no request.
            if (getArguments().getInt("id") != -1) {
                // A refresh restarts at offset 0. Because isRequestingMore is false, the observer
                // clears the old rows before adding the new ones.
                BDArenaConnector.getInstance().getLeaderboardsConnector().getScoreForLeaderboardWithId(getArguments().getInt("id"), 0, LIMIT + 1);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so a re-created fragment can show the same rows and footer state without another
        // request.
        outState.putBoolean("leaderboardsForIdAlreadyRetrieved", leaderboardsForIdAlreadyRetrieved);
        outState.putBoolean("allScoresLoaded", allScoresLoaded);
        outState.putParcelableArrayList("data", leaderboardItems);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // Any restored state hides the initial loader at once, whether or not rows were saved.
            listLoader.setVisibility(View.GONE);
            leaderboardsForIdAlreadyRetrieved = savedInstanceState.getBoolean("leaderboardsForIdAlreadyRetrieved");
            ArrayList<BDLeaderboardDetailItem> data = savedInstanceState.getParcelableArrayList("data");
            if (data != null) {
                leaderboardItems.clear();
                leaderboardItems.addAll(data);
                adapter.notifyDataSetChanged();
                // The paging flag and footer are restored only if a response had arrived;
                // otherwise the fetch below runs.
                if (leaderboardsForIdAlreadyRetrieved) {
                    allScoresLoaded = savedInstanceState.getBoolean("allScoresLoaded");
                    mFooterContainer.setVisibility(allScoresLoaded ? View.GONE : View.VISIBLE);
                }
            } else {
                leaderboardsForIdAlreadyRetrieved = false;
            }
        } else {
            leaderboardsForIdAlreadyRetrieved = false;
        }

        // Fetches the first page unless restored rows already cover it or the id is -1.
        if (!leaderboardsForIdAlreadyRetrieved && getArguments().getInt("id") != -1) {
            BDArenaConnector.getInstance().getLeaderboardsConnector().getScoreForLeaderboardWithId(getArguments().getInt("id"), 0, LIMIT + 1);
        }
    }

    private class Observer extends BDArenaConnectorAdapter {
        @Override
        public void arenaLeaderboardsGetScoreForLeaderboardWithIdSuccessfullyCompletedWithArray(int leaderboardId, List<BDArenaScoreData> scores) {
            // Replies can carry a different leaderboard id; those change nothing here except
            // hiding the loader below.
            if (leaderboardId == getArguments().getInt("id")) {
                // A refresh or the initial load replaces the rows, while a "load more" reply
                // appends to them.
                if (!isRequestingMore) {
                    leaderboardItems.clear();
                }

                // Keeps at most LIMIT rows; a 26th score only signals that more exist.
                for (int i = 0; i < scores.size() && i < LIMIT; i ++) {
                    BDLeaderboardDetailItem detailScoreItem = new BDLeaderboardDetailItem();

                    String name = scores.get(i).getPlayerData().getNickname();
                    int score = scores.get(i).getScore();
                    String url = scores.get(i).getPlayerData().getAvatarImageThumb();

                    detailScoreItem.setName(name);
                    detailScoreItem.setPoints(score);
                    detailScoreItem.setUrl(url);

                    leaderboardItems.add(detailScoreItem);
                }

                // For example, 26 scores returned means another page exists, while 10 means this
                // was the last page.
                if (scores.size() < LIMIT + 1) {
                    allScoresLoaded = true;
                } else {
                    allScoresLoaded = false;
                }

                adapter.notifyDataSetChanged();
                leaderboardsForIdAlreadyRetrieved = true;
                if (isRefreshing) {
                    listView.completeRefreshing();
                    isRefreshing = false;
                }

                if (allScoresLoaded) {
                    mFooterContainer.setVisibility(View.GONE);
                } else {
                    mFooterContainer.setVisibility(View.VISIBLE);
                }

                if (isRequestingMore) {
                    mFooterTW.setVisibility(View.VISIBLE);
                    mFooterPB.setVisibility(View.INVISIBLE);

                    isRequestingMore = false;
                }

                isLoadingData = false;
            }

            // This runs for every reply, whatever its leaderboard id.
            listLoader.setVisibility(View.GONE);
        }

        @Override
        public void arenaLeaderboardsGetScoreForLeaderboardWithIdDidFailWithError(int leaderboardId, BDArenaError arenaError) {
            if (leaderboardId == getArguments().getInt("id")) {
            // A failure marks the board as not retrieved, so a re-created fragment fetches it
            // again.
            leaderboardsForIdAlreadyRetrieved = false;
            if (isRefreshing) {
                listView.completeRefreshing();
                isRefreshing = false;
                isLoadingData = false;
            }
            // A failed "load more" ends like a successful one, so the footer can ask again.
            if (isRequestingMore) {
                mFooterTW.setVisibility(View.VISIBLE);
                mFooterPB.setVisibility(View.INVISIBLE);
                isRequestingMore = false;
            }
            isLoadingData = false;
            }
            listLoader.setVisibility(View.GONE);
        }
    }
}

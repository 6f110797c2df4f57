/*
 * Lists the ski localities of one region passed in as a fragment argument and filters them by the
 * name typed in the search field. The region is serialized into the arguments by newInstance and
 * read back in onCreateView. That read must come before setToolbar, because the title and the
 * highlighted-lift list both use the region. Each resume fetches the region's reports through
 * RetrofitManager and builds a new adapter. Tapping a locality with a meteo id opens its resort
 * detail screen.
 */
package com.calterel.android.calterel.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.SkiinfoLocalityAdapter;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.manager.retrofit.ApiCallback;
import com.calterel.android.calterel.manager.retrofit.RetrofitManager;
import com.calterel.android.calterel.model.snow.Skiinfo;
import com.calterel.android.calterel.model.snow.SkiinfoRegion;
import com.calterel.android.calterel.utils.DoneOnEditTextActionListener;
import com.calterel.android.calterel.views.HighlightedLiftListsView;

import java.util.ArrayList;

public class SnowLocalityFragment extends Fragment {

    private static String REGION_ARGS_KEY = "region";
    private RecyclerView recyclerView;
    private TextView sourceLabel;
    private EditText localitySearchName;
    private ViewGroup progressBar;
    private SkiinfoLocalityAdapter adapter;
    private SkiinfoRegion skiinfoRegion;
    private HighlightedLiftListsView highlightedLiftListView;
    private ViewGroup adViewContainer;

    /**
     * The region goes into the arguments bundle rather than a field, so Android can restore it
     * when it recreates the fragment.
     */
    public static SnowLocalityFragment newInstance(SkiinfoRegion region) {
        SnowLocalityFragment snowLocalityFragment = new SnowLocalityFragment();
        Bundle args = new Bundle();
        args.putSerializable(REGION_ARGS_KEY, region);
        snowLocalityFragment.setArguments(args);
        return snowLocalityFragment;
    }

    /**
     * A new adapter replaces the old one on each successful fetch. The search watcher reaches
     * whichever adapter the field currently holds.
     */
    private void setAdapter(ArrayList<Skiinfo> skiinfos) {
        SnowLocalityFragment mContext = this;
        adapter = new SkiinfoLocalityAdapter(skiinfos, locality -> {
            // A meteo id of -1 marks a locality with no detail screen, so its taps do nothing. Any
            // other number becomes the id for SnowResortDetailFragment.
            int meteoID = Integer.parseInt(locality.getMeteoId());

            if (meteoID != -1) {
                FragmentsManager.getInstance().setContentFragment(SnowResortDetailFragment.create(locality.getSkiinfoMap().getName(), meteoID, true));

                // The keyboard is hidden through the focused view's window token after navigating.
                // With no focused view there is nothing to hide, so the call is skipped.
                InputMethodManager imm = (InputMethodManager) mContext.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mContext.getActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(mContext.getActivity().getCurrentFocus().getWindowToken(), 0);
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Unlike the region screen, this one turns off the drawer indicator and shows a back icon. The
     * title is the region's name.
     */
    private void setToolbar() {
        setHasOptionsMenu(false);
        FragmentsManager.getInstance().getMainActivity().updateSearchButtonVisibility(false);
        FragmentsManager.getInstance().getMainActivity().getToolbar().setTitle(skiinfoRegion.getRegionName());
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
        FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.back_icon);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The event is sent only on a fresh creation, not when a saved state is restored.
        if (savedInstanceState == null) {
            PushManager.sendEvent(requireContext(), "snow_list");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_snow_locality, container, false);
        if (getArguments() != null) {
            skiinfoRegion = (SkiinfoRegion) getArguments().getSerializable(REGION_ARGS_KEY);
        }
        setToolbar();

        sourceLabel = view.findViewById(R.id.skiinfoSource);
        sourceLabel.setVisibility(View.GONE);

        localitySearchName = view.findViewById(R.id.localitySearchName);
        localitySearchName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter stays null until the first successful fetch, so typing before data
                // arrives does not filter anything yet. The success callback applies that text
                // later.
                if (adapter != null) {
                    adapter.filterLocalityByName(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        localitySearchName.setOnEditorActionListener(new DoneOnEditTextActionListener());

        highlightedLiftListView = view.findViewById(R.id.highlightedLiftsListView);
        highlightedLiftListView.setFragmentManager(getChildFragmentManager(), skiinfoRegion.getId());

        progressBar = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adViewContainer = view.findViewById(R.id.adViewContainer);
        // The shared ad view is moved here from wherever it was last attached, such as the region
        // screen. It is added only when the container is empty.
        if (FragmentsManager.getInstance().getRectAdView() != null) {
            ViewParent parent = FragmentsManager.getInstance().getRectAdView().getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(FragmentsManager.getInstance().getRectAdView());
            }
            if (adViewContainer.getChildCount() == 0) {
                adViewContainer.addView(FragmentsManager.getInstance().getRectAdView());
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setToolbar();

        // Without a region there is no id to fetch with, so the request is skipped. The toolbar
        // has still been set by then.
        if (skiinfoRegion == null) {
            return;
        }

        // A fresh request is made on every resume, so returning from a resort detail reloads the
        // reports.
        RetrofitManager retrofitManager = new RetrofitManager();
        retrofitManager.getBatchReportSkiinfo(skiinfoRegion.getId(), new ApiCallback<ArrayList<Skiinfo>>() {
            @Override
            public void success(ArrayList<Skiinfo> object) {
                setAdapter(object);
                // The new adapter starts unfiltered, so any text already in the field is applied
                // again. Example: if "Val" was typed while loading, the list received here is
                // filtered to "Val" right away.
                if (localitySearchName != null && localitySearchName.getText().length() > 0) {
                    adapter.filterLocalityByName(localitySearchName.getText().toString());
                }
            }

            @Override
            public void failure(String error) {
                // The context is null once the fragment has detached, and the toast is then
                // skipped.
                if (getContext() != null) {
                    Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onComplete() {
                // Nothing in this fragment makes the progress overlay visible again, so later
                // refreshes run without it.
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}

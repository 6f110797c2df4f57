/*
 * Shows the snow section's start screen: a four-column grid of ski regions, a search field, a
 * highlighted lift list and a shared rectangular ad. Android creates the view, and the toolbar is
 * set there and again on every resume because other screens change the same activity toolbar. The
 * region list is read again from SkiinfoManager on each resume. A region tap with no localities
 * shows a toast; any other region opens SnowLocalityFragment through FragmentsManager.
 */
package com.calterel.android.calterel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.SkiinfoRegionAdapter;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.manager.SkiinfoManager;
import com.calterel.android.calterel.model.snow.SkiinfoRegion;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.DoneOnEditTextActionListener;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.views.HighlightedLiftListsView;

import java.util.ArrayList;

public class SnowFragment extends Fragment implements SkiinfoRegionAdapter.SkiinfoRegionListener {
    private static final String TAG = "SnowFragment";
    private RecyclerView recyclerView;
    private TextView sourceLabel;
    private EditText searchLocalityEditText;
    private HighlightedLiftListsView highlightedLiftListsView;
    private ViewGroup adViewContainer;

    private void setAdapter() {
        ArrayList<SkiinfoRegion> skiinfolist = SkiinfoManager.getSkiinfoRegions();
        SkiinfoRegionAdapter skiinfoRegionAdapter = new SkiinfoRegionAdapter(skiinfolist, this);
        recyclerView.setAdapter(skiinfoRegionAdapter);
    }

    /**
     * Sets up the shared main-activity toolbar for this screen: no search button, the snow title
     * and the drawer toggle. Phones also get the grey menu icon, while tablets keep their current
     * navigation icon.
     */
    private void setToolbar() {
        setHasOptionsMenu(false);
        FragmentsManager.getInstance().getMainActivity().updateSearchButtonVisibility(false);
        FragmentsManager.getInstance().getMainActivity().getToolbar().setTitle(getContext().getString(R.string.menu_snow));
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);
        ThemeUtils.setHeaderBackgroundColor(getActivity());
        boolean mIsTablet = getContext().getResources().getBoolean(R.bool.isTablet);
        if (!mIsTablet) {
            FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.header_menu_icon_grey);

        }
        FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
    }

    /**
     * The event is sent only on a fresh creation, since savedInstanceState is null then. A
     * recreation after a configuration change does not send it again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            PushManager.sendEvent(requireContext(), "snow_home");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_snow, container, false);
        setToolbar();

        sourceLabel = view.findViewById(R.id.skiinfoSource);
        sourceLabel.setVisibility(View.GONE);

        recyclerView = view.findViewById(R.id.regionsRecyclerView);
        // The grid uses four columns. The divider only draws lines between rows, because the
        // decoration is vertical.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        ViewCompat.setNestedScrollingEnabled(recyclerView, false);

        highlightedLiftListsView = view.findViewById(R.id.highlightedLiftsListView);
        highlightedLiftListsView.setFragmentManager(getChildFragmentManager());

        SnowFragment mContext = this;
        searchLocalityEditText = view.findViewById(R.id.localitySearchName);
        // The field does not take typing here: a tap asks the hosting activity to toggle its snow
        // search widget.
        searchLocalityEditText.setOnClickListener(v -> ((MainActivity) mContext.getActivity()).toggleSearchSnowViewWidget());
        searchLocalityEditText.setOnEditorActionListener(new DoneOnEditTextActionListener());

        adViewContainer = view.findViewById(R.id.adViewContainer);
        // The ad view is one instance held by FragmentsManager and shared between screens. A View
        // can have only one parent, so it is detached from its previous container first. Adding it
        // while it still has a parent would throw.
        if (FragmentsManager.getInstance().getRectAdView() != null) {
            ViewParent parent = FragmentsManager.getInstance().getRectAdView().getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(FragmentsManager.getInstance().getRectAdView());
            }
            // A non-empty container is left as it is, so the ad is never added twice.
            if (adViewContainer.getChildCount() == 0) {
                adViewContainer.addView(FragmentsManager.getInstance().getRectAdView());
            }
        }

        return view;
    }

    /**
     * The toolbar and adapter are rebuilt here and not only at creation. Coming back from a
     * locality screen restores this screen's title and icons, and the grid shows the regions
     * SkiinfoManager holds now.
     */
    @Override
    public void onResume() {
        super.onResume();
        setToolbar();
        AnalyticsUtils.getInstance().sendSnowSectionScreen(getActivity());
        setAdapter();
    }

    @Override
    public void regionClick(SkiinfoRegion region) {
        // Example: if getListFromRegion returns an empty list for the tapped region's id,
        // regionSize is 0. The user then sees the no-locality toast and stays on this screen.
        int regionSize = SkiinfoManager.getListFromRegion(region.getId()).size();
        if (regionSize == 0) {
            Toast.makeText(getContext(), getString(R.string.skiinfo_no_locality_message), Toast.LENGTH_SHORT).show();
            return;
        }

        SnowLocalityFragment snowLocalityFragment = SnowLocalityFragment.newInstance(region);
        FragmentsManager.getInstance().setContentFragment(snowLocalityFragment);
    }
}

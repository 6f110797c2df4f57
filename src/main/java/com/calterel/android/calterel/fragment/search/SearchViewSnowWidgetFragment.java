/*
 * Runs a live search over snow localities in a panel that MainActivity opens and closes. Each
 * change to the text asks SkiinfoManager for matches and pushes them into a RecyclerView. The
 * adapter is created on the first result and reused afterwards. Tapping a result opens
 * SnowResortDetailFragment in the main content and closes the panel. The soft keyboard is forced
 * open when the view is built and is hidden again on a pick or when the fragment is destroyed.
 */
package com.calterel.android.calterel.fragment.search;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.SearchSnowLocalityAdapter;
import com.calterel.android.calterel.fragment.SnowResortDetailFragment;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.SkiinfoManager;
import com.calterel.android.calterel.model.snow.Skiinfo;

import java.util.ArrayList;

public class SearchViewSnowWidgetFragment extends Fragment implements  SearchSnowLocalityAdapter.SearchSnowLocalityListener{

    /**
     * Stays null until the first text change, so the list shows nothing before the user types.
     */
    private SearchSnowLocalityAdapter adapter;
    private EditText localitySearchEditText;
    private RecyclerView searchList;
    private ImageView backImageView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_view_simple, container, false);

        backImageView = view.findViewById(R.id.search_widget_back);
        // The back button closes the panel through MainActivity, so this fragment must be hosted
        // by MainActivity.
        backImageView.setOnClickListener((v) -> ((MainActivity) getActivity()).toggleSearchSnowViewWidget());

        localitySearchEditText = view.findViewById(R.id.search_field);
        searchList = view.findViewById(R.id.search_list);
        searchList.setLayoutManager(new LinearLayoutManager(getContext()));

        // The field takes focus before the keyboard is forced open so that typed text lands in it.
        localitySearchEditText.requestFocus();
        localitySearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, including deletions that empty the field; the empty query
                // is passed to SkiinfoManager like any other.
                setLocalityList(SkiinfoManager.getListFromLocalityName(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which is why onDestroy
        // and onLocalityClick hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        return view;
    }

    @Override
    public void onDestroy() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to hide the keyboard with, so this step is
        // skipped.
        if (getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        super.onDestroy();
    }

    @Override
    public void onLocalityClick(Skiinfo data) {
        // The meteo id is parsed from a string and throws NumberFormatException if it is not
        // numeric.
        SnowResortDetailFragment fragment = SnowResortDetailFragment.create(data.getSkiinfoMap().getName(), Integer.parseInt(data.getMeteoId()), true);
        FragmentsManager.getInstance().setContentFragment(fragment);
        ((MainActivity) getActivity()).toggleSearchSnowViewWidget();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the field's token rather than the current focus, since the field is known to hold
        // the window token here.
        imm.hideSoftInputFromWindow(localitySearchEditText.getWindowToken(), 0);
    }

    public void setLocalityList(ArrayList<Skiinfo> data) {

        // The first call attaches a new adapter; later calls swap the data in the same adapter
        // instead of replacing it.
        if(adapter == null) {
            adapter = new SearchSnowLocalityAdapter(data, this);
            searchList.setAdapter(adapter);
        } else {
            adapter.setList(data);
        }
    }
}

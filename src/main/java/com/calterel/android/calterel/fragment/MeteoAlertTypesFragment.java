/*
 * Shows a list of strings through MeteoAlertTypesListAdapter and reports the tapped string
 * together with the caller's listId, so one listener can serve several pickers and tell them
 * apart. The list and the id travel in the Bundle, but the listener is a plain field set only by
 * newInstance.
 */
package com.calterel.android.calterel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.MeteoAlertTypesListAdapter;
import com.calterel.android.calterel.manager.FragmentsManager;

import java.util.ArrayList;

/**
 * Picks one entry of a list of alert types (or type settings); the choice goes to the listener with
 * the list's id, then the previous screen comes back.
 */
public class MeteoAlertTypesFragment extends Fragment {

    public interface TypeSelectedListener {
        void onTypeSelected(String type, int id);
    }

    private ArrayList<String> typesList;
    /**
     * The listener is not part of the arguments, so a fragment recreated by the system has it
     * null. The click handler then goes back without reporting a choice.
     */
    private TypeSelectedListener listener;
    private int listId;

    public MeteoAlertTypesFragment() {
        super();
    }

    @SuppressWarnings("unchecked")
    public static MeteoAlertTypesFragment newInstance(ArrayList<String> typesList, TypeSelectedListener listener, int listId) {
        MeteoAlertTypesFragment fragment = new MeteoAlertTypesFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("types_list", typesList);
        args.putInt("list_id", listId);
        fragment.setArguments(args);
        // Set directly on the instance, so only fragments created through newInstance have a
        // listener.
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.g_fragment_list, container, false);
        typesList = getArguments().getStringArrayList("types_list");
        listId = getArguments().getInt("list_id");
        ListView listView = view.findViewById(R.id.g_list);
        listView.setAdapter(new MeteoAlertTypesListAdapter(getActivity(), typesList));
        // position indexes typesList directly. This holds because the adapter was built from the
        // same list.
        listView.setOnItemClickListener((parent, v, position, id) -> {
            if (listener != null) {
                listener.onTypeSelected(typesList.get(position), listId);
            }
            // Goes back whether or not a listener was set, and only after the listener has been
            // called.
            FragmentsManager.getInstance().goBack();
        });
        return view;
    }
}

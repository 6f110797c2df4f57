/*
 * Builds the list of chat rooms: an optional room for the current location first, then five fixed
 * regional rooms. The rooms are shown through a SimpleAdapter bound to each map's "name" key.
 * Tapping a room starts a ChatFragment with the room's "id" and "name" as channel_id and
 * channel_name, the keys that ChatFragment reads in onCreate.
 */
package com.calterel.android.calterel.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.Meteo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChatListFragment extends Fragment implements ListView.OnItemClickListener {
    private ListView chatRoomList;
    /**
     * Each map holds "id" and "name". List order equals adapter position, so onItemClick can index
     * it directly.
     */
    private ArrayList<HashMap<String, String>> channelMapArray;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_only_actions, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        this.setHasOptionsMenu(true);
        FragmentsManager.getInstance().getMainActivity().getFakeAbBG().setVisibility(View.VISIBLE);
        FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(getString(R.string.action_chat));
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
        chatRoomList = (ListView) view.findViewById(R.id.chat_list);
        channelMapArray = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> mapLocation;
        // A location room is added only when meteo info exists and its "type" is "0" or "10". Its
        // "lid" becomes the room id and its "nome" the room name.
        if (FragmentsManager.getInstance().getCurrentMeteoInfo() != null) {
            Meteo currentMeteo = FragmentsManager.getInstance().getCurrentMeteoInfo();
            if (currentMeteo.getLocalita().get("type").equalsIgnoreCase("0") ||
                    currentMeteo.getLocalita().get("type").equalsIgnoreCase("10")) {
                mapLocation = new HashMap<String, String>();
                mapLocation.put("id", currentMeteo.getLocalita().get("lid"));
                mapLocation.put("name", currentMeteo.getLocalita().get("nome"));
                channelMapArray.add(mapLocation);
            }
        }

        // The regional rooms are always appended after the location room. With a location room
        // they sit at positions 1 to 5, without one at 0 to 4.
        mapLocation = new HashMap<String, String>();
        mapLocation.put("id", "nord-est");
        mapLocation.put("name", "Nord Est");
        channelMapArray.add(mapLocation);

        mapLocation = new HashMap<String, String>();
        mapLocation.put("id", "nord-ovest");
        mapLocation.put("name", "Nord Ovest");
        channelMapArray.add(mapLocation);

        mapLocation = new HashMap<String, String>();
        mapLocation.put("id", "centro");
        mapLocation.put("name", "Centro");
        channelMapArray.add(mapLocation);

        mapLocation = new HashMap<String, String>();
        mapLocation.put("id", "sud");
        mapLocation.put("name", "Sud");
        channelMapArray.add(mapLocation);

        mapLocation = new HashMap<String, String>();
        mapLocation.put("id", "isole");
        mapLocation.put("name", "Isole");
        channelMapArray.add(mapLocation);

        // Only the "name" value is shown, in item_title; the "id" is kept for onItemClick.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), channelMapArray,
                R.layout.simple_list_item, new String[]{"name"},
                new int[]{R.id.item_title});
        chatRoomList.setAdapter(adapter);
        chatRoomList.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        Map<String, String> mapLocation = channelMapArray.get(position);
        Bundle args = new Bundle();
        // These keys must match the ones ChatFragment.onCreate reads, or it falls back to the
        // "default" room and an empty name.
        args.putString("channel_id", mapLocation.get("id"));
        args.putString("channel_name", mapLocation.get("name"));
        Fragment fragment = new ChatFragment();
        fragment.setArguments(args);
        FragmentsManager.getInstance().setContentFragment(fragment, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item toggles the activity's search widget; the super call still runs for
        // every item.
        if (item.getItemId() == R.id.action_search) {
            ((MainActivity) getActivity()).toggleSearchViewWidget();
        }
        return super.onOptionsItemSelected(item);
    }
}

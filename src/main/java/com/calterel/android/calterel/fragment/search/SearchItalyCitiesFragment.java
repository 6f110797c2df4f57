/*
 * Shows the places inside one province and acts on the one the user taps. onCreateView reads the
 * arguments into fields, picks the list source from "type" (cities, seas or snow) and binds it to
 * the list. onItemClick reads the tapped row from that same list and routes it by the row's own
 * "type" string. "0" is a plain place and opens HomeFragment. "1", "3" or "4" opens
 * SeaSnowFragment. Before that, a target fragment, a widget SearchActivity or the favourites flag
 * can take over or add a step.
 */
package com.calterel.android.calterel.fragment.search;

import android.annotation.SuppressLint;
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
import com.calterel.android.calterel.fragment.HomeFragment;
import com.calterel.android.calterel.fragment.SeaSnowFragment;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.PushManager;
import com.calterel.android.calterel.model.DBUtils;
import com.calterel.android.calterel.utils.Dips;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.widget.SearchActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchItalyCitiesFragment extends Fragment implements AdapterView.OnItemClickListener {

  /**
   * Province row passed in as "state" by the previous step; "nome" becomes the title and "pid"
   * keys the database query.
   */
  private HashMap<String, String> currentState;
  /**
   * Rows shown in the list; onItemClick indexes this same list by position, so it must stay the
   * list given to the adapter.
   */
  private List<Map<String, String>> cities;
  private int type;
  private boolean addToFav = false;
  private boolean fromWidgetConfig = false;

  public SearchItalyCitiesFragment() {
    super();
  }

  @SuppressLint("NewApi")
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.search_actions, menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Without this call onCreateOptionsMenu is never invoked and the search action does not
    // appear.
    setHasOptionsMenu(true);
    if (FragmentsManager.getInstance() != null) {
      FragmentsManager.getInstance().setDrawerBack();
    }
    View view = inflater.inflate(R.layout.fragment_search_locations_menu, container, false);
    //noinspection unchecked
    currentState = (HashMap<String, String>) getArguments().getSerializable("state");
    type = getArguments().getInt("type", 0);
    addToFav = getArguments().getBoolean("add_to_fav", false);
    fromWidgetConfig = getArguments().getBoolean("from_widget_config", false);
    if (FragmentsManager.getInstance() != null) {
      // The arguments bundle is read without a null check, so this fragment must always be opened
      // with arguments.
      FragmentsManager.getInstance().getMainActivity().getSupportActionBar().setTitle(currentState.get("nome"));
    }
    // A type of 0 loads cities and 1 loads seas. Any other value loads snow. Seas and snow are
    // those of "nation" ("IT" unless the world search passes another).
    String nation = getArguments().getString("nation", "IT");
    if (type == 0) {
      cities = DBUtils.getCities(getActivity(), currentState.get("pid"));
    } else if (type == 1) {
      cities = DBUtils.getSeas(getActivity(), nation, currentState.get("pid"));
    } else {
      cities = DBUtils.getSnow(getActivity(), nation, currentState.get("pid"));
    }
    ListView menuList = (ListView) view.findViewById(R.id.menu_list);
    menuList.setDivider(ThemeUtils.getInsetListDividerDrawable(getContext()));
    menuList.setDividerHeight(Dips.asIntPixels(0.5f, getContext()));
    // SimpleAdapter puts "citta" in the title and treats the "restype" string as a drawable id
    // when it parses as an int, otherwise as an image URI.
    menuList.setAdapter(new SimpleAdapter(getActivity(), cities, R.layout.menu_search_detail_row, new String[]{"restype", "citta"}, new int[]{R.id.menu_item_icon, R.id.menu_item_title}));
    menuList.setOnItemClickListener(this);
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (FragmentsManager.getInstance() != null) {
      // Turns the drawer indicator back on as the view goes away, pairing with setDrawerBack in
      // onCreateView.
      FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The cast needs each row to be a HashMap; a row without "type" throws a NullPointerException
    // on the next line.
    HashMap<String, String> city = (HashMap<String, String>) cities.get(position);
    if (city.get("type").equalsIgnoreCase("0")) {
      Fragment newFragment;
      // Throws NumberFormatException if the row's "id" is not numeric.
      int locId = Integer.parseInt(city.get("id"));
      //Se il chiamante è un altro frammento, lasciare che sia quello ad impostare la nuova localita
      if (getTargetFragment() != null) {
        ((MeteoAlertSearchFragment.MeteoAlertLocationSetListener) getTargetFragment()).onLocationSet(city.get("citta"), locId, 0);
        // On this path nothing is added to favourites; the location is only handed to the caller,
        // always with type 0.
        FragmentsManager.getInstance().goBackUntilMeteoAlertDetail();
      } else {
        // Only the main app path below reaches FragmentsManager, so a widget configuration run
        // needs no FragmentsManager here.
        if (fromWidgetConfig) {
          //Se il chiamante e il widget, passare al widget il risultato della ricerca
          ((SearchActivity) getActivity()).setSelectedLocation(city.get("citta"), locId, 0);
        } else {
          // The isFavourites check stops a place from being stored twice when it is picked again;
          // the save and the event run only for a new favourite.
          if (addToFav && !DBUtils.isFavourites(getActivity(), locId, 0)) {
            DBUtils.putFavourites(locId, getActivity(), false, 0);
            MainActivity.saveFavourites();
            PushManager.sendEvent(getActivity(), "add_favorite");
          }
          newFragment = new HomeFragment();
          Bundle bundle = new Bundle();
          bundle.putInt("lid", locId);
          newFragment.setArguments(bundle);
          // HomeFragment gets only "lid"; a plain place carries no type.
          FragmentsManager.getInstance().setContentFragment(newFragment, true);
        }
      }
    } else if (city.get("type").equalsIgnoreCase("1") ||
        city.get("type").equalsIgnoreCase("3") ||
        city.get("type").equalsIgnoreCase("4")) {
      int locId = Integer.parseInt(city.get("id"));
      // The row's type becomes the location type, e.g. "3" gives 3, and is used for favourites,
      // the widget result and SeaSnowFragment alike. Rows of any other type do nothing on tap.
      int locType = Integer.parseInt(city.get("type"));
      if(fromWidgetConfig) {
        //Se il chiamante e il widget, passare al widget il risultato della ricerca
        ((SearchActivity)getActivity()).setSelectedLocation(city.get("citta"), locId,locType);
      } else {
        if(addToFav && !DBUtils.isFavourites(getActivity(), locId, locType)) {
          DBUtils.putFavourites(locId, getActivity(), false, locType);
          MainActivity.saveFavourites();
          PushManager.sendEvent(getActivity(), "add_favorite");
        }
        Fragment newFragment = new SeaSnowFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("lid", locId);
        bundle.putInt("type", locType);
        newFragment.setArguments(bundle);
        // In this branch favourites are handled before the target check, so addToFav applies even
        // when the pick is handed back to a target fragment.
        if (getTargetFragment() != null) {
          ((MeteoAlertSearchFragment.MeteoAlertLocationSetListener) getTargetFragment()).onLocationSet(city.get("citta"), locId, locType);
          FragmentsManager.getInstance().goBackUntilMeteoAlertDetail();
        } else {
          FragmentsManager.getInstance().setContentFragment(newFragment, true);
        }
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The cast assumes the host is MainActivity.
    if (item.getItemId() == R.id.action_search) {
      ((MainActivity) getActivity()).toggleSearchViewWidget();
    }
    return super.onOptionsItemSelected(item);
  }

}

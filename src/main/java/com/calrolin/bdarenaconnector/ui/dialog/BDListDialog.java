/*
 * Dialog fragment that shows a list of strings and reports the one tapped back to the fragment
 * that opened it. newInstance stores the list in the arguments and registers the listener as
 * target fragment; onCreateDialog inflates layouts looked up by name in the host app's package and
 * binds the strings through a SimpleAdapter; onItemClick reads the tapped string and forwards it
 * with the dialog's tag before dismissing.
 */
package com.calrolin.bdarenaconnector.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.calrolin.bdarenaconnector.BDArenaUISettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BDListDialog extends DialogFragment implements SimpleAdapter.ViewBinder, AdapterView.OnItemClickListener{

	private ArrayList<HashMap<String,Object>> map;
	
	public static BDListDialog newInstance( BDListDialogListener listener, ArrayList<String> list ) {
		
		BDListDialog dialog = new BDListDialog();
		Bundle b = new Bundle();
		b.putStringArrayList("list", list);
		dialog.setArguments(b);
		// The listener is kept as target fragment, so it must be a Fragment or this cast throws.
		dialog.setTargetFragment((Fragment)listener, 1);
		return dialog;
	}
	
	@SuppressLint("InflateParams")
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		int layoutResourceId = getResources().getIdentifier("bdarenaconnector_list_dialog_fragment_layout", "layout", getActivity().getPackageName());
		
		RelativeLayout baseLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(layoutResourceId, null, false);
		
		int listViewResourceId = getResources().getIdentifier("listView", "id", getActivity().getPackageName());
		final ListView listView = (ListView) baseLayout.findViewById(listViewResourceId);
		
		List<String> list = getArguments().getStringArrayList("list");
		
		map = new ArrayList<HashMap<String,Object>>();
		
	    // SimpleAdapter needs one map per row; each string is stored under the key "item", which
	    // from and to below map onto the textView id of the row layout.
	    for ( int i = 0; i < list.size(); i++ ) {
	    	HashMap<String, Object> obj = new HashMap<String,Object>();
	    	obj.put("item", list.get(i));
	    	map.add(obj);
	    }
		
	    String[] from = new String[] { "item" };
        int[] to = new int[] { getResources().getIdentifier("textView", "id", getActivity().getPackageName()) };
        
        int resourceId = getResources().getIdentifier("bdarenaconnector_listview_item_layout", "layout", getActivity().getPackageName());
        
        SimpleAdapter sAdapter = new SimpleAdapter(getActivity(), map, resourceId, from, to);
        sAdapter.setViewBinder(this);
        listView.setAdapter(sAdapter);
        
        listView.setOnItemClickListener(this);
	    
		
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// A transparent window background leaves only the inflated layout's own background
		// visible.
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(baseLayout);
		
		return dialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		HashMap<String,Object> obj = (HashMap<String, Object>) parent.getItemAtPosition(position);
		String itemName = (String) obj.get("item");
		
		((BDListDialogListener)getTargetFragment()).onItemSelected(getTag(), itemName);
		dismiss();
	}
	
	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		
		// For TextViews only the bold typeface is applied; returning false then lets SimpleAdapter
		// set the text itself.
		if ( view instanceof TextView ) {
			((TextView) view).setTypeface(BDArenaUISettings.getBoldTypeface());
		} else if ( view.getId() == getResources().getIdentifier("textView","id",getActivity().getPackageName()) ) {
			
			String itemName = (String) data;
			((TextView) view).setText(itemName);
		
			return true;
		}
		
		return false;
	}
	
	public interface BDListDialogListener {
		
		public void onItemSelected(String action, String subject);
	}
}

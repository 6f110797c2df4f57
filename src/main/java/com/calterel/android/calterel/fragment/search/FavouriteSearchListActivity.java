/*
 * Hosts FavouritesFragment with the "from_widget_config" flag so the user can pick a favourite
 * place, then returns that place to the calling activity. The result defaults to RESULT_CANCELED
 * in onCreate, so leaving with back reports no choice. setSelectedLocation replaces it with
 * RESULT_OK plus the place's name, id and type, then closes the activity.
 */
package com.calterel.android.calterel.fragment.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.fragment.FavouritesFragment;
import com.calterel.android.calterel.utils.ScreenUtils;

public class FavouriteSearchListActivity extends AppCompatActivity{

    /**
     * Request code available to callers that start this activity for a result.
     */
    public static final int FAVOURITE_REQUEST_CODE = 1001;

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration_frag);
        Toolbar mToolbar = (Toolbar) this.findViewById(R.id.toolbar);
        try {
            setSupportActionBar(mToolbar);
        } catch (Throwable t) {
        }
        getSupportActionBar().setTitle(getString(R.string.favourite_title));

        ScreenUtils.setOrientationByDevice(this);

        Fragment frag = new FavouritesFragment();
        Bundle b = new Bundle();
        b.putBoolean("from_widget_config", true);
        frag.setArguments(b);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frag_container, frag);
        transaction.commit();

        // Set last in onCreate so any exit before a selection is reported as cancelled.
        setResult(Activity.RESULT_CANCELED);
    }


    /**
     * Extras are keyed "place_name", "place_id" and "place_type"; the caller must read the same
     * keys.
     */
    public void setSelectedLocation(String nome, int lid, int type) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("place_name",nome);
        returnIntent.putExtra("place_id",lid);
        returnIntent.putExtra("place_type", type);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

}

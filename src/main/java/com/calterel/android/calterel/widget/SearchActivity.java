/*
 * Hosts a location search screen and returns the chosen place to the component that started it for
 * a result. onCreate applies the theme, lets content draw behind the system bars with insets
 * handled on the main container, colours the header for dark or light mode, titles the toolbar,
 * adds a SearchFragment with "from_widget_config" set, and presets RESULT_CANCELED. Its public
 * methods let other components push fragments, show or hide a SearchViewWidgetFragment in the
 * search container, and deliver a place via setSelectedLocation, which sets RESULT_OK with the
 * place extras and finishes.
 */
package com.calterel.android.calterel.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.fragment.search.SearchFragment;
import com.calterel.android.calterel.fragment.search.SearchViewWidgetFragment;
import com.calterel.android.calterel.utils.ScreenUtils;
import com.calterel.android.calterel.utils.ThemeUtils;
import com.calterel.android.calterel.utils.WindowInsetUtils;

/**
 * Activity per ottenere una localita': mostra il SearchFragment e restituisce
 * i dati tramite setResult al componente chiamante.
 */
public class SearchActivity extends AppCompatActivity {

	/** Request code per la ricerca della localita' */
	public static final int SEARCH_REQUEST_CODE = 1002;

	/**
	 * Assigned in onCreate; toggleSearchViewWidget dereferences it, so it must not run before
	 * onCreate.
	 */
	private FrameLayout searchViewContainer;
	/**
	 * Flipped only by toggleSearchViewWidget; it is a plain field, so after the activity is
	 * recreated it starts at false again.
	 */
	private boolean isSearchWidgetDisplayed = false;

	public void addFragmentToStack(Fragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Adds on top of whatever is in frag_container, and the unnamed back-stack entry lets Back
		// pop it to reveal the fragment beneath.
		fragmentTransaction.add(R.id.frag_container, fragment);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping before super means every resource this activity loads sees the app's chosen
		// font scale.
		super.attachBaseContext(ThemeUtils.wrapWithAppFontScale(newBase));
	}

	public FrameLayout getSearchViewContainer() {
		return searchViewContainer;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.setCurrentTheme(this);
		setContentView(R.layout.activity_configuration_frag);

		// Content is drawn edge to edge; the inset listener set next pads the main container so
		// nothing sits under the bars.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		View mainContentContainer = findViewById(R.id.main_content_container);
		ViewCompat.setOnApplyWindowInsetsListener(mainContentContainer, WindowInsetUtils::setViewInsetForFullscreen);
		setSearchViewContainer(findViewById(R.id.search_view_container));

		View headerContainer = findViewById(R.id.header);
		if (ThemeUtils.isDarkModeOn(this)) {
			headerContainer.setBackgroundColor(getResources().getColor(R.color.header_background_dark));
		} else {
			headerContainer.setBackgroundColor(getResources().getColor(R.color.header_background));
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		try {
			// Any Throwable raised while installing the toolbar is swallowed, so onCreate keeps
			// going.
			setSupportActionBar(toolbar);
		} catch (Throwable impe) {
		}
		getSupportActionBar().setTitle(getString(R.string.menu_search));

		ScreenUtils.setOrientationByDevice(this);

		Fragment searchFragment = new SearchFragment();
		Bundle searchBundle = new Bundle();
		searchBundle.putBoolean("from_widget_config", true);
		searchFragment.setArguments(searchBundle);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// The first fragment is not put on the back stack, so Back from it finishes the activity
		// with the preset cancelled result.
		fragmentTransaction.add(R.id.frag_container, searchFragment);
		fragmentTransaction.commit();

		// Risultato di default: CANCELED (finche' l'utente non seleziona una
		// localita')
		setResult(RESULT_CANCELED);
	}

	public void setSearchViewContainer(FrameLayout searchViewContainer) {
		this.searchViewContainer = searchViewContainer;
	}

	/**
	 * Restituisce la localita' selezionata al componente chiamante e chiude
	 * l'activity.
	 */
	public void setSelectedLocation(String nome, int cod, int tipo) {
		Intent result = new Intent();
		// The caller reads the place back under these three extra keys.
		result.putExtra("place_name", nome);
		result.putExtra("place_id", cod);
		result.putExtra("place_type", tipo);
		setResult(RESULT_OK, result);
		// setResult comes first so the RESULT_OK intent is what the caller receives when the
		// activity finishes.
		finish();
	}

	public void toggleSearchViewWidget() {
		if (isSearchWidgetDisplayed) {
			isSearchWidgetDisplayed = false;
			searchViewContainer.setVisibility(View.GONE);
			// Looks up the fragment by the "SEARCH_WIDGET" tag that the show branch assigns.
			Fragment searchViewWidgetFragment = getSupportFragmentManager().findFragmentByTag("SEARCH_WIDGET");
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.remove(searchViewWidgetFragment);
			fragmentTransaction.commit();
		} else {
			isSearchWidgetDisplayed = true;
			searchViewContainer.setVisibility(View.VISIBLE);
			Fragment searchViewWidgetFragment = new SearchViewWidgetFragment();
			Bundle searchViewWidgetFragmentBundle = new Bundle();
			searchViewWidgetFragmentBundle.putBoolean("from_widget_config", true);
			searchViewWidgetFragment.setArguments(searchViewWidgetFragmentBundle);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// replace, rather than add, keeps at most one fragment in the search container.
			fragmentTransaction.replace(R.id.search_view_container, searchViewWidgetFragment, "SEARCH_WIDGET");
			fragmentTransaction.commit();
		}
	}
}

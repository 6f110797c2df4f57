/*
 * A process-wide singleton that swaps fragments into the main activity's content frame, left
 * drawer and right drawer, and holds weather, ephemeris, climatic-average and ad-view data that
 * screens share. Content navigation keeps its own list of earlier content fragments: the content
 * setters append the outgoing fragment, and goBack removes the newest one and shows it again. The
 * left drawer keeps a second list, driven by pushMenuFragment, popMenuFragment and
 * popToRootMenuFragment. A tagged overlay fragment can sit on top of the content, and goBack and
 * the content setters remove it first. setDrawerLayout must be called before any method that
 * opens, closes or locks a drawer.
 */
package com.calterel.android.calterel.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adv.MeteoRectangleAdView;
import com.calterel.android.calterel.fragment.ContactUsFragment;
import com.calterel.android.calterel.fragment.DayDetailPagerFragment;
import com.calterel.android.calterel.fragment.ExtrasFragment;
import com.calterel.android.calterel.fragment.ExtrasListFragment;
import com.calterel.android.calterel.fragment.HomeFragment;
import com.calterel.android.calterel.fragment.InfoFragment;
import com.calterel.android.calterel.fragment.LocationDetailFragment;
import com.calterel.android.calterel.fragment.MenuFragment;
import com.calterel.android.calterel.fragment.MeteoAlertDetailFragment;
import com.calterel.android.calterel.fragment.SettingsFragment;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.model.climatic_averages.ClimaticAverages;
import com.calterel.android.calterel.model.ephemerides.EphemerideLocation;
import com.calterel.android.calterel.model.weather.Forecast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FragmentsManager {


    /**
     * Created by the first getInstance(MainActivity) call. The no-argument getInstance returns
     * null until then, and several methods here, such as goBack and setDrawerIcon, read state
     * through it.
     */
    private static FragmentsManager _instance;
    private static final String TAG = FragmentsManager.class.getSimpleName();


    /**
     * The fragment this class last placed in content_frame. It is appended to fragmentsQueue
     * before being replaced, so it is still null when the first content fragment is saved.
     */
    private Fragment actualContentFragment;
    private Fragment actualMenuFragment;
    /**
     * Non-null only between setRightDrawerFragment and removeRightDrawerFragment. openRightMenu
     * and the drawer listener test it.
     */
    private Fragment actualRightDrawerFragment;
    private DrawerLayout mDrawerLayout;
    /**
     * Stack of earlier content fragments, with the newest last. It can hold null, because the
     * first setContentFragment call saves the still-null current fragment.
     */
    private ArrayList<Fragment> fragmentsQueue;
    /**
     * Stack of earlier left-drawer fragments. Index 0 is the one popToRootMenuFragment goes back
     * to.
     */
    private ArrayList<Fragment> menuFragmentsQueue;
    private Meteo currentMeteoInfo;
    private EphemerideLocation currentEphemerideLocation;
    private ClimaticAverages climaticAverages;
    private MainActivity mainActivity;
    /**
     * Read once from R.bool.isTablet in the constructor. It decides whether drawers are closed
     * after navigation and which toolbar icon setDrawerIcon shows.
     */
    private boolean isTablet;


    private List<Forecast> forecasts;

    /**
     * Cached ad views, kept across fragment changes. Only rectAdView is created here, lazily, by
     * obtainRectAdView; the others come in through their setters.
     */
    private MeteoRectangleAdView rectAdView;
    private MeteoRectangleAdView homeMiddle2AdView;
    private MeteoRectangleAdView detailMiddle2AdView;
    private MeteoRectangleAdView internalAdView;
    private MeteoRectangleAdView nestedRectAdView;

    /**
     * Kept so that removeRightDrawerFragment can unregister the same listener instance that
     * setRightDrawerFragment registered.
     */
    private DrawerLayout.DrawerListener mDrawerListener;


    /**
     * Private, so an instance comes only from getInstance(MainActivity).
     */
    private FragmentsManager(MainActivity mainActivity) {

        this.currentMeteoInfo = null;
        this.currentEphemerideLocation = null;
        this.climaticAverages = null;
        this.forecasts = null;
        this.mainActivity = mainActivity;
        // Resolved against the activity passed to the first getInstance call only.
        this.isTablet = mainActivity.getResources().getBoolean(R.bool.isTablet);
        this.fragmentsQueue = new ArrayList<>();
        this.menuFragmentsQueue = new ArrayList<>();

        this.rectAdView = null;
        this.homeMiddle2AdView = null;
        this.detailMiddle2AdView = null;
        this.internalAdView = null;
        this.nestedRectAdView = null;

    }






    // ** **** *********************
    // ** ** ******************************** Static Methods
    // ** **** *********************

    public static FragmentsManager getInstance(MainActivity mainActivity) {

        // On later calls only the activity reference is swapped. The queues, cached data, ad views
        // and isTablet keep their earlier values, so a new activity inherits the previous
        // navigation history.
        if (_instance == null) {
            _instance = new FragmentsManager(mainActivity);
        } else {
            _instance.setActivity(mainActivity);
        }


        return _instance;
    }

    public static FragmentsManager getInstance() {

        // Returns null if getInstance(MainActivity) has not run yet.
        return _instance;
    }





    // ** **** *********************
    // ** ** ******************************** Implementation
    // ** **** *********************

    /** Limited-mode: schermate che restano accessibili anche con
     *  home_mode_limited=true (Home, Info, Impostazioni, Extras, lista Extras, Contatti). */
    private boolean isAllowedInLimitedMode(Fragment f) {
        // Checked by setContentFragment while limited mode is active. A null fragment fails every
        // instanceof test, so it counts as not allowed.
        return f instanceof HomeFragment
                || f instanceof InfoFragment
                || f instanceof SettingsFragment
                || f instanceof ExtrasFragment
                || f instanceof ExtrasListFragment
                || f instanceof ContactUsFragment;
    }

    private void setActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Requests other than "back" or "menu" (compared ignoring case) change nothing. On tablets,
     * "menu" clears the navigation icon and leaves the drawer indicator as it was, while phones
     * re-enable the indicator and set the menu icon.
     */
    private void setDrawerIcon(String requested) {
        if (!getInstance().isTablet) {
            if ("back".equalsIgnoreCase(requested)) {
                FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
                FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.ic_search_widget_back);
            } else if ("menu".equalsIgnoreCase(requested)) {
                FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(true);
                FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.header_menu_icon_grey);
            }
        } else {
            if ("back".equalsIgnoreCase(requested)) {
                FragmentsManager.getInstance().getMainActivity().getDrawerToggle().setDrawerIndicatorEnabled(false);
                FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(R.drawable.ic_search_widget_back);
            } else if ("menu".equalsIgnoreCase(requested)) {
                FragmentsManager.getInstance().getMainActivity().getToolbar().setNavigationIcon(null);
            }
        }
    }

    /**
     * Pops every entry of the support fragment manager's back stack.
     */
    public void clearBackStack() {
        FragmentManager fm = mainActivity.getSupportFragmentManager();
        // The entry count is checked first because getBackStackEntryAt(0) needs at least one
        // entry. Popping inclusively to the id of the oldest entry empties the whole back stack,
        // while fragmentsQueue is left untouched.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(
                    fm.getBackStackEntryAt(0).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public Fragment getActualContentFragment() {
        return actualContentFragment;
    }

    /** Tag dedicato per il fragment overlay personalizzato. */
    private static final String CUSTOM_FRAGMENT_TAG = "custom_overlay_fragment";

    /**
     * Removes the custom overlay fragment if present.
     * Returns whether an overlay was removed.
     */
    private boolean dismissCustomFragment() {
        Fragment custom = getCustomFragment();
        if (custom == null) return false;
        // The removal is committed asynchronously with state loss allowed, so it may still run
        // after onSaveInstanceState.
        mainActivity.getSupportFragmentManager()
                .beginTransaction()
                .remove(custom)
                .commitAllowingStateLoss();
        return true;
    }

    private Fragment getCustomFragment() {
        // Returns null instead of failing when no activity is attached or its fragment manager is
        // destroyed.
        if (mainActivity == null) return null;
        FragmentManager fm = mainActivity.getSupportFragmentManager();
        if (fm.isDestroyed()) return null;
        return fm.findFragmentByTag(CUSTOM_FRAGMENT_TAG);
    }

    public MenuFragment getActualMenuFragment() {
        // When the current menu is a pushed sub-fragment or null, the menu stack is unwound to its
        // root first. If the queue is empty, nothing changes and the field is cast as it is.
        if (!(actualMenuFragment instanceof MenuFragment)) {
            popToRootMenuFragment();
        }
        return (MenuFragment) actualMenuFragment;
    }

    public ClimaticAverages getClimaticAverages() {
        return climaticAverages;
    }

    public Fragment getContentFragmentAtIndex(int index) {
        // An index past the end gives null instead of throwing. Index 0 is the oldest saved
        // fragment.
        return (index < fragmentsQueue.size() ? fragmentsQueue.get(index) : null);
    }

    public int getContentFragmentWidth() {
        // Returns 0 until the fragment has a view, for example before its view is created.
        if (actualContentFragment != null && actualContentFragment.getView() != null)
            return this.actualContentFragment.getView().getWidth();
        else
            return 0;
    }

    public EphemerideLocation getCurrentEphemerideLocation() {
        return currentEphemerideLocation;
    }

    public Meteo getCurrentMeteoInfo() {
        return currentMeteoInfo;
    }

    public MeteoRectangleAdView getDetailMiddle2AdView() {
        return detailMiddle2AdView;
    }

    public List<Forecast> getForecasts() {
        return forecasts;
    }

    public MeteoRectangleAdView getHomeMiddle2AdView() {
        return homeMiddle2AdView;
    }

    public MeteoRectangleAdView getInternalRectAdView() {
        return internalAdView;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public MeteoRectangleAdView getNestedRectAdView() {
        return nestedRectAdView;
    }

    public MeteoRectangleAdView getRectAdView() {
        return rectAdView;
    }

    public boolean goBack() {
        // If the custom overlay is visible, dismiss it first
        if (dismissCustomFragment()) {
            return true;
        }

        if (fragmentsQueue.size() > 0) {
            // The newest saved fragment is removed before the null check. For example, with queue
            // [null, Home] and Detail showing, the first call shows Home and leaves [null]; the
            // second removes null and returns false.
            Fragment f = fragmentsQueue.remove(fragmentsQueue.size() - 1);

            if (f == null) {
                return false;
            }
            actualContentFragment = f;

            FragmentTransaction fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, actualContentFragment);
            fragmentTransaction.commitAllowingStateLoss();

            // On phones the left drawer is also closed, so the restored screen is not hidden
            // behind it.
            if (!FragmentsManager.getInstance().isTablet) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            }

            return true;
        }

        // False means there is no in-app history left, so the caller can handle the back press
        // itself.
        return false;
    }

    public boolean goBackUntilMeteoAlertDetail() {

        // Pops repeatedly until a MeteoAlertDetailFragment comes off the queue. Intermediate
        // fragments are dropped without ever being committed. The queue must still hold such a
        // fragment: on an empty list, remove(-1) throws IndexOutOfBoundsException, and a null
        // entry stops the walk with false.
        Fragment f = fragmentsQueue.remove(fragmentsQueue.size() - 1);

        if (f == null) {
            return false;
        }
        actualContentFragment = f;

        // Only the target fragment is committed. Unlike goBack, this path neither dismisses the
        // overlay nor closes the drawer.
        if (f instanceof MeteoAlertDetailFragment) {

            FragmentTransaction fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, actualContentFragment);
            fragmentTransaction.commitAllowingStateLoss();

            return true;
        } else {
            return goBackUntilMeteoAlertDetail();
        }
    }

    public MeteoRectangleAdView obtainRectAdView(Context context) {
        // Created once with the ad unit read from remote config at that moment. Later calls return
        // the cached view and ignore their context argument.
        if (rectAdView == null) {
            String adUnitId = FirebaseRemoteConfigManager.getInstance().getAdvAdUnitRectangle();
            rectAdView = new MeteoRectangleAdView(context, -1, adUnitId, "Basso 300x250", false, false);
        }

        return rectAdView;
    }

    public void openRightMenu() {

        // Does nothing until both the drawer layout and a right-drawer fragment are set.
        if (mDrawerLayout != null && actualRightDrawerFragment != null) {
            mDrawerLayout.openDrawer(GravityCompat.END);
        }
    }

    public boolean popMenuFragment() {
        Fragment f = null;
        if (menuFragmentsQueue.size() > 0) {

            // A null entry is still removed from the queue, but the menu is left unchanged and
            // false is returned.
            f = menuFragmentsQueue.remove(menuFragmentsQueue.size() - 1);

            if (f != null) {
                actualMenuFragment = f;

                FragmentTransaction fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.left_drawer, actualMenuFragment);
                fragmentTransaction.commitAllowingStateLoss();

                return true;
            }
        }

        return false;
    }

    public boolean popToRootMenuFragment() {
        if (menuFragmentsQueue.size() > 0) {
            // The root entry is read before the list is cleared. For example, with [Menu, A] saved
            // and B showing, this shows Menu and leaves the queue empty.
            Fragment f = menuFragmentsQueue.get(0);
            menuFragmentsQueue.clear();

            if (f != null) {
                actualMenuFragment = f;

                FragmentTransaction fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.left_drawer, actualMenuFragment);
                fragmentTransaction.commitAllowingStateLoss();

                return true;
            }
        }
        return false;
    }

    public void pushMenuFragment(Fragment f) {
        // The current menu is saved even when it is null, which popMenuFragment later treats as a
        // stop.
        menuFragmentsQueue.add(actualMenuFragment);
        actualMenuFragment = f;

        FragmentTransaction fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.left_drawer, actualMenuFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void removeRightDrawerFragment() {
        if (actualRightDrawerFragment != null) {

            // The right drawer is locked closed and its listener removed before the fragment goes,
            // so no open or close callback reaches a detached fragment.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
            mDrawerLayout.removeDrawerListener(mDrawerListener);

            FragmentTransaction fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(actualRightDrawerFragment);
            fragmentTransaction.commitAllowingStateLoss();

            // Cleared so that openRightMenu ignores later requests until a new right-drawer
            // fragment is set.
            actualRightDrawerFragment = null;
        }
    }

    public void replaceContentFragment(Fragment contentFragment) {
        dismissCustomFragment();
        // Nothing is pushed to fragmentsQueue, so goBack skips over the replaced fragment. There
        // is also no limited-mode check and no drawer closing here.
        actualContentFragment = contentFragment;

        FragmentTransaction fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, actualContentFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void setClimaticAverages(ClimaticAverages climaticAverages) {
        this.climaticAverages = climaticAverages;
    }

    public void setContentFragment(Fragment contentFragment) {
        // Keeps the existing history.
        setContentFragment(contentFragment, false);
    }

    /**
     * Sostituisce il contentFragment, salvando il precedente nella coda interna e
     * aggiungendo la transazione alla back-stack del FragmentManager.
     */
    public void setContentFragmentAndAddToBackStack(Fragment contentFragment) {
        dismissCustomFragment();
        // The outgoing fragment is recorded both in fragmentsQueue and, through addToBackStack, in
        // the support FragmentManager back stack. clearBackStack empties only the latter.
        fragmentsQueue.add(actualContentFragment);
        actualContentFragment = contentFragment;

        FragmentTransaction fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, actualContentFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();

        // Unlike setContentFragment, this closes the left drawer on tablets as well.
        mDrawerLayout.closeDrawer(GravityCompat.START);

        // The background video keeps playing only behind HomeFragment and DayDetailPagerFragment.
        if (!(contentFragment instanceof HomeFragment) && !(contentFragment instanceof DayDetailPagerFragment)) {
            mainActivity.stopVideoBgPlayback();
        }
    }

    public void setContentFragment(Fragment contentFragment, boolean deleteFragmentsQueue) {
        // Limited-mode guard: blocca l'apertura di schermate non consentite
        // mostrando la CMP.
        if (mainActivity != null
                && LimitedModeManager.isActive(mainActivity)
                && !isAllowedInLimitedMode(contentFragment)) {
            mainActivity.showCmpFromLimitedMode();
            return;
        }

        if (getMainActivity() != null) {
            // Only a HomeFragment whose getCurrentType() returns 0 shows the search button. Every
            // other fragment hides it and also turns off the up arrow.
            if (contentFragment instanceof HomeFragment && ((HomeFragment) contentFragment).getCurrentType() == 0) {
                getMainActivity().updateSearchButtonVisibility(true);
            } else {
                try {
                    // Any exception from the action bar, such as a null action bar, is swallowed
                    // so that navigation still proceeds.
                    getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                } catch (Exception ignored) {
                }
                getMainActivity().updateSearchButtonVisibility(false);
            }
        }
        dismissCustomFragment();
        // The outgoing fragment is saved first, then the whole list is dropped when
        // deleteFragmentsQueue is true. After such a switch, goBack returns false until new
        // history builds up.
        fragmentsQueue.add(actualContentFragment);
        if (deleteFragmentsQueue) {
            fragmentsQueue.clear();
        }
        actualContentFragment = contentFragment;

        FragmentTransaction fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, actualContentFragment);
        fragmentTransaction.commitAllowingStateLoss();

        if (!isTablet) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }

        if (!(contentFragment instanceof HomeFragment) && !(contentFragment instanceof DayDetailPagerFragment)) {
            mainActivity.stopVideoBgPlayback();
        }
    }

    /**
     * Shows a custom fragment on top of the current content.
     * Added directly as an overlay (NOT via replace), so when it's dismissed
     * the previous fragment is still there.
     * Does nothing if an overlay is already shown.
     */
    public void showCustomFragment(int containerId, Fragment customFragment) {
        Activity act = mainActivity;
        // Returns quietly when the activity is finishing or destroyed, because committing a
        // transaction then is not possible.
        if (act == null || act.isFinishing() || act.isDestroyed()) return;
        FragmentManager fm = mainActivity.getSupportFragmentManager();
        if (fm.isDestroyed()) return;
        // Only one overlay can exist at a time, found by CUSTOM_FRAGMENT_TAG, and a second call is
        // ignored.
        if (getCustomFragment() != null) return; // già mostrato

        // A missing container is reported to Crashlytics as a non-fatal exception instead of
        // crashing in add().
        if (mainActivity.findViewById(containerId) == null) {
            FirebaseCrashlytics.getInstance()
                    .recordException(new IllegalStateException(
                            "showCustomFragment: container missing for "
                                    + customFragment.getClass().getSimpleName()));
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The tag is what getCustomFragment and dismissCustomFragment use to find this overlay
        // later.
        ft.add(containerId, customFragment, CUSTOM_FRAGMENT_TAG);
        try {
            // The synchronous commit makes the tagged fragment findable at once, so a quick second
            // call sees it and returns.
            ft.commitNowAllowingStateLoss();
        } catch (IllegalStateException ise) {
            // Fallback: commit asincrono se commitNow fallisce
            fm.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .add(containerId, customFragment, CUSTOM_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }
    }

    public void setCurrentEphemerideLocation(EphemerideLocation currentEphemerideLocation) {
        this.currentEphemerideLocation = currentEphemerideLocation;
    }

    public void setCurrentMeteoInfo(Meteo meteo) {
        // The menu is reloaded so that it shows the new data. meteo must not be null, because
        // getAdv() is called on it just below.
        this.currentMeteoInfo = meteo;

        if (actualMenuFragment instanceof MenuFragment) {
            ((MenuFragment) actualMenuFragment).reloadMenu();
        }

        // Ad units are stored only when the response carries both adv data and a unit map.
        if (meteo.getAdv() != null && meteo.getAdvUnits() != null) {
            SharedPreferences sharedPref = mainActivity.getSharedPreferences("adv_dfp_units", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            Iterator<String> iterator = meteo.getAdvUnits().keySet().iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();

                // A String value is stored as it is; a map value stores its "id" entry; other
                // types are skipped. For example, {a: "u1", b: {id: "u2"}} writes a=u1 and b=u2
                // into adv_dfp_units.
                if (meteo.getAdvUnits().get(key) instanceof String) {
                    editor.putString(key, (String) meteo.getAdvUnits().get(key));
                } else if (meteo.getAdvUnits().get(key) instanceof HashMap) {
                    editor.putString(key, (String) ((HashMap) meteo.getAdvUnits().get(key)).get("id"));
                }
            }

            // commit() writes synchronously, so the values are in preferences before setAdUnit
            // runs.
            editor.commit();

            mainActivity.getAdView().setAdUnit();
        }
    }

    public void setDetailMiddle2AdView(MeteoRectangleAdView advViewDetailMiddle2) {
        this.detailMiddle2AdView = advViewDetailMiddle2;
    }

    public void setDrawerBack() {
        setDrawerIcon("back");
    }

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        // Required before goBack, the content setters and the right-drawer methods, which call
        // methods on this field.
        this.mDrawerLayout = drawerLayout;
    }

    public void setDrawerMenu() {
        setDrawerIcon("menu");
    }

    public void setForecasts(List<Forecast> forecasts) {
        this.forecasts = forecasts;
    }

    public void setHomeMiddle2AdView(MeteoRectangleAdView advViewHomeMiddle2) {
        this.homeMiddle2AdView = advViewHomeMiddle2;
    }

    public void setInternalRectAdView(MeteoRectangleAdView meteoRectangleAdView) {
        this.internalAdView = meteoRectangleAdView;
    }

    public void setMenuFragment(Fragment menuFragment) {
        // The menu stack is left as it was, so a later pop may bring back an older menu.
        actualMenuFragment = menuFragment;

        FragmentTransaction fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.left_drawer, actualMenuFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void setNestedRectAdView(MeteoRectangleAdView nestedRectAdView) {
        this.nestedRectAdView = nestedRectAdView;
    }

    public void setRectAdView(MeteoRectangleAdView rectAdView) {
        this.rectAdView = rectAdView;
    }

    public void setRightDrawerFragment(Fragment rightDrawerFragment) {
        actualRightDrawerFragment = rightDrawerFragment;

        FragmentTransaction fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
        // The fragment is placed in right_drawer at once, while the drawer stays closed until
        // openRightMenu or a swipe.
        fragmentTransaction.replace(R.id.right_drawer, actualRightDrawerFragment);
        fragmentTransaction.commitAllowingStateLoss();

        mDrawerListener = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                // The radar animation runs only while the right drawer is open and holds a
                // LocationDetailFragment, which saves work while it is hidden.
                if (drawerView.getId() == R.id.right_drawer) {
                    if (actualRightDrawerFragment instanceof LocationDetailFragment) {
                        ((LocationDetailFragment) actualRightDrawerFragment).stopAnimationMapRadar();
                    }
                }
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                if (drawerView.getId() == R.id.right_drawer) {
                    if (actualRightDrawerFragment instanceof LocationDetailFragment) {
                        ((LocationDetailFragment) actualRightDrawerFragment).startAnimationMapRadar();
                    }
                }
            }

            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        };

        // Unlocking lets the user swipe the right drawer open. removeRightDrawerFragment locks it
        // closed again.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
        mDrawerLayout.addDrawerListener(mDrawerListener);
    }


}

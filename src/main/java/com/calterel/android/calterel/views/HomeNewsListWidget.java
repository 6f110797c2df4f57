/*
 * A home-screen row that inflates itself, wires its customize, more-information and
 * notification-bell controls, then requests news through a WSManager that reports back to this
 * view. The response handler keeps the news of the category whose id is "0" in meteoNewsList,
 * hands it to the widgets listener and then builds the pager adapter from it. A null response or
 * either error callback hides the whole row. The bell tint is recomputed each time the window
 * becomes visible.
 */
package com.calterel.android.calterel.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.calterel.android.calterel.CustomizeHomeActivity;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.NotificationsSettingsActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.HomeDayAdapter;
import com.calterel.android.calterel.adapter.HomeNewsPagerAdapter;
import com.calterel.android.calterel.manager.LimitedModeManager;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.MeteoNews;
import com.calterel.android.calterel.model.MeteoNewsCategory;
import com.calterel.android.calterel.utils.Dips;

import java.util.ArrayList;
import java.util.List;

public class HomeNewsListWidget extends LinearLayout implements WSManager.WSManagerListener{
    /**
     * Assigned only in onWSResponse, and stays null until a matching category arrives; setAdapter
     * passes whatever it holds to the pager adapter.
     */
    private List<MeteoNews> meteoNewsList;
    /**
     * Assigned by inflateAndLoad before loadWidget runs, but may be null, so every use is guarded.
     */
    private HomeDayAdapter.HomeWidgetsListener widgetsListener;

    public HomeNewsListWidget(Context context) {
        super(context);
    }

    public HomeNewsListWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeNewsListWidget(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The listener is stored before loadWidget because the click handlers and onWSResponse read
     * it. The view is inflated with attachToRoot false, so the caller must add it to the parent.
     */
    public static HomeNewsListWidget inflateAndLoad(Context context, ViewGroup parent,  HomeDayAdapter.HomeWidgetsListener widgetsListener){
        HomeNewsListWidget result = (HomeNewsListWidget) LayoutInflater
                .from(context)
                .inflate(R.layout.home_widget_news_row,parent,false);

        result.widgetsListener = widgetsListener;
        Dips.setMaxWidgetWidth(context,result);
        result.loadWidget();
        return result;
    }

    /**
     * The fragment manager comes from casting the context to MainActivity. Any exception from that
     * cast or from building the adapter is caught, and the pager keeps its previous adapter.
     */
    private void setAdapter(){
        ViewPager pager = findViewById(R.id.news_widget_pager);
        try {
            pager.setAdapter(new HomeNewsPagerAdapter(
                    getContext(), ((MainActivity)getContext()).getSupportFragmentManager(),meteoNewsList,false));
        } catch (Exception e){}
    }

    public void loadWidget() {
        findViewById(R.id.customize_widget_button).setOnClickListener(view -> {
            // Only a MainActivity context gets the skip-interstitial flag before the customize
            // screen opens; other contexts just start the activity.
            if (getContext() instanceof MainActivity) ((MainActivity)getContext()).setSkipLoadInterstitial(true);
            getContext().startActivity(new Intent(getContext(), CustomizeHomeActivity.class));
        });
        setupNotificationsBell();
        ((ViewGroup)findViewById(R.id.moreInformationContainer)).setOnClickListener(view -> {
            if (widgetsListener!=null) {
                widgetsListener.onOpenNewsListClick();
            }
        });
        // Each call builds a new WSManager and sends a new request; the result comes back to this
        // view through onWSResponse, onWSError or onWSConnectionError.
        WSManager wsManager = new WSManager(getContext(),this);
        wsManager.getNews();
    }

    /**
     * The bell is untinted only when system notifications are allowed and both preferences are
     * true. The general flag defaults to true and the news flag to false, so with permission
     * granted and neither key ever written, the bell shows gray.
     */
    private void setupNotificationsBell(){
        ImageView bell = findViewById(R.id.news_notifications_icon);
        if (bell == null) return;
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        final boolean enabled =
                NotificationManagerCompat.from(getContext()).areNotificationsEnabled()
                && prefs.getBoolean("notification_enabled", true)
                && prefs.getBoolean("notification_news_enabled", false);

        if (enabled) {
            bell.clearColorFilter();
        } else {
            bell.setColorFilter(ContextCompat.getColor(getContext(),R.color.gray), PorterDuff.Mode.SRC_IN);
        }

        bell.setOnClickListener(v -> {
            final Context c = getContext();
            // The checks run in order: limited mode first, then the system permission, and only
            // then the app's notification settings screen.
            if (LimitedModeManager.isActive(c)) {
                if (c instanceof MainActivity) {
                    ((MainActivity) c).showCmpFromLimitedMode();
                }
                return;
            }
            if (!NotificationManagerCompat.from(c).areNotificationsEnabled()) {
                // A context implementing NotificationPermissionGate handles the request itself;
                // otherwise the system notification settings for this package are opened.
                if (c instanceof NotificationPermissionGate) {
                    ((NotificationPermissionGate) c)
                            .requestNotificationsOrOpenSettings();
                } else {
                    c.startActivity(new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, c.getPackageName()));
                }
                return;
            }
            if (c instanceof MainActivity) {
                ((MainActivity) c).setSkipLoadInterstitial(true);
            }
            c.startActivity(new Intent(c, NotificationsSettingsActivity.class));
        });
    }

    @Override
    public void onWSConnectionError() {
        setVisibility(GONE);
    }

    @Override
    public void onWSError(Exception error) {
        setVisibility(GONE);
    }

    @Override
    public void onWSResponse(Object response) {
        if (response!=null) {
            MeteoNewsCategory meteoNewsCategory = null;
            ArrayList<MeteoNewsCategory> meteoNewsCategories = (ArrayList<MeteoNewsCategory>) response;
            // The loop never breaks, so if several categories have id "0", the last one wins.
            for (int i = 0;i<meteoNewsCategories.size();i++){
                MeteoNewsCategory category = meteoNewsCategories.get(i);
                if (category.getId().equals("0")) meteoNewsCategory = category;
            }
            if (meteoNewsCategory!=null && meteoNewsCategory.getNewsList()!=null) {
                meteoNewsList = meteoNewsCategory.getNewsList();
                if (widgetsListener!=null) widgetsListener.onNewsListLoaded((ArrayList<MeteoNews>) meteoNewsList);
            }
            // This runs even when no matching category was found, in which case the adapter gets
            // the earlier meteoNewsList (null on first load).
            setAdapter();
        } else setVisibility(GONE);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Re-reading the state here makes the tint follow changes made while the window was
        // hidden, such as toggles in the settings screens opened by the bell.
        if (visibility == VISIBLE) setupNotificationsBell();
    }
}

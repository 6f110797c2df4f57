/*
 * Shows a notifications row that is visible whenever notifications are off, either in the system
 * or through the app's own preference, and is always visible on the Position host. It is hidden on
 * Home when notifications are on. inflateAndLoad creates the row from the host's layout, records
 * the host and binds the row once. The row is bound again each time its window becomes visible.
 * The host field has to be set before loading, because both the visibility rule and bindState
 * branch on it.
 */
package com.calterel.android.calterel.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.NotificationsSettingsActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.LimitedModeManager;
import com.calterel.android.calterel.utils.Dips;

/**
 * Notifications row shared by Home and Position. It is inflated from the host's
 * own row layout and binds itself to the current enabled/disabled state.
 */
public class NotificationsWidget extends LinearLayout {

    public enum Host {
        HOME(R.layout.home_widget_notifications_row),
        POSITION(R.layout.position_widget_notifications_row);

        private final int layoutRes;

        Host(int layoutRes) {
            this.layoutRes = layoutRes;
        }

        static int getLayoutRes(Host host) {
            return host.layoutRes;
        }
    }

    private Host host = Host.HOME;

    /**
     * The layout is inflated without attaching it, so the caller adds the row. The cast requires
     * the root of each host layout to be a NotificationsWidget. The host is assigned before
     * loadWidget because the default HOME would otherwise pick the wrong visibility and
     * background.
     */
    public static NotificationsWidget inflateAndLoad(Context context, ViewGroup parent, Host host) {
        NotificationsWidget widget = (NotificationsWidget) LayoutInflater.from(context)
                .inflate(Host.getLayoutRes(host), parent, false);
        widget.host = host;
        Dips.setMaxWidgetWidth(context, widget);
        widget.loadWidget();
        return widget;
    }

    public NotificationsWidget(Context context) {
        super(context);
    }

    public NotificationsWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NotificationsWidget(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Host getHost() {
        return host;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Rebinds each time the window becomes visible, so the row reflects changes made while the
        // window was hidden, such as in system settings or NotificationsSettingsActivity.
        if (visibility == VISIBLE) loadWidget();
    }

    private void loadWidget() {
        boolean systemEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing preference counts as enabled. Notifications count as on only when both this
        // preference and the system switch allow them.
        boolean requesterEnabled = prefs.getBoolean("notification_enabled", true);
        boolean notificationsEnabled = systemEnabled && requesterEnabled;
        // On Position the row always shows, with the manage title when notifications are enabled.
        // On Home it shows only to prompt the user when they are disabled.
        if (!notificationsEnabled || host == Host.POSITION) {
            setVisibility(View.VISIBLE);
            findViewById(R.id.widget_inner_container).setVisibility(View.VISIBLE);
            bindState(notificationsEnabled);
            // The click handler checks the state again when the row is tapped instead of reusing
            // notificationsEnabled. It only checks the system switch, so a user who turned off
            // just the preference goes straight to the settings screen.
            findViewById(R.id.notifications_row_button).setOnClickListener(v -> {
                Context context = getContext();
                // Limited mode blocks every action. Outside MainActivity the tap does nothing.
                if (LimitedModeManager.isActive(context)) {
                    if (context instanceof MainActivity) ((MainActivity) context).showCmpFromLimitedMode();
                    return;
                }
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                if (!notificationManager.areNotificationsEnabled()) {
                    // A host that implements NotificationPermissionGate decides between asking for
                    // the permission and opening settings. Any other context goes directly to the
                    // app's system notification settings.
                    if (context instanceof NotificationPermissionGate) {
                        ((NotificationPermissionGate) context).requestNotificationsOrOpenSettings();
                    } else {
                        Intent appNotificationSettings =
                                new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                        context.startActivity(appNotificationSettings);
                    }
                    return;
                }
                // The flag is set on MainActivity before leaving for the settings screen.
                if (context instanceof MainActivity) ((MainActivity) context).setSkipLoadInterstitial(true);
                context.startActivity(new Intent(context, NotificationsSettingsActivity.class));
            });
        } else {
            setVisibility(View.GONE);
            findViewById(R.id.widget_inner_container).setVisibility(View.GONE);
        }
    }

    private void bindState(boolean notificationsEnabled) {
        TextView title = findViewById(R.id.widget_title);
        ImageView icon = findViewById(R.id.notifications_icon);
        if (notificationsEnabled) {
            title.setText(R.string.position_notifications_manage_title);
            icon.setBackgroundResource(R.drawable.position_notifications_bell_background_active);
            ImageViewCompat.setImageTintList(icon,
                    ColorStateList.valueOf(themeColor(R.attr.positionNotificationsBellActiveTint)));
        } else {
            title.setText(R.string.home_widget_notifications_row_title);
            // When disabled, Position takes its bell background from a theme attribute and Home
            // uses a fixed drawable.
            icon.setBackgroundResource(host == Host.POSITION
                    ? themeResource(R.attr.positionNotificationsBellBackground)
                    : R.drawable.notifications_icon_background);
            // Clears the active tint, which an earlier enabled binding may have applied to the
            // same icon.
            ImageViewCompat.setImageTintList(icon, null);
        }
    }

    private int themeColor(int attrRes) {
        TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(attrRes, value, true);
        // The attribute may reference a colour resource, resolved here through ContextCompat, or
        // it may hold a literal colour in data.
        if (value.resourceId != 0) return ContextCompat.getColor(getContext(), value.resourceId);
        return value.data;
    }

    private int themeResource(int attrRes) {
        TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(attrRes, value, true);
        return value.resourceId;
    }
}

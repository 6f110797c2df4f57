/*
 * Extends the enabled-widgets adapter so that every row, on or off, carries a toggle icon. The
 * base class binds the row first, and this class then overrides the icon image and its click
 * listener. A tap only reports the change to the listener and redraws the row. The icon is read
 * again from model.isEnabled(), so it changes only if the listener updates that flag.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;

import androidx.annotation.NonNull;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.HomeWidget;

import java.util.List;

/**
 * All home widgets in one draggable list: the enabled rows of CustomizeHomeWidgetEnabledAdapter,
 * whose icon also switches a widget on again (the part CustomizeHomeWidgetDisabledAdapter did in
 * its own list). The icon shows the widget's state.
 */
public class CustomizeHomeWidgetAdapter extends CustomizeHomeWidgetEnabledAdapter {

    /**
     * The same list given to the base class, so positions here match the base class's rows.
     */
    private final List<HomeWidget> widgets;
    private final CustomizeWidgetEnabledListener listener;

    public CustomizeHomeWidgetAdapter(Context context, List<HomeWidget> widgets, CustomizeWidgetEnabledListener listener) {
        super(context, widgets, listener);
        this.widgets = widgets;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull CustomizeWidgetHomeViewHolder myViewHolder, int position) {
        super.onBindViewHolder(myViewHolder, position);
        HomeWidget model = widgets.get(position);
        // A null entry is left as the base class bound it, with no toggle.
        if (model == null)
            return;

        myViewHolder.modifyIcon.setImageResource(model.isEnabled() ? R.drawable.v_customize_widget_enabled : R.drawable.v_customize_widget_disabled);
        // The listener switches the widget's state; the row then shows it.
        myViewHolder.modifyIcon.setOnClickListener((view) -> {
            if (model.isEnabled()) {
                listener.onItemDeleted(model);
            } else {
                listener.onItemAdded(model);
            }
            // Uses the holder's current position rather than the captured one, since rows can be
            // dragged after binding.
            notifyItemChanged(myViewHolder.getAdapterPosition());
        });
    }

    /**
     * Adds onItemAdded to the base listener, so one listener handles both directions of the
     * toggle.
     */
    public interface CustomizeWidgetEnabledListener extends CustomizeHomeWidgetEnabledAdapter.CustomizeWidgetEnabledListener {
        void onItemAdded(HomeWidget item);
    }
}

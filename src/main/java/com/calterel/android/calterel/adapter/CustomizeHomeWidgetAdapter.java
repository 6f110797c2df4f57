package com.calterel.android.calterel.adapter;

import android.content.Context;

import androidx.annotation.NonNull;

import com.calterel.android.calterel.model.HomeWidget;

import java.util.List;

/**
 * Every home widget in one list, in the home's order: rows are reordered by dragging the move icon
 * (as in CustomizeHomeWidgetEnabledAdapter) and the icon button switches a widget off or back on; a
 * switched-off widget's row is dimmed.
 */
public class CustomizeHomeWidgetAdapter extends CustomizeHomeWidgetEnabledAdapter {

    public interface CustomizeWidgetEnabledListener extends CustomizeHomeWidgetEnabledAdapter.CustomizeWidgetEnabledListener {
        void onItemAdded(HomeWidget item);
    }

    private static final float DISABLED_ALPHA = 0.4f;

    private final List<HomeWidget> widgets;
    private final CustomizeWidgetEnabledListener listener;

    public CustomizeHomeWidgetAdapter(Context context, List<HomeWidget> widgets, CustomizeWidgetEnabledListener listener) {
        super(context, widgets, listener);
        this.widgets = widgets;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull CustomizeWidgetHomeViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final HomeWidget widget = widgets.get(position);
        if (widget == null) {
            return;
        }
        holder.widgetLabel.setAlpha(widget.isEnabled() ? 1f : DISABLED_ALPHA);
        holder.modifyIcon.setAlpha(widget.isEnabled() ? 1f : DISABLED_ALPHA);
        holder.modifyIcon.setOnClickListener(view -> {
            if (widget.isEnabled()) {
                listener.onItemDeleted(widget);
            } else {
                listener.onItemAdded(widget);
            }
            notifyItemChanged(holder.getAdapterPosition());
        });
    }
}

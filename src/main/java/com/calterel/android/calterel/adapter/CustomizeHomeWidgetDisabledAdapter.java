/*
 * Lists disabled home widgets by label, each row with an icon that hands its widget back to the
 * listener through onItemAdded. The adapter shows the list it was given without copying and never
 * changes that list itself. The owner removes the widget and calls notifyDataSetChanged to refresh
 * the rows.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.HomeWidget;

import java.util.List;

public class CustomizeHomeWidgetDisabledAdapter extends RecyclerView.Adapter<CustomizeHomeWidgetDisabledAdapter.CustomizeWidgetHomeViewHolder>{

    private Context context;
    private List<HomeWidget> lists;
    private CustomizeWidgetDisabledListener listener;

    public CustomizeHomeWidgetDisabledAdapter(Context context, List<HomeWidget> lists, CustomizeWidgetDisabledListener listener){
        this.context = context;
        this.lists = lists;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        return lists == null ? 0 : lists.size();
    }

    @Override
    public void onBindViewHolder(@NonNull CustomizeWidgetHomeViewHolder myViewHolder, int position) {
        HomeWidget model = lists.get(position);

        if(model == null)
            return;

        myViewHolder.widgetLabel.setText(model.getLabel(context));

        // The click listener is set again on every bind and captures this row's widget, so a
        // recycled row sends the widget it now shows.
        myViewHolder.modifyIcon.setOnClickListener((view) -> {
            listener.onItemAdded(model);
        });
    }

    @NonNull
    @Override
    public CustomizeWidgetHomeViewHolder  onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.customize_widget_disabled_row_item,  parent, false);
        return new  CustomizeHomeWidgetDisabledAdapter.CustomizeWidgetHomeViewHolder(view);
    }

    public class CustomizeWidgetHomeViewHolder extends RecyclerView.ViewHolder {

        public ImageView modifyIcon;
        public TextView widgetLabel;

        public CustomizeWidgetHomeViewHolder(@NonNull View itemView) {
            super(itemView);

            modifyIcon = (ImageView) itemView.findViewById(R.id.customize_widget_icon);
            widgetLabel = (TextView) itemView.findViewById(R.id.customize_widget_item_label);
        }
    }

    /**
     * CustomizeHomeWidgetActivity implements this by moving the widget from its disabled list to
     * the end of its enabled list.
     */
    public interface CustomizeWidgetDisabledListener{
        public void onItemAdded(HomeWidget item);
    }
}

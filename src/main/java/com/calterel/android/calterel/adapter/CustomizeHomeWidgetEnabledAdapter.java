/*
 * Lists enabled home widgets, each row with a remove icon and a move handle, and reorders the list
 * it shares with its listener. Touching the handle asks the listener to start a drag. As the row
 * passes other rows, onRowMoved shifts the items in the shared list, and onRowClear reports the
 * list to the listener. Removal goes through onItemDeleted, which leaves the change to the list up
 * to the listener.
 */
package com.calterel.android.calterel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.HomeWidget;
import com.calterel.android.calterel.utils.ItemMoveCallback;

import java.util.Collections;
import java.util.List;

public class CustomizeHomeWidgetEnabledAdapter extends RecyclerView.Adapter<CustomizeHomeWidgetEnabledAdapter.CustomizeWidgetHomeViewHolder> implements ItemMoveCallback.ItemTouchHelperContract{

    private Context context;
    private List<HomeWidget> lists;
    private CustomizeWidgetEnabledListener listener;

    public CustomizeHomeWidgetEnabledAdapter(Context context, List<HomeWidget> lists, CustomizeWidgetEnabledListener listener){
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

        // The drag is requested on the first touch of the handle. Returning false leaves the touch
        // event unconsumed.
        myViewHolder.moveIcon.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                listener.requestDrag(myViewHolder);
            }
            return false;
        });

        // Captures this row's widget rather than its position, so the right widget reaches the
        // listener even after rows have moved.
        myViewHolder.modifyIcon.setOnClickListener((view) -> {
            listener.onItemDeleted(model);
        });
    }

    @NonNull
    @Override
    public CustomizeWidgetHomeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.customize_widget_enabled_row_item,  parent, false);
        return new CustomizeWidgetHomeViewHolder(view);
    }

    /**
     * Moves one item by a chain of adjacent swaps, so the items in between shift by one place.
     * Moving from 0 to 3 in A,B,C,D swaps 0 with 1, 1 with 2 and 2 with 3, which gives B,C,D,A.
     * The change lands directly in the listener's list, and notifyItemMoved then animates the
     * single move.
     */
    @Override
    public void onRowMoved(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(lists, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(lists, i, i - 1);
            }
        }

        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onRowSelected(CustomizeWidgetHomeViewHolder myViewHolder) {}

    /**
     * Passes the reordered list to the listener; the activity uses this call only to mark that
     * changes exist.
     */
    @Override
    public void onRowClear(CustomizeWidgetHomeViewHolder myViewHolder) {
        listener.onListReordered(lists);
    }


    public class CustomizeWidgetHomeViewHolder extends RecyclerView.ViewHolder {

        public ImageView modifyIcon, moveIcon;
        public TextView widgetLabel;

        public CustomizeWidgetHomeViewHolder(@NonNull View itemView) {
            super(itemView);

            modifyIcon = (ImageView) itemView.findViewById(R.id.customize_widget_icon);
            widgetLabel = (TextView) itemView.findViewById(R.id.customize_widget_item_label);
            moveIcon = (ImageView) itemView.findViewById(R.id.customize_widget_move_icon);
        }
    }

    /**
     * requestDrag lets this adapter start a drag through the owner's ItemTouchHelper, which the
     * adapter holds no reference to.
     */
    public interface CustomizeWidgetEnabledListener{
        public void onItemDeleted(HomeWidget item);
        public void onListReordered(List<HomeWidget> list);
        public void requestDrag(RecyclerView.ViewHolder item);
    }
}

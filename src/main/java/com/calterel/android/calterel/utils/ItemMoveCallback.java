/*
 * Connects ItemTouchHelper to the enabled-widgets adapter through ItemTouchHelperContract. A long
 * press starts a vertical drag, and each move over another row calls onRowMoved with both adapter
 * positions. A drag that starts on a widget row calls onRowSelected, and the end of the drag calls
 * onRowClear after the helper has reset the row's view. Rows of other holder types still move but
 * get no select or clear calls.
 */
package com.calterel.android.calterel.utils;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.adapter.CustomizeHomeWidgetEnabledAdapter;

/**
 * Drag to reorder the home widgets list (up and down, no swipe): the adapter moves its rows and hears when a drag
 * starts and ends.
 */
public class ItemMoveCallback extends ItemTouchHelper.Callback {

    public interface ItemTouchHelperContract {
        void onRowMoved(int fromPosition, int toPosition);

        void onRowSelected(CustomizeHomeWidgetEnabledAdapter.CustomizeWidgetHomeViewHolder viewHolder);

        void onRowClear(CustomizeHomeWidgetEnabledAdapter.CustomizeWidgetHomeViewHolder viewHolder);
    }

    private final ItemTouchHelperContract adapter;

    public ItemMoveCallback(ItemTouchHelperContract adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag flags UP|DOWN and swipe flags 0: rows move only vertically and cannot be swiped
        // away.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        adapter.onRowMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells the helper the move happened, so the drag goes on from the new
        // position.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // When a drag ends the state is IDLE and the holder is null; the instanceof test also
        // rejects null.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE
                && viewHolder instanceof CustomizeHomeWidgetEnabledAdapter.CustomizeWidgetHomeViewHolder) {
            adapter.onRowSelected((CustomizeHomeWidgetEnabledAdapter.CustomizeWidgetHomeViewHolder) viewHolder);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The helper resets the row's view first, so the adapter's restyling is not overwritten.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof CustomizeHomeWidgetEnabledAdapter.CustomizeWidgetHomeViewHolder) {
            adapter.onRowClear((CustomizeHomeWidgetEnabledAdapter.CustomizeWidgetHomeViewHolder) viewHolder);
        }
    }
}

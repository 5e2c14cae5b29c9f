/*
 * ItemTouchHelper asks getMovementFlags on each touch; only section rows get flags, and up or down
 * drag only while the listener reports the row selected. Moves, swipes, pick-up and release go to
 * the listener with the row's adapter position or holder, and the listener changes the data.
 */
package com.calvabex.myhome_section;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.adapter.MyHomeEditPageAdapter;

/**
 * Drives the My Home edit list: section rows are swiped to toggle their selection, and selected
 * rows are dragged (from their handle) to reorder. Header rows do not move.
 */
public class SectionReorderCallback extends ItemTouchHelper.Callback {

    /**
     * The result of onRowMoved becomes onMove's answer; true tells ItemTouchHelper the rows have
     * swapped.
     */
    public interface OnSectionDragDropListener {
        boolean onRowMoved(int fromPosition, int toPosition);

        boolean isRowSelected(int position);

        void onRowSwiped(int position);

        void onRowSelected(RecyclerView.ViewHolder viewHolder);

        void onRowCleard(RecyclerView.ViewHolder viewHolder);
    }

    private final OnSectionDragDropListener listener;

    public SectionReorderCallback(OnSectionDragDropListener listener) {
        this.listener = listener;
    }

    private static boolean isSectionRow(RecyclerView.ViewHolder viewHolder) {
        return viewHolder instanceof MyHomeEditPageAdapter.SectionViewHolder;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // drags start from the handle through OnStartDragListener
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swipe is on for every row here; getMovementFlags still gives header rows no swipe
        // direction.
        return true;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Header rows get 0, so they can be neither dragged nor swiped.
        if (!isSectionRow(viewHolder))
            return 0;
        // Example: an unselected section row gets START|END only, so it can be swiped to select it
        // but not dragged until selected.
        int dragFlags = listener.isRowSelected(viewHolder.getBindingAdapterPosition())
                ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        // START and END follow the layout direction, so swipes also work in right-to-left layouts.
        return makeMovementFlags(dragFlags, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Called each time the dragged row passes another, with both positions read at that
        // moment.
        return listener.onRowMoved(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The direction is ignored: a swipe either way goes to the listener as the same toggle.
        listener.onRowSwiped(viewHolder.getBindingAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Idle means the gesture ended; that case is handled in clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && isSectionRow(viewHolder))
            listener.onRowSelected(viewHolder);
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Super first restores the view's default drawing state, then the listener may restyle it.
        super.clearView(recyclerView, viewHolder);
        if (isSectionRow(viewHolder))
            listener.onRowCleard(viewHolder);
    }
}

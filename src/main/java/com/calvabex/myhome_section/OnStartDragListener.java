/*
 * Lets a row's handle start an ItemTouchHelper drag by hand.
 */
package com.calvabex.myhome_section;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}

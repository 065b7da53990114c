package com.calvabex.myhome_section;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets an adapter row hand its view holder to the ItemTouchHelper when the user starts dragging
 * it by its handle.
 */
public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}

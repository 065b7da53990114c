/*
 * Drives swipe and drag handling for the my-home edit list and paints the swipe feedback. Header
 * rows return no movement flags; every other row can be dragged up or down and swiped right.
 * Because long-press drag is off, ItemTouchHelper starts a drag only when startDrag is called.
 * Moves, swipes, selection and clearing are forwarded to an OnSectionDragDropListener, which owns
 * the list data. During a swipe, onChildDraw paints a coloured strip with an icon and label behind
 * the row, red "REMOVE SECTION" when the listener reports the row selected and green "ADD SECTION"
 * otherwise.
 */
package com.calvabex.myhome_section;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.adapter.MyHomeEditPageAdapter;
import com.calvabex.mflib_common.R;

public class SectionReorderCallback extends ItemTouchHelper.Callback {

    private OnSectionDragDropListener dragDropListener;

    public SectionReorderCallback(OnSectionDragDropListener listener) {
        this.dragDropListener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Zero flags keep both header types fixed: they can be neither dragged nor swiped.
        if ((viewHolder instanceof MyHomeEditPageAdapter.ListHeaderViewHolder)
                || (viewHolder instanceof MyHomeEditPageAdapter.MoreTopicsHeaderViewHolder)) {
            return 0;
        }
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // The listener's return value tells ItemTouchHelper whether the move was applied.
        return dragDropListener.onRowMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The direction is not passed on because RIGHT is the only swipe direction allowed.
        dragDropListener.onRowSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The listener hears about selection only when a drag or swipe starts on a section row;
        // super still runs for every row.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof MyHomeEditPageAdapter.SectionViewHolder) {
                dragDropListener.onRowSelected(viewHolder);
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Matches onSelectedChanged: only section rows are reported when the interaction ends.
        if (viewHolder instanceof MyHomeEditPageAdapter.SectionViewHolder) {
            dragDropListener.onRowCleard(viewHolder);
        }
        super.clearView(recyclerView, viewHolder);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        // Only swipes are drawn here; drags use the default drawing in super.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

            // Clipping to the strip from the row's left edge to left + dX keeps the background,
            // icon and text inside the area the sliding row has uncovered.
            c.clipRect(viewHolder.itemView.getLeft(), viewHolder.itemView.getTop(), viewHolder.itemView.getLeft() + (int) dX,
                    viewHolder.itemView.getBottom());

            ColorDrawable bgColor;
            Drawable icon;
            String text;
            if (dragDropListener.isRowSelected(viewHolder.getAdapterPosition())) {
                bgColor = new ColorDrawable(Color.rgb(170, 0, 0));
                icon = ContextCompat.getDrawable(recyclerView.getContext(), R.drawable.ic_remove_circle);
                text = "REMOVE SECTION";
            } else {
                bgColor = new ColorDrawable(Color.rgb(0, 102, 0));
                icon = ContextCompat.getDrawable(recyclerView.getContext(), R.drawable.ic_add_circle);
                text = "ADD SECTION";
            }
            // mutate keeps setTint below from changing other users of the same drawable.
            icon = icon.mutate();
            bgColor.setBounds(viewHolder.itemView.getLeft(), viewHolder.itemView.getTop(), viewHolder.itemView.getLeft() + (int) dX, viewHolder.itemView.getBottom());
            bgColor.draw(c);

            int sideMargin = recyclerView.getContext().getResources().getDimensionPixelOffset(R.dimen.sideMargin);
            // Icon and label are drawn only after the swipe passes sideMargin, so a short swipe
            // shows just the colour.
            if (dX > sideMargin) {
                icon.setTint(Color.WHITE);
                int iconSize = icon.getIntrinsicHeight();
                int halfIcon = iconSize / 2;
                int itemHeight = viewHolder.itemView.getBottom() - viewHolder.itemView.getTop();
                // Centres the icon vertically: a 120 px row and a 48 px icon give top = row top +
                // 36.
                int top = viewHolder.itemView.getTop() + ((itemHeight / 2) - halfIcon);
                int offset = sideMargin;
                int left = viewHolder.itemView.getLeft() + offset;
                icon.setBounds(left, top, left + icon.getIntrinsicWidth(), top + icon.getIntrinsicHeight());
                icon.draw(c);

                TextPaint textPaint = new TextPaint();
                textPaint.setAntiAlias(true);
                textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, recyclerView.getContext().getResources().getDisplayMetrics()));
                textPaint.setColor(Color.WHITE);
                textPaint.setTypeface(Typeface.DEFAULT_BOLD);

                // Baseline is half the row height plus half the text size: a 120 px row with 54 px
                // text draws at row top + 87.
                int offsetY = (int) ((itemHeight / 2.0) + (textPaint.getTextSize() / 2.0));

                int textLeft = viewHolder.itemView.getLeft() + offset + iconSize;
                // Leaves half of sideMargin between the icon and the label when the icon has a
                // size.
                int xAxis = iconSize > 0 ? (sideMargin / 2) : 0;
                c.drawText(text, textLeft + xAxis, viewHolder.itemView.getTop() + offsetY, textPaint);
            }
            // The row is moved here because super.onChildDraw, which would normally translate it,
            // is not called for swipes.
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * Implemented by the edit screen; positions are adapter positions taken from the view holders.
     */
    public interface OnSectionDragDropListener {
        void onRowSwiped(int fromPosition);

        boolean onRowMoved(int fromPosition, int toPosition);

        void onRowSelected(RecyclerView.ViewHolder itemViewHolder);

        boolean isRowSelected(int position);

        void onRowCleard(RecyclerView.ViewHolder itemViewHolder);
    }

}

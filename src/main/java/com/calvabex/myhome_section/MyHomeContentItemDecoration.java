/*
 * Lays out the phone home feed in a RecyclerView grid by reading each item's adapter view type.
 * For most types it writes margins into the child's GridLayoutManager layout params and sets
 * padding and a white rounded-rect background; only type 7 fills outRect. Header cards (type 3),
 * banner runs (types 4 and 5) and the two-column media grid (type 7) are drawn as one visual card
 * by looking ahead at the types of following items to decide which corners to round.
 * getItemOffsets runs during layout, and onDrawOver then draws a divider inside the bottom padding
 * that getItemOffsets gave type 5 items.
 */
package com.calvabex.myhome_section;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.DrawableUtils;

public class MyHomeContentItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Base unit in pixels for margins, paddings and corner radii; half of it is the gutter between
     * media columns and the divider inset.
     */
    int space;
    /**
     * How many following items count as the next row for non-media types; with 1 only the item at
     * position + 1 is checked.
     */
    int columnCount = 1;
    /**
     * Number of media items per row, used for the type 7 look-ahead.
     */
    int mediaColumnCount = 2;

    Drawable divider;

    public MyHomeContentItemDecoration(int space, Drawable divider) {
        this.space = space;
        this.divider = divider;
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        // Equals the bottom padding getItemOffsets gives type 5 items, so the line sits at the top
        // of that padding; with space 16 it runs from bottom - 8 to bottom - 7.
        final int borderThickness = space / 2;

        final int childCount = parent.getChildCount();

        final RecyclerView.Adapter adapter = parent.getAdapter();

        for (int i = 0; i < childCount; i++) {

            final View child = parent.getChildAt(i);

            final int position = parent.getChildAdapterPosition(child);

            final int viewType = adapter.getItemViewType(position);

            // items of view type 5 get a one pixel divider line above their bottom padding
            if(viewType == 5){
                int left = child.getLeft();
                int right  = child.getRight();
                int top = child.getBottom() - borderThickness;
                int bottom = child.getBottom() - borderThickness + 1;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {

        if (parent.getAdapter() == null) {
            return;
        }

        final Resources resources = parent.getContext().getResources();

        final int totalCount = parent.getAdapter().getItemCount();
        final int position = parent.getChildAdapterPosition(view);
        final int viewType = parent.getAdapter().getItemViewType(position);
        final GridLayoutManager.LayoutParams p = (GridLayoutManager.LayoutParams) view.getLayoutParams();

        // whether the items of the next row share this item's type, and the last type looked at
        boolean isTypeSame = true;
        int nextType = 0;

        // Type 7 does its own look-ahead by mediaColumnCount, so it skips this one and leaves
        // isTypeSame true and nextType 0.
        if (viewType != 7) {
            final int nextPosition = position + columnCount;
            // An item with no following row counts as the end of its run and gets closing corners.
            // With columnCount 1 the loop reads only position + 1, and nextType ends as the first
            // type that differs or the last one read.
            if (nextPosition < totalCount) {
                for (int i = position + 1; i <= nextPosition; i++) {
                    nextType = parent.getAdapter().getItemViewType(i);
                    if (!isSameType(viewType, nextType)) {
                        isTypeSame = false;
                        break;
                    }
                }
            } else {
                isTypeSame = false;
            }
        }

        if (viewType == 1) {

            p.bottomMargin = resources.getDimensionPixelOffset(R.dimen.myhome_alert_vertical_margin);
            p.topMargin = resources.getDimensionPixelOffset(R.dimen.myhome_alert_vertical_margin);
            p.leftMargin = resources.getDimensionPixelOffset(R.dimen.myhome_alert_horizontal_margin);
            p.rightMargin = resources.getDimensionPixelOffset(R.dimen.myhome_alert_horizontal_margin);

        } else if (viewType == 6 ||
                viewType == 14 ||
                viewType == 15 ||
                viewType == 11 ||
                viewType == 12
        ) {

            // Full-width card types get side margins only; a top margin is set just under a list
            // header.
            p.leftMargin = p.rightMargin = space;
            if(isPreviousItemListHeader(parent, position)){
                p.topMargin = space / 2;
            }

        } else if (viewType == 3) {

            p.leftMargin = space;
            p.rightMargin = space;
            if(isPreviousItemListHeader(parent, position)){
                p.topMargin = space / 2;
            }else {
                p.topMargin = space;
            }

            DrawableUtils.RectDrawable background = new DrawableUtils.RectDrawable(Color.WHITE);

            // When a banner or media item follows, the header rounds only its first two corners so
            // it joins the card below; otherwise all four corners are rounded.
            if(nextType == 4 ||
                    nextType == 5 ||
                    nextType == 7
            ){
                background.setCorners(space, space, 0, 0);
            }else {
                background.setCorners(space, space, space, space);
            }

            view.setBackground(background);

        } else if (viewType == 4 || viewType == 5) {

            p.leftMargin = space;
            p.rightMargin = space;

            DrawableUtils.RectDrawable background = new DrawableUtils.RectDrawable(Color.WHITE);
            // Inside a run of 4 and 5 items no corner is rounded; the last item of the run rounds
            // its last two corners to close the card.
            if (isTypeSame) {
                background.setCorners(0, 0, 0, 0);
            } else {
                background.setCorners(0, 0, space, space);
            }

            view.setBackground(background);


            // The space / 2 bottom padding on type 5 is where onDrawOver draws its divider.
            if(viewType == 5){
                view.setPadding(space, 0, space, space / 2);
            }else{
                view.setPadding(space, 0, space, 0);
            }

        } else if (viewType == 7) {

            int type, spanIndex = p.getSpanIndex();
            boolean bottomItem;
            boolean isEqualInRow;
            int rightRadius = 0;
            int leftRadius = 0;

            // Checks the next mediaColumnCount items: with 10 items, position 8 gives nextPosition
            // 10 and is a bottomItem, while position 7 reads items 8 and 9, and any other type
            // there marks this as the last media row.
            final int nextPosition = position + mediaColumnCount;
            if (nextPosition < totalCount) {
                isEqualInRow = true;
                for (int i = position + 1; i <= nextPosition; i++) {
                    type = parent.getAdapter().getItemViewType(i);
                    if (viewType != type) {
                        isEqualInRow = false;
                        break;
                    }
                }
                bottomItem = false;
            } else {
                bottomItem = true;
                isEqualInRow = false;
            }


            // Span 0 is the left column and span 1 the right; each pads its outer side by space
            // and its inner side by space / 2, and only the left column gets a bottom margin as a
            // bottomItem.
            if (spanIndex == 0) {
                view.setPadding(space, 0, space / 2, 0);

                if (bottomItem || !isEqualInRow) {
                    if (bottomItem) {
                        p.bottomMargin = space;
                    }
                    leftRadius = space;
                }

                outRect.left = space;
                outRect.right = 0;

            } else if (spanIndex == 1) {
                view.setPadding(space / 2, 0, space, 0);

                if (bottomItem || !isEqualInRow) {
                    rightRadius = space;
                }

                outRect.left = 0;
                outRect.right = space;
            }


            // rightRadius goes in the third corner argument and leftRadius in the fourth, so only
            // a closing row gets rounded corners.
            DrawableUtils.RectDrawable mediaBacground = new DrawableUtils.RectDrawable(Color.WHITE);
            mediaBacground.setCorners(0, 0, rightRadius, leftRadius);
            view.setBackground(mediaBacground);

        }

        // Runs after the type branches, so for the first item this top margin replaces any set
        // above; type 1 uses its own taller dimension instead of the plain one.
        if (position == 0) {

            p.topMargin = resources.getDimensionPixelOffset(R.dimen.myhome_dummy_header_height);

            if(viewType == 9){
                p.topMargin += space;
            }else if (viewType == 1){
                p.topMargin = resources.getDimensionPixelOffset(R.dimen.myhome_dummy_header_height_with_alert);
            }

        } else if(viewType == 9){
            p.topMargin = space;
        }

        // The last item ends with a bottom margin of space, overriding the alert margin for type
        // 1.
        if (position == totalCount - 1) {
            p.bottomMargin = space;
        }


    }


    /**
     * Reads the adapter type of the item just before position; type 2 is treated as a list header.
     */
    private boolean isPreviousItemListHeader(RecyclerView parent, int position){
        int previousViewType = parent.getAdapter().getItemViewType(position - 1);
        return previousViewType == 2;
    }

    // view types 4 and 5 count as one type
    private boolean isSameType(int viewType, int nextType) {
        boolean isBanner = viewType == 4 || viewType == 5;
        if (isBanner) {
            return nextType == 4 || nextType == 5;
        } else {
            return viewType == nextType;
        }
    }
}

/*
 * Lays out the tablet home feed by reading each item's view type and writing margins into
 * GridLayoutManager layout params, padding and a white rounded-rect background, leaving outRect
 * untouched. Banner items (types 4 and 5) and media items (type 7) form multi-column cards whose
 * column comes from the span index and whose column count depends on the screen orientation read
 * from the resources configuration. Looking ahead at the types of following items decides which
 * row closes a card and gets rounded corners. onDrawOver then draws a divider inside the bottom
 * padding given to type 5 items.
 */
package com.calvabex.myhome_section;

import android.content.res.Configuration;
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

public class MyHomeContentItemDecorationTablet extends RecyclerView.ItemDecoration {

    /**
     * Pixel unit for margins, paddings and corner radii; column counts here come from orientation
     * rather than fields.
     */
    int space;

    Drawable divider;

    public MyHomeContentItemDecorationTablet(int space, Drawable divider) {
        this.space = space;
        this.divider = divider;
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        // Matches the space / 2 bottom padding that getItemOffsets gives type 5, so the one pixel
        // line is drawn at the top of that padding.
        final int borderThickness = space / 2;

        final int childCount = parent.getChildCount();

        final RecyclerView.Adapter adapter = parent.getAdapter();

        if(adapter != null) {

            for (int i = 0; i < childCount; i++) {

                final View child = parent.getChildAt(i);

                final int position = parent.getChildAdapterPosition(child);

                if (position >= 0) { //check is still child exist

                    final int viewType = adapter.getItemViewType(position);

                    // items of view type 5 get a one pixel divider line above their bottom padding
                    if(viewType == 5) {
                        int left = child.getLeft();
                        int right = child.getRight();
                        int top = child.getBottom() - borderThickness;
                        int bottom = child.getBottom() - borderThickness + 1;
                        divider.setBounds(left, top, right, bottom);
                        divider.draw(c);
                    }
                }
            }

        }
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {

        if (parent.getAdapter() == null) {
            return;
        }

        final int position = parent.getChildAdapterPosition(view);
        final int totalCount = parent.getAdapter().getItemCount();
        final int viewType = parent.getAdapter().getItemViewType(position);

        final Resources resources = parent.getContext().getResources();
        // Orientation decides how many banner and media columns a row holds and which span index
        // is the rightmost.
        final int orientation = resources.getConfiguration().orientation;
        final boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

        final GridLayoutManager.LayoutParams p = (GridLayoutManager.LayoutParams) view.getLayoutParams();

        if (viewType == 1) {

            p.bottomMargin = resources.getDimensionPixelOffset(R.dimen.myhome_alert_vertical_margin);
            p.topMargin = resources.getDimensionPixelOffset(R.dimen.myhome_alert_vertical_margin);

        } else if (viewType == 3) {

            p.topMargin = space;

            // Only the single next item is checked; a following banner or media item makes the
            // header round only its first two corners so it joins the card below.
            int nextType = parent.getAdapter().getItemViewType(position + 1);

            DrawableUtils.RectDrawable background = new DrawableUtils.RectDrawable(Color.WHITE);

            if(nextType == 4 ||
                    nextType == 5 ||
                    nextType == 7
            ){
                background.setCorners(space, space, 0, 0);
            } else {
                background.setCorners(space, space, space, space);
            }


            view.setBackground(background);


        } else if (viewType == 4 || viewType == 5) {

            int spanIndex = p.getSpanIndex();
            boolean bottomItem;
            boolean isEqualInRow;
            int rightRadius = 0;
            int leftRadius = 0;
            // view type 5 keeps room for its divider line
            int bottomPadding = viewType == 5 ? space / 2 : 0;

            // Looks two items ahead with isSameType, so mixed 4 and 5 items still count as one
            // run, and an item with fewer than two items after it is a bottomItem. With 12 items,
            // position 9 reads 10 and 11, while position 10 gives nextPosition 12 and is a
            // bottomItem.
            final int nextPosition = position + 2;

            if (nextPosition < totalCount) {
                isEqualInRow = true;
                int type;
                for (int i = position + 1; i <= nextPosition; i++) {
                    type = parent.getAdapter().getItemViewType(i);
                    if (!isSameType(viewType, type)) {
                        isEqualInRow = false;
                        break;
                    }
                }
                bottomItem = false;
            } else {
                bottomItem = true;
                isEqualInRow = false;
            }

            // Span 0 is the left column; in portrait span 2 is the right column, while in
            // landscape span 2 is an inner column with half gutters on both sides and span 3 is
            // the right one. Only outer columns pad their outer side by space and round a corner
            // when closing the card.
            if (spanIndex == 0) {

                view.setPadding(space, 0, space / 2, bottomPadding);

                if (bottomItem || !isEqualInRow) {
                    if (bottomItem) {
                        p.bottomMargin = space;
                    }
                    leftRadius = space;
                }

            } else if (spanIndex == 2) {

                if (isLandscape) {
                    view.setPadding(space / 2, 0, space / 2, bottomPadding);
                } else {
                    view.setPadding(space / 2, 0, space, bottomPadding);

                    if (bottomItem || !isEqualInRow) {
                        rightRadius = space;
                    }
                }
            } else if (isLandscape && spanIndex == 3) {

                view.setPadding(space / 2, 0, space, bottomPadding);

                if (bottomItem || !isEqualInRow) {
                    rightRadius = space;
                }
            }

            // rightRadius fills the third corner argument and leftRadius the fourth; both stay 0
            // unless this row closes the run.
            DrawableUtils.RectDrawable mediaBacground = new DrawableUtils.RectDrawable(Color.WHITE);
            mediaBacground.setCorners(0, 0, rightRadius, leftRadius);
            view.setBackground(mediaBacground);

        } else if (viewType == 7) {

            int spanIndex = p.getSpanIndex();


            int type;
            boolean bottomItem;
            boolean isEqualInRow;
            int rightRadius = 0;
            int leftRadius = 0;

            // The span lookup gives type 7 two spans, so spans 0, 2 and 4 are the first, second
            // and third media column; landscape fits three per row and portrait two.
            int columnCount = isLandscape ? 3 : 2;

            final int nextPosition = position + columnCount;
            // Same look-ahead as banners but by columnCount and with an exact type match: in
            // landscape, position 5 of 8 items gives nextPosition 8 and is a bottomItem.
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

            if (spanIndex == 0) {

                view.setPadding(space, 0, space / 2, 0);

                if (bottomItem || !isEqualInRow) {
                    if (bottomItem) {
                        p.bottomMargin = space;
                    }
                    leftRadius = space;
                }

            } else if (spanIndex == 2) {

                if(isLandscape) {
                    view.setPadding(space / 2, 0, space / 2, 0);
                }else{
                    view.setPadding(space / 2, 0, space, 0);

                    if (bottomItem || !isEqualInRow) {
                        rightRadius = space;
                    }
                }

            }else if (spanIndex == 4) {

                view.setPadding(space / 2, 0, space, 0);

                if (bottomItem || !isEqualInRow) {
                    rightRadius = space;
                }
            }

            DrawableUtils.RectDrawable mediaBacground = new DrawableUtils.RectDrawable(Color.WHITE);
            mediaBacground.setCorners(0, 0, rightRadius, leftRadius);
            view.setBackground(mediaBacground);

        }

        // Runs after the type branches, so the first item's top margin replaces any set above; an
        // alert at the top uses its taller dimension plus space.
        if (position == 0) {
            p.topMargin = resources.getDimensionPixelOffset(R.dimen.myhome_dummy_header_height);

            if(viewType == 9){
                p.topMargin += space;
            }else if (viewType == 1){
                p.topMargin = resources.getDimensionPixelOffset(R.dimen.myhome_dummy_header_height_with_alert)
                        + space;
            }

        } else if(viewType == 9){
            p.topMargin = space;
        }

        // The final item gets a bottom margin of space, overriding an alert's own bottom margin.
        if(position == totalCount - 1){
            p.bottomMargin = space;
        }

    }

    private int getNextRowItemType(int viewType, int position, int columnCount, int totalCount){
        return viewType;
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

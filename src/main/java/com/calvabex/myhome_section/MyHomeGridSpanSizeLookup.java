/*
 * Tells GridLayoutManager how many spans each home feed item takes, based on its type from
 * ItemTypeListener. On phones media items (type 7) take one span and everything else the full
 * width, while tablets give media two spans, type 5 half the span count and type 4 half only in
 * landscape.
 */
package com.calvabex.myhome_section;

import androidx.recyclerview.widget.GridLayoutManager;

public class MyHomeGridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    /**
     * Supplies the item type for a position; getSpanSize reads nothing else about the item.
     */
    public interface ItemTypeListener {
        int getItemType(int position);
    }

    private final ItemTypeListener itemTypeListener;
    private final boolean isPhone;
    private final boolean isLandscape;
    private final int spanCount;

    public MyHomeGridSpanSizeLookup(ItemTypeListener itemTypeListener, boolean isPhone, boolean isLandscape, int spanCount) {
        this.itemTypeListener = itemTypeListener;
        this.isPhone = isPhone;
        this.isLandscape = isLandscape;
        this.spanCount = spanCount;
    }

    @Override
    public int getSpanSize(int position) {
        int itemType = itemTypeListener.getItemType(position);

        if(isPhone){
            if (itemType == 7) {
                return 1;
            }else{
                return spanCount;
            }
        }else{
            if (itemType == 7) {
                return 2;
            }else if(itemType == 5){
                // Integer division: with a spanCount of 4, type 5 takes 2 spans so two fit side by
                // side; an odd spanCount rounds down.
                return spanCount / 2;
            }else if (itemType == 4) {
                // half width only in landscape
                return isLandscape ? spanCount / 2 : spanCount;
            }
            else if(itemType == 1
                    || itemType == 6
                    || itemType == 9
                    || itemType == 12
                    || itemType == 2
                    || itemType == 3
                    || itemType == 14
                    || itemType == 15
                    || itemType == 11){
                return spanCount;
            }else{
                return spanCount;
            }
        }
    }
}

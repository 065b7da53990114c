/*
 * A ListPopupWindow that draws its own list of PopupMenuItem rows. Callers build the list with the
 * add methods, which create it on first use, then call show(). show() needs at least one add call
 * and an anchor, and builds a fresh adapter on each call. The adapter reads the outer list
 * directly and sorts each row into one of three kinds: a header (only at position 0), a divider,
 * or a regular item. Only regular items are enabled. setSelection marks rows as checked, and
 * calculateWidth sizes the window to the widest title.
 */
package com.calvabex.popupmenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.ListPopupWindow;

import com.calvabex.mflib_common.R;

import java.util.ArrayList;
import java.util.Arrays;

public class PopupMenu extends ListPopupWindow {

    /**
     * Stays null until the first add; show() and calculateWidth throw while it is null.
     */
    private ArrayList<PopupMenuItem> popupMenuItems;

    /**
     * The window is created with the anchor's context; the width is in pixels and can later be
     * replaced by calculateWidth.
     */
    public PopupMenu(View anchor, int width) {
        super(anchor.getContext());
        setWidth(width);
        setAnchorView(anchor);
    }

    public void addHeaderMenuItem(PopupMenuItem headerMenuItem) {
        if (null == popupMenuItems) {
            popupMenuItems = new ArrayList<>(1);
        }
        // Always inserted at index 0. An earlier header is pushed to position 1, where the adapter
        // draws it as a regular, enabled item.
        popupMenuItems.add(0, headerMenuItem);
    }

    public void addHeaderMenuItem(String headerMenuTitle) {
        addHeaderMenuItem(new PopupMenuItem(headerMenuTitle));
    }

    public void addDivider() {
        // A divider added before any item is silently dropped.
        if (null != popupMenuItems)
            popupMenuItems.add(new PopupMenuItem());
    }

    public void addMenuItem(PopupMenuItem menuItem) {
        if (null == popupMenuItems) {
            popupMenuItems = new ArrayList<>(1);
        }
        popupMenuItems.add(menuItem);
    }

    public void addMenuItem(String strMenuItem) {
        if (null == popupMenuItems) {
            popupMenuItems = new ArrayList<>(1);
        }
        // The id equals the current list size, with headers and dividers counted. For example,
        // after one header and one item, the new item gets id 2.
        addMenuItem(new PopupMenuItem(popupMenuItems.size(), strMenuItem));
    }

    public void addMenuItems(PopupMenuItem[] menuItems) {
        // Replaces the whole list, including any header or items added before.
        popupMenuItems = new ArrayList<PopupMenuItem>(menuItems.length);
        popupMenuItems.addAll(Arrays.asList(menuItems));
    }

    public void addMenuItems(ArrayList<String> menuItems) {
        if (null == popupMenuItems) {
            popupMenuItems = new ArrayList<>(menuItems.size());
        } else {
            popupMenuItems.ensureCapacity(popupMenuItems.size() + menuItems.size());
        }
        for (int i = 0; i < menuItems.size(); i++) {
            // Ids come from the position in the argument, starting at 0 even when appending. An
            // empty string becomes a divider through the two-argument constructor.
            popupMenuItems.add(new PopupMenuItem(i, menuItems.get(i)));
        }
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        // Earlier checks are never cleared, so several items can show as checked. A negative
        // position marks nothing.
        if (null != popupMenuItems && position >= 0 && popupMenuItems.size() > position)
            popupMenuItems.get(position).setChecked();
    }

    @Override
    public void show() {
        if (null == popupMenuItems) {
            // Both checks run before the adapter is set, so a misconfigured menu fails here rather
            // than inside the list.
            throw new IllegalStateException("No menu items added.");
        }
        if (null == getAnchorView()) {
            throw new IllegalStateException("Anchor view not specified");
        }
        // A new adapter on every call means items added between two shows appear the next time.
        setAdapter(new PopupMenuListAdapter(getAnchorView().getContext()));
        super.show();
    }

    /**
     * Measures each title with the given view's paint and adds a pixel offset from resources. For
     * example, a widest title of 120.6 px plus an offset of 32 gives a width of 152. The new width
     * takes effect the next time the window is shown.
     */
    public void calculateWidth(AppCompatTextView textView) {
        if (null != popupMenuItems) {
            int minOffset = textView.getResources().getDimensionPixelOffset(R.dimen.popupMenuWidthOffset);
            float maxWidth = 0;
            for (PopupMenuItem menuItem : popupMenuItems) {
                float menuItemWidth = textView.getPaint().measureText(menuItem.getTitle());
                if (menuItemWidth > maxWidth)
                    maxWidth = menuItemWidth;
            }
            setWidth((int) maxWidth + minOffset);
        } else
            throw new IllegalStateException("Cannot calculate width as no menu items are added!");
    }

    /**
     * Passes nothing to ArrayAdapter's own storage and overrides getCount and getItem, so the
     * outer popupMenuItems is the only source of rows.
     */
    class PopupMenuListAdapter extends ArrayAdapter<PopupMenuItem> {

        /**
         * getViewTypeCount is not overridden, so the list treats all three kinds as one recyclable
         * type.
         */
        private final int MENU_TYPE_HEADER = 0, MENU_TYPE_MENU_ITEM = 1, MENU_TYPE_DIVIDER = 2;

        public PopupMenuListAdapter(Context context) {
            super(context, -1);
        }

        @Override
        public int getCount() {
            return popupMenuItems.size();
        }

        @Override
        public PopupMenuItem getItem(int position) {
            return popupMenuItems.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            // A header flag counts only at position 0, and the header test runs before the divider
            // test.
            return (position == 0 && popupMenuItems.get(position).isHeader()) ?
                    MENU_TYPE_HEADER : (popupMenuItems.get(position).isDivider() ? MENU_TYPE_DIVIDER : MENU_TYPE_MENU_ITEM);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list consult isEnabled for each row instead of treating
            // every row as clickable.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) == MENU_TYPE_MENU_ITEM;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int itemViewType = getItemViewType(position);

            if (itemViewType == MENU_TYPE_DIVIDER) {
                // Divider views are built new on every call, 1 px tall and gray, and are never
                // recycled into.
                convertView = new View(getContext());
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
                convertView.setBackground(new ColorDrawable(Color.GRAY));
                int padding = getContext().getResources().getDimensionPixelSize(R.dimen.sidePadding);
                convertView.setPadding(padding, padding, padding, padding);
                convertView.setEnabled(false);
                convertView.setClickable(false);
            } else if (itemViewType == MENU_TYPE_HEADER) {
                // The header view is inflated new each time and gets no tag, so it cannot later be
                // mistaken for a menu item view.
                convertView = View.inflate(getContext(), R.layout.popup_menu_header_item, null);
                ((AppCompatTextView) convertView.findViewById(android.R.id.title)).setText(popupMenuItems.get(position).getTitle());
                convertView.setEnabled(false);
                convertView.setClickable(false);
            } else {
                PopupMenuItem item = popupMenuItems.get(position);
                MenuItemViewHolder viewHolder;
                // Only menu item views carry a view holder tag, so header and divider views are never reused here
                if (null != convertView && convertView.getTag() != null) {
                    viewHolder = (MenuItemViewHolder) convertView.getTag();
                } else {
                    convertView = View.inflate(getContext(), R.layout.popup_menu_item, null);
                    viewHolder = new MenuItemViewHolder();
                    viewHolder.tvMenuTitle = (AppCompatTextView) convertView.findViewById(android.R.id.title);
                    viewHolder.ivMenuIcon = (AppCompatImageView) convertView.findViewById(android.R.id.icon);
                    viewHolder.ivChecked = (AppCompatImageView) convertView.findViewById(android.R.id.selectedIcon);
                    convertView.setTag(viewHolder);
                }
                if (item.isChecked()) {
                    // INVISIBLE keeps the check mark's space, so titles line up whether or not a
                    // row is checked.
                    viewHolder.ivChecked.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.ivChecked.setVisibility(View.INVISIBLE);
                }
                viewHolder.tvMenuTitle.setText(item.getTitle());
                // Only a positive resource id shows an icon; the default 0 removes the icon's
                // space with GONE.
                if (item.getDrawableResId() > 0) {
                    viewHolder.ivMenuIcon.setVisibility(View.VISIBLE);
                    viewHolder.ivMenuIcon.setImageResource(item.getDrawableResId());
                } else {
                    viewHolder.ivMenuIcon.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        class MenuItemViewHolder {
            AppCompatTextView tvMenuTitle;
            AppCompatImageView ivMenuIcon, ivChecked;
        }
    }
}

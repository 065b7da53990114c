/*
 * Holds the data for one popup menu row: an id, a title, an optional icon resource, and flags for
 * checked, divider and header. The constructor chosen decides the kind. The no-argument
 * constructor, or an empty or null title in the (int, String) constructor, makes a divider; the
 * title-only constructor makes a header; the others make regular items. PopupMenu reads these
 * flags to pick the row's view and whether it is enabled.
 */
package com.calvabex.popupmenu;

import android.text.TextUtils;

public class PopupMenuItem {

    private int menuId;
    /**
     * The "-" default survives only for dividers made with the no-argument constructor, and
     * PopupMenu.calculateWidth measures it.
     */
    private String title = "-";
    private int drawableResId = 0;
    private boolean isChecked = false, isDivider = false, isHeader = false;

    public PopupMenuItem() {
        isDivider = true;
    }

    public PopupMenuItem(int menuId, String title, int drawableResId) {
        this.menuId = menuId;
        this.title = title;
        this.drawableResId = drawableResId;
    }

    public PopupMenuItem(int menuId, String title,int drawableResId, boolean isChecked) {
        this.menuId = menuId;
        this.title = title;
        this.drawableResId = drawableResId;
        this.isChecked = isChecked;
    }

    public PopupMenuItem(int menuId, String title) {
        this.menuId = menuId;
        // The title is still stored, even when it is empty or null.
        if (TextUtils.isEmpty(title))
            isDivider = true;
        this.title = title;
    }

    public PopupMenuItem(int menuId, String title, boolean isChecked) {
        this.menuId = menuId;
        this.title = title;
        this.isChecked = isChecked;
    }

    /**
     * Header items keep menu id 0 and no icon.
     */
    public PopupMenuItem(String title) {
        this.title = title;
        this.isHeader = true;
    }

    public void setDrawableResId(int drawableResId){
        this.drawableResId = drawableResId;
    }
    /**
     * There is no way to uncheck an item; once set, the mark stays for the item's lifetime.
     */
    public void setChecked() {
        isChecked = true;
    }

    public void setDivider() {
        this.isDivider = true;
    }

    public int getMenuId() {
        return menuId;
    }

    public String getTitle() {
        return this.title;
    }

    public int getDrawableResId() {
        return this.drawableResId;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public boolean isDivider() {
        return isDivider;
    }

    public boolean isHeader() {
        return isHeader;
    }
}

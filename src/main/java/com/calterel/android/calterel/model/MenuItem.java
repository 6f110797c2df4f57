/*
 * Describes a side menu row: regular entries come from the constructor, dividers from section(),
 * and isSection tells the two apart.
 */
package com.calterel.android.calterel.model;

/**
 * One entry of the side menu: its type (the screen it opens), icon and title; a section entry only splits the list.
 */
public class MenuItem {
    private int type;
    private int iconID;
    private String title;
    private boolean section;

    public int getType() {
        return type;
    }

    public int getIconID() {
        return iconID;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSection() {
        return section;
    }

    public MenuItem(int type, int iconResId, String title) {
        this.type = type;
        this.iconID = iconResId;
        this.title = title;
    }

    /**
     * A divider between groups of entries.
     */
    public static MenuItem section() {
        // A divider carries type -1, icon 0 and a null title, so check isSection before using
        // those values.
        MenuItem item = new MenuItem(-1, 0, null);
        item.section = true;
        return item;
    }
}

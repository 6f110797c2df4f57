/*
 * Image button used as a menu item's action view: a tap calls Menu.performIdentifierAction for the
 * stored item id, so the item is handled as if it had been chosen from the menu. setMenuData must
 * run first; until then a tap does nothing.
 */
package com.calterel.android.calterel.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * The action view of a toolbar menu item: an icon button that runs its menu item's action when tapped.
 */
public class ActionButton extends AppCompatImageButton {

    private Menu menu;
    private int itemId;

    public ActionButton(Context context) {
        this(context, null);
    }

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Drops the default button background so only the icon shows.
        setBackground(null);
        setOnClickListener(v -> {
            if (menu != null) {
                menu.performIdentifierAction(itemId, 0);
            }
        });
    }

    /**
     * The menu and the item whose action a tap runs.
     */
    public void setMenuData(Menu menu, int itemId) {
        this.menu = menu;
        this.itemId = itemId;
    }

    public void setIcon(int drawableResId) {
        setImageResource(drawableResId);
    }
}

/*
 * A ViewPager with an on/off switch for user swiping: while it is off, both touch hooks return
 * false without running the ViewPager code.
 */
package com.calterel.android.calterel.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose finger swipe can be switched off; setCurrentItem still pages.
 */
public class SwipeViewPager extends ViewPager {

    private boolean swipeEnabled = true;

    public SwipeViewPager(Context context) {
        super(context);
    }

    public SwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When disabled, short-circuiting skips the super call, so the pager never takes touches
        // away from its children.
        return swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false also means the pager does not consume the gesture, so it can go to other
        // views.
        return swipeEnabled && super.onTouchEvent(ev);
    }
}

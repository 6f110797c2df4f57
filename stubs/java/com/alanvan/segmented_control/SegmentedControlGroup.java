// Stand-in for the segmented_control library's com.alanvan.segmented_control.SegmentedControlGroup: a row of
// SegmentedControlButtons of which one is selected. A tap on a segment selects it and calls the
// selected-option callback with its index; setSelectedIndex selects without calling it.
package com.alanvan.segmented_control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class SegmentedControlGroup extends LinearLayout {

    private int selectedIndex = -1;
    private Function1<? super Integer, Unit> onSelectedOptionChangeCallback;

    public SegmentedControlGroup(Context context) {
        this(context, null);
    }

    public SegmentedControlGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof SegmentedControlButton) {
            child.setOnClickListener(v -> {
                int i = getButtons().indexOf(v);
                if (i >= 0 && i != selectedIndex) {
                    setSelectedIndex(i, true);
                    if (onSelectedOptionChangeCallback != null) {
                        onSelectedOptionChangeCallback.invoke(i);
                    }
                }
            });
        }
    }

    private List<SegmentedControlButton> getButtons() {
        List<SegmentedControlButton> buttons = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof SegmentedControlButton) {
                buttons.add((SegmentedControlButton) getChildAt(i));
            }
        }
        return buttons;
    }

    public void setSelectedIndex(int index, boolean shouldAnimate) {
        List<SegmentedControlButton> buttons = getButtons();
        if (index < 0 || index >= buttons.size()) {
            return;
        }
        selectedIndex = index;
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setSelected(i == index);
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setOnSelectedOptionChangeCallback(Function1<? super Integer, Unit> callback) {
        this.onSelectedOptionChangeCallback = callback;
    }
}

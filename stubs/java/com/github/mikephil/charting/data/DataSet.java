// Stand-in for MPAndroidChart (v3.0.x) com.github.mikephil.charting.data.DataSet: a data set's entries, their bounds
// and the look-up of the entry closest to an x value.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> extends BaseDataSet<T> {

    protected List<T> mValues = null;
    protected float mYMax = -Float.MAX_VALUE;
    protected float mYMin = Float.MAX_VALUE;
    protected float mXMax = -Float.MAX_VALUE;
    protected float mXMin = Float.MAX_VALUE;

    public DataSet(List<T> values, String label) {
        super(label);
        this.mValues = values;
        if (mValues == null) {
            mValues = new ArrayList<T>();
        }
        calcMinMax();
    }

    @Override
    public void calcMinMax() {
        if (mValues == null || mValues.isEmpty()) {
            return;
        }
        mYMax = -Float.MAX_VALUE;
        mYMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        mXMin = Float.MAX_VALUE;
        for (T e : mValues) {
            if (e == null) {
                continue;
            }
            if (e.getY() < mYMin) {
                mYMin = e.getY();
            }
            if (e.getY() > mYMax) {
                mYMax = e.getY();
            }
            if (e.getX() < mXMin) {
                mXMin = e.getX();
            }
            if (e.getX() > mXMax) {
                mXMax = e.getX();
            }
        }
    }

    @Override
    public int getEntryCount() {
        return mValues.size();
    }

    public List<T> getValues() {
        return mValues;
    }

    public void setValues(List<T> values) {
        mValues = values;
        notifyDataSetChanged();
    }

    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    @Override
    public float getYMin() {
        return mYMin;
    }

    @Override
    public float getYMax() {
        return mYMax;
    }

    @Override
    public float getXMin() {
        return mXMin;
    }

    @Override
    public float getXMax() {
        return mXMax;
    }

    @Override
    public int getEntryIndex(T e) {
        return mValues.indexOf(e);
    }

    @Override
    public T getEntryForIndex(int index) {
        return mValues.get(index);
    }

    /** The entry whose x is closest to xValue; among entries with that x, the one closest to closestToY (if given). */
    @Override
    public T getEntryForXValue(float xValue, float closestToY) {
        T best = null;
        float bestDx = Float.MAX_VALUE;
        float bestDy = Float.MAX_VALUE;
        // Every entry is scanned, so unlike the library, whose look-up is a binary search that
        // assumes entries sorted by x, this also finds the closest entry in an unsorted list. On a
        // full tie the earliest entry is kept, and an empty list gives null.
        for (T e : mValues) {
            float dx = Math.abs(e.getX() - xValue);
            float dy = Float.isNaN(closestToY) ? 0f : Math.abs(e.getY() - closestToY);
            if (dx < bestDx || (dx == bestDx && dy < bestDy)) {
                best = e;
                bestDx = dx;
                bestDy = dy;
            }
        }
        return best;
    }
}

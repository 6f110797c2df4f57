/*
 * Plain row model for the home list: a fixed news list plus a mutable flag that chooses header or
 * widget placement.
 */
package com.calterel.android.calterel.model;

import java.util.List;

/**
 * The news row of the home list: in the header a pager of the given news, among the widgets a list that loads its
 * own news (the list is then null).
 */
public class MeteoNewsHomeList {

    private final List<MeteoNews> meteoNewsList;

    /**
     * Defaults to false, the widget placement; callers set it after construction to get the header
     * pager.
     */
    private boolean inHeader = false;

    public MeteoNewsHomeList(List<MeteoNews> meteoNewsList) {
        this.meteoNewsList = meteoNewsList;
    }

    public List<MeteoNews> getMeteoNewsList() {
        return meteoNewsList;
    }

    public boolean isInHeader() {
        return inHeader;
    }

    public void setInHeader(boolean inHeader) {
        this.inHeader = inHeader;
    }
}

/*
 * Decides whether a menu item carries a highlight tag by combining an optional expiry date with a
 * press counter kept in default SharedPreferences. The counter key joins menu id and creation
 * date, so a tag with a new creation date starts counting from zero. isHighlightedActive is true
 * until the expiry day begins or the counter reaches showCount, and setHighlightMenuTagPressed
 * advances that counter.
 */
package com.calterel.android.calterel.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HighlightMenuTag {

    /**
     * Gson-mapped payload; creation_date is a number used here only to build the preference key,
     * and expire_date is a dd-MM-yyyy string.
     */
    public class HighlightMenuTagBody {

        @SerializedName("creation_date")
        private long creatinDate;

        @SerializedName("expire_date")
        private String expireDate;

        @SerializedName("show_count")
        private int showCount;

        public long getCreatinDate() {
            return creatinDate;
        }

        public String getExpireDate() {
            return expireDate;
        }

        public int getShowCount() {
            return showCount;
        }

        public void setCreatinDate(long creatinDate) {
            this.creatinDate = creatinDate;
        }

        public void setExpireDate(String expireDate) {
            this.expireDate = expireDate;
        }

        public void setShowCount(int showCount) {
            this.showCount = showCount;
        }
    }

    /**
     * Filled with menu id then creation date, e.g. menu 5 and creation 1000 give
     * "highlight_menu_tag_is_shown_v2_5_1000".
     */
    private static String PREFERENCE_KEY = "highlight_menu_tag_is_shown_v2_%s_%s";
    private HighlightMenuTagBody body;
    private int menuId;

    public HighlightMenuTag(int menuId, HighlightMenuTagBody body) {
        this.menuId = menuId;
        this.body = body;

        // body must be non-null; a missing or zero show_count becomes 10, keeping the tag
        // highlighted for ten presses.
        if (this.body.getShowCount() == 0) {
            this.body.setShowCount(10);
        }
    }

    private boolean isAlreadyClicked(Context context) {
        String key = String.format(PREFERENCE_KEY, getMenuId(), getBody().getCreatinDate());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // A never-pressed tag counts as not clicked; with showCount 10 the tag turns off once the
        // stored count reaches 10.
        boolean ret = sharedPreferences.contains(key) && sharedPreferences.getInt(key, 0) >= getBody().getShowCount();
        return ret;
    }

    private boolean isDateExpire() {
        final String expireDate = getBody().getExpireDate();
        if (expireDate == null) {
            return false;
        }
        final DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ITALIAN);
        try {
            final Date date = dateFormat.parse(expireDate);
            final Date now = new Date();
            // The parsed date is midnight at the start of that day, so the tag expires as soon as
            // that day begins; unparsable strings are logged and count as not expired.
            if (date.getTime() < now.getTime()) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    public HighlightMenuTagBody getBody() {
        return body;
    }

    public int getMenuId() {
        return menuId;
    }

    public boolean isHighlightedActive(Context context) {
        return !isDateExpire() && !isAlreadyClicked(context);
    }

    public void setHighlightMenuTagPressed(Context context) {
        String key = String.format(PREFERENCE_KEY, getMenuId(), getBody().getCreatinDate());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The first press stores 1 and each later press adds one, with no upper bound.
        if (sharedPreferences.contains(key)) {
            int count = sharedPreferences.getInt(key, 0);
            count++;
            sharedPreferences.edit().putInt(key, count).apply();
        } else {
            sharedPreferences.edit().putInt(key, 1).apply();
        }
    }
}

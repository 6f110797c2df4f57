/*
 * Null-tolerant text helpers: on bad input each returns the input, null or a default instead of
 * throwing. The accent expansion builds the pattern for the places search. The two colour helpers
 * share one parser, so "ff0000" and "#FF0000" count as the same colour.
 */
package com.calterel.android.calterel.utils;

import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;

/**
 * Small text helpers shared by the screens and the database search.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * "lunedì 5" gives "Lunedì 5"; null and "" come back unchanged.
     */
    public static String capitalizeFirstLetter(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        // Upper-cases only the first char, using the default locale.
        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    /**
     * "12°" gives "12"; null comes back unchanged.
     */
    public static String removeDegreeSymbol(String value) {
        // Removes every "°", wherever it appears.
        return value == null ? null : value.replace("°", "");
    }

    /**
     * Turns every vowel of a lower-case query into a GLOB class that also matches its accented forms, so "perugia"
     * finds "Perùgia": "e" gives "[eèé]".
     */
    public static String addAccentOptionsToString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Only lower-case plain vowels expand; upper-case and accented letters pass through
        // unchanged, so the query must be lower-cased first.
        for (char c : value.toCharArray()) {
            switch (c) {
                case 'a': sb.append("[aàá]"); break;
                case 'e': sb.append("[eèé]"); break;
                case 'i': sb.append("[iìí]"); break;
                case 'o': sb.append("[oòó]"); break;
                case 'u': sb.append("[uùú]"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The integer value of the text, or 0 when it is null or not an integer.
     */
    public static int parseIntSafely(String value) {
        if (value == null) {
            return 0;
        }
        try {
            // Surrounding spaces are trimmed first: " 42 " gives 42, while "4.2" gives 0.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The colour of a "#RRGGBB" text, or null when it is not one.
     */
    public static Integer parseColorSafely(String hex) {
        if (hex == null || hex.isEmpty()) {
            return null;
        }
        try {
            // A missing "#" is added, so "ff0000" parses as "#ff0000".
            return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean isSameHexColor(String first, String second) {
        Integer a = parseColorSafely(first);
        Integer b = parseColorSafely(second);
        // Unparseable texts never match, so null against null gives false.
        return a != null && a.equals(b);
    }

    public static Spanned fromHtml(String html) {
        // Null becomes "", so callers always get a Spanned.
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }
}

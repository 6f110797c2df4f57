/*
 * Keeps news categories as one JSON array string under the "newsList" key of a private preferences
 * file. The reader turns each object element back into a category. It returns an empty list when
 * nothing is stored or when the string is not a JSON array. The writer serializes the whole list
 * and replaces the stored string.
 */
package com.calterel.android.calterel.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.calterel.android.calterel.model.MeteoNewsCategory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsManager {
    private static final String FILENAME = "calterel_news_data";

    public static ArrayList<MeteoNewsCategory> getNewsCategoriesList(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        ArrayList<MeteoNewsCategory> categories = new ArrayList<>();

        String stringCategories = sharedPreferences.getString("newsList", "");
        if (!stringCategories.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(stringCategories);
                // A single try wraps the whole loop. If building a category throws at some
                // element, the categories already added are kept and the remaining elements are
                // dropped. Elements that are not objects are skipped.
                for (int i=0; i<jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject != null) {
                        MeteoNewsCategory category = new MeteoNewsCategory(jsonObject);
                        categories.add(category);
                    }
                }
            } catch (Exception e) {}
        }
        return categories;
    }

    public static void setNewsCategoriesList(Context context, ArrayList<MeteoNewsCategory> categories) {
        SharedPreferences.Editor e = (context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE)).edit();
        JSONArray jsonArray = new JSONArray();
        for (MeteoNewsCategory category : categories) {
            try {
                // A category whose toJson throws is left out, and the rest are still saved.
                jsonArray.put(category.toJson());
            } catch (Exception ex) {}
        }
        e.putString("newsList", jsonArray.toString());
        // commit writes synchronously, so a read made right after this call sees the new list.
        e.commit();
    }
}

/*
 * Model of a news category whose news sit in an ArrayList and which converts to and from org.json
 * objects. The keys toJson writes (id, name, visible, news and the seven news fields) are exactly
 * the ones the JSON constructor reads. Renaming a key on one side only silently drops that field
 * when the saved list is reloaded.
 */
package com.calterel.android.calterel.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One news category of the listNews answer ("categoria": id, nome, visibile) with its news. toJson and the JSON
 * constructor round-trip it for the saved list of NewsManager.
 */
public class MeteoNewsCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /**
     * Kept as an int flag; a missing key reads back as 0.
     */
    private int visible;
    /**
     * Never null after construction, so the JSON constructor can add to it directly; setNewsList
     * can still replace it with null, which toJson tolerates.
     */
    private ArrayList<MeteoNews> newsList = new ArrayList<>();

    public MeteoNewsCategory() {
    }

    public MeteoNewsCategory(JSONObject json) throws JSONException {
        // toJson never writes a null field, because JSONObject.put with a null value removes the
        // key; the null fallback here restores such a field as null.
        id = json.optString("id", null);
        name = json.optString("name", null);
        visible = json.optInt("visible", 0);
        // optJSONArray returns null when the key is missing or not an array, leaving the list
        // empty.
        JSONArray news = json.optJSONArray("news");
        if (news != null) {
            for (int i = 0; i < news.length(); i++) {
                // getJSONObject throws JSONException if an entry is not an object, which aborts
                // the whole category.
                JSONObject item = news.getJSONObject(i);
                MeteoNews meteoNews = new MeteoNews();
                meteoNews.setId(item.optString("id", null));
                meteoNews.setTimestamp(item.optString("timestamp", null));
                meteoNews.setInfodata(item.optString("infodata", null));
                meteoNews.setImg(item.optString("img", null));
                meteoNews.setUrl(item.optString("url", null));
                meteoNews.setShareUrl(item.optString("shareUrl", null));
                meteoNews.setText(item.optString("text", null));
                newsList.add(meteoNews);
            }
        }
    }

    /**
     * Builds a fresh JSONObject on each call; news is always written, as an empty array when the
     * list is null or empty.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("visible", visible);
        JSONArray news = new JSONArray();
        if (newsList != null) {
            for (MeteoNews meteoNews : newsList) {
                JSONObject item = new JSONObject();
                item.put("id", meteoNews.getId());
                item.put("timestamp", meteoNews.getTimestamp());
                item.put("infodata", meteoNews.getInfodata());
                item.put("img", meteoNews.getImg());
                item.put("url", meteoNews.getUrl());
                item.put("shareUrl", meteoNews.getShareUrl());
                item.put("text", meteoNews.getText());
                news.put(item);
            }
        }
        json.put("news", news);
        return json;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public ArrayList<MeteoNews> getNewsList() {
        return newsList;
    }

    public void setNewsList(ArrayList<MeteoNews> newsList) {
        this.newsList = newsList;
    }
}

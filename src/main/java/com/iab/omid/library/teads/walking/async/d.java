/*
 * Task that passes null to the source's a(JSONObject) on the background thread and returns null.
 */
package com.iab.omid.library.teads.walking.async;

public class d extends b_2 {
    public d(b_2.b_3 jsonSource) {
        super(jsonSource);
    }

    @Override
    protected String doInBackground(Object... params) {
        this.b.a(null);
        return null;
    }
}

/*
 * Conditional form of the string-delivering task. In the background, if utils c_2.h returns true
 * for its JSON and the source's current JSON, it returns null and stores nothing. Otherwise it
 * passes its JSON to the source's a(JSONObject) and returns the JSON as a string.
 */
package com.iab.omid.library.teads.walking.async;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

public class f extends com.iab.omid.library.teads.walking.async.a_2 {

    @Override
    protected String doInBackground(Object... params) {
        if (com.iab.omid.library.teads.utils.c_2.h(this.d, this.b.a())) {
            return null;
        }
        this.b.a(this.d);
        return this.d.toString();
    }

    @Override
    protected void onPostExecute(String str) {
        // A null or empty result skips delivery, but super still runs, so the listener is notified
        // and a waiting queue moves on.
        if (!TextUtils.isEmpty(str)) {
            b(str);
        }
        super.onPostExecute(str);
    }

    public f(b_2.b_3 jsonSource, HashSet<String> sessionIds, JSONObject jsonData, long timestamp) {
        super(jsonSource, sessionIds, jsonData, timestamp);
    }

    private void b(String str) {
        com.iab.omid.library.teads.internal.c_2 registry = com.iab.omid.library.teads.internal.c_2.c();
        if (registry != null) {
            Iterator<com.iab.omid.library.teads.adsession.a_2> it = registry.b().iterator();
            while (it.hasNext()) {
                com.iab.omid.library.teads.adsession.a_2 next = it.next();
                if (this.c.contains(next.c())) {
                    // Matching items get d().b here, rather than the d().a used by the
                    // always-delivering task.
                    next.d().b(str, this.e);
                }
            }
        }
    }
}

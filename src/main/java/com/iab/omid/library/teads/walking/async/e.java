/*
 * Task that turns its JSON into a string in the background. On the main thread, it then passes
 * that string with the timestamp to d().a of every item from the registry's b() whose c() is among
 * the session ids. Delivery happens before super.onPostExecute, so the listener learns of
 * completion only afterwards.
 */
package com.iab.omid.library.teads.walking.async;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

public class e extends com.iab.omid.library.teads.walking.async.a_2 {

    @Override
    protected String doInBackground(Object... params) {
        return this.d.toString();
    }

    @Override
    protected void onPostExecute(String str) {
        b(str);
        super.onPostExecute(str);
    }

    public e(b_2.b_3 jsonSource, HashSet<String> sessionIds, JSONObject jsonData, long timestamp) {
        super(jsonSource, sessionIds, jsonData, timestamp);
    }

    private void b(String str) {
        com.iab.omid.library.teads.internal.c_2 registry = com.iab.omid.library.teads.internal.c_2.c();
        if (registry != null) {
            Iterator<com.iab.omid.library.teads.adsession.a_2> it = registry.b().iterator();
            while (it.hasNext()) {
                com.iab.omid.library.teads.adsession.a_2 next = it.next();
                if (this.c.contains(next.c())) {
                    next.d().a(str, this.e);
                }
            }
        }
    }
}

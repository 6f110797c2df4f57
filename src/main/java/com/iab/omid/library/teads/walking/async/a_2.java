/*
 * Abstract task base that keeps its own copy of the session ids, plus the JSON payload and
 * timestamp that subclasses use when they run and deliver.
 */
package com.iab.omid.library.teads.walking.async;

import java.util.HashSet;

import org.json.JSONObject;

public abstract class a_2 extends b_2 {

    protected final HashSet<String> c;
    protected final long e;
    protected final JSONObject d;

    public a_2(b_2.b_3 jsonSource, HashSet<String> sessionIds, JSONObject jsonData, long timestamp) {
        super(jsonSource);
        this.c = new HashSet<>(sessionIds);
        this.d = jsonData;
        this.e = timestamp;
    }
}

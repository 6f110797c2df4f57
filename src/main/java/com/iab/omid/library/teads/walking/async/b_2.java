/*
 * AsyncTask base for JSON work. Each task holds a b_3 source and runs on the executor passed to
 * a(ThreadPoolExecutor). After it finishes, it passes itself to the listener set through a(a_2),
 * if one was set.
 */
package com.iab.omid.library.teads.walking.async;

import android.os.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public abstract class b_2 extends AsyncTask<Object, Void, String> {

    private a_2 a;
    protected final b_3 b;

    /**
     * Source that tasks share: one method returns a JSONObject and the other takes one.
     */
    public interface b_3 {
        JSONObject a();

        void a(JSONObject json);
    }

    /**
     * Inside b_2 and its subclasses, this nested a_2 listener shadows the package's a_2 class.
     */
    public interface a_2 {
        void a(b_2 task);
    }

    public void a(a_2 taskListener) {
        this.a = taskListener;
    }

    public void a(ThreadPoolExecutor threadPoolExecutor) {
        executeOnExecutor(threadPoolExecutor, new Object[0]);
    }

    @Override
    protected void onPostExecute(String str) {
        a_2 taskListener = a;
        if (taskListener != null) {
            taskListener.a(this);
        }
    }

    public b_2(b_3 jsonSource) {
        this.b = jsonSource;
    }
}

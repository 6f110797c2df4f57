/*
 * Wraps executeOnExecutor with the shared thread pool. A null task throws IllegalArgumentException
 * before anything is started.
 */
package com.calterio.util;

import android.os.AsyncTask;

/**
 * Starts AsyncTasks on the thread pool, so that tasks do not wait for each other.
 */
@SuppressWarnings("deprecation")
public class AsyncTasks {

    @SafeVarargs
    public static <P> void safeExecuteOnExecutor(AsyncTask<P, ?, ?> asyncTask, P... params) {
        if (asyncTask == null) throw new IllegalArgumentException("Unable to execute null AsyncTask.");
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}

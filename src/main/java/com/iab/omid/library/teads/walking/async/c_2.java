/*
 * Runs tasks one at a time in arrival order. b makes this object the task's listener and enqueues
 * the task, starting it only when none is running. Each completion clears the running task and
 * starts the next one on the single-thread executor.
 */
package com.iab.omid.library.teads.walking.async;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class c_2 implements b_2.a_2 {
    private final ArrayDeque<b_2> c = new ArrayDeque<>();
    private b_2 d = null;
    private final BlockingQueue<Runnable> a = new LinkedBlockingQueue<>();
    private final ThreadPoolExecutor b = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, this.a);

    private void a() {
        this.d = this.c.poll();
        b_2 task = this.d;
        if (task != null) {
            task.a(this.b);
        }
    }

    @Override
    public void a(b_2 task) {
        this.d = null;
        a();
    }

    public void b(b_2 task) {
        task.a(this);
        this.c.add(task);
        if (this.d == null) {
            a();
        }
    }
}

// Stand-in for the Huawei HMF tasks library: com.huawei.hmf.tasks.TaskCompletionSource, the producer side of a
// Task. Listeners run on the main thread, also when added after completion, as in HMF.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class TaskCompletionSource<TResult> {

    private final SourceTask<TResult> task = new SourceTask<>();

    @NonNull
    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null);
    }

    public void setException(@NonNull Exception e) {
        task.complete(null, e);
    }

    private static final class SourceTask<T> extends Task<T> {
        private boolean complete;
        private T result;
        private Exception exception;
        private final List<Runnable> pending = new ArrayList<>();

        void complete(T value, Exception e) {
            List<Runnable> toRun;
            synchronized (this) {
                if (complete) {
                    throw new IllegalStateException("Task is already complete");
                }
                complete = true;
                result = value;
                exception = e;
                toRun = new ArrayList<>(pending);
                pending.clear();
            }
            for (Runnable r : toRun) {
                r.run();
            }
        }

        private Task<T> whenComplete(Runnable action) {
            Runnable dispatch = () -> new Handler(Looper.getMainLooper()).post(action);
            boolean now;
            synchronized (this) {
                now = complete;
                if (!now) {
                    pending.add(dispatch);
                }
            }
            if (now) {
                dispatch.run();
            }
            return this;
        }

        @NonNull
        @Override
        public Task<T> addOnSuccessListener(@NonNull OnSuccessListener<? super T> listener) {
            return whenComplete(() -> {
                if (exception == null) {
                    listener.onSuccess(result);
                }
            });
        }

        @NonNull
        @Override
        public Task<T> addOnFailureListener(@NonNull OnFailureListener listener) {
            return whenComplete(() -> {
                if (exception != null) {
                    listener.onFailure(exception);
                }
            });
        }
    }
}

// Stand-in for the Huawei HMF tasks library: com.huawei.hmf.tasks.TaskCompletionSource, the producer side of a
// Task. Listeners run on the main thread (or the executor given), also when added after completion, as in HMF.
package com.huawei.hmf.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class TaskCompletionSource<TResult> {

    private final SourceTask<TResult> task = new SourceTask<>();

    public TaskCompletionSource() {
    }

    @NonNull
    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        if (!trySetResult(result)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public boolean trySetResult(TResult result) {
        return task.complete(result, null, false);
    }

    public void setException(@NonNull Exception e) {
        if (!trySetException(e)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public boolean trySetException(@NonNull Exception e) {
        return task.complete(null, e, false);
    }

    private static final class SourceTask<T> extends Task<T> {
        private static final Executor MAIN = command -> new Handler(Looper.getMainLooper()).post(command);

        private boolean complete;
        private boolean canceled;
        private T result;
        private Exception exception;
        private final List<Runnable> pending = new ArrayList<>();

        boolean trySetCanceled() {
            return complete(null, null, true);
        }

        boolean complete(T value, Exception e, boolean cancel) {
            List<Runnable> toRun;
            synchronized (this) {
                if (complete) {
                    return false;
                }
                complete = true;
                canceled = cancel;
                result = value;
                exception = e;
                toRun = new ArrayList<>(pending);
                pending.clear();
            }
            for (Runnable r : toRun) {
                r.run();
            }
            return true;
        }

        private Task<T> whenComplete(Executor executor, Runnable action) {
            Runnable dispatch = () -> executor.execute(action);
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

        @Override
        public synchronized boolean isComplete() {
            return complete;
        }

        @Override
        public synchronized boolean isSuccessful() {
            return complete && !canceled && exception == null;
        }

        @Override
        public synchronized boolean isCanceled() {
            return canceled;
        }

        @Override
        public synchronized T getResult() {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (canceled) {
                throw new IllegalStateException("Task is already canceled.");
            }
            if (exception != null) {
                throw new RuntimeExecutionException(exception);
            }
            return result;
        }

        @Nullable
        @Override
        public synchronized Exception getException() {
            return exception;
        }

        @NonNull
        @Override
        public Task<T> addOnSuccessListener(@NonNull OnSuccessListener<? super T> listener) {
            return addOnSuccessListener(MAIN, listener);
        }

        @NonNull
        @Override
        public Task<T> addOnSuccessListener(@NonNull Executor executor, @NonNull OnSuccessListener<? super T> listener) {
            return whenComplete(executor, () -> {
                if (isSuccessful()) {
                    listener.onSuccess(result);
                }
            });
        }

        @NonNull
        @Override
        public Task<T> addOnSuccessListener(@NonNull Activity activity, @NonNull OnSuccessListener<? super T> listener) {
            return addOnSuccessListener(MAIN, listener);
        }

        @NonNull
        @Override
        public Task<T> addOnFailureListener(@NonNull OnFailureListener listener) {
            return addOnFailureListener(MAIN, listener);
        }

        @NonNull
        @Override
        public Task<T> addOnFailureListener(@NonNull Executor executor, @NonNull OnFailureListener listener) {
            return whenComplete(executor, () -> {
                if (getException() != null) {
                    listener.onFailure(getException());
                }
            });
        }

        @NonNull
        @Override
        public Task<T> addOnFailureListener(@NonNull Activity activity, @NonNull OnFailureListener listener) {
            return addOnFailureListener(MAIN, listener);
        }

        @NonNull
        @Override
        public Task<T> addOnCompleteListener(@NonNull OnCompleteListener<T> listener) {
            return addOnCompleteListener(MAIN, listener);
        }

        @NonNull
        @Override
        public Task<T> addOnCompleteListener(@NonNull Executor executor, @NonNull OnCompleteListener<T> listener) {
            return whenComplete(executor, () -> listener.onComplete(this));
        }

        @NonNull
        @Override
        public Task<T> addOnCompleteListener(@NonNull Activity activity, @NonNull OnCompleteListener<T> listener) {
            return addOnCompleteListener(MAIN, listener);
        }
    }
}

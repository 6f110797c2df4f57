// Stand-in for the Huawei HMF tasks library: com.huawei.hmf.tasks.Task, the result of an asynchronous operation
// with its success and failure listeners.
package com.huawei.hmf.tasks;

import androidx.annotation.NonNull;

public abstract class Task<TResult> {

    @NonNull
    public abstract Task<TResult> addOnSuccessListener(@NonNull OnSuccessListener<? super TResult> listener);

    @NonNull
    public abstract Task<TResult> addOnFailureListener(@NonNull OnFailureListener listener);
}

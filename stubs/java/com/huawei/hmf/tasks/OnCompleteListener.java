// Stand-in for the Huawei HMF tasks library: com.huawei.hmf.tasks.OnCompleteListener.
package com.huawei.hmf.tasks;

import androidx.annotation.NonNull;

public interface OnCompleteListener<TResult> {

    void onComplete(@NonNull Task<TResult> task);
}

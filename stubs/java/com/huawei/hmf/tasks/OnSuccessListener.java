// Stand-in for the Huawei HMF tasks library: com.huawei.hmf.tasks.OnSuccessListener.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}

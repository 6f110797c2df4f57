// Stand-in for the Huawei HMF tasks library: com.huawei.hmf.tasks.OnFailureListener.
package com.huawei.hmf.tasks;

import androidx.annotation.NonNull;

public interface OnFailureListener {

    void onFailure(@NonNull Exception e);
}

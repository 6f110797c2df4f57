// Stand-in for the Huawei HMF tasks library: com.huawei.hmf.tasks.RuntimeExecutionException, thrown by
// Task.getResult() of a failed task.
package com.huawei.hmf.tasks;

public class RuntimeExecutionException extends RuntimeException {

    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}

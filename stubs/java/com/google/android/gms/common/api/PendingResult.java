// Stand-in for Google Play services com.google.android.gms.common.api.PendingResult: a call's result.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

    public abstract R await();

    public abstract boolean isCanceled();
}

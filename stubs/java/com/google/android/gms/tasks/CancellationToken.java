// Stand-in for Google Play services tasks: com.google.android.gms.tasks.CancellationToken, the token handed to an
// operation that its CancellationTokenSource may cancel.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public abstract class CancellationToken {

    public abstract boolean isCancellationRequested();

    @NonNull
    public abstract CancellationToken onCanceledRequested(@NonNull OnTokenCanceledListener listener);
}

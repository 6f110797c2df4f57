/*
 * Lets a host set bottom padding and receive widget height changes per URL.
 */
package com.fentario.OBSDK.SFWebView;

import androidx.annotation.NonNull;

public interface SFWebViewHeightDelegate {
    int bottomPaddingForWidget(String url);
    void onHeightChanged(int newHeight, @NonNull String url);
}

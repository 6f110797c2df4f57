/*
 * A WebView that, while visible, consumes the Back key to step back through its page history, or
 * notifies an optional close listener when no history remains.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

public class OISwebViewWindow extends WebView {
    public OISwebViewWindow(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When hidden, Back falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && getVisibility() == VISIBLE) {
            if (canGoBack()) {
                goBack();
            } else {
                if (cListener != null) {
                    cListener.onClose();
                }
            }
            // Consumed even with no listener set, so Back then does nothing.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private CloseListener cListener;

    public interface CloseListener {
        public void onClose();
    }

    public void setCloseListener(CloseListener closeListener) {
        this.cListener = closeListener;
    }
}

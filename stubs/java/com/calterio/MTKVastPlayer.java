// TEMPORARY compile bridge of branch A (com.calrolin), NOT a stand-in: the real class is area B1's own code
// (src/main/java/com/calterio, com/peltevel). It lets BDArenaAdvClipManager compile while B1's block is listed out.
// The lead deletes stubs/java/com/calterio and stubs/java/com/peltevel when merging B1. Until then it answers "no ad".
package com.calterio;

import android.content.Context;
import android.widget.RelativeLayout;

import com.calterio.config.VastPlayerConfiguration;
import com.calterio.exceptions.MTKError;

public class MTKVastPlayer {
    private final RelativeLayout clipContainerLayout;
    private final MTKVastPlayerListener listener;

    public MTKVastPlayer(Context context, String vastUrl, VastPlayerConfiguration configuration, RelativeLayout clipContainerLayout, MTKVastPlayerListener listener) {
        this.clipContainerLayout = clipContainerLayout;
        this.listener = listener;
    }

    public RelativeLayout getClipContainerLayout() {
        return clipContainerLayout;
    }

    public void loadPlayer() {
        listener.onPlayerError(new MTKError(-1));
    }

    public void showPlayer() {}

    public void stopPlayer() {}
}

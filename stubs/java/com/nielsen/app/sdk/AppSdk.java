// Stand-in for the Nielsen App SDK (the vendor SDK is not served here): keeps the session state of the measured
// content (metadata, playhead, playing or not) and logs it; nothing is sent, so there is no opt-out page ("").
package com.nielsen.app.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class AppSdk {
    private JSONObject metadata;
    private long playhead;
    private boolean playing;

    /**
     * Ignores its arguments, so no event ever reaches the notifier, whereas the Nielsen App SDK
     * reports its events to it.
     */
    public AppSdk(Context context, JSONObject config, IAppNotifier notifier) {
    }

    public void play(JSONObject channelInfo) {
        playing = true;
        Log.d("NielsenAppSdk", "play " + channelInfo);
    }

    public void loadMetadata(JSONObject metadata) {
        this.metadata = metadata;
        Log.d("NielsenAppSdk", "metadata " + metadata);
    }

    public void setPlayheadPosition(long position) {
        playhead = position;
    }

    public void stop() {
        playing = false;
        Log.d("NielsenAppSdk", "stop at " + playhead);
    }

    public void end() {
        playing = false;
        metadata = null;
        Log.d("NielsenAppSdk", "end");
    }

    public String userOptOutURLString() {
        return "";
    }
}

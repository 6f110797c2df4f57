package com.calterel.android.calterel.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Constants shared by the push registration code, plus a helper that broadcasts a message to
 * whichever receiver listens for DISPLAY_MESSAGE_ACTION.
 */
public final class CommonUtilities {
    /**
     * Base URL of the push server.
     */
    static final String SERVER_URL = "http://pushserver.example";
    /**
     * Google API project id registered to use GCM.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "calteRel GCM";

    /**
     * Intent used to display a message in the screen.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "com.calterel.android.calterel.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        // The message travels as the EXTRA_MESSAGE string extra, and a null message is passed
        // through unchanged.
        context.sendBroadcast(intent);
    }
}

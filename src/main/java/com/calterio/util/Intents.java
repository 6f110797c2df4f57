/*
 * Builds an explicit intent to an activity class, with optional extras.
 */
package com.calterio.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Intents of the player.
 */
public class Intents {

    public static Intent getStartActivityIntent(Context context, Class<? extends Activity> clazz, Bundle extras) {
        Intent intent = new Intent(context, clazz);
        // Starting an activity from a context that is not an Activity needs a new task, so the
        // flag is added only in that case.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null) intent.putExtras(extras);
        return intent;
    }
}

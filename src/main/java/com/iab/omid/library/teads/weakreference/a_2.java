/*
 * Holds a View weakly, so this reference does not keep it from being collected.
 */
package com.iab.omid.library.teads.weakreference;

import android.view.View;

import java.lang.ref.WeakReference;

public class a_2 extends WeakReference<View> {
    public a_2(View view) {
        super(view);
    }
}

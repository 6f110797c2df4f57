/*
 * Forwards scroll-change callbacks from a view tree to an AppSettings target. It holds both the
 * target and the ViewGroup only weakly, so registering it does not keep either alive.
 */
package tv.melsadex.sdk.internal;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

class WeakScrollListener implements ViewTreeObserver.OnScrollChangedListener {

    WeakReference groupRef, targetRef;


    public WeakScrollListener(AppSettings target, ViewGroup viewGroup) {
        groupRef = new WeakReference(viewGroup);
        targetRef = new WeakReference(target);
    }

    @Override
    public void onScrollChanged() {
        ViewGroup group = (ViewGroup)groupRef.get();
        AppSettings target = (AppSettings)targetRef.get();

        // Once either object has been garbage collected, the callback does nothing.
        if (group != null && target != null) {
            target.handleScroll(group);
        }
    }

}

// Stand-in for MPAndroidChart (v3.0.x) com.github.mikephil.charting.animation.Easing: the easing options called.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        Linear
    }
}

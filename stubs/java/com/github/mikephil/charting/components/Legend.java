// Stand-in for MPAndroidChart (v3.0.x) com.github.mikephil.charting.components.Legend: only its enabled state and
// text style are kept (the stand-in charts draw no legend).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public Legend() {
    }
}

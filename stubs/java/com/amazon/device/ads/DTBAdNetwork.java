// Stand-in for the Amazon Publisher Services SDK com.amazon.device.ads.DTBAdNetwork.
package com.amazon.device.ads;

public enum DTBAdNetwork {
    GOOGLE_AD_MANAGER, ADMOB, AD_GENERATION, IRON_SOURCE, MAX, NIMBUS, OTHER
}

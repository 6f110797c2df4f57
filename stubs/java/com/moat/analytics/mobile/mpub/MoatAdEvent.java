// Stand-in for the Moat Mobile App Kit "mpub" build (com.moat.analytics.mobile.mpub.MoatAdEvent):
// an event with the play position in milliseconds.
package com.moat.analytics.mobile.mpub;

public class MoatAdEvent {

    public final MoatAdEventType eventType;
    public final Integer adPlayhead;
    public final long timeStamp;

    public MoatAdEvent(MoatAdEventType eventType, Integer adPlayhead) {
        this.eventType = eventType;
        this.adPlayhead = adPlayhead;
        this.timeStamp = System.currentTimeMillis();
    }
}

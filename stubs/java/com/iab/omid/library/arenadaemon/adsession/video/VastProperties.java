// Stand-in for the OM SDK partner build (com.iab.omid.library.arenadaemon.adsession.video.VastProperties):
// skip offset, autoplay and position of a video ad.
package com.iab.omid.library.arenadaemon.adsession.video;

public final class VastProperties {

    private final boolean skippable;
    private final float skipOffset;
    private final boolean autoPlay;
    private final Position position;

    private VastProperties(boolean skippable, float skipOffset, boolean autoPlay, Position position) {
        this.skippable = skippable;
        this.skipOffset = skipOffset;
        this.autoPlay = autoPlay;
        this.position = position;
    }

    public static VastProperties createVastPropertiesForSkippableVideo(float skipOffset, boolean autoPlay, Position position) {
        if (position == null) throw new IllegalArgumentException("Position is null");
        return new VastProperties(true, skipOffset, autoPlay, position);
    }

    public boolean isSkippable() {
        return skippable;
    }

    public float getSkipOffset() {
        return skipOffset;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public Position getPosition() {
        return position;
    }
}

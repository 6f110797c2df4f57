// Stand-in for the OM SDK partner build (com.iab.omid.library.arenadaemon.adsession.video.InteractionType).
package com.iab.omid.library.arenadaemon.adsession.video;

public enum InteractionType {
    CLICK("click"), INVITATION_ACCEPTED("invitationAccept");

    private final String type;

    InteractionType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}

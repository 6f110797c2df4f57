// Stand-in for the OM SDK partner build (com.iab.omid.library.arenadaemon.adsession.video.Position).
package com.iab.omid.library.arenadaemon.adsession.video;

public enum Position {
    PREROLL, MIDROLL, POSTROLL, STANDALONE
}

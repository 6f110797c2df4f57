// Stand-in for the OM SDK partner build (com.iab.omid.library.arenadaemon.adsession.Owner).
package com.iab.omid.library.arenadaemon.adsession;

public enum Owner {
    NATIVE, JAVASCRIPT, NONE
}

// Stand-in for the IAB OM SDK enum com.iab.omid.library.teads.adsession.Owner.
package com.iab.omid.library.teads.adsession;

public enum Owner {
    NATIVE("native"),
    JAVASCRIPT("javascript"),
    NONE("none");

    private final String owner;

    Owner(String owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        return owner;
    }
}

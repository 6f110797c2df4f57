// TEMPORARY compile bridge of branch A (com.calrolin), NOT a stand-in: the real class is area B1's own code
// (src/main/java/com/calterio, com/peltevel). It lets BDArenaAdvClipManager compile while B1's block is listed out.
// The lead deletes stubs/java/com/calterio and stubs/java/com/peltevel when merging B1. Until then it answers "no ad".
package com.calterio.exceptions;

public class MTKError {
    private final int code;

    public MTKError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

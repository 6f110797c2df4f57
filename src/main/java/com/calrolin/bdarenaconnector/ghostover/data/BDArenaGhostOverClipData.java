package com.calrolin.bdarenaconnector.ghostover.data;

import com.calrolin.ghostover.BDGhostoverClipData;

/**
 * Clip data as BDArenaGhostOverParser reads it from a clip's header; the player reads it as a
 * BDGhostoverClipData.
 */
public class BDArenaGhostOverClipData extends BDGhostoverClipData {
}

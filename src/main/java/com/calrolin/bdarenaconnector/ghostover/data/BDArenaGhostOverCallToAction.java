package com.calrolin.bdarenaconnector.ghostover.data;

import com.calrolin.ghostover.BDGhostoverCallToAction;

/**
 * A call-to-action area as BDArenaGhostOverParser reads it from a clip's header; the player reads
 * it as a BDGhostoverCallToAction.
 */
public class BDArenaGhostOverCallToAction extends BDGhostoverCallToAction {
}

package com.calrolin.ghostover;

import android.content.Context;

import com.calrolin.bdarenaconnector.ghostover.manager.BDArenaGhostOverParser;

/**
 * Splits a downloaded .ghostover file into its frames and audio in the media folder and returns
 * its clip data (null on a bad file): the library's BDArenaGhostOverParser, under the name the
 * player uses.
 */
class BDGhostoverParser extends BDArenaGhostOverParser {

	BDGhostoverParser(Context context, String ghostoverFile, String baseOutputFilename) {
		super(context, ghostoverFile, baseOutputFilename);
	}
}

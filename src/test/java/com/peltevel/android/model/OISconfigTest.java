/*
 * Builds a config with one midroll of each kind, all landing on second 100 of 200-second content:
 * relative 50, interval 100, absolute 00:01:40. Two cycles of reset and init must each give the
 * same three names once.
 */
package com.peltevel.android.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The midroll schedule: relative, interval and absolute midrolls merge into seconds, each second
 * is taken once, and a new content cycle builds the same schedule again.
 */
public class OISconfigTest {

	@Test
	public void scheduleIsRebuiltWithoutDuplicatesEachCycle() {
		OISconfig config = new OISconfig();
		config.addMidrollAt(new String[] { "rel" }, 50);
		config.addMidrollInterval(new String[] { "int" }, 100);
		config.addMidrollAt(new String[] { "abs" }, "00:01:40");

		for (int cycle = 0; cycle < 2; cycle++) {
			config.setMidrollInit(false);
			config.initMidrolls(200);
			assertTrue(config.isMidrollAt(100));
			assertArrayEquals(new String[] { "abs", "rel", "int" }, config.getMidrollAt(100));
			// The first read takes second 100, so a second query in the same cycle finds nothing
			// there.
			assertFalse(config.isMidrollAt(100));
		}
	}
}

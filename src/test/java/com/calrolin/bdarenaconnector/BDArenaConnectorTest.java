package com.calrolin.bdarenaconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BDArenaConnectorTest extends ArenaTestSupport {

	@Test
	public void authenticatesTheDevicePlayerAtTheGate() {
		BDArenaConnector connector = connect();

		assertTrue(events.has("auth"));
		assertTrue(connector.isLocalPlayerAuthenticated());
		assertFalse(connector.isLocalPlayerRegistered());
		assertEquals(connector.getLocalPlayerData().getAuid(), events.player.getAuid());
		assertEquals("Guest" + events.player.getAuid(), connector.getLocalPlayerData().getNickname());
	}
}

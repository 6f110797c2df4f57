/*
 * Drives the account flow end to end against the local server. It covers guest auth, registration,
 * logout to a new guest, login, profile edits, password reset, account deletion, failures, restart
 * and retrying a failed auth. Each test calls the connector, waits on Events for the callback
 * names, then checks the connector's player data and the server's state.
 */
package com.calrolin.bdarenaconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calrolin.bdarenaconnector.core.BDArenaConnectorCore;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The account jobs of the library against the stand-in arena server, through BDArenaConnector. */
@RunWith(RobolectricTestRunner.class)
public class BDArenaConnectorTest extends ArenaTestSupport {

	private BDArenaConnector registered(String email, String nickname, String password) {
		BDArenaConnector connector = connect();
		// 1990 is the birth year, checked later as date of birth; the three bytes are the avatar
		// upload.
		connector.registerLocalPlayerProfileWithEmail(email, nickname, password, 1990, false, new byte[] { 1, 2, 3 });
		await(() -> events.has("register") || events.has("registerFailed"));
		// The log is the failure message, so a failed register shows which events did arrive.
		assertTrue(events.log.toString(), events.has("register"));
		return connector;
	}

	@Test
	public void authenticatesTheDevicePlayerAtTheGate() {
		BDArenaConnector connector = connect();

		assertTrue(events.has("auth"));
		assertTrue(connector.isLocalPlayerAuthenticated());
		assertFalse(connector.isLocalPlayerRegistered());
		assertEquals(connector.getLocalPlayerData().getAuid(), events.player.getAuid());
		// A fresh guest is named Guest followed by its auid, for example Guest42.
		assertEquals("Guest" + events.player.getAuid(), connector.getLocalPlayerData().getNickname());
	}

	@Test
	public void registersTheDevicePlayer() {
		BDArenaConnector connector = registered("ada@example.org", "Ada", "secret1");

		assertTrue(connector.isLocalPlayerRegistered());
		assertEquals("Ada", connector.getLocalPlayerData().getNickname());
		assertEquals("ada@example.org", connector.getLocalPlayerData().getEmail());
		// The avatar thumbnail is stored under the player's auid with a .jpg ending.
		assertTrue(connector.getLocalPlayerData().getAvatarImageThumb().endsWith(events.player.getAuid() + ".jpg"));
	}

	@Test
	public void logsOutToANewGuestAndLogsBackIn() {
		BDArenaConnector connector = registered("ada@example.org", "Ada", "secret1");
		int auid = connector.getLocalPlayerData().getAuid();
		// Clearing matters: otherwise the earlier auth would satisfy the wait after logout before
		// the new guest's auth arrives.
		events.log.clear();

		connector.logout();
		// Logout reports success and then authenticates a new guest, whose auid differs from the
		// registered one.
		await(() -> events.has("logout") && events.has("auth"));
		assertFalse(connector.isLocalPlayerRegistered());
		assertNotEquals(auid, connector.getLocalPlayerData().getAuid());

		// The upper-case email still logs in, so email matching ignores case.
		connector.loginWithEmail("ADA@example.org", "secret1");
		await(() -> events.has("login") || events.has("loginFailed"));
		assertTrue(events.has("login"));
		assertEquals(auid, connector.getLocalPlayerData().getAuid());
		assertTrue(connector.isLocalPlayerRegistered());
	}

	@Test
	public void editsTheProfileAndChangesThePassword() {
		BDArenaConnector connector = registered("ada@example.org", "Ada", "secret1");

		connector.updateLocalPlayerProfileWithNickname("Ada L", "secret2", "wrong", 1991, true, null);
		await(() -> events.has("updateFailed"));
		// A wrong current password fails with 406 and leaves the password unchanged.
		assertEquals(406, events.error.getCode());

		connector.updateLocalPlayerProfileWithNickname("Ada L", "secret2", "secret1", 1991, true, null);
		await(() -> events.has("update"));
		assertEquals("Ada L", connector.getLocalPlayerData().getNickname());
		assertEquals(1991, connector.getLocalPlayerData().getDateOfBirth());
		assertTrue(connector.getLocalPlayerData().isMale());

		events.log.clear();
		connector.logout();
		await(() -> events.has("logout") && events.has("auth"));
		connector.loginWithEmail("ada@example.org", "secret1");
		// The old password now fails with 409, the same code as unknown credentials in
		// failuresReachTheirOwnCallbacks.
		await(() -> events.has("loginFailed"));
		assertEquals(409, events.error.getCode());
		connector.loginWithEmail("ada@example.org", "secret2");
		await(() -> events.has("login"));
	}

	@Test
	public void resetsThePasswordAndMailsANewOne() {
		BDArenaConnector connector = registered("ada@example.org", "Ada", "secret1");

		connector.resetPassword("ada@example.org");
		await(() -> events.has("reset:ada@example.org"));

		// The server keeps the mailed password; logging in with it proves the reset replaced the
		// old one.
		String mailed = server.lastPasswordMailedTo("ada@example.org");
		assertNotNull(mailed);
		events.log.clear();
		connector.logout();
		await(() -> events.has("logout") && events.has("auth"));
		connector.loginWithEmail("ada@example.org", mailed);
		await(() -> events.has("login"));
	}

	@Test
	public void deletesTheAccountAndStartsOverAsAGuest() {
		BDArenaConnector connector = registered("ada@example.org", "Ada", "secret1");
		int auid = connector.getLocalPlayerData().getAuid();
		events.log.clear();

		connector.deleteAccount();
		await(() -> events.has("delete") && events.has("auth"));

		// Deletion removes the player on the server, not only on the device.
		assertFalse(server.hasPlayer(auid));
		assertFalse(connector.isLocalPlayerRegistered());
		assertNotEquals(auid, connector.getLocalPlayerData().getAuid());
	}

	@Test
	public void failuresReachTheirOwnCallbacks() {
		// Not authenticated yet: reset password and delete account report through their own failures.
		BDArenaConnector connector = BDArenaConnector.initializeWithAppKey(app, APP_KEY, true);
		connector.registerEventsObserver(events);
		connector.resetPassword("ada@example.org");
		connector.deleteAccount();
		await(() -> events.has("resetFailed") && events.has("deleteFailed"));
		assertFalse(events.has("loginFailed") || events.has("logoutFailed"));

		// A guest cannot delete an account or log in with unknown credentials.
		events.log.clear();
		// connect authenticates a guest through the same events, and the connector from above is
		// then used for the guest calls.
		connect();
		connector.deleteAccount();
		await(() -> events.has("deleteFailed"));
		// A guest deleting an account gets 411.
		assertEquals(411, events.error.getCode());
		connector.loginWithEmail("nobody@example.org", "x");
		await(() -> events.has("loginFailed"));
		assertEquals(409, events.error.getCode());
	}

	@Test
	public void aRegisteredDeviceIsSavedAsRegisteredOnTheNextStart() throws Exception {
		registered("ada@example.org", "Ada", "secret1");

		// The app starts again: a new library instance authenticates the same device.
		for (Class<?> c : new Class<?>[] { BDArenaConnector.class, BDArenaConnectorCore.class }) {
			Field f = c.getDeclaredField("mInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		events.log.clear();
		BDArenaConnector connector = connect();

		// registered comes from the auth callback's isRegistered flag.
		assertTrue(events.registered);
		assertTrue(connector.isLocalPlayerRegistered());
		// The player data saved on the device also says registered.
		assertTrue(BDArenaPlayerData.loadData(app).isRegistered());
	}

	@Test
	public void aFailedAuthCanBeRequestedAgain() {
		// With the server down, connect still returns because await accepts authFailed, and the
		// library reports 502.
		server.stop();
		BDArenaConnector connector = connect();
		assertTrue(events.has("authFailed"));
		assertEquals(502, events.error.getCode());

		// The field is replaced so that stopServer stops the new server. A second requestAuth then
		// succeeds, so a failed auth does not block later attempts.
		server = new standin.arena.ArenaStandInServer();
		try {
			server.start();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		server.addApp(APP_KEY, "4711");
		server.useForLibrary();
		connector.requestAuth();
		await(() -> events.has("auth"));
		assertTrue(connector.isLocalPlayerAuthenticated());
	}
}

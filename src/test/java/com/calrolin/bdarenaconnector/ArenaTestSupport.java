/*
 * For each test, starts a fresh local arena server with one registered app and points the library
 * at it. It also wipes the library's singletons, so each test starts from nothing. Events records
 * callbacks by name into a log. await drives Robolectric's main looper while polling for a
 * condition. Tests call a connector method, then wait for the matching event name.
 */
package com.calrolin.bdarenaconnector;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorCore;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.arena.ArenaStandInServer;

/** Starts the stand-in arena server for each test and gives a fresh library pointed at it. */
public abstract class ArenaTestSupport {

	/**
	 * Registered on the server in startServer and passed to initializeWithAppKey, so both sides
	 * use the same app.
	 */
	protected static final String APP_KEY = "calterel-test-key";
	protected ArenaStandInServer server;
	protected Application app;
	/**
	 * JUnit creates a new test instance per test, so each test starts with an empty log.
	 */
	protected final Events events = new Events();

	/** Records the connector events the tests wait for. */
	public static class Events extends BDArenaConnectorAdapter {
		public final List<String> log = new ArrayList<>();
		public BDArenaPlayerData player;
		public boolean registered;
		public BDArenaError error;

		/**
		 * add and has share one lock, so await's polling never reads the log while a callback is
		 * appending to it.
		 */
		synchronized void add(String event) {
			log.add(event);
		}

		public synchronized boolean has(String event) {
			return log.contains(event);
		}

		@Override
		public void arenaConnectorAuthReceivedForLocalPlayerWithData(BDArenaPlayerData p, boolean isRegistered, boolean isOffline) {
			player = p;
			registered = isRegistered;
			add("auth");
		}

		@Override
		public void arenaConnectorAuthFailedForLocalPlayerWithError(BDArenaError e) {
			error = e;
			add("authFailed");
		}

		@Override
		public void arenaConnectorLoginSuccessForLocalPlayerWithData(BDArenaPlayerData p) {
			player = p;
			add("login");
		}

		@Override
		public void arenaConnectorLoginFailedForLocalPlayerWithError(BDArenaError e) {
			error = e;
			add("loginFailed");
		}

		@Override
		public void arenaConnectorRegisterProfileSuccessForLocalPlayerWithData(BDArenaPlayerData p) {
			player = p;
			add("register");
		}

		@Override
		public void arenaConnectorRegisterProfileFailedForLocalPlayerWithError(BDArenaError e) {
			error = e;
			add("registerFailed");
		}

		@Override
		public void arenaConnectorUpdateProfileSuccessForLocalPlayerWithData(BDArenaPlayerData p) {
			player = p;
			add("update");
		}

		@Override
		public void arenaConnectorUpdateProfileFailedForLocalPlayerWithError(BDArenaError e) {
			error = e;
			add("updateFailed");
		}

		@Override
		public void arenaConnectorLogoutSuccess() {
			add("logout");
		}

		@Override
		public void arenaConnectorDeleteAccountSuccess() {
			add("delete");
		}

		@Override
		public void arenaConnectorDeleteAccountFailedForLocalPlayerWithError(BDArenaError e) {
			error = e;
			add("deleteFailed");
		}

		@Override
		public void arenaConnectorLogoutFailedForLocalPlayerWithError(BDArenaError e) {
			error = e;
			add("logoutFailed");
		}

		@Override
		public void arenaConnectorResetPasswordSuccessForPlayerWithEmail(String email) {
			// The email is part of the name, so a test can wait for the reset of one address.
			add("reset:" + email);
		}

		@Override
		public void arenaConnectorResetPasswordFailedForPlayerWithError(BDArenaError e) {
			error = e;
			add("resetFailed");
		}
	}

	@Before
	public void startServer() throws Exception {
		server = new ArenaStandInServer();
		server.start();
		server.addApp(APP_KEY, "4711");
		server.useForLibrary();
		app = RuntimeEnvironment.getApplication();
		// The singletons hold a private static mInstance. Clearing it makes the next
		// initializeWithAppKey build a new instance against this server instead of reusing one
		// from an earlier test.
		clearSingleton(BDArenaConnector.class);
		clearSingleton(BDArenaConnectorCore.class);
	}

	@After
	public void stopServer() {
		// hasInstance is checked first, so teardown never creates a library just to disconnect it.
		// The chat connection is closed before the server stops.
		if (BDArenaConnectorCore.hasInstance() && BDArenaConnectorCore.getInstance().getChatConnector() != null)
			BDArenaConnectorCore.getInstance().getChatConnector().disconnect();
		server.stop();
	}

	private static void clearSingleton(Class<?> c) throws Exception {
		// A renamed field makes setup fail with NoSuchFieldException.
		Field f = c.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Starts the library as the app does and waits for the auth of the device's player. */
	protected BDArenaConnector connect() {
		BDArenaConnector connector = BDArenaConnector.initializeWithAppKey(app, APP_KEY, true);
		connector.registerEventsObserver(events);
		connector.requestAuth();
		// Either outcome ends the wait, so a failed auth returns too and the test checks which one
		// came.
		await(() -> events.has("auth") || events.has("authFailed"));
		return connector;
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// One last check after the deadline; if it still fails, the test fails with this message.
		assertTrue("condition not met in time", condition.getAsBoolean());
	}
}

package com.calrolin.bdarenaconnector.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calrolin.bdarenaconnector.ArenaTestSupport;
import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.modules.me.BDMeEditProfileFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The arena console as the app opens it (BDArenaConsoleController.initArenaConsole), on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BDArenaConsoleActivityTest extends ArenaTestSupport {

	private BDArenaConsoleActivity console;
	private ActivityController<BDArenaConsoleActivity> consoleController;

	@After
	public void closeConsole() {
		if (consoleController != null)
			consoleController.pause().stop().destroy();
	}

	private BDArenaConsoleActivity openConsole() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		BDArenaConsoleController.getInstance().initArenaConsole(host);
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(BDArenaConsoleActivity.class.getName(), started.getComponent().getClassName());
		consoleController = Robolectric.buildActivity(BDArenaConsoleActivity.class, started).setup();
		console = consoleController.get();
		return console;
	}

	private View view(String id) {
		return console.findViewById(console.getResources().getIdentifier(id, "id", console.getPackageName()));
	}

	private String text(String id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** A registered player who logged out again: the device is a guest now. */
	private BDArenaConnector registeredAndLoggedOut() {
		BDArenaConnector connector = connect();
		connector.registerLocalPlayerProfileWithEmail("ada@example.org", "Ada", "secret1", 1990, false, null);
		await(() -> events.has("register"));
		events.log.clear();
		connector.logout();
		await(() -> events.has("logout") && events.has("auth"));
		events.log.clear();
		return connector;
	}

	private View dialogView(String tag, String id) {
		DialogFragment dialog = (DialogFragment) console.getSupportFragmentManager().findFragmentByTag(tag);
		return dialog.getDialog().findViewById(console.getResources().getIdentifier(id, "id", console.getPackageName()));
	}

	private void click(View v) {
		v.performClick();
		await(() -> true);
	}

	@Test
	public void logsInThroughTheLoginDialog() {
		BDArenaConnector connector = registeredAndLoggedOut();
		openConsole();

		click(view("log_in_out_button"));
		((EditText) dialogView("DIALOG_LOGIN", "emailEditText")).setText("ada@example.org");
		((EditText) dialogView("DIALOG_LOGIN", "passwordEditText")).setText("secret1");
		click(dialogView("DIALOG_LOGIN", "submitButton"));
		await(() -> events.has("login") && text("log_in_out_button").equals("Log out"));

		assertTrue(connector.isLocalPlayerRegistered());
		assertEquals("Ada", text("nameTextView"));
		assertEquals("Edit profile", text("register_button"));
	}

	@Test
	public void resetsThePasswordThroughTheResetDialog() {
		registeredAndLoggedOut();
		openConsole();

		click(view("log_in_out_button"));
		click(dialogView("DIALOG_LOGIN", "dialogForgotPassLabel"));
		((EditText) dialogView("DIALOG_RESET_PASS", "emailEditText")).setText("ada@example.org");
		click(dialogView("DIALOG_RESET_PASS", "submitButton"));
		await(() -> events.has("reset:ada@example.org"));

		assertTrue(server.lastPasswordMailedTo("ada@example.org") != null);
	}

	@Test
	public void logsOutFromTheProfile() {
		BDArenaConnector connector = connect();
		connector.registerLocalPlayerProfileWithEmail("ada@example.org", "Ada", "secret1", 1990, false, null);
		await(() -> events.has("register"));
		openConsole();
		await(() -> text("log_in_out_button").equals("Log out"));

		click(view("log_in_out_button"));
		await(() -> events.has("logout") && text("log_in_out_button").equals("Log in"));
		assertTrue(!connector.isLocalPlayerRegistered());
	}

	/** A registered player's console, switched to the edit-profile screen. */
	private BDArenaConnector onEditProfile() {
		BDArenaConnector connector = connect();
		connector.registerLocalPlayerProfileWithEmail("ada@example.org", "Ada", "secret1", 1990, false, null);
		await(() -> events.has("register"));
		events.log.clear();
		openConsole();
		await(() -> text("register_button").equals("Edit profile"));
		click(view("register_button"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		await(() -> console.getSupportFragmentManager().findFragmentById(console.getResources().getIdentifier("content_fragment", "id", console.getPackageName())) instanceof BDMeEditProfileFragment);
		return connector;
	}

	@Test
	public void editsTheProfileAndChangesThePasswordThroughTheOldPasswordDialog() {
		BDArenaConnector connector = onEditProfile();

		((EditText) view("nicknameEditText")).setText("Ada L");
		((EditText) view("passwordEditText")).setText("secret2");
		((EditText) view("retypePasswordEditText")).setText("secret2");
		click(view("right_btn"));
		((EditText) dialogView("DIALOG_PASSWORD", "oldPasswordEditText")).setText("secret1");
		click(dialogView("DIALOG_PASSWORD", "okButton"));
		await(() -> events.has("update"));

		assertEquals("Ada L", connector.getLocalPlayerData().getNickname());
		connector.logout();
		await(() -> events.has("logout") && events.has("auth"));
		connector.loginWithEmail("ada@example.org", "secret2");
		await(() -> events.has("login"));
	}

	@Test
	public void deletesTheAccountFromTheEditScreen() {
		BDArenaConnector connector = onEditProfile();
		int auid = connector.getLocalPlayerData().getAuid();

		click(view("ad_delete_account_button"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> events.has("delete") && events.has("auth"));

		assertTrue(!server.hasPlayer(auid));
		assertTrue(!connector.isLocalPlayerRegistered());
	}

	@Test
	public void opensOnTheProfileOfTheAuthenticatedPlayer() {
		BDArenaConnector connector = connect();
		openConsole();
		await(() -> text("nameTextView").length() > 0);

		assertEquals(connector.getLocalPlayerData().getNickname(), text("nameTextView"));
		assertEquals("Log in", text("log_in_out_button"));
		assertEquals("Register", text("register_button"));
	}
}

/*
 * Drives BDArenaConsoleActivity under Robolectric the way an app opens it. openConsole starts a
 * plain host activity, calls initArenaConsole on it, checks the started intent and builds the
 * console from that intent. closeConsole tears the console down after each test. Helpers find
 * views and dialog views by resource name, click them and let pending work settle through await,
 * and shows searches the whole view tree for a text. Tests cover login, password reset, logout,
 * profile editing, account deletion, registration with a camera avatar, and the leaderboard and
 * achievement screens, checking both the screen and the server.
 */
package com.calrolin.bdarenaconnector.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calrolin.bdarenaconnector.ArenaTestSupport;
import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.data.BDArenaAchievementData;
import com.calrolin.bdarenaconnector.modules.me.BDMeEditProfileFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The arena console as the app opens it (BDArenaConsoleController.initArenaConsole), on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BDArenaConsoleActivityTest extends ArenaTestSupport {

	private BDArenaConsoleActivity console;
	/**
	 * Kept so closeConsole can pause, stop and destroy the activity; stays null when a test never
	 * opened the console.
	 */
	private ActivityController<BDArenaConsoleActivity> consoleController;

	@After
	public void closeConsole() {
		if (consoleController != null)
			consoleController.pause().stop().destroy();
	}

	private BDArenaConsoleActivity openConsole() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		BDArenaConsoleController.getInstance().initArenaConsole(host);
		// Robolectric records the started intent rather than launching it, so the console activity
		// is built here from that intent.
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
		// Dialogs are found by fragment tag, and their views are looked up through the dialog
		// rather than the activity layout.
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
		// Waits for both the login event and the button label, since the screen is updated after
		// the event arrives.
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
		// The forgot-password label in the login dialog opens the reset dialog, tagged
		// DIALOG_RESET_PASS.
		click(dialogView("DIALOG_LOGIN", "dialogForgotPassLabel"));
		((EditText) dialogView("DIALOG_RESET_PASS", "emailEditText")).setText("ada@example.org");
		click(dialogView("DIALOG_RESET_PASS", "submitButton"));
		await(() -> events.has("reset:ada@example.org"));

		// The server keeps the last password mail per address; a non-null entry shows the reset
		// request reached it.
		assertTrue(server.lastPasswordMailedTo("ada@example.org") != null);
	}

	@Test
	public void logsOutFromTheProfile() {
		BDArenaConnector connector = connect();
		connector.registerLocalPlayerProfileWithEmail("ada@example.org", "Ada", "secret1", 1990, false, null);
		await(() -> events.has("register"));
		openConsole();
		// The console reads the registered state when it opens, so the button reads "Log out"
		// without any login through it.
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
		// Advances the main looper clock by two seconds so delayed work started by the click runs
		// before the fragment check.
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
		// Changing the password makes right_btn ask for the old one in the DIALOG_PASSWORD dialog
		// before the update is sent.
		click(view("right_btn"));
		((EditText) dialogView("DIALOG_PASSWORD", "oldPasswordEditText")).setText("secret1");
		click(dialogView("DIALOG_PASSWORD", "okButton"));
		await(() -> events.has("update"));

		assertEquals("Ada L", connector.getLocalPlayerData().getNickname());
		connector.logout();
		await(() -> events.has("logout") && events.has("auth"));
		// Logging in with the new password after logout shows the change reached the server.
		connector.loginWithEmail("ada@example.org", "secret2");
		await(() -> events.has("login"));
	}

	@Test
	public void deletesTheAccountFromTheEditScreen() {
		BDArenaConnector connector = onEditProfile();
		int auid = connector.getLocalPlayerData().getAuid();

		click(view("ad_delete_account_button"));
		// Confirms the deletion alert; afterwards the device authenticates again as a guest, hence
		// the wait for both events.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> events.has("delete") && events.has("auth"));

		assertTrue(!server.hasPlayer(auid));
		assertTrue(!connector.isLocalPlayerRegistered());
	}

	/** Whether any view on screen shows this text. */
	private boolean shows(String wanted) {
		return shows(console.getWindow().getDecorView(), wanted);
	}

	/**
	 * Depth-first search over the view tree with an exact match on the full text, so "125 points"
	 * does not match "1125 points".
	 */
	private static boolean shows(View v, String wanted) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(wanted))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), wanted))
					return true;
		return false;
	}

	@Test
	public void showsTheLeaderboardsWithTheirScores() {
		server.addLeaderboard(APP_KEY, 3, "Forecast hits");
		BDArenaConnector connector = connect();
		final int[] posted = new int[1];
		connector.registerEventsObserver(new BDArenaConnectorAdapter() {
			@Override
			public void arenaLeaderboardsPostScoreSuccessfullyCompletedToLeaderboardWithId(int leaderboardId) {
				posted[0]++;
			}
		});
		// Two scores, 120 and 5, go to leaderboard 3; the screen is expected to show their sum,
		// 125 points.
		connector.getLeaderboardsConnector().postScore(120, 3);
		connector.getLeaderboardsConnector().postScore(5, 3);
		await(() -> posted[0] == 2);
		openConsole();

		click(view("tab_item_center"));
		String nickname = connector.getLocalPlayerData().getNickname();
		await(() -> shows("Forecast hits") && shows(nickname) && shows("125 points"));
	}

	@Test
	public void showsTheAchievementsAndTheirProgress() {
		server.addAchievement(APP_KEY, 7, "Early bird", "Open the forecast before 6", 10);
		server.addAchievement(APP_KEY, 8, "Storm chaser", "Watch 10 storm alerts", 20);
		BDArenaConnector connector = connect();
		final boolean[] reported = new boolean[1];
		connector.registerEventsObserver(new BDArenaConnectorAdapter() {
			@Override
			public void arenaAchievementsReportAchievementSuccessfullyCompletedWithData(BDArenaAchievementData achievement) {
				// The wait ends only when a report comes back at 50 percent.
				reported[0] = achievement.getPercentComplete() == 50f;
			}
		});
		connector.getAchievementsConnector().reportAchievement(8, 50f);
		await(() -> reported[0]);
		openConsole();

		click(view("tab_item_right"));
		// Only achievement 8 had progress reported, so "50 %" belongs to it; both titles must
		// still be listed.
		await(() -> shows("Early bird") && shows("Storm chaser") && shows("50 %"));
	}

	private void pick(String dialogTag, int position) {
		ListView list = (ListView) dialogView(dialogTag, "listView");
		// Builds the row view at position and clicks it, as a tap on the list would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		await(() -> true);
	}

	@Test
	public void registersThroughTheFormWithACameraAvatar() throws Exception {
		BDArenaConnector connector = connect();
		openConsole();
		click(view("register_button"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		await(() -> view("emailEditText") != null);

		((EditText) view("emailEditText")).setText("ada@example.org");
		((EditText) view("nicknameEditText")).setText("Ada");
		((EditText) view("passwordEditText")).setText("secret1");
		((EditText) view("retypePasswordEditText")).setText("secret1");
		click(view("genderButton"));
		// Picks the second gender entry; the asserts below expect isMale to be false.
		pick("DIALOG_GENDER", 1);
		click(view("ageButton"));
		pick("DIALOG_AGE_RANGE", 1);
		// Choosing an age takes two dialogs: first a range, then an age within it.
		pick("DIALOG_AGE", 0);

		// The avatar from the camera: the camera app is handed a content Uri to write the picture to.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		click(view("photoContainer"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent capture = shadowOf(console).getNextStartedActivityForResult().intent;
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content", output.getScheme());
		// The JPEG is written where the capture Uri is expected to lead. RESULT_OK then comes with
		// no data intent, since the picture was written to EXTRA_OUTPUT.
		File picture = new File(console.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "tmp_avatar_arena.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(console).receiveResult(capture, Activity.RESULT_OK, null);

		click(view("right_btn"));
		// Confirms the alert shown when the form is submitted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for either outcome, so a failure ends the wait at once and the event log shows in
		// the assertion message.
		await(() -> events.has("register") || events.has("registerFailed"));

		assertTrue(events.log.toString(), connector.isLocalPlayerRegistered());
		assertEquals("Ada", connector.getLocalPlayerData().getNickname());
		assertTrue(!connector.getLocalPlayerData().isMale());
		assertTrue(server.avatarOf(connector.getLocalPlayerData().getAuid()).length > 0);
	}

	@Test
	public void opensOnTheProfileOfTheAuthenticatedPlayer() {
		BDArenaConnector connector = connect();
		openConsole();
		// nameTextView fills once the console has loaded the guest player; its nickname is shown
		// next to the Log in and Register buttons.
		await(() -> text("nameTextView").length() > 0);

		assertEquals(connector.getLocalPlayerData().getNickname(), text("nameTextView"));
		assertEquals("Log in", text("log_in_out_button"));
		assertEquals("Register", text("register_button"));
	}
}

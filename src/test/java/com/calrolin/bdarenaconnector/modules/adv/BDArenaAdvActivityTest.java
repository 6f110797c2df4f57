/*
 * Checks the ad landing activity as the connector launches it. The helper initializes the
 * connector, asks it to show an ad URL and catches the started intent. It then runs that intent
 * through the activity's setup. One test loads a web page and closes it with the close button. The
 * other hands a store link straight to the system and finishes at once.
 */
package com.calrolin.bdarenaconnector.modules.adv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.calrolin.bdarenaconnector.ArenaTestSupport;
import com.calrolin.bdarenaconnector.BDArenaConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The ad landing page, opened as the library opens it when an ad is tapped. */
@RunWith(RobolectricTestRunner.class)
public class BDArenaAdvActivityTest extends ArenaTestSupport {

	/**
	 * Checks that the connector targets this activity and passes the URL in the "url" extra, then
	 * builds the activity from that same intent, so the tests see exactly what the library would
	 * start.
	 */
	private ActivityController<BDArenaAdvActivity> landing(String url) {
		BDArenaConnector connector = BDArenaConnector.initializeWithAppKey(app, APP_KEY, true);
		connector.onShowAdvActivity(url);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(BDArenaAdvActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(url, started.getStringExtra("url"));
		// setup() drives the activity through create, start and resume, so the page load or the
		// store redirect has already happened when the controller is returned.
		return Robolectric.buildActivity(BDArenaAdvActivity.class, started).setup();
	}

	@Test
	public void showsTheLandingPageAndClosesOnTheCloseButton() {
		String url = server.restUrl() + "landing.html";
		ActivityController<BDArenaAdvActivity> controller = landing(url);
		BDArenaAdvActivity activity = controller.get();
		await(() -> true);

		WebView web = activity.findViewById(activity.getResources().getIdentifier("webview", "id", activity.getPackageName()));
		// The last URL loaded into the web view must be the one passed in the intent.
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		activity.findViewById(activity.getResources().getIdentifier("closeButton", "id", activity.getPackageName())).performClick();
		// Clicking close must only start finishing; the controller then runs the remaining
		// lifecycle steps.
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void sendsStoreLinksToTheStore() {
		// A market: scheme is not loaded in the web view: during setup the activity starts an
		// ACTION_VIEW intent with the same URL and finishes, so isRunning() is already false.
		ActivityController<BDArenaAdvActivity> controller = landing("market://details?id=com.example.weather");
		BDArenaAdvActivity activity = controller.get();

		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.weather", store.getDataString());
		assertTrue(activity.isFinishing());
		assertTrue(!BDArenaAdvActivity.isRunning());
	}
}

/*
 * Checks the splash screen's delayed hand-off. After a pause it opens the start page, or Logon
 * when a PIN is stored. It starts nothing while it is closed or stopped. Time moves only by idling
 * the main looper for set durations, so the tests bracket the delay instead of waiting for it.
 */
package com.weltanix.inflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

	/**
	 * Idles 3.4 s with nothing started, then 0.2 s more to reach 3.6 s. By then the splash has
	 * finished and started its next screen, which places the delay inside that window.
	 */
	private Intent splashNext() {
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3400));
		assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(splash.get().isFinishing());
		return shadowOf(splash.get()).getNextStartedActivity();
	}

	@Test
	public void splashOpensStartPageWithoutPin() {
		Intent next = splashNext();
		assertEquals(StartPage.class.getName(), next.getComponent().getClassName());

		StartPage page = Robolectric.buildActivity(StartPage.class, next).setup().get();
		// Six start-page rows, the first being the itinerary.
		assertEquals(6, page.getListAdapter().getCount());
		assertEquals("My itinerary", page.getListAdapter().getItem(0));
		String update = ((TextView) page.findViewById(R.id.txtLastUpdate)).getText().toString();
		// Nothing has synced yet, so each last-update line reads none.
		assertTrue(update, update.startsWith("Last flight update: none\nnone\nLast user update: none"));
	}

	@Test
	public void splashOpensLogonWithPin() {
		Common.saveSettingString("PIN", "1234", app());
		assertEquals(Logon.class.getName(), splashNext().getComponent().getClassName());
	}

	@Test
	public void splashLeftDuringTheDelayOpensNothingUntilItIsBack() {
		ActivityController<SplashScreen> closed = Robolectric.buildActivity(SplashScreen.class).setup();
		// Back during the delay, then full teardown; 4 s of idling, well past the delay, must
		// start nothing.
		closed.get().onBackPressed();
		closed.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertEquals(null, shadowOf(closed.get()).getNextStartedActivity());

		ActivityController<SplashScreen> left = Robolectric.buildActivity(SplashScreen.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Stopped after 1 s, the splash stays quiet through 4 s more in the background.
		left.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertEquals(null, shadowOf(left.get()).getNextStartedActivity());
		left.restart().resume();
		// After restart and resume it opens the start page within 3.6 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
		assertEquals(StartPage.class.getName(), shadowOf(left.get()).getNextStartedActivity().getComponent().getClassName());
		// A second read is null, so only one start happened.
		assertEquals(null, shadowOf(left.get()).getNextStartedActivity());
	}
}

/*
 * Runs registration, unregistration and refresh against a TestServer on localhost, reached by
 * rewriting the Servers row with id 2 before each test. Each step waits with idleUntil until a
 * dialog title, a setting or the server's recorded operations show it is done. Each test then
 * checks settings, stored rows, screen text and the exact operations in the order the server
 * received them.
 */
package com.weltanix.inflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTestBase {

	/**
	 * A new server per test, so its recorded operations start empty.
	 */
	private TestServer server;

	@Before
	public void startServer() throws Exception {
		server = new TestServer();
		// Points the app's server entry with id 2 at this server before any activity is built.
		Database.dbInfo.execSQL("UPDATE Servers SET Url=? WHERE id=2", new Object[] { server.url() });
	}

	@After
	public void stopServer() {
		// Stopped after each test so its port is released.
		server.close();
	}

	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static boolean latestTitled(String title) {
		// Null-safe, unlike latestMessage, so it can be polled before any dialog exists.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && title.equals(shadowOf(dialog).getTitle().toString());
	}

	private void register(Configuration conf, String code) throws Exception {
		// Clearing earlier dialogs makes the lookup below find the code prompt just opened, and
		// keeps the wait from being met by a previous result.
		ShadowAlertDialog.reset();
		conf.findViewById(R.id.btnRegister).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(code);
		// The prompt's view is a FrameLayout whose first child is the code field.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Either result title ends the wait, so one helper serves both outcomes.
		idleUntil(() -> latestTitled("Registration") || latestTitled("Device Registered"));
	}

	@Test
	public void registerWithACode() throws Exception {
		Configuration conf = Robolectric.buildActivity(Configuration.class).setup().get();
		register(conf, "WRONG");
		// A rejected code puts the server's status into the message and leaves the device
		// unregistered.
		assertEquals("Could not register device: invalid code", latestMessage());
		assertFalse(Common.isRegistered(app()));

		register(conf, "GOOD");
		assertTrue(Common.isRegistered(app()));
		// The server's null InFlightURL is saved as an empty string, which the unset default tells
		// apart from nothing saved.
		assertEquals("", Common.getSettingString("inflighturl", app(), "unset"));
		assertEquals("registered", text(conf, R.id.txtStatus));
		assertEquals("Unregister device", text(conf, R.id.btnRegister));
		// One RegisterDevice call per attempt, and nothing more after success.
		assertEquals(Arrays.asList("RegisterDevice", "RegisterDevice"), server.ops);
	}

	@Test
	public void unregisterClearsTheDevice() throws Exception {
		// Seeds each kind of state that unregistering should wipe.
		Common.saveSettingInt("registered", 1, app());
		Common.saveSettingLong("lastupdate", 5, app());
		Common.saveSettingString("PIN", "1234", app());
		Common.saveSettingLong("last_activity", System.currentTimeMillis(), app());
		saveTraveller();
		saveRosterDay(todayPlus(1), "DS", "Day shift", "Yellow", "", "");
		saveFlight(todayPlus(1), "06:30", "RR101", "PER", "RRK", "Confirmed");

		Configuration conf = Robolectric.buildActivity(Configuration.class).setup().get();
		conf.findViewById(R.id.btnRegister).performClick();
		// Confirms the unregister prompt, then waits for the registered flag to drop.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> !Common.isRegistered(app()));

		assertEquals(Arrays.asList("UnRegister"), server.ops);
		// lastupdate returns to 0, the PIN to empty, and the traveller, roster and flight tables
		// are emptied.
		assertEquals(0, Common.getSettingLong("lastupdate", app(), -1));
		assertEquals("", Common.getSettingString("PIN", app(), "unset"));
		assertFalse(Database.recordExists(Database.dbInfo, "Traveller", null, app()));
		assertFalse(Database.recordExists(Database.dbInfo, "Roster", null, app()));
		assertFalse(Database.recordExists(Database.dbInfo, "Flights", null, app()));
		assertEquals("unregistered", text(conf, R.id.txtStatus));
	}

	@Test
	public void refreshSyncsRosterFlightsAndTraveller() throws Exception {
		Common.saveSettingInt("registered", 1, app());
		// A current lastupdate keeps the start page from syncing on its own, as the empty ops list
		// shows.
		Common.saveSettingLong("lastupdate", System.currentTimeMillis(), app());
		StartPage page = Robolectric.buildActivity(StartPage.class).setup().get();
		assertTrue(server.ops.isEmpty());

		shadowOf(page).clickMenuItem(R.id.menu_refresh);
		// Waits for both the four calls and the page text showing the server's 5 March stamp.
		idleUntil(() -> server.ops.size() == 4 && text(page, R.id.txtLastUpdate).contains("Last user update: 5-Mar"));

		// A refresh checks the device first, then pulls roster, flights and traveller in that
		// order.
		assertEquals(Arrays.asList("DeviceCheck", "Roster", "Flights", "Traveller"), server.ops);
		assertEquals("Day shift", RosterDay.GetRosterOnDay(TestServer.ROSTER_DAY, app()).WorkStatusName);
		assertEquals("RR101", Flight.GetFirstFlightOnDay(TestServer.FLIGHT_DAY, app()).FlightNumber);
		Traveller traveller = new Traveller();
		assertTrue(traveller.load(app()));
		assertEquals("Jane", traveller.GivenName);
		assertEquals(TestServer.CHANGED, traveller.LastChangedUnix);
		String update = text(page, R.id.txtLastUpdate);
		// All three stamps come from CHANGED, 07:00 on 5 March 2014.
		assertTrue(update, update.startsWith("Last flight update: 5-Mar-2014 07:00\nLast roster update: 5-Mar-2014 07:00\n"
				+ "Last user update: 5-Mar-2014 07:00\nLast check: "));
	}

	@Test
	public void secondSyncKeepsEachFlightOfAPastDayOnce() throws Exception {
		// Two flights three days back, departing 7 and 10 hours after that day's start; syncing
		// twice must leave each stored once.
		long past = todayPlus(-3);
		server.flights = "[" + TestServer.flight("RR201", past, past + 7 * 3600000L) + ","
				+ TestServer.flight("RR203", past, past + 10 * 3600000L) + "]";
		Common.saveSettingInt("registered", 1, app());
		Common.saveSettingLong("lastupdate", System.currentTimeMillis(), app());
		StartPage page = Robolectric.buildActivity(StartPage.class).setup().get();
		// Two refreshes: the first ends at four calls and the second at eight.
		for (int ops = 4; ops <= 8; ops += 4) {
			// Copied to an effectively final local for use in the lambda.
			int expected = ops;
			shadowOf(page).clickMenuItem(R.id.menu_refresh);
			idleUntil(() -> server.ops.size() == expected);
		}

		List<String> numbers = new ArrayList<>();
		for (Flight flight : Flight.GetFlightsOnDay(past, app())) numbers.add(flight.FlightNumber);
		assertEquals(Arrays.asList("RR201", "RR203"), numbers);
	}

	@Test
	public void deviceUnknownToTheServerIsUnregistered() throws Exception {
		// DeviceCheck answering unknown to a registered device at start-up unregisters it, and no
		// further operations follow.
		server.deviceStatus = "unknown";
		Common.saveSettingInt("registered", 1, app());
		Robolectric.buildActivity(StartPage.class).setup();
		idleUntil(() -> latestTitled("Device Unregistered"));
		assertFalse(Common.isRegistered(app()));
		assertEquals(Arrays.asList("DeviceCheck"), server.ops);
	}
}

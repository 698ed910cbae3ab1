/*
 * Base for the Robolectric tests. Before each test it resets the statics that outlive a test and
 * runs app start-up again. It offers helpers to drive the looper, build context menus, read views
 * and save roster days, flights and a traveller with fixed values. Dates built here are midnight
 * UTC, which matches the UTC device zone set in resetStatics, so day and todayPlus agree unless a
 * test changes the zone.
 */
package com.weltanix.inflight;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's statics live on from test to test while its files are new: each test starts with a
 * fresh device id, the database opened anew and the device zone set to UTC.
 */
public abstract class AppTestBase {

	@Before
	public void resetStatics() {
		// Set before initialiseApp and any date work; tests that need another zone set it after
		// this.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// The old handle belongs to the previous test's database, so it is closed and cleared
		// before initialiseApp opens the new one.
		if (Database.dbInfo != null) Database.dbInfo.close();
		Database.dbInfo = null;
		// Otherwise a calendar could draw days loaded by an earlier test.
		Roster.DayInfo = null;
		Common.initialiseApp(app());
	}

	protected Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper, and lets background tasks run, until the condition holds. */
	protected void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Ten-second limit. Each turn idles the looper, then lets real time pass so background
		// threads can post back.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		// Checks once more at the end, so a condition that became true during the last sleep still
		// passes.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** The context menu that the activity builds for the view, as a long press shows it. */
	protected static Menu contextMenu(Activity activity, View view) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// The menu info is null, so a handler that reads it gets null.
		activity.onCreateContextMenu(menu, view, null);
		return menu;
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String nextStartedClass(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Consumes the recorded intent; null when nothing was started.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** Midnight UTC of the day, as the server sends roster and flight dates. */
	protected static long day(int year, int month, int dayOfMonth) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		// Calendar months are 0-based: day(2014, 3, 5) is 5 March 2014 00:00 UTC.
		c.set(year, month - 1, dayOfMonth);
		return c.getTimeInMillis();
	}

	protected static long todayPlus(int days) {
		// Adds whole 24-hour days to the device-zone midnight; with the UTC zone set above this
		// equals midnight UTC, as day() gives.
		return Common.getUnixStartOfDay(System.currentTimeMillis()) + days * 86400000L;
	}

	protected RosterDay saveRosterDay(long date, String code, String name, String colour, String camp, String room) {
		RosterDay rd = new RosterDay();
		rd.RosterDate = "roster";
		rd.RosterDateUnix = date;
		rd.WorkStatusCode = code;
		rd.WorkStatusName = name;
		rd.WorkStatusColour = colour;
		rd.WorkSiteName = "Red Rock";
		rd.CampName = camp;
		rd.RoomName = room;
		rd.LastChanged = "changed";
		rd.LastChangedUnix = day(2014, 3, 5);
		// A failed save stops the test here rather than at a later check.
		assertTrue(rd.save(app()));
		return rd;
	}

	protected Flight saveFlight(long date, String departure, String number, String from, String to, String status) {
		Flight f = new Flight();
		f.FlightDate = "flight";
		f.FlightDateUnix = date;
		f.FlightNumber = number;
		f.BookingStatus = status;
		f.Departure = departure;
		// The hour comes from the first two characters of "HH:MM": "06:30" gives date + 6 h, and
		// the minutes are dropped. Check-in is an hour before and arrival an hour after.
		f.DepartureUnix = date + Integer.parseInt(departure.substring(0, 2)) * 3600000L;
		f.CheckInUnix = f.DepartureUnix - 3600000L;
		f.ArrivalUnix = f.DepartureUnix + 3600000L;
		f.Carrier = "Outback Air";
		f.FromPort = from;
		f.ToPort = to;
		f.LastChangedUnix = day(2014, 3, 6);
		assertTrue(f.save(app()));
		return f;
	}

	protected Traveller saveTraveller() {
		Traveller t = new Traveller();
		t.Employer = "Red Rock Mining";
		t.GivenName = "Jane";
		t.Surname = "Smith";
		t.HomePort = "PER";
		t.LookupName = "SMITH, Jane";
		t.Supervisor = "Tom Brown";
		t.WorkGroup = "Processing";
		t.WorkSiteName = "Red Rock";
		t.InFlightAdministratorLookupName = "Ann Admin";
		t.InFlightAdministratorEmail = "ann.admin@example.com";
		t.InFlightAdministratorMobile = "0400111222";
		t.CurrentRoster = "8/6";
		// Ties the traveller to this test's new device id from initialiseApp.
		t.Identifier = Common.DeviceID;
		t.LastChangedUnix = day(2014, 3, 7);
		assertTrue(t.save(app()));
		return t;
	}
}

/*
 * Checks the lookup database. Opening makes it again after its file is deleted, and its Servers
 * rows reach the Configuration screen. The schedule query joins roster days and flights from today
 * on. Saves fail once the database is closed.
 */
package com.weltanix.inflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest extends AppTestBase {

	@Test
	public void firstOpenCopiesTheAssetAndConfigurationListsItsServers() {
		// Closed and cleared so openDatabase cannot reuse the handle from resetStatics.
		Database.dbInfo.close();
		Database.dbInfo = null;
		app().deleteDatabase(Common.LOOKUP_DB);
		File file = app().getDatabasePath(Common.LOOKUP_DB);
		assertFalse(file.exists());
		assertTrue(Database.openDatabase(app()));
		assertTrue(file.exists());

		Configuration conf = Robolectric.buildActivity(Configuration.class).setup().get();
		assertEquals("InFlight", text(conf, R.id.txtServer));
		Menu menu = contextMenu(conf, conf.findViewById(R.id.btnServer));
		// Two Servers rows in the bundled data; choosing the second stores id 1.
		assertEquals(2, menu.size());
		assertEquals("InFlight", menu.getItem(0).getTitle());
		assertEquals("InFlight (port 8081)", menu.getItem(1).getTitle());

		conf.onContextItemSelected(menu.getItem(1));
		// The default 2 would come back if nothing had been saved, so reading 1 shows the choice
		// was stored.
		assertEquals(1, Common.getSettingInt("serverid", app(), 2));
		assertEquals("InFlight (port 8081)", text(conf, R.id.txtServer));
	}

	@Test
	public void scheduleViewJoinsRosterDaysAndFlights() {
		// Past roster days and flights are left out; the flight two days ahead has no roster day
		// of its own.
		saveRosterDay(todayPlus(-2), "R", "Rest day", "Blue", "", "");
		saveRosterDay(todayPlus(1), "DS", "Day shift", "Yellow", "Village", "B12");
		saveFlight(todayPlus(2), "06:30", "RR101", "PER", "RRK", "Confirmed");
		saveFlight(todayPlus(-4), "07:00", "RR091", "PER", "RRK", "Confirmed");
		saveFlight(todayPlus(-1), "07:00", "RR093", "RRK", "PER", "Confirmed");

		List<ScheduleItem> items = InFlight.getScheduleItemsFromDate(app(), new Date());
		// Only the two items from today on, in date order: the roster day at +1, then travel at
		// +2.
		assertEquals(2, items.size());
		ScheduleItem roster = items.get(0);
		assertEquals("Roster", roster.type);
		assertEquals(todayPlus(1), roster.date.getTime());
		assertEquals("DS", roster.workCode);
		assertEquals("Yellow", roster.workCodeColour);
		assertEquals("Village", roster.camp);
		ScheduleItem travel = items.get(1);
		assertEquals("Travel", travel.type);
		assertEquals(todayPlus(2), travel.date.getTime());
		// A travel item has no work colour and gives an empty text.
		assertEquals("", travel.workCodeColour);

		ScheduleItem next = InFlight.getNextTravel(app());
		assertEquals("RR101", next.flight);
		assertEquals("06:30", next.departure);
		assertEquals(todayPlus(2), next.date.getTime());
		// The latest flight before now is yesterday's, not the one four days ago.
		assertEquals("RR093", InFlight.getPreviousTravel(new Date(), app()).flight);
	}

	@Test
	public void savesThatTheDatabaseRefusesReturnFalse() {
		Database.dbInfo.close();
		// After close, save returns false rather than throwing.
		assertFalse(new RosterDay().save(app()));
		assertFalse(new Flight().save(app()));
	}
}

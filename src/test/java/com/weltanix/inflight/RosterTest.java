/*
 * Checks the monthly calendar behind the roster and accommodation views; one Roster activity draws
 * either work status or camp and room per day, chosen by the type extra. Tests seed two days and a
 * flight, open the activity, and build cells straight from the shown month's grid adapter instead
 * of laying the grid out. A day is found by scanning the adapter's date list. The year and month
 * fields are set by open and read by cell, so open must run first.
 */
package com.weltanix.inflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.roomorama.caldroid.DateGridFragment;

import java.util.ArrayList;
import java.util.Calendar;

import hirondelle.date4j.DateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RosterTest extends AppTestBase {

	/**
	 * Current year and 1-based month, set by open and used by the cell lookups.
	 */
	private int year;
	private int month;

	/**
	 * Seeds the 10th and 11th of the current month, with a flight only on the 11th, then opens
	 * Roster with the given type. Idling the main looper runs queued work so the calendar and its
	 * day info are ready before any assert.
	 */
	private Roster open(String type) {
		year = Calendar.getInstance().get(Calendar.YEAR);
		month = Calendar.getInstance().get(Calendar.MONTH) + 1;
		saveRosterDay(day(year, month, 10), "DS", "Day shift", "Yellow", "Village", "B12");
		saveRosterDay(day(year, month, 11), "T", "Travel", "Pink", "Camp 2", "C04");
		saveFlight(day(year, month, 11), "06:30", "RR101", "PER", "RRK", "Confirmed");
		Intent intent = new Intent(app(), Roster.class).putExtra("type", type);
		Roster roster = Robolectric.buildActivity(Roster.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return roster;
	}

	private static CaldroidCustomFragment calendar(Roster roster) {
		// The cast assumes the fragment in R.id.calendar is the app's CaldroidCustomFragment.
		return (CaldroidCustomFragment) roster.getSupportFragmentManager().findFragmentById(R.id.calendar);
	}

	/** The grid of the month shown, and in it the position of that day. */
	private static DateGridFragment shownGrid(CaldroidCustomFragment calendar) {
		// The fragment keeps several month grids for paging. Cell 15 lies in the third of six
		// weeks, past any leading days of the previous month, so it always belongs to the grid's
		// own month. For example, a month starting on Saturday puts its 1st at cell 6, making cell
		// 15 the 10th.
		for (DateGridFragment grid : calendar.getFragments()) {
			if (grid.getGridAdapter().getDatetimeList().get(15).getMonth() == calendar.getMonth()) return grid;
		}
		// Null when no grid shows that month, which makes cell fail.
		return null;
	}

	/**
	 * Matches month as well as day, because a number such as 30 can appear twice in a grid for
	 * neighbouring months; returns -1 when the day is absent.
	 */
	private static int position(DateGridFragment grid, int month, int dayOfMonth) {
		ArrayList<DateTime> days = grid.getGridAdapter().getDatetimeList();
		for (int i = 0; i < days.size(); i++) {
			if (days.get(i).getMonth() == month && days.get(i).getDay() == dayOfMonth) return i;
		}
		return -1;
	}

	private View cell(Roster roster, int dayOfMonth) {
		DateGridFragment grid = shownGrid(calendar(roster));
		GridView view = grid.getGridView();
		// Asking the adapter for a view with no recycled one returns the bound cell without any
		// layout pass.
		return view.getAdapter().getView(position(grid, month, dayOfMonth), null, view);
	}

	@Test
	public void rosterCalendarShowsWorkStatusAndFlights() {
		Roster roster = open("roster");
		assertEquals(month, calendar(roster).getMonth());

		View tenth = cell(roster, 10);
		// Roster mode writes the status code under the day number and colours the cell from the
		// status colour name. Only the 11th, which has a flight, gets a day icon.
		assertEquals("10\nDS", ((TextView) tenth.findViewById(R.id.txtDayDate)).getText().toString());
		assertEquals(app().getResources().getColor(R.color.yellow),
				((ColorDrawable) tenth.findViewById(R.id.rlDay).getBackground()).getColor());
		assertNull(((ImageView) tenth.findViewById(R.id.imgDayIcon)).getDrawable());
		View eleventh = cell(roster, 11);
		assertEquals("11\nT", ((TextView) eleventh.findViewById(R.id.txtDayDate)).getText().toString());
		assertEquals(app().getResources().getColor(R.color.pink),
				((ColorDrawable) eleventh.findViewById(R.id.rlDay).getBackground()).getColor());
		assertNotNull(((ImageView) eleventh.findViewById(R.id.imgDayIcon)).getDrawable());

		// tapping a day opens its detail
		DateGridFragment grid = shownGrid(calendar(roster));
		int position = position(grid, month, 11);
		// Clicking by position goes through the grid's item listener, which should start
		// ScheduleDetail for that day.
		grid.getGridView().performItemClick(eleventh, position, 0);
		Intent detail = shadowOf(roster).getNextStartedActivity();
		assertEquals(ScheduleDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(day(year, month, 11), detail.getLongExtra("time", 0));

		// the next month reloads the day info
		calendar(roster).nextMonth();
		shadowOf(Looper.getMainLooper()).idle();
		// Wraps December to January: 12 % 12 + 1 gives 1, while May gives 5 % 12 + 1 = 6.
		int next = month % 12 + 1;
		assertEquals(next, Roster.DayInfo.get(15).TheDate.getMonthOfYear());
	}

	@Test
	public void accommodationCalendarShowsCampAndRoom() {
		// Accommodation mode retitles the screen and shows camp and room in place of the status
		// code.
		Roster roster = open("accom");
		assertEquals("My accommodation", roster.getTitle().toString());
		View tenth = cell(roster, 10);
		assertEquals("10\nVillage\nB12", ((TextView) tenth.findViewById(R.id.txtDayDate)).getText().toString());
	}
}

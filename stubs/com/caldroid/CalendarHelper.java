// Stand-in for a Caldroid under the package com.caldroid with Joda dates (no registry serves one):
// hands on to the served Caldroid 3.0.1 and converts its dates.
package com.caldroid;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class CalendarHelper {

	/**
	 * The days that the calendar shows for the month (1-based): six whole weeks from Sunday, as
	 * the fragment's defaults give them, each at local midnight.
	 */
	public static ArrayList<DateTime> getFullWeeks(int month, int year) {
		ArrayList<DateTime> weeks = new ArrayList<DateTime>();
		for (hirondelle.date4j.DateTime day : com.roomorama.caldroid.CalendarHelper.getFullWeeks(month, year,
				com.roomorama.caldroid.CaldroidFragment.SUNDAY, true)) {
			weeks.add(new DateTime(day.getYear(), day.getMonth(), day.getDay(), 0, 0));
		}
		return weeks;
	}
}

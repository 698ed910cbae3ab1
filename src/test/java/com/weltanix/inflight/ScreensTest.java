/*
 * Exercises the other screens against seeded roster days and flights: the itinerary detail with
 * its previous and next stepping, and the main screen's next-travel panel and schedule grid. It
 * also covers the details and contact-admin text and the start page's rows and menu. Helpers read
 * a cell's background colour and the resource its day icon came from. Another reads the day time
 * from an intent that must open ScheduleDetail.
 */
package com.weltanix.inflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestBase {

	private static int background(View view) {
		// Assumes the background is a plain ColorDrawable; any other kind fails the cast.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	private static int icon(View cell) {
		// Returns the drawable resource the icon was created from, so icons compare by resource id
		// rather than by pixels.
		return shadowOf(((ImageView) cell.findViewById(R.id.imgDayIcon)).getDrawable()).getCreatedFromResId();
	}

	private static long detailTime(Activity activity) {
		// Takes the next started intent, asserts it targets ScheduleDetail, and returns its time
		// extra, or 0 when there is none.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ScheduleDetail.class.getName(), intent.getComponent().getClassName());
		return intent.getLongExtra("time", 0);
	}

	@Test
	public void itineraryShowsTheDayAndStepsThroughRosterDays() {
		// Days 1, 3 and 5 after today: two rostered days and a later day with only a flight,
		// leaving gaps for stepping to skip.
		long first = todayPlus(1), second = todayPlus(3), travel = todayPlus(5);
		saveRosterDay(first, "DS", "Day shift", "Yellow", "Village", "B12");
		saveRosterDay(second, "NS", "Night shift", "Mauve", "Village", "C04");
		saveFlight(first, "06:30", "RR101", "PER", "RRK", "Confirmed");
		saveFlight(first, "09:00", "RR103", "RRK", "KAL", "Confirmed");
		saveFlight(travel, "17:00", "RR102", "RRK", "PER", "Waitlisted");

		Intent intent = new Intent(app(), ScheduleDetail.class).putExtra("time", first);
		ScheduleDetail detail = Robolectric.buildActivity(ScheduleDetail.class, intent).setup().get();
		assertEquals(Common.getUnixDateString(first, false, false), text(detail, R.id.txtDetailDate));
		String flights = text(detail, R.id.txtFlightDetail);
		// The header counts the day's flights, here two, and the 06:30 flight comes first.
		assertTrue(flights, flights.startsWith("2 flights found:\n\nFlight: RR101\n"));
		assertTrue(flights, flights.contains("Flight: RR103\nCarrier: Outback Air\nRRK - KAL\n"));
		assertEquals("Day shift", text(detail, R.id.txtDetailHeader));
		// The colour name Yellow becomes Color.YELLOW on the header; the second day's Mauve shows
		// as white.
		assertEquals(Color.YELLOW, background(detail.findViewById(R.id.txtDetailHeader)));
		assertEquals("Site: Red Rock\nAccomodation: Village \nRoom: B12", text(detail, R.id.txtAccomDetail));
		// Next travel is looked up after the shown day, so the first day's own flights are passed
		// over in favour of the 17:00 flight on day 5.
		assertEquals("Next: " + Common.getUnixDateString(travel, false, false) + " 17:00", text(detail, R.id.txtNextTravelTitle));
		assertEquals("RRK - PER: RR102 (Waitlisted)", text(detail, R.id.txtNextTravel));

		// The first day has no earlier roster day, so previous only raises a toast; next then
		// jumps from day 1 over the empty day 2 to day 3.
		detail.findViewById(R.id.btnPrev).performClick();
		assertEquals("No previous roster found.", ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.btnNext).performClick();
		assertEquals(Common.getUnixDateString(second, false, false), text(detail, R.id.txtDetailDate));
		assertEquals("Night shift", text(detail, R.id.txtDetailHeader));
		assertEquals(Color.WHITE, background(detail.findViewById(R.id.txtDetailHeader)));
		// The second day has no flights, so the travel block is hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.llTravelDetail).getVisibility());
		// Day 5 has a flight but no roster day, so stepping next finds nothing further.
		detail.findViewById(R.id.btnNext).performClick();
		assertEquals("No further roster found.", ShadowToast.getTextOfLatestToast());

		// The next-travel icon still reaches the flight-only day that stepping skipped.
		detail.findViewById(R.id.imgNextTravel).performClick();
		assertEquals(Common.getUnixDateString(travel, false, false), text(detail, R.id.txtDetailDate));
		assertTrue(text(detail, R.id.txtFlightDetail).startsWith("Flight: RR102\n"));
	}

	@Test
	public void mainShowsNextTravelAndTheScheduleGrid() {
		Main empty = Robolectric.buildActivity(Main.class).setup().get();
		// With nothing stored the panel shows a fixed placeholder.
		assertEquals("no travel found", text(empty, R.id.txtNextTravel));

		// Fixed dates far ahead stay in the future whenever the test runs; 1 June 2030 is a
		// Saturday and the 4th a Tuesday.
		saveRosterDay(day(2030, 6, 1), "DS", "Day shift", "Yellow", "Village", "B12");
		saveFlight(day(2030, 6, 4), "06:30", "RR101", "PER", "RRK", "Confirmed");
		saveRosterDay(day(2030, 6, 5), "T", "Travel", "Pink", "Camp 2", "C04");
		saveFlight(day(2030, 6, 5), "06:30", "RR103", "RRK", "PER", "Confirmed");
		saveFlight(day(2030, 6, 5), "14:00", "RR105", "PER", "RRK", "Confirmed");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The panel shows the earliest flight, on the 4th, ahead of the two on the 5th.
		assertEquals("Next: 04-Jun-2030 06:30", text(main, R.id.txtNextTravelTitle));
		assertEquals("PER - RRK: RR101 (Confirmed)", text(main, R.id.txtNextTravel));

		GridView grid = main.findViewById(R.id.grdSchedule);
		// One cell per day with anything stored (the 1st, 4th and 5th), so three cells.
		assertEquals(3, grid.getAdapter().getCount());
		View saturday = grid.getAdapter().getView(0, null, grid);
		TextView date = saturday.findViewById(R.id.txtDayDate);
		assertEquals("1 Jun", date.getText().toString());
		// Saturday's date is drawn red, the roster colour fills the cell, and the rostered day
		// gets the home icon.
		assertEquals(app().getResources().getColor(R.color.red), date.getCurrentTextColor());
		assertEquals(app().getResources().getColor(R.color.yellow), background(saturday.findViewById(R.id.rlDay)));
		assertEquals(R.drawable.home_grey32, icon(saturday));

		// a recycled cell shows its own day only
		View tuesday = grid.getAdapter().getView(1, saturday, grid);
		// Passing the Saturday view back as convertView checks that binding resets text colour,
		// background and icon; date still points at that reused TextView.
		assertEquals("4", date.getText().toString());
		assertEquals(Color.BLACK, date.getCurrentTextColor());
		assertEquals(Color.TRANSPARENT, background(tuesday.findViewById(R.id.rlDay)));
		assertEquals(R.drawable.flight_black32, icon(tuesday));
		// a day with a roster day and two flights is one cell: the flight's icon on the roster's colour
		View wednesday = grid.getAdapter().getView(2, null, grid);
		// The 5th's roster day and two flights give a single cell, with the flight icon drawn on
		// the roster colour.
		assertEquals(app().getResources().getColor(R.color.pink), background(wednesday.findViewById(R.id.rlDay)));
		assertEquals(R.drawable.flight_black32, icon(wednesday));

		// A grid tap and the next-travel panel both open the detail for the 4th.
		grid.performItemClick(tuesday, 1, 0);
		assertEquals(day(2030, 6, 4), detailTime(main));
		main.findViewById(R.id.llNextTravel).performClick();
		assertEquals(day(2030, 6, 4), detailTime(main));
		// The settings menu item opens Configuration.
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		assertEquals(Configuration.class.getName(), nextStartedClass(main));
	}

	@Test
	public void detailsAndContactAdmin() {
		ContactAdmin none = Robolectric.buildActivity(ContactAdmin.class).setup().get();
		// With no admin details stored, a fixed placeholder is shown.
		assertEquals("no administrator details found", text(none, R.id.txtMyDetails));

		saveTraveller();
		MyDetails details = Robolectric.buildActivity(MyDetails.class).setup().get();
		// The exact layout of label lines, including the spaces after values, is fixed by this
		// prefix.
		assertTrue(text(details, R.id.txtMyDetails).startsWith("Jane\n\nLookup Name: \nSMITH, Jane \n\nWorkgroup: \nProcessing"));

		StartPage page = Robolectric.buildActivity(StartPage.class).setup().get();
		// The admin screen is built from the start page's own intent, so the button's path is
		// covered.
		page.findViewById(R.id.btnContactAdmin).performClick();
		Intent intent = shadowOf(page).getNextStartedActivity();
		ContactAdmin admin = Robolectric.buildActivity(ContactAdmin.class, intent).setup().get();
		TextView text = admin.findViewById(R.id.txtMyDetails);
		assertEquals("Ann Admin\n\nWork no. \n\nMobile 0400111222\n\nEmail ann.admin@example.com", text.getText().toString());
		// At least one link span is present, made from the number or address.
		assertTrue(text.getUrls().length > 0);
	}

	@Test
	public void startPageRowsAndMenuOpenTheirScreens() {
		StartPage page = Robolectric.buildActivity(StartPage.class).setup().get();
		ListView list = page.getListView();
		// The expected target for each start-page row; row 3 starts nothing. Rows 1 and 2 open the
		// same Roster activity and differ only in the type extra.
		String[] screens = { ScheduleDetail.class.getName(), Roster.class.getName(), Roster.class.getName(), null,
				MyDetails.class.getName(), ContactAdmin.class.getName() };
		for (int row = 0; row < screens.length; row++) {
			// A null view still reaches the list's item listener by position.
			list.performItemClick(null, row, 0);
			Intent intent = shadowOf(page).getNextStartedActivity();
			if (screens[row] == null) {
				assertNull(intent);
			} else {
				assertEquals(screens[row], intent.getComponent().getClassName());
				assertEquals(row == 1 ? "roster" : row == 2 ? "accom" : null, intent.getStringExtra("type"));
			}
		}
		shadowOf(page).clickMenuItem(R.id.menu_settings);
		assertEquals(Configuration.class.getName(), nextStartedClass(page));
		// Help opens a web page through ACTION_VIEW rather than an in-app screen.
		shadowOf(page).clickMenuItem(R.id.menu_help);
		Intent help = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://help.example/documents/IMAHelpManual.html", help.getDataString());
	}
}

package com.weltanix.inflight;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.caldroid.CaldroidListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Month calendar of roster days; DayInfo caches the displayed month's data for the calendar
 * fragment.
 */
public class Roster extends FragmentActivity implements View.OnClickListener {

	TextView txtLastUpdate;
	final SimpleDateFormat _formatter = new SimpleDateFormat("dd MMM yyyy");
	private final Context _context = this;
	/**
	 * Static so the fragment can read it; replaced on every month change.
	 */
	public static ArrayList<DateRosterFlight> DayInfo;
	public static String CalendarType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.roster);

		checkActionBar();

		// initialise the first month calendar, of the type the intent asks for
		CalendarType = getIntent().getStringExtra("type");
		CalendarInitialise();

		txtLastUpdate = (TextView) findViewById(R.id.txtLastUpdate);
		
	}

	@Override
	public void onStart() {

		// The launching intent must carry a "type" extra, otherwise equals throws.
		CalendarType = getIntent().getStringExtra("type");
		Common.logDebug("Roster Calendar type=" + CalendarType);

		if (CalendarType.equals("accom")) {
			setTitle(R.string.myaccomodation);
		}

		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		txtLastUpdate.setText(DataManager.getLastRosterUpdateMessage(this));
		Common.checkLogonLock(this);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void checkActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Common.logDebug("Selected item: " + item.getItemId());
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return false;
	}

	private void CalendarInitialise() {
		Common.logDebug("Roster: Init calendar");
		// default to showing todays date
		Calendar c = Calendar.getInstance();

		// show the calendar for the month of the last roster day, if there is
		// one
		RosterDay rd = RosterDay.GetLastRosterDay(this);

		// The last roster day is used only if it is set and already in the past; otherwise today's
		// month is shown.
		if ((rd != null) && (rd.RosterDateUnix > 0)
				&& (rd.RosterDateUnix < c.getTimeInMillis())) {
			// set the calendar to the last known roster day
			c.setTimeInMillis(rd.RosterDateUnix);
		}

		// get the month and year
		int month = c.get(Calendar.MONTH) + 1;
		int year = c.get(Calendar.YEAR);

		// and load the roster for that month into the cache ready
		// for displaying when the fragments are instantated
		Common.logDebug("Roster.CalendarInitialise: Get the first month days");
		// Loaded before the fragment is created so its data is ready when it draws.
		DayInfo = InFlight.GetRosterMonthInfo(year, month, _context);

		// Setup customize fragment for caldroid
		final CaldroidCustomFragment caldroidCustomFragment = new CaldroidCustomFragment();
		caldroidCustomFragment.SetCalendarType(CalendarType);

		// Setup arguments
		Bundle args = new Bundle();
		args.putInt("month", month);
		args.putInt("year", year);
		args.putBoolean("enableSwipe", true);
		args.putBoolean("fitAllMonths", false);
		args.putString("calendarType", "roster");

		caldroidCustomFragment.setArguments(args);
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.replace(R.id.calendar, caldroidCustomFragment);
		t.commit();

		// commit runs the transaction later on the main thread, so setting the listener afterwards
		// still comes before the fragment is created.
		caldroidCustomFragment.setCaldroidListener(calListener);
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the calendar and reloads the current month's data.
		CalendarInitialise();
	}

	final CaldroidListener calListener = new CaldroidListener() {
		@Override
		public void onSelectDate(Date date, View view) {
			Intent intent = new Intent();
			intent.setClass(_context, ScheduleDetail.class);

			// Same "time" extra in millis that Main.showDetail sends.
			intent.putExtra("time", date.getTime());
			startActivity(intent);
		}

		@Override
		public void onChangeMonth(int month, int year) {
			// reload the roster details for the new month
			DayInfo = InFlight.GetRosterMonthInfo(year, month, _context);
		}

	};

	@Override
	public void onClick(View v) {
	}

}

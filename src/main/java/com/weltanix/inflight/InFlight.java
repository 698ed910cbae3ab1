/*
 * Reads the Schedule table into ScheduleItem objects and formats dates for display. Each query
 * method opens the shared database through Database.openDatabase and builds SQL that compares the
 * Date column as yyyy-MM-dd text. It then hands cursor rows to loadScheduleItem. The single-item
 * methods read only the first row. The list methods pass each row with the previous item, so
 * consecutive rows of one date fold into a single item. GetRosterMonthInfo instead builds per-day
 * roster and flight records for a calendar grid.
 */
package com.weltanix.inflight;

import android.content.Context;
import android.database.Cursor;

import com.caldroid.CalendarHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class InFlight {

	
	/**
	 * Returns the earliest Travel row dated today or later, or null when the database can't be
	 * opened, no row matches or the query throws.
	 */
	public static ScheduleItem getNextTravel(Context context) {
		ScheduleItem si=null;
		
		if (!Database.openDatabase(context))
			return null;

		// SQLite's Date('now') yields the current UTC date as yyyy-MM-dd text, so this is a string
		// comparison that matches the format loadScheduleItem parses.
		String sql = 
				"SELECT * FROM Schedule" +
						" WHERE Date>=Date('now') AND RosterType='Travel'";

		// order by
		sql += " ORDER BY Date";		

		Common.logDebug("getScheduleItems: " + sql);

		try {
			// execute the query
			Cursor dbCursor = Database.dbInfo.rawQuery(sql, null);
			if (dbCursor != null) {
				if (dbCursor.moveToFirst()) {
					si=loadScheduleItem(dbCursor);
				}

				dbCursor.close();
			}


		} catch (Exception e) {
			Common.logError("InFlight.getScheduledItems", e);
		}

		return si;
	}

	/**
	 * Unlike the Context-only overload this one is exclusive: time is cut to its calendar day in
	 * the default time zone, and only Travel rows on a later day match.
	 */
	public static ScheduleItem getNextTravel(Date time,Context context) {
		ScheduleItem si=null;
		
		if (!Database.openDatabase(context))
			return null;

		SimpleDateFormat db_format = new SimpleDateFormat("yyyy-MM-dd");
		String sql = 
				"SELECT * FROM Schedule" +
						" WHERE Date>'" + db_format.format(time) + "' AND RosterType='Travel'";

		// order by
		sql += " ORDER BY Date";		

		Common.logDebug("getScheduleItems: " + sql);

		try {
			// execute the query
			Cursor dbCursor = Database.dbInfo.rawQuery(sql, null);
			if (dbCursor != null) {
				if (dbCursor.moveToFirst()) {
					si=loadScheduleItem(dbCursor);
				}

				dbCursor.close();
			}


		} catch (Exception e) {
			Common.logError("InFlight.getScheduledItems", e);
		}

		return si;
	}

	/**
	 * Same as the Date overload of getNextTravel but with no RosterType filter, so the first row
	 * of any type on a later day is returned.
	 */
	public static ScheduleItem getNextScheduleItem(Date time, Context context) {
		ScheduleItem si=null;
		
		if (!Database.openDatabase(context))
			return null;

		SimpleDateFormat db_format = new SimpleDateFormat("yyyy-MM-dd");
		String sql = 
				"SELECT * FROM Schedule" +
						" WHERE Date>'" + db_format.format(time) + "'";

		// order by
		sql += " ORDER BY Date";		

		Common.logDebug("getScheduleItems: " + sql);

		try {
			// execute the query
			Cursor dbCursor = Database.dbInfo.rawQuery(sql, null);
			if (dbCursor != null) {
				if (dbCursor.moveToFirst()) {
					si=loadScheduleItem(dbCursor);
				}

				dbCursor.close();
			}


		} catch (Exception e) {
			Common.logError("InFlight.getScheduledItems", e);
		}

		return si;
	}

	/**
	 * Mirror of getNextTravel(Date, Context): rows strictly before the day of time, sorted newest
	 * first, so the first row is the latest earlier Travel item.
	 */
	public static ScheduleItem getPreviousTravel(Date time,Context context) {
		ScheduleItem si=null;
		
		if (!Database.openDatabase(context))
			return null;

		SimpleDateFormat db_format = new SimpleDateFormat("yyyy-MM-dd");
		String sql = 
				"SELECT * FROM Schedule" +
						" WHERE Date<'" + db_format.format(time) + "'" +
						"AND RosterType='Travel'";

		// order by, latest first
		sql += " ORDER BY Date DESC";		

		Common.logDebug("getScheduleItems: " + sql);

		try {
			// execute the query
			Cursor dbCursor = Database.dbInfo.rawQuery(sql, null);
			if (dbCursor != null) {
				if (dbCursor.moveToFirst()) {
					si=loadScheduleItem(dbCursor);
				}

				dbCursor.close();
			}


		} catch (Exception e) {
			Common.logError("InFlight.getScheduledItems", e);
		}

		return si;
	}

	/**
	 * Latest row of any type dated before the day of time, or null.
	 */
	public static ScheduleItem getPreviousScheduleItem(Date time,Context context) {
		ScheduleItem si=null;
		
		if (!Database.openDatabase(context))
			return null;

		SimpleDateFormat db_format = new SimpleDateFormat("yyyy-MM-dd");
		String sql = 
				"SELECT * FROM Schedule" +
						" WHERE Date<'" + db_format.format(time) + "'";

		// order by
		sql += " ORDER BY Date DESC";		

		Common.logDebug("getScheduleItems: " + sql);

		try {
			// execute the query
			Cursor dbCursor = Database.dbInfo.rawQuery(sql, null);
			if (dbCursor != null) {
				if (dbCursor.moveToFirst()) {
					si=loadScheduleItem(dbCursor);
				}

				dbCursor.close();
			}


		} catch (Exception e) {
			Common.logError("InFlight.getScheduledItems", e);
		}

		return si;
	}

	/**
	 * Gives a two-digit day, the default-locale short month and the year, joined by hyphens.
	 */
	public static String getInFlightShortDateString(Date time) {
		SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyy");
		
		return format.format(time);
	}

	
	/**
	 * Builds day-month-year with an unpadded day and the month name from Common. With IncludeTime
	 * it appends a space and hour:minute from the 24-hour field; hour 0 is written directly as 00,
	 * while other hours and the minute go through Common.padLeft with width 2 and fill "0".
	 */
	public static String getInFlightShortDateString(Calendar date, boolean IncludeTime) {
		
		String day = ""+date.get(Calendar.DAY_OF_MONTH);
		String dateStr = day + "-" + Common.getMonthName(date) + "-" + date.get(Calendar.YEAR);
		if (IncludeTime) {
			String h;
			if (date.get(Calendar.HOUR_OF_DAY)==0) h="00";
			else h=Common.padLeft(""+date.get(Calendar.HOUR_OF_DAY), 2, "0");
			String mins = Common.padLeft(""+date.get(Calendar.MINUTE),2,"0");
			dateStr+=" "+h+":"+mins;
		}
		return dateStr;
	}

	/**
	 * Interprets the millis in the device's default time zone before formatting.
	 */
	public static String getInFlightShortDateString(long timeInMillis, boolean IncludeTime) {
		Calendar date = Calendar.getInstance();
		
		date.setTimeInMillis(timeInMillis);
		
		return getInFlightShortDateString(date, IncludeTime);
	}

	
	/**
	 * Returns the rows dated exactly on date, or every row when date is null, with consecutive
	 * rows of one date folded into one item. An empty list comes back if the database can't be
	 * opened or the query throws.
	 */
	public static List<ScheduleItem> getScheduleItemsForDate(Context context, Date date) {
		// return a list of schedule items for the specified date
		ScheduleItem si=null;
		List<ScheduleItem> arrRows = new ArrayList<ScheduleItem>();
		
		if (!Database.openDatabase(context))
			return arrRows;

		String sql = 
				"SELECT * FROM Schedule";
		
		if (date!=null) {
			SimpleDateFormat db_format = new SimpleDateFormat("yyyy-MM-dd");
			sql+=" WHERE Date='" + db_format.format(date) + "'";
		}

		Common.logDebug("getScheduleItemsForDate: " + sql);
		int counter=0;

		try {
			// execute the query
			Cursor dbCursor = Database.dbInfo.rawQuery(sql, null);
			if (dbCursor != null) {
				if (dbCursor.moveToFirst()) {
					do {
						// loadScheduleItem either returns a fresh item or fills and returns the
						// previous object itself. The reference check on date then adds only fresh
						// items, because a merged item still holds previous's Date instance.
						ScheduleItem previous = si;
						si = loadScheduleItem(dbCursor,previous);
						// only add the item when it is not merged into the previous one
						if ((previous==null) || (si.date!=previous.date))
							arrRows.add(si);
						// Counts cursor rows, not list entries, so the logged number can exceed
						// the list size.
						counter++;
					} while (dbCursor.moveToNext());

				}

				dbCursor.close();
			}

		} catch (Exception e) {
			Common.logError("InFlight.getScheduleItemsForDate", e);
		}

		Common.logDebug("getScheduleItemsForDate: no of items found: " + counter);
		
		return arrRows;
	}

	/**
	 * Returns rows on or after date ordered by Date, so rows of one day arrive together and fold
	 * into one item; a null date means every row.
	 */
	public static List<ScheduleItem> getScheduleItemsFromDate(Context context, Date date) {
		// return a list of schedule items from the specified date
		ScheduleItem si=null;
		List<ScheduleItem> arrRows = new ArrayList<ScheduleItem>();
		
		if (!Database.openDatabase(context))
			return arrRows;

		String sql = 
				"SELECT * FROM Schedule";
		
		if (date!=null) {
			SimpleDateFormat db_format = new SimpleDateFormat("yyyy-MM-dd");
			sql+=" WHERE Date>='" + db_format.format(date) + "'";
		}

		// order by
		sql += " ORDER BY Date";

		Common.logDebug("getScheduleItemsFromDate: " + sql);
		int counter=0;

		try {
			// execute the query
			Cursor dbCursor = Database.dbInfo.rawQuery(sql, null);
			if (dbCursor != null) {
				if (dbCursor.moveToFirst()) {
					do {
						ScheduleItem previous = si;
						si = loadScheduleItem(dbCursor,previous);
						// only add the item when it is not merged into the previous one
						if ((previous==null) || (si.date!=previous.date))
							arrRows.add(si);
						counter++;
					} while (dbCursor.moveToNext());

				}

				dbCursor.close();
			}

		} catch (Exception e) {
			Common.logError("InFlight.getScheduleItemsFromDate", e);
		}

		Common.logDebug("getScheduleItemsFromDate: no of items found: " + counter);
		
		return arrRows;
	}

	
	private static ScheduleItem loadScheduleItem(Cursor dbCursor) {
		return loadScheduleItem(dbCursor,null);
	}

	/**
	 * Turns the current row into a new item, or, when si is the item for the same date, folds the
	 * row into si and returns si. On a fold the type becomes Travel. If si was already Travel, the
	 * work code, camp, room and remarks come from this row; otherwise the flight fields do. For
	 * example, a Work row then a Travel row on one day yield one Travel item with the first row's
	 * work code and camp and the second row's flight.
	 */
	private static ScheduleItem loadScheduleItem(Cursor dbCursor, ScheduleItem si) {
		ScheduleItem newSi = new ScheduleItem();
		
		boolean Travel = false;
		boolean newDate=false;
		
		Date d;
		try {
			SimpleDateFormat db_format = new SimpleDateFormat("yyyy-MM-dd");
			// A Date value that can't be parsed gives an empty item with a null date, returned
			// without reading any other column.
			d = db_format.parse(dbCursor.getString(dbCursor.getColumnIndex("Date")));
		} catch (Exception e) {
			Common.logError("loadScheduleItem", e);
			return newSi;
		}

		try {
			// A null si or a different date starts a new item, and newDate then makes every block
			// below read its columns.
			if ((si==null) || (!d.equals(si.date))) {
				newSi.date = d;
				si=newSi;
				newDate = true;
			} else {
				if ("Travel".equals(si.type)) {
					Travel=true;
				}
			}
		
		// get the roster code
		if (!newDate) {
			si.type = "Travel"; 
		} else {
			si.type = dbCursor.getString(dbCursor.getColumnIndex("RosterType"));
		}

		// get the code for the day
		if (newDate || Travel) {
			si.workCode = dbCursor.getString(dbCursor.getColumnIndex("WorkCode"));
			si.workCodeDescription = dbCursor.getString(dbCursor.getColumnIndex("WorkCodeDescription"));
			si.workCodeColour = dbCursor.getString(dbCursor.getColumnIndex("WorkCodeColour"));
		}
		
		// get the flight details
		if (newDate ||!Travel) {
			si.flight = dbCursor.getString(dbCursor.getColumnIndex("Flight"));
			si.flightStatus = dbCursor.getString(dbCursor.getColumnIndex("Status"));
			si.checkIn = dbCursor.getString(dbCursor.getColumnIndex("CheckIn"));
			si.departure = dbCursor.getString(dbCursor.getColumnIndex("Departure"));
			si.arrival = dbCursor.getString(dbCursor.getColumnIndex("Arrival"));
			si.carrier = dbCursor.getString(dbCursor.getColumnIndex("Carrier"));
			si.commercial = dbCursor.getString(dbCursor.getColumnIndex("Commercial"));
			si.fromPort = dbCursor.getString(dbCursor.getColumnIndex("FromPort"));
			si.toPort = dbCursor.getString(dbCursor.getColumnIndex("ToPort"));
		}
		
		if (newDate || Travel) {
			si.camp = dbCursor.getString(dbCursor.getColumnIndex("Camp"));
			si.room = dbCursor.getString(dbCursor.getColumnIndex("Room"));
			si.incomingRemarks = dbCursor.getString(dbCursor.getColumnIndex("InComingRemarks"));
			si.outgoingRemarks = dbCursor.getString(dbCursor.getColumnIndex("OutgoingRemark"));
		}
		
		// Updated is read from every row, so a folded item keeps the last row's value.
		si.updated=dbCursor.getString(dbCursor.getColumnIndex("Updated"));
		
		
		} catch (Exception e) {
			Common.logError("loadScheduleItem", e);
		}
		return si;

	}

	/**
	 * Builds one record per date returned by CalendarHelper.getFullWeeks(month, year), each
	 * holding the roster day and flights looked up by that date's millis.
	 */
	public static ArrayList<DateRosterFlight> GetRosterMonthInfo(int year, int month, Context context) {
		// get a list of dates for the full month
		ArrayList<DateTime> dates=CalendarHelper.getFullWeeks(month,year);
		// and a place to store the flight and roster details
		ArrayList<DateRosterFlight> dayRec = new ArrayList<DateRosterFlight>();
		
		Common.logDebug("CaldroidCustomAdapter: loading roster...");

		// get the day details for each date
		for(int i=0; i<dates.size(); i++){
			// create a new record
			DateRosterFlight r = new DateRosterFlight();
			// set the date
			r.TheDate=dates.get(i);
			// get the roster information on the date
			r.TheRosterDay=RosterDay.GetRosterOnDay(r.TheDate.getMillis(),context);
			// get flights on this day
			r.TheFlights=Flight.GetFlightsOnDay(r.TheDate.getMillis(),context);
			// add to the array list
			dayRec.add(r);
		}
		
		return dayRec;
	}	
}

/*
 * Maps one row of the Flights table to a plain object and back, and can also fill the object from
 * JSON. A row is identified by the pair FlightDateUnix and DepartureUnix: exists, load, save and
 * update all match on that pair, so changing either field on a loaded object makes save insert a
 * new row instead of updating the old one. The static finders run a query to pick a row, then call
 * load on a fresh Flight with that row's key, which repeats the lookup and fills the fields
 * through loadFlight. Every query uses the shared Database.dbInfo handle, which the static finders
 * open first through Database.openDatabase.
 */
package com.weltanix.inflight;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONObject;

public class Flight
{
	public String FlightDate;
	public long FlightDateUnix;
	public String FlightNumber;
	public String BookingStatus;
	public String CheckIn;
	public long CheckInUnix;
	public String Departure;
	public long DepartureUnix;
	public String Arrival;
	public long ArrivalUnix;
	public String Carrier;
	/**
	 * Held as 0 or 1: loadFromJson converts the JSON boolean, and loadFlight reads the column back
	 * as a number.
	 */
	public long IsCommercialFlight;
	public String FromPort;
	public String ToPort;
	public String PersonIdentifier;
	public String FlightBookingIdentifier;
	public String Identifier;
	public String LastChanged;
	public long LastChangedUnix;
	public String LastChangedBy;

	/**
	 * Matches on the row key by concatenating both numbers into the where clause; since both are
	 * longs, the text holds only digits and an optional minus sign.
	 */
	public static boolean exists(Context context, long flightDateUnix, long departureUnix) {
		String where = "FlightDateUnix=" +flightDateUnix+ " and DepartureUnix="+departureUnix;
		return Database.recordExists(Database.dbInfo, "Flights", where, context);
	}


	/**
	 * Returns the earliest flight whose FlightDateUnix is strictly after the given time, or null
	 * when no flight is later or the row cannot be reloaded. If the database cannot be opened it
	 * returns an empty Flight rather than null, so callers see two different shapes of failure.
	 */
	public static Flight GetNextFlight(long unixFlightDate, Context context){

		Flight flight = new Flight();
		if (!Database.openDatabase(context))
			return flight;


		String sql = "SELECT * FROM Flights WHERE FlightDateUnix > "  + unixFlightDate;
		sql += " ORDER BY FlightDateUnix";

		try {
			Cursor cursorFlight = Database.dbInfo.rawQuery(sql, null);
			if (cursorFlight != null) {
				if (cursorFlight.moveToFirst()){
					// Only the first row of the ordered result is used; its key is handed to load,
					// which queries the table again to fill the fields.
					boolean result =  flight.load(context, cursorFlight.getLong(cursorFlight.getColumnIndex("FlightDateUnix")), cursorFlight.getLong(cursorFlight.getColumnIndex("DepartureUnix")));
					if (!result)
						flight = null;
				} else
					flight = null;
			}
			cursorFlight.close();
		} catch (Exception e){
			Common.logError("InFlight.GetNextFlight", e);
		}
		return flight;
	}

	/**
	 * Works like GetNextFlight but limits rows to the window from Common.getUnixStartOfDay to
	 * Common.getUnixEndOfDay of the given time, both ends included, sorted ascending so the
	 * earliest flight that day wins.
	 */
	public static Flight GetFirstFlightOnDay(long unixFlightDate, Context context){

		Flight flight = new Flight();
		if (!Database.openDatabase(context))
			return flight;


		String sql = "SELECT * FROM Flights WHERE FlightDateUnix >= "  + Common.getUnixStartOfDay(unixFlightDate);
		sql += " AND FlightDateUnix <= "  + Common.getUnixEndOfDay(unixFlightDate);
		sql += " ORDER BY FlightDateUnix";

		try {
			Cursor cursorFlight = Database.dbInfo.rawQuery(sql, null);
			if (cursorFlight != null) {
				if (cursorFlight.moveToFirst()){
					boolean result =  flight.load(context, cursorFlight.getLong(cursorFlight.getColumnIndex("FlightDateUnix")), cursorFlight.getLong(cursorFlight.getColumnIndex("DepartureUnix")));
					if (!result)
						flight = null;
				} else
					flight = null;
			}
			cursorFlight.close();
		} catch (Exception e){
			Common.logError("InFlight.GetNextFlight", e);
		}
		return flight;
	}

	/**
	 * Mirrors GetFirstFlightOnDay: DESC ordering makes moveToFirst land on the latest
	 * FlightDateUnix in the day window. Flights sharing the same FlightDateUnix come back in
	 * whatever order the database picks.
	 */
	public static Flight GetLastFlightOnDay(long unixFlightDate, Context context){

		Flight flight = new Flight();
		if (!Database.openDatabase(context))
			return flight;


		String sql = "SELECT * FROM Flights WHERE FlightDateUnix >= "  + Common.getUnixStartOfDay(unixFlightDate);
		sql += " AND FlightDateUnix <= "  + Common.getUnixEndOfDay(unixFlightDate);
		sql += " ORDER BY FlightDateUnix DESC";

		try {
			Cursor cursorFlight = Database.dbInfo.rawQuery(sql, null);
			if (cursorFlight != null) {
				if (cursorFlight.moveToFirst()){
					boolean result =  flight.load(context, cursorFlight.getLong(cursorFlight.getColumnIndex("FlightDateUnix")), cursorFlight.getLong(cursorFlight.getColumnIndex("DepartureUnix")));
					if (!result)
						flight = null;
				} else
					flight = null;
			}
			cursorFlight.close();
		} catch (Exception e){
			Common.logError("InFlight.GetNextFlight", e);
		}
		return flight;
	}

	/**
	 * Collects every flight in the day window, sorted by departure rather than by flight date.
	 * Each row costs two more queries through load (exists, then select), and rows that fail to
	 * load are skipped instead of ending the list. An unopened database or an exception returns
	 * whatever was gathered so far, possibly an empty list.
	 */
	public static ArrayList<Flight> GetFlightsOnDay(long unixFlightDate, Context context){

		ArrayList<Flight> flights = new ArrayList<>();

		if (!Database.openDatabase(context))
			return flights;

		String sql = "SELECT * FROM Flights WHERE FlightDateUnix >= "  + Common.getUnixStartOfDay(unixFlightDate);
		sql += " AND FlightDateUnix <= "  + Common.getUnixEndOfDay(unixFlightDate);
		sql += " ORDER BY DepartureUnix";
		try {
			Cursor cursorFlight = Database.dbInfo.rawQuery(sql, null);
			if (cursorFlight != null) {
				if (cursorFlight.moveToFirst()){
					do {
						Flight flight = new Flight();
						boolean result =  flight.load(context, cursorFlight.getLong(cursorFlight.getColumnIndex("FlightDateUnix")), cursorFlight.getLong(cursorFlight.getColumnIndex("DepartureUnix")));
						if (result)
							flights.add(flight);
					} while (cursorFlight.moveToNext());
				}
			}
			cursorFlight.close();
		} catch (Exception e){
			Common.logError("InFlight.GetNextFlight", e);
		}
		return flights;
	}

	/**
	 * Removes every row of Flights; execSQL is not wrapped in a try, so a failure reaches the
	 * caller.
	 */
	public static void TruncateFlights(Context context){
		if (!Database.openDatabase(context))
			return;
		Common.logDebug("TruncateFlights!");
		Database.dbInfo.execSQL("DELETE FROM Flights");
	}

	/**
	 * Deletes flights on or after dateFrom and keeps earlier ones. It does not call
	 * Database.openDatabase, so it relies on dbInfo having been opened by an earlier call; errors
	 * are logged and reported as false.
	 */
	public static boolean TruncateFlights(long dateFrom, Context context){
		Common.logDebug("Flight update");
		String sql = String.format("DELETE FROM Flights WHERE FlightDateUnix >=%d", dateFrom);
		Common.logDebug("Flight.deleteFlights: " + sql);
		try {
			Database.dbInfo.execSQL(sql);
			return true;
		} catch (Exception e) {
			Common.logError("Flight.deleteFlights", e);
			return false;
		}
	}

	/**
	 * Returns the latest flight with FlightDateUnix strictly before the given time, with the same
	 * null and empty-object results as GetNextFlight.
	 */
	public static Flight GetPreviousFlight(long unixFlightDate, Context context){

		Flight flight = new Flight();
		if (!Database.openDatabase(context))
			return flight;


		String sql = "SELECT * FROM Flights WHERE FlightDateUnix < "  + unixFlightDate;
		sql += " ORDER BY FlightDateUnix DESC";

		try {
			Cursor cursorFlight = Database.dbInfo.rawQuery(sql, null);
			if (cursorFlight != null) {
				if (cursorFlight.moveToFirst()){
					boolean result =  flight.load(context, cursorFlight.getLong(cursorFlight.getColumnIndex("FlightDateUnix")), cursorFlight.getLong(cursorFlight.getColumnIndex("DepartureUnix")));
					if (!result)
						flight = null;
				} else
					flight = null;
			}
			cursorFlight.close();
		} catch (Exception e){
			Common.logError("InFlight.GetNextFlight", e);
		}
		return flight;
	}

	/**
	 * Builds a multi-line text block for display. Last update shows this flight's LastChangedUnix,
	 * while Last check shows the lastflightupdate setting, which falls back to the word none when
	 * it is 0 or absent. For example, a stored setting of 0 makes the final line read Last check:
	 * none.
	 */
	public String GetFlightSummary(Context context){
		String summary = "";
		long unixTime = Common.getSettingLong("lastflightupdate", context, 0);
		String lastFlightUpdate = "none";
		if (unixTime> 0)
			lastFlightUpdate = Common.getUnixLocalDateTimeString(unixTime, true, false);
		summary = String.format("Flight: %s\nCarrier: %s\n%s - %s\nStatus: %s\nCheck-in: %s\nDeparture: %s\nArrival: %s\nLast update: %s\nLast check: %s",
				FlightNumber, Carrier, FromPort, ToPort, BookingStatus, Common.getUnixDateString(CheckInUnix, true,false),
				Common.getUnixDateString(DepartureUnix, true,false),  Common.getUnixDateString(ArrivalUnix, true,false),
				Common.getUnixDateString(LastChangedUnix,  true,false), lastFlightUpdate);
		return summary;
	}

	/**
	 * Upserts by key: exists checks the FlightDateUnix and DepartureUnix pair, so a changed key is
	 * saved as a new row and the old row stays as it was.
	 */
	public boolean save(Context context) {
		boolean exists = exists(context, this.FlightDateUnix, this.DepartureUnix);
		if (exists) {
			Common.logDebug("updating flight");
			return update(context);
		} else {
			Common.logDebug("inserting flight");
			return insert(context);
		}
	}

	/**
	 * Fills this object from the row matching both keys. The exists check returns false early when
	 * no such row exists; if several rows match, loadFlight copies only the first.
	 */
	public boolean load(Context context, long flightDateUnix, long departureUnix){
		boolean exists = exists(context, flightDateUnix, departureUnix);
		if (exists) {
			String sql = "SELECT * FROM Flights WHERE FlightDateUnix=" +flightDateUnix+ " AND DepartureUnix="+departureUnix;
			return loadFlight(sql);
		} else
			return false;
	}

	/**
	 * Copies fields from a JSON object. getString, getLong and getBoolean throw when a key is
	 * absent or has the wrong type, so one bad field returns false with the earlier fields already
	 * overwritten. PersonIdentifier and LastChanged are not read here, so they keep whatever value
	 * the object held.
	 */
	public boolean loadFromJson(JSONObject flight) {
		try {
			this.FlightDate = flight.getString("FlightDate");
			this.FlightDateUnix = flight.getLong("FlightDateUnix");
			this.FlightNumber = flight.getString("FlightNumber");
			this.BookingStatus = flight.getString("BookingStatus");
			this.CheckIn = flight.getString("CheckIn");
			this.CheckInUnix = flight.getLong("CheckInUnix");
			this.Departure = flight.getString("Departure");
			this.DepartureUnix = flight.getLong("DepartureUnix");
			this.Arrival = flight.getString("Arrival");
			this.ArrivalUnix = flight.getLong("ArrivalUnix");
			this.Carrier = flight.getString("Carrier");
			// JSON true becomes 1 and false becomes 0, matching the numeric column that loadFlight
			// reads back.
			this.IsCommercialFlight = flight.getBoolean("IsCommercialFlight") ? 1:0;
			this.FromPort = flight.getString("FromPort");
			this.ToPort = flight.getString("ToPort");
			this.FlightBookingIdentifier = flight.getString("FlightBookingIdentifier");
			this.Identifier = flight.getString("Identifier");
			this.LastChangedUnix = flight.getLong("LastChangedUnix");
			this.LastChangedBy = flight.getString("LastChangedBy");

			Common.logInfo("Flight.loadFromJson: success");
			return true;
		} catch (Exception e) {
			Common.logError("RosterDay.loadFomJson",e);
			return false;
		}
	}

	private boolean insert(Context context){
		Common.logDebug("Flight insert");
		// values are bound as parameters so quotes in the data cannot break the statement
		String sql = "INSERT INTO \"Flights\" " +
						"(FlightDate,FlightDateUnix,FlightNumber,BookingStatus,CheckIn,CheckInUnix,Departure,DepartureUnix,Arrival,ArrivalUnix,Carrier,IsCommercialFlight,FromPort,ToPort,PersonIdentifier,FlightBookingIdentifier,Identifier,LastChanged,LastChangedUnix,LastChangedBy) " +
						"VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		// Argument order must follow the column list exactly: twenty columns, twenty placeholders,
		// twenty values.
		Object[] args = new Object[] {
						this.FlightDate, this.FlightDateUnix, this.FlightNumber, this.BookingStatus, this.CheckIn, this.CheckInUnix, this.Departure,
						this.DepartureUnix, this.Arrival, this.ArrivalUnix, this.Carrier, this.IsCommercialFlight, this.FromPort, this.ToPort, this.PersonIdentifier, this.FlightBookingIdentifier,
						this.Identifier, this.LastChanged, this.LastChangedUnix, this.LastChangedBy};

		try {
			Database.dbInfo.execSQL(sql, args);
			return true;
		} catch (Exception e) {
			Common.logError("Flight.insert",e);
			return false;
		}
	}

	private boolean update(Context context){
		Common.logDebug("Flight update");
		// The WHERE clause uses the object's current key fields, so the update reaches a row only
		// if those fields still hold the values it was found by. Zero matching rows is not an
		// error, and the method still returns true.
		String sql = "UPDATE Flights SET FlightDate =? , FlightNumber =? ," +
						" BookingStatus =? , CheckIn =? , CheckInUnix =? ," +
						" Departure =? , DepartureUnix =? , Arrival =? ," +
						" ArrivalUnix =? , Carrier =? , IsCommercialFlight =? ," +
						" FromPort =? , ToPort =? , PersonIdentifier =? ," +
						" FlightBookingIdentifier =? , Identifier =? , " +
						"LastChanged =? , LastChangedUnix =? , LastChangedBy =? " +
						"WHERE FlightDateUnix =? AND DepartureUnix =? ";
		// The first nineteen values follow the SET placeholders in order, and the last two fill
		// the WHERE placeholders.
		Object[] args = new Object[] {
				this.FlightDate, this.FlightNumber,
				this.BookingStatus, this.CheckIn, this.CheckInUnix,
				this.Departure, this.DepartureUnix, this.Arrival,
				this.ArrivalUnix, this.Carrier, this.IsCommercialFlight,
				this.FromPort, this.ToPort, this.PersonIdentifier,
				this.FlightBookingIdentifier, this.Identifier,
				this.LastChanged, this.LastChangedUnix, this.LastChangedBy,
				this.FlightDateUnix, this.DepartureUnix};
		try {
			Database.dbInfo.execSQL(sql, args);
			return true;
		} catch (Exception e) {
			Common.logError("Flight.update",e);
			return false;
		}
	}

	/**
	 * Runs the given SELECT and copies the first row into the fields by column name; later rows
	 * are ignored. Returns false when the result is empty or an exception is thrown, and in that
	 * case fields set before the exception keep their new values.
	 */
	private boolean loadFlight(String sql) {
		Common.logDebug("loadFlight: " + sql);
		boolean success = false;
		try {
			// create a Cursor and execute the query
			Cursor cursorFlight = Database.dbInfo.rawQuery(sql, null);
			if (cursorFlight != null) {
				if (cursorFlight.moveToFirst()) {
					this.FlightDate = cursorFlight.getString(cursorFlight.getColumnIndex("FlightDate"));
					this.FlightDateUnix = cursorFlight.getLong(cursorFlight.getColumnIndex("FlightDateUnix"));
					this.FlightNumber = cursorFlight.getString(cursorFlight.getColumnIndex("FlightNumber"));
					this.BookingStatus = cursorFlight.getString(cursorFlight.getColumnIndex("BookingStatus"));
					this.CheckIn = cursorFlight.getString(cursorFlight.getColumnIndex("CheckIn"));
					this.CheckInUnix = cursorFlight.getLong(cursorFlight.getColumnIndex("CheckInUnix"));
					this.Departure = cursorFlight.getString(cursorFlight.getColumnIndex("Departure"));
					this.DepartureUnix = cursorFlight.getLong(cursorFlight.getColumnIndex("DepartureUnix"));
					this.Arrival = cursorFlight.getString(cursorFlight.getColumnIndex("Arrival"));
					this.ArrivalUnix = cursorFlight.getLong(cursorFlight.getColumnIndex("ArrivalUnix"));
					this.Carrier = cursorFlight.getString(cursorFlight.getColumnIndex("Carrier"));
					this.IsCommercialFlight = cursorFlight.getLong(cursorFlight.getColumnIndex("IsCommercialFlight"));
					this.FromPort = cursorFlight.getString(cursorFlight.getColumnIndex("FromPort"));
					this.ToPort = cursorFlight.getString(cursorFlight.getColumnIndex("ToPort"));
					this.PersonIdentifier = cursorFlight.getString(cursorFlight.getColumnIndex("PersonIdentifier"));
					this.FlightBookingIdentifier = cursorFlight.getString(cursorFlight.getColumnIndex("FlightBookingIdentifier"));
					this.Identifier = cursorFlight.getString(cursorFlight.getColumnIndex("Identifier"));
					this.LastChanged = cursorFlight.getString(cursorFlight.getColumnIndex("LastChanged"));
					this.LastChangedUnix = cursorFlight.getLong(cursorFlight.getColumnIndex("LastChangedUnix"));
					this.LastChangedBy = cursorFlight.getString(cursorFlight.getColumnIndex("LastChangedBy"));
					success = true;
				}
			}
			cursorFlight.close();
		} catch (Exception e) {
			Common.logError("Flight.load:",e);
		}
		return success;
	}

}

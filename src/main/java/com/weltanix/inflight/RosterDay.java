/*
 * Stores and reads one roster entry per day in the SQLite "Roster" table, with RosterDateUnix
 * serving as the row key for lookups, saves and updates. The static finders open the shared
 * database through Database.openDatabase and pick one RosterDateUnix with an ordered query. They
 * then build the object by calling load, which rechecks the row with exists and copies its columns
 * in loadEvent. save chooses between insert and update using the same exists check, and
 * loadFromJson fills the fields from a JSON object before a save.
 */
package com.weltanix.inflight;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

public class RosterDay {
	
	public String RosterDate;
	public long RosterDateUnix;
	public String WorkStatusCode;
	public String WorkStatusName;
	public String WorkStatusColour;
	public String WorkSiteName;
	public String RoomName;
	public String CampName;
	public String PersonIdentifier;
	public String Identifier;
	public String LastChanged;
	public long LastChangedUnix;
	public String LastChangedBy;
	
	
	/**
	 * True when at least one Roster row has exactly this RosterDateUnix; save and load both rely
	 * on it, so the match is by exact value, not by day.
	 */
	public static boolean exists(Context ctx, long rosterDateUnix) {
		String criteria = "RosterDateUnix=" + rosterDateUnix; 
		return Database.recordExists(Database.dbInfo, "Roster", criteria, ctx);
	}
	
	/**
	 * Finds the earliest row inside the day containing date, bounded inclusively by
	 * Common.getUnixStartOfDay and getUnixEndOfDay, and reloads it through load. Returns null when
	 * no row falls in that day or load fails; when the database cannot be opened it returns a new
	 * RosterDay with every field unset rather than null.
	 */
	public static RosterDay GetRosterOnDay(long date, Context ctx) {

		RosterDay RD = new RosterDay();
		
		// check database connection
		if (!Database.openDatabase(ctx)){
			return RD;
		}	
		
		String query = "SELECT * FROM Roster WHERE RosterDateUnix >= " + Common.getUnixStartOfDay(date) +
							" AND RosterDateUnix <= " + Common.getUnixEndOfDay(date);
		query += " ORDER BY RosterDateUnix";					
					
		try {
			Cursor cursor = Database.dbInfo.rawQuery(query,null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Only the key is taken from the first row; load reads the full record again,
					// so all the finders share one column mapping.
					long rosterDateUnix = cursor.getLong(cursor.getColumnIndex("RosterDateUnix"));
					if (!RD.load(ctx, rosterDateUnix)) {
						RD = null;
					}	
				} else {
					RD = null;
				}
				cursor.close();
			}
		} catch (Exception ex) {
			// After an exception the object is returned as it stood at that point, which may be
			// the blank instance or null.
			Common.logError("InFlight.GetNextRosterDay", ex);
		}		

		return RD;				
	}
	
	/**
	 * Deletes every roster row, and does nothing when the database cannot be opened.
	 */
	public static void TruncateRoster(Context ctx){
		// check database connection
		if (!Database.openDatabase(ctx)){
			return;
		}	
		
		Common.logDebug("TruncateRoster!");
		Database.dbInfo.execSQL("DELETE FROM Roster");
		
	}
	
	
	/**
	 * Deletes rows dated at or after startDate, keeping earlier days, and returns whether execSQL
	 * completed without throwing. It does not call openDatabase, so Database.dbInfo must already
	 * be open.
	 */
	public static boolean TruncateRoster(long startDate, Context ctx){
		Common.logDebug("Flight update");
		boolean result = false;
		
		String cmd = String.format("DELETE FROM Roster WHERE RosterDateUnix >=%d", startDate);
		Common.logDebug("Roster.TruncateRoster: " + cmd);
		
		try
		{
			Database.dbInfo.execSQL(cmd);
			result = true;
		}
		catch (Exception ex)
		{
			Common.logError("Roster.TruncateRoster", ex);
		}
		
		return result;
	}	
	
	
	/**
	 * Returns the first row strictly after startDate in ascending order: for rows at 100, 200 and
	 * 300, a startDate of 200 loads 300, and a startDate equal to the last row gives null.
	 */
	public static RosterDay GetNextRosterDay(long startDate, Context ctx) {
		
		RosterDay RD = new RosterDay();
		
		// check database connection
		if (!Database.openDatabase(ctx)){
			return RD;
		}	
		
		String query = "SELECT * FROM Roster WHERE RosterDateUnix > " + startDate;
		query += " ORDER BY RosterDateUnix";					
					
		try {
			Cursor cursor = Database.dbInfo.rawQuery(query,null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					long rosterDateUnix = cursor.getLong(cursor.getColumnIndex("RosterDateUnix"));
					if (!RD.load(ctx, rosterDateUnix)) {
						RD = null;
					}	
				} else {
					RD = null;
				}
				cursor.close();
			}
		} catch (Exception ex) {
			Common.logError("InFlight.GetNextRosterDay", ex);
		}		

		return RD;
	}
	
	/**
	 * Mirror of GetNextRosterDay, taking strictly earlier rows in descending order: with the same
	 * rows and a startDate of 200 it loads 100.
	 */
	public static RosterDay GetPreviousRosterDay(long startDate, Context ctx) {
		
		RosterDay RD = new RosterDay();
		
		// check database connection
		if (!Database.openDatabase(ctx)){
			return RD;
		}	
		
		String query = "SELECT * FROM Roster WHERE RosterDateUnix < " + startDate;
		query += " ORDER BY RosterDateUnix DESC";					
					
		try {
			Cursor cursor = Database.dbInfo.rawQuery(query,null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					long rosterDateUnix = cursor.getLong(cursor.getColumnIndex("RosterDateUnix"));
					if (!RD.load(ctx, rosterDateUnix)) {
						RD = null;
					}	
				} else {
					RD = null;
				}
				cursor.close();
			}
		} catch (Exception ex) {
			Common.logError("InFlight.GetPreviousRosterDay", ex);
		}		

		return RD;
	}	

	/**
	 * Loads the row with the largest RosterDateUnix; an empty table gives null.
	 */
	public static RosterDay GetLastRosterDay(Context ctx) {
		
		RosterDay RD = new RosterDay();
		
		// check database connection
		if (!Database.openDatabase(ctx)){
			return RD;
		}	
		
		String query = "SELECT * FROM Roster";
		query += " ORDER BY RosterDateUnix DESC LIMIT 1";					
					
		try {
			Cursor cursor = Database.dbInfo.rawQuery(query,null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					long rosterDateUnix = cursor.getLong(cursor.getColumnIndex("RosterDateUnix"));
					if (!RD.load(ctx, rosterDateUnix)) {
						RD = null;
					}	
				} else {
					RD = null;
				}
				cursor.close();
			}
		} catch (Exception ex) {
			Common.logError("InFlight.GetLastRosterDay", ex);
		}		

		return RD;
	}
	
	/**
	 * Upserts by RosterDateUnix: a row with that exact value is overwritten, otherwise a new one
	 * is added, and the result of whichever write ran is returned.
	 */
	public boolean save(Context ctx){
		if (RosterDay.exists(ctx, this.RosterDateUnix)) {
			Common.logDebug("updating roster");
			return this.update(ctx);
		} else {
			Common.logDebug("inserting roster");
			return this.insert(ctx);
		}
	}
	
	/**
	 * Returns false without touching the fields when no row has this key; otherwise it returns the
	 * result of loadEvent.
	 */
	public boolean load(Context ctx, long rosterDateUnix) {
		boolean result = true;

		if (!RosterDay.exists(ctx, rosterDateUnix)){
			return false;
		}
		
		String query = "SELECT * FROM Roster WHERE RosterDateUnix=" + rosterDateUnix;
		result = loadEvent(query);
		
		return result;
	}		
	
	
	/**
	 * Copies fields from JSON keys that match the field names. getString and getLong throw on a
	 * missing key, so one absent key returns false after the fields before it were already
	 * overwritten. PersonIdentifier is not read here and keeps its previous value.
	 */
	public boolean loadFromJson(JSONObject jsonObject) {
		boolean result = true;
		try
		{
			this.RosterDate = jsonObject.getString("RosterDate");
			this.RosterDateUnix = jsonObject.getLong("RosterDateUnix");
			this.WorkStatusCode = jsonObject.getString("WorkStatusCode");
			this.WorkStatusName = jsonObject.getString("WorkStatusName");
			this.WorkStatusColour = jsonObject.getString("WorkStatusColour");
			this.WorkSiteName = jsonObject.getString("WorkSiteName");
			this.RoomName = jsonObject.getString("RoomName");
			this.CampName = jsonObject.getString("CampName");
			this.Identifier = jsonObject.getString("Identifier");
			this.LastChanged = jsonObject.getString("LastChanged");
			this.LastChangedUnix =  jsonObject.getLong("LastChangedUnix");
			this.LastChangedBy = jsonObject.getString("LastChangedBy");

			Common.logInfo("RosterDay.loadFromJson: success");
			
			return true;
		}catch(Exception e) {
			Common.logError("RosterDay.loadFomJson", e);
			result = false;
		}
		
		return result;
	}
	
	public String getRosterSummary() {
		String camp = Common.cleanNullString(this.CampName);
		String room = Common.cleanNullString(this.RoomName);
		return String.format("Site: %s\nAccomodation: %s \nRoom: %s", Common.cleanNullString(this.WorkSiteName), camp, room);
	}	
	
	/**
	 * Binds all thirteen values as parameters in the order of the column list, and logs and
	 * returns false when execSQL throws.
	 */
	private boolean insert(Context ctx) {
		
		Common.logDebug("RosterDay insert: " + Common.getUnixDateString(this.RosterDateUnix, false, false));
		String cmd = 
				"INSERT INTO \"Roster\" (\"RosterDate\",\"RosterDateUnix\",\"WorkStatusCode\",\"WorkStatusName\",\"WorkStatusColour\",\"WorkSiteName\",\"RoomName\",\"CampName\",\"PersonIdentifier\",\"Identifier\",\"LastChanged\",\"LastChangedUnix\",\"LastChangedBy\") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";
		// String.valueOf stores missing text values as 'null'
		Object[] args = new Object[] {
				String.valueOf(this.RosterDate), 
				this.RosterDateUnix, 
				String.valueOf(this.WorkStatusCode), 
				String.valueOf(this.WorkStatusName), 
				String.valueOf(this.WorkStatusColour),
				String.valueOf(this.WorkSiteName), 
				String.valueOf(this.RoomName), 
				String.valueOf(this.CampName), 
				String.valueOf(this.PersonIdentifier), 
				String.valueOf(this.Identifier), 
				String.valueOf(this.LastChanged),
				this.LastChangedUnix,
				String.valueOf(this.LastChangedBy)};
		
		try
		{
			Database.dbInfo.execSQL(cmd, args);
			return true;
		}
		catch (Exception ex)
		{
			Common.logError("RosterDay.insert", ex);
			return false;
		}
	}		
	
	/**
	 * Rewrites every column except RosterDateUnix, which is bound last as the WHERE key, so args
	 * must follow the SET order and then the key.
	 */
	private boolean update(Context ctx) {
		
		Common.logDebug("RosterDay update");
		
		String cmd = "UPDATE Roster " +
			"SET RosterDate =?, WorkStatusCode =?, WorkStatusName =?, WorkStatusColour =?, WorkSiteName =?, RoomName =?, CampName =?, PersonIdentifier =?, " +
			"Identifier =?, LastChanged =?, LastChangedUnix =?, LastChangedBy =? " + 
			"WHERE  RosterDateUnix =?";
		// String.valueOf stores missing text values as 'null'
		Object[] args = new Object[] {
			 String.valueOf(this.RosterDate), String.valueOf(this.WorkStatusCode), String.valueOf(this.WorkStatusName), String.valueOf(this.WorkStatusColour), String.valueOf(this.WorkSiteName), String.valueOf(this.RoomName), String.valueOf(this.CampName), String.valueOf(this.PersonIdentifier),
			 String.valueOf(this.Identifier), String.valueOf(this.LastChanged), this.LastChangedUnix, String.valueOf(this.LastChangedBy),
			 this.RosterDateUnix};
		
		try
		{
			Database.dbInfo.execSQL(cmd, args);
			return true;
		}
		catch (Exception ex)
		{
			Common.logError("RosterDay.update", ex);
			return false;
		}
	}	
	
	
	/**
	 * Fills the fields from the first row and returns true only then. An empty result leaves
	 * result false, and a column that cannot be found throws into the catch, which also returns
	 * false.
	 */
	private boolean loadEvent(String query) {
		boolean result = false;
		
		try {
			Cursor cursor;
			
			cursor = Database.dbInfo.rawQuery(query,null); 
			if (cursor != null) {
				if (cursor.moveToFirst()){
					this.RosterDate = cursor.getString(cursor.getColumnIndex("RosterDate"));
					this.RosterDateUnix = cursor.getLong(cursor.getColumnIndex("RosterDateUnix"));
					this.WorkStatusCode = cursor.getString(cursor.getColumnIndex("WorkStatusCode"));
					this.WorkStatusName = cursor.getString(cursor.getColumnIndex("WorkStatusName"));
					this.WorkStatusColour = cursor.getString(cursor.getColumnIndex("WorkStatusColour"));
					this.WorkSiteName = cursor.getString(cursor.getColumnIndex("WorkSiteName"));
					this.RoomName = cursor.getString(cursor.getColumnIndex("RoomName"));
					this.CampName = cursor.getString(cursor.getColumnIndex("CampName"));
					this.PersonIdentifier = cursor.getString(cursor.getColumnIndex("PersonIdentifier"));
					this.Identifier = cursor.getString(cursor.getColumnIndex("Identifier"));
					this.LastChanged = cursor.getString(cursor.getColumnIndex("LastChanged"));
					this.LastChangedUnix = cursor.getLong(cursor.getColumnIndex("LastChangedUnix"));
					this.LastChangedBy = cursor.getString(cursor.getColumnIndex("LastChangedBy"));

					result = true;
				}
				cursor.close();
			}
		} catch (Exception e) {
			Common.logError("RosterDay.load:", e);
		}
		
		return result;
	}
	
}

/*
 * Holds the profile of the traveller using this device: employer, names, work group, roster and
 * administrator contact. It is filled either from server JSON through loadFromJson or from the
 * local Traveller table through load, and it is written back by save. save inserts or updates
 * depending on whether a row keyed by Common.DeviceID already exists, so the table keeps one
 * profile per device. All SQL runs on the shared Database.dbInfo connection. The getters turn the
 * fields into display text and treat the literal text "null" as an empty value.
 */
package com.weltanix.inflight;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

public class Traveller 
{
	public String Employer;
	public String GivenName;
	public String Surname;
	public String HomePort;
	public String LookupName;
	public String Supervisor;
	public String WorkGroup;
	public String WorkSiteName;
	public String InFlightAdministratorEmail;
	public String InFlightAdministratorLookupName;
	public String InFlightAdministratorMobile;
	public String InFlightAdministratorWorkPhone;
	public String CurrentRoster;
	public String Preferences;
	public String Identifier;
	public String LastChanged;
	/**
	 * Stored as an integer column and written unquoted through %d, unlike the other fields.
	 */
	public long LastChangedUnix;
	public String LastChangedBy;
	public String EmployeeID;

	/**
	 * The row is matched on Common.DeviceID, not on this object's Identifier; the two agree once
	 * loadFromJson has run.
	 */
	public static boolean exists(Context context) 
	{
		return Database.recordExists(Database.dbInfo, "Traveller", "Identifier='" + Common.DeviceID + "'", context);
	}
	
	/**
	 * Deletes every row, not just this device's; if the database cannot be opened it returns
	 * without doing anything.
	 */
	public static void TruncateTraveller(Context context)
	{
        if(!Database.openDatabase(context)) return;
		Common.logDebug("TruncateTraveller!");
		Database.dbInfo.execSQL("DELETE FROM Traveller");
	}

	/**
	 * Returns false only when the chosen insert or update throws during execSQL.
	 */
	public boolean save(Context context)
	{
		if(exists(context))
		{
			Common.logDebug("updating trav");
			return update(context);
		}
		else
		{
			Common.logDebug("inserting trav");
			return insert(context);
		}
	}

	/**
	 * Returns false when no row exists for this device; otherwise it returns whether loadEvent
	 * read the first matching row.
	 */
	public boolean load(Context context)
	{
		if(!exists(context)) return false;
		
		String sql = "SELECT * FROM Traveller WHERE Identifier='" + Common.DeviceID + "'";
		
		return loadEvent(sql);
	}
	
	//load the fields from the json object
	public boolean loadFromJson(JSONObject json)
	{
		// getString and getLong throw JSONException for a missing key or a value of the wrong
		// type; the catch then returns false, and any fields assigned before the failing key keep
		// their new values.
		try
		{
			Employer =						json.getString("Employer");
			GivenName =						json.getString("GivenName");
			Surname =						json.getString("Surname");
			HomePort =						json.getString("HomePort");
			LookupName =					json.getString("LookupName");
			Supervisor =					json.getString("Supervisor");
			WorkGroup =						json.getString("WorkGroup");
			WorkSiteName =					json.getString("WorkSiteName");
			InFlightAdministratorEmail =	json.getString("InFlightAdministratorEmail");
			InFlightAdministratorLookupName=json.getString("InFlightAdministratorLookupName");
			InFlightAdministratorMobile =	json.getString("InFlightAdministratorMobile");
			InFlightAdministratorWorkPhone=	json.getString("InFlightAdministratorWorkPhone");
			CurrentRoster =					json.getString("CurrentRoster");
			Preferences =					json.getString("Preferences");
			// Taken from the device rather than the JSON so that update's WHERE clause and exists
			// look for the same key.
			Identifier =					Common.DeviceID; //the identifier is the device id
			LastChanged =					json.getString("LastChanged");
			LastChangedUnix =				json.getLong("LastChangedUnix");
			LastChangedBy =					json.getString("LastChangedBy");
		}
		catch(Exception ex)
		{
			Common.logError("Traveller.loadFomJson", ex);
			return false;
		}
		Common.logInfo("Traveller.loadFromJson: success");
		return true;
	}
	
	/**
	 * A field counts as present only if it is neither null nor the text "null". For example, with
	 * all four fields null the result is "not specified"; with only the work phone set, all four
	 * labelled lines are still produced, and cleanNullString handles the missing values.
	 */
	public String GetAdminDetails()
	{
		String ret = "not specified";
		Common.logDebug("Getting admin contact details");
		
		//if any of the fields are not emtpy
		if(
				(InFlightAdministratorLookupName != null && !InFlightAdministratorLookupName.equals("null"))
				||
				(InFlightAdministratorWorkPhone != null && !InFlightAdministratorWorkPhone.equals("null"))
				||
				(InFlightAdministratorMobile != null && !InFlightAdministratorMobile.equals("null"))
				||
				(InFlightAdministratorEmail != null && !InFlightAdministratorEmail.equals("null"))
			)
		{
			ret = String.format("%s\n\nWork no. %s\n\nMobile %s\n\nEmail %s",
				Common.cleanNullString(InFlightAdministratorLookupName),
				Common.cleanNullString(InFlightAdministratorWorkPhone),
				Common.cleanNullString(InFlightAdministratorMobile),
				Common.cleanNullString(InFlightAdministratorEmail)
				);
		}
		
		Common.logDebug("Admin contact details: " + ret);
		return ret;
	}
	
	public String GetMyDetails()
	{
		String workGroup = Common.cleanNullString(WorkGroup);
		String workSite = Common.cleanNullString(WorkSiteName);
		String roster = Common.cleanNullString(CurrentRoster);
		String employer = Common.cleanNullString(Employer);
		String givenName = Common.cleanNullString(GivenName);
		String lookupName = Common.cleanNullString(LookupName);
		String supervisor = Common.cleanNullString(Supervisor);
		
		// Produces one block per value separated by blank lines, the given name first, followed by
		// each label on its own line with its value on the next line.
		String ret = String.format("%s\n\nLookup Name: \n%s \n\nWorkgroup: \n%s" +
				"\n\nWork site: \n%s\n\nRoster: \n%s \n\nEmployer: \n%s\n\nSupervisor: \n%s",
				givenName, lookupName, workGroup, workSite, roster, employer, supervisor);
		return ret;
	}

	private boolean insert(Context context)
	{
		Common.logDebug("Traveller insert");
		// Each single quote is doubled so a value such as O'Brien becomes 'O''Brien' inside the
		// SQL literal. Fields wrapped in String.valueOf are written as the text "null" when null,
		// while the others have replace called on them directly and so must be non-null here; this
		// formatting happens before the try, so an exception from it reaches the caller.
		String sql = String.format("INSERT INTO Traveller (Employer,GivenName,Surname,HomePort,LookupName,Supervisor,WorkGroup,WorkSiteName,InFlightAdministratorEmail,InFlightAdministratorLookupName,InFlightAdministratorMobile,InFlightAdministratorWorkPhone,CurrentRoster,Preferences,Identifier,LastChanged,LastChangedUnix,LastChangedBy) VALUES('%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s',%d,'%s')",
				Employer.replace("'", "''"),
				GivenName.replace("'", "''"),
				Surname.replace("'", "''"),
				HomePort.replace("'", "''"),
				LookupName.replace("'", "''"),
				Supervisor.replace("'", "''"),
				WorkGroup.replace("'", "''"),
				WorkSiteName.replace("'", "''"),
				String.valueOf(InFlightAdministratorEmail).replace("'", "''"),
				InFlightAdministratorLookupName.replace("'", "''"),
				String.valueOf(InFlightAdministratorMobile).replace("'", "''"),
				String.valueOf(InFlightAdministratorWorkPhone).replace("'", "''"),
				String.valueOf(CurrentRoster).replace("'", "''"),
				String.valueOf(Preferences).replace("'", "''"),
				String.valueOf(Identifier).replace("'", "''"),
				String.valueOf(LastChanged).replace("'", "''"),
				LastChangedUnix,
				String.valueOf(LastChangedBy).replace("'", "''")
				);  
		// Only a failure inside execSQL is caught and reported as false.
		try
		{
			Common.logDebug("Traveller insert: " + sql);
			Database.dbInfo.execSQL(sql);
		}
		catch(Exception ex)
		{
			Common.logError("RosterDay.insert",ex);
			return false;
		}
        return true;
	}	

	private boolean update(Context context)
	{
		// Overwrites every column except Identifier and finds the row by this object's Identifier,
		// using the same quote doubling and null handling as insert.
		String sql = String.format("UPDATE Traveller SET Employer =" +
				"'%s', GivenName =" +
				"'%s', Surname =" +
				"'%s', HomePort =" +
				"'%s', LookupName =" +
				"'%s', Supervisor =" +
				"'%s', WorkGroup =" +
				"'%s', WorkSiteName =" +
				"'%s', InFlightAdministratorEmail =" +
				"'%s', InFlightAdministratorLookupName =" +
				"'%s', InFlightAdministratorMobile =" +
				"'%s', InFlightAdministratorWorkPhone =" +
				"'%s', CurrentRoster =" +
				"'%s', Preferences =" +
				"'%s', LastChanged =" +
				"'%s', LastChangedUnix =" +
				"%d, LastChangedBy =" +
				"'%s' WHERE  Identifier =" +
				"'%s'",
			Employer.replace("'", "''"),
			GivenName.replace("'", "''"),
			Surname.replace("'", "''"),
			HomePort.replace("'", "''"),
			LookupName.replace("'", "''"),
			Supervisor.replace("'", "''"),
			WorkGroup.replace("'", "''"),
			WorkSiteName.replace("'", "''"),
			String.valueOf(InFlightAdministratorEmail).replace("'", "''"),
			InFlightAdministratorLookupName.replace("'", "''"),
			String.valueOf(InFlightAdministratorMobile).replace("'", "''"),
			String.valueOf(InFlightAdministratorWorkPhone).replace("'", "''"),
			String.valueOf(CurrentRoster).replace("'", "''"),
			String.valueOf(Preferences).replace("'", "''"),
			String.valueOf(LastChanged).replace("'", "''"),
			LastChangedUnix,
			String.valueOf(LastChangedBy).replace("'", "''"),
			String.valueOf(Identifier).replace("'", "''")
			);
		
		Common.logDebug("Traveller update: Last change=" + LastChangedUnix + "-sql:" + sql);

        try
		{
			Database.dbInfo.execSQL(sql);
		}
		catch(Exception ex)
		{
			Common.logError("RosterDay.update",ex);
			return false;
		}
		
		return true;

	}

	/**
	 * Copies only the first row of the result into the fields, looking up each column by name. A
	 * missing column gives index -1, getString then throws, and the method returns false, although
	 * fields read before that column stay changed.
	 */
	private boolean loadEvent(String sql)
	{
		boolean loaded = false;
		Common.logDebug("RosterDay.load: " + sql);
        try
		{
            Cursor cursor = Database.dbInfo.rawQuery(sql,null);
        
	       	if(cursor!=null && cursor.moveToFirst())
	        {
	       		//read the fields from the cursor into this object
	       		Employer =					cursor.getString(cursor.getColumnIndex("Employer"));
	       		GivenName =					cursor.getString(cursor.getColumnIndex("GivenName"));
	       		Surname = 					cursor.getString(cursor.getColumnIndex("Surname"));
	       		HomePort =					cursor.getString(cursor.getColumnIndex("HomePort"));
	       		LookupName =				cursor.getString(cursor.getColumnIndex("LookupName"));
	       		Supervisor =				cursor.getString(cursor.getColumnIndex("Supervisor"));
	       		WorkGroup =					cursor.getString(cursor.getColumnIndex("WorkGroup"));
	       		WorkSiteName =				cursor.getString(cursor.getColumnIndex("WorkSiteName"));
	       		InFlightAdministratorEmail =cursor.getString(cursor.getColumnIndex("InFlightAdministratorEmail"));
	       		InFlightAdministratorLookupName =cursor.getString(cursor.getColumnIndex("InFlightAdministratorLookupName"));
	       		InFlightAdministratorMobile =cursor.getString(cursor.getColumnIndex("InFlightAdministratorMobile"));
	       		InFlightAdministratorWorkPhone =cursor.getString(cursor.getColumnIndex("InFlightAdministratorWorkPhone"));
	       		CurrentRoster =				cursor.getString(cursor.getColumnIndex("CurrentRoster"));
	       		Preferences =				cursor.getString(cursor.getColumnIndex("Preferences"));
	       		Identifier =				cursor.getString(cursor.getColumnIndex("Identifier"));
	       		LastChanged = 				cursor.getString(cursor.getColumnIndex("LastChanged"));
	       		LastChangedUnix =			cursor.getLong(cursor.getColumnIndex("LastChangedUnix"));
	       		LastChangedBy =				cursor.getString(cursor.getColumnIndex("LastChangedBy"));        		
	        	loaded = true;
	        }
	       	// Reached only when no exception was thrown before it.
	       	cursor.close();
        }
        catch (Exception ex)
		{
			Common.logError("RosterDay.load:", ex);
        }
		return loaded;
	}

}

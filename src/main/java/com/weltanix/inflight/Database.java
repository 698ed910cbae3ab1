package com.weltanix.inflight;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;

/**
 * Holds one shared handle, dbInfo, which is opened once and then reused by every caller.
 */
public class Database {
	
	public static SQLiteDatabase dbInfo;
    // copies the info database from the assets if it does not exist yet
   
	private static void createDatabase(Context ctx, String assetName) throws Error {
		DatabaseHelper myDbHelper = new DatabaseHelper(ctx);
    	Common.logDebug("Database: createDatabase " + assetName);
        try { 
        	myDbHelper.createDataBase();
        } catch (IOException e) {
        	Common.logError("Error creating database " + assetName, e);
            throw new Error("Unable to create database" + assetName);
        }		
	}
	
	/**
	 * Returns true at once when dbInfo is already set. Otherwise it copies the asset file if it is
	 * missing, then opens it. A copy failure raises an Error that is turned into false, while an
	 * SQLException from opening reaches the caller.
	 */
	public static boolean openDatabase (Context ctx) {
    	if(dbInfo != null) return true;
    	Common.logDebug("Database: openLookupDatabase: opening database.");
    	try {
    		createDatabase(ctx, Common.LOOKUP_DB);
	    	DatabaseHelper myDbHelper = new DatabaseHelper(ctx);
	    	try { 
	        	myDbHelper.openDataBase();
	        }catch(SQLException sqle){
	        	throw sqle;
	        } 
        	dbInfo = myDbHelper.getWritableDatabase();
	    	if(Common.IsLogging) Log.d("InFlight_Mobile", "Database: openLookupDatabase: database opened: " + Common.LOOKUP_DB);       		
    	} catch (Error ex) {
    		return false;
    	}
    	return true;
    }
	
	/**
	 * Any exception is logged and reported as false.
	 */
	public static boolean recordExists(SQLiteDatabase db, String selection, String updateid, Context ctx) {
		// checks to see if a record matching updateid exists in the table. If updateid is null, checks to see if the table has any records. 
    	boolean exists = false; 
		Cursor cur;
    	try { 
        	cur = db.query(selection, null, updateid, null, null, null, null);
        	if(cur != null) if(cur.moveToFirst()) exists = true;
        	cur.deactivate();
        	cur.close();
        } catch (Exception e) {
        	Common.logError("Database.recordExists",e); 
        }
        return(exists); 
    }
	
	/**
	 * returns the ID of the latest row ID using rowid. This is the internal row number (alias)
	 * for simplicity.
	 * @param db The SQLite database.
	 * @param table The table containing the records.
	 * @return The record ID.
	 */
	public static long getMaxId(SQLiteDatabase db, String table) {
    	return getMax(db, table, "rowid");
    }
	
	/**
	 * The field is cast to INTEGER so values stored as text compare numerically. Returns 0 when
	 * the table is empty or the query fails.
	 */
	public static long getMax(SQLiteDatabase db, String table, String field) { 
        String aSQL = "SELECT MAX(CAST (" + field + " AS INTEGER)) AS MX FROM " + table;
        Common.logDebug("Max SQL: " + aSQL);
		Cursor cur;
        long max = 0;
    	try { 
        	cur = db.rawQuery(aSQL, null);
        	if(cur != null) if(cur.moveToFirst()) max = cur.getLong(cur.getColumnIndex("MX"));
        	cur.deactivate();
        	cur.close();
        } catch (Exception ex) {
        	Common.logError("Database.recordExists",ex); 
        }
        return(max); 
    }
    
	/**
	 * Same as getMax, plus a WHERE clause that is appended only when conditions is neither null
	 * nor empty.
	 */
	public static long getMin (SQLiteDatabase db, String table, String field, String conditions) {
        String aSQL = "SELECT MIN(CAST (" + field + " AS INTEGER)) AS MX FROM " + table;
        if(conditions != null) { if(!conditions.equals("")) aSQL += " WHERE " + conditions; }
        Common.logDebug("Min SQL: " + aSQL);
		Cursor cur;
        long max = 0;
    	try { 
        	cur = db.rawQuery(aSQL, null);
        	if(cur != null) if(cur.moveToFirst()) max = cur.getLong(cur.getColumnIndex("MX"));
	        cur.close();
        } catch (Exception ex) {
        	Common.logError("Database.recordExists",ex); 
        }
        return(max); 
    }
    
    
}

/*
 * Keeps the local roster, flight and traveller tables in step with the InFlight server and reports
 * when they last changed. Each public update method stores the caller's context in the shared
 * static field and starts a RetrieveDataTask. That task posts the device's JSON to an endpoint
 * chosen by its operation name, then parses the reply on the UI thread, saves the records and
 * starts the next step. A full update runs device check, then roster, then flights, then
 * traveller, and every non-empty reply ends with a "refresh" event on the EventBus. The
 * GetLastUpdate methods read the newest or oldest LastChangedUnix value from the local database.
 */
package com.weltanix.inflight;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
	/**
	 * Shared by every task: a task builds its progress dialog from it when created, and the
	 * background and result handlers read it, so each public update method sets it before starting
	 * a task.
	 */
	private static Context _context;
	
	/**
	 * Starts the full chain with the "deviceinfoall" operation; when offline it only shows a toast
	 * and leaves the last-check time unchanged.
	 */
	public static void updateAllServerInfo (Context ctx) {
		_context = ctx;
		if(Common.isConnected(ctx)) {
			new RetrieveDataTask("deviceinfoall", "Checking device...").execute("");
			Calendar now = Calendar.getInstance();
			Common.logDebug("Saving last check value:" + now.getTimeInMillis());
        	// The check time is stored as soon as the task starts, so it records the attempt even
        	// if the request later fails.
        	Common.saveSettingLong("lastupdate", now.getTimeInMillis(), ctx);
		} else {
			Toast.makeText(ctx, "no internet connection.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds a four-line status text for display; each date falls back to "none" when the table
	 * has no value or the database cannot be opened.
	 */
	public static String getLastUpdateCheckMessage(Context ctx) {
		Common.logDebug("Checking last update dates");
		long lastUpdateFlight = GetLastUpdateFlight(ctx);
		long lastUpdateTraveller = GetLastUpdateTraveller(ctx);
		long lastServerCheck = Common.getSettingLong("lastupdate", ctx, 0);
		Common.logInfo("getLastUpdateCheckMessage: "
				+ "Last flight update: " + lastUpdateFlight 
				+ "\n" + "Last user update: " + lastUpdateTraveller
				+ "\n" + "Last check: " + lastServerCheck);
		String travellerUpdate = "none";
		String serverupdate = "none";
		String flightUpdate = "none";
		if(lastUpdateFlight > 0) flightUpdate = Common.getUnixDateString(lastUpdateFlight, true, false); 
		// Any non-zero traveller value is formatted, while the flight and server-check values must
		// be positive.
		if(lastUpdateTraveller != 0) travellerUpdate = Common.getUnixDateString(lastUpdateTraveller, true, false); 
		if(lastServerCheck > 0) serverupdate = Common.getUnixLocalDateTimeString(lastServerCheck, true, false);
		// The roster line comes from getLastRosterUpdateMessage, which carries its own label, so
		// when no roster exists this line reads just "none".
		String updateMsg =  
				"Last flight update: " + flightUpdate + "\n"
				+ getLastRosterUpdateMessage(ctx) + "\n"
				+ "Last user update: " + travellerUpdate + "\n"
				+ "Last check: " + serverupdate;
		return updateMsg;
	}
	
	/**
	 * Returns the labelled roster date, or the bare word "none" without a label when the newest
	 * roster LastChangedUnix is 0.
	 */
	public static String getLastRosterUpdateMessage(Context ctx) {
		long lastUpdateRoster = GetLastUpdateRoster(ctx);
		Common.logInfo("getLastRosterUpdateMessage: Last roster update: " + lastUpdateRoster);
		String rosterUpdate = "none";
		if(lastUpdateRoster != 0) {
			rosterUpdate = Common.getUnixDateString(lastUpdateRoster, true, false); 
			rosterUpdate = "Last roster update: " + rosterUpdate;
		}
		return rosterUpdate;
	}
	
	/**
	 * Each of these single-step starters returns true as soon as the task is queued; the result
	 * says nothing about whether the server call succeeds.
	 */
	public static boolean updateDeviceInfo (Context ctx) {
		_context = ctx;
		new RetrieveDataTask("deviceinfo", "Checking device ...").execute("");
		return true;
	}
	
	/**
	 * After the roster is saved, the task chains to updateTraveller.
	 */
	public static boolean updateRoster (Context ctx) {
		_context = ctx;
		new RetrieveDataTask("roster", "Retrieving roster...").execute("");
    	return true;
	}
	
	/**
	 * After the flights are saved, the task chains to updateTraveller; within the full update this
	 * method is reached from the roster step.
	 */
	public static boolean updateFlights(Context ctx) {
		_context = ctx;
		new RetrieveDataTask("flights", "Retrieving flights...").execute("");
		return true;
	}
	
	/**
	 * Retrieves the traveller record from the server.
	 */
	public static boolean updateTraveller(Context ctx) {
		// Traveller is the last step of every chain; its result handler starts no further task.
		_context = ctx;
		new RetrieveDataTask("traveller", "Almost done...").execute("");
		return true;
	}
	
	
	/**
	 * Returns the latest of the traveller, flight and roster maxima, for example 500, 900 and 700
	 * give 900; 0 means none of the tables has a value.
	 */
	public static long GetLastUpdateAll(Context ctx) {
		Common.logDebug("Last update all check.");
    	long last = GetLastUpdateTraveller(ctx);
    	long dateCheck = GetLastUpdateFlight(ctx);
    	if(dateCheck > last) last = dateCheck;
    	dateCheck = GetLastUpdateRoster(ctx);
    	if(dateCheck > last) last = dateCheck;
    	return last;
    }

    /**
     * Newest LastChangedUnix across all flights, or 0 if the database cannot be opened.
     */
    public static long GetLastUpdateFlight(Context ctx) {
    	long last = 0;
        if(Database.openDatabase(ctx)) { 	
	        String field = "LastChangedUnix";
	        last = Database.getMax(Database.dbInfo, "Flights", field);
	        Common.logDebug("Last update flight check:" + last);
        }
        return last;
    }
    
    /**
     * Finds the oldest LastChangedUnix among flights dated from this time yesterday onwards, so
     * changes to any still-relevant flight are covered.
     */
    public static long GetFlightUpdateMin1000Date(Context ctx) {
    	long min1000FlightDate = 0;
    	Calendar flightcut = Calendar.getInstance();
    	flightcut.add(Calendar.DATE, -1);
    	String conditions = "FlightDateUnix>=" + flightcut.getTimeInMillis();
        if(Database.openDatabase(ctx)) { 	
	        String field = "LastChangedUnix";
	        min1000FlightDate = Database.getMin(Database.dbInfo, "Flights", field, conditions);	        
	        Common.logDebug("Last update flight check (min update going forward:" + min1000FlightDate);
        }
        
        // The minimum is moved 100000 earlier to leave a margin, e.g. 5000000 becomes 4900000; 0
        // stays 0 so that "no value" is not turned negative.
        if(min1000FlightDate>0) min1000FlightDate = min1000FlightDate - 100000;
        Common.logDebug("Last update flight check Using this min date:" + min1000FlightDate);
        return min1000FlightDate;
    }
    
    /**
     * Gets the lowest change date of the flights from yesterday onwards.
     */
    public static long GetFlightUpdateDate(Context ctx) {
    	// Same query as GetFlightUpdateMin1000Date, but the minimum is returned without the 100000
    	// margin.
    	long minFlightDate = 0;
    	Calendar flightcut = Calendar.getInstance();
    	flightcut.add(Calendar.DATE, -1);
    	String conditions = "FlightDateUnix>=" + flightcut.getTimeInMillis();
        if(Database.openDatabase(ctx)) { 	
	        String field = "LastChangedUnix";
	        minFlightDate = Database.getMin(Database.dbInfo, "Flights", field, conditions);
	        
	        Common.logDebug("Last update flight check (min update going forward:" + minFlightDate);
        }
        Common.logDebug("Last update flight check Using this min date:" + minFlightDate);
        return minFlightDate;
    }
        
    /**
     * Newest roster LastChangedUnix, or 0 when the database cannot be opened.
     */
    public static long GetLastUpdateRoster(Context ctx) {
    	long last = 0;
        Common.logDebug("Last update roster check.");
        if(Database.openDatabase(ctx)) { 	
	        String field = "LastChangedUnix";
	        last = Database.getMax(Database.dbInfo, "Roster", field);
        }
        return last;
    }
    
    /**
     * Roster counterpart of GetFlightUpdateMin1000Date: the oldest LastChangedUnix of roster days
     * from yesterday onwards, less 100000 when non-zero.
     */
    public static long GetRosterUpdateDate(Context ctx) {
    	long min1000RosterDate = 0;
    	Calendar rostercut = Calendar.getInstance();
    	rostercut.add(Calendar.DATE, -1);
    	String conditions = "RosterDateUnix>=" + rostercut.getTimeInMillis();
        if(Database.openDatabase(ctx)) { 	
	        String field = "LastChangedUnix";
	        min1000RosterDate = Database.getMin(Database.dbInfo, "Roster", field, conditions);
	        
	        Common.logDebug("Last update roster check (min update going forward:" + min1000RosterDate);
        }
        
        if(min1000RosterDate>0) min1000RosterDate = min1000RosterDate - 100000;
        Common.logDebug("Last update roster check Using this min date:" + min1000RosterDate);
        return min1000RosterDate;
    }
    
    /**
     * Newest traveller LastChangedUnix; it also feeds the status message and GetLastUpdateAll.
     */
    public static long GetLastUpdateTraveller(Context ctx) {
    	long last = 0;
    	if(Database.openDatabase(ctx)) { 	
	        String field = "LastChangedUnix";
	        last = Database.getMax(Database.dbInfo, "Traveller", field);
    	}
        Common.logDebug("Last update traveller check = " + last);
        return last;
    } 	
    
    /**
     * Runs one server operation: a POST off the UI thread, then parsing, storage and chaining on
     * the UI thread while a progress dialog shows the current step.
     */
    private static class RetrieveDataTask extends AsyncTask<String, Void, String> {
	    /**
	     * Built from _context when the task is created, so the context set just before
	     * construction is the one it uses.
	     */
	    private final ProgressDialog dialog = new ProgressDialog(_context);
	    private final String waitmsg;
	    /**
	     * Operation name; it selects both the endpoint and the reply handling, and unknown names
	     * produce no request.
	     */
	    private final String op;
	   
	    public RetrieveDataTask(String _op, String msg) {
	    	waitmsg = msg;
	    	op = _op;
	    }
	    
	    @Override
	    protected void onPreExecute() {
	        dialog.setMessage(waitmsg);
	        dialog.show();
	    }
		@Override
   		protected String doInBackground(String... args) {
			// The second entry of the server name/URL pair is the base address; an empty one
			// returns null, which makes onPostExecute just close the dialog.
			String[] servers = Common.getServerNameUrl(_context);
			String address = servers[1];
			if(address.equals("")) return null;
			String result = "";
			String url = "";
			// make sure address string has a trailing /
			if(!address.endsWith("/")) address = address + "/";
			// The device check always goes to the base address; other operations switch to the
			// "inflighturl" setting, saved by a device check, when it is not empty.
			if(op == "deviceinfo" || op == "deviceinfoall") {
				url = address + "InFlight.svc/DeviceCheck";
			} else {
				// use the alternative URL if present for all other commands
				String altaddress = Common.getSettingString("inflighturl", _context, "");
				if(!altaddress.equals("")) {
					Common.logDebug("InFlight alternative URL to be used: " + altaddress);
					// The trailing slash is added here too, e.g. a saved value ending in "api"
					// becomes "api/" before the endpoint is appended.
					if(!altaddress.endsWith("/")) address = altaddress + "/";
					else address = altaddress;
				}
			}
			if(op == "roster" || op == "rosterflight") {
				url = address + "InFlight.svc/Roster";
			}
			if(op == "flights" || op == "flightroster") {
				url = address + "InFlight.svc/Flights";
			}
			if(op=="traveller") {
				url = address + "InFlight.svc/Traveller";
			}
			// url stays empty for an operation name that none of the branches above match.
			if(url=="") {
				Common.logWarning("RetrieveDataTask: invalid operation specified.");
				return "";
			}
			Common.logDebug("POST info to: " + url);		
			
			// Every request sends the same body: the device ID with no code and date 0.
			DeviceInfo info = new DeviceInfo();
			info.Date = 0;
            String current = info.getJSON();
            HttpPost client = Network.GetJsonPost(url, current);	
   			Common.logInfo("Datemanager.DeviceInfoTask event json: " + current);

            StringBuilder builder = new StringBuilder();
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpResponse response = httpClient.execute(client);
                StatusLine statusLine = response.getStatusLine();
                final int statusCode = statusLine.getStatusCode();
				// Only status 200 yields a body; any other status or a caught exception leaves
				// result empty, which ends the chain without a refresh event.
				if (statusCode == 200) {
                	 Common.logDebug("submitEventTask: statusCode == 200");
                    result = EntityUtils.toString(response.getEntity());
                } else {
					Common.logWarning("RetrieveDataTask POST error result: " + statusLine.toString());
					Log.w("InFlight_Mobile", "RetrieveDataTask POST error result: " + statusLine.toString());
                }
            } catch (UnsupportedEncodingException thrown) {
            	Common.logError("UnsupportedEncodingException", thrown);
            	Log.w("InFlight_Mobile", "UnsupportedEncodingException");
            } catch (ClientProtocolException thrown) {
            	Common.logError("ClientProtocolException", thrown);
            	Log.w("InFlight_Mobile", "ClientProtocolException");
            } catch (IOException thrown) {
            	Common.logError("IOException", thrown);
            	Log.w("InFlight_Mobile", "IOException");
            }

            return result;
		}
		 @Override
		 protected void onPostExecute(String result) {
			 Common.logDebug("onPostExecute: Result (" + op + "): " + result);
			 // An empty or null result stops here: the dialog closes, no event is posted and no
			 // further task is started.
			 if(result==null || result.equals("")) {
				 if (dialog.isShowing()) dialog.dismiss();
				 return;
			 }
			 
			 if(op=="deviceinfo" || op=="deviceinfoall") {
				 dialog.setMessage("Checking device...");
				 try {
					 JSONObject deviceInfo = new JSONObject(result);
					 // getString throws JSONException if Status or InFlightURL is missing, which
					 // leads to the "Server error" message.
					 String status = deviceInfo.getString("Status");
					 if(status.equals("registered")) {
						 String curURL = Common.getSettingString("inflighturl", _context, "");
						 String newURL = Common.cleanNullString(deviceInfo.getString("InFlightURL"));
						 Common.logInfo("InFlight retrieved URL=" + newURL);
						 // The saved URL becomes the base address for later roster, flight and
						 // traveller requests.
						 if(!curURL.equals(newURL)) Common.saveSettingString("inflighturl", newURL, _context);
						 if(op=="deviceinfoall") {
							 Common.logInfo("Retrieving all; via rosterflight");
							 // Only the full update continues, through the roster step that later
							 // chains to flights; a plain device check stops after saving the URL.
							 new RetrieveDataTask("rosterflight", "Retrieving roster...").execute("");
						 }
					 } else {
						 // device unregistered
						 // remove registration and message user
						 Configuration.unRegisterDevice(_context);
						 Common.showMessage("Device Unregistered", "This device has been unregistered.", _context);
					 }
				 } catch (JSONException e) {
					e.printStackTrace();
					Common.showMessage("", "Server error", _context);
				 }
			 }
			 if(op=="roster" || op=="rosterflight") {
				 dialog.setMessage("Updating roster...");
				 try {
					 JSONArray rosterdays = new JSONArray(result);
					 // Roster days from yesterday onwards are cleared before the new ones are
					 // saved, but only when the reply has at least one day, so an empty reply
					 // keeps the stored roster.
					 Calendar rostertruncdate = Calendar.getInstance();
					 rostertruncdate.add(Calendar.DATE, -1);
					 if(rosterdays.length()==0) {
						 Toast.makeText(_context, "No roster updates found", Toast.LENGTH_LONG).show();
					 } else {
						 RosterDay.TruncateRoster(rostertruncdate.getTimeInMillis(), _context);
						 Common.logInfo("Updating roster days count=" + rosterdays.length());
						 for(int id=0; id<rosterdays.length(); id++) {
							 JSONObject rosterDayJson = rosterdays.getJSONObject(id);
							 RosterDay rosterday = new RosterDay();
							 // A day that fails to load is logged and skipped; the remaining days
							 // are still saved.
							 if(rosterday.loadFromJson(rosterDayJson))
								 rosterday.save(_context);
							 else Common.logWarning("Could not save roster day id=" + id);
						 }
					 }
					 // chain update flights if it is rosterflight (all operation)
					 if(op=="rosterflight") {
						 Common.logDebug("Updating flights after roster updated...");
						 DataManager.updateFlights(_context);
					 } else {
						 Common.logDebug("Updating traveller after roster updated...");
						 DataManager.updateTraveller(_context); 
					 }
				 } catch (JSONException e) {
					Common.showMessage("", "Server error", _context);
				}
			 }
			 if(op=="flights" || op=="flightroster") {
				 dialog.setMessage("Updating flights...");
				 try {
					 JSONArray flights = new JSONArray(result);
					 Calendar flighttruncdate = Calendar.getInstance();
					 flighttruncdate.add(Calendar.DATE, -1);
					 if(flights.length()==0) {
						 Toast.makeText(_context, "No flight updates found", Toast.LENGTH_LONG).show();
					 } else {
						 // As with the roster, stored flights from yesterday onwards are cleared
						 // only when the reply is non-empty.
						 Flight.TruncateFlights(flighttruncdate.getTimeInMillis(), _context);
						 for(int id=0; id<flights.length(); id++) {
							 JSONObject flightJson = flights.getJSONObject(id);
							 Flight flight = new Flight();
							 // A flight that fails to load is skipped silently; only failed saves
							 // are logged.
							 if(flight.loadFromJson(flightJson)) {
								 if(!flight.save(_context)) {
									 Common.logWarning("Could not save flight: FlightDateUnix=" + flight.FlightDateUnix);
								 } 
							 }
						 }						// save last update date even if a flight could not be saved
						 // lastflightupdate is written only when the reply contained flights.
						 Common.saveSettingLong("lastflightupdate", Calendar.getInstance().getTimeInMillis(), _context);
					 }
					 // chain update roster if it is flightroster (all operation)
					 if(op=="flightroster") {
						 Common.logDebug("Updating roster after flights updated...");
						 DataManager.updateRoster(_context);
					 } else {
						 Common.logDebug("Updating traveller after flights updated...");
						 DataManager.updateTraveller(_context); 
					 }
				 } catch (JSONException e) {
					 Common.showMessage("", "Server error", _context);
				 }
			 }
			 if(op=="traveller") {
				 dialog.setMessage("Almost done...");
				 try {
					 JSONObject traveller = new JSONObject(result);
					 Traveller travellerObj = new Traveller();
					 // The traveller is saved only when loadFromJson accepts it; no further task
					 // follows.
					 if(travellerObj.loadFromJson(traveller)) {
						 travellerObj.save(_context);
					 }
				 } catch (JSONException e) {
					Common.showMessage("", "Server error", _context);
				 }
			 }
			 // any op that executes refresh should have a refresh event
			 MessageEvent event = new MessageEvent("refresh");
	         // Posted even after a JSONException was reported, so listeners reload whatever was
	         // stored.
	         EventBus.getDefault().post(event);
			 
			 // The dialog is closed last; a chained task opens its own dialog.
			 if (dialog.isShowing()) dialog.dismiss();
		 }
    }

    
}

/*
 * Lets the user pick a server, register or unregister this device with it, and open PIN creation
 * once registered. On every resume, initialise reads the saved serverid and registered flag
 * through Common and sets the labels, button text and enabled state to match. Registering and
 * unregistering each run an AsyncTask that POSTs DeviceInfo JSON to the server URL plus a service
 * path and returns the response body as a string. The task then hands that string, on the UI
 * thread, to a process method that reads its Status field. On success the method updates stored
 * settings and calls initialise again; unregistering also truncates local traveller, roster and
 * flight data.
 */
package com.weltanix.inflight;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Configuration extends Activity implements
		View.OnClickListener {

	/**
	 * Holds this activity so the anonymous dialog listeners and the inner task classes can pass a
	 * Context without writing Configuration.this.
	 */
	Context ctx = this;
	Button btnRegister;
	Button btnServer;
	Button btnPIN;
	TextView txtServer;
	TextView txtStatus;
	TextView txtDeviceInfo;
	ProgressBar pgrRegister;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configuration);

		checkActionBar();

		btnRegister = (Button) findViewById(R.id.btnRegister);
		btnServer = (Button) findViewById(R.id.btnServer);
		btnPIN = (Button) findViewById(R.id.btnChangePIN);

		txtServer = (TextView) findViewById(R.id.txtServer);
		txtStatus = (TextView) findViewById(R.id.txtStatus);
		txtDeviceInfo = (TextView) findViewById(R.id.txtDeviceInfo);
		pgrRegister = (ProgressBar) findViewById(R.id.pgrRegister);
		// Hidden at start; it is shown just before a register or unregister task starts and hidden
		// again in that task's onPostExecute.
		pgrRegister.setVisibility(View.INVISIBLE);

		btnServer.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
		btnPIN.setOnClickListener(this);

		// Long-pressing btnServer opens the server menu, and onClick also opens the same menu on a
		// normal tap through showContextMenu.
		registerForContextMenu(btnServer);
		
		String version = "";
		try {
			version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException nnfe)
		{
			nnfe.printStackTrace();
		}
		// If the package lookup fails, version stays empty and the title ends in a bare " v".
		this.setTitle(getResources().getString(R.string.configuration) + " v" + version);
	}

	/**
	 * Because super is not called, the framework does not keep view state across recreation; the
	 * screen is rebuilt from stored settings by initialise in onResume instead.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Intentionally does not save any state
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning from CreatePIN or any other screen refreshes the
		// labels from the current settings.
		initialise();
		
        Common.checkLogonLock(this);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void checkActionBar() {
		// The up arrow is enabled only on API 14 or later; @TargetApi lets getActionBar be called
		// inside this guard without a lint error on lower minimum versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Common.logDebug("Selected item: " + item.getItemId());

		// Handle item selection
		switch (item.getItemId()) {
		// The up arrow just finishes this activity; any other item returns false so the framework
		// can handle it.
		case android.R.id.home:
			finish();
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onClick(View clicked) {
		// One button toggles between registering and unregistering, based on the stored registered
		// flag; neither is attempted without a network connection.
		if (clicked.equals(btnRegister)) {
			if (Common.isConnected(this)) {
				if (Common.isRegistered(this)) {
					confirmUnregisterDevice();
				} else {
					registerDevice();
				}
			} else {
				Toast.makeText(this,
						getResources().getText(R.string.nonetwork),
						Toast.LENGTH_LONG).show();
			}
		}

		if (clicked.equals(btnServer)) {
			btnServer.showContextMenu();
		}
		
		// btnPIN is only visible while registered (see initialise), so PIN creation can only be
		// reached from a registered device.
		if (clicked.equals(btnPIN)) {
        	Intent intent = new Intent();
    		intent.setClass(this, CreatePIN.class);
    		startActivity(intent);
		}
	}

	private void initialise() {
		Common.logDebug("Configure: initialise...");

		// Defaults are set first so that "none" stays shown when no server name is found below.
		txtServer.setText(R.string.none);
		txtStatus.setText(R.string.unregistered);

		// With no saved value the default is 2, so a fresh install shows server 2; only a saved
		// value of 0 or less leaves "none" on screen.
		int serverid = Common.getSettingInt("serverid", this, 2);
		Common.logDebug("initialise: serverid=" + serverid);
		if (serverid > 0) {
			Common.logDebug("initialise: get settings for serverid="
					+ String.valueOf(serverid));
			// Index 0 is the display name and index 1 is the base URL used by the tasks; an empty
			// name keeps the default "none".
			String server[] = Common.getServerNameUrl(this);
			if (!server[0].equals("")) {
				txtServer.setText(server[0]);
			}
		}

		if (Common.isRegistered(this)) {
			txtStatus.setText(R.string.registered);
			btnRegister.setText(R.string.unregisterdevice);
			// Server choice is locked while registered, so the server cannot change under an
			// active registration; the else branch unlocks it again.
			btnServer.setEnabled(false);
			btnPIN.setVisibility(View.VISIBLE);
			
			// Builds text such as the device name, a blank line, "Database Version:" with the DB
			// version, then "Device ID:" with the stored device guid.
			StringBuilder info = new StringBuilder(Common.getSettingString("devicename", this, ""));
			info.append("\n\nDatabase Version:\n" + Common.DB_VERSION);
			info.append("\n\nDevice ID:\n" + Common.getSettingString("deviceguid", this, ""));
			
			txtDeviceInfo.setText(info.toString());
		} else {
			txtStatus.setText(R.string.unregistered);
			btnRegister.setText(R.string.registerdevice);
			txtDeviceInfo.setText("");
			btnServer.setEnabled(true);
			btnPIN.setVisibility(View.GONE);
		}
	}

	private void confirmUnregisterDevice() {

		// Does nothing if the device is no longer registered, for example after a state change
		// between the click and this call.
		if (!Common.isRegistered(this)) {
			return;
		}

		// An empty FrameLayout is used as the view, so the dialog shows only its title and the two
		// buttons.
		FrameLayout fl = new FrameLayout(this);

		new AlertDialog.Builder(this)
				.setView(fl)
				.setTitle("Confirm unregistering device")
				.setPositiveButton("Unregister",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// The inline progress bar and the task's own ProgressDialog both
								// run during the request; both are cleared in onPostExecute.
								pgrRegister.setVisibility(View.VISIBLE);
								unRegisterDeviceTask submitTask = new unRegisterDeviceTask();
								submitTask.execute(new String[] {
										Common.getSettingString("deviceguid",
												ctx, ""),
										Common.getSettingString("clientguid",
												ctx, "") });
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	private void registerDevice() {
		// Uses the same default of 2 as initialise, so with no saved server the request goes to
		// server 2; only a stored value below 1 blocks it.
		if (Common.getSettingInt("serverid", this, 2) < 1) {
			Toast.makeText(this, "Select a server to connect to first.",
					Toast.LENGTH_LONG).show();
			return;
		}

		FrameLayout fl = new FrameLayout(this);

		// Declared final so the button listeners can read it; wrapped in a FrameLayout with
		// MATCH_PARENT width so the field spans the dialog.
		final EditText input = new EditText(this);
		input.setGravity(Gravity.CENTER);
		fl.addView(input, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));

		new AlertDialog.Builder(this)
				.setView(fl)
				.setTitle("Enter device code")
				.setPositiveButton("Register",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Common.hideKeyboard(ctx, input);
								dialog.dismiss();

								// process the code
								String code = input.getText().toString().trim();
								// The trimmed code is URL-encoded, so "AB 12" becomes "AB+12"; a
								// blank entry encodes to "" and no request is sent.
								String codeEncoded = "";
								try {
									codeEncoded = URLEncoder.encode(code,
											"utf-8");
								} catch (UnsupportedEncodingException e) {
									Common.showMessage("Invalid Code",
											"Invalid code supplied.", ctx);
									return;
								}

								if (!codeEncoded.equals("")) {
									pgrRegister.setVisibility(View.VISIBLE);
									registerDeviceTask submitTask = new registerDeviceTask();
									submitTask
											.execute(new String[] { codeEncoded });
								}
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Common.hideKeyboard(ctx, input);
							}
						}).create().show();
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// btnServer is the only view this class registers for a context menu, so every other view
		// gets only what the superclass adds.
		if (v == btnServer) {
			populateServerMenu(menu);
		}
	}

	/**
	 * Each Servers row, in SortOrder order, becomes a menu item whose item id is the server id and
	 * whose order is its position. For example, rows (3, "Main") and (5, "Test") give item 3 at
	 * order 0 and item 5 at order 1.
	 */
	private void populateServerMenu(ContextMenu menu) {
		Cursor rs = null;
		try {
			rs = Database.dbInfo.query("Servers", new String[] { "Name", "id",
					"SortOrder" }, null, null, null, null, "SortOrder");
			if (rs != null && rs.moveToFirst()) {
				int count = 0;
				do {
					String cellValue = rs.getString(rs.getColumnIndex("Name"));
					int id = rs.getInt(rs.getColumnIndex("id"));

					menu.add(0, id, count, cellValue);
					count++;

				} while (rs.moveToNext());
			}
			rs.deactivate();
			rs.close();
		} catch (Error e) {
			Common.logError("populateServerMenu", e);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the server id set in populateServerMenu; it is saved and initialise
		// redraws the screen so the new server name shows.
		int serverid = item.getItemId();
		Common.logDebug("saving serverid = " + String.valueOf(serverid));
		Common.saveSettingInt("serverid", serverid, this);
		initialise();

		return super.onContextItemSelected(item);

	}

	// handle the JSON registration result
	private void processRegistrationResult(String registerJSON) {
		String theStatus = "failed";
		try {
			Common.logDebug("Registration result: " + registerJSON);

			JSONObject jo = new JSONObject(registerJSON);
			// "registered" stores the flag and InFlightURL, "registering" saves nothing, and any
			// other status is shown verbatim. An empty result from a failed request cannot be
			// parsed and lands in the catch toast.
			theStatus = jo.getString("Status");
			if (theStatus.equals("registered")) {
				// Saved before initialise runs, so the refreshed screen already sees the device as
				// registered.
				Common.saveSettingInt("registered", 1, this);
				Common.saveSettingString("inflighturl",
						Common.cleanNullString(jo.getString("InFlightURL")),
						ctx);
				initialise();
				Common.showMessage("Device Registered",
						"Please note roster information may take up to an hour to be available for syncing to the device.",
						ctx);
			} else if (theStatus.equals("registering")) {
				Common.showMessage("Registration",
						"Device registration is still in progress.", ctx);
			} else {
				Common.showMessage("Registration",
						"Could not register device: " + theStatus, ctx);
			}
		} catch (JSONException json) {
			Toast.makeText(this, "Could not register: retrieve data error",
					Toast.LENGTH_LONG).show();
			Common.logError("processRegisterJSON", json);
		}
	}

	// handle the JSON unregistration result
	private void processUnRegisterResult(String unregisterJSON) {
		String theStatus = "";
		try {
			Common.logDebug("Unregister result: " + unregisterJSON);

			JSONObject jo = new JSONObject(unregisterJSON);
			theStatus = jo.getString("Status");
			// Any of these three statuses clears the local registration; any other status leaves
			// the device registered and only shows a toast.
			if (theStatus.equals("unregistered") || theStatus.equals("unknown")
					|| theStatus.equals("blocked")) {
				unRegisterDevice(this);
				initialise();
			} else {
				Toast.makeText(this, "Could not unregister: " + theStatus,
						Toast.LENGTH_LONG).show();
			}
		} catch (JSONException json) {
			Toast.makeText(this,
					"Could not unregister: retrieved data error",
					Toast.LENGTH_LONG).show();
			Common.logError("processUnRegisterJSON", json);
		}
	}

	/**
	 * Static, so it can be called with any Context. It zeroes the registered flag and both sync
	 * timestamps, blanks the stored URL and PIN, then truncates local traveller, roster and flight
	 * data. With the PIN blank, CreatePIN will not ask for an old PIN next time.
	 */
	public static void unRegisterDevice(Context theContext) {
		Common.saveSettingInt("registered", 0, theContext);
		Common.saveSettingLong("lastupdate", 0, theContext);
		Common.saveSettingLong("lastflightupdate", 0, theContext);
		Common.saveSettingString("inflighturl", "", theContext);
        Common.saveSettingString("PIN", "", theContext);
		
		Traveller.TruncateTraveller(theContext);
		RosterDay.TruncateRoster(theContext);
		Flight.TruncateFlights(theContext);

		Toast.makeText(theContext, "Device unregistered", Toast.LENGTH_LONG)
				.show();
	}

	// Task to unregister the device on the server
	private class unRegisterDeviceTask extends AsyncTask<String, Void, String> {

		/**
		 * Built when the task object is created on the UI thread, using ctx as its context.
		 */
		private ProgressDialog dialog = new ProgressDialog(ctx);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Unregistering...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... clientguid) {
			StringBuilder out = new StringBuilder();
			// The base URL comes from index 1 of getServerNameUrl and is read on the background
			// thread.
			String serverurl = Common.getServerNameUrl(ctx)[1]
					+ "/InFlight.svc/UnRegister";
			Common.logDebug("UnRegistering: " + serverurl);

			// The request body is a fresh DeviceInfo serialised to JSON with no Code set.
			DeviceInfo di = new DeviceInfo();
			String json = di.getJSON();
			HttpPost httpPost = Network.GetJsonPost(serverurl, json);
			Common.logInfo("unregisterDeviceTask json: " + json);

			HttpClient mHttpClient = new DefaultHttpClient();
			try {
				HttpResponse mHttpResponse = mHttpClient.execute(httpPost);
				StatusLine status = mHttpResponse.getStatusLine();
				// Only a 200 response body is read. Any other status is logged and returns "",
				// which fails JSON parsing in processUnRegisterResult and shows the retrieved data
				// error toast.
				if (status.getStatusCode() == 200) {
					Common.logDebug("submitEventTask: statusCode == 200");
					HttpEntity entity = mHttpResponse.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content));
					String line;
					// Lines are joined without separators, which leaves a JSON body intact.
					while ((line = reader.readLine()) != null) {
						out.append(line);
					}
				} else {
					Common.logWarning("RetrieveDataTask POST error result: "
							+ status.toString());
					Log.w("InFlight_Mobile",
							"RetrieveDataTask POST error result: "
									+ status.toString());
				}
				return out.toString();
			} catch (UnsupportedEncodingException uee) {
				Common.logError("UnsupportedEncodingException", uee);
				Log.w("InFlight_Mobile", "UnsupportedEncodingException");
			} catch (ClientProtocolException cpe) {
				// something went wrong!
				Common.logError("ClientProtocolException", cpe);
				Log.w("InFlight_Mobile", "ClientProtocolException");
			} catch (IOException ioe) {
				// something went wrong!
				Common.logError("IOException", ioe);
				Log.w("InFlight_Mobile", "IOException");
			}

			// Reached only after one of the caught exceptions, giving the same empty result as a
			// non-200 status.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			pgrRegister.setVisibility(View.INVISIBLE);
			// onPostExecute runs on the UI thread, so the process method can update views and show
			// toasts.
			processUnRegisterResult(result);
		}
	}

	// Class which manages the submition of the registration code
	private class registerDeviceTask extends AsyncTask<String, Void, String> {

		private ProgressDialog dialog = new ProgressDialog(ctx);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Registering...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... code) {
			StringBuilder out = new StringBuilder();

			String serverurl = Common.getServerNameUrl(ctx)[1]
					+ "/InFlight.svc/RegisterDevice";
			Common.logDebug("Registering: " + serverurl);

			DeviceInfo di = new DeviceInfo();
			// code[0] is the URL-encoded code from the dialog, the only parameter passed to
			// execute.
			di.Code = code[0];

			String json = di.getJSON();
			HttpPost httpPost = Network.GetJsonPost(serverurl, json);
			Common.logInfo("registerDeviceTask json: " + json);

			HttpClient mHttpClient = new DefaultHttpClient();
			try {
				HttpResponse mHttpResponse = mHttpClient.execute(httpPost);
				StatusLine status = mHttpResponse.getStatusLine();
				// Same handling as the unregister task: a non-200 status or an exception yields
				// "", which processRegistrationResult reports as a retrieve data error.
				if (status.getStatusCode() == 200) {
					Common.logDebug("submitEventTask: statusCode == 200");
					HttpEntity entity = mHttpResponse.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content));
					String line;
					while ((line = reader.readLine()) != null) {
						out.append(line);
					}
				} else {
					Common.logWarning("RetrieveDataTask POST error result: "
							+ status.toString());
					Log.w("InFlight_Mobile",
							"RetrieveDataTask POST error result: "
									+ status.toString());
				}
				return out.toString();
			} catch (UnsupportedEncodingException uee) {
				Common.logError("UnsupportedEncodingException", uee);
				Log.w("InFlight_Mobile", "UnsupportedEncodingException");
			} catch (ClientProtocolException cpe) {
				// something went wrong!
				Common.logError("ClientProtocolException", cpe);
				Log.w("InFlight_Mobile", "ClientProtocolException");
			} catch (IOException ioe) {
				// something went wrong!
				Common.logError("IOException", ioe);
				Log.w("InFlight_Mobile", "IOException");
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			pgrRegister.setVisibility(View.INVISIBLE);
			// The dialog and progress bar are cleared before processing, so a message shown by
			// processRegistrationResult is not covered by them.
			processRegistrationResult(result);
		}
	}
}

/*
 * Static helpers that share state across the app: preference settings, tagged logging, the hourly
 * update check and the five-minute PIN lock, the selected server read from the lookup database,
 * and date texts. initialiseApp must run first, since it fills DeviceID and DB_VERSION and opens
 * the database that getServerNameUrl queries. Server times are formatted in UTC and device times
 * in the device zone. The day-bound helpers use the device zone.
 */
package com.weltanix.inflight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Static helpers shared by every screen: settings, logging, dates and the selected server.
 */
public class Common {

	/**
	 * File name of the lookup database; DatabaseTest deletes it by this name to check that opening
	 * makes it again.
	 */
	public static final String LOOKUP_DB = "inflight.db";
	private static final String TAG = "InFlight_Mobile";
	/**
	 * One hour: 60 * 60 * 1000 = 3,600,000 ms.
	 */
	private static final long UPDATE_INTERVAL = 60 * 60 * 1000;
	/**
	 * Five minutes, 300,000 ms, of inactivity before checkLogonLock asks for the PIN again.
	 */
	private static final long LOCK_INTERVAL = 5 * 60 * 1000;

	/**
	 * Gates all four log helpers; when false nothing reaches Logcat.
	 */
	public static boolean IsLogging = true;
	public static String DeviceID = "";
	/**
	 * Used only when no dbVersion setting is stored; initialiseApp replaces it with the saved
	 * value.
	 */
	public static String DB_VERSION = "1.0";

	/**
	 * The device id (setting deviceguid, made once), the device name, the database version, and
	 * the database itself.
	 */
	public static void initialiseApp(Context ctx) {
		// The empty default marks a first run.
		String guid = getSettingString("deviceguid", ctx, "");
		// The random id is saved, so later starts reuse it instead of making a new one.
		if (guid.equals("")) {
			guid = UUID.randomUUID().toString();
			saveSettingString("deviceguid", guid, ctx);
		}
		DeviceID = guid;
		// Rewritten on each start from the current build values.
		saveSettingString("devicename", Build.MANUFACTURER + " " + Build.MODEL, ctx);
		DB_VERSION = getSettingString("dbVersion", ctx, DB_VERSION);
		// Its result is not checked here; getServerNameUrl opens the database again and returns
		// two empty strings if that fails.
		Database.openDatabase(ctx);
	}

	public static void logDebug(String msg) {
		if (IsLogging) Log.d(TAG, msg);
	}

	public static void logInfo(String msg) {
		if (IsLogging) Log.i(TAG, msg);
	}

	public static void logWarning(String msg) {
		if (IsLogging) Log.w(TAG, msg);
	}

	public static void logError(String msg, Throwable e) {
		if (IsLogging) Log.e(TAG, msg, e);
	}

	private static SharedPreferences settings(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public static String getSettingString(String key, Context ctx, String defaultValue) {
		return settings(ctx).getString(key, defaultValue);
	}

	public static int getSettingInt(String key, Context ctx, int defaultValue) {
		return settings(ctx).getInt(key, defaultValue);
	}

	public static long getSettingLong(String key, Context ctx, long defaultValue) {
		return settings(ctx).getLong(key, defaultValue);
	}

	public static void saveSettingString(String key, String value, Context ctx) {
		// commit writes on the calling thread before returning, so the next get sees the value.
		settings(ctx).edit().putString(key, value).commit();
	}

	public static void saveSettingInt(String key, int value, Context ctx) {
		settings(ctx).edit().putInt(key, value).commit();
	}

	public static void saveSettingLong(String key, long value, Context ctx) {
		settings(ctx).edit().putLong(key, value).commit();
	}

	public static boolean isRegistered(Context ctx) {
		// Only the stored int 1 counts; an absent key reads as 0.
		return getSettingInt("registered", ctx, 0) == 1;
	}

	/**
	 * True when more than an hour has passed since the last server check.
	 */
	public static boolean requiresUpdate(Context ctx) {
		// A missing setting reads as 0, so a fresh install is always due.
		long last = getSettingLong("lastupdate", ctx, 0);
		// Strictly greater: exactly one hour after the last check is not yet due, but 61 minutes
		// is.
		return System.currentTimeMillis() - last > UPDATE_INTERVAL;
	}

	public static boolean isConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * With a PIN set, a screen resumed more than five minutes after the last activity opens
	 * Logon; otherwise the activity time is moved to now.
	 */
	public static void checkLogonLock(Activity activity) {
		long now = System.currentTimeMillis();
		// An empty PIN turns the lock off, and then only the activity time is refreshed.
		String pin = getSettingString("PIN", activity, "");
		long last = getSettingLong("last_activity", activity, 0);
		// With a PIN set and last_activity never saved (0), the first check always opens Logon.
		// The time is not saved on this path.
		if (!pin.equals("") && now - last > LOCK_INTERVAL) {
			Intent intent = new Intent();
			intent.setClass(activity, Logon.class);
			activity.startActivity(intent);
		} else {
			saveSettingLong("last_activity", now, activity);
		}
	}

	public static void showMessage(String title, String message, Context ctx) {
		// The OK button only dismisses. ctx needs a window, such as an Activity.
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
				.setPositiveButton("OK", null).show();
	}

	public static void hideKeyboard(Context ctx, View view) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Name and Url of the selected server (setting serverid), or two empty strings.
	 */
	public static String[] getServerNameUrl(Context ctx) {
		// Returned as is when the database cannot open or no row has the id.
		String[] server = new String[] { "", "" };
		if (!Database.openDatabase(ctx)) return server;
		// Id 2 is used until a server has been chosen.
		String id = String.valueOf(getSettingInt("serverid", ctx, 2));
		// Parameterised selection; only the first matching row is read.
		Cursor cur = Database.dbInfo.query("Servers", new String[] { "Name", "Url" }, "id=?",
				new String[] { id }, null, null, null);
		if (cur.moveToFirst()) {
			server[0] = cleanNullString(cur.getString(0));
			server[1] = cleanNullString(cur.getString(1));
		}
		cur.close();
		return server;
	}

	public static String cleanNullString(String s) {
		// Both a real null and the four-letter text "null" become empty; any other text, blanks
		// included, passes unchanged.
		return (s == null || s.equals("null")) ? "" : s;
	}

	/**
	 * The server's times are wall-clock times sent as UTC millis, so they are read in UTC.
	 */
	public static String getUnixDateString(long millis, boolean includeTime, boolean includeSeconds) {
		// Example: 5 March 2014 00:00 UTC plus 7 h 5 min gives "5-Mar-2014 07:05" in any device
		// zone.
		return dateString(millis, TimeZone.getTimeZone("UTC"), includeTime, includeSeconds);
	}

	/**
	 * For times taken from the device clock.
	 */
	public static String getUnixLocalDateTimeString(long millis, boolean includeTime, boolean includeSeconds) {
		// The same instant on a Perth device (UTC+8) gives 15:05.
		return dateString(millis, TimeZone.getDefault(), includeTime, includeSeconds);
	}

	private static String dateString(long millis, TimeZone zone, boolean includeTime, boolean includeSeconds) {
		Calendar date = Calendar.getInstance(zone);
		date.setTimeInMillis(millis);
		String text = InFlight.getInFlightShortDateString(date, includeTime);
		// Seconds are added only when the time is included, padded to two digits: 7 seconds gives
		// ":07".
		if (includeTime && includeSeconds) text += ":" + padLeft("" + date.get(Calendar.SECOND), 2, "0");
		return text;
	}

	/**
	 * month is 1-based: 3 gives "Mar".
	 */
	public static String getMonthName(int month) {
		// Month 0 throws. The short-months array has a thirteenth, empty entry, so 13 gives an
		// empty string.
		return new DateFormatSymbols().getShortMonths()[month - 1];
	}

	public static String getMonthName(Calendar date) {
		// Calendar.MONTH is 0-based, hence the +1.
		return getMonthName(date.get(Calendar.MONTH) + 1);
	}

	public static String padLeft(String s, int length, String pad) {
		StringBuilder padded = new StringBuilder(s);
		while (padded.length() < length) padded.insert(0, pad);
		return padded.toString();
	}

	/**
	 * First millisecond of the device-zone day that holds the instant.
	 */
	public static long getUnixStartOfDay(long millis) {
		// Device default zone, unlike the UTC date texts: in Perth the day starts at 16:00 UTC of
		// the day before.
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(millis);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day.getTimeInMillis();
	}

	public static long getUnixEndOfDay(long millis) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(getUnixStartOfDay(millis));
		// Adding a calendar day rather than 86,400,000 ms keeps the end right on days with a
		// daylight-saving change.
		day.add(Calendar.DATE, 1);
		// One millisecond before the next midnight: start + 86,399,999 on a 24-hour day.
		return day.getTimeInMillis() - 1;
	}
}

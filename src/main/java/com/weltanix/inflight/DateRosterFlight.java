package com.weltanix.inflight;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Groups one day's flights with that day's roster record. Every field starts as null.
 */
public class DateRosterFlight {
	public DateTime TheDate = null;
	public ArrayList<Flight> TheFlights = null;	// all flights for one day
	public RosterDay TheRosterDay = null;		// the roster record for the day (or null if not existing)
}

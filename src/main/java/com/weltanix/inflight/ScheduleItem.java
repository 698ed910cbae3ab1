/*
 * Holds the data for one day cell of the schedule grid, plus text summaries of its travel and
 * roster details. ScheduleGridAdapter calls equals on type and workCodeColour, so callers must set
 * both before the item is shown, since the constructor leaves them null.
 */
package com.weltanix.inflight;

import java.util.Date;

public class ScheduleItem {
	public Date date;
	public String type;
	public String workCode;
	public String workCodeDescription;
	public String workCodeColour;
	public String camp;
	public String room;
	public String flight;
	public String carrier;
	public String checkIn;
	public String departure;
	public String arrival;
	public String flightStatus;
	public String fromPort;
	public String toPort;
	public String incomingRemarks;
	public String outgoingRemarks;
	public String commercial;
	public String updated;
	public String comments;
	
	public ScheduleItem(){
		date = null;
		type = null;
		workCode = null;
		workCodeDescription = null;
		workCodeColour = null;
		flight = null;
		incomingRemarks = null;
		outgoingRemarks = null;
	}
	
	/**
	 * Null fields print as "null" here, whereas getRosterSummary swaps a null camp or room for
	 * "N/A".
	 */
	public String getTravelSummary() {
		return String.format("Flight: %s\nCarrier: %s\n%s - %s\nStatus: %s\nCheck-in: %s\nDeparture: %s\nArrival: %s", flight, carrier, fromPort, toPort, flightStatus, checkIn, departure, arrival);
	}
	
	public String getRosterSummary () {
		String campLocal = camp != null ? camp : "N/A";
		String roomLocal = room != null ? room : "N/A";
		return String.format("Accomodation: %s \nRoom: %s", campLocal, roomLocal);
	}
	
}

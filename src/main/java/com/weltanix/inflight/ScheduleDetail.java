/*
 * Shows one day's flights, roster status and accommodation, plus the next flight after that day,
 * for the instant held in unixTime. onCreate takes the starting time from the "time" intent extra.
 * Each later change of unixTime, whether from the previous and next buttons or from tapping the
 * next-travel row, is followed by updateScheduleDetail, which rebuilds every section.
 * updateNextTravel stores the found Flight as a view tag, which onClick reads back to jump to that
 * flight's day.
 */
package com.weltanix.inflight;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ScheduleDetail extends Activity
									implements OnClickListener {
	
	private Date theDate = new Date();
	private Calendar theCal=Calendar.getInstance();
	
	private Button btnPrev;
	private Button btnNext;
	private TextView txtDetailDate;
	private TextView txtDetailHeader;
	private TextView txtFlightDetail;
	private TextView txtAccomDetail;
	private LinearLayout llTravelDetail;
	private LinearLayout llAccomDetail;
	private LinearLayout llNextTravel;
	private ImageButton imgNextTravel;
	private TextView txtNextTravel;
	private TextView txtNextTravelTitle;
	
	/**
	 * Used when no "time" extra is given: the current instant in milliseconds since the epoch,
	 * from Date.getTime.
	 */
	private long unixTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")) .getTime().getTime();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     
	     setContentView(R.layout.schedule_detail);
	     checkActionBar();
	     
	     unixTime = getIntent().getLongExtra("time", unixTime);
	     
	     txtDetailDate = (TextView) findViewById(R.id.txtDetailDate);
	     txtDetailHeader = (TextView) findViewById(R.id.txtDetailHeader);
	     txtNextTravel = (TextView) findViewById(R.id.txtNextTravel);
	     txtNextTravelTitle = (TextView) findViewById(R.id.txtNextTravelTitle);
	     llNextTravel = (LinearLayout) findViewById(R.id.llNextTravel);
	     llTravelDetail = (LinearLayout) findViewById(R.id.llTravelDetail);
	     llAccomDetail = (LinearLayout) findViewById(R.id.llAccomDetail);
	     txtFlightDetail = (TextView) findViewById(R.id.txtFlightDetail);
	     btnPrev = (Button) findViewById(R.id.btnPrev);
	     btnNext = (Button) findViewById(R.id.btnNext);
	     txtAccomDetail = (TextView) findViewById(R.id.txtAccomDetail);
	     imgNextTravel = (ImageButton) findViewById(R.id.imgNextTravel);

	     llNextTravel.setOnClickListener(this);
	     btnNext.setOnClickListener(this);
	     btnPrev.setOnClickListener(this);
	     imgNextTravel.setOnClickListener(this);
	     
	}
	
	/**
	 * getActionBar is only called on ICE_CREAM_SANDWICH or later; the up arrow it enables is
	 * handled in onOptionsItemSelected.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void checkActionBar() {
		// action bar back action
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Common.logDebug("Selected item: " + item.getItemId());
		switch (item.getItemId()) {
		    case android.R.id.home:
		        // up
				this.finish();
		        return true;
		}
		return false;
	}	
	 	
	@Override
	public void onStart() {
	    super.onStart();
	    // Refreshing here redraws the day each time the screen becomes visible again, not only
	    // after onCreate.
	    updateScheduleDetail();
	}	
	
	@Override 
	public void onResume() {
		super.onResume();
		Common.checkLogonLock(this);
	}
	
	@Override
	public void onClick(View v) {

		if (v.equals(llNextTravel) || v.equals(imgNextTravel)) {
			
			// The tag is null when updateNextTravel found no flight, so a tap then does nothing.
			if (imgNextTravel.getTag() != null)
			{
				Flight FLT = (Flight) imgNextTravel.getTag();
				unixTime = FLT.FlightDateUnix;
				updateScheduleDetail();
			}
		
		}
		
		if (v.equals(btnPrev)) {
			
			// Steps to the nearest roster day strictly before the shown time; a null result leaves
			// unixTime unchanged and shows a toast.
			RosterDay ROS = RosterDay.GetPreviousRosterDay(unixTime, this);
			if (ROS == null) {
				Toast.makeText(this, "No previous roster found.", Toast.LENGTH_LONG).show();
			} else {
				unixTime = ROS.RosterDateUnix;
				updateScheduleDetail();
			}
			
		}
		
		if (v.equals(btnNext)) {
			
			RosterDay ROS = RosterDay.GetNextRosterDay(unixTime, this);
			if (ROS == null) {
				Toast.makeText(this, "No further roster found.", Toast.LENGTH_LONG).show();
			} else {
				unixTime = ROS.RosterDateUnix;
				updateScheduleDetail();
			}
			
		}
	}
	
	private void updateScheduleDetail() {
		
		// All sections start hidden so nothing from the previously shown day remains when the new
		// day has no flight or roster.
		llTravelDetail.setVisibility(View.GONE);
		llAccomDetail.setVisibility(View.GONE);
		txtDetailHeader.setVisibility(View.GONE);
		
		String date = InFlight.getInFlightShortDateString(unixTime, false);
		txtDetailDate.setText(date);
		
		ArrayList<Flight> flights = Flight.GetFlightsOnDay(unixTime, this);
		
		if (flights.size() > 0) {
			
			String travelTxt = "";
			
			// The count heading appears only for more than one flight: two flights give "2 flights
			// found:" and a blank line, then each summary followed by two line breaks.
			if (flights.size() > 1) {
				travelTxt = flights.size() + " flights found:\n\n";
			}
			
			Flight FLT = new Flight();
			
			for (int x=0; x < flights.size(); x++) {
				FLT = flights.get(x);
				if (FLT != null) {
					llTravelDetail.setVisibility(View.VISIBLE);
					travelTxt += FLT.GetFlightSummary(this);
				} 
				travelTxt += "\n\n";
			}
			
			txtFlightDetail.setText(travelTxt);
			
			// After the loop FLT is the last flight in the list, so the next travel is searched
			// from that flight's date; with no flights the search starts from the shown time.
			updateNextTravel(FLT.FlightDateUnix);
			
		} else {
			updateNextTravel(unixTime);
		}
		
		RosterDay ROS = RosterDay.GetRosterOnDay(unixTime, this);
		if (ROS != null) {
			llAccomDetail.setVisibility(View.VISIBLE);
			txtAccomDetail.setText(ROS.getRosterSummary());

			txtDetailHeader.setVisibility(View.VISIBLE);
			txtDetailHeader.setText(ROS.WorkStatusName);
			
			// Color.parseColor throws on a colour string it cannot parse, and the header then
			// falls back to white.
			try {
				txtDetailHeader.setBackgroundColor(Color.parseColor(ROS.WorkStatusColour));
			} catch (Exception ex) {
				txtDetailHeader.setBackgroundColor(Color.WHITE);
			}
		}

	}
	
	private void updateNextTravel(long unixTime) {
		
		// The parameter shadows the field. Both tags are set even when FLT is null, so an earlier
		// flight is never reused, and the default texts stay only when nothing is found.
		Flight FLT = Flight.GetNextFlight(unixTime, this);
		llNextTravel.setTag(FLT);
		imgNextTravel.setTag(FLT);
		txtNextTravel.setText("no travel found");
		txtNextTravelTitle.setText("Next Travel");
		
		if (FLT != null) {
			String date =  Common.getUnixDateString(FLT.DepartureUnix, true, false);
			String travel = String.format("Next: %s", date);
			String flight = String.format("%s - %s: %s (%s)", FLT.FromPort, FLT.ToPort, FLT.FlightNumber, FLT.BookingStatus);
			txtNextTravel.setText(flight);
			txtNextTravelTitle.setText(travel);
		}
	}
	
}

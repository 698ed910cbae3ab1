package com.weltanix.inflight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

public class Main extends Activity implements View.OnClickListener {
	private TextView txtNextTravel;
	private TextView txtNextTravelTitle;
	private LinearLayout llNext;
	
	private GridView grdSchedule;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		Common.initialiseApp(this);
		
		txtNextTravel = (TextView) findViewById(R.id.txtNextTravel);
		txtNextTravelTitle = (TextView) findViewById(R.id.txtNextTravelTitle);
		llNext = (LinearLayout) findViewById(R.id.llNextTravel);
		grdSchedule = (GridView) findViewById(R.id.grdSchedule);
		
		// handle onClick for next travel
		llNext.setOnClickListener(this);
	}

	/**
	 * Reloads both panels each time the activity becomes visible, so returning from detail or
	 * settings shows fresh data.
	 */
	@Override
	public void onStart() {
		updateNextTravel();
		
		// Fill the Gridview with a list of days that
		// have a schedule
		displaySchedule();
		
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Common.checkLogonLock(this);
		
	}

	private void updateNextTravel() {
		ScheduleItem si = InFlight.getNextTravel(this);
		
		// The tag holds the item shown, or null; onClick reads it back.
		llNext.setTag(si);
		
		// Placeholders are set first so a null result leaves them showing.
		txtNextTravel.setText("no travel found");
		txtNextTravelTitle.setText("Next Travel");
		
		if (si!=null) {
			String title = String.format("Next: %s %s",(si.date != null ? InFlight.getInFlightShortDateString(si.date) : ""),si.departure);
			String detail = String.format("%s - %s: %s (%s)",si.fromPort,si.toPort,si.flight,si.flightStatus);
			
			txtNextTravel.setText(detail);
			txtNextTravelTitle.setText(title);
		}
		
	}

	private void displaySchedule() {
		// make the schedule grid
		
		// Get the schedule
		Date midnight = new Date();
		// Only the date part reaches the query, so this lists items from today onwards.
		List<ScheduleItem> arr = InFlight.getScheduleItemsFromDate(this, midnight);
		 
		// Get an instance of the GridAdapter
		ScheduleGridAdapter adapter = new ScheduleGridAdapter(this,arr);
		
		// Get current screen width
	    DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
	    int widthPixels = displaymetrics.widthPixels;
	    
	    // Workout the column width needed to fit 8 columns
	    // across the screen
	    int itemWidth=widthPixels / 8;
	    
	    grdSchedule.setColumnWidth(itemWidth);
	    grdSchedule.setAdapter(adapter);
		
	    grdSchedule.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            // Relies on the adapter tagging each cell view with its ScheduleItem.
	            ScheduleItem si = (ScheduleItem) view.getTag();
	            showDetail(si);
	        }
	    });
	    
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle the selected menu item
		if (item.getItemId()==R.id.menu_settings) {
			Intent intent = new Intent();
			intent.setClass(this, Configuration.class);
			startActivity(intent);
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// handle presses on the next travel panel
		if (v.equals(llNext)) {
			if (llNext.getTag()!=null)
				showDetail((ScheduleItem) llNext.getTag());
		}
	}
	
	/**
	 * The detail screen receives si.date as millis under "time"; an item with no date opens nothing.
	 */
	private void showDetail(ScheduleItem si) {
		if (si.date == null) return;
		// show the detail activity for the schedule item's date
		Intent intent = new Intent();
		intent.setClass(this, ScheduleDetail.class);
		intent.putExtra("time", si.date.getTime());
		startActivity(intent);
	}

}

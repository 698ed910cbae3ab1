/*
 * Shows the app's start screen, a list of menu entries that open the itinerary, roster,
 * accommodation, personal-details and contact screens. When the activity becomes visible, a
 * registered device pulls server data if an update is due. On each resume it shows the last-update
 * message, checks the logon lock, registers on the EventBus and sends an analytics screen view. A
 * "refresh" message from the bus rewrites the last-update text, and the bus registration made in
 * onResume is released in onDestroy.
 */
package com.weltanix.inflight;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.greenrobot.event.EventBus;

public class StartPage extends ListActivity implements View.OnClickListener
{
	/**
	 * Rewritten from DataManager.getLastUpdateCheckMessage in onResume, on a "refresh" bus event
	 * and after the Refresh menu item.
	 */
	TextView txtLastUpdate;
	Button   btnAdminDetail;
	/**
	 * Fetched again from the application on every resume rather than cached once.
	 */
	private Tracker mTracker;

    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();
    	// onResume is the only place that registers, so this check makes sure unregistering is
    	// attempted only after a registration took place.
    	if (EventBus.getDefault().isRegistered(this))
       		EventBus.getDefault().unregister(this);
    } 

    //called through the event bus; a "refresh" message updates the last update text
    public void onEventMainThread(MessageEvent event) 
    {
    	// The EventBus delivers this on the main thread, so the TextView can be changed directly;
    	// any message other than "refresh" is only logged.
    	Common.logInfo("StartPage: GR event received: " + event.message);

    	if (event.message.equals("refresh")) {
    		Common.logInfo("StartPage: refreshing dates");
    		txtLastUpdate.setText(DataManager.getLastUpdateCheckMessage(this));
    	}
    }

    /**
     * Runs from onResume, so a screen-view hit is sent each time the activity returns to the
     * foreground, not just once per creation.
     */
    private void trackGoogleAnalytics() {
        mTracker = ((AnalyticsApplication) this.getApplication()).getDefaultTracker();
        Common.logInfo("Main: send Google Analytics 'Main' hit.");
        mTracker.setScreenName("StartPage");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig)
	{
		Common.logDebug("onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startpage);
        // Runs in onCreate, which the lifecycle places before onStart, so Common is initialised
        // before onStart asks it about registration and update timing.
        Common.initialiseApp(this);
        
        txtLastUpdate = (TextView)findViewById(R.id.txtLastUpdate);        
            	        
        //set the contact admin button
        btnAdminDetail = (Button) findViewById(R.id.btnContactAdmin);
        // The activity itself handles the click; onClick tells buttons apart by comparing view
        // references.
        btnAdminDetail.setOnClickListener(this);
        
        populateOptions();
    }
    
    //click listener
    @Override public void onClick(View v) 
    {
    	//contact admin
        if(v==btnAdminDetail) 
        {
    		Intent intent = new Intent();
    		intent.setClass(this, ContactAdmin.class);
			startActivity(intent);
        }
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
        //no instance state is saved
    }

    @Override
    public void onStart()
    {
    	//only a registered device fetches data from the server
    	if(Common.isRegistered(this))
    	{
	    	//get data from the server when an update is due
	    	if (Common.requiresUpdate(this))
	    	{
		    	DataManager.updateAllServerInfo(this);
	    	}		    		    
    	}
    	
    	super.onStart();
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	// Reread on every resume because an update may have finished while another screen was in
    	// front.
    	txtLastUpdate.setText(DataManager.getLastUpdateCheckMessage(this));
    	Common.checkLogonLock(this);

    	//start listening to the event bus
    	if (!EventBus.getDefault().isRegistered(this))
    	   	EventBus.getDefault().register(this);
    	
    	trackGoogleAnalytics();
    }    

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override 
	public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// Every handled case breaks out, so the method always returns whatever the superclass
    	// returns.
    	switch (item.getItemId()) 
    	{
		    case R.id.menu_settings:
				//Open the configuration screen
				Intent intent = new Intent();
				intent.setClass(StartPage.this, Configuration.class);
				startActivity(intent);
		    	break;
			case R.id.menu_refresh:
				//refresh all data
				DataManager.updateAllServerInfo(this);
		    	txtLastUpdate.setText(DataManager.getLastUpdateCheckMessage(this));
		    	break;
		    case R.id.menu_help: //calls the on line help manual
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://help.example/documents/IMAHelpManual.html"));
				startActivity(intent);
		    	break;
			default: break;
		}
    	return super.onOptionsItemSelected(item);
	}
	    		    
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Intent intent;
		// Positions follow the order of the values array in populateOptions; position 3 is the
		// empty separator and has no case, so tapping it does nothing, and position 5 opens the
		// same screen as the contact button.
		switch(position)
		{
			case 0: //view itinerary
	    		intent = new Intent();
	    		intent.setClass(this, ScheduleDetail.class);
				startActivity(intent);
				break;
			case 1: // roster
				intent = new Intent();
				intent.setClass(this, Roster.class);
				intent.putExtra("type", "roster");
				startActivity(intent);
				break;
			case 2: // accomodation
				intent = new Intent();
				intent.setClass(this, Roster.class);
				intent.putExtra("type", "accom");
				startActivity(intent);
				break;
				
			case 4: // my info
				intent = new Intent();
				intent.setClass(this, MyDetails.class);
				startActivity(intent);
				break;
			case 5: // contact admin
	    		intent = new Intent();
	    		intent.setClass(this, ContactAdmin.class);
				startActivity(intent);
				break;
		}
	}
	
    private void populateOptions()
    {
		String myitinerary = getResources().getString(R.string.myitnerary);
		String myroster = getResources().getString(R.string.myroster);
		String myaccommodation = getResources().getString(R.string.myaccomodation);
		String breaker = "";
		String mydetails = getResources().getString(R.string.mydetails);
		String contactadmin = getResources().getString(R.string.contactadmin);
		
		// the menu entries shown in the list, with an empty separator row
		
		String[] values = new String[] { myitinerary,myroster,myaccommodation, breaker, mydetails,contactadmin};
		    	
		// Now create an array adapter and set it to display
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item,values);
		setListAdapter(adapter);
    }   
}

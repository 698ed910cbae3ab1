/*
 * Shows the administrator contact details from the stored Traveller, with links made clickable,
 * and lets the up arrow close the screen. onStart reloads the details each time the screen becomes
 * visible.
 */
package com.weltanix.inflight;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.widget.TextView;

public class ContactAdmin extends Activity {

	TextView txtAdminDetail;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_admin);

		checkActionBar();

		txtAdminDetail = (TextView) findViewById(R.id.txtMyDetails);
	}

	@Override
	public void onStart() {
		super.onStart();
        UpdateAdminDetails();
	}
	
	private void UpdateAdminDetails() {
		
		Traveller t = new Traveller();
		
		// When load returns false the fallback text is shown instead; Linkify.ALL makes web
		// addresses, email addresses, phone numbers and map addresses clickable.
		if (t.load(this)) {
			txtAdminDetail.setText(t.GetAdminDetails());
			Linkify.addLinks(txtAdminDetail, Linkify.ALL);

		}
		else {
			txtAdminDetail.setText("no administrator details found");
		}		
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void checkActionBar() {
		// The up arrow is enabled only on API 14 or later; onOptionsItemSelected closes the screen
		// when it is pressed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Common.logDebug("Selected item: " + item.getItemId());

		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return false;
		}
	}
}

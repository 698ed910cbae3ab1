/*
 * Shows the traveller's details text in one view, refreshed each time the screen starts, with an
 * up button that closes the screen. Each resume runs the logon lock check through Common.
 */
package com.weltanix.inflight;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

public class MyDetails extends Activity {

	TextView txtDetail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_details);

		checkActionBar();

		txtDetail = (TextView) findViewById(R.id.txtMyDetails);

	}

	@Override
	public void onStart() {
		super.onStart();
		UpdateDetails();

	}

	@Override
	public void onResume() {
		super.onResume();
		Common.checkLogonLock(this);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void checkActionBar() {
		// The action bar's up button is enabled only from Ice Cream Sandwich upward, which the
		// TargetApi annotation covers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Common.logDebug("Selected item: " + item.getItemId());
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return false;
	}

	private void UpdateDetails() {
		Traveller t = new Traveller();

		// When Traveller.load fails, the text view keeps whatever it showed before.
		if (t.load(this)) {
			txtDetail.setText(t.GetMyDetails());
		}
	}
}

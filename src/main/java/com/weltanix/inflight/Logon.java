/*
 * A lock screen that asks for a four-digit PIN and opens StartPage once the entry matches the PIN
 * stored in settings, or at once when no PIN is stored. It swallows the back key and records each
 * resume time as last_activity.
 */
package com.weltanix.inflight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;

import java.util.Calendar;

import me.philio.pinentry.PinEntryView;

public class Logon extends Activity {

	PinEntryView txtPIN;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin_login);

		txtPIN = (PinEntryView) findViewById(R.id.pin_entry);

		txtPIN.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Checks only when exactly four characters are present, so each fourth digit
				// entered triggers one check.
				if (s.length() == 4) {
					CheckPIN();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// record the time
		Common.saveSettingLong("last_activity", Calendar.getInstance()
				.getTimeInMillis(), this);
	}

	@Override
	public void onBackPressed() {
		// no action allowed here
		Common.logInfo("Back pressed - no action allowed");
	}

	private void CheckPIN() {
		// get the PIN from the settings
		String pin = Common.getSettingString("PIN", this, "");
		// An empty stored PIN accepts any entry; a wrong entry clears the field for another try.
		if (!pin.equals("") && !txtPIN.getText().toString().equals(pin)) {
			// incorrect pin entered
			Common.showMessage("Invalid PIN", "Incorrect PIN supplied, please try again", this);
			txtPIN.clearText();
		}
		else
		{
			// valid pin entered or no pin set
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), StartPage.class);
			startActivity(intent);
			// Finishing removes the lock screen, so going back from StartPage doesn't return to
			// it.
			finish();
		}
	}

}

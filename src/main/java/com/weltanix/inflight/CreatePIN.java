/*
 * Lets the user set a four-digit PIN, stored as the "PIN" setting, and asks for the current PIN
 * first when one exists. Watchers on the old-PIN and confirm-PIN fields act once four characters
 * are entered. A complete confirmation runs CheckNewPIN, which compares both new entries,
 * re-checks the old PIN and saves. A mismatch shows a message, and ClearForm then empties all
 * three fields.
 */
package com.weltanix.inflight;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import me.philio.pinentry.PinEntryView;

public class CreatePIN extends Activity implements View.OnClickListener {

	RelativeLayout rlOldPIN;
	PinEntryView txtNewPIN;
	PinEntryView txtNewPIN2;
	PinEntryView txtOldPIN;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin_create);
				
		rlOldPIN = (RelativeLayout) findViewById(R.id.rlOldPIN);
		txtOldPIN = (PinEntryView) findViewById(R.id.pin_old);
		txtNewPIN = (PinEntryView) findViewById(R.id.pin_one);
		txtNewPIN2 = (PinEntryView) findViewById(R.id.pin_two);
		
		txtNewPIN2.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            	Common.logInfo("PIN 2 length = " + txtNewPIN2.getText().length());
                // Only the confirmation field triggers saving: "1234" then "1234" is saved, while
                // "1234" then "1243" shows a message and clears the form.
                if (s.length() == 4)
                {
                	CheckNewPIN();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {

            }
        });

		txtOldPIN.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            	Common.logInfo("PIN c length = " + txtOldPIN.getText().length());
                // Checks the old PIN as soon as it is complete, so a wrong entry is reported
                // early; a correct one saves nothing yet.
                if (s.length() == 4)
                {
                	checkOldPIN();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
                
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                
            }
        });
		

	}

	private void CheckNewPIN() {
		String pin1 = txtNewPIN.getText().toString();
		String pin2 = txtNewPIN2.getText().toString();
				
		if (!pin1.equals(pin2)) {
			Common.showMessage("PIN Not Matching",
					"The supplied PIN codes doesn't match, please try again (or use the back button to cancel)", this);
			ClearForm();
		}
		else {
			// The old PIN is checked again here because the new PIN can be completed whether or
			// not the old field was filled in. With no stored PIN this always passes, so a first
			// PIN is saved directly.
			if (checkOldPIN()) {
				Common.saveSettingString("PIN", txtNewPIN.getText().toString(), this);
				hideKeyboard();
				Toast.makeText(this, "Your PIN has been updated, please remember it to access the app in future.", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	
	private boolean checkOldPIN() {
				
		String currentPIN = Common.getSettingString("PIN", this, "");
		// An empty stored PIN means none is set, so any old-PIN entry, including a blank one, is
		// accepted.
		if (!currentPIN.equals("")) {
			if (!txtOldPIN.getText().toString().equals(currentPIN))
			{
				Common.showMessage("Invalid PIN",
						"Incorrect PIN supplied, please try again (or use the back button to cancel)", this);
				ClearForm();
				return false;
			}				
		}
		
		return true;
	}
	
	private void hideKeyboard() {
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears the fields on every resume, so returning to this screen always starts with empty
		// fields.
		ClearForm();
	}

	private void ClearForm() {
		
		String currentPIN = Common.getSettingString("PIN", this, "");
		if (currentPIN.equals("")) {
			// INVISIBLE rather than GONE, so the row keeps its space in the layout.
			rlOldPIN.setVisibility(View.INVISIBLE);
		}
		else {
			rlOldPIN.setVisibility(View.VISIBLE);
		}
		
		// Clearing fires the watchers with a length of 0, which is not 4, so clearing the form
		// does not start another check.
		txtNewPIN.clearText();
		txtNewPIN2.clearText();
		txtOldPIN.clearText();
		
	}

	@Override
	public void onClick(View view) {
		
		
	}


}

/*
 * Drives the PIN screens through Robolectric: the logon check against a stored PIN, creating and
 * changing a PIN, and the inactivity lock that sends a screen to Logon. Each test writes settings
 * through Common before building the activity, so the screen sees them during setup. It then reads
 * the outcome from three places: the latest alert dialog's title, the saved PIN setting and the
 * next activity the shadow recorded as started.
 */
package com.weltanix.inflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import me.philio.pinentry.PinEntryView;

@RunWith(RobolectricTestRunner.class)
public class PinTest extends AppTestBase {

	/**
	 * Reads the title of the most recent alert dialog in the test process, so it assumes the
	 * action just performed raised one.
	 */
	private static String latestDialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void logonChecksThePin() {
		// Saved before the activity is built, so the check compares against it.
		Common.saveSettingString("PIN", "1234", app());
		Logon logon = Robolectric.buildActivity(Logon.class).setup().get();
		PinEntryView pin = logon.findViewById(R.id.pin_entry);

		// Filling all four digits completes the entry with no separate submit; a wrong PIN raises
		// the dialog and empties the field for another try.
		pin.setText("9999");
		assertEquals("Invalid PIN", latestDialogTitle());
		assertEquals("", pin.getText().toString());
		// Back on the logon screen neither finishes it nor starts anything, so the lock cannot be
		// left this way.
		logon.onBackPressed();
		assertFalse(logon.isFinishing());
		assertNull(nextStartedClass(logon));

		// The right PIN opens the start page and finishes Logon.
		pin.setText("1234");
		assertEquals(StartPage.class.getName(), nextStartedClass(logon));
		assertTrue(logon.isFinishing());
	}

	@Test
	public void createPinFromConfiguration() {
		Common.saveSettingInt("registered", 1, app());
		Configuration conf = Robolectric.buildActivity(Configuration.class).setup().get();
		conf.findViewById(R.id.btnChangePIN).performClick();
		Intent intent = shadowOf(conf).getNextStartedActivity();
		assertEquals(CreatePIN.class.getName(), intent.getComponent().getClassName());

		// Built from the intent Configuration produced, so whatever it carries reaches the screen;
		// with no PIN stored yet the old-PIN row stays hidden.
		CreatePIN create = Robolectric.buildActivity(CreatePIN.class, intent).setup().get();
		assertEquals(View.INVISIBLE, create.findViewById(R.id.rlOldPIN).getVisibility());
		PinEntryView one = create.findViewById(R.id.pin_one);
		PinEntryView two = create.findViewById(R.id.pin_two);
		one.setText("1111");
		two.setText("2222");
		// Mismatched entries keep the stored PIN empty and the screen open.
		assertEquals("PIN Not Matching", latestDialogTitle());
		assertEquals("", Common.getSettingString("PIN", app(), ""));
		assertFalse(create.isFinishing());

		// Refilling both fields with the same digits saves them and closes the screen.
		one.setText("1111");
		two.setText("1111");
		assertEquals("1111", Common.getSettingString("PIN", app(), ""));
		assertTrue(create.isFinishing());

		// with a PIN set, the old PIN is asked for and checked
		CreatePIN change = Robolectric.buildActivity(CreatePIN.class).setup().get();
		// Now that 1111 is stored the old-PIN row shows; a wrong old PIN gives the same Invalid
		// PIN title and the stored value is kept.
		assertEquals(View.VISIBLE, change.findViewById(R.id.rlOldPIN).getVisibility());
		((PinEntryView) change.findViewById(R.id.pin_old)).setText("0000");
		assertEquals("Invalid PIN", latestDialogTitle());
		assertEquals("1111", Common.getSettingString("PIN", app(), ""));
	}

	@Test
	public void inactivityLockOpensLogonOnlyWithAPin() {
		// Six minutes is 360000 ms, and four minutes is 240000 ms; the two stamps fall on either
		// side of the lock limit the test expects.
		long sixMinutesAgo = System.currentTimeMillis() - 6 * 60 * 1000;
		Common.saveSettingLong("last_activity", sixMinutesAgo, app());
		MyDetails details = Robolectric.buildActivity(MyDetails.class).setup().get();
		// Without a PIN nothing is started even after six idle minutes, yet the activity stamp is
		// still moved forward.
		assertNull(nextStartedClass(details));
		assertTrue(Common.getSettingLong("last_activity", app(), 0) > sixMinutesAgo);

		Common.saveSettingString("PIN", "1234", app());
		Common.saveSettingLong("last_activity", System.currentTimeMillis() - 4 * 60 * 1000, app());
		// With a PIN set, four idle minutes stays short of the lock.
		assertNull(nextStartedClass(Robolectric.buildActivity(MyDetails.class).setup().get()));

		Common.saveSettingLong("last_activity", sixMinutesAgo, app());
		details = Robolectric.buildActivity(MyDetails.class).setup().get();
		// Six idle minutes with a PIN set sends the screen to Logon.
		assertEquals(Logon.class.getName(), nextStartedClass(details));
	}
}

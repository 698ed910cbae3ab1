/*
 * Checks Common's timing rules and texts: the one-hour update window, day bounds in the device
 * zone, UTC against device-zone date texts, and the server lookup when the stored id has no row.
 */
package com.weltanix.inflight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonTest extends AppTestBase {

	@Test
	public void updateIsDueAfterAnHour() {
		// A fresh run has no lastupdate, so an update is due.
		assertTrue(Common.requiresUpdate(app()));
		long now = System.currentTimeMillis();
		// 59 and 61 minutes sit on either side of the one-hour limit.
		Common.saveSettingLong("lastupdate", now - 59 * 60 * 1000, app());
		assertFalse(Common.requiresUpdate(app()));
		Common.saveSettingLong("lastupdate", now - 61 * 60 * 1000, app());
		assertTrue(Common.requiresUpdate(app()));
	}

	@Test
	public void dayBoundsFollowTheDeviceZone() {
		TimeZone.setDefault(TimeZone.getTimeZone("Australia/Perth"));
		// Perth is UTC+8, so its midnight on 5 March is 16:00 UTC on 4 March.
		long perthMidnight = day(2014, 3, 5) - 8 * 3600000L;
		assertEquals(perthMidnight, Common.getUnixStartOfDay(perthMidnight));
		assertEquals(perthMidnight, Common.getUnixStartOfDay(perthMidnight + 86399999L));
		assertEquals(perthMidnight + 86399999L, Common.getUnixEndOfDay(perthMidnight));
		// One millisecond before midnight belongs to the previous day.
		assertEquals(perthMidnight - 86400000L, Common.getUnixStartOfDay(perthMidnight - 1));
	}

	@Test
	public void dateTextsReadServerTimesAsUtc() {
		TimeZone.setDefault(TimeZone.getTimeZone("Australia/Perth"));
		// 07:05 UTC on 5 March: the UTC text keeps 07:05 and the Perth text shows 15:05. Ten hours
		// later it is 01:05 on 6 March in Perth.
		long sevenOFive = day(2014, 3, 5) + (7 * 60 + 5) * 60000L;
		assertEquals("5-Mar-2014 07:05", Common.getUnixDateString(sevenOFive, true, false));
		assertEquals("5-Mar-2014", Common.getUnixDateString(sevenOFive, false, false));
		assertEquals("5-Mar-2014 15:05", Common.getUnixLocalDateTimeString(sevenOFive, true, false));
		assertEquals("6-Mar-2014", Common.getUnixLocalDateTimeString(sevenOFive + 10 * 3600000L, false, false));
	}

	@Test
	public void serverLookupWithAMissingRow() {
		// With no serverid saved, the default id 2 is read.
		assertArrayEquals(new String[] { "InFlight", "http://localhost:8080" }, Common.getServerNameUrl(app()));
		Common.saveSettingInt("serverid", 9, app());
		// Id 9 has no row, so both strings stay empty.
		assertArrayEquals(new String[] { "", "" }, Common.getServerNameUrl(app()));
	}
}

package com.weltanix.inflight;

import android.app.Application;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's statics live on from test to test while its files are new: each test starts with a
 * closed database.
 */
public abstract class AppTestBase {

	@Before
	public void resetStatics() {
		Database.dbInfo = null;
		Roster.DayInfo = null;
	}

	protected Application app() {
		return RuntimeEnvironment.getApplication();
	}
}

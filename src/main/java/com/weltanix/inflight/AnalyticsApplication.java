package com.weltanix.inflight;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The app's Application: holds the analytics tracker that the screens send their hits to.
 */
public class AnalyticsApplication extends Application {
	private Tracker mTracker;

	/**
	 * The tracker is made once, on first use.
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
		}
		return mTracker;
	}
}

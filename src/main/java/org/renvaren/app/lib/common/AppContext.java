package org.renvaren.app.lib.common;

import app.resources.analytics.AnalyticsTracker;

// What the code needs from the running application.
public interface AppContext
{
	// the folder the app keeps its files under
	String getRoot();

	/**
	 * The analytics tracker the running application provides to shared code.
	 */
	AnalyticsTracker getAnalytics();
}

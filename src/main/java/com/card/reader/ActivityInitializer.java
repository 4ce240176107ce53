/*
 * Applies one window setting to whatever activity is passed in; it holds no state of its own.
 */
package com.card.reader;

import android.app.Activity;

public class ActivityInitializer {

	/**
	 * Keeps the screen on while the activity shows, through its inflated content view.
	 */
	public void initialize(Activity activity) {
		activity.findViewById(android.R.id.content).setKeepScreenOn(true);
	}
}

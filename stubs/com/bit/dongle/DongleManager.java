package com.bit.dongle;

import android.content.Context;

/**
 * Stand-in for the USB licence dongle, which can't be had here: it always refuses.
 */
public class DongleManager {

	public DongleManager(Context context, String name) {
	}

	public boolean isDongleValid() {
		return false;
	}
}

/*
 * Shows the serial port settings screen, built from the serial_port_preferences XML resource once
 * the base activity has been created.
 */
package android_serialport_api.sample;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings opened by ByIdActivity's btconn: the serial port and "checkbox".
 */
public class SerialPortPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.serial_port_preferences);
	}
}

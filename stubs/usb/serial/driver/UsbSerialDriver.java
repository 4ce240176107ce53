package usb.serial.driver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import device.CardReaderDevice;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the vendor's USB-serial driver: it opens the first device that UsbManager lists,
 * and its bytes go to the reader stand-in. initUart fails while another driver holds it.
 */
public class UsbSerialDriver {

	private static final Map<UsbDevice, UsbSerialDriver> CLAIMED = new HashMap<>();
	private final UsbManager manager;
	private final Context context;
	private final String action;
	private final CardReaderDevice reader = new CardReaderDevice();
	private UsbDevice device;

	public UsbSerialDriver(UsbManager manager, Context context, String action) {
		this.manager = manager;
		this.context = context;
		this.action = action;
	}

	/** 0 when open; without permission, asks for it with the action and fails. */
	public int openDevice() {
		for (UsbDevice found : manager.getDeviceList().values()) {
			if (!manager.hasPermission(found)) {
				manager.requestPermission(found, PendingIntent.getBroadcast(context, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE));
				return -2;
			}
			device = found;
			return 0;
		}
		return -1;
	}

	public boolean initUart() {
		return CLAIMED.computeIfAbsent(device, d -> this) == this;
	}

	public boolean setConfig(int baudRate, byte dataBits, byte stopBits, byte parity, byte flowControl) {
		return isConnected();
	}

	public boolean isConnected() {
		return device != null;
	}

	public void closeDevice() {
		CLAIMED.remove(device, this);
		device = null;
		reader.close();
	}

	public InputStream getInputStream() {
		return reader.input;
	}

	public OutputStream getOutputStream() {
		return reader;
	}
}

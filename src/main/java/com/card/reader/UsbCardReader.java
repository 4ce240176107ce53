/*
 * Runs the same card reader protocol over a USB-serial driver. The driver's two streams are taken
 * once, at construction, and serve every later command.
 */
package com.card.reader;

import usb.serial.driver.UsbSerialDriver;

/**
 * The reader over USB: SerialCardReader's protocol over the driver's bytes.
 */
public class UsbCardReader extends SerialCardReader {

	public UsbCardReader(UsbSerialDriver driver) {
		super(driver.getInputStream(), driver.getOutputStream());
	}
}

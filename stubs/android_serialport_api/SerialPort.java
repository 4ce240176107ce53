package android_serialport_api;

import device.CardReaderDevice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the JNI serial port: its streams lead to the reader stand-in. It opens only the
 * path in system property reader.port (default /dev/ttyS0); another throws IOException.
 */
public class SerialPort {

	private final CardReaderDevice reader = new CardReaderDevice();

	/**
	 * Ignores baudrate and flags; the real class opens the port with them.
	 */
	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		if (!device.getPath().equals(System.getProperty("reader.port", "/dev/ttyS0"))) {
			throw new IOException("no reader on " + device);
		}
	}

	public InputStream getInputStream() {
		return reader.input;
	}

	public OutputStream getOutputStream() {
		return reader;
	}
}

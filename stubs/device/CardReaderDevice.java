package device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the reader device and the card on it: it answers SerialCardReader's frames for the
 * card in the file named by system property reader.card (unset: no card). That file holds UTF-8
 * properties: type (A/B), uid (hex); an ID card adds the fields of FIELDS (sex and nation as codes)
 * and photo, a file of 1024 WLT bytes beside it. IC blocks start as a new card's and keep writes.
 */
public class CardReaderDevice extends OutputStream {

	private static final Map<String, byte[]> BLOCKS = new HashMap<>();
	private static final String[] FIELDS = {"name", "sex", "nation", "birth", "address", "number", "office", "from", "to"};
	private static final int[] WIDTHS = {15, 1, 2, 8, 35, 18, 15, 8, 8};

	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private byte[] answer = {};
	private int read;
	private int opened = -1;
	private boolean closed;

	/** The answer to the last frame; -1 past its end. */
	public final InputStream input = new InputStream() {
		@Override
		public int read() {
			return read < answer.length ? answer[read++] & 0xFF : -1;
		}
	};

	@Override
	public void write(int b) throws IOException {
		if (closed) {
			throw new IOException("closed");
		}
		frame.write(b);
		byte[] f = frame.toByteArray();
		if (f.length < 7 || f.length < 7 + ((f[5] & 0xFF) << 8 | f[6] & 0xFF)) {
			return;
		}
		frame.reset();
		byte[] data = null;
		try {
			byte sum = 0;
			for (int i = 5; i < f.length; i++) {
				sum ^= f[i];
			}
			if (sum == 0 && f[3] == (byte) 0x96) {
				data = answer(f[7] & 0xFF, f[8] & 0xFF, Arrays.copyOfRange(f, 9, f.length - 1));
			}
		} catch (IOException | RuntimeException e) {
			// a bad frame or card file: the error status
		}
		int n = data == null ? 0 : data.length;
		answer = Arrays.copyOf(new byte[] {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, (byte) ((n + 4) >> 8), (byte) (n + 4), 0, 0,
				(byte) (data == null ? 0x80 : 0x90)}, n + 11);
		for (int i = 0; i < n; i++) {
			answer[10 + i] = data[i];
		}
		for (int i = 5; i < n + 10; i++) {
			answer[n + 10] ^= answer[i];
		}
		read = 0;
	}

	@Override
	public void close() {
		closed = true;
	}

	/** The data of the answer to one command, or null for the error status. */
	private byte[] answer(int command, int param, byte[] data) throws IOException {
		String path = System.getProperty("reader.card");
		if (command == 0x12) { // SAM status: ready
			return data;
		}
		if (path == null) {
			return null;
		}
		Properties card = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
			card.load(r);
		}
		String uid = card.getProperty("uid");
		switch (command) {
		case 0x20: // find (01), select (02) the ID card
			return card.getProperty("name") != null ? data : null;
		case 0x30: // read its text and photo
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < FIELDS.length; i++) {
				text.append(String.format("%-" + WIDTHS[i] + "." + WIDTHS[i] + "s", card.getProperty(FIELDS[i], "")));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {1, 0, 4, 0});
			out.write(String.format("%-128s", text).getBytes("UTF-16LE"));
			out.write(Files.readAllBytes(new File(new File(path).getParentFile(), card.getProperty("photo")).toPath()));
			return out.toByteArray();
		case 0x40: // UID of a card of type A (00), B (01) or any (FF)
			opened = -1;
			return param == 0xFF || "AB".charAt(param) == card.getProperty("type").charAt(0) ? bytes(uid) : null;
		case 0x41: // open a sector with its key
			opened = Arrays.equals(data, Arrays.copyOf(block(uid, param * 4 + 3), 6)) ? param : -1;
			return opened < 0 ? null : new byte[0];
		case 0x42: // read a block of the open sector
			return param / 4 == opened ? block(uid, param).clone() : null;
		case 0x43: // write a block of the open sector
			if (param / 4 != opened || data.length != 16) {
				return null;
			}
			System.arraycopy(data, 0, block(uid, param), 0, 16);
			return data;
		}
		return null;
	}

	private static byte[] block(String uid, int n) {
		return BLOCKS.computeIfAbsent(uid + ":" + n, k -> n % 4 == 3 ? bytes("FFFFFFFFFFFFFF078069FFFFFFFFFFFF") : new byte[16]);
	}

	private static byte[] bytes(String hex) {
		byte[] b = new BigInteger("1" + hex, 16).toByteArray();
		return Arrays.copyOfRange(b, 1, b.length);
	}
}

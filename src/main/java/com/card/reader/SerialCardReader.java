/*
 * Speaks a framed command protocol to an ID and IC card reader over any two byte streams. Every
 * public method goes through send, which writes one frame, reads exactly one answer and returns
 * its data or null, so callers turn null into false or a null string. readCard chains three
 * commands and then decodes the photo. The IC methods expect readIcId first, then verifyPassword
 * on a sector, and only then block reads and writes in that sector.
 */
package com.card.reader;

import com.renrazo.android.IDCReader.IDCReaderSDK;
import com.velbevo.android.IDCard;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * The reader's protocol over a port's streams. A frame: AA AA AA 96 69, length (2 bytes, what
 * follows), command, parameter, data, XOR from length to data. Answers carry three status bytes
 * in place of command and parameter; 00 00 90 is success.
 */
public class SerialCardReader {

	/**
	 * Indexed by the card's two-digit nation code minus one. "01" gives the first entry and "56"
	 * the last; any other code throws, and readCard then returns null.
	 */
	private static final String[] NATIONS = ("汉,蒙古,回,藏,维吾尔,苗,彝,壮,布依,朝鲜,满,侗,瑶,白,土家,哈尼,哈萨克,傣,黎,傈僳,佤,畲,高山,拉祜,水,东乡,纳西,景颇,"
			+ "柯尔克孜,土,达斡尔,仫佬,羌,布朗,撒拉,毛南,仡佬,锡伯,阿昌,普米,塔吉克,怒,乌孜别克,俄罗斯,鄂温克,德昂,保安,裕固,京,塔塔尔,独龙,鄂伦春,赫哲,门巴,珞巴,基诺").split(",");
	/** A 102x126 24-bit BMP: 54 header bytes and 126 rows of 306 bytes padded to 308. */
	private static final int BMP_SIZE = 54 + 308 * 126;
	private static final byte[] NONE = {};
	/**
	 * Static, so one successful decoder init serves every instance. After a failure it stays
	 * false, and the next readCard tries again.
	 */
	private static boolean decoderReady;

	private final DataInputStream in;
	private final OutputStream out;
	private int cardType;

	public SerialCardReader(InputStream in, OutputStream out) {
		this.in = new DataInputStream(in);
		this.out = out;
	}

	/** The answer's data, or null for no data to send, no answer or an error status. */
	private byte[] send(int command, int param, byte[] data) {
		// Null data comes from bytes() rejecting malformed hex, so the command is refused without
		// writing anything to the port.
		if (data == null) {
			return null;
		}
		// The length counts command, parameter, data and checksum, hence the + 3. Empty data gives
		// length 00 03 and a 10-byte frame; copyOf pads the head with zeros to make room.
		byte[] frame = Arrays.copyOf(new byte[] {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, (byte) ((data.length + 3) >> 8),
				(byte) (data.length + 3), (byte) command, (byte) param}, data.length + 10);
		System.arraycopy(data, 0, frame, 9, data.length);
		frame[frame.length - 1] = xor(frame);
		try {
			out.write(frame);
			out.flush();
			// The first 7 bytes end with the length, which says how many bytes remain. An answer
			// with no data is 11 bytes: three status bytes and a checksum.
			byte[] answer = new byte[7];
			in.readFully(answer);
			answer = Arrays.copyOf(answer, 7 + ((answer[5] & 0xFF) << 8 | answer[6] & 0xFF));
			in.readFully(answer, 7, answer.length - 7);
			// Of the three status bytes, only the third is compared with 0x90.
			if (answer.length < 11 || xor(answer) != answer[answer.length - 1] || answer[9] != (byte) 0x90) {
				return null;
			}
			return Arrays.copyOfRange(answer, 10, answer.length - 1);
		} catch (IOException e) {
			return null;
		}
	}

	private static byte xor(byte[] frame) {
		byte sum = 0;
		for (int i = 5; i < frame.length - 1; i++) {
			sum ^= frame[i];
		}
		return sum;
	}

	public boolean isReaderReady() {
		return send(0x12, 0xFF, NONE) != null;
	}

	/**
	 * Finds, selects and reads the ID card: 256 bytes of UCS-2 text in fixed widths, then 1024
	 * bytes of WLT photo, decoded to a BMP file in the temp directory. Null when any step fails.
	 */
	public IDCard readCard() {
		byte[] d = send(0x20, 0x01, NONE) == null || send(0x20, 0x02, NONE) == null ? null : send(0x30, 0x01, NONE);
		// At least 1284 bytes: 4 leading bytes, text at 4 to 259 and photo at 260 to 1283.
		if (d == null || d.length < 4 + 256 + 1024) {
			return null;
		}
		if (!decoderReady) {
			decoderReady = IDCReaderSDK.initReader() == 0;
		}
		byte[] bmp = new byte[BMP_SIZE];
		if (!decoderReady || IDCReaderSDK.getBmp(Arrays.copyOfRange(d, 260, 1284), bmp) != 0) {
			return null;
		}
		// The file name is fixed, so each read overwrites the photo that an earlier IDCard's path
		// points to.
		File photo = new File(System.getProperty("java.io.tmpdir"), "photo.bmp");
		try (FileOutputStream file = new FileOutputStream(photo)) {
			file.write(bmp);
			// 256 bytes make 128 characters at fixed offsets: name 0-14, sex 15, nation 16-17,
			// birth 18-25, address 26-60, number 61-78, office 79-93, validity 94-109.
			String t = new String(d, 4, 256, "UTF-16LE");
			String sex = t.substring(15, 16);
			return new IDCard(t.substring(0, 15).trim(), sex.equals("1") ? "男" : sex.equals("2") ? "女" : sex,
					NATIONS[Integer.parseInt(t.substring(16, 18)) - 1] + "族", t.substring(18, 26).trim(),
					t.substring(26, 61).trim(), t.substring(61, 79).trim(), t.substring(79, 94).trim(),
					t.substring(94, 102).trim(), t.substring(102, 110).trim(), photo.getPath());
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	public String readCardUid() {
		return hex(send(0x40, 0xFF, NONE));
	}

	/** 0: type A, 1: type B. */
	public void setCardType(int cardType) {
		this.cardType = cardType;
	}

	public String readIcId() {
		return hex(send(0x40, cardType, NONE));
	}

	/** Opens the sector with its key, 12 hex digits. */
	public boolean verifyPassword(int sector, String password) {
		return send(0x41, sector, bytes(password, 6)) != null;
	}

	public String readBlock(int block) {
		return hex(send(0x42, block, NONE));
	}

	public boolean writeBlock(int block, String data) {
		return send(0x43, block, bytes(data, 16)) != null;
	}

	/** Writes the key, 12 hex digits, into the trailer block, keeping the rest. */
	public boolean writePassword(int block, String password) {
		// Keeps the digits from 12 on. "A0A1A2A3A4A5" over "FFFFFFFFFFFFFF078069FFFFFFFFFFFF"
		// writes "A0A1A2A3A4A5FF078069FFFFFFFFFFFF"; a key of any other length makes writeBlock
		// refuse the block.
		String trailer = readBlock(block);
		return trailer != null && writeBlock(block, password + trailer.substring(12));
	}

	public void close() {
		try {
			in.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String hex(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		StringBuilder s = new StringBuilder();
		for (byte b : bytes) {
			s.append(String.format("%02X", b));
		}
		return s.toString();
	}

	/** n bytes from 2n hex digits, or null for anything else. */
	private static byte[] bytes(String hex, int n) {
		// The leading "1" keeps leading zeros through BigInteger, and its 0x01 byte is then
		// dropped. For example, "00FF" with n 2 gives 01 00 FF, then 00 FF.
		return hex.matches("[0-9A-Fa-f]{" + 2 * n + "}") ? Arrays.copyOfRange(new BigInteger("1" + hex, 16).toByteArray(), 1, n + 1) : null;
	}
}

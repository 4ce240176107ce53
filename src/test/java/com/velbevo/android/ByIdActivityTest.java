/*
 * Drives ByIdActivity under Robolectric against the stub serial port and card reader. System
 * properties reader.port and reader.card choose which serial path opens and which card file lies
 * on the reader, and clear resets both after each test. Each test starts the activity from the
 * launcher intent, clicks views by id and idles the main looper before asserting on text, toasts
 * or the port. IC tests place a fresh card, since written blocks persist.
 */
package com.velbevo.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.CheckBoxPreference;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import android_serialport_api.sample.R;
import android_serialport_api.sample.SerialPortPreferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ByIdActivityTest {

	/**
	 * An ID card file that the stub reader serves; readsIdCardAndUid expects the fields it holds.
	 */
	static final String SAMPLE = new File("stubs/card/sample.properties").getAbsolutePath();
	static final String KEY = "FFFFFFFFFFFF";
	ActivityController<ByIdActivity> controller;
	ByIdActivity activity;

	@After
	public void clear() {
		System.clearProperty("reader.card");
		System.clearProperty("reader.port");
	}

	void start() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(ByIdActivity.class.getName(), launch.getComponent().getClassName());
		controller = Robolectric.buildActivity(ByIdActivity.class, launch).setup();
		activity = controller.get();
	}

	/** A new IC card, with a UID of its own, on the reader. */
	static void placeIcCard(String type) throws Exception {
		File card = File.createTempFile("card", ".properties");
		card.deleteOnExit();
		// A UID taken from nanoTime keeps each test's card new, since the stub keeps written
		// blocks per UID for the whole JVM.
		Files.write(card.toPath(), String.format("type=%s%nuid=%016X%n", type, System.nanoTime()).getBytes());
		System.setProperty("reader.card", card.getPath());
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		// Runs the work the click posted to the main thread before the test asserts.
		shadowOf(getMainLooper()).idle();
	}

	void type(int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void pickSector(int sector) {
		((Spinner) activity.findViewById(R.id.spDwon)).setSelection(sector);
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void startsWithPortOpen() {
		start();
		// reader.port is unset, so the default serial path opens.
		assertTrue(activity.port.isPort());
		assertTrue(activity.findViewById(android.R.id.content).getKeepScreenOn());
	}

	@Test
	public void settingsCheckboxIsReadOnResume() {
		start();
		click(R.id.btconn);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SerialPortPreferences.class.getName(), next.getComponent().getClassName());
		SerialPortPreferences settings = Robolectric.buildActivity(SerialPortPreferences.class, next).setup().get();
		assertFalse(activity.checkboxEnabled);
		((CheckBoxPreference) settings.findPreference("checkbox")).setChecked(true);
		// Pausing and resuming makes the activity read the checkbox preference again.
		controller.pause().resume();
		assertTrue(activity.checkboxEnabled);
	}

	@Test
	public void icButtonsWithoutReaderSayNotConnected() {
		// Not the stub port's path, so opening the serial port fails.
		System.setProperty("reader.port", "/dev/ttyUSB9");
		start();
		click(R.id.icread);
		click(R.id.icwrite);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("设备未连接", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readsIdCardAndUid() {
		System.setProperty("reader.card", SAMPLE);
		start();
		click(R.id.btread);
		String shown = "姓名：张三\n性别：男\n民族：汉族\n出生日期：19900101\n住址：北京市东城区示例路1号\n身份证件：110101199001011234\n"
				+ "签发机关：北京市公安局东城分局\n有效日期：20200101-20400101";
		assertEquals(shown, text(R.id.textView1));
		Drawable photo = ((ImageView) activity.findViewById(R.id.imageView1)).getDrawable();
		assertEquals(102, photo.getIntrinsicWidth());
		assertEquals(126, photo.getIntrinsicHeight());

		assertEquals("5A3C9E01", activity.port.readCardUid());

		System.clearProperty("reader.card");
		// With no card on the reader, a failed read leaves the last card's text on screen.
		click(R.id.btread);
		assertEquals(shown, text(R.id.textView1));
		System.setProperty("reader.card", SAMPLE);
		controller.destroy();
		// After destroy the port's streams are closed, so commands fail and give null.
		assertNull(activity.port.readCardUid());
	}

	@Test
	public void icReadRefusesWrongKeyAndType() throws Exception {
		placeIcCard("A");
		start();
		// Not a new card's sector key, so opening the sector is refused.
		type(R.id.etBlock4, "A0A1A2A3A4A5");
		click(R.id.icread);
		assertEquals("扇区密码不正确", ShadowToast.getTextOfLatestToast());

		// Asking for type B finds no card, since the placed card is type A.
		click(R.id.typeb);
		click(R.id.icread);
		assertEquals("读取失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void writesAndReadsIcSector() throws Exception {
		placeIcCard("A");
		start();
		pickSector(2);
		// Blocks 8 to 10, the data blocks of sector 2, written with a new card's key.
		String[] blocks = {"00112233445566778899AABBCCDDEEFF", "0102030405060708090A0B0C0D0E0F10", "FFEEDDCCBBAA99887766554433221100"};
		type(R.id.etBlock, blocks[0]);
		type(R.id.etBlock2, blocks[1]);
		type(R.id.etBlock3, blocks[2]);
		type(R.id.etBlock4, KEY);
		click(R.id.icwrite);
		assertEquals("写卡成功", ShadowToast.getTextOfLatestToast());

		// The sector opens with a new key from then on, and a read brings the blocks back.
		assertTrue(activity.port.icWritePassword(11, "A0A1A2A3A4A5"));
		start();
		pickSector(2);
		type(R.id.etBlock4, "A0A1A2A3A4A5");
		click(R.id.icread);
		assertEquals(blocks[0], text(R.id.etBlock));
		assertEquals(blocks[1], text(R.id.etBlock2));
		assertEquals(blocks[2], text(R.id.etBlock3));
		// The trailer shows the new key, then the kept access bytes and the second key.
		assertEquals("A0A1A2A3A4A5FF078069" + KEY, text(R.id.etBlock4));

		// "xyz" is not hex, so the write is refused.
		type(R.id.etBlock, "xyz");
		type(R.id.etBlock4, "A0A1A2A3A4A5");
		click(R.id.icwrite);
		assertEquals("写卡失败,请检查写卡数据", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readsIdCardOverUsb() {
		System.setProperty("reader.card", SAMPLE);
		Context context = RuntimeEnvironment.getApplication();
		assertFalse(new ReadPort(context).isPort());
		UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
		ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
		// The device is listed but has no permission, so it is not opened.
		shadowOf(usb).addOrUpdateUsbDevice(device, false);
		assertFalse(new ReadPort(context).isPort());

		shadowOf(usb).addOrUpdateUsbDevice(device, true);
		ReadPort port = new ReadPort(context);
		assertTrue(port.isPort());
		// The first port still holds the device, so a second port cannot claim it.
		assertFalse(new ReadPort(context).isPort());
		assertEquals("110101199001011234", port.readCard().getIdNum());
		port.closeUsbDevice();
		assertFalse(port.isUsbDevice());
	}
}

/*
 * A single static, mutable string setting, shared by the whole process.
 */
package com.app.common;

public class ReaderConfig {

	/** User name handed to wltInit by IDCReaderSDK.initReader(). */
	public static String wltInitParam = "velbevo";
}

package com.renrazo.android.IDCReader;

import com.app.common.ReaderConfig;

public class IDCReaderSDK {

	static {
		// Runs once at class load; if the library is missing, the class fails to load and no
		// native method works.
		System.loadLibrary("wltdecode");
	}
	/**
	 * 初始化读卡模块
	 * 
	 * @return wltInit 的返回值
	 */
	public static int initReader() {
		return wltInit(ReaderConfig.wltInitParam);
	}
	/**
	 * 解码
	 * 
	 * @param wlt
	 *            原始数据
	 * @param bmp
	 *            解码后数据
	 * @return wltGetBMP 的返回值
	 */
	public static int getBmp(byte[] wlt, byte[] bmp) {
		// The caller must allocate bmp; the native call fills it in place.
		return wltGetBMP(wlt, bmp);
	}



	/**
	 * 初始化读卡模块（本地方法）
	 */
	public native static int wltInit(String userName);

	/**
	 * 解码（本地方法）
	 * 
	 * @param wlt
	 *            原始数据
	 * @param bmp
	 *            解码后数据
	 */
	public native static int wltGetBMP(byte[] wlt, byte[] bmp);

}

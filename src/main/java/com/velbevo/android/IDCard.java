/*
 * Keeps the values given to the constructor as one array, without copying it, and returns each
 * value by its position. Nothing checks how many were passed, so a getter past the last value
 * throws ArrayIndexOutOfBoundsException.
 */
package com.velbevo.android;

/**
 * One ID card as read: name, sex, nation, birth date, address, number, issuing office, valid from,
 * valid to, and the path of the decoded photo, in that order.
 */
public class IDCard {

	private final String[] fields;

	public IDCard(String... fields) {
		this.fields = fields;
	}

	public String getIdName() { return fields[0]; }

	public String getIdSex() { return fields[1]; }

	public String getIdNation() { return fields[2]; }

	public String getIdDate() { return fields[3]; }

	public String getIdAddress() { return fields[4]; }

	public String getIdNum() { return fields[5]; }

	public String getOffice() { return fields[6]; }

	public String getCreateTime() { return fields[7]; }

	public String getValidDate() { return fields[8]; }

	public String getIdPhoto() { return fields[9]; }
}

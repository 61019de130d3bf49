package com.garrobex.scanners;

/**
 * Value lists shared by the scanner drivers and the device settings screens. The strings are
 * stored as preference values, so they must stay in step with the settings' entry values.
 */
public class Constants {
	// [0] posts nothing, [7] posts the PACS value of a credential
	public static final String[] DATA_POSTING_FORMAT_LIST = {"OFF", "HEX", "HEX Reverse", "Decimal", "Decimal Reverse", "ASCII", "Journal 2013", "PACS"};
	// [0] posts nothing, [4] posts the user data as an NDEF message
	public static final String[] USER_DATA_POSTING_FORMAT_LIST = {"OFF", "HEX", "ASCII", "Decimal", "NDEF"};
	// distance units of the laser meter: [0] metres, [1] feet, [2] inches
	public static final String[] UNIT_TYPES = {"Meters", "Feet", "Inches"};
	public static final String[] TAG_TYPES = {"Auto", "ISO15693", "ISO14443A"};
	public static final String[] DX1_TAG_TYPE = {"Auto", "EM4102", "NDX", "User data"};
	public static final String[] DX1_TAG_TYPE_ALLOW = {"NDX", "User data"};
	public static final CharSequence[] DATA_DELIMITER_NEWPOST = {",", ";", "TAB", "SPACE", "NEWPOST"};
}

/*
 * Converts a textual hex command into a byte array, logging and returning null when a digit pair
 * is missing or not valid hex.
 */
package com.garrobex.iscanbrowser.utils;

import com.garrobex.iscanbrowser.MobileList;

public class DataUtils {
	
	// Converts a hex string such as "0x01 0x02" or "0102" into raw bytes
	public static byte[] commandAsHex(String strHex){
		String hexString = strHex.replace("0x", "");
		hexString = hexString.replace(" ", "");
		// Two hex digits per byte, e.g. "0x01 0xFF" becomes "01FF" of four characters, so two
		// bytes 1 and -1 (byteValue wraps 255).
		byte[] binCommand = new byte[hexString.length()/2];
		try {
		for (int i = 0; i < hexString.length(); i+=2)
			binCommand[i/2] = Integer.decode("0x" + hexString.substring(i, i + 2)).byteValue();
		}catch ( NumberFormatException | StringIndexOutOfBoundsException exc) {
			MobileList.gLogger.putt ( "commandAsHex - exception: %s\n", exc.toString());
			return null;
		}
		return binCommand;
	}
}

/*
 * Maps a device name, and for plain Scanfob names the link type, to a family type number, using
 * case-insensitive name tests; the order of the tests in detectScannerType decides which family
 * wins when a name fits more than one. The instance part holds the state every driver shares:
 * name, address, the callbacks that carry its messages and writes, the mode, the genuine flag and
 * the posting flag. The drivers log through the shared gLogger and send through m_callBacks.
 */
package com.garrobex.scanners;

import com.garrobex.loggerlib.Logger;
import com.garrobex.loggerlib.LoggerSinglton;

import java.util.Locale;

/**
 * Root of the scanner objects. Its static part tells scanner families apart by the device name
 * (and the link type); its per-device part is what the device handler reads and sets on the
 * object the service gives for an address: the mode, the genuine flag and whether data is posted.
 */
public class ScannerHandler {

	/**
	 * One logger instance from LoggerSinglton; the drivers log through ScannerHandler.gLogger.
	 */
	public static Logger gLogger = LoggerSinglton.getInstance();

	// 0 barcode/data mode, 3 configuration (the device handler drops data in this mode)
	int m_iMode = 0;
	/**
	 * Only set through setGenuine, which logs the change with the address.
	 */
	boolean isCurGenuine = false;
	/**
	 * Starts true; only setPostingData changes it and getPostingData reads it back.
	 */
	boolean m_isPostData = true;

	String m_strDeviceName;
	String m_strDeviceAddress;
	ScannerCallbacks m_callBacks;

	/**
	 * The name and address stay fixed for the object's life; the callbacks may be null, and the
	 * Scanner send helpers check for that before each call.
	 */
	ScannerHandler(String dev_name, String dev_addr, ScannerCallbacks call_backs, int cb_obj) {
		m_strDeviceName = dev_name;
		m_strDeviceAddress = dev_addr;
		m_callBacks = call_backs;
	}

	public String getDeviceName() {
		return m_strDeviceName;
	}

	public int getMode() {
		return m_iMode;
	}

	public void setGenuine(boolean bGenuine) {
		gLogger.putt("ScannerHandler.setGenuine[%s]: %B\n", m_strDeviceAddress, bGenuine);
		isCurGenuine = bGenuine;
	}

	public void setPostingData(boolean bPost) {
		m_isPostData = bPost;
	}

	public boolean getPostingData() {
		return m_isPostData;
	}

	/**
	 * A null name is false; both sides are upper-cased in Locale.US, so "qid" matches "QID" and
	 * the result does not change with the phone's language.
	 */
	private static boolean has(String name, String part) {
		return name != null && name.toUpperCase(Locale.US).contains(part.toUpperCase(Locale.US));
	}

	private static boolean starts(String name, String prefix) {
		return name != null && name.toUpperCase(Locale.US).startsWith(prefix.toUpperCase(Locale.US));
	}

	// display names start "Scanfob"; the BLE models advertise "OPN...", "SNF...", "SUH...", "QID..."
	public static boolean isDeviceScanfob(String name) { return starts(name, "Scanfob") || starts(name, "OPN") || starts(name, "SNF") || starts(name, "SUH") || starts(name, "QID"); }
	/**
	 * Needs a Scanfob-style prefix as well, so "Acme 2Di" is false.
	 */
	public static boolean isDeviceScanfob2Di(String name) { return isDeviceScanfob(name) && (has(name, "3002i") || has(name, "2Di")); }
	public static boolean isDeviceScanfob4000i(String name) { return isDeviceScanfob(name) && has(name, "4000i"); }
	public static boolean isDeviceScanfob2002i(String name) { return isDeviceScanfob(name) && has(name, "2002i"); }
	public static boolean isDeviceScanfobQID(String name) { return isDeviceScanfob(name) && has(name, "qid"); }
	public static boolean isDeviceScanfobUHF(String name) { return isDeviceScanfob(name) && (has(name, "UHF") || has(name, "Ultra") || starts(name, "SUH")); }
	/**
	 * A name that also passes the UHF test is never HF, so "Scanfob UHF-NFC" is UHF only.
	 */
	public static boolean isDeviceScanfobHF(String name) { return isDeviceScanfob(name) && !isDeviceScanfobUHF(name) && (has(name, "HF") || has(name, "NFC") || starts(name, "SNF")); }
	public static boolean isDeviceSUH(String name) { return starts(name, "SUH") || (isDeviceScanfob(name) && has(name, "Ultra-BB2")); }
	public static boolean isDeviceSNF(String name) { return starts(name, "SNF") || (isDeviceScanfob(name) && has(name, "NFC-BB2")); }
	public static boolean isDeviceDISTO(String name) { return has(name, "DISTO"); }
	public static boolean isDevicePosiTector(String name) { return starts(name, "PosiTector"); }
	public static boolean isDeviceU1862(String name) { return has(name, "1862"); }
	public static boolean isDeviceUhf1128(String name) { return has(name, "1128"); }
	public static boolean isDeviceUhf1153(String name) { return has(name, "1153"); }
	public static boolean isDeviceFS900(String name) { return has(name, "FS900"); }
	public static boolean isDeviceIdBlue(String name) { return starts(name, "IDBLUE"); }
	public static boolean isDeviceNF2(String name) { return has(name, "NF2"); }
	public static boolean isDeviceNF4(String name) { return has(name, "NF4"); }
	public static boolean isDeviceDB9(String name) { return has(name, "DB9"); }
	public static boolean isDeviceRS3(String name) { return has(name, "RS3"); }
	public static boolean isDeviceRS3_SPP(String name) { return has(name, "RS3") && has(name, "SPP"); }
	public static boolean isDeviceRS4(String name) { return has(name, "RS4"); }
	public static boolean isDeviceDX1(String name) { return has(name, "DX1"); }
	public static boolean isDeviceEUA(String name) { return has(name, "EUA"); }
	public static boolean isDeviceEUB4(String name) { return has(name, "EUB"); }
	public static boolean isDeviceRestock(String name) { return starts(name, "Restock"); }
	/**
	 * The prefix "RSA" does not catch "RS4..." names, as 'A' is needed in the third place.
	 */
	public static boolean isDeviceCfRu5103(String name) { return has(name, "RU5103") || has(name, "Ultra-RSA") || starts(name, "RSA"); }
	public static boolean isDeviceCfRu5106(String name) { return has(name, "RU5106"); }
	public static boolean isDeviceCfRu5109(String name) { return has(name, "RU5109"); }
	public static boolean isDeviceBlueSnap(String name) { return starts(name, "BlueSnap") || starts(name, "BSA") || starts(name, "BSR"); }
	public static boolean isDeviceBlueSnapRTS(String name) { return (starts(name, "BlueSnap") && has(name, "RTS")) || starts(name, "BSR"); }
	public static boolean isDeviceKDC200(String name) { return starts(name, "KDC"); }
	public static boolean isDeviceVWand(String name) { return starts(name, "vWand"); }
	public static boolean isDeviceEziWeighScale(String name) { return starts(name, "EziWeigh"); }
	public static boolean isDeviceITAG(String name) { return starts(name, "iTAG"); }
	public static boolean isDeviceIP30(String name) { return starts(name, "IP30"); }

	/**
	 * Scanner type number of a device name; 0 when the family is unknown.
	 */
	public static int detectScannerType(String name, boolean isBle) {
		// Order matters: families matched by a part of the name are tested before the Scanfob
		// prefix branch, so "Scanfob NF4" gives 37, not a Scanfob type.
		if (name == null || name.length() == 0) return 0;
		if (isDevicePosiTector(name)) return 40;
		if (isDeviceDISTO(name)) return 29;
		if (isDeviceNF4(name)) return 37;
		if (isDeviceEUA(name)) return 24;
		if (isDeviceEUB4(name)) return 38;
		// Tested before the RU510x checks; "RS4 RU5103" gives 23.
		if (isDeviceRS4(name)) return 23;
		if (isDeviceNF2(name)) return 31;
		if (isDeviceDX1(name)) return 32;
		if (isDeviceCfRu5103(name)) return 103;
		if (isDeviceCfRu5106(name) || isDeviceCfRu5109(name)) return 105;
		if (isDeviceITAG(name)) return 35;
		if (isDeviceEziWeighScale(name)) return 39;
		// Inside the branch the first match wins: "Scanfob 2Di 4000i" gives 16, and "SUH-100"
		// passes no model test before the UHF one, which its prefix satisfies, giving 7.
		if (isDeviceScanfob(name)) {
			if (isDeviceScanfob2Di(name)) return 16;
			if (isDeviceScanfob4000i(name)) return 26;
			if (isDeviceScanfob2002i(name)) return 27;
			if (isDeviceScanfobQID(name)) return 20;
			if (has(name, "CS3070")) return 25;
			if (has(name, "PX-20")) return 41;
			if (isDeviceScanfobUHF(name)) return 7;
			if (isDeviceScanfobHF(name)) return 6;
			// Only here does isBle count: a generic Scanfob is 21 on BLE and 3 otherwise.
			return isBle ? 21 : 3;
		}
		if (isDeviceU1862(name)) return 22;
		if (isDeviceUhf1128(name)) return 17;
		if (isDeviceUhf1153(name)) return 18;
		if (isDeviceVWand(name)) return 19;
		if (isDeviceKDC200(name)) return 1;
		if (isDeviceIP30(name)) return 8;
		if (starts(name, "Northwind")) return 2;
		if (starts(name, "CHS")) return 15;
		if (has(name, "DWP101") || has(name, "DWP 101")) return 10;
		if (has(name, "DWP102") || has(name, "DWP 102")) return 11;
		if (has(name, "PS-IN101")) return 12;
		if (starts(name, "WiSnap")) return 100;
		// "BSR..." names are RTS by prefix alone, so they give 33 before the GPS and Remote tests.
		if (isDeviceBlueSnap(name)) {
			if (isDeviceBlueSnapRTS(name)) return 33;
			if (has(name, "GPS")) return 30;
			if (has(name, "Remote")) return 101;
			return 104;
		}
		return 0;
	}

	/**
	 * Text for the logs and lists; numbers with no case, such as 0, give "Unknown".
	 */
	public static String scannerTypeToString(int iType) {
		switch (iType) {
			case 1: return "KDC200/KDC300";
			case 2: return "Northwind";
			case 3: return "Scanfob\u00ae 2006-SPP";
			case 6: return "Scanfob\u00ae BB2 HF";
			case 7: return "Scanfob\u00ae BB2 UHF";
			case 8: return "IP30";
			case 10: return "Digiweigh DWP 101";
			case 11: return "Digiweigh DWP 102";
			case 12: return "Prime Scales PS-IN101";
			case 15: return "CHS7";
			case 16: return "Scanfob\u00ae 3002i (OPN-3002i)";
			case 17: return "idChamp 1128";
			case 18: return "idChamp 1153";
			case 19: return "vWand";
			case 20: return "Scanfob\u00ae qid";
			case 21: return "Scanfob\u00ae 2006-LE";
			case 22: return "idChamp-1862";
			case 23: return "idChamp RS4";
			case 24: return "idChamp EUA";
			case 25: return "Scanfob\u00ae CS3070";
			case 26: return "Scanfob\u00ae 4000i";
			case 27: return "Scanfob\u00ae 2002i";
			case 29: return "Leica DISTO";
			case 30: return "BlueSnap GPS";
			case 31: return "idChamp NF2";
			case 32: return "idChamp DX1";
			case 33: return "BlueSnap RTS";
			case 35: return "iTag";
			case 37: return "idChamp NF4";
			case 38: return "idChamp EUB";
			case 39: return "EziWeigh Scales";
			case 40: return "PosiTector";
			case 41: return "Scanfob\u00ae PX-20";
			case 100: return "WiSnap bridge";
			case 101: return "Remote BlueSnap bridge";
			case 103: return "idChamp RU5103";
			case 105: return "idChamp RU5106/RU5109";
			case 104: return "BlueSnap";
			default: return "Unknown";
		}
	}

	/**
	 * The name tests cover families that detectScannerType has no number for (RS3, FS900, idBlue)
	 * or matches under another rule, so a name counts as RFID if either the type or any name test
	 * says so.
	 */
	public static boolean isRfidScanner(String name, boolean isBle) {
		int iType = detectScannerType(name, isBle);
		return iType == 6 || iType == 7 || iType == 17 || iType == 18 || iType == 19 || iType == 20
				|| iType == 22 || iType == 24 || iType == 37
				|| isDeviceNF2(name) || isDeviceRS3(name) || isDeviceRS4(name) || isDeviceDX1(name)
				|| isDeviceFS900(name) || isDeviceIdBlue(name) || isDeviceEUB4(name)
				|| isDeviceCfRu5103(name) || isDeviceCfRu5106(name) || isDeviceCfRu5109(name);
	}
}

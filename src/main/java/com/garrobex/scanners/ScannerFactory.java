package com.garrobex.scanners;

import android.content.Context;

import java.util.Locale;

/**
 * Makes the scanner object of a device (the drivers' constructors are package-private). Kept apart
 * from ScannerHandler, whose name checks the whole SDM uses, so those do not depend on every driver.
 */
public class ScannerFactory {
	/**
	 * Creates the driver object for a device. Families without a driver of their own get the plain
	 * framed serial scanner.
	 */
	public static Scanner createScanner(Context context, String name, String address, boolean isBle, ScannerCallbacks call_backs, int id) {
		int iType = ScannerHandler.detectScannerType(name, isBle);
		ScannerHandler.gLogger.putt("ScannerFactory.createScanner[%s] %s type=%d (%s)\n", address, name, iType, ScannerHandler.scannerTypeToString(iType));
		if (name != null && name.toUpperCase(Locale.US).contains("RUNTASAURUS"))
			return new RuntasaurusScanner(name, address, call_backs, id);
		if (ScannerHandler.isDeviceFS900(name) || ScannerHandler.isDeviceIdBlue(name))
			return new TagReaderScanner(name, address, call_backs, id);
		switch (iType) {
			case 3:
			case 21:
			case 25:
			case 27:
			case 41:
				return new ScanfobScanner(name, address, call_backs, id);
			case 16:
				return new Scanfob2DiScanner(name, address, call_backs, id);
			case 26:
				return new Scanfob4000iScanner(name, address, call_backs, id);
			case 29:
				return new DISTOLeicaScanner(name, address, call_backs, id);
			case 40:
				return new PosiTectorScanner(name, address, call_backs, id);
			case 24:
				return new EUAScanner(name, address, call_backs, id);
			case 37:
				return new NF4Scanner(name, address, call_backs, id, context);
			case 20:
				return new ScanfobQIDScanner(name, address, call_backs, id);
			case 6:
			case 7:
			case 17:
			case 22:
			case 23:
			case 31:
			case 32:
				return new TagReaderScanner(name, address, call_backs, id);
			case 33:
			case 35:
			case 104:
				return new BlueSnapScanner(name, address, call_backs, id);
			default:
				return new Scanner(name, address, call_backs, id);
		}
	}

}

package com.garrobex.scanners;

import android.content.Context;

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
			default:
				return new Scanner(name, address, call_backs, id);
		}
	}

}

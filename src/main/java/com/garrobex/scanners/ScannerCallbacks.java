package com.garrobex.scanners;

import android.os.Message;

/**
 * Link between a scanner object and the service that owns its connection: the scanner's messages
 * (data, state, toasts, results) go to the device handler, its commands go to the device.
 */
public interface ScannerCallbacks {
	// a message for the device handler; its data Bundle carries the device "address"
	void onScannerMessage(Message msg);

	// an object for the device handler (NDEF message 177, GPS position 168)
	void onScannerObject(String address, int what, Object obj);

	// bytes for the device; cmdNr is the command they belong to (BLE links pick the characteristic by it)
	void onScannerWrite(String address, byte[] data, int cmdNr);
}

package com.garrobex.siousblib;

import android.hardware.usb.UsbDevice;

/**
 * Told by SioUSB about USB devices found (attached or already present) and lost (detached or
 * permission denied).
 */
public interface iSDMCallbackDiscoverUSB {

	void onFoundUSBDevice(UsbDevice device);

	void onLostUSBDevice(UsbDevice device);
}

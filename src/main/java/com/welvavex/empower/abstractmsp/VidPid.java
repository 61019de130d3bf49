package com.welvavex.empower.abstractmsp;

import android.hardware.usb.UsbDevice;

/**
 * Text form of a USB device's vendor and product id, for log messages.
 */
public class VidPid {
    public static String stringifyVidPid(UsbDevice device) {
        if (device == null)
            return "[null]";
        return String.format("[VID:0x%04X PID:0x%04X]", device.getVendorId(), device.getProductId());
    }
}

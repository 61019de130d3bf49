/*
 * Formats USB identifiers as text: hexadecimal numbers, a PID/VID address string, and the device
 * name.
 */
package com.garrobex.siousblib;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;

@TargetApi(12)
public class SioUSBUtils {
	  
	  public static String getHexStringRepresentation(int value){
		  // Gives an uppercase hex value after "0x", e.g. 255 gives "0xFF" and 1027 gives "0x403".
		  return "0x" + Integer.toString(value, 16).toUpperCase();
	  }
	  
	  public static String getUSBDeviceAddress(UsbDevice foundedDevice){
		  return "PID:"+ getHexStringRepresentation(foundedDevice.getProductId()) + "\nVID:" + getHexStringRepresentation(foundedDevice.getVendorId());
	  }
	  
	  public static String getUSBDeviceName(UsbDevice foundedDevice){
		  return foundedDevice.getDeviceName();
	  }

}

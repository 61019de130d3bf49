package com.garrobex.siousblib;

/**
 * USB discovery side of the device manager: lists the attached devices to the callbacks set here.
 */
public interface iSDMHandlerDiscoverUSB {

	void postListOfAttachedUSBDevices();

	void setCallbacksDiscoverUSB(iSDMCallbackDiscoverUSB callbacks);
}

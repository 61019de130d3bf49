package com.garrobex.serialdevicemanager.bluetoothspp;

import android.os.Message;

/**
 * What the Bluetooth service reports to the device handler: messages whose data Bundle carries
 * the device "address", and objects (NDEF message, GPS position) for an address.
 */
public interface BtServiceCmdHandlerInterface {
	void BtCmdProcData(Message msg);

	void BtCmdProcDataObj(String address, int mes_cmd, Object msg_obj);
}

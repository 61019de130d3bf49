package com.garrobex.serialdevicemanager.bluetoothspp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.ble.BleHandler;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReaderManager;
import com.garrobex.serialdevicemanager.devicemanager.BuiltInScannerSettings;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import java.util.ArrayList;
import java.util.Calendar;

public class DeviceHandler {

	boolean bSound_on_scan = false;
	Context context;
	DeviceListSingleton devListSingl;

	CallbacksSender callbacks;
	SioDeviceAccessorSpp deviceAccessorSpp;

	Boolean bBounded;
	BluetoothService mBTServiceBinder;
	boolean bInitFinished = false;

	SdmHandler sdmHandler;
	String HeartbeatTag;

	BleHandler bleHandler;


	public boolean isInit() {
		return bInitFinished;
	}


	public boolean isScannerSupportTrigger( String device_address )
	{
		boolean bSupportTrigger = false;
		SdmHandler.gLogger.putt("DeviceHandler.isScannerSupportTrigger %s\n", device_address);
		SioDevice dev = devListSingl.getDevice(device_address);
		if( dev != null )
		{
			SdmHandler.gLogger.putt("DeviceHandler.isScannerSupportTrigger name = %s , %s\n", dev.getDeviceName(), dev.getBleName());
			String strName = dev.getDeviceName();
			// The Scanfob check is done on the address, while every other check is done on the
			// device name.
			if ( ScannerHandler.isDeviceScanfob(device_address) ||
					ScannerHandler.isDeviceScanfob2Di(strName)  ||
					ScannerHandler.isDeviceDISTO(strName) ||
					ScannerHandler.isDeviceU1862(strName) ||
					ScannerHandler.isDeviceScanfobQID(strName) ||
					ScannerHandler.isDeviceFS900(strName) ||
					ScannerHandler.isDeviceIdBlue(strName) ||
					ScannerHandler.isDeviceScanfobUHF(strName) ||
					ScannerHandler.isDeviceScanfobHF(strName) ||
					ScannerHandler.isDeviceUhf1128(strName)
						)	//TODO: extend
			{
				bSupportTrigger = true;
			}
		}
		return bSupportTrigger;
	}


	/* Load SharedPreferences */
	public void loadPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// Defaults are an empty heartbeat tag and sound on scan off.
		HeartbeatTag = prefs.getString("heartbeat_tag", "");
		bSound_on_scan = prefs.getBoolean("pref_sound_on_scan",false);
		SdmHandler.gLogger.putt("DeviceHandler.loadPreferences: pref_sound_on_scan=%B HeartbeatTag=%s\n", bSound_on_scan, HeartbeatTag);
	}

	public void lockTag(String device_addr, String tag_lock_array) {

		SdmHandler.gLogger.putt("lDeviceHandler. ockTag device addess [%s], payload:%s\n", device_addr, tag_lock_array);
		Message msgObj = Message.obtain(null, 149);
		Bundle    data = new Bundle();
		data.putString("address",device_addr);
		data.putString("payload",tag_lock_array);
		msgObj.setData(data);
		// Messages to the service are delivered only when bound. If not, the request is dropped
		// and the caller is not told.
		if(bBounded) {
			mBTServiceBinder.IncomingProc(msgObj);
		}
	}

	public void readUserData(String device_addr,int offset,int len,String strTag) {

		SdmHandler.gLogger.putt("DeviceHandler. readUserData[%s]: iOffset=%d, iLength:%d  strTag:%s\n",device_addr,offset,len,strTag);
		Message msgObj = Message.obtain(null, 148);
		Bundle    data = new Bundle();
		data.putString("address",device_addr);
		data.putString("tag",strTag);
		data.putInt("offset",offset);
		data.putInt("length",len);
		msgObj.setData(data);
		if(bBounded) {
			mBTServiceBinder.IncomingProc(msgObj);
		}

	}

	public void onBatteryLevel(String device_addj, int batt_level) {
		SdmHandler.gLogger.putt("onBatteryLevel %s: %d\n", device_addj, batt_level);

		BuiltInReaderManager bm = sdmHandler.getBuildInReaderManager();
		// This counts built-in readers before looking up the device, but the count is only used
		// when the address is not a supported listed device.
		int builtInCount = 0;
		if(bm != null)
		{
			builtInCount = bm.CountBuildInReaderPresent();
		}
		SioDevice dev = devListSingl.getDevice(device_addj);
		// A listed device that supports battery level gets its stored level updated. Otherwise the
		// level goes to the built-in battery callback, and only when a built-in reader is present;
		// if not, it is dropped.
		if( dev != null && checkSupportBatteryLevel(dev) )
		{
			deviceAccessorSpp.setBattLevel(dev, batt_level);
			callbacks.sendUpdateDeviceList(device_addj);

			ScannerParams sp = dev.getScannerParams();
			if( sp.show_batt )
				callbacks.onBattLevel(device_addj, batt_level);
			if(dev != null) {
				if( deviceAccessorSpp.getNeedLowBatteryNotif(dev) ) {
					// Below 15 the warning fires once, then the flag is cleared so later low
					// readings do not repeat it until the flag is set again.
					if( batt_level < 15 ) {
						sdmHandler.showAutoDismissNotification(
								"Low battery",
								String.format("Device %s  Battery %d\n", dev.getDeviceName(), batt_level),
								true, devListSingl.getCommonParams().strSoundOnOutOfRange, false, "SDM_Channel_low_battery");
						deviceAccessorSpp.setNeedLowBatteryNotif(dev, false);
					}
				}
			}
		}
		else {
			if(builtInCount > 0) {
				SdmHandler.gLogger.putt("onBatteryLevel builtInCount: %d\n",builtInCount);
				callbacks.sendUpdateBuiltInBattery(device_addj, batt_level);
			}
		}

	}

	public int sendITagCmd(String strDevAddr, int command, int hDevice) {
		int ret = 0;
		SdmHandler.gLogger.putt("DeviceHandler. sendITagCmd[%s] cmd:%d param:%d\n",strDevAddr,command,hDevice);
		SioDevice dev = devListSingl.getDevice(strDevAddr);
		if(dev != null) {
			ScannerParams scannerParams = dev.getScannerParams();
			// Each command's parameter is saved into a reused ScannerParams field. Command 2 uses
			// auto_off_time, 5 uses stream_monitor_time and 3 uses rfid_reader_power. The saved
			// value is written only when it differs from the stored one.
			if(command == 2) {
				// alarm switch
				int old = scannerParams.auto_off_time;
				if(old != hDevice) {
					SdmHandler.gLogger.putt("DeviceHandler. sendITagCmd[%s] Updated ALARM_SWITCH param:%d -> %d\n",strDevAddr,old,hDevice);
					scannerParams.auto_off_time = hDevice;
					devListSingl.UpdateScannerParameters(strDevAddr,scannerParams);
				}
			}
			else if(command == 5) {
				// button action, stored locally only
				int old = scannerParams.stream_monitor_time;
				if(old != hDevice) {
					SdmHandler.gLogger.putt("DeviceHandler. sendITagCmd[%s] Updated BUTTON_ACTION param:%d -> %d\n",strDevAddr,old,hDevice);
					scannerParams.stream_monitor_time = hDevice;
					devListSingl.UpdateScannerParameters(strDevAddr,scannerParams);
				}
				// Button action is kept only in the device list, so it returns 0 before any
				// message is built, even when the service is not bound.
				return ret;
			}
			else if(command == 3) {
				// warning distance
				int old = scannerParams.rfid_reader_power;
				if(old != hDevice) {
					SdmHandler.gLogger.putt("DeviceHandler. sendITagCmd[%s] Updated WARNING_DISTANCE param:%d -> %d\n",strDevAddr,old,hDevice);
					scannerParams.rfid_reader_power = hDevice;
					devListSingl.UpdateScannerParameters(strDevAddr,scannerParams);
				}

			}
			//Send command
			Message msgObj = Message.obtain(null, 183);
			Bundle data = new Bundle();
			data.putString("address", strDevAddr);
			data.putInt("cmd", command);
			data.putInt("param", hDevice);
			msgObj.setData(data);
			if(bBounded) {
				mBTServiceBinder.IncomingProc(msgObj);
			}
			else {
				ret = 1;
			}
		}
		// 0 means the command was sent or only stored locally, and also that the address was
		// unknown. 1 means the service is not bound.
		return ret;
	}



	public void sendBleData(String device_addr, String param, byte[] value, int scanner_type) {
		Message msgObj = Message.obtain(null, 212);
		msgObj.arg1 = scanner_type;
		Bundle    data = new Bundle();
		data.putString("address",device_addr);
		data.putByteArray("data",value);
		data.putString("characteristic",param);
		msgObj.setData(data);
		if(bBounded) {
			mBTServiceBinder.IncomingProc(msgObj);
		}
	}

	public int sendCommandBuiltIn(int cmd, byte[] cmd_arr) {
		BuiltInReaderManager bm = sdmHandler.getBuildInReaderManager();
		if(bm != null) {
			ArrayList<BuiltInScannerSettings> settings_list = sdmHandler.getBuiltInScannersSettingsList();
			int builtInCount = bm.CountBuildInReaderPresent();
			SdmHandler.gLogger.putt("DeviceHandler.sendCommandBuiltIn[%d]. cnd_builtin=%d\n",cmd,builtInCount);
			if(builtInCount > 0) {
				// Only the first built-in settings entry is checked. Only type 18 writes tag data
				// and returns 0; anything else returns 1.
				BuiltInScannerSettings bis = settings_list.get(0);
				int iBuiltInType = bis.builtin_type;
				SdmHandler.gLogger.putt("DeviceHandler.sendCommandBuiltIn.iBuiltInType=%d\n",iBuiltInType);
				if(iBuiltInType == 18) {
					// call command function to writing data
					bm.writeTagData(0, null, cmd_arr);
					return 0;
				}
			}
			return 1;

		}
		return 1;
	}

	public int sendConstReadMode(String strDevAddr, boolean bConstRead ) {
		int ret = 0;
		SioDevice dev = devListSingl.getDevice(strDevAddr);
		if( dev != null ) {
			// The command is applied only in device state 3. Any other state returns 4 and an
			// unknown address returns 21, the same codes as sendSetTime.
			if (dev.getDeviceState() == 3 ) {
				ScannerParams scannerParams = dev.getScannerParams();
				SdmHandler.gLogger.putt("DeviceHandler.ProcessKeyEvent[%s]: %s. New CostRead=%B\n",strDevAddr,dev.getDeviceName(), bConstRead);
				scannerParams.rfid_constant_read = bConstRead;
				SdmHandler.gLogger.putt("Before update scanner params2\n");
				devListSingl.UpdateScannerParameters(strDevAddr,scannerParams);
				sdmHandler.setConstantRead(strDevAddr, bConstRead);
			}
			else {
				ret = 4;
			}
		}
		else {
			ret = 21;
		}
		return ret;
	}

	public int sendConstReadModeBuiltIn(int cmd, boolean enable ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		BuiltInReaderManager bm = sdmHandler.getBuildInReaderManager();
		if(bm != null) {
			ArrayList<BuiltInScannerSettings> settings_list = sdmHandler.getBuiltInScannersSettingsList();
			int builtInCount = bm.CountBuildInReaderPresent();
			int i = 0;
			// This looks for the built-in entry whose type equals cmd. Its position i also keys
			// the per-reader preference below, so the preference follows list order, not type.
			for(i = 0; i < builtInCount; i++) {
				BuiltInScannerSettings bis = settings_list.get(i);
				if(cmd == bis.builtin_type) {
					break;
				}
			}
			// An unmatched type returns 1. A missing reader manager still returns 0.
			if(i == builtInCount) {
				return 1;
			}
			SdmHandler.gLogger.putt("DeviceHandler.doCModeCommand. cnd_builtin=%d\n",builtInCount);
			if(i < builtInCount) {
				editor.putBoolean("pref_buildin_constant_read_mode" + String.valueOf(i),enable);
				// commit writes synchronously, so the new value is stored before
				// updateBuiltInSettings and CModeCommand run.
				editor.commit();

				// Built-in types 11, 9 and 16 skip updateBuiltInSettings and only get the mode
				// command.
				if(cmd != 11 && cmd != 9 && cmd != 16) {
					sdmHandler.updateBuiltInSettings(i);
				}
				bm.CModeCommand(i, enable);
			}
			return 0;
		}
		else {
			return 0;
		}
	}

	public void sendConstantReadLocal(String device_addr, int enable) {

		//enable =  0 -- stop 1 -- start
		SdmHandler.gLogger.putt("DeviceHandler. sendLocalConstantRead[%s]: Enable=%d\n",device_addr, enable);
		Message msgObj = Message.obtain(null, 1145);
		msgObj.arg1 = 0;
		msgObj.arg2 = enable;
		Bundle    data = new Bundle();
		data.putString("address",device_addr);
		msgObj.setData(data);
		if(bBounded) {
			mBTServiceBinder.IncomingProc(msgObj);
		}

	}

	public void setConstantRead(String device_addr, boolean enable, boolean  no_beep) {

		//enable =  0 -- stop 1 -- start
		SdmHandler.gLogger.putt("DeviceHandler. setConstantRead[%s]: Enable=%B Beep=%B\n",device_addr, enable, no_beep);
		Message msgObj = Message.obtain(null, 145);
		msgObj.arg1 = 0;
		// arg1 is always 0 and arg2 carries enable as 1 or 0. The no_beep flag travels under the
		// "beep" key.
		msgObj.arg2 = enable ? 1 : 0;
		Bundle    data = new Bundle();
		data.putString("address",device_addr);
		data.putBoolean("beep", no_beep);
		msgObj.setData(data);
		if(bBounded) {
			mBTServiceBinder.IncomingProc(msgObj);
		}

	}

	String makeGenuineNagText(String device_name) {
		String str = "Unlicensed SerialDeviceManager";
		// The first matching device type decides the text. A name matching none of them keeps the
		// generic unlicensed message.
		if (ScannerHandler.isDeviceSNF(device_name)) {
			str = "Please use genuine Scanfob\u00ae NFC-BB2-LE device";
		} else if (ScannerHandler.isDeviceSUH(device_name)) {
			str = "Please use genuine Scanfob\u00ae Ultra-BB2-LE device";
		} else if (ScannerHandler.isDeviceRS3(device_name)) {
			str = "Please use genuine idChamp RS3-BLE device";
		} else if (ScannerHandler.isDeviceRS4(device_name)) {
			str = "Please use genuine idChamp RS4-LE device";
		} else if (ScannerHandler.isDeviceDB9(device_name)) {
			str = "Please use genuine BlueSnap CaBLE DB9 device";
		} else if (ScannerHandler.isDeviceEUA(device_name)) {
			str = "Please use genuine idChamp-EUA device";
		}
		else if(ScannerHandler.isDeviceScanfobUHF(device_name) || ScannerHandler.isDeviceScanfob2Di(device_name) || ScannerHandler.isDeviceScanfobHF(device_name)
				|| ScannerHandler.isDeviceScanfob(device_name)) {
			str = "Please use genuine Scanfob\u00ae Brand device or register the app";
		}
		else if(ScannerHandler.isDeviceRestock(device_name))
		{
			str = "Please use genuine Examplecorp device";
		}
		else if (ScannerHandler.isDeviceU1862(device_name)) {
			str = "Please use genuine idChamp-1862 device";
		}
		else if (ScannerHandler.isDeviceNF2(device_name)) {
			str ="Please use genuine idChamp NF2 device";
		}
		else if (ScannerHandler.isDeviceDX1(device_name)) {
			str ="Please use genuine idChamp DX1 device";
		}
		else if(ScannerHandler.isDeviceNF4(device_name))
		{
			str ="Please use genuine idChamp NF4 device";
		}
		//TODO: Extend this

		SdmHandler.gLogger.putt("DeviceHandler.makeGenuineNagText[%s]: %s\n",device_name,str);
		return str;

	}

	public void sendStopSearching(String address) {
		Message msgObj = Message.obtain(null, 105);
		Bundle    data = new Bundle();
		data.putString("address",address);
		msgObj.setData(data);
		if(bBounded) {
			mBTServiceBinder.IncomingProc(msgObj);
		}
	}

	public int sendSetTime(String address) {
		SdmHandler.gLogger.putt("sendSetTime\n" );
		int ret = 0;
		SioDevice dev = devListSingl.getDevice(address);
		if(dev != null) {
			if (dev.getDeviceState() == 3 ) {
				Message msgObj = Message.obtain(null, 124);
				Bundle    data = new Bundle();
				data.putString("address", address);
				msgObj.setData(data);
				if(bBounded) {
					mBTServiceBinder.IncomingProc(msgObj);
				}
			}
			else {
				SdmHandler.gLogger.putt("Remote device is not connected. quit\n");
				ret = 4;
			}
		}
		else {
			SdmHandler.gLogger.putt("DeviceHandler. Device %s not found in list\n",address);
			ret = 21;
		}
		return ret;
	}

	public void setAutoReConnect(boolean bAutoReConnect) {
		bleHandler.setAutoReConnect(bAutoReConnect);
	}

	public void setBLEProcess(String device_addr, int process) {
		String strMessage;
		if(process == 1) {
			strMessage = "Reading BLE Services...";
		}
		else if(process == 2) {
			strMessage = "Configuration...";
		}
		else {
			// Any process other than 1 or 2 shows an empty progress text.
			strMessage = "";
		}
		MakeProgress(device_addr, 3, strMessage);
	}

	public void setBLEState(String device_addr, int state) {
		// State 3 also sends a connect request (1) to the Bluetooth service before the state is
		// forwarded as command 113.
		if(state == 3) {
			SioDevice dev = devListSingl.getDevice(device_addr);
			if(dev != null) {
				SendConnectDisconnectToBTservice(dev, 1);
			}
		}
		SendCmdFromBLE(device_addr, 113, state, -1, null);
	}

	public void setDelayBleBlock(String device_addr, int iSet) {
		bleHandler.setDelayBleBlock(device_addr, iSet);
	}

	void setBleName(String device_addr, String ble_name) {
		SdmHandler.gLogger.putt("DeviceHandler. setBleName[%s], ble_name:%s\n",device_addr,ble_name);
		Message msgObj = Message.obtain(null, 144);
		Bundle    data = new Bundle();
		data.putString("address",device_addr);
		data.putString("ble_name",ble_name);
		msgObj.setData(data);
		if(bBounded) {
			mBTServiceBinder.IncomingProc(msgObj);
		}
	}

	byte[] isITagDevice(SioDevice dev, byte[] data_arr) {
		byte[] ret_arr = data_arr;
		String strName = null, strAddress = null;
		// With no device there is nothing to check, so the data passes through unchanged.
		if( dev == null )
		{
			return ret_arr;
		}
		strName = dev.getDeviceName();
		strAddress = dev.getDeviceAddr();
		// device type 2 is a BLE connection, scanner type 35 is the iTag
		int scanner_type = ScannerHandler.detectScannerType(strName, dev.getDeviceType() == 2);
		// Scanner type 35 drops the incoming data: the caller gets null unless the button action
		// below builds a replacement. Actions 2 to 4 and any value above 4 always return null. A
		// device of any other type gets its data back unchanged.
		if(scanner_type == 35) {
			ret_arr = null;
			ScannerParams scannerParams = dev.getScannerParams();
			int iButtonAction = scannerParams.stream_monitor_time;
			SdmHandler.gLogger.putt("DeviceHandler.isITagDevice: iButtonAction=%d\n",iButtonAction);
			switch(iButtonAction) {
				case 0:
					// send the device name
					ret_arr = strName.getBytes();
					break;
				case 1:
					// send the current time
					Calendar calendar = Calendar.getInstance();
					// This gives year-month-day, then hours:minutes:seconds, then milliseconds
					// after the dot, all in the default time zone.
					String s = String.format("%tF %tT.%tL", calendar, calendar, calendar);
					ret_arr = s.getBytes();
					break;
				case 2: {
					// trigger a scan on the other connected device
					ArrayList<SioDevice> connectedList = devListSingl.getConnectedList();
					// This needs at least two connected devices. If the first entry is this iTag,
					// the second one is scanned instead, so checking two entries is enough to find
					// a different device.
					if (connectedList.size() > 1) {
						String nextAddress = connectedList.get(0).getDeviceAddr();
						if (nextAddress.equals(strAddress)) {
							nextAddress = connectedList.get(1).getDeviceAddr();
						}
						sdmHandler.sendScanCommand(nextAddress);
					}
				}
				break;
				case 3:
				case 4:
					// trigger a scan on the first or second built-in scanner
					int builtin_index = iButtonAction - 3;
					if (sdmHandler.isCurrentDeviceHasBuiltInScanner()) {
						ArrayList<BuiltInScannerSettings> builtin_list = sdmHandler.getBuiltInScannersSettingsList();
						if (builtin_list != null && builtin_list.size() > builtin_index) {
							BuiltInScannerSettings bis = builtin_list.get(builtin_index);
							sdmHandler.sendScanCommandBuiltIn(bis.builtin_type);
						}
					}
					break;
			}
		}
		return ret_arr;
	}

}

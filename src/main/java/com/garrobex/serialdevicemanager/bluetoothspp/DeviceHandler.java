/*
 * Bridges the app-facing objects (CallbacksSender, DeviceListSingleton, SdmHandler) and a bound
 * BluetoothService. Outgoing requests become android.os.Message objects whose Bundle is keyed by
 * "address", and they are handed to mBTServiceBinder.IncomingProc. Everything the service reports
 * comes back through mDHInterface.BtCmdProcData, which switches on msg.what. Connection reports
 * pass through ParseBluetoothState and ProcessConnectionState, which drive progress dialogs,
 * connect retries, a switch between classic and low-energy modes, and the auto-reconnect and
 * stream-monitor timers stored per device in SioDeviceAccessorSpp. Scan data is decoded, filtered,
 * clipped and reformatted before it is posted through the callbacks. bindBluetoothService must run
 * first, because almost every sender acts only while bBounded is true, and deinit cancels the
 * timers, unregisters the local receiver and unbinds.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.PopupWindow;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.scanners.utils.NDEFMessageParser;
import com.garrobex.serialdevicemanager.NF4PacWizardActivity;
import com.garrobex.serialdevicemanager.SioLLRP;
import com.garrobex.serialdevicemanager.ble.BleHandler;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReader;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReaderManager;
import com.garrobex.serialdevicemanager.EpcWriteState;
import com.garrobex.serialdevicemanager.devicemanager.BlueSnapSetup;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmError;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.DeviceSettingsFragment;
import com.garrobex.serialdevicemanager.settings.NF4FACWizardActivity;
import com.garrobex.serialdevicemanager.utilssio.DataConverter;
import com.garrobex.serialdevicemanager.utilssio.DisableUserDataPostDialogActivity;
import com.garrobex.serialdevicemanager.utilssio.LimitedSizeQueue;
import com.garrobex.serialdevicemanager.utilssio.MessageDialogActivitySDM;
import com.garrobex.serialdevicemanager.utilssio.MessageDialogActivityToStartSearchTagByOkTapSDM;
import com.garrobex.serialdevicemanager.utilssio.MessageDialogWithOpenSettingsActivitySDM;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.garrobex.scanners.Constants;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.R;
import java.io.UnsupportedEncodingException;
import java.util.Set;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import java.lang.reflect.Method;
import android.view.KeyEvent;
import java.util.List;
import com.garrobex.serialdevicemanager.devicemanager.BuiltInScannerSettings;
import java.util.ArrayList;
import lib.rs4.config.Logger2;

public class DeviceHandler {

	/**
	 * These values match the cases MakeProgress switches on. The code here passes only CMD_DISMISS
	 * by name, and for MakeProgress the value 4 means "hide the progress and cancel the pending
	 * close".
	 */
	final int CMD_DISCONNECT 		= 0;
	final int CMD_CONNECT 			= 1;
	final int CMD_CONNECT_RETRY 	= 2;
	final int CMD_UPDATE 			= 3;
	final int CMD_DISMISS = 4;
	final int CMD_BLUESNAP_SETUP = 5;
	
	/**
	 * Counts "FN" scans from devices that pass isDeviceScanfob. An odd count hides the soft
	 * keyboard and an even count shows it, so the first FN hides it and the second shows it.
	 */
	int keyboardShowCounter = 0;
	
	/**
	 * Holds the recent stacked-toast lines from message 14, up to a capacity of four.
	 * clearMSGStackIfDeviceConnected empties it when a connection report with state 3 arrives.
	 */
	private LimitedSizeQueue<String> toastQueue = new LimitedSizeQueue<String>(4);
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected. Most senders dereference it
	 * only after checking bBounded.
	 */
	BluetoothService mBTServiceBinder;
	/**
	 * A boxed Boolean that is true from onServiceConnected until onServiceDisconnected or the end
	 * of deinit. Every request method that checks it silently drops its message while it is false.
	 */
	Boolean bBounded = false;
	BleHandler bleHandler = null;
	/**
	 * Time in milliseconds of the last "Scanning is ignored when Writing Tag" toast. The receive
	 * path uses it so this toast appears at most about once every five seconds.
	 */
	long m_lastignoretime = 0;
	long m_lastignoretimeEpcBuiltIn = 0;
	
	
	/**
	 * A single retry timer shared by all devices, not one per device. startReconecTimer replaces
	 * it and stopReconecTimer clears it.
	 */
	TimerTask taskReconect = null; 
	Timer timerReconnect = null;
	/**
	 * Counts the retries in the current connect round. TryToReconnectAfterFail allows retries
	 * while it is below 2, and the count is reset to 0 when the round ends, on a connection and in
	 * CloseProgressConnBT.
	 */
	int CountAttemptConnection = 0;
	
	TimerTask taskBadStack = null; 
	Timer timerBadStack = null;
	
	/**
	 * Grows by one with every retry and is not reset when a round ends. It is reset only on a
	 * connection, when a mode switch starts, or when the bad-stack timer fires. A value above 3
	 * triggers the warning about the Bluetooth stack.
	 */
	int CoutAttemmptToCheckBTstck = 0;
	/**
	 * Address most recently passed to connectDisconnect or retried by the reconnect timer.
	 * ProcessConnectionState runs its failure handling only for this address, and
	 * runnableCloseProgress reports its timeout against it.
	 */
	String strCurrentAddrReconnect = "";
	/**
	 * Address of the latest MakeProgress call. CloseProgressConnBT uses it to find the device
	 * whose progress it hides.
	 */
	String ProgressConnBTAddress = "";
	boolean bInitFinished = false;
	PopupWindow m_ConfigurePopup = null; 
	/**
	 * Set by deinit. From then on, BtCmdProcData drops every incoming message except the
	 * registration code 100.
	 */
	boolean bProcDeinit;
	int scannerScanIndexHelp = 0;
	boolean bShowWarning = true;
	/**
	 * Set from the receiver. While this flag or isCloneIdOpen is true, bNeedPostScan is false and
	 * printable scans go out as the local broadcast "scan_data_event" instead of the normal
	 * posting path.
	 */
	boolean isMonitorEPCOpened = false;
    boolean isCloneIdOpen;

    DeviceListSingleton devListSingl;
	CallbacksSender callbacks;
	Context context;
	/**
	 * Read from the "heartbeat_tag" preference, with an empty default. An empty value turns stream
	 * monitoring off, and scans equal to it are never posted.
	 */
	String HeartbeatTag;
	/**
	 * One saved value shared by every device. disableUserDataPost fills it and enableUserDataPost
	 * restores it. It is not cleared after restoring, so a later enable restores the same format
	 * again.
	 */
	String lastUserDataFormat;
	boolean bSound_on_scan = false;
	/**
	 * Built by message 14 and read by a runnable posted to the main looper. The runnable reads the
	 * field when it runs, so it shows whatever the field holds at that moment.
	 */
	String msgResult = "";
	/**
	 * Index chosen in the attached-device dialog. It survives between dialogs, so the next dialog
	 * opens with the same entry preselected. Index 0 always means "keep the current name".
	 */
	int select_type_attached_bluesnap = 0;

	/**
	 * Title and message of the current progress dialog. The status-update case (3) and the hide
	 * case (4) of MakeProgress reuse these fields when they call ProgressMessage.
	 */
	String TitleProgress = "";
	String MessageProgress = "";
	/**
	 * True after a connection, and also after CloseProgressConnBT. While it is true,
	 * TryToReconnectAfterFail starts no retry for the next failure.
	 */
	boolean bWasConnected;

	BlueSnapSetup mBSSetup;
	SioDeviceAccessorSpp deviceAccessorSpp;
	SdmHandler sdmHandler;

	/**
	 * handlerStartCofig and mHandlerCloseProgress are built with new Handler() in the constructor.
	 * They therefore bind to the constructing thread's Looper, and the constructor must run on a
	 * thread that has one.
	 */
	Handler handlerStartCofig;
	private Handler mHandlerCloseProgress;
	/**
	 * Posted by MakeProgress, ParseTruBleName and nothing else here. Every post is preceded by
	 * removeCallbacks, so at most one close is pending at a time.
	 */
	Runnable runnableCloseProgress;
	/**
	 * BLE device waiting to be configured after bonding. It is read, and then cleared, by
	 * runnableStartCofig 600 ms after the bond event.
	 */
	LeDevice leDevConf;
	Runnable runnableStartCofig;
	
	/**
	 * Listens on LocalBroadcastManager for the four actions registered in the constructor. It
	 * updates the monitor and clone flags, switches user-data posting, and forwards key events and
	 * constant-read requests.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ability_to_receive_scan_event".equals(action))
			{
				// The extra defaults to false, so an intent without "is_can_receive" marks the
				// monitor screen as closed.
				isMonitorEPCOpened = intent.getBooleanExtra("is_can_receive",false);
				int mode = intent.getIntExtra("mode", 0);
				String address = intent.getStringExtra("address");
				SdmHandler.gLogger.putt("DeviceHandler.mMessageReceiver MonitorEPCActivity opened = %b Mode=%d\n", isMonitorEPCOpened, mode);
				// Closing the monitor screen with mode 1 reloads the preferences, so a heartbeat
				// tag edited on that screen takes effect for the next scans. The lookup that
				// follows only logs.
				if(!isMonitorEPCOpened && mode == 1) {
					loadPreferences();
						
					SioDevice curDevice = devListSingl.getDevice(address);
					if(curDevice != null ) {
						SdmHandler.gLogger.putt("DeviceHandler.mMessageReceiver MonitorEPCActivity:[%s] %s\n", address, HeartbeatTag);
					}
				}
			}
            else if ("clone_id_ability_to_receive_scan_event".equals(action))
            {
                // A clone screen that opens turns user-data posting off for the given address, and
                // one that closes turns it back on. Without an address nothing changes except the
                // flag.
                isCloneIdOpen = intent.getBooleanExtra("is_clone_ndef_receive", false);
                String address = intent.getStringExtra("address");
                if (address != null && isCloneIdOpen)
                {
                    disableUserDataPost(address);
                }
                else if(address != null){
                    enableUserDataPost(address);
                }
            }
			else if("accessibility_service_event".equals(action)){
				// Both values default to -1 when the extra is missing. checkTriggerKeyCode then
				// returns false, because no key code it accepts equals -1.
				int key_code = intent.getIntExtra("key_code", -1);
				int key_action = intent.getIntExtra("key_action",-1);

				ProcessKeyEvent(key_code, key_action);

			}
			else if("write_epc_cmode_cmd".equals(action)) {
				// A cmode of 0 stops constant read and 1 starts it; the value is passed on
				// unchanged to sendConstantReadLocal.
				String address = intent.getStringExtra("address");
				int cmode = intent.getIntExtra("cmode", 0);
				sendConstantReadLocal(address, cmode);
			}
		}
	};

	/**
	 * Takes the singletons it shares with the rest of the app and registers mMessageReceiver. The
	 * registration stays active until deinit unregisters it, so every instance must be deinited.
	 */
	public DeviceHandler(Context context, BleHandler bleHandler)
	{
		this.context = context;
		this.bleHandler= bleHandler; 
		bProcDeinit = false; 
		callbacks = CallbacksSender.getInstance(); 
		devListSingl = DeviceListSingleton.getInstance();
		mBSSetup = SdmSingleton.getInstance().getBSSutupClass();
		deviceAccessorSpp = SioDeviceAccessorSpp.getDevice();
		sdmHandler = SdmSingleton.getInstance();
		
		handlerStartCofig = new Handler();

		mHandlerCloseProgress = new Handler();
		// When a connect, disconnect or setup progress dialog times out, this runnable reports the
		// address held in strCurrentAddrReconnect back to BtCmdProcData.
		runnableCloseProgress = new Runnable() {
			@Override
			public void run() {
				SdmHandler.gLogger.putt("**** DeviceHandler.runnableCloseProgress.dismiss ConnectProgress dialog ***\n");
				Bundle bundle = new Bundle();
				bundle.putString("address", strCurrentAddrReconnect);
				// what 113 with arg1 1 and arg2 -1 looks like a real connection report with state
				// 1. ProcessConnectionState then treats the timeout as a failed connection and may
				// start a retry or a mode switch.
				Message msgClose = Message.obtain(null, 113, 1, -1);
				msgClose.setData(bundle);
				mDHInterface.BtCmdProcData(msgClose);
			}
		};
		leDevConf = null;
		// Reads leDevConf only when it runs. If a second bond event replaces leDevConf within the
		// 600 ms, the newer device is the one configured.
		runnableStartCofig = new Runnable() {
			@Override
			public void run() {
				SdmHandler.gLogger.putt("BOND_BONDED. ConfigBLEdevice.postDelayed.run()\n");
				LeDevice leDevice = leDevConf;
				if(leDevice != null)
				{
					leDevice.ConfigBLEdevice();
					leDevConf = null;
				}
				else
					SdmHandler.gLogger.putt("BOND_BONDED. ConfigBLEdevice.postDelayed.run()  leDevConf = null;\n");
			}
		};
		
		// These four actions must match the action strings tested in onReceive. An action that is
		// not added here never reaches the receiver.
		IntentFilter intentFilter = new IntentFilter("ability_to_receive_scan_event");
        intentFilter.addAction("accessibility_service_event");
		intentFilter.addAction("write_epc_cmode_cmd");
        intentFilter.addAction("clone_id_ability_to_receive_scan_event");

		LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, //
	            intentFilter);

		// Loads the heartbeat tag before any data arrives, because the receive path calls
		// HeartbeatTag.equals on every scan.
		loadPreferences();
	}

	/**
	 * The callback object passed to the service in onServiceConnected. The service reports
	 * messages through BtCmdProcData and object payloads through BtCmdProcDataObj.
	 */
	public BtServiceCmdHandlerInterface mDHInterface = new BtServiceCmdHandlerInterface()	{
		// FLAG_ACTIVITY_NEW_TASK is required because the context is not necessarily an Activity.
		// SINGLE_TOP lets an activity already on top receive the intent in onNewIntent, which the
		// "is_finish" request relies on. The start is posted to the main looper because
		// BtCmdProcData may run on another thread.
		private void startActivityInUi(final Context ctx, final Intent intent) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					ctx.startActivity(intent);				
				}
			});
		}

		// Writes a hex EPC typed on the built-in reader to the tag chosen earlier in
		// EpcWriteState.targetTag, for example "A1B2" as the two bytes 0xA1 and 0xB2.
		private void writeEPCToBuiltIn(final int readerType, final String txt)
		{		
			SdmHandler.gLogger.putt("DeviceHandler.Write EPC to tag = %s\n",txt);
			SdmHandler.gLogger.putHex(EpcWriteState.targetTag);
			// setNewEpc runs before the null checks, so the new EPC is recorded even when the
			// reader manager or the target tag is missing and no write happens.
			EpcWriteState.setNewEpc(txt);
					
			BuiltInReaderManager builtInReaderManager = sdmHandler.getBuildInReaderManager();
			if(builtInReaderManager == null || EpcWriteState.targetTag == null)
				return;
			byte [] tagEPC = DataConverter.hexStringToByteArray(txt);
			
			SdmHandler.gLogger.putt("DeviceHandler.tagEPC:\n");
			SdmHandler.gLogger.putHex(tagEPC);
				
			builtInReaderManager.writeTagData(readerType, tagEPC, EpcWriteState.targetTag);
		}

		@Override
		public void BtCmdProcData(Message msg) {
			Bundle data = msg.getData();
			String address = data.getString("address");
			
			SioDevice srfDeviceTemp = devListSingl.getDevice(address);
			// 100 is the registration code that onServiceConnected sends to the service. It needs
			// no device, so it is handled before the lookup checks.
			if(msg.what == 100)
			{
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:BluetoothService.MSG_REGISTER_CLIENT\n");
				return;
			}

			// After deinit, messages still in flight are dropped, so they cannot restart timers or
			// open dialogs.
			if(bProcDeinit == true)
			{
				SdmHandler.gLogger.putt("=============== DeviceHandler.HandleMessage: bProcDeinit! (msg.what:%d) ==============\n", msg.what);
				return;
			}

			// Built-in reader data has no list entry, and 133 and 11113 may announce a device that
			// is not in the list yet. Any other code for an unknown address goes to
			// ParseBluetoothState with state 0, which finds no device and only hides the progress
			// dialog.
			if(srfDeviceTemp == null && 
					msg.what != BuiltInReaderManager.MSG_BUILTIN_DATA && 
					msg.what != BuiltInReaderManager.MSG_BUILTIN_INVENTORY_DATA && 
					msg.what != 133 && 
					msg.what != 11113)
			{
				SdmHandler.gLogger.putt("!!!!!DeviceHandler. Device %s not found in list !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n",address);
				ParseBluetoothState(address, 0);
				return;
			}

			switch (msg.what)
			{
			// Toast from the scanner. Text containing "BlueSnap setup done" also closes the setup
			// progress dialog.
			case 12: 
			{
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:toast message: %s\n", data.getString("string"));				
				String message = data.getString("string");
				
				if (message.contains("BlueSnap setup done")) {
					MakeProgress(address, CMD_DISMISS, "");				}
				
				// arg2 says what kind of device information the text carries: 1 for reader
				// information and 2 for a message that also needs the disconnect dialog. Other
				// values just toast.
				switch(msg.arg2)
				{
					case 1:
					{
						
						// indexOf must be greater than 0, so "Model:" at the very start is not
						// taken. For "Reader Model: X" the stored reader info is "Model: X".
						if(message.indexOf("Model:") > 0)
						{
							String message_part = message.substring(message.indexOf("Model:"));
							SdmHandler.gLogger.putt("setReaderInfo: %s\n", message_part);
							srfDeviceTemp.setReaderInfo(message_part);	
						}
						else if(message.indexOf("TWN4") > 0)
						{
							SdmHandler.gLogger.putt("setReaderInfoNF4: %s\n", message);
							srfDeviceTemp.setReaderInfo(message);		
						}
					}
					break;
					
					// Returns after the dialog, so no toast callback is sent for this message. The
					// dialog flow in showGenuineDisconnectDialog handles the notice.
					case 2:
					{
						SdmHandler.gLogger.putt("setReaderInfo(PosiTector): %s\n", message);
						srfDeviceTemp.setReaderInfo(message);
						showGenuineDisconnectDialog(srfDeviceTemp.getDeviceAddr(), srfDeviceTemp.getDeviceName(), message);
						return;
					}
				}
				callbacks.onScannerToast(address, message);
			}
				break;
				
			// Unlike case 12, the setup-done text here also disconnects the device once the
			// progress dialog is dismissed.
			case 13: 
			{
				String message = data.getString("string");
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:short toast message: %s\n", message);				
				callbacks.onScannerShortTimeToast(address, message);
				
				if (message.contains("BlueSnap setup done")) {
					MakeProgress(address, CMD_DISMISS, "");
					sdmHandler.disconnect(address);
				}
			}
				break;
			// Only a dialog that is active while the UI is enabled is closed. The "is_finish"
			// extra reaches the running activity through the SINGLE_TOP start.
			case 167:
				if(MessageDialogActivitySDM.isActive && SdmHandler.isShowUI == true) {
					SdmHandler.gLogger.putt("DeviceHandler.HandleMessage: close conformation dialog\n");
					Intent intentTemp = new Intent(context, MessageDialogActivitySDM.class);
					intentTemp.putExtra("is_finish", true);
					startActivityInUi(context, intentTemp);
					Log.d("RS4","MessageDialogActivitySDM MESSAGE_SDM_CLOSE_DIALOG_MESSAGE finish\n");
				}
				break;
			case 161:
			{
				String message = data.getString("string");
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:conformation message: %s\n", message);				
				Intent intentTemp = new Intent(context, MessageDialogActivitySDM.class);
				intentTemp.putExtra("dialog_message", message);
				startActivityInUi(context, intentTemp);
			}
				break;
			case 162:
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:disconnect from device\n");
				sdmHandler.disconnect(address);
				break;
			case 169:
			{
				String message = data.getString("string");
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:disable User Data post: %s\n", message);
				Intent intentTemp = new Intent(context, DisableUserDataPostDialogActivity.class);
				intentTemp.putExtra("dialog_message", message);
				intentTemp.putExtra("address", address);
				startActivityInUi(context, intentTemp);
			}
				break;
			// Reply to waitForConnection. Only state 3 is acted on: the device is added to the
			// list or refreshed, then passed through ParseBluetoothState and reported.
			case 133: 
			{
				int stateTemp = msg.arg1;
				String Name = data.getString("string");
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:BluetoothService.MSG_WAIT_CONNECTION:\nAddress:%s Name:%s state:%d [%s]\n",address, Name, stateTemp, SioDevice.getStateString(stateTemp) );
				if(stateTemp == 3)
				{					
					SioDevice srfDevice = new SioDevice(Name,address, "", 1, -1, false, -1);
					// If the address is already listed, updateDeviceMainValue refreshes that
					// entry, so the list never holds two entries for one address.
					if(devListSingl.getDevice(address) == null)
					{
						devListSingl.addDevice(srfDevice);						
					}else{
						devListSingl.updateDeviceMainValue(srfDevice);	
					}
					
					ParseBluetoothState(address, stateTemp);
					callbacks.onConnectionStatus(address, stateTemp);
				}
			}
			break;
			case 134:
				SdmHandler.gLogger.putt("Handler.HandleMessage: MSG_FBTA\n");
				break; 
			// Raw command bytes from the service are sent only to a connected device (state 3).
			// Otherwise the command is logged and dropped.
			case 103:
			{
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_SEND_DATA\n");
				if(data == null)
					break;
				if(srfDeviceTemp.getDeviceState() !=  3)
				{
					SdmHandler.gLogger.putt("Scanner %s not connected. command ignored\n", address);
					break;
				}
				byte[] CmdBuf = data.getByteArray("string");
				doSendCommand(address, CmdBuf, msg.arg1 );
			}
				break;
				
			// The payload goes to the low-energy connection object of the device. Nothing is sent
			// when the device has none.
			case 143:
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_SEND_BLE_DATA\n");
				{
					byte[] bleCMD = data.getByteArray("data");
					LeDevice bleDevice = deviceAccessorSpp.getBleDevice(devListSingl.getDevice(address));
					if(bleDevice != null)
						bleDevice.writeData(bleCMD, msg.arg1);
				}
				break;
			case 184:
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_SEND_WELVAVEX_DATA\n");
				{
					byte[] trBuffer = data.getByteArray("data");
					sdmHandler.writeWelvavex(address, trBuffer);
				}
				
				break;
			// arg1 is replaced by the read result, which is only logged. Nothing is reported back
			// to the caller.
			case 205:
			{
				int characteristic = msg.arg1;
				String service = data.getString("string");
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_READ_CHARACTERISTIC: %s\n", service);
				LeDevice bleDevice = deviceAccessorSpp.getBleDevice(devListSingl.getDevice(address));
				if(bleDevice != null)
				{
					characteristic = bleDevice.readCharacteristic(address, service);
					SdmHandler.gLogger.putt("DeviceHandler.readCharacteristic. Result: %d\n", characteristic);
				}
			}
				break;
			// Each message is added to toastQueue, and the queued lines are joined into one toast
			// shown on the main thread.
			case 14:
				{
					String message1 = data.getString("string"); 
					SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_STACK_TOAST %s\n", message1);	
					toastQueue.add(message1 + "\n");
					
					CharSequence[] toastStack;
					
					// With five or more entries, the first five are copied into positions 1 to 5
					// and "..." goes into position 0, so the joined text ends with "...".
					if(toastQueue.size() >= 5)
					{
						CharSequence[] temp = toastQueue.toArray(new CharSequence[toastQueue.size()]);
						toastStack = new CharSequence[6];
						System.arraycopy(temp, 0, toastStack, 1, 5);
						toastStack[0] = "...";		
					}else{
						toastStack = toastQueue.toArray(new CharSequence[toastQueue.size()]);		
					}
					
					msgResult = ""; 
					
					// Walks the array from the last element to the first. With entries a, b, c the
					// toast reads c, b, a, each followed by the newline added when it was queued.
					for (int i = toastStack.length; i > 0 ; i--)
					{
						msgResult += toastStack[i-1];
					}

									
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							try {
								showToast(msgResult, address);
							} catch (Exception e) {
								SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:toast exception: %s\n", e.getMessage());	
							}
						}
					});
					
					if(message1.contains("BlueSnap setup done"))
					{
						MakeProgress(address, CMD_DISMISS, "");
					}
				}
				break;
			case 41:
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_BATCH\n");	
				break;
			case 123:
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_BAD_DATA_FORMAT\n");	
				callbacks.onError(address, 28, SdmError.getErrorString(28)); 
				break;
			// Result of writing user data. The settings fragment is notified on the main thread
			// and the callbacks get the same result code from arg1.
			case 129: 
				{
					final int writeUserRes = msg.arg1; 
					SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_WRITE_USERDATA_RESP: %d\n", writeUserRes);	
					new Handler(Looper.getMainLooper()).post(new Runnable() {
				        @Override
				        public void run() {
							DeviceSettingsFragment.notifyWriteResult(address, msg.what, writeUserRes);	
				        }
					});
					callbacks.onWriteUserDataResponce(address, writeUserRes); 
				}
				break;
			case 130:
			{
				final int writeUserRes = msg.arg1;
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_WRITE_USERDATA_RESP_WITH_READ_CHECK: %d\n", writeUserRes);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						DeviceSettingsFragment.notifyWriteResult(address, msg.what, writeUserRes);
					}
				});
				callbacks.onWriteUserDataWithReadCheckResponse(address, writeUserRes);
			}
				break;
			case 174:
				{
					final int readUserRes = msg.arg1;
					String readUserData = data.getString("string");
					SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_READ_USERDATA_RESP: %d\n", readUserRes);
					callbacks.onReadUserDataResponce(address, readUserRes, readUserData); 
				}
				break;
				
			case 158: 
				SdmHandler.gLogger.putt("Handler.HandleMessage: MESSAGE_WRITE_EPC_RETURN\n");		
				break;
			// Clearing the tag ID and the scanner-option flag ends the write mode in which each
			// scan is turned into a writeEPC call.
			case 159: 
				SdmHandler.gLogger.putt("Handler.HandleMessage: MESSAGE_CLEAR_TAG_ID\n");
				deviceAccessorSpp.setTagID(srfDeviceTemp, null);
				deviceAccessorSpp.setScannerOptionOpened(srfDeviceTemp, false);
				break;
		
			case 127: 
			{
				final int writeRes = msg.arg1; 
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_WRITE_EPC_RESP: %d\n", writeRes);						
				callbacks.onWriteEpcResponce(address, writeRes); 

				// For scanner type 24 the result goes out as the local broadcast
				// "write_epc_result" instead of to DeviceSettingsFragment, and the callbacks are
				// still notified.
				if (ScannerHandler.detectScannerType(srfDeviceTemp.getDeviceName(), true) == 24) {
					Intent intentTemp = new Intent("write_epc_result");
					intentTemp.putExtra("device_address", address);
					intentTemp.putExtra("writeresult", writeRes);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intentTemp);
					
				} else {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
				        @Override
				        public void run() {
				        	DeviceSettingsFragment.notifyWriteResult(address, msg.what, writeRes);
				        }
					});
				}
			}
				break; 
			case 206:
				{
					String message = data.getString("string");
					SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_SDM_DIALOG_MESSAGE_WITH_OPEN_SETTINGS: %s\n", message);
					Intent intentTemp2 = new Intent(context, MessageDialogWithOpenSettingsActivitySDM.class);
					intentTemp2.putExtra("dialog_message", message);
					intentTemp2.putExtra("Address",address);
					startActivityInUi(context, intentTemp2);
				}
				break;
			case 204:
				{
					String message = data.getString("string");
					SdmHandler.gLogger.putt("DeviceHandler.MESSAGE_SDM_DIALOG_MESSAGE_TO_START_SEARCH_TAP_OK :conformation message: %s\n", message);
					Intent intentTemp2 = new Intent(context, MessageDialogActivityToStartSearchTagByOkTapSDM.class);
					intentTemp2.putExtra("dialog_message", message);
					intentTemp2.putExtra("address",address);
					startActivityInUi(context, intentTemp2);
				}
				break;
			// Progress of kind 1 is shown with an empty title. Message 117 hides the same kind.
			case 116: 
			{
				String ProgressMess = data.getString("string"); 
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_PROGRESS_START: %s\n", ProgressMess);						
				callbacks.ShowProgress(address, 1, "", ProgressMess); 
			}
				break; 
			case 117:
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_PROGRESS_STOP\n");
				callbacks.HideProgress(address, 1); 
				break;  
			case 175:
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_WRITE_UD_PROGRESS_START\n");	
				break;
			case 176:
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_WRITE_UD_PROGRESS_STOP\n");
				break;
			// Only arg2 drives onBatteryLevel; the string form of the level is only logged.
			case 125:
				{
					final String battery_level = data.getString("string");  				 
					int battery_level_status = msg.arg2; 
					
					boolean isDeviceShowBatteryLevel = srfDeviceTemp.getScannerParams().show_batt;
					SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_GET_BAT_LVL_RESP: %s (show_batt=%B)\n", battery_level, isDeviceShowBatteryLevel);						
					
					onBatteryLevel(address, battery_level_status);
				}	
				break;
			case 111: 
			{
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_GET_FW_RESP\n");					
				String fwResp = data.getString("string");
				SdmHandler.gLogger.putt("scanner FW: %s\n", fwResp);	
				callbacks.ResponseFW(address, fwResp); 
				SdmHandler.gLogger.putt("setReaderInfo: %s\n", fwResp);	
				srfDeviceTemp.setReaderInfo(fwResp);
			}
				break; 	
			// The token is stored on the device through deviceAccessorSpp.
			case 119:
			{
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_GET_TOKEN_RESP\n");					
				String secToken =  data.getString("string");
				SdmHandler.gLogger.putt("scanner token: %s\n", secToken);					
				deviceAccessorSpp.setSecureToken(srfDeviceTemp, secToken);
			}
				break; 	
			// The parameters are saved only when the start byte or the action byte differs from
			// the stored value, so repeated identical reports do not rewrite the settings.
			case 154:
			{
				int startByte = data.getInt("start_byte");
				int actionByte = data.getInt("action_byte");		
				ScannerParams scannerParams = srfDeviceTemp.getScannerParams();				
				
				boolean bChange = false;				
				if(scannerParams.iStartByte != startByte)
				{
					bChange = true;
				}
				if(scannerParams.iActionByte != actionByte)
				{
					bChange = true;
				}
				if(bChange)
				{
					scannerParams.iStartByte = startByte;
					scannerParams.iActionByte = actionByte;
					SdmHandler.gLogger.putt("DeviceHandler.UpdateScannerParameters[%s]: start_byte=%d action_byte=%d\n", address, startByte, actionByte);
					SdmHandler.gLogger.putt("Before update scanner params3\n");
					devListSingl.UpdateScannerParameters(address, scannerParams);
				}
				break;	
			}
			case 171:
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_SEND_LOG\n");	
				callbacks.onSendLogMessage(); 
				break;
			// The present-tag sound plays only when the option is on and a sound file name is set.
			case 172:
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_TAG_PRESENT_EVENT\n");
				if(devListSingl.getCommonParams().bSound_on_scan_present && 
						devListSingl.getCommonParams().strSoundOnScanPresent.length() > 0)
				{
					String sound_file = devListSingl.getCommonParams().strSoundOnScanPresent;
					if(sound_file != null && sound_file.length() > 0)
						UtilsSDM.doPlaysound(context, sound_file, false);
				}
				break;

			// Setup is finished. Stopping the setup timer here keeps its seven-second timeout from
			// reporting failure and disconnecting the device.
			case 156: 
				SdmHandler.gLogger.putt("Handler.HandleMessage: MSG_SCANNER_SETUP_DONE: %s\n",srfDeviceTemp.getDeviceName()); 
				stopSetupTimer(srfDeviceTemp.getDeviceAddr());
				deviceAccessorSpp.setSetupDone(srfDeviceTemp);
				callbacks.onScannerSetupDone(srfDeviceTemp.getDeviceAddr(), srfDeviceTemp.getDeviceName());

				// Kind 3 is the configuration progress shown by setScannerSettings, and mode 2 of
				// ProgressMessage matches the other hide calls.
				callbacks.HideProgress(address, 3); 
				callbacks.ProgressMessage(address, 3, 2, "", "");
				{
					// Name detection differs for low-energy devices (type 2), so the flag is
					// passed to detectScannerType.
					boolean isBtleDevice = srfDeviceTemp.getDeviceType() == 2 ? true : false;
					final int deviceType = ScannerHandler.detectScannerType(srfDeviceTemp.getDeviceName(),isBtleDevice);
					
					new Handler(Looper.getMainLooper()).post(new Runnable() {
				        @Override
				        public void run() {
				        	// Because the first test is deviceType != 0, the toast shows for every
				        	// nonzero scanner type.
				        	if(deviceType != 0 || deviceType == 30 || deviceType == 15 || deviceType == 28 ||
									deviceType == 9 || deviceType == 100 || deviceType == 29)
								showToast(String.format("Scanner %s setup done.",srfDeviceTemp.getDeviceName()), 
										srfDeviceTemp.getDeviceAddr());
							
							if(bShowWarning) {
								if(deviceType == 1) {
									showGenuineWarning(srfDeviceTemp);
								}
							}
				        }
					});
				}
				break;
			// The scanner did not answer during setup. The callbacks report a failed setup, the
			// configuration progress is hidden, and for scanner type 1 the genuine warning may
			// still be shown.
			case 170:  
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_SDM_SCANNER_NO_RESPONSE: %s\n", address); 
				callbacks.onScannerSetupFailed(srfDeviceTemp.getDeviceAddr(), srfDeviceTemp.getDeviceName());

				callbacks.HideProgress(address, 3); 
				callbacks.ProgressMessage(address, 3, 2, "", "");
				{
					final int deviceType = 
							ScannerHandler.detectScannerType(srfDeviceTemp.getDeviceName(),srfDeviceTemp.getDeviceType() == 2 ? true : false);
					if(bShowWarning) {
						if(deviceType == 1) {
							showGenuineWarning(srfDeviceTemp);
						}
					}	
				}
				
				break; 
			// The serial number is stored in the list first, so sendUpdateDeviceList already sees
			// it.
			case 109:
			{
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_GET_SN_RESP\n");					
				String sNumber = data.getString("string");
				SdmHandler.gLogger.putt("scanner SN: %s\n", sNumber);	
				devListSingl.setSN(address, sNumber);
				callbacks.ResponseSN(address, sNumber);
				callbacks.sendUpdateDeviceList(address);
				break;
			}
				
			// The lock result goes only to DeviceSettingsFragment, on the main thread.
			case 150:
			{
				final int nLockRes = msg.arg1;
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_LOCK_TAG_RESP: %d\n", nLockRes);					
				new Handler(Looper.getMainLooper()).post(new Runnable() {
			        @Override
			        public void run() {
			        	DeviceSettingsFragment.notifyLockResult(nLockRes);
			        }
				});

				break;
			}

			case 166:
			{
				final int tagArrivedRes = msg.arg1;
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_TAG_ARRIVED: %d\n", tagArrivedRes);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						DeviceSettingsFragment.notifyOperationDone(address, msg.what, tagArrivedRes);
					}
				});
				break;
			}

			case 201:
				data.getString("mgap_name");
				data.getString("mgap_value");
				break;

			// The AFI result goes both to the callbacks and out as the local broadcast
			// "write_afi_result".
			case 210:
			{
				int afiResponce = msg.arg1;
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_WRITE_AFI_RESP: %d\n", afiResponce);	
				callbacks.onWriteAfiResponce(address, afiResponce);
				Intent intentTemp = new Intent("write_afi_result");
				intentTemp.putExtra("device_address", address);
				intentTemp.putExtra("writeresult", afiResponce);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intentTemp);
			}
				break;

			// Connection report for a device of type 5, which doConnectDisconnect routes to
			// SioLLRP. State 3 registers or activates the device and starts setup, and state 5
			// shows configuration progress.
			case 11113:
                {
                    int stateTemp1 = msg.arg1;
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_CONNECTION_STATUS_LLRP. State: %d\n", stateTemp1);
                    switch (stateTemp1) {
                        case 3:
                            SioDevice srfDevice1 = null;
                            srfDevice1 = devListSingl.getDevice(address);
                            // srfDeviceTemp comes from the lookup at entry, so null means the
                            // device is new. A new entry is built from lastLllrpAlias after
                            // loading the saved parameters.
                            if (srfDeviceTemp == null) {
                                srfDevice1 = new SioDevice(SioLLRP.getInstance().lastLllrpAlias, address, "",
                                        5, -1, false, -1);
                                SioLLRP.getInstance().loadLlrpParams();
                                deviceAccessorSpp.setActive(srfDevice1, true);
                                devListSingl.addDevice(srfDevice1);
                            } else {
                                deviceAccessorSpp.setActive(srfDevice1, true);
                                devListSingl.updateDeviceMainValue(srfDevice1);
                            }

                            // Thresholds are set and saved before the state is reported, so
                            // listeners see the parameters already in place.
                            SioLLRP.getInstance().setThresholds(address);
                            SioLLRP.getInstance().saveLlrpParams();
                            ParseBluetoothState(address, stateTemp1);
                            callbacks.onConnectionStatus(address, stateTemp1);
                            callbacks.onScannerSetupStart(srfDevice1.getDeviceAddr(),
                                    srfDevice1.getDeviceName());
                            break;
                        // A missing "message" extra becomes an empty string, so the progress
                        // dialog never receives null text.
                        case 5: {
                            String sMess = data.getString("message");
                            if (sMess == null)
                                sMess = "";
                            String title = String.format("Config %s", srfDeviceTemp.getDeviceName());
                            callbacks.ShowProgress(address, 3, title, sMess);
                            callbacks.ProgressMessage(address, 3, 0, title, sMess);
                        }
                        break;
                    }
                }
				break;
			// Main connection-status report, also produced by runnableCloseProgress and
			// setBLEState.
			case 113:
			{
				int stateTemp1 = msg.arg1;
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:BluetoothService.MSG_CONNECTION_STATUS: state:%d [%s]\n", stateTemp1, SioDevice.getStateString(stateTemp1));
				
				if(srfDeviceTemp != null)
				{
					// A repeated state is only logged and is still processed in full.
					if(srfDeviceTemp.getDeviceState() == stateTemp1)
					{
						
						SdmHandler.gLogger.putt("--- DeviceHandler.HandleMessage:BluetoothService.MSG_CONNECTION_STATUS: The same state. !!!--------------------\n");
					}
					
					ParseBluetoothState(address, stateTemp1);
					callbacks.onConnectionStatus(address, stateTemp1);
					// A connection clears the toast stack, so earlier connection messages do not
					// reappear in later stacked toasts.
					if(stateTemp1 == 3)
						clearMSGStackIfDeviceConnected();		
					
					// State 4 is the state this handler also uses to start auto-reconnect. With
					// the out-of-range alarm on, it raises a notification using the configured
					// sound and vibration settings.
					if(stateTemp1 == 4 &&
							devListSingl.getCommonParams().bOutOfRangeAlarm &&
							srfDeviceTemp != null){
						sdmHandler.showAutoDismissNotification("Device manager", "Device " + srfDeviceTemp.getDeviceName() + " is out of range",
								devListSingl.getCommonParams().bSoundOnOutOfRange,
								devListSingl.getCommonParams().strSoundOnOutOfRange,
								devListSingl.getCommonParams().bOutOfRangeAlarmVibrate,
                                "SDM_Channel_out_of_range"
										);
					}
				}
			}
			break;
			
			// The name is stored in the list even when it is null. Only a non-null name is sent to
			// the service and to the callbacks.
			case 118:
			{
				String sBleName = data.getString("string");
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:SioCommands.MSG_DEVICE_HASH: %s\n", sBleName);
				devListSingl.updateBleName(address, sBleName);
				if(sBleName != null)
				{
					setBleName(address, sBleName);
					callbacks.sendUpdateBleName(address, sBleName);
				}
	
			}	
				break;
	           
			// Scan data from an external device (112, 115) or a built-in reader. Built-in messages
			// carry the reader type in arg1, and every kind carries the antenna number in arg2.
			case 112:
			case 115:
			case BuiltInReaderManager.MSG_BUILTIN_DATA:
			case BuiltInReaderManager.MSG_BUILTIN_INVENTORY_DATA:
			{
				boolean isBuiltInData = false;
				
				if(msg.what == BuiltInReaderManager.MSG_BUILTIN_DATA || 
					msg.what == BuiltInReaderManager.MSG_BUILTIN_INVENTORY_DATA)
					isBuiltInData = true;
				
				int antennaId = msg.arg2;
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:SioCommands.MSG_RECEIVE_DATA: %d  isBuiltInData=%B Ant=%d\n", msg.what, isBuiltInData, antennaId);

				byte[] dataBytes = data.getByteArray("data");	
				String scanData = "";
				String genuineName = "";
				// Missing data becomes a single zero byte and scanData stays empty. The empty
				// string then takes the printable branch, since a zero byte alone fails
				// isPrintable.
				if(dataBytes == null)
				{
					SdmHandler.gLogger.putt("no data!!!\n");	
					dataBytes = new byte[1];
					dataBytes[0] = 0;
					
				}
				else
				{
					// For devices of scanner type 35, isITagDevice replaces the data or returns
					// null after acting on a button press. Null ends processing here, with nothing
					// posted.
					dataBytes = isITagDevice(srfDeviceTemp, dataBytes);
					if(dataBytes == null)
					{
						SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:SioCommands.MSG_RECEIVE_DATA: return. ITag action!!!\n");
						return;
					}

					// Decodes with the platform default charset.
					try {
						scanData = new String(dataBytes);
					} catch (Exception e) {
						scanData = "";		
					}
				} 
				// A scan is posted only when it is not exactly the heartbeat tag and neither the
				// monitor screen nor the clone screen is open. An empty scan never counts as the
				// heartbeat.
				boolean bNeedPostScan = !((scanData.length() != 0) && HeartbeatTag.equals(scanData)) && 
										  (!isMonitorEPCOpened && !isCloneIdOpen);
				if(!isBuiltInData)
				{
					SdmHandler.gLogger.putt("bNeedPostScan(stream_monitor_time=%d):%B    [HeartbeatTag=%s]\n", srfDeviceTemp.getScannerParams().stream_monitor_time, bNeedPostScan, HeartbeatTag);
				
					// Receiving the heartbeat stops the monitor timer, and it is restarted further
					// down, so each heartbeat starts a fresh countdown. Other data does not stop a
					// running timer while a tag is set.
					if(HeartbeatTag == null || HeartbeatTag.length() == 0 ||
						(HeartbeatTag.equals(scanData) && scanData.length() > 0)) {
						stopStreamMonitorTimer(address);
					}
			
				
					// A scanner in mode 3 consumes its own responses, so the scan is dropped
					// before it is counted or posted.
					ScannerHandler scHandler = null;
					if(bBounded)
						scHandler = mBTServiceBinder.getScanner(address);
					if(scHandler != null)
					{	
						if(scHandler.getMode() == 3)
						{
							SdmHandler.gLogger.putt("+++ MSG_RECEIVE_DATA. Scanner in MODE_CONFIG. return +++\n");
							return;	
						}
						// device settings open: the scan serves their tag operations below, the page gets none
						if(!scHandler.getPostingData())
							bNeedPostScan = false;
					}	
			
					// The scan counter feeds the every-third-scan genuine check below and in
					// checkGenuine.
					deviceAccessorSpp.setScans(srfDeviceTemp, srfDeviceTemp.getScans()+1);
					genuineName = srfDeviceTemp.getDeviceName();
					// A low-energy device with a known BLE name is checked by that name instead of
					// its list name.
					if(srfDeviceTemp.getDeviceType() == 2 && srfDeviceTemp.getBleName().length() > 0)
					{
						genuineName = srfDeviceTemp.getBleName();
					}
				}
			
				if(srfDeviceTemp != null)
				{
					SdmHandler.gLogger.putt("MSG_RECEIVE_DATA.genuinename: %s [ble name:%s]\n", genuineName, srfDeviceTemp.getBleName());
				}
				
				// readerType stays -1 for external devices, which keeps the releaseResource call
				// below for built-in readers only.
				int readerType = -1;
				if(isBuiltInData)
				{
					readerType = msg.arg1;
					genuineName =  BuiltInReader.builtInTypeToName(context, readerType);
				}

				String genuineInfoStr = "";
				// When posting is barred for this name, the disconnect dialog is scheduled and its
				// notice text is kept in genuineInfoStr. For a built-in reader the reader manager
				// is released.
				if (sdmHandler.isAuthenticationPostingBan(genuineName, readerType)) {
					String dialogAddress = address;
					// An empty address makes showGenuineDisconnectDialog skip its toast in the
					// registered case, since a built-in reader has no device address.
					if (isBuiltInData) {
						dialogAddress = "";
					}
					genuineInfoStr = showGenuineDisconnectDialog(dialogAddress, genuineName, "");

					if (readerType >= 0) {
						BuiltInReaderManager readerManager = sdmHandler.getBuildInReaderManager();
						if (readerManager != null) {
							readerManager.releaseResource();
						}
					}
				}
				else if (!isBuiltInData) {
					// For an external device, checkGenuine returns nag text on every third scan of
					// a non-genuine device and an empty string otherwise.
					genuineInfoStr = checkGenuine(address, genuineName, srfDeviceTemp);
				}

				// a device that is not genuine is reported as unlicensed on every third scan
				boolean isCurGenuine = true;
				if(srfDeviceTemp != null)
					isCurGenuine = srfDeviceTemp.getGenuine() ||  srfDeviceTemp.getScans() % 3 != 0;
						
				SdmHandler.gLogger.putt("MSG_RECEIVE_DATA.isCurGenuine: %B\n", isCurGenuine);

				boolean noticeGenuine = false;
				// Raw-mode devices post the clipped bytes with no text handling, and only when
				// posting is allowed.
				if(!isBuiltInData && srfDeviceTemp.getRawMode())
				{
					if(bNeedPostScan)
					{
						dataBytes = doClip(dataBytes);
						callbacks.onReceiveRawData(address, dataBytes, antennaId, genuineInfoStr);
						noticeGenuine = true;
					}
				}
				else if(isPrintable(dataBytes) || scanData.length() == 0)
				{
					
					if(!isCurGenuine)
					{
						SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_RECEIVE_DATA: %s\n","Unlicensed SDM");
					}
					else
						SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_RECEIVE_DATA: %s\n",scanData);	
					
					long curTime = Calendar.getInstance().getTimeInMillis();
					
					// While the scanner-option screen is open for this device, a stored tag ID
					// turns the scan into a write of that ID. The scan itself is not posted.
					if(!isBuiltInData && deviceAccessorSpp.getScannerOptionOpened(srfDeviceTemp))
					{
						String arrd = deviceAccessorSpp.getTagID(srfDeviceTemp);
						if(arrd != null && arrd.length() > 0)
						{
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									DeviceSettingsFragment.notifyOperationDone(address, 0, 0);
								}
							});
							writeEPC(address, arrd);	
						}else{
							// Integer division by 1000 means a new toast appears only once at
							// least 5000 ms have passed since the last one.
							if((curTime - m_lastignoretime) / 1000 > 4)
							{
								SdmHandler.gLogger.putt("Scanning is ignored when Writing Tag\n");
								showToast("Scanning is ignored when Writing Tag", address);
								m_lastignoretime = curTime;
							}
						}
					} else if (isMonitorEPCOpened) {
						String deviceName = "built-in";
						if(srfDeviceTemp != null) {
							deviceName = srfDeviceTemp.getDeviceName();
						}
						Intent intentTemp = new Intent("scan_data_event");
						intentTemp.putExtra("device_address", address);
						intentTemp.putExtra("device_name", deviceName);
						intentTemp.putExtra("scan_data", scanData);
						LocalBroadcastManager.getInstance(context).sendBroadcast(intentTemp);	
					} else if(isCloneIdOpen){
						SdmHandler.gLogger.putt("Scanning is ignored when clonning id\n");
						Intent intentTemp = new Intent("scan_data_event");
						intentTemp.putExtra("scan_data", scanData);
						LocalBroadcastManager.getInstance(context).sendBroadcast(intentTemp);
					}
					else if (!isBuiltInData && ScannerHandler.isDeviceScanfob(srfDeviceTemp.getDeviceName())
							&& scanData.equals("FN")) {
						++keyboardShowCounter;
						if(keyboardShowCounter % 2 == 0) {
							sdmHandler.showSoftKeybord();
						} else {
							sdmHandler.hideSoftKeyboard();
						}
					} else {
						if(!isBuiltInData)
						{
							if(HeartbeatTag != null && HeartbeatTag.length() > 0 && 
									HeartbeatTag.equals(scanData) && scanData.length() > 0)
							{
								// start stream monitoring if the message received from the scanner is defined as heartbeat message 
								if(srfDeviceTemp.getScannerParams().stream_monitor_time > 0 &&
										deviceAccessorSpp.getTimerStreamMonitor(srfDeviceTemp) == null)
								{
									startStreamMonitorTimer(address);
								}
							}
						}

						// Built-in data is posted even when bNeedPostScan is false. Both filters
						// return early, which also skips the sound and the final onReceiveData
						// notice.
						if(bNeedPostScan || isBuiltInData)
						{
							if(sdmHandler.isScanFiltered(scanData, antennaId)) {
								SdmHandler.gLogger.putt("DeviceHandler. SCAN DATA FILTERED !!!!\n");
								callbacks.onScanFiltered(address,scanData);
								// isFilterNoticeDisabled defaults to true, so the status notice
								// appears only when the user turns the option off.
								if(!isFilterNoticeDisabled())
									sdmHandler.startStatusUpdateTimer("Device Manager", getFilterMsg(scanData),1000000, 1000000);
								return;
							}
							if(sdmHandler.isScanFilteredByFilterTable(scanData)) {
								SdmHandler.gLogger.putt("DeviceHandler. SCAN DATA FILTERED BY FILTER TABLE !!!!\n");
								callbacks.onScanFiltered(address,scanData);
								if(!isFilterNoticeDisabled())
									sdmHandler.startStatusUpdateTimer("Device Manager","Data "+scanData+" was filtered by Filter table",1000000, 1000000);
								return;
							}
							// The order matters. Clipping comes before the FAC filter, which
							// splits at the first ':'. The name prefix ": " is added afterwards,
							// so the filter never splits on it. Padding counts the whole string,
							// prefix included. With fixed_number_digits 6 and no prefix, "1234"
							// becomes "001234".
							if(!isBuiltInData)
							{
								scanData = doClip(scanData);
								scanData = doFACfilter(scanData);
								if(srfDeviceTemp != null)
									scanData = doPostConnectionDeviceName(scanData, srfDeviceTemp.getDeviceName());
								String add_zero = "";
								int fixed_number_digits = srfDeviceTemp.getScannerParams().fixed_number_digits;
								if(fixed_number_digits > 0 && scanData.length() < fixed_number_digits)
								{
									int zeros_amount = fixed_number_digits - scanData.length(); 		
									for(int index = 0; index < zeros_amount; index++)
										add_zero += "0";
								}
								scanData = add_zero + scanData;
								scanData = antennaPost(srfDeviceTemp, scanData, antennaId);
								noticeGenuine = true;
								callbacks.onReceiveString(address, scanData, antennaId, genuineInfoStr);
				
							}else{
								// While an EPC write is pending, reader-type-6 data is taken as
								// the new EPC and written to the target tag instead of being
								// posted.
								if(isBuiltInData && msg.arg1 == 6 && isTryingToWriteEPCOnBuiltIn(scanData))
								{
									SdmHandler.gLogger.putt("DeviceHandler.try to write EPC to builtIn1\n");
									writeEPCToBuiltIn(1, scanData);
									return;
								}
								scanData = doClip(scanData);
								scanData = doFACfilter(scanData);
									
								// A built-in reader has no list entry, so its prefix is the reader
								// manager's string for the reader type.
								if(srfDeviceTemp != null)
									scanData = doPostConnectionDeviceName(scanData, srfDeviceTemp.getDeviceName());
								else if(isBuiltInData)
 									{
 										if (sdmHandler.getBuildInReaderManager() != null ) {
 											scanData = doPostConnectionDeviceName(scanData, sdmHandler.getBuildInReaderManager().getStringRepresentation(readerType));
    									}
 									}

								if(srfDeviceTemp != null)
									scanData = antennaPost(srfDeviceTemp, scanData, antennaId);

								// A non-empty notice from showGenuineDisconnectDialog replaces the
								// scan text, so the notice is posted in place of the data.
								if (genuineInfoStr.length() > 0)
									scanData = genuineInfoStr;
								noticeGenuine = true;
								callbacks.onReceiveData(address, 1, msg.arg1, antennaId, scanData);
							}

							// The scan sound plays only for posted data. On one device model, a
							// reader-type-6 scan swaps a sound file name containing "A9Barcode"
							// for a fixed file under external storage.
							if(devListSingl.getCommonParams().bSound_on_scan && 
									devListSingl.getCommonParams().strSoundOnScan.length() > 0)
							{
								String sound_file = devListSingl.getCommonParams().strSoundOnScan;
								if(Build.MODEL.contains("PDT-90P")) {
									if(sound_file.contains("A9Barcode") && msg.arg1 == 6) {
										sound_file = Environment.getExternalStorageDirectory().getAbsolutePath() + "/media/alarms/A9UHF.mp3";
									}
									SdmHandler.gLogger.putt("DeviceHandler.PDT-90P[BuiltInReaderType=%d].soud_file: %s\n", msg.arg1,sound_file);
								}
								UtilsSDM.doPlaysound(context, sound_file, true);
							}
						}
					}
				}
				else
				{
					// data that is not printable
					if(isBuiltInData)
					{
						if(msg.arg1 == 6 && isTryingToWriteEPCOnBuiltIn(scanData))
						{
							SdmHandler.gLogger.putt("DeviceHandler.try to write EPC to builtIn2\n");
							writeEPCToBuiltIn(1, scanData);
							return;
						}
						scanData = doClip(scanData);
						scanData = doFACfilter(scanData);

						if(srfDeviceTemp != null)
							scanData = doPostConnectionDeviceName(scanData, srfDeviceTemp.getDeviceName());
						else if (sdmHandler.getBuildInReaderManager() != null)
							scanData = doPostConnectionDeviceName(scanData, sdmHandler.getBuildInReaderManager().getStringRepresentation(msg.arg1));

						scanData = antennaPost(srfDeviceTemp, scanData, antennaId);

						if (genuineInfoStr.length() > 0)
							scanData = genuineInfoStr;
						noticeGenuine = true;
						callbacks.onReceiveData(address, 1, msg.arg1, antennaId, scanData);
					}
					else if(bNeedPostScan)
					{
						dataBytes = doClip(dataBytes);
						callbacks.onReceiveBytes(address, dataBytes, antennaId, genuineInfoStr);
						noticeGenuine = true;
					}
				}
				
				// Sends the bare per-address receive notice once for any posting above. Filtered,
				// ignored or diverted scans send no notice.
				if(noticeGenuine)
				{
					callbacks.onReceiveData(address);
				}					
			}
				break;
			
			// The raw PAC hex string is broadcast only while a wizard screen that uses it is
			// visible. For the FAC wizard it must also be non-null.
			case 183:
			{
				
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_NF4_RAW_PAC\n");	
				String rawPacHexString =  data.getString("string");
				SdmHandler.gLogger.putt("rawPacHexString : %s\n", rawPacHexString);
				if(NF4PacWizardActivity.isVisible() || (NF4FACWizardActivity.isVisible() && rawPacHexString != null))
				{
					SdmHandler.gLogger.putt("Scanning is ignored when raw pac\n");
					Intent intentTemp = null;
					intentTemp = new Intent("raw_pac_data_event");
					intentTemp.putExtra("raw_pac", rawPacHexString);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intentTemp);	
				}
			}
				break;

			case 203:
				{
					int cmode_result;
					cmode_result = msg.arg1;
					SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_SDM_CMODE_RESPONSE: %d\n", cmode_result);
					Intent intentTemp3 = new Intent("write_epc_cmode_cmd_response");
					intentTemp3.putExtra("device_address", address);
					intentTemp3.putExtra("cmode_result", cmode_result);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intentTemp3);
				}
				break;
			// The reported working mode is stored in the scanner parameters and saved for the
			// address.
			case 207:
			{
				String mode = data.getString("string");
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_SCANNER_MODE: %s\n", mode);
				ScannerParams scannerParams = srfDeviceTemp.getScannerParams();
				scannerParams.scanner_working_mode = mode;
				SdmHandler.gLogger.putt("DeviceHandler.UpdateScannerParameters[%s]: scanner_working_mode=%s\n", address, mode);
				devListSingl.UpdateScannerParameters(address, scannerParams);
				break;	
			}

            // getBleDevice is dereferenced directly here and in case 181, so these messages need a
            // device with a low-energy connection object.
            case 180:
            {
                int tru_mode = msg.arg1;
                SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:BluetoothService.MESSAGE_SET_TRUCONNECT_MODE: tru_mode:%d\n", tru_mode);
				LeDevice bleDevice = deviceAccessorSpp.getBleDevice(srfDeviceTemp);
				bleDevice.writeMode(tru_mode);
			}
                break;
            case 181: {
                SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:BluetoothService.MESSAGE_GET_TRUCONNECT_MODE\n");
                deviceAccessorSpp.getBleDevice(srfDeviceTemp).readMode();
            }
                break;
            // Converts the reported mode for sendTruconnectMode: 1 becomes 0, 3 becomes 1, and any
            // other value becomes -1.
            case 211:
            {
                int mode = msg.arg1;
                int truconnectMode = -1;
                if(mode == 1)
                    truconnectMode = 0;
                else if(mode == 3)
                    truconnectMode = 1;

                SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_TRUCONNECT_MODE: %d -> %d\n", mode, truconnectMode);

                callbacks.sendTruconnectMode(address, truconnectMode);
            }
                break;

            // Disconnects through disconnectLost, which the log marks as the path followed by
            // auto-reconnect.
            case 1162:
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:disconnect from device and autoreconnect next\n");
                    sdmHandler.disconnectLost(address);
                    break;
			}
		}

		@Override
		public void BtCmdProcDataObj(String address, int mes_cmd, Object msg_obj) {
			
			SdmHandler.gLogger.putt("Handler.BtCmdProcDataObj [%s]: cmd:%d\n", address, mes_cmd);
			switch (mes_cmd)
			{
			case 177:
				NdefMessage msgTemp = (NdefMessage)msg_obj;
				processNDEF(address, msgTemp);
				break;

			case 168:
				callbacks.onReceiveData(address, 4, 0, 0, msg_obj);

				break;
			}
		}

		// Handles every record of the message. It may launch an app or a viewer for link-like
		// records, and it always forwards the record text to the service clients as message 115.
		public void processNDEF(String address, NdefMessage msg)
		{
			if(msg == null) return;
			NdefRecord[] records = msg.getRecords();
			if(records == null || records.length==0)
				return;
			
			SdmHandler.gLogger.putt("DeviceHandler.processNDEF. records: %d \n", records.length);

			for(int i=0; i < records.length; i++ )
			{
				NdefRecord record = records[i];
				String recordDataText = NDEFMessageParser.getRecordData(record);
				// Newlines are removed so the text can be used as a package name or URI.
				recordDataText = recordDataText.replace("\n", "");
				byte[] byteType = record.getType();
				
			
				// Only RTD_URI records, TNF 3 (absolute URI) and TNF 4 (external type) may launch
				// anything, and only when launching with scan data is enabled.
				if (devListSingl.getCommonParams().bLaunchAppWithScanData 
						&& record.getType() != null 
						&& ((Arrays.equals(byteType, NdefRecord.RTD_URI)) 
								|| (record.getTnf() == 3) || (record.getTnf() == 4)))
				{
					try{
						PackageManager packageManager = context.getPackageManager();
						
						
						Intent intent = null;
						// A record whose text is an installed package name starts that app
						// directly. In that case intent stays null, so the chooser below is
						// skipped.
						Intent intentLunchByPkgName = packageManager.getLaunchIntentForPackage(recordDataText);

						if(intentLunchByPkgName != null)
						{
							SdmHandler.gLogger.putt("DeviceHandler. launch intent by package\n");
						    context.startActivity(intentLunchByPkgName);
						}
						else {
							Uri uri = null;

							// Text wrapped in BEGIN:VCARD and END:VCARD is opened as "text/vcard".
							// Any other text is parsed as a view URI.
							if (recordDataText.startsWith("BEGIN:VCARD") && recordDataText.endsWith("END:VCARD")) {
								SdmHandler.gLogger.putt("DeviceHandler. launch intent by vCard\n");
								intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.parse(recordDataText), "text/vcard");
							}
							else {
								uri = Uri.parse(recordDataText);
								intent = new Intent(Intent.ACTION_VIEW, uri);
							}
						}

						// resolveActivity returning null means no installed app handles the
						// intent, and nothing is started.
						if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Intent intentTemp = Intent.createChooser(intent, "Open With");
							intentTemp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intentTemp);
						}
					}catch(NullPointerException e){
						SdmHandler.gLogger.putt("DeviceHandler.parse URI %s\n",e);
					}catch (Exception e) {
						SdmHandler.gLogger.putt("DeviceHandler.parse URI Exception %s\n",e);
					}
				}
				
				Bundle bundle = new Bundle();	
				
				byte[] dataBytes = recordDataText.getBytes();	
				bundle.putByteArray("data", dataBytes);
				
				// 115 is one of the receive-data codes handled in BtCmdProcData, and arg1 carries
				// the byte length. Nothing is sent while the service is unbound.
				if(mBTServiceBinder != null)
					mBTServiceBinder.sendDataToClients(115, address, dataBytes != null ? dataBytes.length : 0, -1, "", bundle);			
			}			
		}
		 
		// True only when an EPC write is enabled, a target tag is set and the text is non-empty.
		// Any exception counts as false.
		public boolean isTryingToWriteEPCOnBuiltIn(String txt)
		{
			try {			
				if(EpcWriteState.writeEnabled && EpcWriteState.targetTag != null && txt != null && txt.length() > 0)
				{					
					return true;				
				}
			} catch (Exception e) {
				SdmHandler.gLogger.putt("isTryingToWriteEPCOnBuiltIn.Exception:%s\n",e.getMessage());
			}
			
			return false;
		}
		
	};
		
	/**
	 * Links this handler to BluetoothService. A successful connect installs mDHInterface as the
	 * service callback and registers this client with code 100.
	 */
	private ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,	IBinder binder) 
		{
			// A null binder leaves bBounded false, so every request that checks it is dropped.
			mBTServiceBinder = binder != null ? ((BluetoothService.BTServiceBinder)binder).getService() : null;
			if(mBTServiceBinder != null)
			{
				bBounded = true;
				mBTServiceBinder.SetDeviceHandlerInterface(mDHInterface);		
				mBTServiceBinder.SetContext(DeviceHandler.this.context);
				Message msgService = Message.obtain(null, 100);   			
				mBTServiceBinder.IncomingProc(msgService); 
				SdmHandler.gLogger.putt("DeviceHandler. onBTServiceConnected\n");
			}
			else
				SdmHandler.gLogger.putt("DeviceHandler. BTServiceBinder == null !!!\n");			
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			// The service went away unexpectedly. Clearing the binder and the flag makes the
			// request methods drop their messages until the next bind.
			SdmHandler.gLogger.putt("DeviceHandler. onServiceDisconnected\n");
			mBTServiceBinder = null;
			bBounded = false;
		}
	};


    @SuppressWarnings("deprecation")
    private void ParseBluetoothState(final String Address, int state) {
        SdmHandler.gLogger.putt("DeviceHandler.ParseBluetoothState: [%s] state=%d\n", Address, state);
        final SioDevice dev = devListSingl.getDevice(Address);
        if (dev != null) {
            devListSingl.setConnectionState(Address, state);

            final int DevType = dev.getDeviceType();

            // While an auto-reconnect timer is running, every report except state 3 is ignored
            // here. The progress and failure handling then does not fight with the timer.
            if (deviceAccessorSpp.getTimerAutoReconnect(dev) != null && state != 3) {
                SdmHandler.gLogger.putt("DeviceHandler.ParseBluetoothState: autoreconnectProc\n");
                return;
            }
            ProcessConnectionState(Address, state);

            if (state != 3) {
                // Any state other than connected resets the battery level to -1.
                deviceAccessorSpp.setBattLevel(dev, -1);    // reset battery meter
            }

            switch (state) {
                case 0: {
                    // Stream-monitor state 4 is set just before the monitor disconnects the
                    // device. The reconnect is scheduled 2300 ms after the resulting disconnect.
                    if (deviceAccessorSpp.getStreamMonitorState(dev) == 4) {
                        final String Name = dev.getDeviceName();
                        // reconnect after a short delay
                        new Handler().postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        SdmHandler.gLogger.putt("DeviceHandler. Connect afrer 2300 ms");
                                        sdmHandler.connect(Address, Name);
                                    }
                                },
                                2300);
                    }
                    break;
                }

                case 3: {
                    String name = dev.getDeviceName();

                    // For device types 1, 2 and 11, an empty name is read from the Android
                    // BluetoothAdapter and saved to the list.
                    if (name == null || name.length() == 0) {
                        if (DevType == 1 || DevType == 2 || DevType == 11) {
                            // get bluetoothDevice from address and call "getName"
                            BluetoothAdapter bluetoothAdapter = UtilsSDM.getBluetoothAdapter(this.context);
                            if (bluetoothAdapter != null) {
                                BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(Address);
                                if (bluetoothDevice != null) {
                                    name = bluetoothDevice.getName();
                                    devListSingl.updateName(Address, name);
                                }
                            }
                        }
                    }

                    UpdateBluetoothDeviceType(dev);

                    // Only types 1 and 4 start the first-command timer here.
                    if (DevType == 1 || DevType == 4) {
                        // startFirstCommand gets 50 for Welvavex devices and 1000 for all others.
                        int timerCnt = sdmHandler.isWelvavexDevice(Address) ? 50 : 1000;
                        startFirstCommand(Address, timerCnt, false);
                    }

                    // everything connected, stop autoreconnect
                    stopAutoReconnectTimer(Address);

                    // Scanner type 37 never gets the genuine warning on connect.
                    int scannerType = ScannerHandler.detectScannerType(dev.getDeviceName(), DevType == 1);
                    if (scannerType != 37) {
                        if (bShowWarning)
                            showGenuineWarning(dev);
                    } else {
                        SdmHandler.gLogger.putt("DeviceHandler.ParseBluetoothState: autoreconnectProc\n");
                    }

                    // A reconnect that followed a stream-monitor disconnect moves the monitor
                    // state from 4 to 1 and reports it.
                    if (HeartbeatTag != null && HeartbeatTag.length() > 0 &&
                            deviceAccessorSpp.getStreamMonitorState(dev) == 4) {
                        deviceAccessorSpp.setStreamMonitorState(dev, 1);
                        CallbacksSender.getInstance().onDataStreamMonitorState(Address, 1);
                    }
                    break;
                }

                case 4: {
                    // Auto-reconnect starts only for types 1 and 4 with the option on, and never
                    // twice, because an existing timer blocks a new one.
                    if ((dev.getDeviceType() == 1 || dev.getDeviceType() == 4)
                            && devListSingl.getCommonParams().bAutoReconnect
                            && deviceAccessorSpp.getTimerAutoReconnect(dev) == null) {
                        StartAutoReconnectSPPandUSB(Address);
                    }
                    break;
                }

                default:
                    break;
            } // switch

            SdmHandler.gLogger.putt("DeviceManagerActivity.sendConnectionState [%d] %s)\n", state, Address);
        } // dev!null
        else {
            // The device was removed from the list, so only the progress dialog is closed.
            SdmHandler.gLogger.putt("DeviceHandler.CMD_DISMISS if device already removed [%s])\n", Address);
            //if device already removed
            MakeProgress(Address, 4, "");    //clean
        }
    }

    private void ProcessKeyEvent(int keyCode, int keyAction) {
        // Action 0 is KeyEvent.ACTION_DOWN, so only key-down events can match. The result is only
        // logged.
        boolean bCmodeAction = checkTriggerKeyCode(0, keyCode, keyAction);
        SdmHandler.gLogger.putt("DeviceHandler.ProcessKeyEvent[bCmodeAction: %B]\n", bCmodeAction);
    }   // ProcessKeyEvent

    /**
     * Turns user-data posting off by setting the first format entry, but only when another format
     * is active. The old format is kept in lastUserDataFormat for enableUserDataPost.
     */
    private void disableUserDataPost(String DeviceAddress) {
        SdmHandler.gLogger.putt("DeviceHandler. disableUserDataPost %s\n", DeviceAddress);
        ScannerParams scanParams = sdmHandler.getScannerSettings(DeviceAddress);
        if (scanParams != null) {
            if (!scanParams.userdata_posting_format.equals(Constants.USER_DATA_POSTING_FORMAT_LIST[0])) {
                SdmHandler.gLogger.putt("DeviceHandler. disableUserDataPost set off\n");
                lastUserDataFormat = scanParams.userdata_posting_format;
                scanParams.userdata_posting_format = Constants.USER_DATA_POSTING_FORMAT_LIST[0];
                sdmHandler.setScannerSettings(DeviceAddress, scanParams);
            }
        }
    }

    /**
     * Restores the format saved by disableUserDataPost, if one was saved. The same saved value is
     * used whatever the address.
     */
    private void enableUserDataPost(String DeviceAddress) {
        SdmHandler.gLogger.putt("DeviceHandler. enableUserDataPost %s\n", DeviceAddress);
        ScannerParams scanParams = sdmHandler.getScannerSettings(DeviceAddress);
        if (scanParams != null) {
            if (lastUserDataFormat != null) {
                SdmHandler.gLogger.putt("DeviceHandler. disableUserDataPost set %s\n", lastUserDataFormat);
                scanParams.userdata_posting_format = lastUserDataFormat;
                sdmHandler.setScannerSettings(DeviceAddress, scanParams);
            }
        }
    }

    /**
     * Defaults to true, so filter notices stay hidden unless the preference is set to false.
     */
    private boolean isFilterNoticeDisabled() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        return sharedPreferences
                .getBoolean("pref_disable_filter_notice", true);
    }

    /**
     * Trims scan text as set in the preferences. With leading-zero removal on, clip 1 and end clip
     * 1, "0012345" becomes "12345" and then "234".
     */
    private String doClip(String val) {
        String valOut = val;
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        boolean isClipEnabled = sharedPreferences
                .getBoolean("pref_clip_scan_data_btn", false);
        if (isClipEnabled == true) {
            SdmHandler.gLogger.putt("doClip String\n");
            int clip_left = sharedPreferences
                    .getInt("filter_clip_at_start_sdm", 0);

            int clip_right = sharedPreferences
                    .getInt("filter_clip_at_end_sdm", 0);

            boolean cutLeadingZero = sharedPreferences
                    .getBoolean("do_not_post_leading_0_sdm", false);
            if (cutLeadingZero) {
                if (val != null && val.length() > 0)
                    valOut = valOut.replaceFirst("^0*", "");
            }
            // Clipping applies only when the two counts together are shorter than the text.
            // Clipping 3 and 3 from "12345" leaves it unchanged.
            if( (clip_left + clip_right ) < valOut.length() ) {
                try {
                    valOut = valOut.substring(clip_left, valOut.length() - clip_right);
                } catch (IndexOutOfBoundsException ie) {
                    SdmHandler.gLogger.putt("doClip %s\n", ie.getMessage());
                }
            }
        }
        return valOut;
    }

    /**
     * With the option on, the device name is put in front of the text, so "12345" from Reader1
     * posts as "Reader1: 12345".
     */
    private String doPostConnectionDeviceName(String valOut, String Name) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());

        boolean isPostConnectionNameEnabled = sharedPreferences
                .getBoolean("pref_post_connection_name", false);
        if (isPostConnectionNameEnabled == true) {
            SdmHandler.gLogger.putt("doPostConnectionDeviceName\n");
            valOut = Name + ": " + valOut;
        }
        return valOut;
    }
    /**
     * Any text that is not a decimal int, the empty string included, gives -1. The callers read -1
     * as "not a number".
     */
    private int parseStringToInt(String val) {
        int result = -1;
        try {
            result = Integer.valueOf(val);
        } catch (NumberFormatException e) {
            result = -1;
        }
        return result;
    }

    /**
     * Splits "FAC:value" at the first colon. With the filter on and a FAC that does not match, the
     * value alone is posted. With a matching FAC, the batch value is added to the number or put in
     * front of the text.
     */
    private String doFACfilter(String valOut) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        boolean isFACFilterEnabled = sharedPreferences
                .getBoolean("filter_fac_enable_sdm", false);
        if (isFACFilterEnabled == true && valOut.contains(":") ) {
            SdmHandler.gLogger.putt("doFACfilter %s\n", valOut);
            String FAC_Value = sharedPreferences
                    .getString("filter_fac_value_sdm", "");
            String FAC_Scan_Value = valOut.substring(0, valOut.indexOf(":") );
            String Scaned_FAC_Value = valOut.substring(valOut.indexOf(":") +1, valOut.length() );
            // if scaned value is not match code
            if (FAC_Value == null || FAC_Value.length() <= 0 || !FAC_Scan_Value.equals(FAC_Value)) {
                valOut = Scaned_FAC_Value;
            } else //FAC ok
            {
                SdmHandler.gLogger.putt("doFACfilter fac equals\n" , FAC_Scan_Value );
                String matchBatchValue = sharedPreferences
                        .getString("filter_match_batch_value_sdm", " ");
                // The default " " means no batch value, and then a matching scan stays unchanged.
                // With FAC "12" and batch "1000", "12:345" becomes "1345".
                if (matchBatchValue != null && !matchBatchValue.equals(" ")) {
                    int batchPart = parseStringToInt(matchBatchValue);
                    String last_ch = "\r";
                    // A carriage return is removed before parsing and put back only when it was
                    // found after the first character. "345\r" gives a result ending in "\r".
                    int iCR = Scaned_FAC_Value.indexOf( last_ch );
                    if( iCR >= 0 )
                        Scaned_FAC_Value = Scaned_FAC_Value.replace( last_ch, "");

                    int rcvPart  = parseStringToInt(Scaned_FAC_Value);
                    // When either part is not a number, the batch text is put in front instead.
                    // With batch "A" and value "345", the result is "A345".
                    if( batchPart == -1 || rcvPart == -1 )
                        valOut = matchBatchValue + Scaned_FAC_Value + (iCR > 0 ? last_ch : "" );
                    else
                        valOut = "" + (batchPart + rcvPart) + (iCR > 0 ? last_ch : "" );
                }
            }
        }
        return valOut;
    }

    /**
     * Compares bonded devices to the address without regard to case. It returns true only when a
     * matching device was unbonded without an exception, and false when none matched.
     */
    private boolean checkIsDevicePairedAndTryUnpair(String Address)
    {
        BluetoothAdapter mBluetoothAdapter = UtilsSDM.getBluetoothAdapter(context);
        boolean bPaired = false;
        if( mBluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevs = mBluetoothAdapter.getBondedDevices();
            if( pairedDevs != null )
            {
                SdmHandler.gLogger.putt("BT checkIsDevicePaired:\n");
                for( BluetoothDevice bdev : pairedDevs )
                {
                    if( bdev.getAddress().equalsIgnoreCase( Address))
                    {
                        bPaired = unpairDevice(bdev);
                    }
                }
            }
        }
        return bPaired;
    }

    /**
     * Shows a bottom popup asking for the setup barcodes, or dismisses it. Dismissing also toasts
     * a setup-done message chosen by the name checks, with the fourth string as the fallback.
     */
    private void doShowScannerSetupHelp( SioDevice dev, boolean bshow )
    {
        SdmHandler.gLogger.putt("doShowScannerSetupHelp\n");
        if( bshow == true ) {
            m_ConfigurePopup = new PopupWindow();

            LinearLayout layout = new LinearLayout( context);
            TextView tv = new TextView( context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setOrientation(LinearLayout.VERTICAL);
            tv.setText( context.getResources().getString( R.string.please_scan_3_barcode_sdm ) );
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.addView(tv, params);
            m_ConfigurePopup.setContentView(layout);
            m_ConfigurePopup.showAtLocation(layout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10 );
            m_ConfigurePopup.update(0, 10, 300, 80); } //bshow
        else
        {
            if( m_ConfigurePopup != null )
            {
                if( m_ConfigurePopup.isShowing())
                {
                    m_ConfigurePopup.dismiss();
                    String deviceName = dev.getDeviceName();
                    if(  deviceName != null )
                    {
                        if(  ScannerHandler.isDeviceScanfob2002i( deviceName ))
                        showToast( context.getResources().getString(R.string.scanfob_2002_setup_correctly_sdm ), dev.getDeviceAddr() );
                        else
                        if( ScannerHandler.isDeviceScanfob2Di( deviceName ))
                            showToast( context.getResources().getString(R.string.scanfob_3002_setup_correctly_sdm ), dev.getDeviceAddr() );
                        else
                        if( ScannerHandler.isDeviceScanfob4000i( deviceName ))
                            showToast( context.getResources().getString(R.string.scanfob_4000_setup_correctly_sdm ), dev.getDeviceAddr() );
                        else
                            showToast( context.getResources().getString(R.string.scanfob_2006_setup_correctly_sdm ), dev.getDeviceAddr() );
                    } // device != null
                    else
                    {
                        showToast( context.getResources().getString(R.string.scanfob_2006_setup_correctly_sdm ), dev.getDeviceAddr() );
                    }
                } // showing
            }
        }
    }


    /**
     * Either button ends in a disconnect. OK first turns constant read off and disconnects 200 ms
     * later, giving that command time to go out before the link closes.
     */
    private void askDisablCMode(final SioDevice device, Context c)
    {
        AlertDialog.Builder diagBuilder = new AlertDialog.Builder(DeviceManagerActivity.instance);
        diagBuilder.setCancelable(false);
        diagBuilder.setTitle("Constant Read Mode");
        diagBuilder.setMessage(String.format("%s\nhas cMode ON.\nSet cMode OFF and disconnect?",
                                             device.getDeviceName() ));

        diagBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SdmHandler.gLogger.putt("DeviceHandler. askDisablCMode. Selected: OK\n");
                setConstantRead(device.getDeviceAddr(), false, false);

                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                SdmHandler.gLogger.putt("DeviceHandler. postDelayed 200ms\n");
                                doConnectDisconnect(device, 0);
                            }
                        },
                        200);
            }
        });
        diagBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SdmHandler.gLogger.putt("DeviceHandler. askDisablCMode. Selected: CANCEL\n");
                doConnectDisconnect(device, 0);
            }});
        diagBuilder.create().show();
    }

    /**
     * Asks which device is attached, with index 0 being the current name. OK renames the device to
     * any other selected entry and starts the first-command timer. Closing the dialog by either
     * button reports state 3 through setBLEState.
     */
    @TargetApi(17)
    private void doShowBLEAttachedToBlueSnapDeviceChoice( String title, final String[] values,
                                                          final SioDevice dev, final int iDelay)
    {
        final String[] items =  values.clone();

        SdmHandler.gLogger.putt("doShowBLEAttachedToBlueSnapDeviceChoice has %d records\n", values.length );
        AlertDialog.Builder diagBuilder = new AlertDialog.Builder( DeviceManagerActivity.instance );
        diagBuilder.setCancelable( false );
        diagBuilder.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialog, int which) {
                SdmHandler.gLogger.putt("doShowBLEAttachedToBlueSnapDeviceChoice OK\n" );
                if( select_type_attached_bluesnap > 0 ) {
                    updateDeviceWithNewName( dev, values[ select_type_attached_bluesnap ]);
                }
                startFirstCommandTimer( dev.getDeviceAddr(), iDelay, 20000 );
            }
        });
        diagBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SdmHandler.gLogger.putt("doShowBLEAttachedToBlueSnapDeviceChoice Cancel\n" );
                    }
                });
        try {
            // Encoding the title to UTF-8 and decoding it back yields the same string.
            // UnsupportedEncodingException is required by the API but cannot happen for UTF-8.
            diagBuilder.setTitle(new String(title.getBytes("UTF8"), "UTF8"));
        }
        catch( UnsupportedEncodingException ee )
        {
            ee.printStackTrace();
        }
        // The selection is stored in select_type_attached_bluesnap as soon as it is tapped, and OK
        // reads it from there.
        diagBuilder.setSingleChoiceItems( items, select_type_attached_bluesnap, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int value)
            {
                SdmHandler.gLogger.putt("doShowBLEAttachedToBlueSnapDeviceChoice type: %s\n" , values[value] );
                select_type_attached_bluesnap = value;
            }
        });
        diagBuilder.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss( DialogInterface dialog )
            {
                setBLEState( dev.getDeviceAddr(), 3 );
            }
        });
        diagBuilder.create().show();
    } // doShowBLEAttachedToBlueSnapDeviceChoice

    private void clearMSGStackIfDeviceConnected()
    {
        SdmHandler.gLogger.putt("DeviceHandler.clearMSGStackIfDeviceConnected\n" );
        if( toastQueue != null && toastQueue.size() > 0 )
        {
            toastQueue.clear();
        }
    } // private clearStackIfDeviceConnected


    /**
     * Decides from the registration level what to do when posting is barred. Level 2 or above just
     * toasts msgOnScreen. Below that it schedules toasts, a dialog and a disconnect, and returns
     * the toast text that the receive path posts in place of the data.
     */
    private String showGenuineDisconnectDialog(final String DeviceAddress, final String DeviceName, String msgOnScreen)
    {
        String msgToast = "";
        boolean bRegistered;

        String regKey = sdmHandler.getRegKey();
        int regCodeType = sdmHandler.checkRegistrationCode(regKey);
        int regLevelCount = sdmHandler.getRegisterLevel();
        String keyName;

        // Only the registration level decides; regCodeType is only logged.
        if( regLevelCount >= 2 ) {
            keyName = "";
            bRegistered = true;
        } else {
            keyName = "\"Power Upgrade key\"";
            bRegistered = false;
        }
        SdmHandler.gLogger.putt(String.format("isAppRegistered: %B [type: %d]\n", bRegistered, regCodeType));
        if( bRegistered == false )
        {
            if( DeviceAddress.length() > 0 )
                String.format("[%s]", DeviceAddress);
            String deviceLabel = DeviceName;
            // A name containing "Allegro" is described as the built-in RS232 port in the message.
            if( DeviceName.contains("Allegro"))
                deviceLabel = "built-in RS232 port";
            final String Message = String.format("%s\n%s required to post data from %s.\n" +
                            "Please contact vendor.example regarding licensing for this type device\n%s",
                    DeviceName, keyName, deviceLabel, msgOnScreen );

            msgToast = String.format("\n%s required to post data from %s\n" +
                            "Please contact vendor.example regarding licensing for this %s type device",
                    keyName, deviceLabel, DeviceName );

            SdmHandler.gLogger.putt(String.format( "DeviceHandler.showGenuineDisconnectDialog\n%s", Message));
            final String msgToastShort = msgToast;
            // The delay of 2000 ms and the main looper let the current message finish first. The
            // toast is repeated three times so it stays on screen longer, then the dialog appears
            // and the device is disconnected.
            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            for( int i = 0; i < 3; i++ )
                            {
                                showToast( msgToastShort, DeviceAddress );
                            }
                            showDialog( Message );
                            SdmHandler.gLogger.putt("DeviceHandler.showGenuineDisconnectDialog.disconnect\n" );
                            sdmHandler.disconnect( DeviceAddress );
                        }
                    },
                    2000);

        }
        else {
            // In the registered case an empty address skips the toast and the method returns "".
            if (DeviceAddress.length() > 0) {
                showToast( msgOnScreen, DeviceAddress);
            }
        }
        return msgToast;
    } // showGenuineDisconnectDialog

    private void showWarningWithAutoDismiss(String message, int delay)
    {
        callbacks.onShowDialog( message, delay );
    }

    /**
     * Accepts letters, digits, any byte that is not an ISO control character, and CR and LF. Tab
     * or a zero byte fails. A byte with the high bit set becomes a negative int, which is neither,
     * so it passes. An empty buffer is printable.
     */
    private boolean isPrintable( byte[] buffer ) {
        boolean bIsPrintable = false;

        for( int c=0; c<buffer.length; c++ ) {
            if( Character.isLetterOrDigit( buffer[ c ] )) {
                continue;
            }
            else if( ! Character.isISOControl( buffer[ c ] )) {
                continue;
            }
            else if( buffer[ c ] == '\n' || buffer[ c ] == '\r' ) {
                continue;
            }
            else {
                return false;
            }
        }

        bIsPrintable = true;

        return bIsPrintable;
    }

    /**
     * Builds the filter notice. With "see as new" on and 10 seconds, "X" gives "Data X was
     * filtered as duplicate within 10 seconds".
     */
    private String getFilterMsg( String data )
    {
        boolean SeeAsNew = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean("filter_see_as_new_sdm",
                        false);
        int leftBoxDisplayValue = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getInt("filter_see_as_new_value_sdm", 0);
        if (SeeAsNew && leftBoxDisplayValue > 0) {
            return "Data " + data + " was filtered as duplicate within " + leftBoxDisplayValue + " seconds";
        } else {
            return "Data " + data + " was filtered";
        }
    }


    /**
     * True only for listed devices of type 1 or 4, with auto-reconnect on, that are not in state
     * 3. The auto-reconnect task stops its timer once this turns false.
     */
    boolean CheckNeedAutoreconnect(String address) {
        boolean bRes = false;
        SioDevice dev = devListSingl.getDevice(address);
        if (dev != null &&
                (dev.getDeviceType() == 1 || dev.getDeviceType() == 4) &&
                devListSingl.getCommonParams().bAutoReconnect
                && dev.getDeviceState() != 3) {
            bRes = true;
        }
        SdmHandler.gLogger.putt("StartAutoReconnectSPPandUSB (%s) Res:%B\n", address, bRes);
        return bRes;
    }

    // message: 0 disconnecting, 1 connecting, 3 status update, 4 connected (hide), 5 Bluesnap setup
    void MakeProgress(final String Address, final int message, final String strStatus) {
        // Runs on the main looper because the progress callbacks drive UI. Each showing case
        // replaces any pending close with a new one: 11000 ms to connect (1000 ms on one device
        // model), 5000 ms to disconnect, and 8000 ms for setup.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String strSufix = "";
                String  dev_name = "";
                // Recorded inside the runnable, so CloseProgressConnBT sees the address of the
                // latest progress that actually ran.
                ProgressConnBTAddress = Address;
                CallbacksSender _callbacks = CallbacksSender.getInstance();
                SioDevice dev = devListSingl.getDevice(Address);
                if (dev != null){
                    dev_name = dev.getDeviceName();
                }
                if (dev_name == null) dev_name = "";

                switch (message) {
                    case 1:
                        String strType = "";
                        if (dev != null) strType = SioDevice.getDeviceTypeString(dev.getDeviceType());
                        if (strType != null && strType.length() > 0){
                            strType = "[" + strType + "]";
                        }
                        TitleProgress = String.format("Connection%s: %s", strType, Address);
                        if (dev_name.length() > 0) {
                            TitleProgress += "\n" + dev_name;
                        }
                        // After a retry, the message shows the attempt number, for example
                        // "retrying connect[1]...".
                        if (CountAttemptConnection > 0) {
                            strSufix = String.format ("retrying connect[%d]", CountAttemptConnection);
                        } else {
                            strSufix = "connecting";
                        }
                        MessageProgress = strSufix + "...";
                        _callbacks.ShowProgress(Address, 0, TitleProgress, MessageProgress);
                        _callbacks.ProgressMessage(Address, 0, 0, TitleProgress, MessageProgress);
                        int delay = 11000;
                        if (Build.MODEL.contains("Nomad 5")){
                            delay = 1000;
                        }
                        SdmHandler.gLogger.putt("DeviceHandler.postDelayed. Timer to show ConnectProgress. %d msec\n", delay);
                        if (mHandlerCloseProgress != null) {
                            mHandlerCloseProgress.removeCallbacks(runnableCloseProgress);
                        }
                        // When the delay runs out, runnableCloseProgress reports state 1 for
                        // strCurrentAddrReconnect, which counts as a failed attempt.
                        mHandlerCloseProgress.postDelayed(runnableCloseProgress, delay);
                        break;

                    case 0:
                        int msec = 5000;
                        TitleProgress = String.format("Disconnection: %s", Address);
                        if (dev_name.length() > 0) {
                            TitleProgress += "\n" + dev_name;
                        }
                        strSufix = "waiting";
                        MessageProgress = strSufix + "...";
                        _callbacks.ShowProgress(Address, 0, TitleProgress, "waiting...");
                        _callbacks.ProgressMessage(Address, 0, 0, TitleProgress, MessageProgress);
                        SdmHandler.gLogger.putt("DeviceHandler.postDelayed. Timer to show DisconnectProgress. %d sec\n",  msec/1000);
                        if (mHandlerCloseProgress != null) {
                            mHandlerCloseProgress.removeCallbacks(runnableCloseProgress);
                        }
                        mHandlerCloseProgress.postDelayed(runnableCloseProgress, msec);
                        break;

                    // A status update keeps the current title and replaces only the message text.
                    case 3:
                        MessageProgress = strStatus;
                        _callbacks.UpdateProgress(Address, 0, MessageProgress);
                        _callbacks.ProgressMessage(Address, 0, 1, TitleProgress, MessageProgress);
                        break;

                    // Hiding cancels the pending timeout, so a connect that finishes in time is
                    // not reported as a failure. It also closes the BLE-name progress through
                    // ParseTruBleName case 6.
                    case 4:
                        if (mHandlerCloseProgress != null) {
                            mHandlerCloseProgress.removeCallbacks(runnableCloseProgress);
                        }
                        _callbacks.HideProgress(Address, 0);
                        _callbacks.ProgressMessage(Address, 0, 2, TitleProgress, MessageProgress);

                        ParseTruBleName(6, Address, "", "");
                        break;
                    case 5:
                        TitleProgress = String.format("Bluesnap setup: %s", Address);
                        MessageProgress = "waiting...";
                        _callbacks.ShowProgress(Address, 0, TitleProgress, MessageProgress);
                        _callbacks.ProgressMessage(Address, 0, 0, TitleProgress, MessageProgress);
                        SdmHandler.gLogger.putt("DeviceHandler.postDelayed. Timer to show DisconnectProgress. 8 sec\n");
                        if (mHandlerCloseProgress != null) {
                            mHandlerCloseProgress.removeCallbacks(runnableCloseProgress);
                        }
                        mHandlerCloseProgress.postDelayed(runnableCloseProgress, 8000);
                        break;

                    default:
                        break;
                }
            }
        });
        SdmHandler.gLogger.putt("DeviceHandler.MakeProgress.\nTitle:%s  Message:%s\n", TitleProgress, MessageProgress);
    }

    /**
     * Resets the retry count and sets bWasConnected, so the next failure starts no automatic
     * retry. It also undoes a pending mode switch through ReturnOldBluetoothType.
     */
    public void CloseProgressConnBT() {

        CountAttemptConnection = 0;
        bWasConnected = true;

        SioDevice dev = devListSingl.getDevice(ProgressConnBTAddress);
        if (dev != null) {
            deviceAccessorSpp.setReadBleNameFailed( dev, 5);
            ReturnOldBluetoothType(dev);
        }

        callbacks.HideProgress(ProgressConnBTAddress, 0);
    }

    /**
     * Drives the BLE-name progress dialog, of kind 2: 1 shows it, 2, 3, 5 and 8 update it, 4
     * stores the received name, and 0 and 6 close it.
     */
    public void ParseTruBleName (int answ, String Address, String status, String bleName) {
        SdmHandler.gLogger.putt("DeviceHandler. updateProgressNameBLE[%s] [status=%d]\n", Address, answ);

        switch (answ) {
                    case 1: // show progress
                        callbacks.ShowProgress(Address, 2, "Getting BLE device information","Preparation...");
                        callbacks.ProgressMessage(Address, 2, 0,"Getting BLE device information","Preparation...");
                        break;
                    case 2: // command mode
                        callbacks.UpdateProgress(Address, 2, "Set COMMAND MODE");
                        callbacks.ProgressMessage(Address, 2, 1, "", "Set COMMAND MODE");
                        break;
                    case 5: // stream mode
                        callbacks.UpdateProgress(Address, 2, "Set STREAM MODE");
                        callbacks.ProgressMessage(Address, 2, 1, "", "Set STREAM MODE");
                        break;
                    case 3: // read name
                        callbacks.UpdateProgress(Address, 2, "Read ble name");
                        callbacks.ProgressMessage(Address, 2, 1, "", "Read ble name");
                        break;
                    case 8: // retry
                        callbacks.UpdateProgress(Address, 2, "Retry to read ble name");
                        callbacks.ProgressMessage(Address, 2, 1, "", "Retry to read ble name");

                        SdmHandler.gLogger.putt("DeviceHandler.postDelayed. Timer to show ConnectProgress. 11 sec(BLENAME_RETRY)\n");
                        if (mHandlerCloseProgress != null) {
                            mHandlerCloseProgress.removeCallbacks(runnableCloseProgress);
                        }
                        // A retry allows another 11000 ms before the close runnable reports a
                        // failure.
                        mHandlerCloseProgress.postDelayed(runnableCloseProgress, 11000);

                        break;
                    case 4: // name received
                        showToast(String.format("%s\nBLE name:%s", Address, status), Address);
                        SdmHandler.gLogger.putt("DeviceHandler. updateProgressNameBLE[%s] [BLENAME_RECEIVED=%s]\n", Address, status);
                        devListSingl.updateBleName(Address, bleName);
                        // A device connected by its address alone (QR code) takes its BLE name as
                        // its name, which the trigger and the driver go by.
                        SioDevice namedDev = devListSingl.getDevice(Address);
                        // Only a device still named "BLE device" is renamed, so a name the user
                        // chose is kept.
                        if (namedDev != null && bleName != null && bleName.length() > 0 && "BLE device".equals(namedDev.getDeviceName()))
                            updateDeviceWithNewName(namedDev, bleName);
                        if (bleName != null) setBleName(Address, bleName);
                        callbacks.ProgressMessage(Address, 2, 1, "", "");
                        break;
                    case 0: // failed
                        showToast(String.format("READ BLE NAME [%s]: FAILED", Address), Address);
                        callbacks.HideProgress(Address, 2);
                        callbacks.ProgressMessage(Address, 2, 2, "", "");
                        break;
                    case 6: // hide progress
                        callbacks.HideProgress(Address, 2);
                        callbacks.ProgressMessage(Address, 2, 2, "", "");
                        break;
                    default:
                        break;
                }
            }

    /**
     * Calls the BluetoothDevice method removeBond through reflection. Any exception, from lookup
     * or from the call, gives false.
     */
    private boolean unpairDevice(BluetoothDevice device) {
        boolean res = true;
        SdmHandler.gLogger.putt("BT unpairDevice %s\n", device.getAddress());
        try {
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            SdmHandler.gLogger.putt("BT unpairDevice %s exception %s\n", device.getAddress(), e.toString());
            res = false;
        }

        return res;
    }

    /**
     * Stores the bond state on the device. BOND_BONDED may schedule configuration of the
     * low-energy device, and BOND_BONDING cancels the pending progress timeout.
     */
    public void SetBoundState(int bound_state, String bound_address) {
        SdmHandler.gLogger.putt("DeviceHandler.SetBoundState. Bond_Addr:%s - Cur_Addr:%s\n", bound_address, strCurrentAddrReconnect);
        SioDevice dev = devListSingl.getDevice(bound_address);
        if (dev != null){
            deviceAccessorSpp.setBoundState(dev, bound_state);
        }

        switch (bound_state) {
            case BluetoothDevice.BOND_BONDED:
                if (dev != null){
                    leDevConf = deviceAccessorSpp.getBleDevice(dev);
                }
                if (leDevConf != null) {
                    // need to start Configure Ble device
                    if (!leDevConf.isConfigured()) {
                        SdmHandler.gLogger.putt("BOND_BONDED. Need to start ConfigBLEdevice\n");
                        if (handlerStartCofig != null) {
                            SdmHandler.gLogger.putt("BOND_BONDED. removeCallbacks(runnableStartCofig)\n");
                            handlerStartCofig.removeCallbacks(runnableStartCofig);
                        }
                        // Replacing any pending run and waiting 600 ms means several bond events
                        // in a row configure the device once.
                        handlerStartCofig.postDelayed(runnableStartCofig, 600);
                    }
                    else {
                        // For a device that is already configured and still needs its BLE name,
                        // nothing beyond the log happens here.
                        if (dev.getNeedBleName() > 0) {
                            SdmHandler.gLogger.putt("BOND_BONDED. Need to start getTruBleName. ? \n");
                        }
                    }
                }
                break;
            case BluetoothDevice.BOND_BONDING:
                // Pairing may take longer than the connect timeout, so cancelling the close keeps
                // the pairing time from counting as a failed connect.
                if (mHandlerCloseProgress != null) {
                    mHandlerCloseProgress.removeCallbacks(runnableCloseProgress);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Closes the floating window so the choice dialog is visible, then fills the list with the
     * current name at index 0.
     */
    protected void ChoiceBLEAttachedDeviceType(SioDevice dev, final int delay) {
        //hide floating window
        if (DeviceManagerActivity.instance != null &&
                DeviceManagerActivity.instance.floatingWindow != null){
            DeviceManagerActivity.instance.floatingWindow.close();
        }


        //show list ...
        String title = context.getString(R.string.select_type_of_attached_bluesnap_sdm);
        String items[];
        // A copy is made so that putting the device name in slot 0 does not change the shared
        // constant array.
        items = Arrays.copyOf(ConstantsSdm.BlE_ATTACHED_DEVICE, ConstantsSdm.BlE_ATTACHED_DEVICE.length);
        items[0] = dev.getDeviceName();

        doShowBLEAttachedToBlueSnapDeviceChoice(title, items, dev, delay);
    }


    /**
     * Reacts to a state change: it hides progress for the listed states, handles failure retries
     * and mode switches for the current address, and on a connection resets the counters and
     * reports a type change.
     */
    public void ProcessConnectionState(String address, int new_state) {

        // These states end any wait, so the connect or disconnect progress is closed. State 2
        // keeps the progress open.
        if ((new_state == 4) ||
                (new_state == 1) ||
                (new_state == 0) ||
                (new_state == 3) ||
                (new_state == 6)) {
            MakeProgress(address, 4, "");
        }

        SioDevice dev;
        dev = devListSingl.getDevice(address);

        // on failure of a scanfob, try connecting in the other Bluetooth mode before reporting failure
        if (new_state == 1 &&
                strCurrentAddrReconnect.equals(address)) {
            // TryToReconnectAfterFail returns true when it started another attempt, and the device
            // is then marked with state 6. When no retry is left, the other Bluetooth mode is
            // tried once.
            Boolean rc =  TryToReconnectAfterFail(address);
            if (!rc ) {
                int sdk = Build.VERSION.SDK_INT;
                boolean bStartFail = true;
                // A mode switch is tried only above SDK 17, only when no switch has been made yet
                // (state 0), and only for names that pass isDeviceScanfob. It goes from type 2 to
                // SPP or from type 1 to low energy.
                if (sdk > 17 && dev != null) {
                    int nState = deviceAccessorSpp.getStateChangeBtModeProc(dev);
                    if (nState == 0) {
                        if (dev.getDeviceType() == 2) {
                            if (ScannerHandler.isDeviceScanfob(dev.getDeviceName())) {
                                SdmHandler.gLogger.putt("DeviceHandler.StartChange BT TYPE: BLE->SPP (DevType:%d)\n", dev.getDeviceType());
                                CoutAttemmptToCheckBTstck = 0;
                                bStartFail = false;
                                deviceAccessorSpp.setStateChangeBtModeProc(dev, 1);
                                deviceAccessorSpp.setOldDeviceType(dev, dev.getDeviceType());
                                sdmHandler.ConnectSPP(address);
                            }
                        } else if (dev.getDeviceType() == 1) {
                            if (ScannerHandler.isDeviceScanfob(dev.getDeviceName())) {
                                SdmHandler.gLogger.putt("DeviceHandler.StartChange BT TYPE: SPP->BLE (DevType:%d)\n", dev.getDeviceType());
                                CoutAttemmptToCheckBTstck = 0;
                                bStartFail = false;
                                deviceAccessorSpp.setStateChangeBtModeProc(dev, 1);
                                deviceAccessorSpp.setOldDeviceType(dev, dev.getDeviceType());
                                sdmHandler.connectBLE(address);
                            }
                        }
                    }
                }
                // With no retry and no switch, a pending switch is undone and the failure is
                // toasted.
                if (bStartFail) {
                    ReturnOldBluetoothType(dev);
                    showToast("Connection to device " + devListSingl.getDevice(address).getDeviceName() + " failed",address);
                }
            } else {
                if (dev != null) {
                    deviceAccessorSpp.setDeviceState(dev, 6);
                    callbacks.onConnectionStatus(address, 6);
                }
            }
        }

        if (new_state == 3) {
            CountAttemptConnection = 0;
            CoutAttemmptToCheckBTstck = 0;
            bWasConnected = true;
            stopReconecTimer();

            // A connection made after a switch toasts the change between the saved type and the
            // current one, using names from strTypes, then clears the switch state.
            if (dev != null && deviceAccessorSpp.getStateChangeBtModeProc(dev) > 0) {
                String sMsg;
                int oldDevType = deviceAccessorSpp.geOldDeviceType(dev);
                int currDevType = dev.getDeviceType();
                if (oldDevType != currDevType) {
                    String strTypes[] = {"Unknown", "Classic(SPP)", "Low Energy(BLE)", "Dual Mode{SPP and BLE)"};
                    sMsg = String.format("Bluetooth Type of Device changed:\n%s -> %s", strTypes[oldDevType], strTypes[currDevType]);
                    SdmHandler.gLogger.putt("DeviceHandler. ProcessConnectionState. %s\n", sMsg);
                    showToast(sMsg, address);
                }
                deviceAccessorSpp.setStateChangeBtModeProc(dev, 0);
            }
        } else {
            bWasConnected = false;
        }
    }

    /**
     * Undoes a pending mode switch by restoring the saved device type and setting the switch state
     * to 2. That is not 0, so ProcessConnectionState will not try another switch.
     */
    void ReturnOldBluetoothType(SioDevice dev) {
        int nState = deviceAccessorSpp.getStateChangeBtModeProc(dev);
        if (nState > 0) {
            String sMsg;
            int oldDevType = deviceAccessorSpp.geOldDeviceType(dev);
            int currDevType = dev.getDeviceType();
            sMsg = String.format("Return the Bt Device type what was before trying to connect in other mode :\n%d -> %d", oldDevType, currDevType);
            SdmHandler.gLogger.putt("DeviceHandler. ProcessConnectionState. %s\n", sMsg);
            deviceAccessorSpp.setStateChangeBtModeProc(dev, 2);
            deviceAccessorSpp.setDeviceType(dev, oldDevType);
        }
    }

    /**
     * Passes a request from the low-energy layer to the service as if it came from the service
     * side. The string goes both in msg.obj and as bytes under "data", and "ble_service" marks the
     * source.
     */
    public void SendCmdFromBLE(String address, int what, int arg1, int arg2, String str) {
        SdmHandler.gLogger.putt("[Addr=%s] SendDataFromBLE[MsgID=%d]\n", address, what);
        if (str != null){
            SdmHandler.gLogger.putt("str=%s\n", str);
        }
        Message msg = Message.obtain(null, what, arg1, arg2, str);
        Bundle data = new Bundle();
        data.putString("address", address);
        if (str != null ) {
            data.putByteArray("data", str.getBytes());
        }
        data.putBoolean("ble_service", true);
        msg.setData(data);
        if (bBounded) {
            mBTServiceBinder.IncomingProc(msg);
        }
    }


    /**
     * Message 102 with arg1 1 connects and 0 disconnects. Unlike most senders here it does not
     * check bBounded, so callers must have the service bound.
     */
    public void SendConnectDisconnectToBTservice(SioDevice dev, int arg1) {
        Message msg = Message.obtain(null, 102);
        msg.arg1 = arg1;
        msg.arg2 = -1;
        Bundle data = new Bundle();
        data.putInt("device_type", dev.getDeviceType());
        data.putString("name", dev.getDeviceName() );
        data.putString("ble_name", dev.getBleName() );
        data.putString("address", dev.getDeviceAddr() );

        msg.setData(data);
        mBTServiceBinder.IncomingProc(msg);
    }


    /**
     * Starts a 6000 ms repeating timer for a type 1 or 4 device. Each run waits while the device
     * is in state 2, reconnects while CheckNeedAutoreconnect holds, and otherwise stops itself.
     */
    @SuppressWarnings("deprecation")
    void StartAutoReconnectSPPandUSB(final String address)
    {
        SdmHandler.gLogger.putt("StartAutoReconnectSPPandUSB (%s)\n",address);

        final SioDevice device = devListSingl.getDevice(address);
        if(device != null)
        {
            if(device.getDeviceType()==1 ||
                    device.getDeviceType()==4)
            {
                TimerTask task=new TimerTask()
                {
                    public String Address = address;

                    @Override
                    public void run()
                    {
                        SdmHandler.gLogger.putt("StartAutoReconnectSPPandUSB.run() (%s)\n",
                                Address);

                        SioDevice device = devListSingl.getDevice(Address);
                        if(device!=null)
                        {
                            // State 2 is the state reported while a connect is in progress, so
                            // that run does nothing.
                            if(device.getDeviceState() == 2)
                            {
                                SdmHandler.gLogger.putt("StartAutoReconnectSPPandUSB.run() (%s) Connecting\n",
                                        Address);
                            }else if(CheckNeedAutoreconnect(Address))
                                connectDisconnectLocal(device, 2, context);
                            else
                                stopAutoReconnectTimer(Address);
                        }
                    }
                };

                deviceAccessorSpp.setTaskAutoReconnect(device, task);

                Timer timer = new Timer();
                timer.scheduleAtFixedRate(task, 6000L, 6000L);
                deviceAccessorSpp.setTimerAutoReconnect(device, timer);
            }
        }
    }


    /**
     * Allows two retries in a round unless bWasConnected is set. The third failure ends the round,
     * tries to unbond the device, and may warn about the Bluetooth stack.
     */
    @SuppressWarnings("deprecation")
    public boolean TryToReconnectAfterFail(final String address)
    {
        SdmHandler.gLogger.putt("DeviceHandler. TryToReconnectAfterFail [%s] [bAutoReconnectProcess=%d] CoutAttemmptToCheckBTstck=%d\n", address, CountAttemptConnection, CoutAttemmptToCheckBTstck );

        boolean res = false;

        // Failures with counts 0 and 1 schedule a retry and return true. Count 2 falls through, so
        // each round makes three attempts.
        if(CountAttemptConnection<2 && bWasConnected == false)
        {
            startReconecTimer(address);
            res = true;
        }
        else
        {
            if(CountAttemptConnection==2)
                checkIsDevicePairedAndTryUnpair(address);

            CountAttemptConnection = 0;
            bWasConnected = false;
            // After the retries of two rounds the stack counter reaches 4. The warning then shows
            // for 15 seconds, and the five-minute bad-stack timer blocks another warning until it
            // fires.
            if(CoutAttemmptToCheckBTstck > 3 && timerBadStack==null)
            {
                CoutAttemmptToCheckBTstck = 0;
                final SioDevice device = devListSingl.getDevice(address);

                if(device != null)
                {
                    int DeviceType = device.getDeviceType();
                    if(DeviceType == 1 || DeviceType == 2)
                    {
                        String AdditionalInfo = device.getDeviceName();

                        final String Message = String.format("Can't connect to device %s\nIf the Bluetooth device %s is active and properly setup, try turn Bluetooth OFF then ON using the Android Bluetooth Settings app on this mobile device. Then try to connect device %s again",AdditionalInfo, AdditionalInfo, AdditionalInfo);

                        SdmHandler.gLogger.putt("DeviceHandler.Toast: %s\n", Message);

                        showWarningWithAutoDismiss(Message, 15000);

                        startBadStackTimer(address);
                    }
                }
            }
        }

        return res;
    }

    /**
     * Reads the platform's Bluetooth type for devices of type 1, 2 or 11 and stores it when it is
     * known (greater than 0) and differs from the stored value.
     */
    void UpdateBluetoothDeviceType(SioDevice device)
    {
        BluetoothAdapter bluetoothAdapter = UtilsSDM.getBluetoothAdapter(context);

        if(bluetoothAdapter != null)
        {
            if(device != null)
            {
                if(device.getDeviceType()==1 ||
                        device.getDeviceType()==2 ||
                        device.getDeviceType()==11)
                {
                    String address = device.getDeviceAddr();
                    // A 17-character address containing the letter O gets its stored value
                    // rewritten with the digit 0.
                    if (address != null && address.length() == 17)
                    {
                        // Letter 'O' in the stored address is replaced by digit '0'
                        if(address.contains("O") )
                        {
                            String fixedAddress = address.replace("O", "0");
                            deviceAccessorSpp.setDeviceAddr(device, fixedAddress);

                            SdmHandler.gLogger.putt("DeviceHandler.UpdateBluetoothDeviceType[%s]: replase 'O' to '0'\n", address);
                        }
                    }

                    BluetoothDevice btDevice = null;

                    try
                    {
                        // getRemoteDevice rejects a malformed address. The exception is ignored
                        // and the type stays as it is.
                        btDevice = bluetoothAdapter.getRemoteDevice(address);
                    }
                    catch (Exception e)
                    {
                    }

                    if(btDevice != null)
                    {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        {
                            int dType = btDevice.getType();
                            int bt_dType = device.getBtDeviceType();
                            if(dType>0 && bt_dType != dType)
                            {
                                SdmHandler.gLogger.putt("DeviceHandler.doConnectDisconnect. UpdateBluetoth Device Type: %d->%d\n", bt_dType, dType);
                                devListSingl.setBtDeviceType(address, dType);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the antenna number to the scan as set by antenna_post_type. With antenna 2, type 1
     * gives "code[2]" and type 2 gives "[2]code". A negative antenna or a null device leaves the
     * code unchanged.
     */
    String antennaPost(SioDevice dev, String code_in, int antenna_num)
    {
        String code = code_in;

        if(dev==null)
            return code;

        if(antenna_num<0)
            return code;

        int  DeviceType = dev.getDeviceType();
        ScannerHandler.detectScannerType(dev.getDeviceName(), DeviceType == 2);

        if(dev.getScannerParams().antenna_post_type == 1)
            code = String.format("%s[%d]",code, antenna_num);
        else if(dev.getScannerParams().antenna_post_type == 2)
            code =  String.format("[%d]%s",antenna_num, code);

        return code;
    }

    /**
     * Binds only when bBounded is false. bBounded becomes true in onServiceConnected, not here.
     */
    public void bindBluetoothService()
    {
        SdmHandler.gLogger.putt("bindBluetoothService\n");
        if(!bBounded)
        {
            ComponentName mService = new ComponentName(context.getPackageName(), "com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService");
            Intent serviceintent = new Intent().setComponent(mService);
            context.bindService(serviceintent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Checks whether the device is genuine, stores the result on the device and its scanner
     * handler, and returns nag text only on every third scan of a non-genuine device. With 3 scans
     * the text is returned; with 4, the result is "".
     */
    String checkGenuine(String address, String deviceName, SioDevice device)
    {
        boolean res = true;
        String nag="";
        int deviceType = device.getDeviceType();
        long nScans = device.getScans();
        res = this.sdmHandler.isGenuine(address, deviceName, deviceType);

        deviceAccessorSpp.setGenuine(device, res);

        ScannerHandler scannerHeр = mBTServiceBinder.getScanner(address);
        if (scannerHeр != null)    scannerHeр.setGenuine(res);

        if(res==false)
        {
            nag = makeGenuineNagText(deviceName);
            if(nScans % 3L ==0)
                res = false;
            else
                res = true;
        }else
            nag = "";

        if(res)
            nag = "";
        SdmHandler.gLogger.putt("DeviceHandler.checkGenuine[%s]: %s\n", deviceName, nag);
        return nag;
    }

    /**
     * Devices that are not low energy always report battery. A low-energy device reports it when
     * its service type is not 0, including -1 when it has no connection object, or when one of the
     * name checks matches.
     */
    boolean checkSupportBatteryLevel(SioDevice dev)
    {
        boolean res = false;

        if (dev != null)
        {
            res = true;
            boolean bBle = dev.getDeviceType() == 2;
            if (bBle)
            {
                String scannerName = dev.getDeviceName();

                LeDevice leDev = deviceAccessorSpp.getBleDevice(dev);
                int connectedService = leDev != null ? leDev.getBLEserviseType() : -1;

                boolean bIsTrix_DB9_SJC = connectedService != 0 || ScannerHandler.isDeviceDB9(scannerName) ||
                        ScannerHandler.isDeviceRS3(scannerName) || ScannerHandler.isDeviceRS4(scannerName) ||
                        ScannerHandler.isDeviceDX1(scannerName)||
                        ScannerHandler.isDeviceNF2(scannerName) || ScannerHandler.isDeviceNF4(scannerName);

                res = bIsTrix_DB9_SJC;
                SdmHandler.gLogger.putt("checkSupportBatteryLevel: %B\n",res);

            }
        }
        return res;
    }

    /**
     * Sets bProcDeinit first, so late messages are dropped while the timers are cancelled and the
     * receiver is removed. The service is told to unregister with 101, then unbound and stopped.
     */
    public void deinit()
    {
        SdmHandler.gLogger.putt("DeviceHandler. unbindBluetoothService [BEGIN]\n");
        bProcDeinit = true;

        stopFirstCommandTimers();
        stopAutoReconnectTimers();
        stopStreamMonitorTimers();
        stopBadStackTimer();
        stopSetupTimers();

        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);

        // When the service was never bound, only the timers and the receiver are cleaned up.
        if (!bBounded) return;

        SdmHandler.gLogger.putt("DeviceHandler. before sending UNREGISTER message\n");

        Message inputMessage = Message.obtain(null, 101);
        mBTServiceBinder.IncomingProc(inputMessage);

        SdmHandler.gLogger.putt("before unbindService\n");
        context.unbindService(mConnection);

        SdmHandler.gLogger.putt("after unbindService\n");
        ComponentName mService = new ComponentName(context.getPackageName(), BluetoothService.class.getName());
        Intent serviceintent = new Intent().setComponent(mService);
        context.stopService(serviceintent);

        SdmHandler.gLogger.putt("DeviceHandler. unbindBluetoothService [END]\n");
        bBounded = false;

    }


    /**
     * Maps the preference to one key: entries 1, 2 and 3 of the string array mean volume up,
     * volume down and search. Returns true when the key and the action match, where action -1
     * accepts any action.
     */
    public boolean checkTriggerKeyCode(int action, int keyCode, int keyAction)
    {
        boolean res = false;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean bEnable = sharedPref.getBoolean("pref_enable_triggers_btn", false);
        String triggerKeys = sharedPref.getString("pref_trigger_command_mode_key_sdm", "Disable");
        SdmHandler.gLogger.putt("DeviceHandler.ProcessKeyEvent[Enable: %B]: KeyCode=%d  Action=%d \n", bEnable, keyCode, keyAction);

        if(bEnable)
        {
            List<String> triggerArray = Arrays.asList(context.getResources().getStringArray(R.array.trigger_command_mode_key_arr_sdm));
            int tch=0;

            if(triggerKeys.equals(triggerArray.get(1)))
                tch = KeyEvent.KEYCODE_VOLUME_UP;
            else if(triggerKeys.equals(triggerArray.get(2)))
                tch = KeyEvent.KEYCODE_VOLUME_DOWN;
            else if(triggerKeys.equals(triggerArray.get(3)))
                tch = KeyEvent.KEYCODE_SEARCH;

            res = (keyAction == action || action == -1)&& (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_SEARCH) && tch == keyCode;
        }

        return res;
    }

    /**
     * Stops any auto-reconnect and records the address, so failures of this request enter the
     * retry handling in ProcessConnectionState.
     */
    public boolean connectDisconnect (SioDevice device, int iConnect, Context in_context)
    {
        String strAddr = device.getDeviceAddr();
        stopAutoReconnectTimer(strAddr);
        strCurrentAddrReconnect = strAddr;

        return connectDisconnectLocal(device, iConnect, in_context) == true;
    }

    /**
     * Returns true when the request was handed on, including the already-connected case, and false
     * when the service is unbound. A disconnect of scanner types 21, 22 or 41 with constant read
     * on first asks about turning constant read off.
     */
    public boolean connectDisconnectLocal (SioDevice device, int iConnect, Context in_context)
    {
        boolean res = false;
        boolean askSDMCModestop = false;

        if(device != null)
        {
            if(iConnect==0)
            {
                int  DeviceType = device.getDeviceType();
                boolean bBle = DeviceType == 2;

                int ScannerType = ScannerHandler.detectScannerType(device.getDeviceName(), bBle);
                SdmHandler.gLogger.putt("DeviceHandler. connectDisconnectLocal[%s]. iConnect=%d  bBLE=%B ScannerType=%d const_read=%B\n", device.getDeviceAddr(), iConnect, bBle, ScannerType, device.getScannerParams().rfid_constant_read);

                if((ScannerType == 22
                        || ScannerType == 21
                        || ScannerType== 41) &&
                        device.getScannerParams().rfid_constant_read
                )
                {
                    SdmHandler.gLogger.putt("DeviceHandler. Stop Constants read before disconnect for SCANNER: %d\n",ScannerType);
                    askSDMCModestop = true;
                }

            }else
            {
                // A connect marks the device active and saves it, so it shows in the list as
                // active.
                if(!deviceAccessorSpp.getActive(device))
                {
                    deviceAccessorSpp.setActive(device, true);
                    devListSingl.updateDeviceMainValue(device);
                }

                // Double check
                if(device.getDeviceState()==3)
                {
                    callbacks.sendUpdateDeviceList(device.getDeviceAddr());
                    SdmHandler.gLogger.putt("DeviceHandler.Device already connected: %s ****\n", device.getDeviceAddr());
                    showToast(String.format("%s[%s] is already connected.",device.getDeviceName(), device.getDeviceAddr()), device.getDeviceAddr());
                    return true;
                }
            }

        }


        // The constant-read question needs a visible UI and a live DeviceManagerActivity. Without
        // them the disconnect goes ahead directly.
        if(bBounded)
        {
            if(askSDMCModestop && SdmHandler.isShowUI && DeviceManagerActivity.instance!=null)
                askDisablCMode(device, in_context);
            else
                doConnectDisconnect(device, iConnect);
            res = true;
        }
        return res;
    }

    /**
     * Any iConnectIn above 0 connects. Low-energy devices go through bleHandler on the main looper
     * and also reach the service. Type 5 goes only to SioLLRP.
     */
    void doConnectDisconnect(SioDevice device, int iConnectIn)
    {
        SdmHandler.gLogger.putt("DeviceHandler.doConnectDisconnect [%s] [dev_type:%d]. iConnectIn=%d\n", device.getDeviceAddr(), device.getDeviceType(), iConnectIn);
        int iConnect = iConnectIn > 0 ? 1 : 0;


        if (iConnect > 0) UpdateBluetoothDeviceType(device);

        int deviceType = device.getDeviceType();

        // Value 2, used by auto-reconnect, connects without showing the progress dialog.
        if(iConnectIn<2)
            MakeProgress(device.getDeviceAddr(), iConnect, "");

        // Only a disconnect records the user's intent on the device.
        if (iConnect == 0) this.deviceAccessorSpp.setUserIntentState(device, iConnect);

        if (deviceType == 2 && bleHandler != null)
        {

            final int iConnectLocal = iConnect;
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run() {
                    bleHandler.ConnectDisconnect(device.getDeviceAddr() , iConnectLocal, devListSingl.getCommonParams().bAutoReconnect);
                }
            });
        }
        else
            {
            if(deviceType == 5)
            {
                if (iConnect == 0) SioLLRP.getInstance().disconnectLLRP(device.getDeviceAddr());
                else
                    SioLLRP.getInstance().connectLLRP(device.getDeviceAddr());
                return;
            }
        }
        // Reached for every device type except 5, so a low-energy request is also sent to the
        // service after being posted to bleHandler.
        SendConnectDisconnectToBTservice(device, iConnect);
    }

    public int doSendCommand(String in_address, byte[] buffer)
    {
        return doSendCommand(in_address, buffer, 0);
    }

    /**
     * Returns 0 when a scan command was issued and 1 otherwise. The first name group gets message
     * 122 with no settings, and the second gets 104 with the posting formats so the service can
     * format tag reads.
     */
    public int doSendScanCommand(String address)
    {
        int res = 1;
        SioDevice device = devListSingl.getDevice(address);
        if(device!= null)
        {
            SdmHandler.gLogger.putt("DeviceHandler.doSendScanCommand\n");

            int connected = device.getDeviceState();
            if(connected != 3)
                SdmHandler.gLogger.putt("DeviceHandler:Scanner is not connected now\n");
            else
            {
                ScannerParams scannerParams = device.getScannerParams();
                String name = device.getDeviceName();
                SdmHandler.gLogger.putt("send SendScanCommand for device %s (%s)\n", address, device.getDeviceName());
                if (ScannerHandler.isDeviceScanfob(name) || ScannerHandler.isDeviceScanfob2Di(name) || ScannerHandler.isDeviceDISTO(name) || ScannerHandler.isDeviceU1862(name) || ScannerHandler.isDeviceScanfobQID(name))
                {
                    Message inputMessage = Message.obtain(null, 122);
                    Bundle bndl = new Bundle();
                    bndl.putString("address", address);
                    inputMessage.setData(bndl);
                    if (bBounded) mBTServiceBinder.IncomingProc(inputMessage);
                    res = 0;
                }
                else if (ScannerHandler.isDeviceFS900(name) || ScannerHandler.isDeviceIdBlue(name) || ScannerHandler.isDeviceScanfobUHF(name) || ScannerHandler.isDeviceScanfobHF(name) || ScannerHandler.isDeviceUhf1128(name) || ScannerHandler.isDeviceNF4(name))
                {
                    SdmHandler.gLogger.putt("VOLUME UP - start TAG reading\n");
                    // The posting settings travel with the command, so the service formats the tag
                    // read without another lookup.
                    Message inputMessage = Message.obtain(null, 104);
                    Bundle bndl = new Bundle();
                    bndl.putString("address", address);
                    bndl.putString("tag_type", scannerParams.tag_type);
                    bndl.putString("rfid_delimiter", scannerParams.rfid_delimiter);
                    bndl.putString("epc_posting_format", scannerParams.epc_posting_format);
                    bndl.putString("pc_posting_format", scannerParams.pc_posting_format);
                    bndl.putString("crc_posting_format", scannerParams.crc_posting_format);
                    bndl.putString("byte_order_post", scannerParams.byteOrderPost);
                    bndl.putString("tid_posting_format", scannerParams.tid_posting_format);
                    bndl.putString("utidu_posting_format", scannerParams.utidu_posting_format);
                    bndl.putString("userdata_posting_format", scannerParams.userdata_posting_format);
                    bndl.putString("write_id_format", scannerParams.write_id_format);
                    bndl.putString("userdata_size", scannerParams.userdata_size);
                    bndl.putBoolean("rfid_constant_read", scannerParams.rfid_constant_read);

                    inputMessage.setData(bndl);
                    if (bBounded) mBTServiceBinder.IncomingProc(inputMessage);
                    res = 0;
                }
            }
        }


        // 0 is returned even when the service is unbound and the message was not delivered.
        return res;
    }

    public void getPasketFlags(String address)
    {
        SdmHandler.gLogger.putt("DeviceHandler. getPasketFlags[%s]\n", address);
        Message inputMessage = Message.obtain(null, 153);
        Bundle bndl = new Bundle();
        bndl.putString("address", address);
        inputMessage.setData(bndl);
        if(bBounded)
            mBTServiceBinder.IncomingProc(inputMessage);
    }


	public boolean isInit() {
		return bInitFinished;
	}


	/**
	 * True only for devices whose list name passes one of these name checks; the BLE name is only
	 * logged.
	 */
	public boolean isScannerSupportTrigger( String device_address )
	{
		boolean bSupportTrigger = false;
		SdmHandler.gLogger.putt("DeviceHandler.isScannerSupportTrigger %s\n", device_address);
		SioDevice dev = devListSingl.getDevice(device_address);
		if( dev != null )
		{
			SdmHandler.gLogger.putt("DeviceHandler.isScannerSupportTrigger name = %s , %s\n", dev.getDeviceName(), dev.getBleName());
			String strName = dev.getDeviceName();
			if ( ScannerHandler.isDeviceScanfob(strName) ||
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
		// Reloads the heartbeat tag and the scan-sound flag. The constructor calls it, and so does
		// the receiver when the monitor screen closes.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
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

	/**
	 * Stores the level and updates the list for devices that report battery. A level below 15
	 * raises one notification, then clears the flag that allows it. For other addresses the level
	 * is forwarded as built-in battery while any built-in reader is present.
	 */
	public void onBatteryLevel(String device_addj, int batt_level) {
		SdmHandler.gLogger.putt("onBatteryLevel %s: %d\n", device_addj, batt_level);

		BuiltInReaderManager bm = sdmHandler.getBuildInReaderManager();
		int builtInCount = 0;
		if(bm != null)
		{
			builtInCount = bm.CountBuildInReaderPresent();
		}
		SioDevice dev = devListSingl.getDevice(device_addj);
		if( dev != null && checkSupportBatteryLevel(dev) )
		{
			deviceAccessorSpp.setBattLevel(dev, batt_level);
			callbacks.sendUpdateDeviceList(device_addj);

			ScannerParams sp = dev.getScannerParams();
			if( sp.show_batt )
				callbacks.onBattLevel(device_addj, batt_level);
			if(dev != null) {
				if( deviceAccessorSpp.getNeedLowBatteryNotif(dev) ) {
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

	/**
	 * Stores the parameter of commands 2, 3 and 5 in scanner fields that this device reuses:
	 * command 5 keeps the button action in stream_monitor_time, which isITagDevice reads. Returns
	 * 1 only when the service is unbound, and 0 when the device is missing.
	 */
	public int sendITagCmd(String strDevAddr, int command, int hDevice) {
		int ret = 0;
		SdmHandler.gLogger.putt("DeviceHandler. sendITagCmd[%s] cmd:%d param:%d\n",strDevAddr,command,hDevice);
		SioDevice dev = devListSingl.getDevice(strDevAddr);
		if(dev != null) {
			ScannerParams scannerParams = dev.getScannerParams();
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
				// The button action is used only on this side, so it is stored and nothing is sent
				// to the device.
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

	/**
	 * Only the first built-in reader's settings are checked, and only type 18 accepts the command
	 * bytes. Returns 0 when the write was made and 1 otherwise.
	 */
	public int sendCommandBuiltIn(int cmd, byte[] cmd_arr) {
		BuiltInReaderManager bm = sdmHandler.getBuildInReaderManager();
		if(bm != null) {
			ArrayList<BuiltInScannerSettings> settings_list = sdmHandler.getBuiltInScannersSettingsList();
			int builtInCount = bm.CountBuildInReaderPresent();
			SdmHandler.gLogger.putt("DeviceHandler.sendCommandBuiltIn[%d]. cnd_builtin=%d\n",cmd,builtInCount);
			if(builtInCount > 0) {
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

	/**
	 * Returns 0 when the mode is saved and sent, 4 when the device is not in state 3, and 21 when
	 * the address is unknown. The same codes are used by sendSetTime.
	 */
	public int sendConstReadMode(String strDevAddr, boolean bConstRead ) {
		int ret = 0;
		SioDevice dev = devListSingl.getDevice(strDevAddr);
		if( dev != null ) {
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

	/**
	 * Finds the built-in reader whose type equals cmd among the present readers. Returns 1 when
	 * none matches, and 0 otherwise, including when there is no reader manager.
	 */
	public int sendConstReadModeBuiltIn(int cmd, boolean enable ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		BuiltInReaderManager bm = sdmHandler.getBuildInReaderManager();
		if(bm != null) {
			ArrayList<BuiltInScannerSettings> settings_list = sdmHandler.getBuiltInScannersSettingsList();
			int builtInCount = bm.CountBuildInReaderPresent();
			int i = 0;
			for(i = 0; i < builtInCount; i++) {
				BuiltInScannerSettings bis = settings_list.get(i);
				if(cmd == bis.builtin_type) {
					break;
				}
			}
			if(i == builtInCount) {
				return 1;
			}
			SdmHandler.gLogger.putt("DeviceHandler.doCModeCommand. cnd_builtin=%d\n",builtInCount);
			if(i < builtInCount) {
				// The preference key ends with the reader's index, so index 1 stores
				// "pref_buildin_constant_read_mode1".
				editor.putBoolean("pref_buildin_constant_read_mode" + String.valueOf(i),enable);
				editor.commit();

				// Types 11, 9 and 16 get no settings refresh before the mode command; every other
				// type is refreshed first.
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

	/**
	 * Message 1145 keeps arg1 at 0 and carries the start or stop value in arg2.
	 */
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

	public void setConstantRead(String device_addr, boolean enable, boolean  beep) {

		//enable =  0 -- stop 1 -- start
		SdmHandler.gLogger.putt("DeviceHandler. setConstantRead[%s]: Enable=%B Beep=%B\n",device_addr, enable, beep);
		Message msgObj = Message.obtain(null, 145);
		msgObj.arg1 = 0;
		// arg1 is always 0 and arg2 carries enable as 1 or 0. The beep flag (callers pass the
		// scanner's bBeep) travels under the "beep" key.
		msgObj.arg2 = enable ? 1 : 0;
		Bundle    data = new Bundle();
		data.putString("address",device_addr);
		data.putBoolean("beep", beep);
		msgObj.setData(data);
		if(bBounded) {
			mBTServiceBinder.IncomingProc(msgObj);
		}

	}

	/**
	 * Picks the first message whose name check matches, in the order written, with the general
	 * unlicensed text as the fallback.
	 */
	String makeGenuineNagText(String device_name) {
		String str = "Unlicensed SerialDeviceManager";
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

	/**
	 * Returns 0 when the request is made, 4 when the device is not connected, and 21 when it is
	 * not listed. The message is still dropped when the service is unbound.
	 */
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

	/**
	 * Process 1 and 2 have fixed texts, and any other value clears the status line of the open
	 * progress dialog.
	 */
	public void setBLEProcess(String device_addr, int process) {
		String strMessage;
		if(process == 1) {
			strMessage = "Reading BLE Services...";
		}
		else if(process == 2) {
			strMessage = "Configuration...";
		}
		else {
			strMessage = "";
		}
		MakeProgress(device_addr, 3, strMessage);
	}

	/**
	 * State 3 first sends a connect to the service. Every state is then reported back as message
	 * 113, so the normal connection handling runs.
	 */
	public void setBLEState(String device_addr, int state) {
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

	/**
	 * Returns the data unchanged for devices that are not of scanner type 35. For those devices it
	 * returns replacement text for button actions 0 and 1, and null for every other action after
	 * carrying it out.
	 */
	byte[] isITagDevice(SioDevice dev, byte[] data_arr) {
		byte[] ret_arr = data_arr;
		String strName = null, strAddress = null;
		if( dev == null )
		{
			return ret_arr;
		}
		strName = dev.getDeviceName();
		strAddress = dev.getDeviceAddr();
		// device type 2 is a BLE connection, scanner type 35 is the iTag
		int scanner_type = ScannerHandler.detectScannerType(strName, dev.getDeviceType() == 2);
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
					// Formats the current local time as date, time and milliseconds.
					String s = String.format("%tF %tT.%tL", calendar, calendar, calendar);
					ret_arr = s.getBytes();
					break;
				case 2: {
					// trigger a scan on the other connected device
					ArrayList<SioDevice> connectedList = devListSingl.getConnectedList();
					// Needs at least two connected devices. The first device in the list that is
					// not this one is sent the scan command, so for a list of this device then B,
					// B scans.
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
					// Action 3 uses the first built-in reader's settings and 4 the second. Nothing
					// happens when that entry does not exist.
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


    /**
     * Checks by BLE name, or by list name when the BLE name is empty, and stores the result on the
     * low-energy connection, the device and the scanner handler.
     */
    void setGenuineToScanner(final String Address) {
        SioDevice oDevice = this.devListSingl.getDevice(Address);
        if (oDevice != null) {
            String sName = oDevice.getBleName();
            if (sName.length() == 0) {
                sName = oDevice.getDeviceName();
            }
            int deviceType = oDevice.getDeviceType();
            boolean bGenuine = this.sdmHandler.isGenuine(Address, sName, deviceType);
            LeDevice leDev = this.deviceAccessorSpp.getBleDevice(oDevice);
            if (leDev != null) {
                leDev.setGenuine(Address, bGenuine);
            }
            SdmHandler.gLogger.putt("DeviceHandler.setGenuineToScanner. Addr=%s Name=%s type=%d bGenuine=%B\n", Address, sName, Integer.valueOf(deviceType), Boolean.valueOf(bGenuine));
            this.deviceAccessorSpp.setGenuine(oDevice, bGenuine);
            ScannerHandler scanner = this.mBTServiceBinder.getScanner(Address);
            if (scanner != null) {
                scanner.setGenuine(bGenuine);
            }
        }
    }

    public void setInitFinished() {
        SdmHandler.gLogger.putt("DeviceHandler. setInitFinished [%B]\n", Boolean.valueOf(this.bInitFinished));
        this.bInitFinished = true;
    }

    /**
     * Returns 0 when the request went to the service and 1 when the service is unbound.
     */
    public int setRTSline(String strAddress, int nState, int nTimeout) {
        SdmHandler.gLogger.putt("DeviceHandler. setRTSline[%s]\n", strAddress);
        int result = 1;
        Message msg = Message.obtain(null, 182);
        Bundle outMessage = new Bundle();
        outMessage.putString("address", strAddress);
        outMessage.putInt("cmd", nState);
        outMessage.putInt("ms", nTimeout);
        msg.setData(outMessage);
        if (this.bBounded.booleanValue()) {
            result = 0;
            this.mBTServiceBinder.IncomingProc(msg);
        }
        return result;
    }

    /**
     * Sends the device's raw-mode flag, but only to a device in state 3.
     */
    public void setRawModeScanner(String Address) {
        SioDevice mDev = this.devListSingl.getDevice(Address);
        if (mDev != null) {
            if (mDev.getDeviceState() != 3) {
                SdmHandler.gLogger.putt("DeviceHandler. Remote device is not connected. quit\n");
                return;
            }
            boolean bRawMode = mDev.getRawMode();
            SdmHandler.gLogger.putt("DeviceHandler. setRawModeScanner device addess [%s], bRawMode:%B\n", Address, Boolean.valueOf(bRawMode));
            Message msg = Message.obtain(null, 152);
            Bundle outMessage = new Bundle();
            outMessage.putString("address", Address);
            outMessage.putBoolean("rawmode", bRawMode);
            msg.setData(outMessage);
            if (this.bBounded.booleanValue()) {
                this.mBTServiceBinder.IncomingProc(msg);
            }
        }
    }

    /**
     * Sends all posting and reader settings as message 120. For scanner types other than 104 it
     * also shows the configuration progress and starts the seven-second setup timeout, which
     * message 156 cancels and which otherwise disconnects the device.
     */
    public void setScannerSettings(String Address) {
        LeDevice leDev;
        SioDevice mDev = this.devListSingl.getDevice(Address);
        if (mDev != null) {
            ScannerParams scanParams = mDev.getScannerParams();
            if (scanParams == null) {
                SdmHandler.gLogger.putt("DeviceHandler.scanParams is null\n");
                return;
            }
            boolean isBLE = mDev.getDeviceType() == 2;
            if (isBLE) {
                // The stored block delay is multiplied by 10 before use, so 5 becomes 50.
                setDelayBleBlock(Address, scanParams.delay_ble_block * 10);
            }
            int nScannerType = ScannerHandler.detectScannerType(mDev.getDeviceName(), isBLE);
            // A pending setup request (mBSmode not 0) on scanner type 104 sends the setup first
            // and shows progress 5. Clearing the mode makes it run once.
            if (this.mBSSetup.mBSmode != 0 && nScannerType == 104) {
                setupBluesnap(Address);
                MakeProgress(Address, 5, "");
                this.mBSSetup.mBSmode = 0;
            }
            int bleServiceType = -1;
            if (isBLE && (leDev = this.deviceAccessorSpp.getBleDevice(mDev)) != null) {
                bleServiceType = leDev.getBLEserviseType();
            }
            SdmHandler.gLogger.putt("DeviceHandler.setScannerSettings\n");
            Message msg = Message.obtain(null, 120);
            Bundle outMessage = new Bundle();
            outMessage.putString("address", Address);
            outMessage.putBoolean("rfid_constant_read", scanParams.rfid_constant_read);
            outMessage.putBoolean("rfid_rssi_post", scanParams.rfid_rssi_post);
            outMessage.putBoolean("show_batt", scanParams.show_batt);
            outMessage.putInt("rfid_scanning_time", scanParams.rfid_scanning_time);
            outMessage.putInt("rfid_interval_time", scanParams.rfid_interval_time);
            outMessage.putInt("rfid_reader_power", scanParams.rfid_reader_power);
            outMessage.putString("rfid_scanfob_nfc_mode", scanParams.rfid_scanfob_nfc_mode);
            outMessage.putString("epc_posting_format", scanParams.epc_posting_format);
            outMessage.putString("pc_posting_format", scanParams.pc_posting_format);
            outMessage.putString("crc_posting_format", scanParams.crc_posting_format);
            outMessage.putString("byte_order_post", scanParams.byteOrderPost);
            outMessage.putString("tid_posting_format", scanParams.tid_posting_format);
            outMessage.putString("utidu_posting_format", scanParams.utidu_posting_format);
            outMessage.putString("userdata_posting_format", scanParams.userdata_posting_format);
            outMessage.putString("write_id_format", scanParams.write_id_format);
            outMessage.putString("userdata_size", scanParams.userdata_size);
            outMessage.putString("tag_type", scanParams.tag_type);
            outMessage.putString("rfid_delimiter", scanParams.rfid_delimiter);
            outMessage.putInt("start_byte", scanParams.iStartByte);
            outMessage.putInt("action_byte", scanParams.iActionByte);
            outMessage.putBoolean("beep", scanParams.bBeep);
            outMessage.putBoolean("batch_mode", scanParams.batch_mode);
            outMessage.putBoolean("autoclear_batch", scanParams.autoclear_batch);
            outMessage.putBoolean("setup_time", scanParams.setup_time);
            outMessage.putBoolean("raw_mode", scanParams.bRawMode);
            outMessage.putBoolean("rs4_ble_mode", scanParams.RS4BLEMode);
            outMessage.putInt("packet_by_timer", scanParams.packet_by_timer);
            outMessage.putInt("auto_off_time", scanParams.auto_off_time);
            outMessage.putString("utidu_posting_format", scanParams.utidu_posting_format);
            outMessage.putString("rs4_pacs_credential_format", scanParams.RS4PACSCredentialFormat);
            outMessage.putInt("fixed_number_digits", scanParams.fixed_number_digits);
            outMessage.putInt("antennas", scanParams.antennas);
            outMessage.putInt("watch_dog_timer", scanParams.watch_dog_timer);
            outMessage.putInt("ble_service_type", bleServiceType);
            outMessage.putInt("id_bit_count", scanParams.id_bit_count);
            outMessage.putBoolean("nf4_fac_post", scanParams.nf4_fac_post);
            outMessage.putBoolean("bGroup", scanParams.bGroup);
            outMessage.putString("scanner_working_mode", scanParams.scanner_working_mode);
            outMessage.putInt("need_to_read_ble_name", scanParams.iNeed_to_read_ble_name);
            outMessage.putBoolean("id_bit_count_side", scanParams.id_bit_count_side);
            msg.setData(outMessage);
            if (this.bBounded.booleanValue()) {
                if (nScannerType != 104) {
                    String strBody = String.format("Setup: %s", mDev.getDeviceName());
                    this.callbacks.ShowProgress(Address, 3, "Configuration", strBody);
                    this.callbacks.onScannerSetupStart(mDev.getDeviceAddr(), mDev.getDeviceName());
                    this.callbacks.ProgressMessage(Address, 3, 0, "Configuration", strBody);
                    // Restarting the timer means a repeated settings send gets the full seven
                    // seconds again.
                    stopSetupTimer(mDev.getDeviceAddr());
                    startSetupDeviceTimer(mDev.getDeviceAddr());
                }
                this.mBTServiceBinder.IncomingProc(msg);
            }
        }
    }

    public void setShowBattery(String Address) {
        SioDevice mDev = this.devListSingl.getDevice(Address);
        if (mDev != null) {
            ScannerParams scanParams = mDev.getScannerParams();
            if (scanParams == null) {
                SdmHandler.gLogger.putt("DeviceHandler.scanParams is null\n");
                return;
            }
            SdmHandler.gLogger.putt("DeviceHandler.setShowBattery\n");
            Message msg = Message.obtain(null, 108);
            Bundle outMessage = new Bundle();
            outMessage.putString("address", Address);
            outMessage.putBoolean("show_batt", scanParams.show_batt);
            msg.setData(outMessage);
            if (this.bBounded.booleanValue()) {
                this.mBTServiceBinder.IncomingProc(msg);
            }
        }
    }

    /**
     * An open settings screen stops the scanner handler from posting, and the receive path then
     * keeps its scans for the tag operations of that screen.
     */
    public void settingsOpened(String Address, boolean bOpen) {
        ScannerHandler scanner = this.mBTServiceBinder.getScanner(Address);
        if (scanner != null) {
            SdmHandler.gLogger.putt("DeviceHandler.settingsOpened: %s = %B\n", Address, Boolean.valueOf(bOpen));
            scanner.setPostingData(!bOpen);
        }
    }

    public void setupBluesnap(String Address) {
        SdmHandler.gLogger.putt("DeviceHandler.setupBluesnap\n");
        Message msg = Message.obtain(null, 155);
        Bundle outMessage = new Bundle();
        outMessage.putString("address", Address);
        // The remote address is sent with its colons removed.
        outMessage.putString("remote_addr", this.mBSSetup.m_strBsRemoteAddr.replace(":", ""));
        outMessage.putString("pin", this.mBSSetup.m_strBsPin);
        outMessage.putBoolean("auto_connect", this.mBSSetup.m_bBsAutoConnect);
        outMessage.putBoolean("authen", this.mBSSetup.m_bBsAuthen);
        msg.setData(outMessage);
        if (this.bBounded.booleanValue()) {
            this.mBTServiceBinder.IncomingProc(msg);
        }
    }

    /**
     * Shows the text through the callbacks with delay 0.
     */
    public void showDialog(String title) {
        CallbacksSender callbacksSender = this.callbacks;
        if (callbacksSender != null) {
            callbacksSender.onShowDialog(title, 0);
        }
    }

    /**
     * Runs on the main looper. Skips type 5, and shows a five-second warning when the name check
     * reports the device as not genuine, through the activity if it is resumed and as an
     * auto-dismissing dialog otherwise.
     */
    void showGenuineWarning(final SioDevice device) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (device != null) {
                    String Address = device.getDeviceAddr();
                    String sName = device.getDeviceName();
                    int devType = device.getDeviceType();
                    if (devType != 5) {
                        boolean isBLE = true;
                        // The scanner type is always detected in low-energy mode here, whatever
                        // the device type.
                        int nScannerType = ScannerHandler.detectScannerType(sName, isBLE);
                        if (devType == 2 && nScannerType != 21 && nScannerType != 41) {
                            sName = device.getBleName();
                        }
                        SdmHandler.gLogger.putt("STATE_CONNECTED.genuinename: %s\n", sName);
                        // Scanner type 1 is checked only after its setup is done.
                        if (nScannerType != 1 || device.getSetupDone()) {
                            if (!DeviceHandler.this.sdmHandler.isGenuine(Address, sName, devType)) {
                                String strWarning = "Avoid this dialog by using SerialDeviceManager with genuine Scanfob® or idChamp brand scanner or get SerialDeviceManager license to use with any scanner.";
                                SdmHandler.gLogger.putt("%s\n", strWarning);
                                if (DeviceManagerActivity.isScreenResumed()) {
                                    DeviceHandler.this.callbacks.showWarning(strWarning, 5000);
                                } else {
                                    DeviceHandler.this.showWarningWithAutoDismiss(strWarning, 5000);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Callers pass the message first and the address second. The two are swapped for
     * onScannerToast, which takes the address first, as in case 12.
     */
    public void showToast(String title, String text) {
        CallbacksSender callbacksSender = this.callbacks;
        if (callbacksSender != null) {
            callbacksSender.onScannerToast(text, title);
        }
    }

    /**
     * Fires once after 300000 ms (five minutes) and resets the stack counter on the main looper,
     * which allows the stack warning again.
     */
    void startBadStackTimer(final String addr) {
        stopBadStackTimer();
        SdmHandler.gLogger.putt("DeviceHandler. startBadStackTimer (%s)\n", addr);
        this.taskBadStack = new TimerTask() {
            @Override
            public void run() {
                DeviceHandler.this.stopBadStackTimer();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        SdmHandler.gLogger.putt("startBadStacktTimer.run\n");
                        DeviceHandler.this.CoutAttemmptToCheckBTstck = 0;
                    }
                });
            }
        };
        Timer timer = new Timer();
        this.timerBadStack = timer;
        timer.schedule(this.taskBadStack, 300000L, 300000L);
    }

    /**
     * Cancels the first-command timers of every device, not only this one. With the hint check on
     * and the activity alive, a BLE name that starts with a known prefix renames the device, and
     * one name family gets the attached-device dialog instead.
     */
    public void startFirstCommand(final String Address, final int msDelay, boolean bCheckBlueNameFromHint) {
        SdmHandler.gLogger.putt("startFirstCommand[%d].\n", Integer.valueOf(msDelay));
        stopFirstCommandTimers();
        final SioDevice device = this.devListSingl.getDevice(Address);
        if (bCheckBlueNameFromHint && DeviceManagerActivity.instance != null) {
            String bleName = device.getBleName();
            String sName = device.getDeviceName();
            int iNeed = device.getNeedBleName();
            SdmHandler.gLogger.putt("startFirstCommand.getNeedBleName: %d\n", Integer.valueOf(iNeed));
            if (bleName.startsWith(ConstantsSdm.BlE_DEVICE_NAME_READ[12]) && !ScannerHandler.isDeviceCfRu5103(sName)) {
                updateDeviceWithNewName(device, ConstantsSdm.BlE_ATTACHED_DEVICE[1]);
                startFirstCommandTimer(Address, msDelay, 20000);
            } else if (bleName.startsWith(ConstantsSdm.BlE_DEVICE_NAME_READ[13]) && !ScannerHandler.isDeviceBlueSnapRTS(sName)) {
                updateDeviceWithNewName(device, ConstantsSdm.BlE_ATTACHED_DEVICE[2]);
                startFirstCommandTimer(Address, msDelay, 20000);
            } else if (ScannerHandler.isDeviceDB9(sName) && SdmHandler.isShowUI && DeviceManagerActivity.instance != null && device.getNeedBleName() <= 3) {
                // The dialog is posted 20 ms later on the current thread's Handler, so this call
                // returns before it appears.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DeviceHandler.this.ChoiceBLEAttachedDeviceType(device, msDelay);
                    }
                }, 20L);
            } else {
                startFirstCommandTimer(Address, msDelay, 20000);
            }
        } else {
            startFirstCommandTimer(Address, msDelay, 20000);
        }
    }

    /**
     * Runs first after msDelay ms and then every msTimerDelay ms until the device is in state 3.
     * With 1000 and 20000, the tries fall at 1000, 21000, 41000 ms and so on. A successful run
     * cancels itself before it sends the settings.
     */
    void startFirstCommandTimer(final String deviceAddress, final int msDelay, int msTimerDelay) {
        SdmHandler.gLogger.putt("startFirstCommandTimer (%s)\n", deviceAddress);
        SioDevice device = this.devListSingl.getDevice(deviceAddress);
        if (device != null) {
            // The genuine flag is set before settings go out, so the scanner handler already has
            // it.
            setGenuineToScanner(deviceAddress);
            TimerTask taskTimer = new TimerTask() {
                public String Address = deviceAddress;

                @Override
                public void run() {
                    SioDevice device2 = DeviceHandler.this.devListSingl.getDevice(this.Address);
                    if (device2 != null && device2.getDeviceState() == 3) {
                        String sName = device2.getDeviceName();
                        TimerTask taskTimer2 = DeviceHandler.this.deviceAccessorSpp.getTaskTimer(device2);
                        Timer timer = DeviceHandler.this.deviceAccessorSpp.getTimerFirst(device2);
                        SdmHandler.gLogger.putt("send First command for device [%s] %s\n", this.Address, sName);
                        if (taskTimer2 != null) {
                            SdmHandler.gLogger.putt("taskFirstCommand.cancel()\n");
                            taskTimer2.cancel();
                            DeviceHandler.this.deviceAccessorSpp.setTaskTimer(device2, null);
                        }
                        if (timer != null) {
                            SdmHandler.gLogger.putt("timerFirstCommand.cancel()\n");
                            timer.cancel();
                            DeviceHandler.this.deviceAccessorSpp.setTimerFirst(device2, null);
                        }
                        // Group settings are merged in before setScannerSettings reads the
                        // parameters.
                        DeviceHandler.this.devListSingl.updateWithGroupSettings(device2);
                        DeviceHandler.this.setScannerSettings(this.Address);
                    }
                }
            };
            this.deviceAccessorSpp.setTaskTimer(device, taskTimer);
            Timer timerFirstCommand = new Timer();
            timerFirstCommand.scheduleAtFixedRate(taskTimer, msDelay, msTimerDelay);
            this.deviceAccessorSpp.setTimerFirst(device, timerFirstCommand);
        }
    }

    public void startRS4ContactlessConfig(String strAddress, Logger2 config) {
        SioDevice oDevice = this.devListSingl.getDevice(strAddress);
        if (oDevice != null) {
            SdmHandler.gLogger.putt("DeviceHandler.startRS4ContactlessConfig\n");
            Message msg = Message.obtain(null, 164);
            Bundle outMessage = new Bundle();
            outMessage.putString("address", strAddress);
            // The config object travels as a Serializable inside the Bundle.
            outMessage.putSerializable("rs4_contactless_config", config);
            msg.setData(outMessage);
            if (this.bBounded.booleanValue()) {
                this.mBTServiceBinder.IncomingProc(msg);
            }
        }
    }

    public void startRS4ContactlessConfigReading(String strAddress) {
        SioDevice oDevice = this.devListSingl.getDevice(strAddress);
        if (oDevice != null) {
            SdmHandler.gLogger.putt("DeviceHandler.startRS4ContactlessConfigReading\n");
            Message msg = Message.obtain(null, 165);
            Bundle outMessage = new Bundle();
            outMessage.putString("address", strAddress);
            msg.setData(outMessage);
            if (this.bBounded.booleanValue()) {
                this.mBTServiceBinder.IncomingProc(msg);
            }
        }
    }

    /**
     * Although it is scheduled with a 2000 ms period, the first run at 500 ms stops the timer, so
     * each call makes one attempt. That run bumps both counters and connects through SdmSingleton.
     */
    void startReconecTimer(final String addr) {
        stopReconecTimer();
        String str2 = "DeviceHandler. startReconnectdTimer (%s)\n";
        SdmHandler.gLogger.putt(str2, addr);
        this.taskReconect = new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        DeviceHandler.this.stopReconecTimer();
                        SdmHandler.gLogger.putt("startReconnectTimer.run\n");
                        DeviceHandler.this.CountAttemptConnection++;
                        DeviceHandler.this.CoutAttemmptToCheckBTstck++;
                        DeviceHandler.this.strCurrentAddrReconnect = addr;
                        SioDevice curDevice = DeviceHandler.this.devListSingl.getDevice(DeviceHandler.this.strCurrentAddrReconnect);
                        if (curDevice != null) {
                            SdmSingleton.getInstance().connectDisconnect(1, curDevice);
                        }
                    }
                });
            }
        };
        Timer timer = new Timer();
        this.timerReconnect = timer;
        timer.schedule(this.taskReconect, 500L, 2000L);
    }

    /**
     * A one-shot timeout of 7000 ms. If setup-done has not cancelled it by then, stopSetup reports
     * failure and disconnects.
     */
    void startSetupDeviceTimer(final String deviceAddress) {
        SdmHandler.gLogger.putt("startSetupDeviceTimer (%s)\n", deviceAddress);
        SioDevice device = this.devListSingl.getDevice(deviceAddress);
        if (device != null) {
            TimerTask taskTimer = new TimerTask() {
                public String Address = deviceAddress;

                @Override
                public void run() {
                    SdmHandler.gLogger.putt("startSetupDeviceTimer.run() (%s)\n", this.Address);
                    SioDevice device2 = DeviceHandler.this.devListSingl.getDevice(this.Address);
                    if (device2 != null) {
                        DeviceHandler.this.stopSetup(this.Address);
                    }
                }
            };
            this.deviceAccessorSpp.setTaskDeviceSetup(device, taskTimer);
            Timer timer = new Timer();
            timer.schedule(taskTimer, 7000L);
            this.deviceAccessorSpp.setTimerDeviceSetup(device, timer);
        }
    }


    /**
     * Repeats every stream_monitor_time times 5000 ms, so 3 gives 15000 ms. Each heartbeat
     * restarts it, so it fires only when no heartbeat arrived during that time.
     */
    void startStreamMonitorTimer(String Address)
    {
        final String Address1 = Address;
        SioDevice device= devListSingl.getDevice(Address);
        if (device == null)
            return;
        int iStreamMonitorTime = device.getScannerParams().stream_monitor_time*5000;

        SdmHandler.gLogger.putt("StartStreamMonitorTimer[%s] Timer:%d\n",Address1, iStreamMonitorTime);

        if (device != null && iStreamMonitorTime > 0) {
            TimerTask task = new TimerTask() {
                public String Address = Address1;
                @Override
                public void run() {
                    SdmHandler.gLogger.putt("StartStreamMonitor.run() (%s)\n", Address);
                    final SioDevice device=devListSingl.getDevice(Address);
                    if (device != null) {
                        // Each run stops its own timer, so it acts once per countdown.
                        stopStreamMonitorTimer(Address);
                        // With no tag or a zero time the monitor state becomes 3 and nothing is
                        // disconnected.
                        boolean bNeedDisconnect = HeartbeatTag.length() > 0 && (device.getScannerParams().stream_monitor_time > 0);
                        SdmHandler.gLogger.putt("bNeedDisconnect:%B\n",bNeedDisconnect);
                        if (bNeedDisconnect) {
                            deviceAccessorSpp.setStreamMonitorState(device, 0);
                            if (device.getDeviceState()==3) {
                                SdmHandler.gLogger.putt("StartStreamMonitor.run() (%s) Connected\n", Address);

                                Handler mHandler = new Handler(Looper.getMainLooper());
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        CallbacksSender.getInstance().onDataStreamMonitorState(Address,0);
                                    }
                                });
                                // State 4 tells ParseBluetoothState that the disconnect came from
                                // the monitor, so it reconnects after 2300 ms.
                                deviceAccessorSpp.setStreamMonitorState(device,4);
                                sdmHandler.disconnect(Address);
                            }
                        } else {
                            deviceAccessorSpp.setStreamMonitorState(device,3);
                        }

                    }
                }
            };
            deviceAccessorSpp.setTaskStreamMonitor(device, task);
            Timer timerAutoReconnect = new Timer();
            timerAutoReconnect.scheduleAtFixedRate(task,
                    iStreamMonitorTime,
                    iStreamMonitorTime);
            deviceAccessorSpp.setTimerStreamMonitor(device, timerAutoReconnect);
        }//if timer!=0
    }//StartStreamMonitorTimer

    /**
     * Cancels the device's auto-reconnect task and timer and clears both references. The cleared
     * timer is what lets ParseBluetoothState handle states again.
     */
    void stopAutoReconnectTimer(String Address) {
        SioDevice device = devListSingl.getDevice(Address);
        // Any device type is handled here, as stopAutoReconnectTimers does for every device.
        if (device != null) {
            String name = device.getDeviceName();
            TimerTask taskAutoReconnect = deviceAccessorSpp.getTaskAutoReconnect(device);

            Timer timerAutoReconnect = deviceAccessorSpp.getTimerAutoReconnect(device);
            SdmHandler.gLogger.putt("stopAutoReconnectTimer [%s] %s\n", Address, name);
            if (taskAutoReconnect != null) {
                SdmHandler.gLogger.putt("taskAutoReconnect.cancel()\n");
                taskAutoReconnect.cancel();deviceAccessorSpp.setTaskAutoReconnect(device, null);
            }
            if (timerAutoReconnect != null) {
                SdmHandler.gLogger.putt("timerAutoReconnect.cancel()\n");
                timerAutoReconnect.cancel();deviceAccessorSpp.setTimerAutoReconnect(device, null);
            }
        }
    }

    /**
     * Same cleanup as stopAutoReconnectTimer, applied to every listed device; deinit uses it.
     */
    void stopAutoReconnectTimers()
    {
        SdmHandler.gLogger.putt("stopAutoReconnectTimers\n");
        if (devListSingl!=null) {
            ArrayList<SioDevice> deviceList = devListSingl.getDeviceList();
            if (deviceList != null) {
                for (SioDevice device : deviceList) {
                    TimerTask taskAutoReconnect = deviceAccessorSpp.getTaskAutoReconnect(device);
                    Timer timerAutoReconnect = deviceAccessorSpp.getTimerAutoReconnect(device);
                    if (taskAutoReconnect != null) {
                        SdmHandler.gLogger.putt("taskAutoReconnect.cancel()\n");
                        taskAutoReconnect.cancel(); deviceAccessorSpp.setTaskAutoReconnect(device, null);
                    }
                    if (timerAutoReconnect != null) {
                        SdmHandler.gLogger.putt("timerAutoReconnect.cancel()\n");
                        timerAutoReconnect.cancel(); deviceAccessorSpp.setTimerAutoReconnect(device, null);
                    }
                }
            }
        }
    }//stopAutoReconnectTimers

    /**
     * The two fields are set together in startBadStackTimer, so checking the task is enough before
     * both are cancelled.
     */
    void stopBadStackTimer() {
        SdmHandler.gLogger.putt("DeviceHandler. stopBadStackTimer\n");
        if (taskBadStack != null) {
            taskBadStack.cancel();
            timerBadStack.cancel();
            taskBadStack = null;
            timerBadStack = null;
        }
    }


    /**
     * Cancels every device's first-command timer. startFirstCommand and deinit use it.
     */
    void stopFirstCommandTimers()
    {
        SdmHandler.gLogger.putt("stopFirstCommandTimer\n");
        if (devListSingl!=null) {
            ArrayList<SioDevice> deviceList = devListSingl.getDeviceList();
            if (deviceList != null) {
                for (SioDevice device : deviceList) {
                    TimerTask taskTimer = deviceAccessorSpp.getTaskTimer(device);

                    Timer timerFirstCommand = deviceAccessorSpp.getTimerFirst(device);
                    if (taskTimer != null) {
                        SdmHandler.gLogger.putt("taskFirstCommand.cancel()\n");
                        taskTimer.cancel();deviceAccessorSpp.setTaskTimer(device, null);
                    }
                    if (timerFirstCommand != null) {
                        SdmHandler.gLogger.putt("timerFirstCommand.cancel()\n");
                        timerFirstCommand.cancel();deviceAccessorSpp.setTimerFirst(device, null);
                    }
                }
            }
        }
    }

    /**
     * Cancels the shared retry timer, if one is set, and clears both fields.
     */
    void stopReconecTimer() {
        SdmHandler.gLogger.putt("DeviceHandler. stopReconecTimer\n");
        if (taskReconect != null) {
            taskReconect.cancel(); timerReconnect.cancel();taskReconect = null;timerReconnect = null;
        }
    }

    /**
     * Called by the setup timeout: it reports failure, closes the configuration progress and
     * disconnects the device.
     */
    void stopSetup(String Address)
    {
        SdmHandler.gLogger.putt("stopSetup %s\n", Address);
        stopSetupTimer(Address);
        SioDevice device=devListSingl.getDevice(Address);

        if (device!=null)
            callbacks.onScannerSetupFailed(device.getDeviceAddr(), device.getDeviceName() );
        callbacks.HideProgress(Address,3);

        CallbacksSender.getInstance().ProgressMessage(Address,3,2,"","");
        if (sdmHandler != null)
            sdmHandler.disconnect(Address);

    }

    /**
     * Cancels one device's setup timeout and clears both references, so a second call does
     * nothing.
     */
    void stopSetupTimer(String Address) {
        SioDevice device = devListSingl.getDevice(Address);
        if (device != null) {
            String name = device.getDeviceName();
            TimerTask taskSetup = deviceAccessorSpp.getTaskSetup(device);

            Timer timerAutoReconnect = deviceAccessorSpp.getTimerDeviceSetup(device);
            SdmHandler.gLogger.putt("stopSetupTimer [%s] %s\n", Address, name);
            if (taskSetup != null) {
                SdmHandler.gLogger.putt("taskSetup.cancel()\n");
                taskSetup.cancel(); deviceAccessorSpp.setTaskDeviceSetup(device, null);
            }
            if (timerAutoReconnect != null) {
                SdmHandler.gLogger.putt("timerSetup.cancel()\n");
                timerAutoReconnect.cancel(); deviceAccessorSpp.setTimerDeviceSetup(device, null);
            }
        }
    }

    /**
     * Cancels the setup timeouts of all listed devices; deinit uses it.
     */
    void stopSetupTimers() {
        SdmHandler.gLogger.putt("stopSetupTimers\n");
        if (devListSingl!=null) {
            ArrayList<SioDevice> deviceList = devListSingl.getDeviceList();
            if (deviceList != null) {
                for (SioDevice device : deviceList) {
                    TimerTask taskSetup = deviceAccessorSpp.getTaskSetup(device);
                    Timer timerAutoReconnect = deviceAccessorSpp.getTimerDeviceSetup(device);
                    if (taskSetup != null) {
                        SdmHandler.gLogger.putt("taskSetup.cancel()\n");
                        taskSetup.cancel(); deviceAccessorSpp.setTaskDeviceSetup(device, null);
                    }
                    if (timerAutoReconnect != null) {
                        SdmHandler.gLogger.putt("timerSetup.cancel()\n");
                        timerAutoReconnect.cancel(); deviceAccessorSpp.setTimerDeviceSetup(device, null);
                    }
                }
            }
        }
    }

    /**
     * Cancels one device's stream-monitor timer and clears both references. A null timer is what
     * lets a new heartbeat start monitoring again.
     */
    void stopStreamMonitorTimer(String Address) {
        SioDevice device = devListSingl.getDevice(Address);
        if (device != null) {
            String name = device.getDeviceName();
            TimerTask taskStreamMonit = deviceAccessorSpp.getTaskStreamMonitor(device);

            Timer timerStreamMonit = deviceAccessorSpp.getTimerStreamMonitor(device);
            SdmHandler.gLogger.putt("stopStreamMonitorTimer [%s] %s\n", Address, name);
            if (taskStreamMonit != null) {
                SdmHandler.gLogger.putt("taskStreamMonitor.cancel()\n");
                taskStreamMonit.cancel(); deviceAccessorSpp.setTaskStreamMonitor(device, null);
            }
            if (timerStreamMonit != null) {
                SdmHandler.gLogger.putt("timerStreamMonitor.cancel()\n");
                timerStreamMonit.cancel(); deviceAccessorSpp.setTimerStreamMonitor(device, null);
            }
        }
    }

    /**
     * Cancels the stream-monitor timers of all listed devices; deinit uses it.
     */
    void stopStreamMonitorTimers() {
        SdmHandler.gLogger.putt("stopStreamMonitorTimers\n");
        if (devListSingl != null) {
            ArrayList<SioDevice> deviceList = devListSingl.getDeviceList();
            if (deviceList != null) {
                for (SioDevice device : deviceList) {
                    TimerTask taskStreamMonitor = deviceAccessorSpp.getTaskStreamMonitor(device);
                    Timer timerStreamMonitor = deviceAccessorSpp.getTimerStreamMonitor(device);
                    if (taskStreamMonitor != null) {
                        SdmHandler.gLogger.putt("taskStreamMonitor.cancel()\n");
                        taskStreamMonitor.cancel(); deviceAccessorSpp.setTaskStreamMonitor(device, null);
                    }
                    if (timerStreamMonitor != null) {
                        SdmHandler.gLogger.putt("timerStreamMonitor.cancel()\n");
                        timerStreamMonitor.cancel(); deviceAccessorSpp.setTimerStreamMonitor(device, null);
                    }
                }
            }
        }
    }

    /**
     * Sends message 157 to end a pending EPC write; it is dropped while unbound.
     */
    public void stopWriteEPC(String address) {
        SdmHandler.gLogger.putt("DeviceHandler. MESSAGE_TIMEOUT_WRITE_EPC[%s]\n", address);
        Message msg = Message.obtain(null, 157);
        Bundle b = new Bundle();
        b.putString("address", address);
        msg.setData(b);
        if (bBounded)
            mBTServiceBinder.IncomingProc(msg); // send to the Bluetooth service
    }

    /**
     * Tells the service about a renamed device with message 160, so both sides use the same name.
     */
    public void updateDeviceInBtService(String address, String new_name, String ble_name) {
        Message msg = Message.obtain(null, 160);
        Bundle b = new Bundle();
        b.putString("address", address);
        b.putString("name", new_name);
        b.putString("ble_name", ble_name);
        msg.setData(b);
        if (bBounded)
            mBTServiceBinder.IncomingProc(msg); // send to the Bluetooth service
    }

    /**
     * Renames the device, saves it, tells the service and refreshes the list adapter when
     * DeviceManagerActivity is alive.
     */
    void updateDeviceWithNewName(SioDevice device, String newDeviceName) {
        SdmHandler.gLogger.putt("updateDeviceWithNewName: addr:%s old name: %s  new_name: %s\n", device.getDeviceAddr(), device.getDeviceName(), newDeviceName);
        deviceAccessorSpp.setDeviceName(device, newDeviceName);
        devListSingl.updateDeviceMainValue(device);
        updateDeviceInBtService(device.getDeviceAddr(), device.getDeviceName(), device.getBleName());
        DeviceManagerActivity dmActivity = DeviceManagerActivity.instance;
        if (dmActivity != null)
            dmActivity.deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Sends message 133 to start or stop waiting for incoming connections. Replies return as
     * message 133 in BtCmdProcData.
     */
    public void waitForConnection(boolean bStart) {
        SdmHandler.gLogger.putt("DeviceHandler.waitForConnection[%B]\n", bStart);
        Message msg = Message.obtain(null, 133);
        Bundle b = new Bundle();
        b.putBoolean("start_stop", bStart);
        msg.setData(b);

        if (bBounded)
            mBTServiceBinder.IncomingProc(msg);
    }

    public void writeAFI(String address, byte AFI) {
        SdmHandler.gLogger.putt("DeviceHandler. writeAFI[%s]: AFI=0x%X\n", address, AFI);
        Message msg = Message.obtain(null, 209);
        Bundle b = new Bundle();
        b.putString("address", address);
        b.putByte("afi", AFI);
        msg.setData(b);
        if (bBounded)
            mBTServiceBinder.IncomingProc(msg); // send to the Bluetooth service
    }

    /**
     * Sends the tag ID to write as message 126. The receive path calls this for each scan while a
     * tag ID is stored.
     */
    public void writeEPC(String address, String tag) {
        SdmHandler.gLogger.putt("DeviceHandler. writeId[%s]: Tag=%s\n", address, tag);
        Message msg = Message.obtain(null, 126);
        Bundle b = new Bundle();
        b.putString("address", address);
        b.putString("tag", tag);
        msg.setData(b);
        if (bBounded)
            mBTServiceBinder.IncomingProc(msg); // send to the Bluetooth service
    }

    /**
     * Sends NDEF bytes with their offset and ID as message 151.
     */
    public void writeNDEF(String address, int iOffset, String strId, byte[] data) {
        SdmHandler.gLogger.putt("DeviceHandler. writeNDEF[%s]: data: %s iOffset:%d  strId:%s\n", address, Arrays.toString(data), iOffset, strId);
        Message msg = Message.obtain(null, 151);
        Bundle b = new Bundle();
        b.putString("address", address);
        b.putByteArray("ndef_data", data);
        b.putString("id", strId);
        b.putInt("offset", iOffset);
        msg.setData(b);
        if (bBounded)
            mBTServiceBinder.IncomingProc(msg); // send to the Bluetooth service
    }

    /**
     * Same payload as writeNDEF, sent as message 202; the result comes back as message 130.
     */
    public void writeNDEFWithReadCheck(String address, int iOffset, String strId, byte[] data) {
        SdmHandler.gLogger.putt("DeviceHandler. writeNDEFWithReadCheck[%s]: data: %s iOffset:%d  strId:%s\n", address, Arrays.toString(data), iOffset, strId);
        Message msg = Message.obtain(null, 202);
        Bundle b = new Bundle();
        b.putString("address", address);
        b.putByteArray("ndef_data", data);
        b.putString("id", strId);
        b.putInt("offset", iOffset);
        msg.setData(b);
        if (bBounded)
            mBTServiceBinder.IncomingProc(msg); // send to the Bluetooth service
    }

    /**
     * Sends the text under "ndx" as message 208.
     */
    public void writeNDX(String address, String ndx_data) {
        SdmHandler.gLogger.putt("DeviceHandler. writeNDX[%s]: data: %s \n", address, ndx_data);
        Message msg = Message.obtain(null, 208);
        Bundle b = new Bundle();
        b.putString("address", address);
        b.putString("ndx", ndx_data);
        msg.setData(b);
        if (bBounded)
            mBTServiceBinder.IncomingProc(msg); // send to the Bluetooth service
    }


    /**
     * Sends user data to write as message 128; the result comes back as message 129.
     */
    public void writeUserData(String address, int iOffset, String tag, String newUserData) {
        SdmHandler.gLogger.putt("DeviceHandler. writeUserData[%s]: Tag=%s, iOffset:%d  UserData:%s\n", address, tag, iOffset, newUserData);
        Message msg = Message.obtain(null, 128);
        Bundle b = new Bundle();
        b.putString("address", address);
        b.putString("tag", tag);
        b.putString("user_data", newUserData);
        b.putInt("offset", iOffset);
        msg.setData(b);
        if (bBounded)
            mBTServiceBinder.IncomingProc(msg); // send to the Bluetooth service
    }

    /**
     * Returns 4 for a device that is not connected and 0 otherwise. A low-energy write returns the
     * result of writeData instead. A device of type 5 gets nothing, and an unlisted address also
     * gives 0.
     */
    public int doSendCommand(final String address, byte[] data, int iCmdNr) {
        SdmHandler.gLogger.putt("doSendCommand[%s] - bytes\n", address);
        int result = 0;
        SioDevice device = devListSingl.getDevice(address);
        if (device != null) {
            if (device.getDeviceState() != 3) {
                SdmHandler.gLogger.putt("Remote device is not connected. quit\n");
                return 4;
            } else {
                // Welvavex devices take this path whatever their device type.
                if (sdmHandler.isWelvavexDevice(address)) {
                    sdmHandler.writeWelvavex(address, data);
                } else {
                    // Types 1 and 4 go through the service as message 103.
                    if (device.getDeviceType() == 1 || device.getDeviceType() == 4) {
                        Message msg = Message.obtain(null, 103);
                        Bundle b = new Bundle();
                        b.putString("address", address);
                        // The Bundle gets a copy, so the caller can reuse its array while the
                        // message is queued.
                        b.putByteArray("data", data.clone());
                        msg.setData(b);
                        if (bBounded)
                            mBTServiceBinder.IncomingProc(msg); // send to the Bluetooth service
                    } else if (device.getDeviceType() != 5) {
                        // Every other type except 5 is written directly on the low-energy
                        // connection, with the command number passed on.
                        LeDevice ledevice = deviceAccessorSpp.getBleDevice(devListSingl.getDevice(address));
                        if (ledevice != null) {
                            result = ledevice.writeData(data, iCmdNr);
                        }
                    }
                }
            }
        } else {
            SdmHandler.gLogger.putt("DeviceHandler. Device %s not found in list\n", address);
        }

        return result;
    }

    // clips bytes at the start and end of a byte array as set in the preferences
    private byte[] doClip(byte[] data)
    {
        // Uses the same clip preferences as the string version but has no leading-zero option. Ten
        // bytes with start 2 and end 3 leave bytes 2 to 6.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if (sp.getBoolean("pref_clip_scan_data_btn", false)) {
            SdmHandler.gLogger.putt("doClip byte array\n");
            int clip_start = sp.getInt("filter_clip_at_start_sdm", 0);
            int clip_end = sp.getInt("filter_clip_at_end_sdm", 0);
            // Clipping applies only when the two counts together are smaller than the length;
            // otherwise the array is returned as it came.
            if ((clip_start + clip_end) < data.length)
                try {
                    data = Arrays.copyOfRange(data, clip_start, data.length - clip_end);
                } catch (IndexOutOfBoundsException e) {
                    SdmHandler.gLogger.putt("doClip %s\n", e.getMessage());
                }
        }
        return data;
    }

}

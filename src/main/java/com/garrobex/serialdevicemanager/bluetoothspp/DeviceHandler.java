package com.garrobex.serialdevicemanager.bluetoothspp;

import app.connection.state.DeviceStateNames;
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
import com.garrobex.serialdevicemanager.ReaderMessenger;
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

public class DeviceHandler {

	final int CMD_DISCONNECT 		= 0;
	final int CMD_CONNECT 			= 1;
	final int CMD_CONNECT_RETRY 	= 2;
	final int CMD_UPDATE 			= 3;
	final int CMD_DISMISS = 4;
	final int CMD_BLUESNAP_SETUP = 5;
	
	int keyboardShowCounter = 0;
	
	private LimitedSizeQueue<String> toastQueue = new LimitedSizeQueue<String>(4);
	BluetoothService mBTServiceBinder;
	Boolean bBounded = false;
	BleHandler bleHandler = null;
	long m_lastignoretime = 0;
	long m_lastignoretimeEpcBuiltIn = 0;
	
	
	TimerTask taskReconect = null; 
	Timer timerReconnect = null;
	int CountAttemptConnection = 0;
	
	TimerTask taskBadStack = null; 
	Timer timerBadStack = null;
	
	int CoutAttemmptToCheckBTstck = 0;
	String strCurrentAddrReconnect = "";
	String ProgressConnBTAddress = "";
	boolean bInitFinished = false;
	PopupWindow m_ConfigurePopup = null; 
	boolean bProcDeinit;
	int scannerScanIndexHelp = 0;
	boolean bShowWarning = true;
	boolean isMonitorEPCOpened = false;
    boolean isCloneIdOpen;

    DeviceListSingleton devListSingl;
	CallbacksSender callbacks;
	Context context;
	String HeartbeatTag;
	String lastUserDataFormat;
	boolean bSound_on_scan = false;
	String msgResult = "";
	int select_type_attached_bluesnap = 0;

	String TitleProgress = "";
	String MessageProgress = "";
	boolean bWasConnected;

	BlueSnapSetup mBSSetup;
	SioDeviceAccessorSpp deviceAccessorSpp;
	SdmHandler sdmHandler;

	Handler handlerStartCofig;
	private Handler mHandlerCloseProgress;
	Runnable runnableCloseProgress;
	LeDevice leDevConf;
	Runnable runnableStartCofig;
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ability_to_receive_scan_event".equals(action))
			{
				isMonitorEPCOpened = intent.getBooleanExtra("is_can_receive",false);
				int mode = intent.getIntExtra("mode", 0);
				String address = intent.getStringExtra("address");
				SdmHandler.gLogger.putt("DeviceHandler.mMessageReceiver MonitorEPCActivity opened = %b Mode=%d\n", isMonitorEPCOpened, mode);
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
				int key_code = intent.getIntExtra("key_code", -1);
				int key_action = intent.getIntExtra("key_action",-1);

				ProcessKeyEvent(key_code, key_action);

			}
			else if("write_epc_cmode_cmd".equals(action)) {
				String address = intent.getStringExtra("address");
				int cmode = intent.getIntExtra("cmode", 0);
				sendConstantReadLocal(address, cmode);
			}
		}
	};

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
		runnableCloseProgress = new Runnable() {
			@Override
			public void run() {
				SdmHandler.gLogger.putt("**** DeviceHandler.runnableCloseProgress.dismiss ConnectProgress dialog ***\n");
				Bundle bundle = new Bundle();
				bundle.putString("address", strCurrentAddrReconnect);
				Message msgClose = Message.obtain(null, 113, 1, -1);
				msgClose.setData(bundle);
				mDHInterface.BtCmdProcData(msgClose);
			}
		};
		leDevConf = null;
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
		
		IntentFilter intentFilter = new IntentFilter("ability_to_receive_scan_event");
        intentFilter.addAction("accessibility_service_event");
		intentFilter.addAction("write_epc_cmode_cmd");
        intentFilter.addAction("clone_id_ability_to_receive_scan_event");

		LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, //
	            intentFilter);

		loadPreferences();
	}

	public BtServiceCmdHandlerInterface mDHInterface = new BtServiceCmdHandlerInterface()	{
		private void startActivityInUi(final Context ctx, final Intent intent) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					ctx.startActivity(intent);				
				}
			});
		}

		private void writeEPCToBuiltIn(final int readerType, final String txt)
		{		
			SdmHandler.gLogger.putt("DeviceHandler.Write EPC to tag = %s\n",txt);
			SdmHandler.gLogger.putHex(EpcWriteState.targetTag);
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
			if(msg.what == 100)
			{
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:BluetoothService.MSG_REGISTER_CLIENT\n");
				return;
			}

			if(bProcDeinit == true)
			{
				SdmHandler.gLogger.putt("=============== DeviceHandler.HandleMessage: bProcDeinit! (msg.what:%d) ==============\n", msg.what);
				return;
			}

			if(srfDeviceTemp == null && 
					msg.what != 312 && 
					msg.what != 133 && 
					msg.what != 11113)
			{
				SdmHandler.gLogger.putt("!!!!!DeviceHandler. Device %s not found in list !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n",address);
				ParseBluetoothState(address, 0);
				return;
			}

			switch (msg.what)
			{
			case 12: 
			{
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:toast message: %s\n", data.getString("string"));				
				String message = data.getString("string");
				
				if (message.contains("BlueSnap setup done")) {
					MakeProgress(address, CMD_DISMISS, "");				}
				
				switch(msg.arg2)
				{
					case 1:
					{
						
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
			case 133: 
			{
				int stateTemp = msg.arg1;
				String Name = data.getString("string");
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:BluetoothService.MSG_WAIT_CONNECTION:\nAddress:%s Name:%s state:%d [%s]\n",address, Name, stateTemp, DeviceStateNames.getName(stateTemp) );
				if(stateTemp == 3)
				{					
					SioDevice srfDevice = new SioDevice(Name,address, "", 1, -1, false, -1);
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
			case 14:
				{
					String message1 = data.getString("string"); 
					SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_STACK_TOAST %s\n", message1);	
					toastQueue.add(message1 + "\n");
					
					CharSequence[] toastStack;
					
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
			case 129: 
				{
					final int writeUserRes = msg.arg1; 
					SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_WRITE_USERDATA_RESP: %d\n", writeUserRes);	
					new Handler(Looper.getMainLooper()).post(new Runnable() {
				        @Override
				        public void run() {
							ReaderMessenger.notifyWriteResult(address, msg.what, writeUserRes);	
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
						ReaderMessenger.notifyWriteResult(address, msg.what, writeUserRes);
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

				if (ScannerHandler.detectScannerType(srfDeviceTemp.getDeviceName(), true) == 24) {
					Intent intentTemp = new Intent("write_epc_result");
					intentTemp.putExtra("device_address", address);
					intentTemp.putExtra("writeresult", writeRes);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intentTemp);
					
				} else {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
				        @Override
				        public void run() {
				        	ReaderMessenger.notifyWriteResult(address, msg.what, writeRes);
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
			case 119:
			{
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_GET_TOKEN_RESP\n");					
				String secToken =  data.getString("string");
				SdmHandler.gLogger.putt("scanner token: %s\n", secToken);					
				deviceAccessorSpp.setSecureToken(srfDeviceTemp, secToken);
			}
				break; 	
			case 154:
			{
				int param1 = data.getInt("start_byte");
				int param2 = data.getInt("action_byte");		
				ScannerParams scannerParams = srfDeviceTemp.getScannerParams();				
				
				boolean bChange = false;				
				if(scannerParams.iStartByte != param1)
				{
					bChange = true;
				}
				if(scannerParams.iActionByte != param2)
				{
					bChange = true;
				}
				if(bChange)
				{
					scannerParams.iStartByte = param1;
					scannerParams.iActionByte = param2;
					SdmHandler.gLogger.putt("DeviceHandler.UpdateScannerParameters[%s]: start_byte=%d action_byte=%d\n", address, param1, param2);
					SdmHandler.gLogger.putt("Before update scanner params3\n");
					devListSingl.UpdateScannerParameters(address, scannerParams);
				}
				break;	
			}
			case 171:
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MESSAGE_SEND_LOG\n");	
				callbacks.onSendLogMessage(); 
				break;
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

			case 156: 
				SdmHandler.gLogger.putt("Handler.HandleMessage: MSG_SCANNER_SETUP_DONE: %s\n",srfDeviceTemp.getDeviceName()); 
				stopSetupTimer(srfDeviceTemp.getDeviceAddr());
				deviceAccessorSpp.setSetupDone(srfDeviceTemp);
				callbacks.onScannerSetupDone(srfDeviceTemp.getDeviceAddr(), srfDeviceTemp.getDeviceName());

				callbacks.HideProgress(address, 3); 
				callbacks.ProgressMessage(address, 3, 2, "", "");
				{
					boolean isBtleDevice = srfDeviceTemp.getDeviceType() == 2 ? true : false;
					final int deviceType = ScannerHandler.detectScannerType(srfDeviceTemp.getDeviceName(),isBtleDevice);
					
					new Handler(Looper.getMainLooper()).post(new Runnable() {
				        @Override
				        public void run() {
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
				
			case 150:
			{
				final int nLockRes = msg.arg1;
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_LOCK_TAG_RESP: %d\n", nLockRes);					
				new Handler(Looper.getMainLooper()).post(new Runnable() {
			        @Override
			        public void run() {
			        	ReaderMessenger.notifyLockResult(nLockRes);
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
						ReaderMessenger.notifyOperationDone(address, msg.what, tagArrivedRes);
					}
				});
				break;
			}

			case 201:
				data.getString("mgap_name");
				data.getString("mgap_value");
				break;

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

			case 11113:
                {
                    int stateTemp1 = msg.arg1;
                    SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:MSG_CONNECTION_STATUS_LLRP. State: %d\n", stateTemp1);
                    switch (stateTemp1) {
                        case 3:
                            SioDevice srfDevice1 = null;
                            srfDevice1 = devListSingl.getDevice(address);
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

                            SioLLRP.getInstance().setThresholds(address);
                            SioLLRP.getInstance().saveLlrpParams();
                            ParseBluetoothState(address, stateTemp1);
                            callbacks.onConnectionStatus(address, stateTemp1);
                            callbacks.onScannerSetupStart(srfDevice1.getDeviceAddr(),
                                    srfDevice1.getDeviceName());
                            break;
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
			case 113:
			{
				int stateTemp1 = msg.arg1;
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:BluetoothService.MSG_CONNECTION_STATUS: state:%d [%s]\n", stateTemp1, DeviceStateNames.getName(stateTemp1));
				
				if(srfDeviceTemp != null)
				{
					if(srfDeviceTemp.getDeviceState() == stateTemp1)
					{
						
						SdmHandler.gLogger.putt("--- DeviceHandler.HandleMessage:BluetoothService.MSG_CONNECTION_STATUS: The same state. !!!--------------------\n");
					}
					
					ParseBluetoothState(address, stateTemp1);
					callbacks.onConnectionStatus(address, stateTemp1);
					if(stateTemp1 == 3)
						clearMSGStackIfDeviceConnected();		
					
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
	           
			case 112:
			case 115:
			case 312:
			case 412:
			{
				boolean isBuiltInData = false;
				
				if(msg.what == 312 || 
					msg.what == 412)
					isBuiltInData = true;
				
				int antennaId = msg.arg2;
				SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:SioCommands.MSG_RECEIVE_DATA: %d  isBuiltInData=%B Ant=%d\n", msg.what, isBuiltInData, antennaId);

				byte[] dataBytes = data.getByteArray("data");	
				String scanData = "";
				String genuineName = "";
				if(dataBytes == null)
				{
					SdmHandler.gLogger.putt("no data!!!\n");	
					dataBytes = new byte[1];
					dataBytes[0] = 0;
					
				}
				else
				{
					dataBytes = isITagDevice(srfDeviceTemp, dataBytes);
					if(dataBytes == null)
					{
						SdmHandler.gLogger.putt("DeviceHandler.HandleMessage:SioCommands.MSG_RECEIVE_DATA: return. ITag action!!!\n");
						return;
					}

					try {
						scanData = new String(dataBytes);
					} catch (Exception e) {
						scanData = "";		
					}
				} 
				boolean bNeedPostScan = !((scanData.length() != 0) && HeartbeatTag.equals(scanData)) && 
										  (!isMonitorEPCOpened && !isCloneIdOpen);
				if(!isBuiltInData)
				{
					SdmHandler.gLogger.putt("bNeedPostScan(stream_monitor_time=%d):%B    [HeartbeatTag=%s]\n", srfDeviceTemp.getScannerParams().stream_monitor_time, bNeedPostScan, HeartbeatTag);
				
					if(HeartbeatTag == null || HeartbeatTag.length() == 0 ||
						(HeartbeatTag.equals(scanData) && scanData.length() > 0)) {
						stopStreamMonitorTimer(address);
					}
			
				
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
					}	
			
					deviceAccessorSpp.setScans(srfDeviceTemp, srfDeviceTemp.getScans()+1);
					genuineName = srfDeviceTemp.getDeviceName();
					if(srfDeviceTemp.getDeviceType() == 2 && srfDeviceTemp.getBleName().length() > 0)
					{
						genuineName = srfDeviceTemp.getBleName();
					}
				}
			
				if(srfDeviceTemp != null)
				{
					SdmHandler.gLogger.putt("MSG_RECEIVE_DATA.genuinename: %s [ble name:%s]\n", genuineName, srfDeviceTemp.getBleName());
				}
				
				int readerType = -1;
				if(isBuiltInData)
				{
					readerType = msg.arg1;
					genuineName =  BuiltInReader.builtInTypeToName(context, readerType);
				}

				String genuineInfoStr = "";
				if (sdmHandler.isAuthenticationPostingBan(genuineName, readerType)) {
					String dialogAddress = address;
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
					genuineInfoStr = checkGenuine(address, genuineName, srfDeviceTemp);
				}

				// a device that is not genuine is reported as unlicensed on every third scan
				boolean isCurGenuine = true;
				if(srfDeviceTemp != null)
					isCurGenuine = srfDeviceTemp.getGenuine() ||  srfDeviceTemp.getScans() % 3 != 0;
						
				SdmHandler.gLogger.putt("MSG_RECEIVE_DATA.isCurGenuine: %B\n", isCurGenuine);

				boolean noticeGenuine = false;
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
					
					if(!isBuiltInData && deviceAccessorSpp.getScannerOptionOpened(srfDeviceTemp))
					{
						String arrd = deviceAccessorSpp.getTagID(srfDeviceTemp);
						if(arrd != null && arrd.length() > 0)
						{
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									ReaderMessenger.notifyOperationDone(address, 0, 0);
								}
							});
							writeEPC(address, arrd);	
						}else{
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

						if(bNeedPostScan || isBuiltInData)
						{
							if(sdmHandler.isScanFiltered(scanData, antennaId)) {
								SdmHandler.gLogger.putt("DeviceHandler. SCAN DATA FILTERED !!!!\n");
								callbacks.onScanFiltered(address,scanData);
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
								if(isBuiltInData && msg.arg1 == 6 && isTryingToWriteEPCOnBuiltIn(scanData))
								{
									SdmHandler.gLogger.putt("DeviceHandler.try to write EPC to builtIn1\n");
									writeEPCToBuiltIn(1, scanData);
									return;
								}
								scanData = doClip(scanData);
								scanData = doFACfilter(scanData);
									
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

								if (genuineInfoStr.length() > 0)
									scanData = genuineInfoStr;
								noticeGenuine = true;
								callbacks.onReceiveData(address, 1, msg.arg1, antennaId, scanData);
							}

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
				
				if(noticeGenuine)
				{
					callbacks.onReceiveData(address);
				}					
			}
				break;
			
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
				// falls through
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
				recordDataText = recordDataText.replace("\n", "");
				byte[] byteType = record.getType();
				
			
				if (devListSingl.getCommonParams().bLaunchAppWithScanData 
						&& record.getType() != null 
						&& ((Arrays.equals(byteType, NdefRecord.RTD_URI)) 
								|| (record.getTnf() == 3) || (record.getTnf() == 4)))
				{
					try{
						PackageManager packageManager = context.getPackageManager();
						
						
						Intent intent = null;
						Intent intentLunchByPkgName = packageManager.getLaunchIntentForPackage(recordDataText);

						if(intentLunchByPkgName != null)
						{
							SdmHandler.gLogger.putt("DeviceHandler. launch intent by package\n");
						    context.startActivity(intentLunchByPkgName);
						}
						else {
							Uri uri = null;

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
				
				if(mBTServiceBinder != null)
					mBTServiceBinder.sendDataToClients(115, address, dataBytes != null ? dataBytes.length : 0, -1, "", bundle);			
			}			
		}
		 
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
		
	private ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,	IBinder binder) 
		{
			mBTServiceBinder = ((BluetoothService.BTServiceBinder)binder).getService();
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
			SdmHandler.gLogger.putt("DeviceHandler. onServiceDisconnected\n");
			mBTServiceBinder = null;
			bBounded = false;
		}
	};

}

package com.garrobex.serialdevicemanager.bluetoothspp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.SioLLRP;
import com.garrobex.serialdevicemanager.ble.BleHandler;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceHandler
{

    BluetoothService        mBTServiceBinder;
    Context                 context;
    Boolean                 bBounded;
    BleHandler              bleHandler;
    DeviceListSingleton     devListSingl;
    CallbacksSender         callbacks;
    SioDeviceAccessorSpp    deviceAccessorSpp;
    SdmHandler              sdmHandler;

    private BroadcastReceiver mMessageReceiver;
    private ServiceConnection mConnection;

    @SuppressWarnings("deprecation")
    void StartAutoReconnectSPPandUSB(final String address)
    {
        SdmHandler.gLogger.putt("StartAutoReconnectSPPandUSB (%s)\n",address);

        // The timer is created only for device types 1 and 4. Any other type, or an address that
        // is not in the list, gets no auto-reconnect.
        final SioDevice device = devListSingl.getDevice(address);
        if(device != null)
        {
            if(device.getDeviceType()==1 ||
                    device.getDeviceType()==4)
            {
                TimerTask task=new TimerTask()
                {
                    // The address is captured once. Each tick looks the device up again, so a
                    // device removed from the list makes the tick do nothing.
                    public String Address = address;

                    @Override
                    public void run()
                    {
                        SdmHandler.gLogger.putt("StartAutoReconnectSPPandUSB.run() (%s)\n",
                                Address);

                        SioDevice device = devListSingl.getDevice(Address);
                        if(device!=null)
                        {
                            // State 2 is left alone so a tick never starts a second connect while
                            // one is still in progress.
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

                // The task and the timer are stored on the device so stopAutoReconnectTimer can
                // find and cancel them by address.
                deviceAccessorSpp.setTaskAutoReconnect(device, task);

                Timer timer = new Timer();
                // The first attempt runs 6000 ms after start, then every 6000 ms until
                // stopAutoReconnectTimer cancels it.
                timer.scheduleAtFixedRate(task, 6000L, 6000L);
                deviceAccessorSpp.setTimerAutoReconnect(device, timer);
            }
        }
    }

    int CountAttemptConnection;
    int CoutAttemmptToCheckBTstck;
    Timer timerBadStack;
    boolean bProcDeinit, bWasConnected;
    String strCurrentAddrReconnect;

    @SuppressWarnings("deprecation")
    public boolean TryToReconnectAfterFail(final String address)
    {
        SdmHandler.gLogger.putt("DeviceHandler. TryToReconnectAfterFail [%s] [bAutoReconnectProcess=%d] CoutAttemmptToCheckBTstck=%d\n", address, CountAttemptConnection, CoutAttemmptToCheckBTstck );

        boolean res = false;

        // With CountAttemptConnection at 0 or 1, and no earlier successful connection, the
        // reconnect timer restarts and the method returns true. In every other case it returns
        // false.
        if(CountAttemptConnection<2 && bWasConnected == false)
        {
            startReconecTimer(address);
            res = true;
        }
        else
        {
            // The pairing check runs only when the count is exactly 2. The count is then reset to
            // 0 whatever its value.
            if(CountAttemptConnection==2)
                checkIsDevicePairedAndTryUnpair(address);

            CountAttemptConnection = 0;
            bWasConnected = false;
            // The warning needs more than 3 stack-check attempts, so at least 4, and no bad-stack
            // timer already pending. This keeps the message from repeating while that timer runs.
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

                        // The warning closes itself after 15000 ms, which is 15 seconds.
                        showWarningWithAutoDismiss(Message, 15000);

                        startBadStackTimer(address);
                    }
                }
            }
        }

        return res;
    }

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
                    if (address != null || address.length() == 17)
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
                        // getRemoteDevice throws on a malformed address. The exception is
                        // swallowed, btDevice stays null, and the type update is skipped.
                        btDevice = bluetoothAdapter.getRemoteDevice(address);
                    }
                    catch (Exception e)
                    {
                    }

                    if(btDevice != null)
                    {
                        // BluetoothDevice.getType exists only from API 18, which is
                        // JELLY_BEAN_MR2.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        {
                            int dType = btDevice.getType();
                            int bt_dType = device.getBtDeviceType();
                            // A type of 0 means the stack does not know the type yet. Only a known
                            // type that differs from the stored one is written back.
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

    String antennaPost(SioDevice dev, String code_in, int antenna_num)
    {
        String code = code_in;

        if(dev==null)
            return code;

        if(antenna_num<0)
            return code;

        int  DeviceType = dev.getDeviceType();
        ScannerHandler.detectScannerType(dev.getDeviceName(), DeviceType == 2);

        // With code "ABC" and antenna 2, type 1 gives "ABC[2]" and type 2 gives "[2]ABC". Any
        // other type, or a negative antenna, returns the code unchanged.
        if(dev.getScannerParams().antenna_post_type == 1)
            code = String.format("%s[%d]",code, antenna_num);
        else if(dev.getScannerParams().antenna_post_type == 2)
            code =  String.format("[%d]%s",antenna_num, code);

        return code;
    }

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

    String checkGenuine(String address, String deviceName, SioDevice device)
    {
        boolean res = true;
        String nag="";
        int deviceType = device.getDeviceType();
        long nScans = device.getScans();
        res = this.sdmHandler.isGenuine(address, deviceName, deviceType);

        // The result is stored on the device and on its scanner before the nag rule runs, so both
        // always see the real check result.
        deviceAccessorSpp.setGenuine(device, res);

        ScannerHandler scannerHeр = mBTServiceBinder.getScanner(address);
        if (scannerHeр != null)    scannerHeр.setGenuine(res);

        if(res==false)
        {
            nag = makeGenuineNagText(deviceName);
            // A device that fails the check returns the nag text only when its scan count is a
            // multiple of 3, for example 0, 3 or 6. Other counts return an empty string.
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

    boolean checkSupportBatteryLevel(SioDevice dev)
    {
        boolean res = false;

        if (dev != null)
        {
            // A non-BLE device always returns true. A null device returns false.
            res = true;
            boolean bBle = dev.getDeviceType() == 2;
            if (bBle)
            {
                String scannerName = dev.getDeviceName();

                LeDevice leDev = deviceAccessorSpp.getBleDevice(dev);
                // A missing LeDevice gives -1. This is not 0, so a BLE device with no LeDevice is
                // reported as supporting battery level.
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

    public void deinit()
    {
        SdmHandler.gLogger.putt("DeviceHandler. unbindBluetoothService [BEGIN]\n");
        // This flag is set before the bound check, so it is set even when nothing is bound.
        bProcDeinit = true;

        if (!bBounded) return;

        SdmHandler.gLogger.putt("DeviceHandler. before sending UNREGISTER message\n");

        // Message 101 is sent while the binder is still usable. It must come before unbindService.
        Message inputMessage = Message.obtain(null, 101);
        mBTServiceBinder.IncomingProc(inputMessage);

        SdmHandler.gLogger.putt("before unbindService\n");
        // The service is unbound first and then stopped. Binding used BIND_AUTO_CREATE, so an
        // unbind alone may leave the started service running.
        context.unbindService(mConnection);

        SdmHandler.gLogger.putt("after unbindService\n");
        ComponentName mService = new ComponentName(context.getPackageName(), BluetoothService.class.getName());
        Intent serviceintent = new Intent().setComponent(mService);
        context.stopService(serviceintent);

        SdmHandler.gLogger.putt("DeviceHandler. unbindBluetoothService [END]\n");
        bBounded = false;

        stopFirstCommandTimers();
        stopAutoReconnectTimers();
        stopStreamMonitorTimers();
        stopBadStackTimer();
        stopSetupTimers();

        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);

    }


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

            // The resource array is read at indexes 1 to 3. If the preference matches none of
            // them, tch stays 0 and no key can match.
            if(triggerKeys.equals(triggerArray.get(1)))
                tch = KeyEvent.KEYCODE_VOLUME_UP;
            else if(triggerKeys.equals(triggerArray.get(2)))
                tch = KeyEvent.KEYCODE_VOLUME_DOWN;
            else if(triggerKeys.equals(triggerArray.get(3)))
                tch = KeyEvent.KEYCODE_SEARCH;

            // An action of -1 matches any key action. Only volume up, volume down and search can
            // trigger, and only the one chosen in preferences.
            res = (keyAction == action || action == -1)&& (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_SEARCH) && tch == keyCode;
        }

        return res;
    }

    public boolean connectDisconnect (SioDevice device, int iConnect, Context in_context)
    {
        String strAddr = device.getDeviceAddr();
        // A manual connect or disconnect cancels this device's auto-reconnect timer first, so the
        // timer cannot undo the user's request.
        stopAutoReconnectTimer(strAddr);
        strCurrentAddrReconnect = strAddr;

        return connectDisconnectLocal(device, iConnect, in_context) == true;
    }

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

                // Scanner types 22, 21 and 41 in constant-read mode are flagged so constant
                // reading can be stopped before the disconnect.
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


        if(bBounded)
        {
            // The stop-constant-read prompt needs the UI shown and a live activity. Without them
            // the disconnect goes ahead directly.
            if(askSDMCModestop && SdmHandler.isShowUI && DeviceManagerActivity.instance!=null)
                askDisablCMode(device, in_context);
            else
                doConnectDisconnect(device, iConnect);
            res = true;
        }
        // The result is true only when the service is bound, or when the device was already
        // connected.
        return res;
    }

    void doConnectDisconnect(SioDevice device, int iConnectIn)
    {
        SdmHandler.gLogger.putt("DeviceHandler.doConnectDisconnect [%s] [dev_type:%d]. iConnectIn=%d\n", device.getDeviceAddr(), device.getDeviceType(), iConnectIn);
        // Any positive request, including 2 from auto-reconnect, counts as connect.
        int iConnect = iConnectIn > 0 ? 1 : 0;


        if (iConnect > 0) UpdateBluetoothDeviceType(device);

        int deviceType = device.getDeviceType();

        if(iConnectIn<2)
            MakeProgress(device.getDeviceAddr(), iConnect, "");

        // Only a disconnect records the user's intent here.
        if (iConnect == 0) this.deviceAccessorSpp.setUserIntentState(device, iConnect);

        if (deviceType == 2 && bleHandler != null)
        {

            final int iConnectLocal = iConnect;
            // The BLE handler is called on the main looper. Execution then continues, so BLE
            // devices are also passed to SendConnectDisconnectToBTservice.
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
            // Type 5 goes only through SioLLRP and returns before the Bluetooth service is
            // involved.
            if(deviceType == 5)
            {
                if (iConnect == 0) SioLLRP.getInstance().disconnectLLRP(device.getDeviceAddr());
                else
                    SioLLRP.getInstance().connectLLRP(device.getDeviceAddr());
                return;
            }
        }
        SendConnectDisconnectToBTservice(device, iConnect);
    }

    public int doSendCommand(String in_address, byte[] buffer)
    {
        return doSendCommand(in_address, buffer, 0);
    }

    public int doSendScanCommand(String address)
    {
        // The result is 1 unless the device is connected, meaning state 3, and its name matches a
        // supported family. A result of 0 only means a message was built, because delivery still
        // needs a bound service.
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
                    // Message 104 starts tag reading. It carries the device's posting formats so
                    // the service can format the tags it reads.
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


        return res;
    }

    public void getPasketFlags(String address)
    {
        SdmHandler.gLogger.putt("DeviceHandler. getPasketFlags[%s]\n", address);
        Message inputMessage = Message.obtain(null, 153);
        Bundle bndl = new Bundle();
        bndl.putString("address", address);
        inputMessage.setData(bndl);
        // If the service is not bound, the request is dropped and the caller gets no sign of it.
        if(bBounded)
            mBTServiceBinder.IncomingProc(inputMessage);
    }
}

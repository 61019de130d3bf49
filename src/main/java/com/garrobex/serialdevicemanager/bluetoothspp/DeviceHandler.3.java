package com.garrobex.serialdevicemanager.bluetoothspp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import java.lang.reflect.Method;
import java.util.Arrays;

public class DeviceHandler {
    String strCurrentAddrReconnect;
    String ProgressConnBTAddress;
    String TitleProgress;
    String MessageProgress;
    BluetoothService mBTServiceBinder;
    boolean bWasConnected;
    int CountAttemptConnection;

    Context context;
    Handler handlerStartCofig;
    Runnable runnableStartCofig;
    private Handler mHandlerCloseProgress;
    Runnable runnableCloseProgress;
    LeDevice leDevConf;
    CallbacksSender callbacks;
    SioDeviceAccessorSpp deviceAccessorSpp;
    SdmHandler sdmHandler;
    DeviceListSingleton devListSingl;
    Boolean bBounded;

    int CoutAttemmptToCheckBTstck;

    /**
     * True only for device types 1 or 4, with auto-reconnect on, and a device state other than 3,
     * the state ProcessConnectionState treats as connected. Unknown addresses give false.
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
        // The body runs later on the main looper, so the progress fields are written on the main
        // thread. Callers may be on any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String strSufix = "";
                String  dev_name = "";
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
                        if (CountAttemptConnection > 0) {
                            strSufix = String.format ("retrying connect[%d]", CountAttemptConnection);
                        } else {
                            strSufix = "connecting";
                        }
                        MessageProgress = strSufix + "...";
                        _callbacks.ShowProgress(Address, 0, TitleProgress, MessageProgress);
                        _callbacks.ProgressMessage(Address, 0, 0, TitleProgress, MessageProgress);
                        int delay = 11000;
                        // On models whose name contains "Nomad 5", the close timer is 1 s instead
                        // of 11 s.
                        if (Build.MODEL.contains("Nomad 5")){
                            delay = 1000;
                        }
                        SdmHandler.gLogger.putt("DeviceHandler.postDelayed. Timer to show ConnectProgress. %d msec\n", delay);
                        if (mHandlerCloseProgress != null) {
                            mHandlerCloseProgress.removeCallbacks(runnableCloseProgress);
                        }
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

                    case 3:
                        // Only the message changes; the title kept from the last show (case 1, 0
                        // or 5) is sent again.
                        MessageProgress = strStatus;
                        _callbacks.UpdateProgress(Address, 0, MessageProgress);
                        _callbacks.ProgressMessage(Address, 0, 1, TitleProgress, MessageProgress);
                        break;

                    case 4:
                        if (mHandlerCloseProgress != null) {
                            mHandlerCloseProgress.removeCallbacks(runnableCloseProgress);
                        }
                        _callbacks.HideProgress(Address, 0);
                        _callbacks.ProgressMessage(Address, 0, 2, TitleProgress, MessageProgress);

                        // Connecting also ends any BLE name progress (kind 2) for this address.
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
        // The runnable above is queued, not run, even on the main thread, so this logs the title
        // and message left by an earlier call.
        SdmHandler.gLogger.putt("DeviceHandler.MakeProgress.\nTitle:%s  Message:%s\n", TitleProgress, MessageProgress);
    }

    public void CloseProgressConnBT() {

        // Resets the retry counter and sets bWasConnected, then marks the BLE name read as failed
        // with 5 and restores any Bluetooth type changed for the attempt.
        CountAttemptConnection = 0;
        bWasConnected = true;

        // Uses the address last stored by the MakeProgress runnable.
        SioDevice dev = devListSingl.getDevice(ProgressConnBTAddress);
        if (dev != null) {
            deviceAccessorSpp.setReadBleNameFailed( dev, 5);
            ReturnOldBluetoothType(dev);
        }

        callbacks.HideProgress(ProgressConnBTAddress, 0);
    }

    /**
     * answ selects the step of the BLE name progress, kind 2. ProgressMessage's third argument is
     * 0 to show, 1 to update and 2 to hide.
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
                        // A retry restarts the 11 s close timer so the progress stays up for the
                        // new attempt.
                        mHandlerCloseProgress.postDelayed(runnableCloseProgress, 11000);

                        break;
                    case 4: // name received
                        // The toast shows status, while bleName is what gets stored.
                        showToast(String.format("%s\nBLE name:%s", Address, status), Address);
                        SdmHandler.gLogger.putt("DeviceHandler. updateProgressNameBLE[%s] [BLENAME_RECEIVED=%s]\n", Address, status);
                        devListSingl.updateBleName(Address, bleName);
                        // The list is always updated, but setBleName runs only for a non-null
                        // name.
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

    private boolean unpairDevice(BluetoothDevice device) {
        boolean res = true;
        SdmHandler.gLogger.putt("BT unpairDevice %s\n", device.getAddress());
        try {
            // removeBond is not in the public SDK, so it is reached by reflection. A missing
            // method or a failed call both end in the catch and return false; the call's own
            // result is not read.
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            SdmHandler.gLogger.putt("BT unpairDevice %s exception %s\n", device.getAddress(), e.toString());
            res = false;
        }

        return res;
    }

    public void SetBoundState(int bound_state, String bound_address) {
        SdmHandler.gLogger.putt("DeviceHandler.SetBoundState. Bond_Addr:%s - Cur_Addr:%s\n", bound_address, strCurrentAddrReconnect);
        SioDevice dev = devListSingl.getDevice(bound_address);
        if (dev != null){
            // The bond state is stored before the switch, so it is recorded for every state, not
            // only the handled ones.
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
                        // Any pending config start is removed first, so repeated BOND_BONDED
                        // events restart one 600 ms timer instead of queuing several.
                        handlerStartCofig.postDelayed(runnableStartCofig, 600);
                    }
                    else {
                        if (dev.getNeedBleName() > 0) {
                            SdmHandler.gLogger.putt("BOND_BONDED. Need to start getTruBleName. ? \n");
                        }
                    }
                }
                break;
            case BluetoothDevice.BOND_BONDING:
                // While pairing runs, the close timer is cancelled so the progress is not
                // dismissed mid-pairing.
                if (mHandlerCloseProgress != null) {
                    mHandlerCloseProgress.removeCallbacks(runnableCloseProgress);
                }
                break;
            default:
                break;
        }
    }

    protected void ChoiceBLEAttachedDeviceType(SioDevice dev, final int delay) {
        //hide floating window
        if (DeviceManagerActivity.instance != null &&
                DeviceManagerActivity.instance.floatingWindow != null){
            DeviceManagerActivity.instance.floatingWindow.close();
        }


        //show list ...
        String title = context.getString(R.string.select_type_of_attached_bluesnap_sdm);
        String items[];
        // The constant array is copied so that overwriting items[0] with the device name leaves
        // the shared list unchanged.
        items = Arrays.copyOf(ConstantsSdm.BlE_ATTACHED_DEVICE, ConstantsSdm.BlE_ATTACHED_DEVICE.length);
        items[0] = dev.getDeviceName();

        doShowBLEAttachedToBlueSnapDeviceChoice(title, items, dev, delay);
    }


    public void ProcessConnectionState(String address, int new_state) {

        // Any of these states ends the connect attempt, so the connection progress is hidden
        // first; state 3 also hides the BLE name progress through MakeProgress case 4.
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
            Boolean rc =  TryToReconnectAfterFail(address);
            if (!rc ) {
                int sdk = Build.VERSION.SDK_INT;
                boolean bStartFail = true;
                // Switching the Bluetooth mode is tried only above SDK 17, only for scanfob names,
                // and only while the switch state is 0. After ReturnOldBluetoothType sets it to 2,
                // no new switch starts until a state 3 resets it to 0.
                if (sdk > 17 && dev != null) {
                    int nState = deviceAccessorSpp.getStateChangeBtModeProc(dev);
                    if (nState == 0) {
                        if (dev.getDeviceType() == 2) {
                            if (ScannerHandler.isDeviceScanfob(dev.getDeviceName())) {
                                SdmHandler.gLogger.putt("DeviceHandler.StartChange BT TYPE: BLE->SPP (DevType:%d)\n", dev.getDeviceType());
                                CoutAttemmptToCheckBTstck = 0;
                                bStartFail = false;
                                deviceAccessorSpp.setStateChangeBtModeProc(dev, 1);
                                // The old type is saved before connecting in the other mode, so
                                // ReturnOldBluetoothType can restore it if this attempt also
                                // fails.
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
                if (bStartFail) {
                    ReturnOldBluetoothType(dev);
                    showToast("Connection to device " + devListSingl.getDevice(address).getDeviceName() + " failed",address);
                }
            } else {
                // A reconnect is under way, so state 6 is recorded and reported instead of a
                // failure.
                if (dev != null) {
                    deviceAccessorSpp.setDeviceState(dev, 6);
                    callbacks.onConnectionStatus(address, 6);
                }
            }
        }

        if (new_state == 3) {
            // A connect clears both attempt counters and the reconnect timer. Every other state
            // clears bWasConnected.
            CountAttemptConnection = 0;
            CoutAttemmptToCheckBTstck = 0;
            bWasConnected = true;
            stopReconecTimer();

            if (dev != null && deviceAccessorSpp.getStateChangeBtModeProc(dev) > 0) {
                String sMsg;
                int oldDevType = deviceAccessorSpp.geOldDeviceType(dev);
                int currDevType = dev.getDeviceType();
                if (oldDevType != currDevType) {
                    String strTypes[] = {"Unknown", "Classic(SPP)", "Low Energy(BLE)", "Dual Mode{SPP and BLE)"};
                    // strTypes covers types 0 to 3 only; any other old or current type would index
                    // past the array.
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

    void ReturnOldBluetoothType(SioDevice dev) {
        int nState = deviceAccessorSpp.getStateChangeBtModeProc(dev);
        if (nState > 0) {
            String sMsg;
            int oldDevType = deviceAccessorSpp.geOldDeviceType(dev);
            int currDevType = dev.getDeviceType();
            sMsg = String.format("Return the Bt Device type what was before trying to connect in other mode :\n%d -> %d", oldDevType, currDevType);
            SdmHandler.gLogger.putt("DeviceHandler. ProcessConnectionState. %s\n", sMsg);
            // State 2 marks a switch that was undone. It differs from 0, so ProcessConnectionState
            // will not start another switch for this device.
            deviceAccessorSpp.setStateChangeBtModeProc(dev, 2);
            deviceAccessorSpp.setDeviceType(dev, oldDevType);
        }
    }

    public void SendCmdFromBLE(String address, int what, int arg1, int arg2, String str) {
        SdmHandler.gLogger.putt("[Addr=%s] SendDataFromBLE[MsgID=%d]\n", address, what);
        if (str != null){
            SdmHandler.gLogger.putt("str=%s\n", str);
        }
        // The text goes out twice: as the message object and as bytes in the platform default
        // charset under "data".
        Message msg = Message.obtain(null, what, arg1, arg2, str);
        Bundle data = new Bundle();
        data.putString("address", address);
        if (str != null ) {
            data.putByteArray("data", str.getBytes());
        }
        data.putBoolean("ble_service", true);
        msg.setData(data);
        // If bBounded is false, nothing is sent and nothing is reported.
        if (bBounded) {
            mBTServiceBinder.IncomingProc(msg);
        }
    }


    public void SendConnectDisconnectToBTservice(SioDevice dev, int arg1) {
        // Message 102 carries arg1 from the caller and arg2 fixed at -1, plus the device's type,
        // names and address.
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


}

package com.garrobex.serialdevicemanager.bluetoothspp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manages the per-device timers (stream monitor, auto-reconnect, setup, first command)
 * and sends commands and data to the Bluetooth service.
 */
public class DeviceHandler {
    Context context;

    /**
     * Every send to mBTServiceBinder is gated by bBounded.
     */
    SdmHandler sdmHandler;
    BluetoothService mBTServiceBinder;
    String HeartbeatTag;
    CallbacksSender callbacks;
    DeviceListSingleton devListSingl;

    /**
     * timerReconnect and taskReconect are set and cleared together; stopReconecTimer checks only
     * the task.
     */
    Timer timerReconnect;
    TimerTask taskReconect;
    Timer timerBadStack;
    TimerTask taskBadStack;

    Boolean bBounded;
    SioDeviceAccessorSpp deviceAccessorSpp;

    void startStreamMonitorTimer(String Address)
    {
        // Final copy so the anonymous task can capture the address.
        final String Address1 = Address;
        SioDevice device= devListSingl.getDevice(Address);
        if (device == null)
            return;
        // Period in milliseconds is stream_monitor_time times 5000, e.g. 3 gives 15000 ms, with
        // the first run after the same delay; zero or a negative setting starts no timer.
        int iStreamMonitorTime = device.getScannerParams().stream_monitor_time*5000;

        SdmHandler.gLogger.putt("StartStreamMonitorTimer[%s] Timer:%d\n",Address1, iStreamMonitorTime);

        // Without a positive period no task is created and any previous task stays as it is.
        if (device != null && iStreamMonitorTime > 0) {
            TimerTask task = new TimerTask() {
                public String Address = Address1;
                @Override
                public void run() {
                    SdmHandler.gLogger.putt("StartStreamMonitor.run() (%s)\n", Address);
                    // The device is looked up again when the task fires; if it has left the list,
                    // nothing is changed.
                    final SioDevice device=devListSingl.getDevice(Address);
                    if (device != null) {
                        // Stopping its own timer first makes every stream-monitor firing one-shot
                        // even though it is scheduled at a fixed rate; startStreamMonitorTimer
                        // must be called again to re-arm it.
                        stopStreamMonitorTimer(Address);
                        // The setting is read again when the timer fires, so a monitor time set to
                        // zero in the meantime takes the else branch instead of disconnecting.
                        boolean bNeedDisconnect = HeartbeatTag.length() > 0 && (device.getScannerParams().stream_monitor_time > 0);
                        SdmHandler.gLogger.putt("bNeedDisconnect:%B\n",bNeedDisconnect);
                        if (bNeedDisconnect) {
                            deviceAccessorSpp.setStreamMonitorState(device, 0);
                            // Only a device in state 3 (logged as connected) is disconnected; in
                            // any other state only the state 0 set above remains.
                            if (device.getDeviceState()==3) {
                                SdmHandler.gLogger.putt("StartStreamMonitor.run() (%s) Connected\n", Address);

                                // TimerTask runs on the Timer's own thread, so the callback is
                                // posted to the main looper rather than called here.
                                Handler mHandler = new Handler(Looper.getMainLooper());
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        CallbacksSender.getInstance().onDataStreamMonitorState(Address,0);
                                    }
                                });
                                // State 0 has already been reported to callbacks; state 4 is set
                                // before the disconnect is requested.
                                deviceAccessorSpp.setStreamMonitorState(device,4);
                                sdmHandler.disconnect(Address);
                            }
                        } else {
                            deviceAccessorSpp.setStreamMonitorState(device,3);
                        }

                    }
                }
            };
            // The task is stored before its timer so stopStreamMonitorTimer can cancel both; each
            // start creates a new Timer thread.
            deviceAccessorSpp.setTaskStreamMonitor(device, task);
            Timer timerAutoReconnect = new Timer();
            timerAutoReconnect.scheduleAtFixedRate(task,
                    iStreamMonitorTime,
                    iStreamMonitorTime);
            deviceAccessorSpp.setTimerStreamMonitor(device, timerAutoReconnect);
        }//if timer!=0
    }//StartStreamMonitorTimer

    void stopAutoReconnectTimer(String Address) {
        SioDevice device = devListSingl.getDevice(Address);
        // Only type 1 devices are handled here; stopAutoReconnectTimers cancels for every device
        // regardless of type.
        if (device != null && device.getDeviceType() == 1) {
            String name = device.getDeviceName();
            TimerTask taskAutoReconnect = deviceAccessorSpp.getTaskAutoReconnect(device);

            Timer timerAutoReconnect = deviceAccessorSpp.getTimerAutoReconnect(device);
            SdmHandler.gLogger.putt("stopAutoReconnectTimer [%s] %s\n", Address, name);
            if (taskAutoReconnect != null) {
                SdmHandler.gLogger.putt("taskAutoReconnect.cancel()\n");
                // References are cleared after cancel so a later stop is a no-op and a cancelled
                // Timer, which cannot schedule again, is not reused.
                taskAutoReconnect.cancel();deviceAccessorSpp.setTaskAutoReconnect(device, null);
            }
            if (timerAutoReconnect != null) {
                SdmHandler.gLogger.putt("timerAutoReconnect.cancel()\n");
                timerAutoReconnect.cancel();deviceAccessorSpp.setTimerAutoReconnect(device, null);
            }
        }
    }

    void stopAutoReconnectTimers()
    {
        SdmHandler.gLogger.putt("stopAutoReconnectTimers\n");
        // Each bulk stop does nothing when the device list holder or its list is null.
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

    void stopBadStackTimer() {
        SdmHandler.gLogger.putt("DeviceHandler. stopBadStackTimer\n");
        // Only the task is checked, so taskBadStack and timerBadStack must be set and cleared as a
        // pair.
        if (taskBadStack != null) {
            taskBadStack.cancel();
            timerBadStack.cancel();
            taskBadStack = null;
            timerBadStack = null;
        }
    }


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

    void stopReconecTimer() {
        SdmHandler.gLogger.putt("DeviceHandler. stopReconecTimer\n");
        if (taskReconect != null) {
            // Cancels both and clears them so a repeated call does nothing.
            taskReconect.cancel(); timerReconnect.cancel();taskReconect = null;timerReconnect = null;
        }
    }

    void stopSetup(String Address)
    {
        SdmHandler.gLogger.putt("stopSetup %s\n", Address);
        // The setup timer is cancelled first so it cannot fire again while failure is reported.
        stopSetupTimer(Address);
        SioDevice device=devListSingl.getDevice(Address);

        // Setup failure is reported only for a listed device, but progress is hidden and the
        // disconnect requested for any address.
        if (device!=null)
            callbacks.onScannerSetupFailed(device.getDeviceAddr(), device.getDeviceName() );
        callbacks.HideProgress(Address,3);

        CallbacksSender.getInstance().ProgressMessage(Address,3,2,"","");
        if (sdmHandler != null)
            sdmHandler.disconnect(Address);

    }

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

    public void stopWriteEPC(String address) {
        SdmHandler.gLogger.putt("DeviceHandler. MESSAGE_TIMEOUT_WRITE_EPC[%s]\n", address);
        Message msg = Message.obtain(null, 157);
        Bundle b = new Bundle();
        b.putString("address", address);
        msg.setData(b);
        // When the service is not bound the message is dropped and nothing is queued; every send
        // below follows the same rule.
        if (bBounded)
            mBTServiceBinder.IncomingProc(msg); // send to the Bluetooth service
    }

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

    void updateDeviceWithNewName(SioDevice device, String newDeviceName) {
        SdmHandler.gLogger.putt("updateDeviceWithNewName: addr:%s old name: %s  new_name: %s\n", device.getDeviceAddr(), device.getDeviceName(), newDeviceName);
        deviceAccessorSpp.setDeviceName(device, newDeviceName);
        devListSingl.updateDeviceMainValue(device);
        // Sent after the rename above, so the service receives the new name read back from the
        // device.
        updateDeviceInBtService(device.getDeviceAddr(), device.getDeviceName(), device.getBleName());
        DeviceManagerActivity dmActivity = DeviceManagerActivity.instance;
        // The list view is refreshed only while the activity instance exists.
        if (dmActivity != null)
            dmActivity.deviceAdapter.notifyDataSetChanged();
    }

    public void waitForConnection(boolean bStart) {
        SdmHandler.gLogger.putt("DeviceHandler.waitForConnection[%B]\n", bStart);
        // This message carries no address, only the start or stop flag.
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

    public void writeNDEFWithReadCheck(String address, int iOffset, String strId, byte[] data) {
        SdmHandler.gLogger.putt("DeviceHandler. writeNDEFWithReadCheck[%s]: data: %s iOffset:%d  strId:%s\n", address, Arrays.toString(data), iOffset, strId);
        // Same bundle keys as writeNDEF; only the message code differs.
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

    public int doSendCommand(final String address, byte[] data, int iCmdNr) {
        SdmHandler.gLogger.putt("doSendCommand[%s] - bytes\n", address);
        int result = 0;
        SioDevice device = devListSingl.getDevice(address);
        if (device != null) {
            // Returns 4 for a listed device not in state 3; an address not in the list returns 0,
            // the same as a queued send.
            if (device.getDeviceState() != 3) {
                SdmHandler.gLogger.putt("Remote device is not connected. quit\n");
                return 4;
            } else {
                // Welvavex devices take this path whatever their device type.
                if (sdmHandler.isWelvavexDevice(address)) {
                    sdmHandler.writeWelvavex(address, data);
                } else {
                    if (device.getDeviceType() == 1 || device.getDeviceType() == 4) {
                        Message msg = Message.obtain(null, 103);
                        Bundle b = new Bundle();
                        b.putString("address", address);
                        // Data is cloned so the caller may reuse its buffer after the message is
                        // queued.
                        b.putByteArray("data", data.clone());
                        msg.setData(b);
                        if (bBounded)
                            mBTServiceBinder.IncomingProc(msg); // send to the Bluetooth service
                    } else if (device.getDeviceType() != 5) {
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
        // Clipping is applied only when the preference switch is on; both counts default to 0.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if (sp.getBoolean("pref_clip_scan_data_btn", false)) {
            SdmHandler.gLogger.putt("doClip byte array\n");
            int clip_start = sp.getInt("filter_clip_at_start_sdm", 0);
            int clip_end = sp.getInt("filter_clip_at_end_sdm", 0);
            // Clipping needs at least one byte left, e.g. 10 bytes with start 2 and end 3 keeps
            // indexes 2 to 6 (5 bytes); otherwise the data is returned unchanged.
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

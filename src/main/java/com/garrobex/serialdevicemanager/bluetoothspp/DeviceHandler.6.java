package com.garrobex.serialdevicemanager.bluetoothspp;

import lib.rs4.config.Logger2;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.devicemanager.BlueSnapSetup;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Forwards scanner and connection commands to the bound BluetoothService as Messages, and runs the
 * timers for first command, setup timeout, reconnect and the Bluetooth stack check. Every command
 * is dropped without notice while bBounded is false.
 */
public class DeviceHandler {
    BluetoothService mBTServiceBinder;
    BlueSnapSetup mBSSetup;
    Boolean bBounded;
    Timer timerReconnect;
    TimerTask taskReconect;
    Timer timerBadStack;
    TimerTask taskBadStack;
    int CoutAttemmptToCheckBTstck;
    int CountAttemptConnection;
    CallbacksSender callbacks;
    DeviceListSingleton devListSingl;
    SdmHandler sdmHandler;
    SioDeviceAccessorSpp deviceAccessorSpp;
    boolean bInitFinished;
    String strCurrentAddrReconnect;

    /**
     * The BLE name takes priority for the genuine check; the device name is used only when the BLE
     * name is empty. The result goes to the LeDevice, the device accessor and the live scanner,
     * and each of these is skipped only when it is absent.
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

    /**
     * Logs the previous value, so a repeated call shows up as true in the log.
     */
    public void setInitFinished() {
        SdmHandler.gLogger.putt("DeviceHandler. setInitFinished [%B]\n", Boolean.valueOf(this.bInitFinished));
        this.bInitFinished = true;
    }

    /**
     * Returns 0 when the request was handed to the service and 1 when the service is not bound.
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

    public void setRawModeScanner(String Address) {
        SioDevice mDev = this.devListSingl.getDevice(Address);
        if (mDev != null) {
            // Only a device in state 3 gets the raw mode command; any other state returns without
            // sending anything.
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
                // The stored value is multiplied by 10 before it is sent, e.g. 5 becomes 50.
                setDelayBleBlock(Address, scanParams.delay_ble_block * 10);
            }
            int nScannerType = ScannerHandler.detectScannerType(mDev.getDeviceName(), isBLE);
            // BlueSnap setup runs only for scanner type 104 while setup mode is pending. Resetting
            // mBSmode to 0 makes it a one-shot, so later settings pushes skip it.
            if (this.mBSSetup.mBSmode != 0 && nScannerType == 104) {
                setupBluesnap(Address);
                MakeProgress(Address, 5, "");
                this.mBSSetup.mBSmode = 0;
            }
            // Stays -1 for non-BLE devices and for BLE devices with no LeDevice.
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
                // Type 104 gets no progress UI and no setup timeout. For other types the timer is
                // stopped before it is started, so each device has at most one pending 7 s
                // timeout.
                if (nScannerType != 104) {
                    String strBody = String.format("Setup: %s", mDev.getDeviceName());
                    this.callbacks.ShowProgress(Address, 3, "Configuration", strBody);
                    this.callbacks.onScannerSetupStart(mDev.getDeviceAddr(), mDev.getDeviceName());
                    this.callbacks.ProgressMessage(Address, 3, 0, "Configuration", strBody);
                    // The setup timer is armed before the settings message is sent.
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

    public void settingsOpened(String Address, boolean bOpen) {
        // Posting is suppressed while settings are open and restored when they close. Nothing
        // happens if the scanner is not present.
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
        // The service receives the remote address with colons removed, e.g. "00:11:22:33:44:55"
        // becomes "001122334455".
        outMessage.putString("remote_addr", this.mBSSetup.m_strBsRemoteAddr.replace(":", ""));
        outMessage.putString("pin", this.mBSSetup.m_strBsPin);
        outMessage.putBoolean("auto_connect", this.mBSSetup.m_bBsAutoConnect);
        outMessage.putBoolean("authen", this.mBSSetup.m_bBsAuthen);
        msg.setData(outMessage);
        if (this.bBounded.booleanValue()) {
            this.mBTServiceBinder.IncomingProc(msg);
        }
    }

    public void showDialog(String title) {
        CallbacksSender callbacksSender = this.callbacks;
        if (callbacksSender != null) {
            callbacksSender.onShowDialog(title, 0);
        }
    }

    void showGenuineWarning(final SioDevice device) {
        // Posted to the main looper because it may show UI, so callers on timer threads can use
        // it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (device != null) {
                    String Address = device.getDeviceAddr();
                    String sName = device.getDeviceName();
                    int devType = device.getDeviceType();
                    // Type 5 devices never get the genuine warning.
                    if (devType != 5) {
                        boolean isBLE = true;
                        // Detection always assumes BLE here, whatever devType is.
                        int nScannerType = ScannerHandler.detectScannerType(sName, isBLE);
                        // For type 2 devices, the BLE name is checked unless the scanner type is
                        // 21 or 41.
                        if (devType == 2 && nScannerType != 21 && nScannerType != 41) {
                            sName = device.getBleName();
                        }
                        SdmHandler.gLogger.putt("STATE_CONNECTED.genuinename: %s\n", sName);
                        // Scanner type 1 is checked only after its setup is done; all other types
                        // are checked right away.
                        if (nScannerType != 1 || device.getSetupDone()) {
                            if (!DeviceHandler.this.sdmHandler.isGenuine(Address, sName, devType)) {
                                String strWarning = "Avoid this dialog by using SerialDeviceManager with genuine Scanfob® or idChamp brand scanner or get SerialDeviceManager license to use with any scanner.";
                                SdmHandler.gLogger.putt("%s\n", strWarning);
                                // The activity shows the warning itself when it is resumed;
                                // otherwise a self-dismissing warning is used.
                                if (DeviceManagerActivity.isResumed()) {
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

    public void showToast(String title, String text) {
        CallbacksSender callbacksSender = this.callbacks;
        if (callbacksSender != null) {
            callbacksSender.onScannerToast(text, title);
        }
    }

    void startBadStackTimer(final String addr) {
        // Stopping first keeps only one stack-check timer alive.
        stopBadStackTimer();
        SdmHandler.gLogger.putt("DeviceHandler. startBadStackTimer (%s)\n", addr);
        this.taskBadStack = new TimerTask() {
            @Override
            public void run() {
                // The task cancels its own timer on the first run, so it fires once after 300000
                // ms (5 min) despite the period.
                DeviceHandler.this.stopBadStackTimer();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        SdmHandler.gLogger.putt("startBadStacktTimer.run\n");
                        // The counter is reset on the main thread, the same thread where the
                        // reconnect task increments it.
                        DeviceHandler.this.CoutAttemmptToCheckBTstck = 0;
                    }
                });
            }
        };
        Timer timer = new Timer();
        this.timerBadStack = timer;
        timer.schedule(this.taskBadStack, 300000L, 300000L);
    }

    public void startFirstCommand(final String Address, final int msDelay, boolean bCheckBlueNameFromHint) {
        SdmHandler.gLogger.putt("startFirstCommand[%d].\n", Integer.valueOf(msDelay));
        // Any pending first-command timers are cleared before a new schedule starts.
        stopFirstCommandTimers();
        final SioDevice device = this.devListSingl.getDevice(Address);
        if (bCheckBlueNameFromHint && DeviceManagerActivity.instance != null) {
            String bleName = device.getBleName();
            String sName = device.getDeviceName();
            int iNeed = device.getNeedBleName();
            SdmHandler.gLogger.putt("startFirstCommand.getNeedBleName: %d\n", Integer.valueOf(iNeed));
            // A BLE name with a known attached-device prefix renames the device, unless the device
            // name already identifies that device.
            if (bleName.startsWith(ConstantsSdm.BlE_DEVICE_NAME_READ[12]) && !ScannerHandler.isDeviceCfRu5103(sName)) {
                updateDeviceWithNewName(device, ConstantsSdm.BlE_ATTACHED_DEVICE[1]);
                startFirstCommandTimer(Address, msDelay, 20000);
            } else if (bleName.startsWith(ConstantsSdm.BlE_DEVICE_NAME_READ[13]) && !ScannerHandler.isDeviceBlueSnapRTS(sName)) {
                updateDeviceWithNewName(device, ConstantsSdm.BlE_ATTACHED_DEVICE[2]);
                startFirstCommandTimer(Address, msDelay, 20000);
            } else if (ScannerHandler.isDeviceDB9(sName) && SdmHandler.isShowUI && DeviceManagerActivity.instance != null && device.getNeedBleName() <= 3) {
                // new Handler() uses the calling thread's looper, so this branch must run on a
                // thread that has one. The type choice for DB9 devices is offered only while
                // getNeedBleName() is at most 3.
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

    void startFirstCommandTimer(final String deviceAddress, final int msDelay, int msTimerDelay) {
        SdmHandler.gLogger.putt("startFirstCommandTimer (%s)\n", deviceAddress);
        SioDevice device = this.devListSingl.getDevice(deviceAddress);
        if (device != null) {
            // The genuine flag is pushed before the first command, so the scanner has it when the
            // settings arrive.
            setGenuineToScanner(deviceAddress);
            TimerTask taskTimer = new TimerTask() {
                // Only the address is captured, so the device is looked up again on every run.
                public String Address = deviceAddress;

                @Override
                public void run() {
                    SioDevice device2 = DeviceHandler.this.devListSingl.getDevice(this.Address);
                    // The task first runs after msDelay, then every msTimerDelay (20000 ms from
                    // startFirstCommand) until the device reaches state 3. After that it cancels
                    // itself and its timer.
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
                        // Group settings are merged into the device before its settings are built
                        // and sent.
                        DeviceHandler.this.devListSingl.updateWithGroupSettings(device2);
                        DeviceHandler.this.setScannerSettings(this.Address);
                    }
                }
            };
            this.deviceAccessorSpp.setTaskTimer(device, taskTimer);
            Timer timerFirstCommand = new Timer();
            // The task is stored before the timer starts, so the running task can find and cancel
            // itself.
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
            // The config travels inside the Bundle as a Serializable.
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

    void startReconecTimer(final String addr) {
        // Stopping first keeps only one reconnect timer alive.
        stopReconecTimer();
        String str2 = "DeviceHandler. startReconnectdTimer (%s)\n";
        SdmHandler.gLogger.putt(str2, addr);
        this.taskReconect = new TimerTask() {
            @Override
            public void run() {
                // The connect attempt and the counters run on the main thread, not on the Timer
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The timer is stopped on the first tick, so one start gives one attempt
                        // after 500 ms. A second tick posts another attempt only if the main
                        // thread falls more than the 2000 ms period behind.
                        DeviceHandler.this.stopReconecTimer();
                        SdmHandler.gLogger.putt("startReconnectTimer.run\n");
                        // Both counters grow with every attempt. CoutAttemmptToCheckBTstck goes
                        // back to 0 only when the bad-stack timer fires.
                        DeviceHandler.this.CountAttemptConnection++;
                        DeviceHandler.this.CoutAttemmptToCheckBTstck++;
                        // The address is saved so other code can see which device is being
                        // reconnected.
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

    void startSetupDeviceTimer(final String deviceAddress) {
        SdmHandler.gLogger.putt("startSetupDeviceTimer (%s)\n", deviceAddress);
        SioDevice device = this.devListSingl.getDevice(deviceAddress);
        if (device != null) {
            // A one-shot timeout: if setup has not been stopped within 7000 ms, stopSetup is
            // called for the device, provided it is still listed.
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
            // The task and timer are stored per device so stopSetupTimer can cancel them before
            // the timeout fires.
            this.deviceAccessorSpp.setTaskDeviceSetup(device, taskTimer);
            Timer timer = new Timer();
            timer.schedule(taskTimer, 7000L);
            this.deviceAccessorSpp.setTimerDeviceSetup(device, timer);
        }
    }
}

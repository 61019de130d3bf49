/*
 * Turns device manager events into calls on the host's iSdmCallbacks and into local broadcasts,
 * from one shared instance. init must run first: until it supplies a context, send drops every
 * intent, and until it supplies a client, scan data and connection states never reach the host.
 * Each broadcast is built by newIntent, which adds the address extra only when one is given.
 * onShowActivity keeps a bit mask of the open device manager screens, and ProgressMessage reads it
 * to pick the receiver. Some tag operation results are only logged, not sent anywhere.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.serialdevicemanager.bluetoothspp.BtServiceCmdHandlerInterface;

/**
 * Passes device manager events on: connection states and scan data to the host's iSdmCallbacks,
 * everything as local broadcasts, "com.garrobex.serialdevicemanager.MESSAGE_*" for the host app
 * (iscanbrowser SDM) and "com.garrobex.serialdevicemanager.action.*" for the device manager
 * screens. Extras are "com.garrobex.serialdevicemanager.EXTRA_*". Progress goes to the device
 * manager screen while it is open (it shows the progress dialogs), else to the host.
 */
public class CallbacksSender {

    /**
     * Prefix of every extra name and of every action built in this class; host actions mostly
     * continue with "MESSAGE_", screen actions with "action.".
     */
    static final String PKG = "com.garrobex.serialdevicemanager.";
    public static final String EXTRA_ADDRESS = PKG + "EXTRA_ADDRESS";
    public static final String EXTRA_ID = PKG + "EXTRA_ID";
    public static final String EXTRA_TYPE = PKG + "EXTRA_TYPE";
    public static final String EXTRA_TITLE = PKG + "EXTRA_TITLE";
    public static final String EXTRA_MESSAGE = PKG + "EXTRA_MESSAGE";
    public static final String EXTRA_VALUE = PKG + "EXTRA_VALUE";
    public static final String EXTRA_DATA = PKG + "EXTRA_DATA";
    public static final String EXTRA_NAME = PKG + "EXTRA_NAME";
    public static final String EXTRA_REASON = PKG + "EXTRA_REASON";
    public static final String EXTRA_STATE = PKG + "EXTRA_STATE";

    /**
     * Created lazily by getInstance and never cleared here, so calling init again replaces the
     * client and context for every caller.
     */
    private static CallbacksSender mInstance = null;

    /**
     * Null until init; while null, both onReceiveData(5 args) and the host half of
     * onConnectionStatus do nothing.
     */
    iSdmCallbacks mClient = null;
    /**
     * Only used to reach LocalBroadcastManager; while it is null, send drops the intent without
     * error.
     */
    Context mContext = null;
    BtServiceCmdHandlerInterface mDHInterface = null;
    // screens of the device manager now shown: bit 1 DeviceManagerActivity, bit 2 DeviceListActivity
    int mShownActivities = 0;

    /**
     * Synchronized so two threads asking at once cannot create two instances.
     */
    public static synchronized CallbacksSender getInstance() {
        if (mInstance == null)
            mInstance = new CallbacksSender();
        return mInstance;
    }

    public void init(iSdmCallbacks callbacks, Context context) {
        mClient = callbacks;
        mContext = context;
    }

    public void SetDeviceHandlerInterface(BtServiceCmdHandlerInterface dhInterface) {
        mDHInterface = dhInterface;
    }

    /**
     * With a null address no EXTRA_ADDRESS is put, so receivers reading it get null; the global
     * events (Bluetooth state, init finished, dialogs) rely on this.
     */
    private Intent newIntent(String action, String address) {
        Intent intent = new Intent(action);
        if (address != null)
            intent.putExtra(EXTRA_ADDRESS, address);
        return intent;
    }

    /**
     * The single exit for every broadcast.
     */
    private void send(Intent intent) {
        if (mContext != null)
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void sendLocalBroadcastMessage(String action) {
        send(new Intent(action));
    }

    // ---------------------------------------------------------------- progress
    /**
     * showUpdateHide: 0 show, 1 update the message, 2 hide. kind tells which dialog (0 connection,
     * 2 BLE info, 3 configuration).
     */
    public void ProgressMessage(String address, int kind, int showUpdateHide, String title, String message) {
        // Bit 1 picks the receiver: mask 3 (both screens open) sends action.MSG_PROGRESS to
        // DeviceManagerActivity; mask 2 (only the list open) sends MESSAGE_PROGRESS to the host.
        Intent intent = newIntent((mShownActivities & 1) != 0 ? PKG + "action.MSG_PROGRESS" : PKG + "MESSAGE_PROGRESS", address);
        intent.putExtra(EXTRA_ID, kind);
        intent.putExtra(EXTRA_TYPE, showUpdateHide);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_MESSAGE, message);
        send(intent);
    }

    public void ShowProgress(String address, int kind, String title, String message) {
        ProgressMessage(address, kind, 0, title, message);
    }

    public void UpdateProgress(String address, int kind, String message) {
        // Update and hide fill the unused title and message with "" rather than null, so the
        // extras always exist.
        ProgressMessage(address, kind, 1, "", message);
    }

    public void HideProgress(String address, int kind) {
        ProgressMessage(address, kind, 2, "", "");
    }

    // ---------------------------------------------------------------- data
    /**
     * dataType: 1 string, 2 raw bytes, 3 bytes, 4 GPS position; builtInType > 0 for built-in
     * readers.
     */
    public void onReceiveData(String address, int dataType, int builtInType, int antenna, Object data) {
        // Scan data goes only to the host callback, with no broadcast fallback, so scans are lost
        // while no client is registered.
        if (mClient != null)
            mClient.onReceiveData(address, dataType, builtInType, antenna, data);
    }

    /**
     * Told after each posted scan (the device manager screen restarts its idle timer).
     */
    public void onReceiveData(String address) {
        // Carries only the address, never the data; it just signals that a scan was posted.
        send(newIntent(PKG + "action.MSG_ON_RECEIVE_DATA", address));
    }

    public void onReceiveString(String address, String data, int antenna, String genuineInfo) {
        // A non-empty genuineInfo replaces the scan: the data is dropped and the info text is
        // posted as a string (type 1). The raw and bytes variants below follow the same rule with
        // types 2 and 3.
        if (!showGenuineInfo(address, antenna, genuineInfo))
            onReceiveData(address, 1, 0, antenna, data);
    }

    public void onReceiveRawData(String address, byte[] data, int antenna, String genuineInfo) {
        if (!showGenuineInfo(address, antenna, genuineInfo))
            onReceiveData(address, 2, 0, antenna, data);
    }

    public void onReceiveBytes(String address, byte[] data, int antenna, String genuineInfo) {
        if (!showGenuineInfo(address, antenna, genuineInfo))
            onReceiveData(address, 3, 0, antenna, data);
    }

    /**
     * A genuine info text (posting ban, unlicensed scanner) is shown and posted in place of the
     * data, as DeviceHandler's built-in path does; true when it was.
     */
    private boolean showGenuineInfo(String address, int antenna, String genuineInfo) {
        // Null or empty means nothing to show, so the caller posts the real data.
        if (genuineInfo == null || genuineInfo.length() == 0)
            return false;
        onScannerToast(address, genuineInfo);
        // Posted as a string (type 1) with builtInType 0, whatever data type the caller had.
        onReceiveData(address, 1, 0, antenna, genuineInfo);
        return true;
    }

    public void onScanFiltered(String address, String data) {
        Intent intent = newIntent(PKG + "MESSAGE_DATA_FILTERED", address);
        intent.putExtra(EXTRA_DATA, data);
        send(intent);
    }

    // ---------------------------------------------------------------- states
    public void onConnectionStatus(String address, int state) {
        SdmHandler.gLogger.putt("CallbacksSender.onConnectionStatus[%s]: %d %s\n", address, state, SioDevice.getStateString(state));
        // The host is told first; the broadcast to the screens is sent even when no client is set.
        if (mClient != null)
            mClient.onConnectionStatus(address, state);
        Intent intent = newIntent(PKG + "action.SDM_MESSAGE_CONNECTION_STATE", address);
        intent.putExtra(EXTRA_STATE, state);
        send(intent);
    }

    public void onBluetoothState(int state) {
        // No address here, so the intent carries only EXTRA_STATE.
        Intent intent = newIntent(PKG + "MESSAGE_BLUETOOTH_STATE", null);
        intent.putExtra(EXTRA_STATE, state);
        send(intent);
    }

    public void onBondStateChanged(String address, int state) {
        Intent intent = newIntent(PKG + "MESSAGE_BOUND_STATE_CHANGED", address);
        intent.putExtra(EXTRA_STATE, state);
        send(intent);
    }

    public void onDataStreamMonitorState(String address, int state) {
        Intent intent = newIntent(PKG + "MESSAGE_STREAM_MONITOR_STATE", address);
        intent.putExtra(EXTRA_STATE, state);
        send(intent);
    }

    public void onScannerSetupStart(String address, String name) {
        SdmHandler.gLogger.putt("CallbacksSender.onScannerSetupStart[%s]: %s\n", address, name);
    }

    public void onScannerSetupDone(String address, String name) {
        Intent intent = newIntent(PKG + "MESSAGE_SCANNER_SETUP_DONE", address);
        intent.putExtra(EXTRA_NAME, name);
        send(intent);
    }

    public void onScannerSetupFailed(String address, String name) {
        // Failures become a MESSAGE_ERROR broadcast with id 27; for name "X" the text is "Setup of
        // X failed".
        onError(address, 27, String.format("Setup of %s failed", name));
    }

    public void onInitIsFinished() {
        SdmHandler.gLogger.putt("CallbacksSender.onInitIsFinished\n");
        send(newIntent(PKG + "MESSAGE_INIT_IS_FINISHED", null));
    }

    public void onInitBuiltInFinished() {
        send(newIntent(PKG + "MESSAGE_BUILTIN_READER_INITIALISED", null));
    }

    public void onBuilInSettings(int type) {
        Intent intent = newIntent(PKG + "MESSAGE_BUILTIN_SETTINGS", null);
        intent.putExtra(EXTRA_TYPE, type);
        send(intent);
    }

    // ---------------------------------------------------------------- info
    public void onScannerToast(String address, String message) {
        Intent intent = newIntent(PKG + "MESSAGE_TEXT_INFO", address);
        intent.putExtra(EXTRA_MESSAGE, message);
        // Both toasts share MESSAGE_TEXT_INFO; EXTRA_VALUE 0 marks the normal toast here and 1 the
        // short-time one below.
        intent.putExtra(EXTRA_VALUE, 0);
        send(intent);
    }

    public void onScannerShortTimeToast(String address, String message) {
        Intent intent = newIntent(PKG + "MESSAGE_TEXT_INFO", address);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_VALUE, 1);
        send(intent);
    }

    /**
     * iDuration: ms until the dialog closes itself; 0 or less keeps it open.
     */
    public void onShowDialog(String message, int iDuration) {
        Intent intent = newIntent(PKG + "MESSAGE_SHOW_DIALOG", null);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_VALUE, iDuration);
        send(intent);
    }

    public void showWarning(String message, int iDuration) {
        // Uses the "action." prefix, so it goes to the device manager screens, not to the host.
        Intent intent = newIntent(PKG + "action.MSG_SHOW_WARNING", null);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_VALUE, iDuration);
        send(intent);
    }

    public void onError(String address, int iError, String message) {
        SdmHandler.gLogger.putt("CallbacksSender.onError[%s]: %d %s\n", address, iError, message);
        Intent intent = newIntent(PKG + "MESSAGE_ERROR", address);
        intent.putExtra(EXTRA_ID, iError);
        intent.putExtra(EXTRA_MESSAGE, message);
        send(intent);
    }

    public void ResponseFW(String address, String fw) {
        Intent intent = newIntent(PKG + "MESSAGE_DEVICE_FW", address);
        intent.putExtra(EXTRA_DATA, fw);
        send(intent);
    }

    public void ResponseSN(String address, String sn) {
        Intent intent = newIntent(PKG + "MESSAGE_DEVICE_SN", address);
        intent.putExtra(EXTRA_DATA, sn);
        send(intent);
    }

    public void onBattLevel(String address, int level) {
        Intent intent = newIntent(PKG + "MESSAGE_BATTERY_LEVEL", address);
        intent.putExtra(EXTRA_VALUE, level);
        send(intent);
    }

    public void sendUpdateBuiltInBattery(String address, int level) {
        Intent intent = newIntent(PKG + "action.MSG_UPDATE_BUILTIN_LEVEL", address);
        intent.putExtra(EXTRA_VALUE, level);
        send(intent);
    }

    public void sendUpdateDeviceList(String address) {
        // Two broadcasts with the same address: one for the device manager screens, one for the
        // host.
        send(newIntent(PKG + "action.MSG_UPDATE_DEVICE_LIST", address));
        send(newIntent(PKG + "MESSAGE_DEVICE_LIST_UPDATED", address));
    }

    public void sendUpdateBleName(String address, String bleName) {
        Intent intent = newIntent(PKG + "action.MSG_UPDATE_BLE_NAME", address);
        intent.putExtra(EXTRA_NAME, bleName);
        send(intent);
    }

    public void sendTruconnectMode(String address, int mode) {
        SdmHandler.gLogger.putt("CallbacksSender.sendTruconnectMode[%s]: %d\n", address, mode);
    }

    public void onSendLogMessage() {
        SdmHandler.gLogger.putt("CallbacksSender.onSendLogMessage\n");
    }

    // ---------------------------------------------------------------- tag operation results
    public void onWriteEpcResponce(String address, int state) {
        // The EPC, user data and read results below are only logged; the AFI write result is the
        // one tag result broadcast.
        SdmHandler.gLogger.putt("CallbacksSender.onWriteEpcResponce[%s]: %d\n", address, state);
    }

    public void onWriteAfiResponce(String address, int state) {
        Intent intent = newIntent(PKG + "WRITEAFI_RESPONSE", address);
        intent.putExtra(EXTRA_STATE, state);
        send(intent);
    }

    public void onWriteUserDataResponce(String address, int state) {
        SdmHandler.gLogger.putt("CallbacksSender.onWriteUserDataResponce[%s]: %d\n", address, state);
    }

    public void onWriteUserDataWithReadCheckResponse(String address, int state) {
        SdmHandler.gLogger.putt("CallbacksSender.onWriteUserDataWithReadCheckResponse[%s]: %d\n", address, state);
    }

    public void onReadUserDataResponce(String address, int state, String data) {
        SdmHandler.gLogger.putt("CallbacksSender.onReadUserDataResponce[%s]: %d %s\n", address, state, data);
    }

    // ---------------------------------------------------------------- screens
    /**
     * activity: 1 DeviceManagerActivity, 2 DeviceListActivity; bShown 1 when it opens, 0 when it
     * closes.
     */
    public void onShowActivity(int activity, int bShown) {
        // Sets or clears the given bit: from mask 1, onShowActivity(2, 1) gives 3, then
        // onShowActivity(1, 0) gives 2.
        if (bShown != 0)
            mShownActivities |= activity;
        else
            mShownActivities &= ~activity;
    }

    public void onDiscoverListActivity(String address, String name, int reason) {
        // Returns the device picked in the discovery list to the host, with its name and a reason
        // code.
        Intent intent = newIntent(PKG + "MESSAGE_SELECTED_DEVICE", address);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_REASON, reason);
        send(intent);
    }
}

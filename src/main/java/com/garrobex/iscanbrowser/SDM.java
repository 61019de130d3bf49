/*
 * Bridges the serial device manager library to the app's UI. The constructor sets up logging and
 * initialisation on the shared SdmHandler singleton, builds a progress dialog, and registers a
 * local broadcast receiver for the library's messages. Library callbacks for connection state and
 * received data are logged and forwarded as Messages to whatever Handler was last passed to
 * setHandler. Broadcasts drive toasts, dialogs, the progress spinner and fields on the main list
 * screen. deinit must be called when done so the receiver registered on the UI context is
 * released.
 */
package com.garrobex.iscanbrowser;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.scanners.utils.NMEA;
import com.garrobex.serialdevicemanager.devicemanager.BuiltInScannerSettings;
import com.garrobex.serialdevicemanager.devicemanager.SdmError;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iOurCallback;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbackDiscoverBluetooth;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbacks;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SDM implements
        iSdmCallbacks,
        iSdmCallbackDiscoverBluetooth,
        iOurCallback {

    /**
     * Read once when this object is built, so an SDM created before MobileList.mMainActivity is
     * set keeps a null reference.
     */
    MobileList mMain = MobileList.mMainActivity;
    String strLogPath;
    String strFolderPath;
    Context mContext;
    Context uiContext;
    Handler m_Handler = null; // handler for sending message to UI

    /**
     * Indexed directly by the connection state code, so state 3 reads "Connected", 4 "Lost" and 0
     * "Disconnected"; getStateString relies on this order.
     */
    private static final String[] STATE_NAME = {
            "Disconnected",
            "Fail",
            "Connecting",
            "Connected",
            "Lost",
            "Disconnecting",
            "Trying...",
    };

    /**
     * One toast is reused for every text-info message, so a new message replaces the shown text
     * instead of stacking another toast.
     */
    Toast myToast;
    final Handler mToastHandler = new Handler();
    /**
     * Posted with a delay to close the shared toast early; pending posts are removed before each
     * new message so an old timer cannot cut a newer message short.
     */
    final Runnable mToastCancel = new Runnable() {
        @Override
        public void run() {
            myToast.cancel();
        }
    };

    SdmBcastReceiver mSdmBcastReceiver; // MESSAGE from SDM
    /**
     * Only broadcasts whose action is added to this filter reach SdmBcastReceiver.
     */
    IntentFilter mSdmIntentFilter;

    /**
     * Taken from SdmSingleton, so every SDM object drives the same library instance.
     */
    public SdmHandler sdmHandler;

    /**
     * Holds the most recent library-requested dialog, so a new request can close the previous one
     * first.
     */
    AlertDialog alertDialog;

    /**
     * appContext is handed to the library for logging and init, while the UI context owns the
     * toasts, dialogs and broadcast registration, which need a context able to show windows.
     */
    SDM(Context appContext, Context context, String folder, String sConLogPather) {
        mContext = appContext;
        uiContext = context;
        myToast = Toast.makeText(uiContext, "", Toast.LENGTH_LONG);
        strLogPath = sConLogPather;
        strFolderPath = folder;
        myToast = Toast.makeText(uiContext, "", Toast.LENGTH_LONG);
        sdmHandler = SdmSingleton.getInstance();
        // Logging is switched on before init so the initialisation itself is written to
        // strLogPath.
        sdmHandler.setLogging(mContext, true, strLogPath);
        // A non-zero result is an error code; it is shown with its text from SdmError, and
        // construction continues regardless.
        int initRes = sdmHandler.init(mContext.getApplicationContext(), this, strFolderPath);
        if (initRes != 0)
            Toast.makeText(uiContext, String.format("Initialisation SDM failed!\nError[%d]:%s", initRes,
                    SdmError.getErrorString(initRes)), Toast.LENGTH_LONG).show();


        // Custom title view reused by showProgress whenever a progress header is supplied.
        tvTitleBT = new TextView(uiContext);
        tvTitleBT.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitleBT.setTextSize(18);
        tvTitleBT.setTextColor(Color.BLACK);
        tvTitleBT.setPadding(12, 12, 12, 12);

        // initialize dinamically dialogs
        mProgressDlg = new ProgressDialog(uiContext);
        mProgressDlg.setCanceledOnTouchOutside(false); // do not dismiss by touch
        // Cancelling the spinner with the back key stops the library's connection attempt, so the
        // dialog and the attempt end together.
        mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                sdmHandler.stopProcessConnection();
            }
        });

        // Initialize broadcast receiver for messages from sdm
        mSdmIntentFilter = new IntentFilter("com.garrobex.serialdevicemanager.MESSAGE_INIT_IS_FINISHED");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_BUILTIN_READER_INITIALISED");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_DONE");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_ERROR");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_PROGRESS");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_TEXT_INFO");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_DATA_FILTERED");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_BATTERY_LEVEL");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_LIST_UPDATED");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETTINGS_UPDATED");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_COMMON_SETTINGS_UPDATED");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_BLUETOOTH_STATE");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_FW");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_SN");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_SELECTED_DEVICE");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_STREAM_MONITOR_STATE");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_BUILTIN_SETTINGS");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_BOUND_STATE_CHANGED");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_SHOW_DIALOG");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.WRITEAFI_RESPONSE");

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // are received; deinit undoes this.
        mSdmBcastReceiver = new SdmBcastReceiver();
        // Register SDM message handler service
        LocalBroadcastManager.getInstance(uiContext).registerReceiver(
                mSdmBcastReceiver,
                mSdmIntentFilter);


    }

    /**
     * Accepts -1 through 6; -1 is folded onto index 0, so both -1 and 0 read "Disconnected", and
     * any other value outside the table throws an index exception.
     */
    String getStateString(int stateInt) {
        if (stateInt == -1)
            return STATE_NAME[0];
        return STATE_NAME[stateInt];
    }

    /**
     * Until a handler is set, connection and data callbacks are still logged but nothing is sent
     * to the UI.
     */
    public void setHandler(Handler handler) {
        m_Handler = handler;
    }

    /**
     * Called by the library on every state change for a device; both global device lists on the
     * main screen are refreshed from the library before anything else, so the UI always reads
     * current lists.
     */
    @Override
    public void onConnectionStatus(String addr, int state) {
        String strState = getStateString(state);
        MobileList.gLogger.putt(String.format("onConnectionStatus: addr:%s Status:[%d] %s", addr, state, strState) + "\n");
        mMain.mConnectedDevices = sdmHandler.getConnectedDeviceList(); // update for global list
        mMain.mActiveDevices = sdmHandler.getActiveDeviceList(); // update for global list
        // connected, lost or disconnected
        if (state == 3 ||
                state == 4 ||
                state == 0) {
            int devicesSize = mMain.mConnectedDevices.size();
            String strLog = String.format("ConnectedDevices [%d]:", devicesSize);
            for (int i = 0; i < devicesSize; i++) {
                SioDevice dev = mMain.mConnectedDevices.get(i);
                // Each entry reads, for example, "#0 addr:<address> Name:<name> Connected:<date>",
                // with the time formatted by getDate.
                strLog += String.format("\n#%d addr:%s Name:%s Connected:%s",
                        i, dev.getDeviceAddr(), dev.getDeviceName(),
                        getDate(dev.getConnectTime()));
            }
            MobileList.gLogger.putt(strLog + "\n");
        }
        // forward to UI
        if (m_Handler != null) {
            // Message code 113 carries the state in arg1 and the device address in the bundle.
            Message message = m_Handler.obtainMessage(113, state, 0);
            Bundle bundle = new Bundle();
            bundle.putString("address", addr);
            message.setData(bundle);
            message.sendToTarget();
        }

    }

    /**
     * dataType selects both the label and the decoding: 1 is a String, 2 and 3 are byte arrays, 4
     * is a GPS position; builtInType above zero marks data from the built-in reader.
     */
    @Override
    public void onReceiveData(String addr, int dataType, int builtInType,
                              int antenna, Object data) {
        // callback from SDM
        String types[] = {
                "", "STR", "RAW", "BYTES", "GPS"
        };

        String strMsg = "";
        // Stays null for unknown types and for a null GPS position, in which case the UI receives
        // a null byte array and an empty text.
        byte[] bytes = null; // to pass to UI
        String strDataType = String.format("%s", types[dataType]);
        switch (dataType) {
            case 1: // string data
                strMsg = "";
                // just String
                strMsg += (String) data; // add data to out string
                // and a byte array
                bytes = strMsg.getBytes();
                break;

            case 2: // raw data
            case 3: // byte data
                strMsg = "";
                bytes = (byte[]) data;
                if (bytes != null) {
                    for (int iPos = 0; iPos < bytes.length; iPos++) {
                        // Builds a hex dump for the log, for example bytes 0x41,0x0A give
                        // "<41><0A>".
                        strMsg += String.format("<%02X>", (byte) (bytes[iPos] & 0xFF));
                    }
                }

                MobileList.gLogger.putt(String.format("SDM.onReceiveBytes[%s]. addr:%s data:\n%s\n",
                        strDataType, addr, strMsg));
                // After logging the hex dump, the text sent on is the same bytes decoded as UTF-8,
                // so the UI sees readable text while the log keeps the exact bytes.
                strMsg = bytes != null ? new String(bytes, StandardCharsets.UTF_8) : "";
                break;

            case 4: // GPS data
                // data is GPSPosition, not String
                NMEA.GPSPosition mGpsPos = (NMEA.GPSPosition) data;
                if (mGpsPos == null)
                    break;
                strMsg = "";

                // add string chunk
                strMsg += mGpsPos.toString().replace("\r", "").replace("\n", "");
                // and byte chunk
                bytes = strMsg.getBytes();
                break;
        }

        int what = 112;
        String strType = "";
        // Built-in reader data uses message code 173 instead of 112, and the address is replaced
        // before logging and sending, so both show "Built-In" instead of the caller's address.
        if (builtInType > 0) {
            strType = String.format(" BuiltInType: %d ", builtInType);
            what = 173; // special Message for Built-In
            addr = "Built-In";
        }

        // log it
        MobileList.gLogger.putt(String.format("SDM.onReceiveData[%s%s]. addr:%s data:\n%s\n",
                strDataType, strType, addr, strMsg));

        // send to UI
        if (m_Handler != null) {
            // The text goes in both obj and the bundle extras; receivers can read the decoded
            // string from obj and the raw bytes, reader type and antenna from the bundle.
            Message message = m_Handler.obtainMessage(what, 0, 0, strMsg);
            message.obj = strMsg;
            Bundle bundle = new Bundle();
            bundle.putString("address", addr);
            bundle.putByteArray("data", bytes);
            bundle.putInt("type", builtInType);
            bundle.putInt("antenna", antenna);
            message.setData(bundle);
            message.sendToTarget();
        }
    }

    /**
     * Discovery callbacks are accepted but do nothing in this class.
     */
    @Override
    public void onFoundBluetoothDevice(BluetoothDevice device, int rssi) {

    }

    @Override
    public void onErrorBluetoothDiscover(String message) {

    }

    @Override
    public void onScanBluetoothFinished() {

    }

    @Override
    public void MgapPushVariable(String dataLabel, String dataValue, String dataDescr) {

    }


    /**
     * The null check and reset make repeated calls harmless; after this no library broadcast
     * reaches this object.
     */
    public void deinit() {
        if (mSdmBcastReceiver != null) {
            LocalBroadcastManager.getInstance(uiContext).unregisterReceiver(mSdmBcastReceiver);
            mSdmBcastReceiver = null;
        }
    }

    /**
     * Builds a new formatter on each call and formats in the device's default time zone, giving
     * for example "07/03/2021 13:05:09.250" in day/month/year order.
     */
    public static String getDate(long milliSeconds) {
        // HH is the 24-hour clock, so 13:05 and 01:05 print differently.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    ProgressDialog mProgressDlg;
    TextView tvTitleBT;

    /**
     * show picks the action: 0 (re)shows a spinner, 1 updates the message of a visible one, 2
     * hides it; any other value does nothing.
     */
    public void showProgress(int show, String header, String msg) {
        // 0 = show, 1 = change message, 2 = hide
        if (show == 0) {
            // An already visible dialog is closed first so show() starts from a fresh display with
            // the new title and message.
            if ((mProgressDlg != null) && (mProgressDlg.isShowing())) {
                mProgressDlg.dismiss();
            }
            mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // An empty or null header leaves the previous custom title in place.
            if ((header != null) && (header.length() > 0)) {
                tvTitleBT.setText(header);
                mProgressDlg.setCustomTitle(tvTitleBT);
            }
            if ((msg != null) && (msg.length() > 0)) // else alert message wont be changed
                mProgressDlg.setMessage(msg);
            mProgressDlg.show();
        } else if (show == 1) {
            // Updates are dropped while the dialog is hidden, so a late update cannot reopen it.
            if ((mProgressDlg != null) && (mProgressDlg.isShowing())) {
                mProgressDlg.setMessage(msg);
            }
        } else if (show == 2) {
            if ((mProgressDlg != null) && (mProgressDlg.isShowing())) {
                mProgressDlg.dismiss();
            }
        }
    }

    /**
     * Runs on the UI thread for each registered action and dispatches by action name; the device
     * address extra is read up front and may be null for actions that carry none.
     */
    class SdmBcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String address = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS");

            if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_INIT_IS_FINISHED")) {
                MobileList.gLogger.putt("INIT SDM FINISHED\n");
                // Tells the main screen the library finished init, which is the point from which
                // it can use sdmHandler.
                mMain.SDMInitFinished();

            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_ERROR")) {
                int errID = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_ID", 0);
                String strErr = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE");
                // Null or empty text is normalised to "" so the log line never prints "null".
                if ((strErr == null) || (strErr.length() <= 0)) strErr = "";
                // LOG
                MobileList.gLogger.putt(String.format("ERROR: addr:%s error:[%d] %s", address, errID, strErr) + "\n");

            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_PROGRESS")) {
                int progress_type = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_TYPE", 0);
                String progress_message_header = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_TITLE");
                String progress_message_text = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE");

                // The broadcast's type extra is passed straight through as showProgress's action
                // code, defaulting to 0 (show).
                showProgress(progress_type, progress_message_header, progress_message_text);
            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_BUILTIN_READER_INITIALISED")) {
                MobileList.gLogger.putt("BUILTIN_READER_INITIALISED\n");
                SearchableList<BuiltInScannerSettings> scannerSettingsArray =
                        sdmHandler.getBuiltInScannersSettingsList();
                // Only the first built-in scanner in the list is considered; its type is used to
                // fetch the settings, whose type is then stored globally.
                if (scannerSettingsArray.size() > 0) {
                    BuiltInScannerSettings bis = sdmHandler.getBuiltInSettings(
                            scannerSettingsArray.get(0).builtin_type
                    );
                    if (bis != null) {
                        int type = bis.builtin_type;
                        MobileList.gLogger.putt(String.format("SDM.onBuiltInReaderInitialized: %d\n", type));
                        MobileList.mBuildInReader = type;
                    }
                }

            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_TEXT_INFO")) {
                String strMessage = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE");
                int vid = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_VALUE", 0);
                // Messages for devices not in the connected list are ignored.
                SioDevice dev = mMain.mConnectedDevices.get(address);
                if (dev != null) {
                    String strShow = String.format("Device: %s\nMessage: %s", dev.getDeviceName(), strMessage);
                    MobileList.gLogger.putt("TEXT INFO = %s", strShow);
                    myToast.setText(strShow);
                    myToast.show();
                    // Any earlier early-close timer is removed first; a non-zero value then closes
                    // the toast after one second, while zero lets it run its long duration.
                    mToastHandler.removeCallbacks(mToastCancel);
                    if (vid != 0) {
                        mToastHandler.postDelayed(mToastCancel, 1000);
                    }
                }

            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_DATA_FILTERED")) {
                String data = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_DATA");
                // Shown as a short, separate toast so it does not replace text-info messages.
                Toast.makeText(uiContext,String.format("Scan filtered[%s]:%s", address, data),
                        Toast.LENGTH_SHORT).show();

            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_SHOW_DIALOG")) {
                MobileList.gLogger.putt(String.format("SDM.SDM_MESSAGE_SHOW_DIALOG\n"));
                String strMessage = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE");
                int vid = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_VALUE", 0);
                // Only one library dialog is open at a time; closing the previous one fires its
                // dismiss listener, which removes that dialog's own pending timer.
                if ((alertDialog != null) && (alertDialog.isShowing()))
                    alertDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(uiContext).setMessage(strMessage);
                builder.setPositiveButton("OK", null);
                alertDialog = builder.create();
                alertDialog.show();
                // A new handler and runnable are made for each dialog so its dismiss listener
                // removes only its own timer.
                final Handler handler = new Handler();
                final Runnable runnableDialogWithAutoDismiss = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Reads the field when the timer fires and catches any exception, so a
                            // dialog whose window is already gone only produces a log line.
                            if (alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                        } catch (Exception e) {
                            MobileList.gLogger.putt(String.format("SDM_MESSAGE_SHOW_DIALOG. Exception: %s\n", e.getMessage()));
                        }
                    }
                };
                // Pressing OK before the timer fires removes the pending auto-close.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        handler.removeCallbacks(runnableDialogWithAutoDismiss);
                    }
                });
                // The value is a delay in milliseconds; zero or less keeps the dialog open until
                // the user closes it.
                if (vid > 0)
                    handler.postDelayed(runnableDialogWithAutoDismiss, vid);

            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_SELECTED_DEVICE")) {
                String name = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_NAME");
                int reason = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_REASON", 0);
                MobileList.gLogger.putt(String.format("SDM.SELECTED_DEVICE[Reason:%d]:\n[%s] %s\n", reason, address, name));
            } else if (action.equals("com.garrobex.serialdevicemanager.WRITEAFI_RESPONSE")) {
                // Defaults to 1, so a response without a state extra is reported as failed; only 0
                // means success.
                int vid = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", 1);
                MobileList.gLogger.putt(String.format("SDM_MESSAGE_WRITEAFI_RESPONSE[%s]: State: %s", address, vid));
                mMain.showAlert("Write AFI result: ", vid == 0 ? "Success" : "Failed");

            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_BUILTIN_SETTINGS")) {
                int type = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_TYPE", 0);
                // The reader type is stored even when no settings exist for it; the icon is
                // updated only when settings are found.
                MobileList.mBuildInReader = type;
                MobileList.gLogger.putt(String.format("SDM.BUILTIN_SETTINGS[type:%d]\n", type));
                BuiltInScannerSettings bis = sdmHandler.getBuiltInSettings(type);
                if (bis != null) {
                    // %B prints the constant-read flag as TRUE or FALSE.
                    MobileList.gLogger.putt(String.format("SDM.BUILTIN_SETTINGS[type:%d]: %s constant_read_mode=%B\n",
                            bis.builtin_type, bis.toString(), bis.constant_read_mode));
                    mMain.showConstantModeIconBuiltIn(bis.constant_read_mode);
                }
            } else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_BOUND_STATE_CHANGED")) {
                String state = "UNDEFINED";
                // Maps Android's bond state constants to names; the default 0 matches none of
                // them, so a missing extra logs "UNDEFINED".
                switch (intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", 0)) {
                    case BluetoothDevice.BOND_NONE:
                        state = "BOND_NONE";
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        state = "BOND_BONDING";
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        state = "BOND_BONDED";
                        break;
                }
                MobileList.gLogger.putt(String.format("BOUND_STATE_CHANGED[%s]: State: %s\n", address, state));
            }
        }
    }
}

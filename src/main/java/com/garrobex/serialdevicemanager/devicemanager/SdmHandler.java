/*
 * Serves as the facade that a host app drives to manage serial scanners over Bluetooth SPP, BLE,
 * USB, LLRP and built-in readers. init must run first: it builds the logger, paths, device list,
 * data filter, BLE and Bluetooth handlers, USB handler, broadcast receiver, licence context and
 * preferences, and deinit tears the same pieces down. Most commands pass the same guard ladder
 * before delegating to DeviceHandler, BleHandler or BuiltInReaderManager: an initialised
 * DeviceHandler (else 23), mBT_STATE of 1 (else 22), an address found in DeviceListSingleton (else
 * 4 or 21), then a capability or setup check. The receiver keeps mBT_STATE current and debounces
 * USB attach and detach events per device name. Registration levels from ChipContext decide
 * whether some devices count as genuine and whether built-in reader 0 is initialised. Reconnection
 * of last-connected devices posts OneShotTask runnables on a Handler, spaced 2300 ms apart.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import sio.genuine.check.ChipContext;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaScannerConnection;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.iscanbrowser.GlobalExceptionHandler;
import com.garrobex.iscanbrowser.utils.FileManager;
import com.garrobex.loggerlib.Logger;
import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.loggerlib.iLogger;
import com.garrobex.scanners.RfidScanner;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.DeviceListActivity;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.DeviceSettingsActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.SioLLRP;
import com.garrobex.serialdevicemanager.ble.BleHandler;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReaderManager;
import com.garrobex.serialdevicemanager.nf4credentialsprofile.Nf4CredTypeBaseFormat;
import com.garrobex.serialdevicemanager.nf4credentialsprofile.CryptoUtil;
import com.garrobex.serialdevicemanager.pacsprofiles.BaseFormat;
import com.garrobex.serialdevicemanager.pacsprofiles.PACSProfileEngine;
import com.garrobex.serialdevicemanager.settings.CommonSettingsFragment;
import com.garrobex.serialdevicemanager.utilssio.ScannerFeatureChecks;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;
import com.garrobex.siousblib.SioUSB;
import com.garrobex.siousblib.SioUSBUtils;
import com.garrobex.siousblib.iSDMCallbackDiscoverUSB;
import com.garrobex.siousblib.iSDMHandlerDiscoverUSB;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the public SDM interface plus the discovery interfaces for BLE, classic Bluetooth and
 * USB, and the utility interface, so one instance answers all of them. Nearly every instance
 * method relies on state that only init sets up.
 */
public class SdmHandler implements
                        iSdmHandler,
                        iSdmHandlerDiscoverBle,
                        iSioUtils,
                        iSdmHandlerDiscoverBluetooth,
                        iSDMHandlerDiscoverUSB
{
    /**
     * Log level constants; iLogMode is a public static that starts at LOG_ON.
     */
    public static final int LOG_OFF = 0;
    public static final int LOG_ON = 1;
    public static final int LOG_MORE = 2;
    public static int iLogMode = LOG_ON;
    /**
     * When false, the show* methods return 29 without starting an activity, and
     * showAutoDismissNotification sends its text to the client's onShowDialog callback instead of
     * posting a notification. startDiscoverBluetooth also passes it to the location check.
     */
    public static boolean isShowUI = true;
    /**
     * Holds the default uncaught-exception handler that was in place before init installed
     * GlobalExceptionHandler.
     */
    public static Thread.UncaughtExceptionHandler androidDefaultUEH;
    private static final int NOTIFY_ID_FILTER = 101;
    /**
     * Shared id for the auto-dismiss notification, so the delayed cancel in
     * showAutoDismissNotification removes the same notification that notify posted.
     */
    private static final int NOTIFY_ID_ = 102;
    /**
     * Process-wide logger. It is assigned by setLogger, by activateLogging, by init, or by
     * isCurrentDeviceHasBuiltInScanner, and most methods call putt on it without a null check.
     */
    public static Logger gLogger;
    /**
     * Set by setLogging and by init; used for preferences, system services, broadcasts and
     * starting activities.
     */
    Context mContext;
    /**
     * Log file and its parent directory, derived in setLogging from ConstantsSdm.LOG_FULLPATH.
     */
    File file;
    String dir;
    /**
     * Licence and genuine-check context, created in init. checkRegistrationCode, getRegisterLevel,
     * isGenuine and setMD5 call into it.
     */
    ChipContext        sioGenuine;
    /**
     * Timer pair for the status notification. Both are nulled together by stopStatusUpdateTimer,
     * so a restart always builds fresh objects.
     */
    TimerTask taskStatusUpdate = null;
    Timer timerStatusUpdate = null;
    DeviceListSingleton devListSingl;
    BleHandler bleHandler = null;
    SioUSB usbHandler = null;
    DeviceHandler deviceHandler;
    BluetoothDeviceScannerSingleton BluetoothScanner;
    CallbacksSender callbacks;
    iLogger ilogger;
    /**
     * Current and legacy device identifiers, read once in init. A registration key is first
     * verified against the current one, then against the legacy one.
     */
    String m_strDeviceID = "";
    String m_strDeviceIDold = "";
    /**
     * Last key passed to checkRegistrationCode; getRegisterLevel re-verifies with it.
     */
    String m_strRegKey = "";
    /**
     * Bluetooth adapter state as tracked here: 1 after STATE_ON, 0 after STATE_OFF, and seeded
     * from UtilsSDM in init. Nearly every command returns 22 unless it is 1.
     */
    int mBT_STATE = 0;
    DataFilterSingleton dataFilterSingleton;
    /**
     * Created only in init and only on the one model string checked there. While it is null,
     * isWelvavexDevice returns false and the USB branches of the receiver handle every device.
     */
    WelvavexEM mWelvavexEM;
    DevDbEncrypt mDevDbEncrypt;
    SioLLRP sioLLRP;
    BuiltInReaderManager mBuiltInReader;
    Notification notification;
    NotificationManager mNotificationManager = null;
    PartnerVerification mPartner;
    BlueSnapSetup mBSSetup;
    //To register with multi devices
    SearchableList <BuiltInScannerSettings> mBuiltInScannersList;
    AutoReconnectLastDevices mAutoReconnectLastDevices;

    /**
     * Labels and check states for the reconnect dialog, kept as fields so the dialog's click
     * listeners can read and update them.
     */
    boolean[] CheckedItems;
    String [] deviceItems;
    /**
     * Devices selected by startReconnectLastConnected. showReconnectLastConnectedDialog builds its
     * items from this list.
     */
    SearchableList<SioDevice>  reconnectList = new SearchableList<>();

    /**
     * Address list from the device list singleton, refreshed on each getListLastConnected call and
     * extended with current-session addresses.
     */
    SearchableList<String> mLastConnectedAdresses;
    /**
     * Every reconnect runnable posted to handler_reconnect is kept here, so deinit can remove any
     * that are still pending.
     */
    List <OneShotTask> ReconnectTaskList;
    Handler handler_reconnect;
    boolean bFlag = false;

    /**
     * Delegates the runtime permission check to UtilsSDM, using the context stored by init or
     * setLogging.
     */
    boolean isHasPermission(String permission) {
        return UtilsSDM.isHasPermission(mContext, permission);
    }

    public boolean isHasPermissionWriteExternalStore() {
        return isHasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Returns true when PackageManager resolves the package; NameNotFoundException is the only way
     * to get false.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = mContext.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Toasts go through DeviceHandler, so a message raised before init has built it is silently
     * dropped.
     */
    private void showToast(String strMessage, String addressDevice) {
        if (deviceHandler != null) {
            deviceHandler.showToast(strMessage, addressDevice);
        }
    }

    /**
     * Sends a local, in-process broadcast with the given action and an integer "action" extra.
     * init sends 1 on the "com.garrobex.init_deinit" action.
     */
    protected void InitDeinitBroadcast(int iSDM, String ACTION) {
        gLogger.putt("SdmHandler.InitDeinitBroadcast SDM: %d\n", iSDM);
        Log.d("SDM", "BCAST_INIT_DEINIT SDM->" + ACTION);
        Intent intent = new Intent(ACTION);
        intent.putExtra("action", iSDM);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
	public String getSDMVersionInfo(){
		return "1.7.81";
	}

    @Override
	public SearchableList<SioDevice>  getListLastConnected()  {
        SearchableList<SioDevice>  retval = new SearchableList<>();
        mLastConnectedAdresses = getLastConnectedAddresses();
        if (mLastConnectedAdresses != null) {
            gLogger.putt("SdmHandler:getListLastReconnect:%d \n", mLastConnectedAdresses.size() );
            for (int i = 0; i < mLastConnectedAdresses.size(); i++) {
                gLogger.putt("%s \n", mLastConnectedAdresses.get(i) );
            }
            // Adds current-session connections to the persisted address list, so a device
            // connected in this session counts even if it was not saved earlier.
            ArrayList<SioDevice> last_connected_in_cur_session = getLastConnectedDeviceInCurSession();
            gLogger.putt("SdmHandler:getLastConnectedAddressesInCurSession:%d \n", last_connected_in_cur_session.size() );
            for (int i = 0; i < last_connected_in_cur_session.size(); i++) {
                String addr = last_connected_in_cur_session.get(i).getDeviceAddr();
                gLogger.putt("%s \n", addr );
                // An address is appended only when the list's own lookup for it returns null,
                // which keeps one entry per address.
                if (mLastConnectedAdresses.get(addr) == null) {
                    gLogger.putt("%s is from cur session \n", addr );
                    mLastConnectedAdresses.add(addr);
                }
            }

            if (mLastConnectedAdresses.size() == 0) return retval;
            String addr;
            SioDevice d;
            for (int i = 0;  i < mLastConnectedAdresses.size(); i++) {
                addr = mLastConnectedAdresses.get(i);
                // Addresses without a device entry in the singleton are skipped, not reported.
                d = devListSingl.getDevice(addr);
                if (d != null) {
                    int d_state = d.getDeviceState();
                    // Only devices in state 4 or 0 are offered. Devices in other states, such as
                    // 3, which the send commands require, are left out.
                    if ((d_state == 4) || (d_state == 0)) {
                        retval.add(d);
                    }
                }
            }
        }
        return retval;
    }

    @Override
    public void setLogger(Logger logger) {
        if (logger != null) {
            gLogger = logger;
        }
        gLogger.putt("SDM: setLogger\n");
    }

    @Override
    public Logger setLogging(Context context, boolean bEnableLogging, String strLogFullPath)
    {
        mContext = context;
        ConstantsSdm.bLogging = bEnableLogging;
        ConstantsSdm.LOG_FULLPATH = strLogFullPath;

        if (isHasPermissionWriteExternalStore()) {
            if (ConstantsSdm.bLogging) {
                if ((strLogFullPath == null) || (strLogFullPath.length() == 0)) {
                    if (ConstantsSdm.FOLDER_PATH.length() == 0) {
                        ConstantsSdm.FOLDER_PATH = makeFolderPath(mContext);
                    }
                    ConstantsSdm.LOG_FULLPATH = ConstantsSdm.FOLDER_PATH + "/sdm_log.txt";
                }
                // The file is rebuilt from its absolute path so that getParent returns a directory
                // even when a relative path was given.
                file = new File(ConstantsSdm.LOG_FULLPATH);
                file = new File(file.getAbsolutePath());
                dir = file.getParent();
                if (dir != null) {
                    UtilsSDM.createFolder(dir);
                }

                activateLogging();
            } else {
                // Disabling logging closes the shared logger but keeps the reference, so the
                // method still returns the closed logger.
                if(gLogger != null )
                    gLogger.close();
            }
            return gLogger;
        }
        return null;
    }

    /**
     * Reuses the shared logger while it is open. Otherwise it takes the singleton and opens it on
     * LOG_FULLPATH; on failure it logs to logcat and toasts. The toast only appears once
     * DeviceHandler exists, so a failure during setLogging before init is visible only in logcat.
     */
    private void activateLogging() {
        if (gLogger == null || !gLogger.isOpened()) {
            gLogger = LoggerSinglton.getInstance();
			if ( ! gLogger.isOpened()) {
                if(true == gLogger.open(ConstantsSdm.LOG_FULLPATH, true)){
                    gLogger.putt("=== SDM Start log ===\n");
                }
                else{
                    Log.d("SerialDeviceManager", "activateLogging: failed" );
                    showToast( mContext.getResources().getString(R.string.log_not_created_sdm)+"Please check android permission.", null );
                }
			}
		}
        // The version and device information block is written on every call, including when the
        // logger was already open.
        ConstantsSdm.VER_INFO = UtilsSDM.initVersionInfo();
        String strInfo = "\nSDM-infos:" + "\n  " + ConstantsSdm.VER_INFO;
        strInfo +="\nDebug-infos:";
        strInfo +="\n  OS Version: "   + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
        strInfo +="\n  OS API Level: " + android.os.Build.VERSION.SDK_INT;
        strInfo +="\n  Device: "       + android.os.Build.DEVICE;
        strInfo += "\n  Model (and Product): " + android.os.Build.MODEL + " ("+ android.os.Build.PRODUCT + ")\n";
        gLogger.putt(strInfo);
    }

    @Override
    public void setSDMSettingsPassword(boolean bUsePassword, String strPassword) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putBoolean("sdm_settings_password_enabled", bUsePassword);
        // DeviceManagerActivity reads the phrase as Base64 of its UTF-8 text.
        ed.putString("sdm_settings_phrase", strPassword == null ? null : android.util.Base64.encodeToString(strPassword.getBytes(java.nio.charset.StandardCharsets.UTF_8), android.util.Base64.NO_WRAP));
        ed.commit();
    }

    @Override public void setILogger( iLogger logger ) {
        // Kept in a field so that init can attach it to gLogger later; it is also applied at once
        // if a logger already exists.
        ilogger = logger;
        if (gLogger != null) {
            gLogger.setiLogger(logger);
        }
    }

    /**
     * Returns 23 before init. It returns 21 when the device or its BLE object is missing, and 1
     * when the count is outside 5..20. Example: 4 gives 1, 20 is stored and gives 0.
     */
    @Override public int setMaxBleBlock(String deviceAddress, int iBlocksCount){
        if( deviceHandler!=null && deviceHandler.isInit()) {
            SioDevice oDevice = devListSingl.getDevice(deviceAddress);
            if (oDevice != null) {
                LeDevice leDevice = oDevice.getBleDevice();
                if (leDevice != null) {
                    // The range check comes after the device lookup, so an unknown address reports
                    // 21 even with a bad count.
                    if (iBlocksCount < 5 || iBlocksCount > 20)
                        return 1;
                    leDevice.setMaxBleBlock(iBlocksCount);
                    return 0;
                }
            }
            return 21;
        } else
            return 23;
    }

    @Override public boolean isRooted() {
        return UtilsSDM.getIsRooted();
    }

	/**
	 * Returns -1 when context or callbacks are missing, otherwise 0. The steps run in dependency
	 * order: logger, callbacks, paths, built-in reader, device list and filter, BLE then Bluetooth
	 * handler, USB, receiver, identifiers, licence context, preferences and notification channels,
	 * LLRP, auto-reconnect, and finally the init-finished signal.
	 */
	@Override public int init(Context context, iSdmCallbacks callbacks, String strFolderPath) {

        // Falls back to the logger singleton so that init works without an earlier setLogging or
        // setLogger call.
        if( gLogger == null ) {
            gLogger = LoggerSinglton.getInstance();
        }

        // Attaches a client iLogger that was set before init.
        if( ilogger !=null) {
            gLogger.setiLogger(ilogger);
        }
        gLogger.putt("SDM.init.start\n");

        mContext=context;
        InitDeinitBroadcast(1, "com.garrobex.init_deinit");

        // The CallbacksSender singleton wraps the client's callbacks; every later client
        // notification goes through it.
        this.callbacks = CallbacksSender.getInstance();
        this.callbacks.init(callbacks, mContext);

        UtilsSDM.bShowLocationDialog = false;
        // Fresh list for reconnect runnables; deinit walks it to cancel pending ones.
        ReconnectTaskList = new SearchableList<>();

        // The native library is optional here; if it cannot be linked, the error is ignored and
        // init carries on.
        try {
            System.loadLibrary("tool-checker");
        }
        catch(UnsatisfiedLinkError ignored) {
        }
        ConstantsSdm.PACKAGE_NAME = mContext.getPackageName();
        Log.d("SerialDeviceManager", "package name: " + ConstantsSdm.PACKAGE_NAME );

        if(null==mContext || null==callbacks)
            return -1;

        // FOLDER_PATH must be set before preparePaths, which creates that folder and looks in it
        // for filter databases to migrate.
        if( strFolderPath == null || strFolderPath.length() == 0 ) {
            ConstantsSdm.FOLDER_PATH = makeFolderPath(mContext);
        } else {
            ConstantsSdm.FOLDER_PATH = strFolderPath;
        }

        {
            // The previous default handler is kept in androidDefaultUEH before GlobalExceptionHandler replaces
            // it, so the earlier one stays reachable.
            androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
            // Every thread's uncaught exceptions now go to GlobalExceptionHandler. deinit restores
            // the default through UtilsSDM.resetDefaultExceptionHandler.
            Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(context));
        }

       // --------------------------- Set PersistentFilterDB Path (on start) -------------------------------++
        preparePaths();
        // --------------------------- Set PersistentFilterDB Path (on start) -------------------------------++

        mBuiltInScannersList = new SearchableList<>();
        System.out.println("SDM:nativeLibraryDir: " + mContext.getApplicationInfo().nativeLibraryDir);
        // Built-in reader setup is asynchronous. mBuiltInReader stays null until
        // InitBuildInReader's onPostExecute runs on the main thread after init returns.
        if( isCurrentDeviceHasBuiltInScanner() ) {
            InitBuildInReader();
        }

        gLogger.putt("SDM.DeviceListSingleton.getInstance 1\n");
        // The device list must exist before loadPreferences and the LLRP and auto-reconnect steps
        // below, which read its common params.
        devListSingl = DeviceListSingleton.getInstance(true);
        Log.d("SerialDeviceManager", "DeviceListSingleton_2" );
        gLogger.putt("SDM.DeviceListSingleton.getInstance 2\n");
        dataFilterSingleton = DataFilterSingleton.getInstance(context);
        // BleHandler is built first because DeviceHandler takes it in its constructor;
        // setBtHandler then gives BleHandler the back-reference, and the Bluetooth service is
        // bound.
        bleHandler = new BleHandler(mContext);
        mBSSetup = new BlueSnapSetup();
        deviceHandler = new DeviceHandler(mContext, bleHandler);
        bleHandler.setBtHandler( deviceHandler );
        deviceHandler.bindBluetoothService();

        // Gives the callbacks sender DeviceHandler's interface, so callbacks can reach the
        // handler.
        this.callbacks.SetDeviceHandlerInterface(deviceHandler.mDHInterface);
        BluetoothScanner = BluetoothDeviceScannerSingleton.getInstance(true);
        BluetoothScanner.init(context);
        mPartner = new PartnerVerification();

        UsbManager mUsbManagerT = null;
        // UsbManager is requested only on API 12 (HONEYCOMB_MR1) and above, where the USB host API
        // exists. usbHandler stays null when no manager is returned.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
        {
            mUsbManagerT = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        }
        if(mUsbManagerT!=null){
            usbHandler = SioUSB.getInstance(mContext);
            usbHandler.init(gLogger);
        }

		// A single receiver covers adapter on/off, the library's USB permission action, system and
		// app-specific USB attach, USB detach, and bond state changes.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction("com.garrobex.siousblib.USB_PERMISSION");
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction("com.garrobex.serialdevicemanager.ACTION_USB_DEVICE_ATTACHED");
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		mContext.registerReceiver(mBTReceiver, filter);
		
         // Seeds mBT_STATE so that commands issued before any adapter broadcast use the current
         // adapter state.
         mBT_STATE = UtilsSDM.getBluetoothState(context);

        m_strDeviceIDold = UtilsSDM.detectDeviceIDOld(context);
         m_strDeviceID = UtilsSDM.detectDeviceID(context);

        // Without a built-in scanner and without BLE, nothing else marks init as finished, so it
        // is done here and the client is told 350 ms later on the main looper. Devices with a
        // built-in scanner get the same step from InitBuildInReader.
        if( !isCurrentDeviceHasBuiltInScanner() && !UtilsSDM.isBLEsupported( context ) && !deviceHandler.isInit()) {
            deviceHandler.setInitFinished(); // on devices without BLE support
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    gLogger.putt("DeviceHandler.postDelayed.run() onInitIsFinished. On device without BLE\n");
                    if (SdmHandler.this.callbacks != null) {
                        SdmHandler.this.callbacks.onInitIsFinished();
                    }
                }
            }, 350);
        }
         sioGenuine = new ChipContext(gLogger);

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Order matters: preferences are loaded into the common params, the channel setup may
        // later rewrite the out-of-range sound, and savePreferences writes the loaded values back
        // at once.
        loadPreferences();
        UtilsSDM.createMotificationGroup(mContext);
        createSdmNotificationChannel_updateSoundOnOutOfRange();
        savePreferences();

        // A no-argument Handler binds to the calling thread's looper, so init has to run on a
        // looper thread such as the main thread for reconnect tasks to be delivered.
        handler_reconnect = new Handler();

		// If the LLRP singleton cannot be created, the failure is only logged and sioLLRP stays
		// null.
		try {
            sioLLRP = SioLLRP.getInstance(mContext);
        } catch (Exception e) {
            gLogger.putt("SDM.init.SioLLRP.Exception: %s\n", e.getMessage());
        }

        SdmCommonParams cp = devListSingl.getCommonParams();
        // The auto-reconnect helper must exist before connectLastDeviceTimer uses it. With the
        // scan-and-connect preference set, the search starts with a 4000 ms timeout.
        mAutoReconnectLastDevices = new AutoReconnectLastDevices( context );
        if (cp != null) {
            if (cp.bScanConnectLastDevice) {
                connectLastDeviceTimer(true, 4000);
            }
        }

        // On Nomad 5 models a missing EM companion package only triggers a toast and a dialog.
        // WelvavexEM is still created and initialised.
        if (android.os.Build.MODEL.contains("Nomad 5")) {
            if (!UtilsSDM.isPackageInstalled("com.garrobex.serialdevicemanager.uartmsp", mContext.getPackageManager())) {
                String mess = "To connect devices via EM connector please additionally install idc-em-service.apk.";
                Toast.makeText( mContext, mess, Toast.LENGTH_LONG).show();
                gLogger.putt("SDM.init: %s\n", mess);

                if (this.callbacks != null) {
                    this.callbacks.onShowDialog( mess, -1);
                }
            }
            // The EM helper is created and initialised whether or not the companion package is
            // installed.
            mWelvavexEM = new WelvavexEM( context );
            mWelvavexEM.init();
        }
        // When BLE registration has already completed, init is marked finished here and
        // onInitIsFinished is posted to the main looper, but only on devices that report BLE
        // support.
        if(bleHandler.bRegistredInService) {
            deviceHandler.setInitFinished();
            // With BLE the client hears of the finished init here; the no-BLE paths above tell it
            // themselves.
            if (UtilsSDM.isBLEsupported(context)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (SdmHandler.this.callbacks != null) {
                            SdmHandler.this.callbacks.onInitIsFinished();
                        }
                    }
                });
            }
        }

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        if (Build.VERSION.SDK_INT > 23) {
            builder.detectFileUriExposure();
        }

        gLogger.putt("SDM.init.end\n");

        return 0;
	}

    @Override
    public void deinit() {
        gLogger.putt("SdmHandler.deinit\n");
        if( deviceHandler!=null && deviceHandler.isInit() ) {
            if( mWelvavexEM != null )
                mWelvavexEM.deinit();
            stopConnectLastDeviceTimer();
            if( ReconnectTaskList.size() > 0 ) {
                for (int i = 0; i < ReconnectTaskList.size(); i++) {
                    gLogger.putt("SdmHandler.removeCallbacks.ReconnectTaskList %d\n", i);
                    // Each queued OneShotTask is removed by reference, so a reconnect scheduled
                    // with a delay does not fire after teardown.
                    handler_reconnect.removeCallbacks(ReconnectTaskList.get(i));
                }
            }
            SearchableList<SioDevice> connectedList = devListSingl.getConnectedList();
            for (int i = 0; i < connectedList.size(); i++) {
                SioDevice oDevice = connectedList.get(i);
                gLogger.putt("SdmHandler.deinit.Disconnect[%s]: %s \n", oDevice.getDeviceAddr(), oDevice.getDeviceName());
                // Devices of type 2 (the type detectDeviceType logs as BLE) are also disconnected
                // at the BLE layer, before the service-level disconnect that every device gets.
                if( oDevice.getDeviceType() == 2 ) {
                    if( bleHandler != null )
                        bleHandler.ConnectDisconnect(oDevice.getDeviceAddr(), 0, false);
                }
                deviceHandler.SendConnectDisconnectToBTservice(oDevice, 0);
                // The local state is set to 0 straight away, without waiting for a disconnect
                // event.
                oDevice.setDeviceState(0);
            }
            BluetoothScanner.deinit();
            devListSingl.deinit(mContext);
            deviceHandler.deinit();
            if( mBuiltInReader != null )
                mBuiltInReader.releaseResource();
            if( sioLLRP != null )
                sioLLRP.deinit();
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the exception is logged so teardown continues.
            try {
                if( mBTReceiver != null )
                    mContext.unregisterReceiver(mBTReceiver);
            } catch (Exception e) {
                gLogger.putt("SdmHandler:could not release receiver: %s\n", e.toString());
            }
            bleHandler.deinit();
            usbHandler.deinit();
            if( mNotificationManager != null ) {
                mNotificationManager.cancelAll();
                mNotificationManager = null;
            }
            dataFilterSingleton.deinit();
            // Refreshes the external device DB archive from the encrypted device database before
            // the handler goes away.
            mDevDbEncrypt.updateExternalDbDevZip();
            UtilsSDM.resetDefaultExceptionHandler();
            SdmSingleton.clear();
        }
    }

    /**
     * Builds "<external storage>/<application name>" with every "/mnt" removed from the storage
     * path. Example: "/mnt/sdcard" gives "/sdcard/AppName".
     */
    String makeFolderPath(Context context) {
        String strPath = Environment.getExternalStorageDirectory().getAbsolutePath().replace("/mnt", "") + "/"
                + UtilsSDM.getApplicationName(context);
        Log.d("SDM", "makeFolderPath:" + strPath);
        return strPath;
    }

    /**
     * True when ScannerHandler's name checks match, or when the built-in reader number is 18.
     * isAuthenticationPostingBan and isGenuine use it to demand a higher registration level.
     */
    public boolean isDevicesIncreasedAuthentication(String device_name, int iBuiltInNumber) {
        boolean ret_val = false;

        if( ScannerHandler.isDevicePosiTector(device_name) || (iBuiltInNumber == 18) )
            ret_val = true;

        if( ScannerHandler.isDeviceEziWeighScale(device_name) ) {
            ret_val = true;
        }

        gLogger.putt("SdmHandler.isDevicesIncreasedAuthentication [res=%B]: name:%s, built-In:%d\n", ret_val, device_name, iBuiltInNumber );

        return ret_val;
    }

    @Override
    public int checkRegistrationCode(String strRegKey) {
        if (sioGenuine != null) {
            if (strRegKey == null) {
                strRegKey = "";
            }
            setRegKey(strRegKey);
            String ID = getDeviceID();
            int regLevel = sioGenuine.verifyKey(ID, strRegKey);
            // The key itself is masked in the log.
            gLogger.putt("SdmHandler.CheckRegistrationCode[ID:%s][Key:%s]: %d\n", ID, "***", regLevel);
            if (regLevel == 0) {
                String IDold = getDeviceIDold();
                regLevel = sioGenuine.verifyKey(IDold, strRegKey);
                gLogger.putt("SdmHandler.CheckRegistrationCodeOld[ID:%s][Key:%s]: %d\n", IDold, "***", regLevel);
            }
            licenseResultProcessing(regLevel);
            return regLevel;
        }
        return 23;
    }

    /**
     * Re-verifies the stored key with the same current-then-legacy fallback as
     * checkRegistrationCode, without the side effects. It needs init, because sioGenuine is used
     * without a null check.
     */
    public int getRegisterLevel() {
        String ID = getDeviceID();
        String IDold = getDeviceIDold();
        String strRegKey = getRegKey();

        int regLevel = sioGenuine.verifyKey(ID, strRegKey);

        if (regLevel == 0) {
            regLevel = sioGenuine.verifyKey(IDold, strRegKey);
        }

        gLogger.putt("SdmHandler.getRegisterLevel[ID:%s][Key:%s]: %d\n", ID, IDold, regLevel );

        return regLevel;
    }

    @Override
    public int getFilterSize() {
        int out = 0;

        if (dataFilterSingleton != null)
            out = dataFilterSingleton.getFilterSize();

        return out;
    }

    /**
     * Bans posting only for devices that need increased authentication while the registration
     * level is below 2. Example: level 1 bans, level 2 allows, and a device outside that group is
     * never banned.
     */
    public boolean isAuthenticationPostingBan(String device_name, int iBuiltInNumber) {
        boolean ret_val;

        if( isDevicesIncreasedAuthentication( device_name, iBuiltInNumber ) && getRegisterLevel() < 2 ) {
            ret_val = true;
        } else {
            ret_val = false;
        }

        // getRegisterLevel is called a second time here only to log the level.
        gLogger.putt("SdmHandler.isIncreasedAuthenticationPostingBan[ret: %B].  name:%s, built-In:%d, bAlwaysGenuine=%B iCompilationType=%d iRegLevel=%d\n", ret_val, device_name, iBuiltInNumber, false, 0, getRegisterLevel() );

        return ret_val;
    }

	public String getDeviceID() {
		return m_strDeviceID;
	}

    public String getDeviceIDold() {
        return m_strDeviceIDold;
    }

    public String getRegKey() {
        return m_strRegKey;
    }

    public void setRegKey(String strRegKey) {
        this.m_strRegKey = strRegKey;
    }

    /**
     * Same identifiers as getDeviceID and getDeviceIDold, exposed through the public interface.
     */
    @Override
	public String getPhoneID() {
		return m_strDeviceID;
	}

    @Override
    public String getPhoneIDold() {
        return m_strDeviceIDold;
    }

	// Handles Bluetooth state, USB and bond state broadcasts
	private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1) @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            String mac_addr = "";
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Only STATE_ON and STATE_OFF change mBT_STATE and notify the client; the two
                // transitional states are only logged.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        gLogger.putt("SdmHandler:Bluetooth STATE_OFF\n");
                        mBT_STATE = 0;
                        callbacks.onBluetoothState(0);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        mBT_STATE = 1;
                        callbacks.onBluetoothState(1);
                        gLogger.putt("SdmHandler:Bluetooth STATE_ON\n");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        gLogger.putt("SdmHandler:Turning Bluetooth off...\n");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        gLogger.putt("SdmHandler:Turning Bluetooth on...\n");
                        break;
                }
            }
			else if (action.equals("com.garrobex.siousblib.USB_PERMISSION")) {
				synchronized (this) {
					// The device extra is passed to the address helper before its null check
					// below.
					UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // The Welvavex check runs before anything else in each USB branch. Devices
                    // owned by WelvavexEM are never opened, closed or reported lost here.
                    if (isWelvavexDevice(SioUSBUtils.getUSBDeviceAddress(device)) ) {
                        gLogger.putt("USB detached. Nomad 5 return\n");
                        return;
                    }

					// Granted: the device is opened, and its serial number and name are refreshed
					// in the device list if it is known. Denied: the USB library is told the
					// device is lost.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
                            gLogger.putt("try to open USB device: %s\n",  device.getDeviceName());
							if (SioUSB.getInstance(context).openDevice(device)) {
                                gLogger.putt("Device USB opened\n");
                                updateUsbAdress(device);
							}
						}
					} else {
                        gLogger.putt("Permission denied for device: %X\n", device.getDeviceId());

						SioUSB.getInstance(context).setLostDevice(device);
					}
				}
			} else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                synchronized (this) {
                    gLogger.putt("USB detached\n");
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (isWelvavexDevice(SioUSBUtils.getUSBDeviceAddress(device)) ) {
                        gLogger.putt("USB detached. Nomad 5 return\n");
                        return;
                    }
                    if (device != null) {
                        // Detach events are debounced per device name through SioUSB's timestamp
                        // map. The first event for a name is handled, and repeats within 1000 ms
                        // are ignored. Example: detach at 0 ms is handled, at 600 ms ignored, at
                        // 1500 ms handled again with the timestamp reset.
                        Map<String,Long> detachedDeviceWithTime = SioUSB.getInstance(context).detachedDeviceWithTime;
                        if (!detachedDeviceWithTime.containsKey(device.getDeviceName())) {
                            gLogger.putt("USB detached. !detachedDeviceWithTime\n");
                            detachedDeviceWithTime.put(device.getDeviceName(), System.currentTimeMillis());
                            showToast(context.getString(R.string.usb_detached_sdm), null);
                            SioUSB.getInstance(context).closeDevice(device);
                            {
                                // After closing, a device whose list state is still 3 is reported
                                // lost to the USB library, so the loss is handled for a device
                                // that was open.
                                int ret = getUsbDeviceState(device);
                                if (ret == 3) {
                                    SioUSB.getInstance(context).setLostDevice(device);
                                }
                            }
                        } else {
                            long timeAttach = detachedDeviceWithTime.get(device.getDeviceName());
                            if ((System.currentTimeMillis() - timeAttach) > 1000) {
                                gLogger.putt("USB detached. detachedDeviceWithTime>1000\n");
                                detachedDeviceWithTime.put(device.getDeviceName(), System.currentTimeMillis());
                                showToast(context.getString(R.string.usb_detached_sdm), null);
                                SioUSB.getInstance(context).closeDevice(device);
                                {
                                    int ret = getUsbDeviceState(device);
                                    if (ret == 3) {
                                        SioUSB.getInstance(context).setLostDevice(device);
                                    }
                                }
                            } else {
                                gLogger.putt("USB detached ignore broadcast (time is less then 1 sec)\n");
                            }
                        }

                    }
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED) || action.equals("com.garrobex.serialdevicemanager.ACTION_USB_DEVICE_ATTACHED")) {
                synchronized (this) {
                    gLogger.putt("USB attached\n");
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (isWelvavexDevice(SioUSBUtils.getUSBDeviceAddress(device)) ) {
                        gLogger.putt("USB attached. Nomad 5 return\n");
                        return;
                    }
                    if (device != null) {
                        // Attach uses its own timestamp map with the same 1000 ms debounce as
                        // detach, so an attach right after a detach of the same device is not
                        // suppressed.
                        Map<String,Long> attachedDeviceWithTime = SioUSB.getInstance(context).attachedDeviceWithTime;
                        if (!attachedDeviceWithTime.containsKey(device.getDeviceName())) {
                            gLogger.putt("USB attached.!attachedDeviceWithTime \n");
                            attachedDeviceWithTime.put(device.getDeviceName(), System.currentTimeMillis());
                            {
                                showToast(context.getString(R.string.usb_attached_sdm), null);
                                // The USB library is told of the device first; updateUsbAdress
                                // then refreshes serial number and name if the address is already
                                // in the device list.
                                SioUSB.getInstance(context).foundDevice(device);
                                updateUsbAdress(device);
                            }
                        } else {
                            long timeAttach = attachedDeviceWithTime.get(device.getDeviceName());
                            if ((System.currentTimeMillis() - timeAttach) > 1000) {
                                gLogger.putt("USB attached.attachedDeviceWithTime >1000 \n");
                                attachedDeviceWithTime.put(device.getDeviceName(), System.currentTimeMillis());
                                {
                                    showToast(context.getString(R.string.usb_attached_sdm), null);
                                    SioUSB.getInstance(context).foundDevice(device);
                                    updateUsbAdress(device);
                                }
                            } else {
                                gLogger.putt("USB attached ignore broadcast (time is less then 1 sec)\n");
                            }
                        }
                    }
                }
            } else if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){
				// The state defaults to -1 and the address stays "" when the intent lacks the
				// device extra; both are forwarded to DeviceHandler and the client whatever the
				// state.
				final int state 		= intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                android.bluetooth.BluetoothDevice dev = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
                if (dev != null) {
                    mac_addr = dev.getAddress();
                }
                if(state == BluetoothDevice.BOND_BONDING){
                    gLogger.putt("SdmHandler:ACTION_BOND_STATE_CHANGED.BOND_BONDING [%s]\n", mac_addr);
                }
                else if(state == BluetoothDevice.BOND_BONDED){
                    gLogger.putt("SdmHandler:ACTION_BOND_STATE_CHANGED.BOND_BONDED [%s]\n", mac_addr);
                }
                else if(state == BluetoothDevice.BOND_NONE){
                    gLogger.putt("SdmHandler:ACTION_BOND_STATE_CHANGED.BOND_NONE [%s]\n", mac_addr);
                }
                deviceHandler.SetBoundState(state,mac_addr);
                callbacks.onBondStateChanged(mac_addr, state);
			}
		}
	};

    /**
     * Creates the external folder only with write permission, then points the filter DB constants
     * at internal files storage. Databases left in the external folder are copied inside, and the
     * external copies are deleted only when permission allows. A failed copy is printed and
     * skipped. Finally, the encrypted device database is initialised and its path is published.
     */
    private void preparePaths() {
        gLogger.putt("SDM.preparePaths\n");
        if (isHasPermissionWriteExternalStore()) {
            UtilsSDM.createFolder(ConstantsSdm.FOLDER_PATH);
        }
        ConstantsSdm.INTERNAL_FILES_PATH = mContext.getFilesDir().getAbsolutePath();
        // Internal paths are plain concatenations of the files directory and the name constants.
        ConstantsSdm.PERSISTENT_FILTER_DB =  ConstantsSdm.INTERNAL_FILES_PATH + ConstantsSdm.PERSISTENT_FILTER_DB_NAME;
        ConstantsSdm.TAG_FILTERS_DB =  ConstantsSdm.INTERNAL_FILES_PATH + ConstantsSdm.TAG_FILTERS_DB_NAME;

        String external_db_name = ConstantsSdm.FOLDER_PATH + ConstantsSdm.PERSISTENT_FILTER_DB_NAME;
        String filter_db_name = ConstantsSdm.FOLDER_PATH + ConstantsSdm.TAG_FILTERS_DB_NAME;

        if (FileManager.isFilePresent(external_db_name)) {
            try {
                FileManager.copyFile(new File(external_db_name), new File(ConstantsSdm.PERSISTENT_FILTER_DB));
                if (isHasPermissionWriteExternalStore()) {
                    FileManager.DeleteFile(external_db_name);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (FileManager.isFilePresent(filter_db_name)) {
            try {
                FileManager.copyFile(new File(filter_db_name), new File(ConstantsSdm.TAG_FILTERS_DB));
                if (isHasPermissionWriteExternalStore()) {
                    FileManager.DeleteFile(filter_db_name);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mDevDbEncrypt = new DevDbEncrypt(mContext);
        mDevDbEncrypt.initDatabaseDevices();
        ConstantsSdm.DEVICE_DB = mDevDbEncrypt.sInternalDatabaseFile;

    }

    /**
     * A positive key level on a device with a built-in scanner starts reader 0 when it is present,
     * not yet ready, and not banned by isAuthenticationPostingBan. Only index 0 is considered.
     */
    private void licenseResultProcessing( int iKeyCode )
    {
        gLogger.putt("SdmHandler.licenseResultProcessing[KeyCOde: %d]\n", iKeyCode);

        if (iKeyCode > 0 && isCurrentDeviceHasBuiltInScanner()) {
            if (mBuiltInReader != null && mBuiltInReader.CountBuildInReaderPresent() > 0) {
                int iBuiltInReader = mBuiltInReader.getBuiltInReaderType();
                String strBuiltInName = getBuildInReaderManager().getStringRepresentation(iBuiltInReader);
                boolean bIsReady = mBuiltInReader.isBuiltInReady(0);
                gLogger.putt("SdmHandler.licenseResultProcessing: iBuiltInReader:%d  Name:%s  isReady=%B\n", iBuiltInReader, strBuiltInName, bIsReady );

                if( bIsReady == false && isAuthenticationPostingBan( strBuiltInName, iBuiltInReader) == false ) {
                    mBuiltInReader.initReader( 0 );
                }
            }
        }
    }

    /**
     * Returns the index of the first prefix in BlE_DEVICE_NAME_READ that the name starts with, or
     * -1. The three explicit prefix groups below then override that index with 4, 7 or 19.
     * Example: a name that matches an array entry and also starts with "OPN2006" returns 4.
     */
    public int BleNameToBleType(String bleName) {
        int iType = -1;
        for (int i = 0; i < ConstantsSdm.BlE_DEVICE_NAME_READ.length; i++) {
            if (bleName.startsWith(ConstantsSdm.BlE_DEVICE_NAME_READ[i])) {
                iType = i;
                break;
            }
        }
        if (bleName.startsWith("OPN2006")) {
            iType = 4;
        } else if (bleName.startsWith("1862ULE") || bleName.startsWith("idChamp-1862") || bleName.startsWith("idC-1862")) {
            iType = 7;
        } else if (bleName.startsWith("WiEx") || bleName.startsWith("PosiTector")) {
            iType = 19;
        }
        return iType;
    }

    /**
     * Guard ladder: 23 before init, 22 with Bluetooth off, 4 for an unknown address, 25 when the
     * name lacks user-data read support, 27 until device setup is done. Success returns 0 right
     * after dispatch and skips the log, which records only failures.
     */
    @Override public int readUserData(String addressDevice, int start_block, int block_count, String strPassword) {
        int iRetCode = 0;
        if( deviceHandler!=null && deviceHandler.isInit()) {
            if(mBT_STATE==1) {
                SioDevice oDevice = devListSingl.getDevice(addressDevice);
                if(oDevice == null)
                    iRetCode = 4;
                else {
                    if( ScannerFeatureChecks.Support.canReadUserData( oDevice.getDeviceName() ) == false )  {
                        return 25;
                    }
                    if( oDevice.getSetupDone())
                    {
                        deviceHandler.readUserData(addressDevice, start_block, block_count, strPassword );
                        return 0;
                    }
                    else
                        iRetCode = 27;
                }
            }
            else
                iRetCode = 22;
        }
        else {
            iRetCode = 23;
        }
        gLogger.putt("readUserData.RetCode: %s\n", SdmError.getErrorString(iRetCode));
        return iRetCode;
    }

    /**
     * Same guard ladder and codes as readUserData, for the block write.
     */
    @Override public int writeUserData(String addressDevice, int start_block, String strPassword, String strData) {
        int iRetCode = 0;
        if( deviceHandler!=null && deviceHandler.isInit()) {
            if(mBT_STATE==1) {
                SioDevice oDevice = devListSingl.getDevice(addressDevice);
                if(oDevice == null)
                    iRetCode = 4;
                else {
                    if( ScannerFeatureChecks.Support.canWriteUserData( oDevice.getDeviceName() ) == false)  {
                        return 25;
                    }
                    if( oDevice.getSetupDone())
                    {
                        deviceHandler.writeUserData(addressDevice, start_block, strPassword, strData );
                        return 0;
                    }
                    else
                        iRetCode = 27;
                }
            }
            else
                iRetCode = 22;
        }
        else {
            iRetCode = 23;
        }
        gLogger.putt("writeTag.RetCode: %s\n", SdmError.getErrorString(iRetCode));
        return iRetCode;
    }

    /**
     * Requires the device to be in state 3: an unknown address and a device in any other state
     * both give 4. The write is dispatched and 0 returned without waiting for a result.
     */
    @Override public int writeEPC(String addressDevice, String strData){
        int iRetCode = 0;
        if( deviceHandler!=null && deviceHandler.isInit() ) {
            if(mBT_STATE==1) {
                SioDevice oDevice = devListSingl.getDevice(addressDevice);
                if((oDevice != null) && (oDevice.getDeviceState() == 3))
                {
                    if( ScannerFeatureChecks.Support.canWriteEpc( oDevice.getDeviceName() ) == false)  {
                        return 25;
                    }
                    deviceHandler.writeEPC( addressDevice, strData );
                }
                else
                    iRetCode = 4;
            }
            else
                iRetCode = 22;
        }
        else {
            iRetCode = 23;
        }
        return iRetCode;
    }

    /**
     * Same checks as writeEPC, with the AFI capability test.
     */
    @Override public int writeAFI(String addressDevice, byte afi){
        int iRetCode = 0;
        if( deviceHandler!=null && deviceHandler.isInit()) {
            if(mBT_STATE==1) {
                SioDevice oDevice = devListSingl.getDevice(addressDevice);
                if((oDevice != null) && (oDevice.getDeviceState() == 3))
                {
                    if( ScannerFeatureChecks.Support.canWriteAfi( oDevice.getDeviceName() ) == false)  {
                        return 25;
                    }
                    deviceHandler.writeAFI( addressDevice, afi );
                }
                else
                    iRetCode = 4;
            }
            else
                iRetCode = 22;
        }
        else {
            iRetCode = 23;
        }
        return iRetCode;
    }

    /**
     * Checks only that the device exists and supports NDEF writes; unlike writeEPC, state and
     * setup are not checked. iLen is forwarded with a null password argument.
     */
    @Override public int writeNDEF(String addressDevice, byte[] strData, int iLen){
        int iRetCode = 0;
        if( deviceHandler!=null && deviceHandler.isInit()) {
            if(mBT_STATE==1) {
                SioDevice oDevice = devListSingl.getDevice(addressDevice);
                if(oDevice == null)
                    iRetCode = 4;
                else
                {
                    if( ScannerFeatureChecks.Support.canWriteNdef( oDevice.getDeviceName() ) == false)  {
                        return 25;
                    }
                    deviceHandler.writeNDEF( addressDevice, iLen, null, strData );
                }
            }
            else
                iRetCode = 22;
        }
        else {
            iRetCode = 23;
        }
        return iRetCode;
    }

    /**
     * Same checks as writeNDEF; it dispatches the read-check variant with a fixed integer argument
     * of 1 and no length.
     */
    @Override public int writeNDEFWithReadCheck(String addressDevice, byte[] strData) {
        int iRetCode = 0;
        if( deviceHandler!=null && deviceHandler.isInit()) {
            if(mBT_STATE==1) {
                SioDevice oDevice = devListSingl.getDevice(addressDevice);
                if(oDevice == null)
                    iRetCode = 4;
                else
                {
                    if( ScannerFeatureChecks.Support.canWriteNdef( oDevice.getDeviceName() ) == false)  {
                        return 25;
                    }
                    deviceHandler.writeNDEFWithReadCheck( addressDevice, 1, null, strData );
                }
            }
            else
                iRetCode = 22;
        }
        else {
            iRetCode = 23;
        }
        return iRetCode;
    }

    /**
     * Needs only a known address; no capability or state check applies to stopping.
     */
    @Override public int stopWriteEPC(String addressDevice) {
        int iRetCode = 0;
        if( deviceHandler!=null && deviceHandler.isInit()) {
            if(mBT_STATE==1) {
                SioDevice oDevice = devListSingl.getDevice(addressDevice);
                if(oDevice == null)
                    iRetCode = 4;
                else
                    deviceHandler.stopWriteEPC( addressDevice );
            }
            else
                iRetCode = 22;
        }
        else {
            iRetCode = 23;
        }
        return iRetCode;
    }

    /**
     * Silently does nothing before init.
     */
    @Override public void clearDataInDataFilterEngine() {
        if (deviceHandler != null && deviceHandler.isInit()) {
            dataFilterSingleton.clearDataFilter();
        }
    }

    @Override
    public final boolean isDataFilterEngineSetToNeverPostDuplicates(){
        boolean res=false;
        if (dataFilterSingleton != null){
            res = dataFilterSingleton.isNeverPostDupDBActive();
        }
        return res;
    }

    @Override
    public final SearchableList<SioDevice> getLastConnectedDeviceInCurSession() {
		
		if(devListSingl!=null){
            return devListSingl.getLastConnectedInCurrentSession();
		}
		return null;
	}

    @Override
    public final SearchableList<SioDevice> getConnectedDeviceList() {
        if (devListSingl != null) {
            return devListSingl.getConnectedList();
        }
        else return null;
    }

    @Override
	public final SearchableList<SioDevice> getKnownDeviceList() {
        if (devListSingl != null) {
            return devListSingl.getDeviceList();
        }
        else
            return null;

	}

    public final SearchableList<String> getLastConnectedAddresses() {
        if (devListSingl != null) {
            return devListSingl.getAddressesLastConnectedList();
        }
        else
            return null;
    }

    @Override
    public String getSN(String addressDevice) {
        if( deviceHandler!=null && deviceHandler.isInit() ) {
            if( devListSingl != null ) {
                SioDevice oDevice = devListSingl.getDevice(addressDevice);
                if( oDevice != null ) {
                    return oDevice.getDeviceSN();
                }
            }
        }
        return "";
    }

	/********************************************** COMMANDS *****************************************************/
    @Override
	public String hexToRFIDJournal2013(String eid) {
		return RfidScanner.hexToRFIDJournal2013(eid);
	}

    @Override
	public String hexToGenProb1(String eid) {
		return RfidScanner.hexToGenProb1(eid);
	}

    @Override
	public boolean isScanFiltered(String strScan ) {
        boolean ret_var = false;

        // Filtering data
        if( (deviceHandler!=null &&  deviceHandler.isInit())) {
            ret_var = dataFilterSingleton.isScanDataFiltered( strScan, -1 );
        }

        return ret_var;
	}

    /**
     * Same check as above with an explicit scanner type passed to the filter.
     */
    public boolean isScanFiltered(String strScan, int scanner_type ) {
        boolean ret_var = false;

        // Filtering data
        if( (deviceHandler!=null &&  deviceHandler.isInit())) {
            ret_var = dataFilterSingleton.isScanDataFiltered( strScan, scanner_type );
        }

        return ret_var;
    }

    @Override
    public boolean isScanFilteredByFilterTable(String strScan ) {
        boolean ret_var = false;

        // Filtering data
        if( (deviceHandler!=null &&  deviceHandler.isInit())) {
            ret_var = dataFilterSingleton.isDataFilteredByFilterTable( strScan );
        }

        return ret_var;
    }

    @Override
    public boolean isScannerSupportSoftTrigger(String addressDevice) {
        if( deviceHandler!=null && deviceHandler.isInit() ) {
            return deviceHandler.isScannerSupportTrigger(addressDevice);
        }
        return false;
    }

    /**
     * On a device with a built-in scanner, the command always goes to the built-in readers first,
     * with -1 as the reader selector. The Bluetooth path then needs Bluetooth on and a non-empty
     * address (else 22). When the built-in path ran, any non-zero Bluetooth result is replaced by
     * 0. Example: built-in device with a null address gives 22 from the Bluetooth checks, reported
     * as 0.
     */
    @Override public int sendCommand(String addressDevice, byte[] CMD){
		int iRetCode = 0;
        boolean bBesidesBluetooth = false;
        if( (deviceHandler!=null &&  deviceHandler.isInit())) {
            if(isCurrentDeviceHasBuiltInScanner() ) {
                bBesidesBluetooth = true;
                deviceHandler.sendCommandBuiltIn(-1, CMD);
            }
            if(mBT_STATE==1 && addressDevice!=null && addressDevice.length()>0) {
                SioDevice oDevice = devListSingl.getDevice(addressDevice);
                if(oDevice == null)
                    iRetCode = 4;
                else
                {
                    if( oDevice.getSetupDone())
                    {
                        iRetCode = deviceHandler.doSendCommand( addressDevice, CMD );
                    }
                    else
                        iRetCode = 27;
                }
            }
            else
                iRetCode = 22;
        }
        else {
            iRetCode = 23;
        }
        gLogger.putt("SdmHandler.sendCommand.RetCode: %s\n", SdmError.getErrorString(iRetCode));
        if((iRetCode != 0) && (bBesidesBluetooth == true)) {
            gLogger.putt("SdmHandler.sendCommand.RetCode: %s\n", SdmError.getErrorString(0));
            iRetCode = 0;
        }
       return iRetCode;
	}
	
	/**
	 * Returns 1 for names matching isDeviceScanfobUHF, which never get the time command; other
	 * devices return DeviceHandler's result.
	 */
	@Override public int sendSetTime(String addressDevice){
        gLogger.putt("SdmHandler.sendSetTime\n");
        int iRetCode = 0;
        if( deviceHandler!=null && deviceHandler.isInit()) {
            if (mBT_STATE == 1) {
                SioDevice oDevice = devListSingl.getDevice(addressDevice);
                if (oDevice == null)
                    iRetCode = 4;
                else {
                    if (ScannerHandler.isDeviceScanfobUHF(oDevice.getDeviceName())) {
                        iRetCode = 1;
                    } else {
                        iRetCode = deviceHandler.sendSetTime(addressDevice);
                    }
                }
            } else
                iRetCode = 22;
        }
        else
        {
            iRetCode = 23;
        }
	    return iRetCode;
	}

    /**
     * Works only on devices with a BLE object (else 1). The mode is recorded on the device before
     * writeMode, and writeMode's code becomes the result.
     */
    @Override public int setCmdMode(String addressDevice, int iCmdMode){
        int iRetCode = 0;
        if( deviceHandler!=null && deviceHandler.isInit()) {
            if(mBT_STATE==1 && addressDevice!=null && addressDevice.length()>0) {
                SioDevice oDevice = devListSingl.getDevice(addressDevice);
                if(oDevice == null)
                    iRetCode = 4;
                else
                {
                    if( oDevice.getSetupDone())
                    {
                        LeDevice mDevice = oDevice.getBleDevice();
                        if (mDevice != null) {
                            mDevice.setExternalCmdMode(iCmdMode);
                            iRetCode = mDevice.writeMode(iCmdMode);
                        } else
                            iRetCode = 1;
                    }
                    else
                        iRetCode = 27;
                }
            }
            else
                iRetCode = 22;
        }
        else {
            iRetCode = 23;
        }
        gLogger.putt("SdmHandler.setMode.RetCode: %s\n", SdmError.getErrorString(iRetCode));
        return iRetCode;
    }

	/**
	 * bLow selects RTS mode 1 and otherwise mode 2, both with no delay; setRTSpulse uses mode 3
	 * with a caller-given delay.
	 */
	@Override public int setRTS(String addressDevice, boolean bLow){
	    int iRetCode = 0;
        gLogger.putt("SdmHandler.setRTS\n");
        if(bLow) {
            iRetCode = setRTSline(addressDevice, 1, 0);
        } else {
            iRetCode = setRTSline(addressDevice, 2, 0);
        }
        return iRetCode;
	}

    /**
     * Only names matching isDeviceBlueSnapRTS reach DeviceHandler. Others get a toast on that
     * device and 1.
     */
    public int setRTSline(String addressDevice, int iRTSMode, int iDelay){
        int iRetCode = 0;
        if( deviceHandler!=null && deviceHandler.isInit()) {
            if(mBT_STATE==1) {
                SioDevice oDevice = devListSingl.getDevice(addressDevice);
                if(oDevice == null)
                    iRetCode = 4;
                else
                {
                    if( ScannerHandler.isDeviceBlueSnapRTS(oDevice.getDeviceName()) ) {
                        iRetCode = deviceHandler.setRTSline(addressDevice, iRTSMode, iDelay );
                    }
                    else {
                        String str = String.format("Device %s does not support RTSline commands", oDevice.getDeviceName() );
                        showToast( str, oDevice.getDeviceAddr() );
                        iRetCode = 1;
                    }
                }
            }
            else
                iRetCode = 22;
        }
        else {
            iRetCode = 23;
        }
        return iRetCode;
    }

    @Override public int setRTSpulse(String addressDevice, int iDelay){
        int iRetCode = 0;
        gLogger.putt("SdmHandler.setRTS\n");

        iRetCode = setRTSline(addressDevice, 3, iDelay);
        return iRetCode;
    }

    /**
     * The device's own beep setting goes along with the constant-read flag, so toggling keeps the
     * configured beep behaviour.
     */
    @Override public int setConstantRead( String addressDevice, boolean b ) {
	    int iRetCode = 0;
        if( deviceHandler!=null && deviceHandler.isInit()) {
            if(mBT_STATE==1) {
                SioDevice oDevice = devListSingl.getDevice(addressDevice);
                if(oDevice == null)
                    iRetCode = 4;
                else
                {
                    if( oDevice.getSetupDone())
                    {
                        deviceHandler.setConstantRead(addressDevice, b, oDevice.getScannerParams().bBeep);
                        iRetCode = 0;
                    }
                    else
                        iRetCode = 27;
                }
            }
            else
                iRetCode = 22;
        }
        else {
            iRetCode = 23;
        }
        gLogger.putt("setConstantRead.RetCode: %s\n", SdmError.getErrorString(iRetCode));
        return iRetCode;
	}

    /**
     * Re-sends the settings stored for the device; it needs a known address but no particular
     * connection state.
     */
    @Override public int reconfigScanner(String addressDevice) {
        int iRetCode = 0;
        if( deviceHandler!=null && deviceHandler.isInit()) {
            if(mBT_STATE==1) {
                SioDevice oDevice = devListSingl.getDevice(addressDevice);
                if(oDevice == null)
                    iRetCode = 4;
                else
                    deviceHandler.setScannerSettings(addressDevice);
            }
            else
                iRetCode = 22;
        }
        else {
            iRetCode = 23;
        }
        return iRetCode;
    }

    @Override
    public void postListOfAttachedUSBDevices(){
        if(usbHandler!=null){
            usbHandler.postListOfAttachedUSBDevices();
        }
    }

    /**
     * Returns 23 before init, 21 for an unknown address, and 4 unless the device is in state 3.
     * The flag is stored in the device list before DeviceHandler applies it, so the handler reads
     * the new value.
     */
    @Override
    public int setRawMode(String addressDevice, boolean bRaw){
        gLogger.putt("SdmHandler.setRawMode[%s]: %B\n", addressDevice, bRaw );
        if( deviceHandler!=null && deviceHandler.isInit()) {
            SioDevice d = devListSingl.getDevice(addressDevice);
            if (d != null) {
                if (d.getDeviceState() == 3) {
                    devListSingl.setRawMode( addressDevice, bRaw );
                    deviceHandler.setRawModeScanner( addressDevice );
                } else {
                    gLogger.putt("SdmHandler.Remote device is not connected. quit\n");
                    return 4;
                }
            }
            else {
                gLogger.putt("SdmHandler. Device %s not found in list\n", addressDevice );
                return 21;
            }
        }
        else {
            return 23;
        }
        return 0;
    }


	/**
	 * Only devices matched by isDeviceITAG get the command; others get a toast and 1.
	 */
	public int sendITagCmd(String addressDevice, int mode, int button){
		int iRetCode = 0;
        if( deviceHandler!=null && deviceHandler.isInit() ) {
            if(mBT_STATE==1) {
                SioDevice oDevice = devListSingl.getDevice(addressDevice);
                if(oDevice == null)
                    iRetCode = 4;
                else
                {
                    if( ScannerHandler.isDeviceITAG( oDevice.getDeviceName()) ) {
                        iRetCode = deviceHandler.sendITagCmd( addressDevice, mode, button );
                    }
                    else {
                        String str = String.format("Device %s does not support sendITagCmd", oDevice.getDeviceName() );
                        showToast( str, oDevice.getDeviceAddr() );
                        iRetCode = 1;
                    }
                }
            }
            else
                iRetCode = 22;
        }
        else {
            iRetCode = 23;
        }
        return iRetCode;
	}

    /**
     * Only the init check is done here; Bluetooth state and address checks, if any, belong to
     * DeviceHandler, whose code is returned.
     */
    @Override public int sendConstReadMode(String addressDevice, boolean bEnable) {
        gLogger.putt("SdmHandler.sendConstReadMode. address=%s, .bEnable=%B\n", addressDevice, bEnable );
        int iRetCode = 0;
        if( deviceHandler != null && deviceHandler.isInit()) {
            iRetCode = deviceHandler.sendConstReadMode( addressDevice, bEnable );
        } else {
            iRetCode = 23;
        }
        return iRetCode;
    }

    @Override public int sendConstReadModeBuiltIn(int iBuiltInType, boolean bEnable) {
        gLogger.putt("SdmHandler.sendConstReadModeBuiltIn. BuiltInType=%d, .bEnable=%B\n", iBuiltInType, bEnable );
        int iRetCode = 0;
        if( deviceHandler!=null && deviceHandler.isInit() ) {
            iRetCode = deviceHandler.sendConstReadModeBuiltIn( iBuiltInType, bEnable );
        } else {
            iRetCode = 23;
        }
        return iRetCode;
    }

	@Override public boolean isScanningBluetooth(){
        if( (deviceHandler!=null && deviceHandler.isInit()) && BluetoothScanner != null) {
            return BluetoothScanner.isScanning();
        } else
            return false;
	}

    @Override
    public boolean isScanningBLE() {
        // False before init, and also false (with a log line) when the BLE handler or its scanner
        // is missing.
        if( deviceHandler==null || !deviceHandler.isInit() ) {
            return false;
        }
        if( bleHandler != null && bleHandler.mBLEHandler_scan != null) {
            return bleHandler.mBLEHandler_scan.isScanning();
        } else {
            gLogger.putt("SdmHandler.isScanningBLE : NullPointer!!!\n");
            return false;
        }
    }

    @Override
    public void stopProcessConnection(){
	    gLogger.putt("SdmHandler.CloseProgressConnect\n");
        if( deviceHandler!=null && deviceHandler.isInit() ) {
            deviceHandler.CloseProgressConnBT();
        }
	}
	
	@Override
	public void stopDiscoverBluetooth(){
        BluetoothScanner.stopDiscovering();
	}

    /**
     * Does nothing when the callback is null or the USB handler was never created, for example
     * when no UsbManager was available.
     */
    @Override public void setCallbacksDiscoverUSB(iSDMCallbackDiscoverUSB callbacksfn) {
        if (callbacksfn == null) {
            gLogger.putt("setCallbacksDiscover : iSDMCallbackDiscoverUSB == NULL !!!\n");
            return;
        } else {
            if (usbHandler != null) {
                usbHandler.setCallbacksDiscover(callbacksfn);
            } else {
                gLogger.putt("setCallbacksDiscover : usbHandler == NULL !!!\n");
                return;
            }
        }
    }

    /**
     * Both a missing BLE handler and a null callback are only logged; the existing callback stays
     * in place.
     */
    @Override public void setCallbacksDiscoverBLE(iSdmCallbacksDiscoverBle callbacksfn) {
        if(bleHandler ==null) {
            gLogger.putt("SdmHandler.setCallbacksDiscover : bleHandler == NULL !!!\n");
            return;
        }
        if (callbacksfn == null) {
            gLogger.putt("SdmHandler.setCallbacksDiscover : callbacksfn == NULL !!!\n");
            return;
        } else {
            bleHandler.setCallbacksDiscover(callbacksfn);
        }
    }

    /**
     * StartDiscoverBluetooth
     @return error code (normaly 0) */
    @Override public int startDiscoverBluetooth(Context context, iSdmCallbackDiscoverBluetooth callbacksFunction ){
            return startDiscoverBluetooth(context, 0, callbacksFunction);
    }

    @Override public int startDiscoverBluetooth(Context context, int device_type, iSdmCallbackDiscoverBluetooth callbacksFunction ){
        int iRetCode = 0;
        if( deviceHandler != null ) {
            // error code returned when the discovery callback can't be set: 32 when location is off
            int iCallbackErrorCode = (!UtilsSDM.checkisLocationEnabled( context, isShowUI ) && Build.VERSION.SDK_INT >= 29) ? 32 : 1;
            if (BluetoothScanner != null) {
                int iRetCode2 = BluetoothScanner.setCallback(context, callbacksFunction);
                if (iRetCode2 != 0) {
                    return iCallbackErrorCode;
                }
                iRetCode = BluetoothScanner.startDiscovering(device_type);
            } else {
                // Both a missing DeviceHandler and a missing scanner give 23; note this method
                // does not require DeviceHandler to be initialised.
                iRetCode = 23;
            }
        }
        else {
            iRetCode = 23;
        }

        gLogger.putt("SdmHandler:startDiscoverBluetooth device_type=%d Result: %s\n", device_type, SdmError.getErrorString(iRetCode));
		return iRetCode;
	}
	
	/**
	 * A scan already running is stopped and restarted. Unlike the timeout overload, Bluetooth
	 * state is not checked here.
	 */
	@Override public boolean startDiscoverBLE(){
        if(bleHandler == null ) {
            gLogger.putt("SdmHandler.startDiscoverBLE : bleHandler == NULL !!!\n");
            return false;
        }
        if (bleHandler.mBLEHandler_scan.isScanning() ) { // safe reinit
            gLogger.putt("SdmHandler.startDiscoverBLE : Need to stopBLEScan before start\n");
            bleHandler.mBLEHandler_scan.stopBLEScan();
        }
        return bleHandler.mBLEHandler_scan.startBLEScan();
	}

    @Override public boolean startDiscoverBLE(long timeout) {
        if(bleHandler == null ) {
            gLogger.putt("SdmHandler.startDiscoverBLE : bleHandler == NULL !!!\n");
            return false;
        }
        // Returns false without restarting when Bluetooth is off or a scan is already running.
        if(mBT_STATE==1 &&  !bleHandler.mBLEHandler_scan.isScanning() )
                return bleHandler.mBLEHandler_scan.startBLEScan(timeout);
        else
            return false;

    }

    /**
     * The filter flag is set on the scanner before the timed start, so it applies to this scan
     * even when the start is refused.
     */
    @Override public boolean startDiscoverBLE(boolean bScanFilter, long timeout) {
        bleHandler.mBLEHandler_scan.seScanFilter(bScanFilter);
        return startDiscoverBLE(timeout);
    }

	@Override public boolean stopDiscoverBLE(){
        if(bleHandler == null) {
            gLogger.putt("SdmHandler.stopDiscoverBLE : bleHandler == NULL !!!\n");
            return false;
        }
	    boolean bRet = false;
        // Returns false when Bluetooth is off or no scan is running, so false does not always mean
        // the stop failed.
        if(mBT_STATE==1) {
            if(bleHandler.mBLEHandler_scan.isScanning() )
                bRet = bleHandler.mBLEHandler_scan.stopBLEScan();
        }
        return bRet;
	}

    public boolean isWelvavexDevice(String addressDevice) {
        if ( mWelvavexEM != null) {
            return mWelvavexEM.isWelvavexDevice(addressDevice);
        } else {
            return false;
        }
    }

    /**
     * False when the EM helper was not created.
     */
    public boolean openWelvavexUsbEM( Handler handler_info, String strTypeOption, String strPass, String strDiscoName) {
        if (mWelvavexEM != null) {
            return mWelvavexEM.openWelvavexUsbEM( handler_info, strTypeOption, strPass, strDiscoName);
        } else {
            return false;
        }
    }

    /**
     * No init check here; the four-argument connectDisconnect does it. Type 0 makes a new device's
     * type come from detectDeviceType.
     */
    public int connect(String addressDevice, String DeviceName){
        gLogger.putt("SdmHandler.Connect:[%s - %s]\n", addressDevice, DeviceName);

        return connectDisconnect( addressDevice, DeviceName, 1);
    }

    @Override public int connect(String addressDevice, String DeviceName, int device_type){
        gLogger.putt("SdmHandler.Connect:[%s - %s] type:%d\n", addressDevice, DeviceName, device_type);
        if( deviceHandler!=null && deviceHandler.isInit()) {
            return connectDisconnect( addressDevice, DeviceName, 1, device_type);
        } else {
            return 23;
        }

    }

    /**
     * params is only accepted for the interface; the call is identical to the three-argument
     * connect.
     */
    @Override public int connect(String addressDevice, String DeviceName, int device_type, ScannerParams params){
        gLogger.putt("SdmHandler.Connect:[%s - %s] type:%d\n", addressDevice, DeviceName, device_type);
        if( deviceHandler!=null && deviceHandler.isInit()) {
            return connectDisconnect( addressDevice, DeviceName, 1, device_type);
        } else {
            return 23;
        }
    }

    int detectDeviceType( String addressDevice, String DeviceName ) {
        int ret_type;
	    if( addressDevice.contains(":")) {
            if( ScannerHandler.isDeviceSNF( DeviceName ) ||
                    ScannerHandler.isDeviceSUH( DeviceName ) ||
                    ScannerHandler.isDeviceRS3( DeviceName ) ||
                    ScannerHandler.isDeviceDB9( DeviceName ) ||
                    ScannerHandler.isDeviceEUA( DeviceName ) ||
                    ScannerHandler.isDeviceRS4( DeviceName ) ||
                    ScannerHandler.isDeviceU1862( DeviceName ) ||
                    ScannerHandler.isDeviceDISTO( DeviceName )||
                    ScannerHandler.isDeviceDX1( DeviceName )||
                    ScannerHandler.isDeviceNF2( DeviceName )||
                    ScannerHandler.isDeviceNF4( DeviceName ) ||
                    ScannerHandler.isDeviceEziWeighScale(DeviceName))
            {
                gLogger.putt("DetectDeviceType: BLE\n");
                ret_type = 2;
            }

            else if( ScannerHandler.isDeviceBlueSnap( DeviceName ) ||
                    ScannerHandler.isDeviceUhf1128( DeviceName )||
                    ScannerHandler.isDeviceScanfobUHF( DeviceName )||
                    ScannerHandler.isDeviceScanfobHF( DeviceName )||
                    ScannerHandler.isDeviceScanfob(DeviceName)||
                    ScannerHandler.isDeviceScanfobQID(DeviceName) ||
                    ScannerHandler.isDeviceScanfob2Di(DeviceName) ||
                    ScannerHandler.isDeviceRestock(DeviceName) ||
                    ScannerHandler.isDeviceKDC200(DeviceName) ||
                    ScannerHandler.isDeviceVWand(DeviceName)) {
                gLogger.putt("SdmHandler.DetectDeviceType: SPP\n");
                ret_type = 1;
            } else {
                gLogger.putt("SdmHandler.DetectDeviceType: Default BLE\n");
                ret_type = 2;
            }
        } else {
            gLogger.putt("SdmHandler.DetectDeviceType:[%s - %s] Type: LLRP\n", addressDevice, DeviceName );
            return 5;
        }

        gLogger.putt("SdmHandler.DetectDeviceType:[%s - %s] Type: %d\n", addressDevice, DeviceName, ret_type );

        return ret_type;
    }

    /**
     * Uses the stored name for a known address, else a placeholder, and forces type 1.
     */
    public int ConnectSPP(String addressDevice){
        gLogger.putt("SdmHandler.ConnectSPP:[%s]\n", addressDevice);

        if( (deviceHandler!=null) && deviceHandler.isInit()) {
            SioDevice dev = devListSingl.getDevice(addressDevice);
            String name = "SPP device";
            if (dev != null) {
                name = dev.getDeviceName();
            }
           return connectDisconnect(addressDevice, name, 1, 1);
        } else {
            return  23;
        }
    }

    /**
     * A stored name overrides the caller's name; type 5 is forced.
     */
    public int ConnectLLRP(String addressDevice, String DeviceName){
        gLogger.putt("SdmHandler.ConnectLLRP:[%s] %s\n", addressDevice, DeviceName);
        if( (deviceHandler!=null) && deviceHandler.isInit()) {
            SioDevice dev = devListSingl.getDevice(addressDevice);
            String name = DeviceName;
            if (dev != null) {
                name = dev.getDeviceName();
            }
            return connectDisconnect(addressDevice, name, 1, 5);
        } else {
            return  23;
        }
    }

    @Override public int connectBLE(String addressDevice){
        gLogger.putt("SdmHandler.connectBLE:[%s]\n", addressDevice);
        // The address is normalised first; an empty result from validation returns 1 before any
        // other check.
        addressDevice = UtilsSDM.prepareValidateBluetoothMac(addressDevice);
        if (addressDevice.length() == 0) {
            return 1;
        }
        if( (deviceHandler!=null) && deviceHandler.isInit()) {
            SioDevice dev = devListSingl.getDevice(addressDevice);
            String name = "BLE device";
            if (dev != null) {
                name = dev.getDeviceName();
            }
            return connectDisconnect(addressDevice, name, 1, 2);
        } else {
            return  23;
        }
    }

    /**
     * Disconnect passes type 0. The four-argument path skips device creation when iConnect is 0,
     * so an unknown address gives 21.
     */
    @Override
    public int disconnect(String addressDevice) {
        gLogger.putt("SdmHandler.Disconnect:[%s]\n", addressDevice);

        if( deviceHandler!=null && deviceHandler.isInit()) {
            SioDevice dev = devListSingl.getDevice(addressDevice);
            String name = "";
            if ( dev != null) {
                name = dev.getDeviceName();
            }
            return connectDisconnect(addressDevice, name, 0);
        }
        else {
            return  23;
        }
    }

    /**
     * After the disconnect request, a known device is marked with user intent 4 even when the
     * request returned an error.
     */
    @Override
    public int disconnectLost(String addressDevice) {
        gLogger.putt("SdmHandler.disconnectLost:[%s]\n", addressDevice);

        if( deviceHandler!=null && deviceHandler.isInit()) {
            SioDevice dev = devListSingl.getDevice(addressDevice);
            String name = "";
            if ( dev != null) {
                name = dev.getDeviceName();
            }
            int res = connectDisconnect(addressDevice, name, 0);
            if ( dev != null) {
                dev.setUserIntentState(4);
            }
            return res;
        }
        else {
            return  23;
        }
    }

    /**
     * Cancels any previous timer, shows the status once at once, and again when the task first
     * fires after delayMsec. That run posts stopStatusUpdateTimer to the main thread, so in
     * practice periodMsec rarely comes into play. Example: delay 3000, period 1000 gives one
     * update now and one at about 3000 ms, then the timer is stopped.
     */
    public void startStatusUpdateTimer(final String strTitle, final String strContent, int delayMsec, int periodMsec) {
	    gLogger.putt("sSdmHandler:tartStatusUpdateTimer (%d)\n", delayMsec );
	    stopStatusUpdateTimer();

        taskStatusUpdate = new TimerTask() {
            @Override
            public void run() {
                gLogger.putt("startStatusUpdateTimer - timout\n");
                updateStatusNotificationFilter( strTitle, strContent );
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        stopStatusUpdateTimer();
                    }
                });

            }
        };

        timerStatusUpdate = new Timer();
        if( taskStatusUpdate !=null ) {
            timerStatusUpdate.scheduleAtFixedRate(taskStatusUpdate, delayMsec, periodMsec);
            updateStatusNotificationFilter( strTitle, strContent );
        }
    }

    /**
     * java.util.Timer cannot be rescheduled after cancel, so both references are dropped and the
     * next start builds new ones.
     */
    void stopStatusUpdateTimer() {
        if( taskStatusUpdate !=null ) {
            gLogger.putt("SdmHandler:stopStatusUpdateTimer\n");
            taskStatusUpdate.cancel();
            if (timerStatusUpdate != null)
                timerStatusUpdate.cancel();

            taskStatusUpdate =null;
            timerStatusUpdate = null;
        }
    }

    /**
     * Same guard ladder as the other send commands; 27 until setup is done, otherwise
     * DeviceHandler's code.
     */
    @Override public int sendScanCommand(String addressDevice) {
        int iRetCode = 0;

        if( (deviceHandler!=null &&  deviceHandler.isInit())) {
            if (mBT_STATE == 1 ) {
                SioDevice oDevice = devListSingl.getDevice(addressDevice);
                if (oDevice == null)
                    iRetCode = 4;
                else {
                    if (oDevice.getSetupDone()) {
                        iRetCode = deviceHandler.doSendScanCommand( addressDevice );
                    } else
                        iRetCode = 27;
                }
            } else
                iRetCode = 22;
        } else iRetCode = 23;
        gLogger.putt("SdmHandler.sendScanCommand.RetCode: %s\n", SdmError.getErrorString(iRetCode));
        return iRetCode;
    }

    /**
     * Maps a reader type to its index in mBuiltInScannersList, and that index must be below the
     * number of readers present (else 21). An unknown type gives 1. The call toggles: a running
     * inventory is stopped, otherwise a trigger scan starts. Example: settings types [5, 6] and
     * number 6 give index 1.
     */
    @Override
    public int sendScanCommandBuiltIn( int iBuiltInNumber ) {
        int iRetCode = 0;

        if( deviceHandler!=null && deviceHandler.isInit() ) {

            int nCountBuiltInDevices = mBuiltInScannersList.size();
            int iBuiltInIndex = -1;
            for( int i=0; i<nCountBuiltInDevices; i++ ) {
                if( iBuiltInNumber == mBuiltInScannersList.get(i).builtin_type) {
                    iBuiltInIndex = i;
                    break;
                }
            }

            if( iBuiltInIndex != -1 ) {
                if( iBuiltInIndex<mBuiltInReader.CountBuildInReaderPresent() ) {
                    gLogger.putt("SdmHandler.SendInventoryScanCommandBuiltIn1 [+++++ %d +++++]\n", iBuiltInIndex );
                    if(mBuiltInReader.getProcInvetory(iBuiltInIndex)){
                        gLogger.putt("SdmHandler.SendInventoryScanCommandBuiltIn stopTriggerScan\n");
                        mBuiltInReader.setProcInvetory(iBuiltInIndex, false);
                        mBuiltInReader.stopTriggerScan(iBuiltInIndex);
                    } else {
                            gLogger.putt("SdmHandler.SendInventoryScanCommandBuiltIn startTriggerScan1[%d]\n", iBuiltInIndex );
                            mBuiltInReader.startTriggerScan(iBuiltInIndex);
                    }
                } else iRetCode = 21;
            } else iRetCode = 1;
        }
        else
            iRetCode = 23;
        return iRetCode;
    }

    /**
     * Uses the argument directly as the reader index, not as a type. It stops a running inventory,
     * starts a constant scan (marking inventory on) in constant-read mode, or starts a single
     * trigger scan. Returns 1 when no reader is present.
     */
    public int SendInventoryScanCommand(int iBuiltInNumber) {
        gLogger.putt("SdmHandler.SendInventoryScanCommand\n");
        if (mBuiltInReader != null && mBuiltInReader.CountBuildInReaderPresent() > 0) {
            gLogger.putt("SdmHandler.SendInventoryScanCommand [+++++ %d +++++]\n", iBuiltInNumber);
            if(mBuiltInReader.getProcInvetory(iBuiltInNumber)){
                gLogger.putt("SdmHandler.SendInventoryScanCommand stopTriggerScan\n");
                showToast("Stopped trigger scans", null);
                mBuiltInReader.setProcInvetory(iBuiltInNumber, false);
                mBuiltInReader.stopTriggerScan(iBuiltInNumber);
            } else {
                gLogger.putt("SdmHandler.SendInventoryScanCommand\n");
                if(mBuiltInReader.getConstantRead(iBuiltInNumber)){
                    gLogger.putt("SdmHandler.SendInventoryScanCommand startConstantTriggerScan\n");
                    showToast("Start constant trigger scans", null);
                    mBuiltInReader.setProcInvetory(iBuiltInNumber, true);
                    mBuiltInReader.startConstantTriggerScan(iBuiltInNumber);
                }else{
                    gLogger.putt("SdmHandler.SendInventoryScanCommand startTriggerScan\n");
                    showToast("Start trigger scan", null);
                    mBuiltInReader.startTriggerScan(iBuiltInNumber);
                }
            }
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Stops all trigger scans through the no-argument call; the number is only logged.
     */
    @Override
    public int sendStopScanCommandBuiltIn( int iBuiltInNumber) {
        gLogger.putt("SdmHandler.sendStopScanCommand\n");
        if (mBuiltInReader != null && mBuiltInReader.CountBuildInReaderPresent() > 0) {
            gLogger.putt("SdmHandler.sendStopScanCommand [+++++ %d +++++]\n", iBuiltInNumber);
            mBuiltInReader.stopTriggerScan();
            return 0;
        } else {
            return 1;
        }
    }

    public BuiltInReaderManager getBuiltInManager() {
        return mBuiltInReader;
    }

    /**
     * Returns the same manager as getBuiltInManager.
     */
    public BuiltInReaderManager getBuildInReaderManager() {
        return mBuiltInReader;
    }

    @Override
    public SearchableList<BuiltInScannerSettings> getBuiltInScannersSettingsList() {
        return mBuiltInScannersList;
    }

    /**
     * Matches Build.MODEL against a fixed list of model substrings. It also ensures gLogger
     * exists, since init calls it several times, once before the logger may have been used
     * elsewhere.
     */
    @Override
    public boolean isCurrentDeviceHasBuiltInScanner() {
        boolean bRes = false;
        if(
                Build.MODEL.contains("Juno_T41")
                || Build.MODEL.contains("XC1003")
                || Build.MODEL.contains("CipherLab RS30")
                || Build.MODEL.contains("H450")
                || Build.MODEL.contains("PDT-90P")
                || Build.MODEL.contains("TC75")
                || Build.MODEL.contains("XG3")
                || Build.MODEL.contains("SG7100")
                || Build.MODEL.contains("SG8108")
                || Build.MODEL.contains("XG200")
                || Build.MODEL.contains("ax6753_66_sh_n")
                || Build.MODEL.contains("C5100")
                || Build.MODEL.contains("AG3")
        ) {
            bRes = true;
        }

        if(gLogger==null)
            gLogger = LoggerSinglton.getInstance();
        gLogger.putt( "--- DEVICE HAS BUILTIN SCANNER %b---\n", bRes );
        return bRes;
    }

    @Override
    public void removeScanFromDataFilterEngine(String dataScan) {
        // Ignored before init.
        if( deviceHandler!=null && deviceHandler.isInit() ) {
            dataFilterSingleton.removeData(dataScan);
        }
    }

    /**
     * Requires state 3 and write support; it writes starting at block 1 with no password.
     */
    @Override
    public int writeUserData(String addressDevice, String data) {
        int iRetCode = 0;
        if( deviceHandler!=null && deviceHandler.isInit()) {
            if(mBT_STATE==1) {
                SioDevice oDevice = devListSingl.getDevice(addressDevice);
                if((oDevice != null) && (oDevice.getDeviceState() == 3))
                {
                    if( ScannerFeatureChecks.Support.canWriteUserData( oDevice.getDeviceName() ) == false)  {
                        return 25;
                    }
                    deviceHandler.writeUserData( addressDevice, 1, null, data);
                }
                else
                    iRetCode = 4;
            }
            else
                iRetCode = 22;
        }
        else {
            iRetCode = 23;
        }
        return iRetCode;
    }

    /**
     * Defaults bReportToast to true.
     */
    @Override
    public boolean isGenuine(String addressDevice, String deviceName, int deviceType) {
        return isGenuine( addressDevice, deviceName, deviceType, true );
    }
    @Override
    public boolean isGenuine(String addressDevice, String deviceName, int deviceType, boolean bReportToast) {
        if( (deviceHandler!=null &&  deviceHandler.isInit())) {
            ScannerHandler.isDeviceU1862( deviceName );
            boolean res = false;

            String genuineBleName = deviceName;
            String KDC200_token = "";
            // Devices needing increased authentication are genuine only when not banned, that is
            // at level 2 or higher. Any other device is genuine at a level above 0. Below that,
            // ChipContext's checkGenuine decides, using the device's stored name and, where it
            // applies, its secure token.
            int iRegLevelForProWedge = getRegisterLevel();
            if( isDevicesIncreasedAuthentication( deviceName, -1 ) ) {
                res = !isAuthenticationPostingBan( deviceName, -1) ;
            } else {
                if(iRegLevelForProWedge > 0)
                    res = true;
                else {
                    SioDevice oDevice = devListSingl.getDevice(addressDevice);

                    if (ScannerHandler.isDeviceKDC200(deviceName)) {
                        String tokenForReflectt = "";
                        if (oDevice != null) {
                            tokenForReflectt = oDevice.getSecureToken();
                        }
                        KDC200_token = tokenForReflectt;
                        gLogger.putt("KDC200 token: %s\n", KDC200_token);
                    }
                    if (oDevice != null) {
                        int connectedScannerType = oDevice.getDeviceType();

                        genuineBleName = oDevice.getDeviceName();
                        int discoveredScannerType = ScannerHandler.detectScannerType(genuineBleName, true);
                        // For a device connected as type 2 whose name detects as scanner type
                        // other than 21 or 41, the BLE-advertised name replaces the stored name in
                        // the check.
                        if (connectedScannerType == 2 && discoveredScannerType != 21 && discoveredScannerType != 41) {
                            genuineBleName = oDevice.getBleName();
                        }
                        gLogger.putt("SdmHandler.isGenuine:genuinename: %s\n", genuineBleName);
                    }
                    res = sioGenuine.checkGenuine(addressDevice, genuineBleName, deviceType, KDC200_token );
                }
            }

            gLogger.putt("SdmHandler.isGenuine: name=%s [genuinename=%s], addr=%s DevType=%d RESULT=%B\n", deviceName, genuineBleName, addressDevice, deviceType, res);
            return res;
        }
        else
            return false;
    }

    /**
     * Returns 29 when UI is disabled and 30 without a context. FLAG_ACTIVITY_NEW_TASK is needed
     * because mContext need not be an Activity.
     */
    @Override
    public int showDeviceManager() {
        int iRetCode = 0;
        gLogger.putt("SdmHandler.showDeviceManager\n");
	    if( isShowUI == false )
            return 29;
        if( mContext != null ) {
            Intent intent = new Intent( mContext, DeviceManagerActivity.class );
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mContext.startActivity(intent);
            return iRetCode;
        }
        else {
            return 30;
        }
    }

    /**
     * iReason and pTitle travel to DeviceListActivity as intent extras; the codes are the same as
     * for showDeviceManager.
     */
    @Override
    public int showDiscoverListActivity(int iReason, String pTitle) {
        int iRetCode = 0;
        gLogger.putt("SdmHandler.showDeviceManager\n");
        if( isShowUI == false )
            return 29;
        if( mContext != null ) {
            Intent intent = new Intent( mContext, DeviceListActivity.class );
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra( DeviceListActivity.extraReason, iReason );
            intent.putExtra( DeviceListActivity.extraTitle, pTitle );
            mContext.startActivity(intent);
            return iRetCode;
        }
        else {
            return 30;
        }
    }

    /**
     * The address goes to DeviceSettingsActivity in the "address" extra.
     */
    @Override
    public int showScannerSettings(String addressDevice) {
        int iRetCode = 0;
        if( isShowUI == false )
            return 29;
        if( mContext != null )
        {
            Intent intent = new Intent( mContext, DeviceSettingsActivity.class );
            intent.putExtra( "address", addressDevice);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mContext.startActivity(intent);
            return iRetCode;
        }
        else {
            return 30;
        }

    }

    @Override public void setShowSdmUI(boolean show){
        isShowUI = show;
    }

    /**
     * forgetDevice
     deletes or hides device from main device list in SDM
     @param address
     @param bDelete - yes\no
     @return errorcode, return 0 if normal
     */
    @Override
    public int forgetDevice(String address, boolean bDelete){
        if(bDelete)
            devListSingl.deleteDevice(address);
        else
            devListSingl.setActiveDevice(address, false);
        CallbacksSender.getInstance().sendUpdateDeviceList(address);
        return 0;
    }

    /**
     * For a USB device already in the list, the serial number is refreshed: on API 21–28 always,
     * and on API 29+ only with USB permission, since getSerialNumber needs it there. The stored
     * name is replaced, and the client told, only when it differs from the USB name.
     */
    public void updateUsbAdress( UsbDevice device ){
        SioDevice dev;
        boolean testsn_granted = false;
        String usb_addr = SioUSBUtils.getUSBDeviceAddress(device);
        String usb_name = SioUSBUtils.getUSBDeviceName(device);

        dev = devListSingl.getDevice(usb_addr);
        if(dev!=null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    UsbManager mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                    if (mUsbManager != null) {
                        testsn_granted = mUsbManager.hasPermission(device);
                    }
                } else {
                    testsn_granted = true;
                }
                if (testsn_granted) {
                    dev.setDeviceSN(device.getSerialNumber());
                }
            }
            String old_name = dev.getBleName();
            if (old_name.equals(usb_name) == false) {
                gLogger.putt("updateUsbAdress.Update device UsbName[%s]:\nold:%s\nnew:%s \n", usb_addr, old_name, usb_name);
                dev.setBleName(usb_name);
                CallbacksSender.getInstance().sendUpdateDeviceList(usb_addr);
            }
        }
        gLogger.putt("SDM.updateUsbAdress\n");
    }

    /**
     * Returns the listed device's state, or 0 when the USB address is unknown.
     */
    int getUsbDeviceState( UsbDevice device ) {
        String mac_addr = SioUSBUtils.getUSBDeviceAddress(device);
        String name = SioUSBUtils.getUSBDeviceName(device);
        int iState = 0;

        SioDevice oDevice = devListSingl.getDevice(mac_addr);
        if (oDevice != null) {
            iState = oDevice.getDeviceState();
            gLogger.putt("SDM.getUsbDeviceState: Addr: %s Name: %s State: %s\n", mac_addr, name,  SioDevice.getStateString(iState));
        }
        return iState;
    }

    /**
     * Reconnects a listed USB device unless its state is 2 or 3.
     */
    public void tryReconnectUsbDevice( UsbDevice device ) {

        SioDevice dev;
        String usb_addr = SioUSBUtils.getUSBDeviceAddress(device);
        String usb_name = SioUSBUtils.getUSBDeviceName(device);

        dev = devListSingl.getDevice(usb_addr);
        if(dev!=null){
            gLogger.putt("SDM.tryReconnectUsbDevice:%s state:%s\n", usb_name, SioDevice.getStateString(dev.getDeviceState()));
            if (dev.getDeviceState() != 2 && dev.getDeviceState() != 3) {
                connectDisconnect(1, dev);
            }
        }
    }

	/**
	 * Returns a new list filled by the singleton, or null before init.
	 */
	@Override
	public SearchableList<SioDevice> getActiveDeviceList() {
        SearchableList<SioDevice> list = null;
        if( devListSingl != null) {
            list = new SearchableList<>();
            devListSingl.FillActiveList( list );
        }
		return list;
	}

    /**
     * Copies five common scan fields into a new object. It needs only DeviceHandler to exist, not
     * to be initialised, and returns null otherwise.
     */
    @Override
    public ScannerCommonParams getScannerCommonSettings() {
        if( deviceHandler != null ) {
            ScannerCommonParams params = new ScannerCommonParams();
            params.bVibrateOnScan = devListSingl.getCommonScanParams().bVibrateOnScan;
            params.bSowBatt = devListSingl.getCommonScanParams().bSowBatt;
            params.bAutoReconnect = devListSingl.getCommonScanParams().bAutoReconnect;
            params.strSoundOnScan = devListSingl.getCommonScanParams().strSoundOnScan;
            params.bSound_on_scan = devListSingl.getCommonScanParams().bSound_on_scan;
            gLogger.putt("SdmHandler.getScannerCommonSettings. VibrateOnScan=%B SowBatt=%B AutoReconnect=%B bSound_on_scan=%B strSoundOnScan=%s\n",
                    params.bVibrateOnScan, params.bSowBatt, params.bAutoReconnect, params.bSound_on_scan, params.strSoundOnScan);
            return params;
        }
        return null;
    }

    /**
     * When sound on scan is enabled with no file given, a default alarm sound is used. It is
     * resolved from the alarms folder, or first copied there from a raw resource, with a different
     * resource for one model, and its URI is stored in params. The params then go to the device
     * list and preferences. Returns 23 before init.
     */
    @Override
    public int setScannerCommonSettings(ScannerCommonParams params) {
        gLogger.putt("SdmHandler.setScannerCommonSettings. VibrateOnScan=%B SowBatt=%B AutoReconnect=%B strSoundOnScan=%s bSound_on_scan=%B\n",
                params.bVibrateOnScan, params.bSowBatt, params.bAutoReconnect, params.strSoundOnScan, params.bSound_on_scan);
        if( deviceHandler!=null && deviceHandler.isInit() ) {
            if( params.bSound_on_scan ) {
                Uri uri = null;
                String strSoundOnScan = params.strSoundOnScan;
                if( strSoundOnScan == null || strSoundOnScan.length() == 0 ) {
                    if( mContext != null ) {
                        if( Build.MODEL.contains("PDT-90P") ) {
                            uri = UtilsSDM.pathAlarmsFileToUri( mContext, "A9UHF" );
                            if( uri == null ) {
                                UtilsSDM.saveas( mContext, R.raw.a9uhf, "A9UHF" );
                                uri = UtilsSDM.pathAlarmsFileToUri( mContext, "A9UHF" );
                            }
                        } else {
                            uri = UtilsSDM.pathAlarmsFileToUri( mContext, "newscan" );
                            if( uri == null ) {
                                UtilsSDM.saveas( mContext, R.raw.newscan, "NewScan" );
                                uri = UtilsSDM.pathAlarmsFileToUri( mContext, "newscan" );
                            }
                        }
                    }
                    if( uri != null ) {
                        params.strSoundOnScan = uri.toString();
                    }
                }
            }
            devListSingl.setCommonScanParams( params );
            savePreferences();
            return 0;
        }
        return 23;
    }

    /**
     * Returns a new ScannerParams built from the device's stored params. Any exception from that
     * constructor gives null, as does an unknown address or a call before init.
     */
    @Override
    public ScannerParams getScannerSettings(String addressDevice) {
        gLogger.putt("SdmHandler.getScannerSettings[%s]\n", addressDevice);
        if( deviceHandler!=null && deviceHandler.isInit() ) {
            SioDevice oDevice = devListSingl.getDevice(addressDevice);
            if( oDevice != null ) {
                try {
                    return new ScannerParams( oDevice.getScannerParams() );
                } catch (Exception ignored) {
                }
            }
            return null;
        }
        return null;
    }

    @Override
    public int setScannerSettings(String addressDevice, ScannerParams params) {
        if( deviceHandler!=null && deviceHandler.isInit() ) {
            SioDevice oDevice = devListSingl.getDevice(addressDevice);
            if( oDevice != null ) {
                ScannerParams current = oDevice.getScannerParams();
                // The whole field set is compared one by one; when nothing differs, 0 is returned
                // without touching the device database or the scanner.
                if( params.tag_type.equals(current.tag_type)
                        && params.epc_posting_format.equals(current.epc_posting_format)
                        && params.pc_posting_format.equals(current.pc_posting_format)
                        && params.crc_posting_format.equals(current.crc_posting_format)
                        && params.tid_posting_format.equals(current.tid_posting_format)
                        && params.utidu_posting_format.equals(current.utidu_posting_format)
                        && params.userdata_posting_format.equals(current.userdata_posting_format)
                        && params.userdata_size.equals(current.userdata_size)
                        && params.rfid_delimiter.equals(current.rfid_delimiter)
                        && params.rfid_rssi_post == current.rfid_rssi_post
                        && params.rfid_constant_read == current.rfid_constant_read
                        && params.rfid_scanning_time == current.rfid_scanning_time
                        && params.rfid_interval_time == current.rfid_interval_time
                        && params.delay_ble_block == current.delay_ble_block
                        && params.rfid_reader_power == current.rfid_reader_power
                        && params.bBeep == current.bBeep
                        && params.show_batt == current.show_batt
                        && params.rfid_scanfob_nfc_mode.equals(current.rfid_scanfob_nfc_mode)
                        && params.iStartByte == current.iStartByte
                        && params.iActionByte == current.iActionByte
                        && params.batch_mode == current.batch_mode
                        && params.autoclear_batch == current.autoclear_batch
                        && params.setup_time == current.setup_time
                        && params.bAutoReconnect == current.bAutoReconnect
                        && params.stream_monitor_time == current.stream_monitor_time
                        && params.packet_by_timer == current.packet_by_timer
                        && params.RS4BLEMode == current.RS4BLEMode
                        && params.auto_off_time == current.auto_off_time
                        && params.fixed_number_digits == current.fixed_number_digits
                        && params.antennas == current.antennas
                        && params.antenna_post_type == current.antenna_post_type
                        && params.RS4PACSCredentialFormat.equals(current.RS4PACSCredentialFormat)
                        && params.write_id_format.equals(current.write_id_format)
                        && params.byteOrderPost.equals(current.byteOrderPost)
                        && params.bRawMode == current.bRawMode
                        && params.watch_dog_timer == current.watch_dog_timer
                        && params.bleServiseType == current.bleServiseType
                        && params.id_bit_count == current.id_bit_count
                        && params.nf4_fac_post == current.nf4_fac_post
                        && params.bGroup == current.bGroup
                        && params.scanner_working_mode == current.scanner_working_mode ) {
                    gLogger.putt("SdmHandler.savePreferencesToDeviceDB. SETTINGS NOT CHANGED\n");
                    return 0;
                }
                gLogger.putt("SdmHandler.savePreferencesToDeviceDB.  SETTINGS WAS CHANGED\n");
                // The new params are stored on the device object and in the database. They are
                // pushed to the scanner only when the device is in state 3; otherwise the stored
                // values wait for the next configuration.
                oDevice.setScannerParams( params );
                gLogger.putt("Before update scanner params4\n");
                devListSingl.UpdateScannerParameters( addressDevice, params );
                if( oDevice.getDeviceState() == 3 ) {
                    deviceHandler.setScannerSettings( addressDevice );
                }
                return 0;
            }
            return 21;
        }
        return 23;
    }

    /**
     * Returns 31 for a null context or a zero format or bit count, and 1 when startBit is outside
     * 0..30 or bitCount outside 1..30. Every loaded format with a matching bit format gets the new
     * start and count, and the profile is saved after each match. Returns 1 if nothing matched.
     * Example: start 1, count 24 is accepted; count 31 gives 1.
     */
    @Override
    public int setNF4PacProfile(Context context, int pacBitFormat, int startBit, int bitCount) {
        gLogger.putt("SdmHandler.setNF4PacProfile.pacBitFormat: %d, startBit %d, bitCount %d\n", pacBitFormat, startBit, bitCount);
        if( deviceHandler!=null && deviceHandler.isInit() ) {
            int iRetCode;
            if( context != null && pacBitFormat != 0 && bitCount != 0 ) {
                if( startBit >= 0 && startBit <= 30 && bitCount >= 1 && bitCount <= 30 ) {
                    PACSProfileEngine engine = PACSProfileEngine.getInstance( context );
                    engine.loadProfile();
                    ArrayList<BaseFormat> formats = engine.m_profile.getFormats();
                    if( formats != null && formats.size() > 0 ) {
                        iRetCode = 1;
                        for( BaseFormat format : formats ) {
                            if( format.getBitFormat() == pacBitFormat ) {
                                format.setBitCount( bitCount );
                                format.setStart_bit( startBit );
                                engine.saveProfile();
                                iRetCode = 0;
                            }
                        }
                    } else {
                        iRetCode = 1;
                    }
                } else {
                    iRetCode = 1;
                }
            } else {
                iRetCode = 31;
            }
            gLogger.putt("SdmHandler.setNF4PacProfile.RetCode: %s\n", SdmError.getErrorString(iRetCode));
            return iRetCode;
        }
        return 23;
    }

    /**
     * Each format's value is reset to 0, then set to 1 when its type exactly equals an entry in
     * tagTypes, so unknown entries are ignored. The profile is saved once. A null or empty list
     * gives 31.
     */
    @Override
    public int setNF4TagTypes(Context context, List<String> tagTypes) {
        if( deviceHandler!=null && deviceHandler.isInit() ) {
            int iRetCode;
            if( context != null && tagTypes != null && tagTypes.size() != 0 ) {
                CryptoUtil profileEngine = CryptoUtil.getInstance( context );
                profileEngine.loadProfile();
                ArrayList<Nf4CredTypeBaseFormat> formats = profileEngine.profile.getFormats();
                if( formats != null && formats.size() > 0 ) {
                    for( Nf4CredTypeBaseFormat format : formats ) {
                        format.setValue( 0 );
                        for( String type : tagTypes ) {
                            if( format.getType().equals( type ) ) {
                                format.setValue( 1 );
                            }
                        }
                    }
                    profileEngine.saveProfile();
                    iRetCode = 0;
                } else {
                    iRetCode = 1;
                }
            } else {
                iRetCode = 31;
            }
            gLogger.putt("SdmHandler.setNF4TagTypes.RetCode: %s\n", SdmError.getErrorString(iRetCode));
            return iRetCode;
        }
        return 23;
    }

    //------------------------ Return interface to Bluetooth service ------------------------++
    public DeviceHandler getDeviceHandler() {
        return deviceHandler;
    }

    //&&&& **** Reconnections **** &&&&

    @Override
    public int reconnectLastConnected(boolean bShowListDialog, Context context) {
        gLogger.putt("SdmHandler:reconnectLastConnected. bShowDialog=%B\n", bShowListDialog);
        if( deviceHandler!=null && deviceHandler.isInit() ) {
            if( mBT_STATE == 1 ) {
                return startReconnectLastConnected( bShowListDialog, context );
            }
            return 22;
        }
        return 23;
    }

    /**
     * Returns 26 when there are no candidates. With one candidate, or no context for a dialog,
     * only the first is connected. With several and no dialog, each is posted 2300 ms after the
     * previous one. Example: three devices fire at 0, 2300 and 4600 ms.
     */
    int startReconnectLastConnected(boolean bShowListDialog, Context context) {
        if( deviceHandler == null || deviceHandler.isInit() == false ) {
            return 23;
        }
        reconnectList = getListLastConnected();
        if (reconnectList.size() == 0) {
            return 26;
        } else if( reconnectList.size() == 1 || context == null ) { //reconnect first or no context for dialog
            connect( reconnectList.get(0).getDeviceAddr(), reconnectList.get(0).getDeviceName() );
        } else {
            if( bShowListDialog == false ) {
                int len = reconnectList.size();
                OneShotTask oOneShotTask;

                for (int i = 0, dt = 0; i < len; i++, dt++) {
                    oOneShotTask = new OneShotTask(reconnectList.get(i).getDeviceAddr(), reconnectList.get(i).getDeviceName()); // as anonymous function, but with parameters
                    ReconnectTaskList.add(oOneShotTask);
                    handler_reconnect.postDelayed(oOneShotTask, dt * 2300);
                }
            } else {
                showReconnectLastConnectedDialog( context);
            }
        }
        return 0;
    }

    /**
     * A Runnable that carries its own address and name, so each delayed reconnect targets a fixed
     * device and deinit can remove it by reference.
     */
    public class OneShotTask implements Runnable {
        String address;
        String name;
        OneShotTask(String address, String name) {
            this.address = address;
            this.name = name;
        }
        @Override
        public void run() {
            connect( address, name );
        }
    }

    /**
     * Uses reconnectList as left by startReconnectLastConnected, so it must follow that call. If
     * no candidate has a session time above 0, all are pre-checked; otherwise only those with a
     * positive session time are.
     */
    public void showReconnectLastConnectedDialog( Context context ) {

        if (deviceHandler != null) {
            final int len_reconn = reconnectList.size();

            deviceItems = new String[len_reconn];
            CheckedItems = new boolean[deviceItems.length];

            int session_count = 0;
            SioDevice device ;

            for (int i = 0; i < deviceItems.length; i++) {
                if (reconnectList.get(i).getConnectSessionTime() > 0 )
                    session_count++;
            }

            if( session_count == 0 ) {
                for (int i = 0; i < deviceItems.length; i++) {
                    deviceItems[i] = String.format("%s\n%s", reconnectList.get(i).getDeviceName(), reconnectList.get(i).getDeviceAddr());
                    CheckedItems[i] = true; // check all
                }
            } else {
                for (int i = 0; i < deviceItems.length; i++) {
                    device = reconnectList.get(i);
                    deviceItems[i] = String.format("%s\n%s", device.getDeviceName(), device.getDeviceAddr());
                    if ((session_count > 0 && device.getConnectSessionTime() > 0) || session_count == 0 ) //check connected in session or if current connected count is 0.
                        CheckedItems[i] = true;
                    else
                        CheckedItems[i] = false;
                }
            }

            DialogInterface.OnMultiChoiceClickListener listenr =
                    new DialogInterface.OnMultiChoiceClickListener(){
                        @Override
                        public void onClick(DialogInterface dialogInt, int which, boolean val) {
                            // The listener writes straight into CheckedItems, which the Reconnect
                            // button then reads.
                            CheckedItems[which] = val;
                        }
                    };

            // The context must be able to host a dialog, for example an Activity with an AppCompat
            // theme.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Reconnect last connected devices");
            builder.setPositiveButton("Reconnect", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OneShotTask oOneShotTask;
                    // dt counts only checked entries, so selected devices are spaced 2300 ms apart
                    // without gaps. Example: entries 0 and 2 checked fire at 0 and 2300 ms.
                    for (int i = 0, dt = 0; i < len_reconn; i++) {
                        if( CheckedItems[i]) {
                            oOneShotTask = new OneShotTask(reconnectList.get(i).getDeviceAddr(), reconnectList.get(i).getDeviceName()); // as anonymous function, but with parameters
                            ReconnectTaskList.add(oOneShotTask);
                            handler_reconnect.postDelayed(oOneShotTask, dt++ * 2300);
                        }
                    }
                }
            });
            builder.setNegativeButton( android.R.string.no, null );
            builder.setMultiChoiceItems( deviceItems, CheckedItems, listenr);
            builder.create().show();
        }
    }

    public BlueSnapSetup getBSSutupClass() {
        return mBSSetup;
    }

    /**
     * Sends a local broadcast with the key code and action as extras.
     */
    void SendAccessibilityServiceEvent( int keyCode, int keyAction ) {

        Intent intent = new Intent( "accessibility_service_event" );
        intent.putExtra("key_code", keyCode );
        intent.putExtra("key_action", keyAction );
        LocalBroadcastManager.getInstance( mContext ).sendBroadcast( intent );
    }

    /**
     * Writes one string preference with a synchronous commit.
     */
    void saveParamToPref( String p_name, String p_value ) {

        SharedPreferences sharedPrefs;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences( mContext.getApplicationContext() );
        SharedPreferences.Editor ed = sharedPrefs.edit();

        ed.putString(p_name, p_value  );
        gLogger.putt("SdmHandler.saveParamToPref[%s] = %s\n", p_name, p_value);
        ed.commit();
    }

    /**
     * Copies stored preferences into the shared common params, with defaults where a key is
     * missing. bAutoReconnect is always set to false here, whatever was stored.
     */
    public void loadPreferences() {
        SharedPreferences sharedPrefs;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());

        SdmCommonParams    cp = devListSingl.getCommonParams();
        cp.bSound_on_scan = sharedPrefs.getBoolean("pref_sound_on_scan", false);
        cp.bAutoReconnect = false;
        cp.bSound_on_scan_present = sharedPrefs.getBoolean( CommonSettingsFragment.soundOnScanPresentKey, false );
        cp.strSoundOnScanPresent = sharedPrefs.getString( CommonSettingsFragment.soundFileOnScanPresentKey, "" );

        cp.bSowBatt = sharedPrefs.getBoolean( "pref_enable_batt", true );
        cp.bVibrateOnScan = sharedPrefs.getBoolean( "pref_vibrate_on_scan", true );

        cp.bOutOfRangeAlarm = sharedPrefs.getBoolean( "pref_alarm_out_of_range", false );
        cp.strSoundOnScan = sharedPrefs.getString("pref_sound_file_on_scan_sdm", "" );

        cp.bSoundOnOutOfRange = sharedPrefs.getBoolean( "pref_alarm_out_of_range_sound_enable", false );
        cp.strSoundOnOutOfRange = sharedPrefs.getString( "pref_alarm_out_of_range_sound", "" );
        cp.bOutOfRangeAlarmVibrate = sharedPrefs.getBoolean( "pref_alarm_out_of_range_vibrate", false );

        cp.bLaunchAppWithScanData = sharedPrefs.getBoolean( "pref_launch_app_for_scan_data", true );

        cp.bScanConnectLastDevice = sharedPrefs.getBoolean("pref_scan_and_connect_last_device", false );
        gLogger.putt("SdmHandler.loadPreferences: bSound_on_scan=%B\n", devListSingl.getCommonParams().bSound_on_scan);
    }

    /**
     * Writes the common params back, including bAutoReconnect. Paired with loadPreferences in
     * init, that write stores false unless the value was changed in between.
     */
    public void savePreferences() {

        gLogger.putt("SdmHandler.savePreferences\n");
        SharedPreferences sharedPrefs;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences( mContext.getApplicationContext() );
        SharedPreferences.Editor ed = sharedPrefs.edit();

        SdmCommonParams cp = devListSingl.getCommonParams();
        ed.putBoolean("pref_autoreconnect", cp.bAutoReconnect);
        ed.putBoolean("pref_enable_batt", cp.bSowBatt);
        ed.putBoolean("pref_vibrate_on_scan", cp.bVibrateOnScan);
        ed.putBoolean("pref_alarm_out_of_range", cp.bOutOfRangeAlarm);

        ed.putBoolean( CommonSettingsFragment.soundOnScanKey, cp.bSound_on_scan );
        ed.putString(CommonSettingsFragment.soundFileOnScanKey, cp.strSoundOnScan);

        ed.putBoolean( CommonSettingsFragment.soundOnScanPresentKey, cp.bSound_on_scan_present );
        ed.putString(CommonSettingsFragment.soundFileOnScanPresentKey, cp.strSoundOnScanPresent);

        ed.putString("pref_alarm_out_of_range_sound", cp.strSoundOnOutOfRange);
        ed.putBoolean("pref_alarm_out_of_range_sound_enable", cp.bSoundOnOutOfRange);
        ed.putBoolean("pref_alarm_out_of_range_vibrate", cp.bOutOfRangeAlarmVibrate);
        ed.putBoolean("pref_launch_app_for_scan_data", cp.bLaunchAppWithScanData);

        ed.putBoolean("pref_scan_and_connect_last_device", cp.bScanConnectLastDevice );

        ed.commit();
    }

    @Override
    public void  sePartnerID( String partner ) {
        mPartner.setPartnerID( partner );
    }

    @Override
    public void sePartnerKey( String key ) {
        mPartner.setPartnerKey( key );
    }

    /**
     * Uses the context stored by init.
     */
    public int connectDisconnect(int iConnect, SioDevice oDevice) {
        return connectDisconnect(iConnect, oDevice, mContext);
    }

    public int connectDisconnect(int iConnect, SioDevice oDevice, Context context) {
        int iRetCode = 0;

        if ((deviceHandler != null) && deviceHandler.isInit()) {

            if( oDevice != null) {
                if (mBT_STATE != 1) {
	                iRetCode = 22;
                } else {
                    String addressDevice = oDevice.getDeviceAddr();
                    int device_type = oDevice.getDeviceType();

                    if ((addressDevice != null) &&
                            (addressDevice.contains(":") || (addressDevice.contains(".") &&
                                    ((device_type == 5 ) ||
                                     (device_type == 3 )))
                            )
                    ) {
                        if (iConnect == 1) {
                            if (devListSingl.getDevice(addressDevice) == null) {
                                devListSingl.addDevice(oDevice);
                            }
                        }
                        deviceHandler.connectDisconnect(oDevice, iConnect, context);
                    } else {
                        iRetCode = 1;
                    }
                }
            } else {
                iRetCode = 1;
            }

        } else {
            iRetCode = 23;
        }
        gLogger.putt("SdmHandler.connectDisconnect[iConnect=%d]. Result:[%d] %s \n",  iConnect, iRetCode, SdmError.getErrorString(iRetCode));
        return iRetCode;
    }

    public int connectDisconnect(String addressDevice, String DeviceName, int iConnect, int device_type) {
        if ((deviceHandler != null) && deviceHandler.isInit()) {
            if (mBT_STATE != 1) {
                return 22;
            } else {
                // Connect to an unknown address creates and stores a device first. Connect to a
                // known address updates its type when an explicit non-zero type differs from the
                // stored BLE type.
                if (iConnect == 1) {
                    SioDevice dev = devListSingl.getDevice( addressDevice );
                    if( dev == null ) {
                        int new_device_type = device_type;
                        // A device_type outside 1..5 (including 0 from the three-argument
                        // overload) is replaced by detectDeviceType. The LLRP params below
                        // depend on the detected type.
                        if( new_device_type <= 0 || new_device_type>5) {
                            new_device_type = detectDeviceType( addressDevice, DeviceName );
                        }

                        // Only a type-2 device asks for its BLE name to be read.
                        boolean need_read_bleName = (new_device_type == 2);

                        gLogger.putt("SdmHandler. Added new device '%s' with MAC: %s [device_type:%d] need_read_bleName:%B\n", DeviceName, addressDevice, new_device_type, need_read_bleName);
                        SioDevice oDevice = new SioDevice(DeviceName, addressDevice, "", new_device_type, -1, need_read_bleName, -1);
                        if(new_device_type == 5) {
                            // New LLRP devices get their reader params filled from the LLRP
                            // singleton before they are stored.
                            sioLLRP.updateLlrpParams(oDevice.getLlrpReaderParams());
                        }
                        oDevice.setActive(true);
                        devListSingl.addDevice(oDevice);
                        devListSingl.updateDeviceMainValue( oDevice ); // to add device ASAP to db before connection setted
                     }
                    else {
                        if(device_type != 0 && dev.getBLEtype() != device_type){
                            gLogger.putt("SdmHandler.updated device type in db:addr:%s  name:%s  type: %d->%d\n", addressDevice,  DeviceName, dev.getDeviceType(), device_type );
                            dev.setDeviceType( device_type );
                            devListSingl.updateDeviceMainValue( dev );
                        }
                    }
                }
                // The device is looked up again so that both new and existing entries take one
                // dispatch path. A disconnect of an unknown address gives 21.
                SioDevice d = devListSingl.getDevice( addressDevice );
                if( d != null) {
                    deviceHandler.connectDisconnect( d, iConnect, mContext);
                    return 0;
                }
                return 21;
            }

        }
        else {
            return 23;
        }
    }

    /**
     * Variant for discovered devices that already carry a BLE name, RSSI and name-read flag. It
     * creates the device only on connect to an unknown address, and returns 0 once dispatched.
     */
    public int connectDisconnect(String addressDevice, String DeviceName, int iConnect, int device_type, String bleName, int rssi, boolean bOption, boolean need_read_bleName) {
        if ((deviceHandler != null) && deviceHandler.isInit()) {
            if (mBT_STATE == 1) {
                if (iConnect == 1 && devListSingl.getDevice( addressDevice ) == null) {
                    SioDevice oDevice = new SioDevice(DeviceName, addressDevice, "", device_type, rssi, need_read_bleName, -1);
                    oDevice.setBleName( bleName );
                    if(device_type == 5) {
                        sioLLRP.updateLlrpParams(oDevice.getLlrpReaderParams());
                    }
                    devListSingl.addDevice(oDevice);
                }
                SioDevice d = devListSingl.getDevice( addressDevice );
                deviceHandler.connectDisconnect( d, iConnect, mContext);
                return 0;
            }
            return 22;
        }
        return 23;
    }

    /**
     * Type 0 makes a new device's type come from detectDeviceType.
     */
    public int connectDisconnect(String addressDevice, String DeviceName, int iConnect) {
        return connectDisconnect(addressDevice, DeviceName, iConnect, 0);
    }

    /**
     * Asks the filter singleton to rebuild its filters.
     */
    public void reopenDataFilter(){
        dataFilterSingleton.UpdateFilters();
    }

    /**
     * Uses toggleSoftInput, so the result depends on whether the keyboard is showing at the time.
     */
    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)mContext.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    public void showSoftKeybord() {
        InputMethodManager imm = (InputMethodManager)mContext.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

    /**
     * Makes sure the disconnect alarm sound is in the alarms folder, then has the media scanner
     * index it. When the scan completes, a stored out-of-range sound pointing at that file is
     * replaced by the scanned content URI, and the out-of-range and low-battery notification
     * channels are created with that URI.
     */
    void createSdmNotificationChannel_updateSoundOnOutOfRange() {

        gLogger.putt("SDM.updateSoundOnOutOfRange\n");
        if( UtilsSDM.pathAlarmsFileToUri( mContext, "BTDisconnect" ) == null )
            UtilsSDM.saveas( mContext, R.raw.disconnect, "BTDisconnect" );

        String strAlarmsDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/media/alarms/";
        File file = new File( strAlarmsDir, "BTDisconnect.mp3" );

        MediaScannerConnection.scanFile(mContext,
                new String[]{file.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage1", "Scanned " + path + ":");
                        Log.i("ExternalStorage1", "-> uri=" + uri);

                        SharedPreferences sharedPrefs;
                        sharedPrefs = PreferenceManager.getDefaultSharedPreferences( mContext.getApplicationContext() );
                        String s = sharedPrefs.getString( CommonSettingsFragment.alarmOutOfRangeSoundKey , "" );
                        // Only a preference that still names the bundled file is rewritten; a
                        // sound the user picked elsewhere is kept.
                        if( s.contains( "BTDisconnect.mp3" ) ) {
                            saveParamToPref( CommonSettingsFragment.alarmOutOfRangeSoundKey, uri.toString() );
                            devListSingl.getCommonParams().strSoundOnOutOfRange = uri.toString();
                        }
                        NotificationChannel oNotificationChannel = UtilsSDM.createSdmNotificationChannel(
                                mContext, "SDM_Channel_out_of_range", uri , devListSingl.getCommonParams().bOutOfRangeAlarmVibrate);
                        UtilsSDM.createSdmNotificationChannel(mContext, "SDM_Channel_low_battery", uri, false);

                        gLogger.putt("SDM.createSdmNotificationChannel: %B\n", (oNotificationChannel != null) );

                    }
                });
    }

    /**
     * Sets the wait-for-connection flag in the common params and starts waiting in DeviceHandler.
     * Returns 23 before init.
     */
    @Override public int startWaitConnection() {
        int iRetCode = 0;
        if ((deviceHandler != null) && deviceHandler.isInit()) {
            gLogger.putt("SdmHandler.startWaitConnection\n");
            devListSingl.getCommonParams().bWaitForConnection = true;
            deviceHandler.waitForConnection( true );
        } else
            iRetCode = 23;
        return iRetCode;
    }

    /**
     * Passes the five build values to ChipContext; needs init. A first argument of 2 only adds two
     * fixed log lines.
     */
    @Override
    public void setMD5(int ABuildConfig_ALWAYS_GENUINE, int BuildConfig_COMPILATION_TYPE, int iSubType, int iKindOfLibInApp, int iSoftKernel) {

        sioGenuine.configure(ABuildConfig_ALWAYS_GENUINE, BuildConfig_COMPILATION_TYPE, iSubType, iKindOfLibInApp, iSoftKernel);
        if( ABuildConfig_ALWAYS_GENUINE == 2 ) {
            gLogger.putt("ABuildConfig.ALWAYS_GENUINE = %B\n", false);
            gLogger.putt("BuildConfig.COMPILATION_TYPE = %d\n", 0);
        }
    }

    /**
     * true starts the search for last devices with the given timeout; false stops it.
     */
    public void connectLastDeviceTimer( boolean bStart, int timeout ) {
        if (bStart) {
            startConnectLastDeviceTimer(timeout);
        } else {
            stopConnectLastDeviceTimer();
        }
    }

    /**
     * Both helpers need mAutoReconnectLastDevices, which init creates.
     */
    void startConnectLastDeviceTimer( int timeout ) {
        mAutoReconnectLastDevices.startSearchingLastDevices( timeout );
    }

    void stopConnectLastDeviceTimer() {
        mAutoReconnectLastDevices.stopSearchingLastDevices();
    }

    /**
     * With UI disabled, the text goes to onShowDialog for 5000 ms. Otherwise a high-priority,
     * auto-cancelling notification is built on the given channel, with vibration {1000, 1000} for
     * repeat or {0}, and notify is posted to the main thread. A cancel is posted separately for
     * 5000 ms later.
     */
    public void showAutoDismissNotification(String _title,
                                            String _text,
                                            final boolean bVibrateOnOutOfRange,
                                            String strSoundFile,
                                            final boolean bRepeatVibrateOnOutOfRange, final String NOTIFICATION_CHANNEL_ID_SDM_OUTOFRANGE)
    {
        gLogger.putt("SdmHandler:showAutoDismissNotification %s\n", _text);
        if( isShowUI == false ) {
            callbacks.onShowDialog( _text, 5000);
        }
        else {
            if(mNotificationManager!=null)
            {
                long timeNow = System.currentTimeMillis();
                Context context = mContext.getApplicationContext();

                Uri soundUri = null;
                try {
                    soundUri = Uri.parse(strSoundFile);
                } catch( ParseException e) {
                    gLogger.putt("SdmHandler:showAutoDismissNotification ParseException %s\n", e);
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_SDM_OUTOFRANGE);
                builder.setSmallIcon(R.drawable.ic_device_manager)
                        .setTicker( _text )
                        .setWhen( timeNow )
                        .setAutoCancel( true )
                        .setContentTitle( _title )
                        .setContentText( _text )
                        .setPriority(4);

                if( bRepeatVibrateOnOutOfRange ) {
                    long[] pattern = {1000,1000};
                    builder.setVibrate( pattern );
                } else {
                    long[] pattern = {0};
                    builder.setVibrate( pattern );
                }

                notification = builder.build();

                // The legacy per-notification sound field is set. On API 26 and above the
                // channel's sound applies, which is why only the channel's sound is logged below.
                if  ( soundUri != null ) {
                    notification.sound =  soundUri;
                }

                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                    String strUri = mNotificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID_SDM_OUTOFRANGE).getSound().toString();
                    gLogger.putt( "showAutoDismissNotification.soundUri = %s \n[uri: %s]\n", soundUri, strUri );

                }

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post( new Runnable() {
                    @Override public void run() {
                        if( mNotificationManager!=null ) {
                            mNotificationManager.notify(NOTIFY_ID_, notification);
                        }
                    } });
            }

            Handler handler = new Handler( Looper.getMainLooper() );
            handler.post( new Runnable() {
                @Override
                public void run() {
                    // This Handler is created inside a main-thread runnable, so it binds to the
                    // main looper, and the cancel runs 5000 ms after the post.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override public void run() {
                            if(mNotificationManager!=null)
                                mNotificationManager.cancel( NOTIFY_ID_ );
                        }
                    }, 5000);
                }
            });
        }

    }

    /**
     * Shows the text through the client's onShowDialog callback for 5000 ms; nothing happens
     * before init.
     */
    private void updateStatusNotificationFilter(String _title, String _text ) {
        if (deviceHandler != null && deviceHandler.isInit()) {
            gLogger.putt("SdmHandler:updateStatusNotificationFilter\n");
            gLogger.putt("SdmHandler:updateStatusNotificationFilter \n");

            callbacks.onShowDialog( _text, 5000);
        }
    }

    //-------------- Welvavex EM part ----------------------++
    public void writeWelvavex( String strCommand, byte[] mData ) {
        if( mWelvavexEM != null )
            mWelvavexEM.writeWelvavex( strCommand, mData );
    }
    //-------------- Welvavex EM part ----------------------++

    @Override
    public BluetoothAdapter getBluetoothAdapter(Context ctx) {
        return UtilsSDM.getBluetoothAdapter(ctx);
    }

    @Override
    public int getBluetoothState(Context ctx) {
        return UtilsSDM.getBluetoothState(ctx);
    }

    @Override
    public BuiltInScannerSettings getBuiltInSettings( int builtin_type ) {

        BuiltInScannerSettings selected = null;
        if( deviceHandler!=null && deviceHandler.isInit() ) {
            int nCountBuiltInDevices = mBuiltInScannersList.size();
            if( nCountBuiltInDevices > 0 ) {
                for( int i=0; i<nCountBuiltInDevices; i++ ) {
                    if( mBuiltInScannersList.get(i).builtin_type == builtin_type) {
                        selected = mBuiltInScannersList.get(i);
                        break;
                    }
                }
            }
            gLogger.putt("SdmHandler.getBuiltInSettings[type:%d]: %B\n", builtin_type, (selected!=null) );
        }
        return selected;
    }

    /**
     * For each reader present, a settings entry is added before updateBuiltInSettings(i) runs,
     * because that method fetches entry i. Constant-read mode is then forced off in preferences,
     * in the settings and on the reader. The client gets one callback per reader type, then
     * onInitBuiltInFinished.
     */
    private void FillBuiltInList() {

        if (mBuiltInReader != null) {
            gLogger.putt("SdmHandler.FillBuiltInList\n");
            int nCountBuiltInDevices = mBuiltInReader.CountBuildInReaderPresent();
            for( int i=0; i<nCountBuiltInDevices; i++ ) {
                BuiltInScannerSettings  bis = new BuiltInScannerSettings( mContext);

                mBuiltInScannersList.add(bis);
                updateBuiltInSettings(i);
                if( bis.constant_read_mode == true ) {
                    SharedPreferences sharedPrefs;
                    sharedPrefs = PreferenceManager.getDefaultSharedPreferences( mContext.getApplicationContext() );
                    SharedPreferences.Editor ed = sharedPrefs.edit();
                    String strConstantReadMode = "pref_buildin_constant_read_mode" + String.valueOf( i );

                    ed.putBoolean( strConstantReadMode , false );
                    ed.commit();
                }
                bis.constant_read_mode = false;
                mBuiltInReader.setConstantRead(i, false);
                callbacks.onBuilInSettings( mBuiltInReader.getBuiltInReaderType(i) );
            }
            CallbacksSender.getInstance().onInitBuiltInFinished();
        }
    }

    /**
     * doInBackground does nothing, so the reader manager is created in onPostExecute on the main
     * thread after init has returned.
     */
    @SuppressLint("StaticFieldLeak")
    private void InitBuildInReader() {
        new AsyncTask<Void, Void, Void>()  {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                gLogger.putt("SdmHandler.Init BuiltInReaderManager Satrt\n");
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                gLogger.putt("SdmHandler.Init BuiltInReaderManager Finished\n");
                // Until this runs, mBuiltInReader is null; callers such as licenseResultProcessing
                // and SendInventoryScanCommand check for that.
                mBuiltInReader = new BuiltInReaderManager( mContext );

                if( mBuiltInReader != null && mBuiltInReader.CountBuildInReaderPresent() > 0 ) {
                    gLogger.putt("SdmHandler.Init BuiltInReaderManager Finished have builtIn\n");
                    FillBuiltInList();
                }
                // The no-BLE init-finished signal for devices with a built-in scanner, matching
                // the one in init for devices without.
                if( ! UtilsSDM.isBLEsupported( mContext ) && !deviceHandler.isInit()) {
                    deviceHandler.setInitFinished(); // on devices without BLE support
                    Handler handler_init = new Handler();
                    handler_init.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gLogger.putt("DeviceHandler.postDelayed.run() onInitIsFinished. On device without BLE\n");
                            if (callbacks != null) {
                                callbacks.onInitIsFinished();
                            }
                        }
                    }, 350);
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        }.execute();
    }

    /**
     * Sends a carriage-return terminated text command through sendCommand. The result is
     * sendCommand's status, not the device's reply.
     */
    @Override
    public int sioConnGetBtPin(String deviceAddr) {
        int iRetCode = sendCommand( deviceAddr, "get sy pin\r".getBytes());
        gLogger.putt("sioConnGetBtPin[%s] res:%d", deviceAddr, iRetCode );
        return iRetCode;
    }

    @Override
    public int sioConnSetBtPin( String deviceAddr, String btPin) {
        // The PIN is embedded in the command but masked in the log.
        int iRetCode = sendCommand( deviceAddr, String.format("set sy pin %s\r", btPin).getBytes() );
        gLogger.putt("sioConnSetBtPin[%s]: %s  res:%d", deviceAddr, "***", iRetCode );
        return iRetCode;
    }

    @Override
    public int sioConnGetSystemActiveTime( String deviceAddr) {
        int iRetCode = sendCommand( deviceAddr, "get sy a t\r".getBytes() );
        gLogger.putt("sioConnGetSystemActiveTime[%s] res:%d", deviceAddr, iRetCode );
        return iRetCode;
    }

    @Override
    public int sioConnSetSystemActiveTime( String deviceAddr, int iActiveTimeCmdModeArg) {
        // The argument is formatted as a decimal integer into the command text.
        int iRetCode = sendCommand( deviceAddr, String.format("set sy a t %d\r", iActiveTimeCmdModeArg).getBytes() );
        gLogger.putt("sioConnSetSystemActiveTime[%s]: %d  res:%d", deviceAddr, iActiveTimeCmdModeArg, iRetCode );
        return iRetCode;
    }

    @Override
    public int sioConnGetSystemDiscoveryName(String deviceAddr) {
        int iRetCode = sendCommand( deviceAddr, "get sy d n\r".getBytes());
        gLogger.putt("sioConnGetSystemDiscoveryName[%s] res:%d", deviceAddr, iRetCode );
        return iRetCode;
    }

    @Override
    public int sioConnGetSystemVersion(String deviceAddr) {
        int iRetCode = sendCommand( deviceAddr, "get sy v\r".getBytes());
        gLogger.putt("sioConnGetSystemVersion[%s] res:%d", deviceAddr, iRetCode );
        return iRetCode;
    }

    @Override
    public int sioConnSendSessionKey(String deviceAddr, String sKey) {
        // The session key is masked in the log.
        int iRetCode = sendCommand( deviceAddr, String.format("ck %s\r",sKey).getBytes());
        gLogger.putt("sioConnSendSessionKey[%s]: %s  res:%d", deviceAddr, "***", iRetCode );
        return iRetCode;
    }

    @Override
    public int sioConnGetUserStorageValue(String deviceAddr) {
        int iRetCode = sendCommand( deviceAddr, "get us v\r".getBytes());
        gLogger.putt("sioConnGetUserStorageValue[%s] res:%d", deviceAddr, iRetCode );
        return iRetCode;
    }

    @Override
    public int sioConnStartCommandMode(String deviceAddr) {
        // Command mode 1 turns the BLE device's command mode on and mode 0 turns it off, both
        // through setCmdMode.
        int iRetCode = setCmdMode(deviceAddr, 1);
        gLogger.putt("sioConnStartCommandMode[%s] res:%d", deviceAddr, iRetCode );
        return iRetCode;
    }

    @Override
    public int sioConnEndCommandMode(String deviceAddr) {
        int iRetCode = setCmdMode(deviceAddr, 0);
        gLogger.putt("sioConnStartCommandMode[%s] res:%d", deviceAddr, iRetCode );
        return iRetCode;
    }

    /**
     * Loads one reader's stored settings, using keys suffixed with its index, and applies them to
     * both its settings entry and the reader. Defaults are power 15, the default region string,
     * and the first trigger key (the second for type 6). Stored values are read only for a
     * non-zero reader type.
     */
    public void updateBuiltInSettings( int iBuildIndex ) {

        String strNumInPref = String.valueOf( iBuildIndex );
        BuiltInScannerSettings bis = getBuiltInScannersSettingsList().get( iBuildIndex );

        SharedPreferences sharedPrefs;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences( mContext.getApplicationContext() );
        int iBuiltInType = mBuiltInReader.getBuiltInReaderType( iBuildIndex );
        gLogger.putt("updateBuiltInSettings[%d] Stored builtin_type=%d\n", iBuildIndex, iBuiltInType);
        List<String> triggerdScanKey = Arrays.asList(mContext.getResources().getStringArray(R.array.trigger_scan_key_arr_sdm));

        boolean constantReadMode = false;
        int iReaderPower = 15;
        String region = "FCC";
        String strCurrentTemperature = "";
        String firmware = "";
        String strKeyCode = triggerdScanKey.get(0);
        String key_name = "pref_trigger_scan_key_sdm" + strNumInPref;
        boolean bTriggerMode = false;
        if ( iBuiltInType != 0 ) {
            {
                String strConstantReadMode = "pref_buildin_constant_read_mode" + strNumInPref;
                constantReadMode = sharedPrefs.getBoolean(strConstantReadMode, false);
                String strReaderPowerKey = "pref_buildin_reader_power" + strNumInPref;
                // A stored power outside 0..30 is ignored and 15 stays. Example: 42 gives 15, 20
                // gives 20.
                int iStoredPower = sharedPrefs.getInt(strReaderPowerKey, 15);
                if( iStoredPower >= 0 && iStoredPower <= 30 ) {
                    iReaderPower = iStoredPower;
                }

                if( iBuiltInType == 6 ) {
                    strKeyCode = triggerdScanKey.get(1);
                }
                // A stored key name overrides the type-based default.
                strKeyCode = sharedPrefs.getString( key_name, strKeyCode );
                region = sharedPrefs.getString( "pref_buildin_region" + strNumInPref, "FCC" );
                strCurrentTemperature = sharedPrefs.getString( "pref_buildin_temperature" + strNumInPref, "" );
                firmware = sharedPrefs.getString( "pref_buildin_firmware" + strNumInPref, "" );
                // The wake-up preference key has no index suffix, so all readers share it.
                bTriggerMode = sharedPrefs.getBoolean("pref_buildin_trigger_wake_up_mode", false);
            }
        }
        else {
            iBuiltInType = mBuiltInReader.getBuiltInReaderType( iBuildIndex );
            if( iBuiltInType == 6 ) {
                strKeyCode = triggerdScanKey.get(1);
            }
        }

        // The key name is converted to a key code before it is stored in the settings and on the
        // reader.
        int iKeyCode = BuiltInScannerSettings.StringKeyToIntKey( mContext, strKeyCode );
        bis.builtin_type = iBuiltInType;
        bis.constant_read_mode = constantReadMode;
        bis.reader_power = iReaderPower;
        bis.triggerScanKeyCode = iKeyCode;
        bis.region = region;
        bis.temperature = strCurrentTemperature;
        bis.firmware = firmware;
        mBuiltInReader.setConstantRead(iBuildIndex, constantReadMode);
        mBuiltInReader.setPower(iBuildIndex, iReaderPower);
        mBuiltInReader.setRegion(iBuildIndex, region);
        mBuiltInReader.setTriggerScanKeyCode(iBuildIndex, iKeyCode);
        // For reader types 6 and 5, wake-up mode is set on readers 0 and 1, whichever index is
        // being updated.
        if( iBuiltInType == 6 || iBuiltInType == 5 ) {
            mBuiltInReader.setWakeUp( 0, bTriggerMode);
            mBuiltInReader.setWakeUp( 1, bTriggerMode);
        }
    }

}

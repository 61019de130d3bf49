/*
 * Shows a device picker with two lists and returns the chosen device's address, name and reason to
 * the caller in a RESULT_OK Intent. The first list holds known devices: entries stored in
 * DeviceListSingleton merged with the bonded Bluetooth devices. The second holds devices found by
 * a scan or reported as attached over USB. doDiscovery2 starts a scan through SdmHandler, and
 * reports come back through onFoundBluetoothDevice and onFoundUSBDevice, which merge them into
 * mPairedDevices or mNewDevices. Rows are recolored from the last-seen times in
 * mDiscoveredDevices, and a one-second timer keeps them fresh; a finished scan restarts by itself
 * unless the user stopped it or is leaving. An optional device-type filter, saved in shared
 * preferences as one flag per deviceList entry, hides new devices. A selection may first ask for a
 * BLE or USB type, then marks the device active in the stored list, and onDestroy reports the
 * outcome through CallbacksSender when a reason was supplied.
 */
package com.garrobex.serialdevicemanager;

import com.garrobex.serialdevicemanager.bluetoothspp.SioDeviceAccessorSpp;
import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.DiscoveringComparator;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbackDiscoverBluetooth;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;
import com.garrobex.siousblib.ConstantsUSB;
import com.garrobex.siousblib.SioUSBUtils;
import com.garrobex.siousblib.iSDMCallbackDiscoverUSB;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists paired devices and devices found by discovery. When a device is chosen
 * by the user, its address and name are sent back to the calling
 * Activity in the result Intent.
 */
public class DeviceListActivity extends BaseActivity implements  AdapterView.OnItemLongClickListener, iSDMCallbackDiscoverUSB, iSdmCallbackDiscoverBluetooth {
    /**
     * Intent extra keys shared with the caller: onCreate reads extraReason, extraTitle and
     * extraBluesnapRemoteAddress, and every successful selection writes extraDeviceAddress,
     * extraDeviceName and extraReason into the result Intent.
     */
    public static String extraDeviceAddress = "device_address";
    public static String extraDeviceName = "device_name";
    public static String extraReason = "reason";
    public static String extraStatus = "status";
    public static String extraTitle = "title";
    public static String extraBluesnapRemoteAddress = "bluesnap_remote_address";


    /**
     * Toggled from the filter menu item and saved under "enable_device_filter"; while it is false,
     * isAllowedByFilter accepts every device whatever filterItem holds.
     */
    boolean filterEnabled = false;
    /**
     * Holds one flag per deviceList entry and is sized from deviceList in onCreate, so it has 43
     * entries; isAllowedByFilter indexes it with the list index worked out from its name checks or
     * from mapScannerType.
     */
    private boolean[] filterItem;
    /**
     * PERMISSION_REQUEST_CODE is used both for the runtime location request and for returning from
     * the app settings screen opened by openAppSettings, so both paths lead to a scan start when
     * Bluetooth is on.
     */
    private final static int PERMISSION_REQUEST_CODE = 1;
    private final static int UNPAIR_REQUEST_CODE = 3;
    private final static int REQUEST_ENABLE_BT = 30;

    /**
     * Both adapters wrap the SearchableLists declared below; mode 0 (paired) and mode 1 (new) pick
     * the coloring rules in DeviceListAdapter.getView.
     */
    private ArrayAdapter<SioDevice> mPairedDeviceList;
    private ArrayAdapter<SioDevice> mNewDeviceList;

    TextView mPairedTitle;
    TextView mNewTitle;

    /**
     * Stays null when Bluetooth is absent; doDiscovery2 then starts and stops nothing but still
     * updates the progress bar from discoveringStatus.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * The stored device list: whether it holds an address decides gray or black text in the paired
     * list, and whether a long click offers the delete context menu.
     */
    DeviceListSingleton mDevicesList = null;
    /**
     * Set by onDeviceItemSelected and read afterwards by the type dialogs and by onDestroy, which
     * reports its address and name.
     */
    SioDevice mSelectedSioDevice = null;

    /**
     * Orders mPairedDevices; it is applied after a fill, on a paired device's first sighting and
     * on every tick of the discovery timer.
     */
    DiscoveringComparator mComparator = new DiscoveringComparator();
    /**
     * One entry per address reported during the current scan, holding the time of the last report;
     * it drives the 500 ms throttle in onBluetoothDeviceFound and the green highlight in getView,
     * and is cleared when a scan starts and when it finishes.
     */
    private SearchableList<DiscoveredDevice> mDiscoveredDevices = new SearchableList<DiscoveredDevice>();


    /**
     * mPairedDevices holds stored devices plus bonded devices not yet stored; mNewDevices holds
     * scanned or USB devices that are not in mPairedDevices.
     */
    private SearchableList<SioDevice> mPairedDevices = new SearchableList<SioDevice>();
    private SearchableList<SioDevice> mNewDevices = new SearchableList<SioDevice>();

    Button mButtonScan = null;
    TextView mTextViewEmpty = null;
    CheckBox mScanABoxCheckBox = null;
    /**
     * Carries the checkbox state across preference loading and across the layout rebuild in
     * onConfigurationChanged.
     */
    boolean scanAllDevices = false;

    /**
     * numScan grows only when doDiscovery2 runs while a scan is active, that is on a stop; the
     * automatic restarts from onScanBluetoothFinished run with status 0 and do not count.
     * numScanDevices counts every named report, repeats included, and is read by the no-devices
     * timer.
     */
    int numScan = 0;
    int numScanDevices = 0;
    /**
     * firstDiscovery makes only the first doDiscovery2 call arm the 15-second no-devices timer;
     * scanFlag records that a scan was wanted while Bluetooth was off, so it can start once
     * Bluetooth is enabled.
     */
    boolean firstDiscovery = true;
    boolean scanFlag;
    TimerTask mFilterTimerTask;

    TimerTask mNoDevicesFoundTask = null;
    Timer mNoDevicesFoundTimer = null;
    int discoveringStatus = 0; // 0 - Stop, 1 - Start.

    /**
     * The labels shown in the filter dialog, filled by fillDeviceTypeNames; their positions are
     * referred to by number in isAllowedByFilter, mapScannerType and loadPreferences.
     */
    String[] deviceList = new String[43];

    /**
     * Addresses hidden by the filter during the current scan, so each address makes the filter
     * icon flash only once; emptied in onDiscoveryFinished.
     */
    ArrayList<String> mListDeviceFilter;

    private AlertDialog alertDialog;
    /**
     * mFilterStatus selects the filter icon in onPrepareOptionsMenu; discoveringFinished is set
     * when the user stops a scan, so the next finish callback winds up instead of restarting, and
     * onDiscoveryFinished clears it.
     */
    int mFilterStatus = 0;
    boolean discoveringFinished = false;
    ProgressBar progressBar;
    /**
     * ts is the Timer for one filter-icon flash, created anew in addDeviceToFilter because a
     * canceled Timer cannot schedule again; handler is created while the Activity is constructed
     * on the main thread, so runnables posted to it from timer threads touch views safely on that
     * thread.
     */
    Timer ts = null;
    final Handler handler = new Handler();
    /**
     * checkfilter_trig is true while a flash is pending, which stops addDeviceToFilter from
     * starting a second timer; requestReason is -1 when the caller gave no reason.
     */
    boolean checkfilter_trig = false;
    int numRequestLocation = 0;
    int requestReason = -1;
    String strDialogAlertTitle = "";
    String remoteBlueSnapaddress = "";
    /**
     * Set once a selection is being completed or the Activity is destroyed;
     * onScanBluetoothFinished then stops restarting the scan.
     */
    boolean IsLeavingDeviceList = false;
    ConnectionStateReceiver mConnectionStateReceiver = null;

    IntentFilter mIntentFilter;

    /**
     * The timer and task that refresh both lists every second while a scan runs; both are null
     * when no scan is running.
     */
    TimerTask timerTask = null;
    Timer timer = null;

    SdmHandler sdmHandler;
    SioDeviceAccessorSpp deviceStore;

    /**
     * Hold the row chosen in the BLE or USB type dialog between the row click and the OK button.
     */
    int bleTypeChoice;
    int usbTypeChoice;

    /**
     * Clicks in the paired list pass mode 0; the BLE type lookup in onDeviceItemSelected happens
     * only for mode 1.
     */
    private AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            onDeviceItemSelected(av, v, arg2, arg3, 0);
        }
    };

    /**
     * Clicks in the new-devices list pass mode 1, which enables the BLE type detection step for
     * type-2 devices.
     */
    private AdapterView.OnItemClickListener mClickListener_new = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            onDeviceItemSelected(av, v, arg2, arg3, 1);
        }
    };

    /**
     * This Handler is bound to the thread that constructs the Activity, the main thread, so
     * handleMessage may start the hint animation even though the message is sent from a worker
     * thread.
     */
    Handler mHandlerToResetBluetooth = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            animateFilterHint();
        }
    };

    // Posts a message so that the filter hint is animated on the UI thread
    private void doResetBluetooth()
    {
        Runnable runnable = new Runnable() {
            public void run() {
                Message msg = mHandlerToResetBluetooth.obtainMessage();
                mHandlerToResetBluetooth.sendMessage(msg );
            }
        };
        // The thread only sends one message and ends, so nothing has to be stopped later.
        Thread localThread = new Thread(runnable);
        localThread.start();
    }

    /**
     * Registers the paired list for context menus, whose content onCreateContextMenu decides.
     * Bluetooth state 0 leads to the enable prompt; states 1 and -1 both refresh the empty text,
     * the title and the new-devices section.
     */
    private void refreshList() {
        registerForContextMenu( (ListView)findViewById(R.id.paired_devices));

        if (UtilsSDM.getBluetoothState(getApplicationContext())  == 0 ) {
            //Bluetooth not enabled, Open dialog asking for permission to enable
            checkBluetoothEnabled();
        }
        else {
            updatePairedEmptyState();
        }
    }

    private void openUnpairActivity()
    {
        Intent intent = new Intent(this, UnpairActivity.class);
        startActivityForResult(intent, UNPAIR_REQUEST_CODE);
    }

    /**
     * This method checks the bluetooth state
     */
    private void checkBluetoothEnabled() {
        // The adapter is fetched again on every call, so bluetoothAdapter is refreshed whenever
        // this check runs.
        bluetoothAdapter = UtilsSDM.getBluetoothAdapter(this);
        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.bluetooth_is_not_available_sdm,
                    Toast.LENGTH_SHORT).show();
        }
        else if(!bluetoothAdapter.isEnabled()) {
            // On a device with a built-in scanner the user confirms first, otherwise the system
            // prompt opens at once; either way the answer arrives in onActivityResult under
            // REQUEST_ENABLE_BT.
            if(sdmHandler.isCurrentDeviceHasBuiltInScanner()){
                showEnableBluetoothDialog();
            } else {
                requestEnableBluetooth();
            }
        }
    }

    /**
     * Starts or stops device discovery
     */
    private void doDiscovery2() {
        // Toggles the scan. For example: the first tap finds status 0, clears the lists, starts
        // the scan and sets status 1 with the button showing the stop text; the second tap finds
        // status 1, raises numScan to 1, stops the refresh timer, sets discoveringFinished and
        // status 0, so the following finish callback winds up instead of restarting.
        Log.d("DeviceListActivity", "doDiscovery(): m_iDiscoveryNum" + numScan);
        // Before any stop has happened the new-devices section may still be hidden by
        // updatePairedEmptyState, so it is revealed here.
        if (numScan == 0) {
            View title = findViewById(R.id.lt_new_devices);
            if (title != null) {
                title.setVisibility(View.VISIBLE);
            }
        }
        if (firstDiscovery) {
            firstDiscovery = false;
            startNoDevicesFoundTimer();
        }
        if (discoveringStatus == 1) {
            numScan++;
        }
        SdmHandler.gLogger.putt("doDiscovery[Status %d]: %d\n", discoveringStatus, numScan);
        // A missing location permission only produces a toast and a log line; the scan start below
        // is still attempted.
        if (Build.VERSION.SDK_INT >= 23
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            SdmHandler.gLogger.putt("No Permissions to discovering BLE devices\n");
            Toast.makeText(getApplicationContext(), R.string.no_permission_to_discovering_ble_dev_sdm, Toast.LENGTH_LONG).show();
        }
        if (bluetoothAdapter != null) {
            if (discoveringStatus == 0) {
                // Cleared so that last-seen times from an earlier scan do not keep rows green or
                // throttle new reports.
                mDiscoveredDevices.clear();
                SdmHandler.gLogger.putt("DeviceListActivity.chBoxScanAll: %B\n", mScanABoxCheckBox.isChecked());
                // 0 - all device types, 3 - BLE only
                if (mScanABoxCheckBox.isChecked()) {
                    sdmHandler.startDiscoverBluetooth(this, 0, this);
                } else {
                    sdmHandler.startDiscoverBluetooth(this, 3, this);
                }
                // ArrayAdapter.clear empties the list the adapter wraps, which is mNewDevices, so
                // the count written into the title just after is 0.
                mNewDeviceList.clear();
                mNewDeviceList.notifyDataSetChanged();
                mNewTitle.setText(String.format("%s (%d)", getResources().getString(R.string.title_other_devices_sdm), mNewDevices.size()));
                discoveringStatus = 1;
                if (!mScanABoxCheckBox.isChecked()) {
                    setTitle(getResources().getString(R.string.scanning_ble_sdm));
                } else {
                    setTitle(getResources().getString(R.string.scanning_sdm));
                }
                mButtonScan.setText(getResources().getString(R.string.stop_scanning_sdm));
                // Attached USB devices are asked for again at each scan start, so they come back
                // through onFoundUSBDevice after the list was cleared above.
                sdmHandler.postListOfAttachedUSBDevices();
                startDiscoverTimer();
            } else if (discoveringStatus == 1) {
                stopDiscoverTimer();
                discoveringFinished = true;
                discoveringStatus = 0;
                sdmHandler.stopDiscoverBluetooth();
            }
            // The new-devices title is shown only when a classic or BLE scan is actually running.
            if (bluetoothAdapter.isDiscovering() || sdmHandler.isScanningBLE()) {
                findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
            }
        }
        // The progress bar follows discoveringStatus even when bluetoothAdapter is null and
        // nothing was started.
        if (discoveringStatus == 1) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The user's answer is delivered to onActivityResult with REQUEST_ENABLE_BT.
     */
    private void requestEnableBluetooth() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        try{
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }catch (ActivityNotFoundException e)
        {
            SdmHandler.gLogger.putt( "unable to enable bluetooth: %s\n", e.toString());
            Toast.makeText(this, R.string.unable_to_turn_bluetooth_on_sdm,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opened by the no-devices timer. Enable only ticks the checkbox; because doDiscovery2 reads
     * the checkbox each time it starts a scan, the wider mode takes effect at the next automatic
     * restart from onScanBluetoothFinished or the next manual start.
     */
    private void showDialogAlternateDiscovering() {
        ScannerHandler.gLogger.putt("DeviceListActivity.showDialogAlternateDiscovering\n");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("No devices found");
        builder.setMessage("Confirm the desired Bluetooth device is on and in range.\nTry alternate discovering method: \"BLE+SPP+HID\".");
        builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ScannerHandler.gLogger.putt("DeviceListActivity.showDialogAlternateDiscovering.True\n");
                mScanABoxCheckBox.setChecked(true);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Reached both after the runtime permission flow and after returning from the app
            // settings screen; with Bluetooth on, a scan starts, otherwise it is deferred through
            // scanFlag.
            case PERMISSION_REQUEST_CODE:
                SdmHandler.gLogger.putt("DeviceListActivity.onActivityResult.PERMISSION_REQUEST_CODE\n");
                if(UtilsSDM.getBluetoothState(getApplicationContext()) == 1) {
                    doDiscovery2();
                } else {
                    scanFlag = true;
                }
                break;

            case REQUEST_ENABLE_BT:
                // Only RESULT_OK acts; a refusal leaves scanFlag as it was, so a later successful
                // enable still starts the pending scan.
                if (resultCode == Activity.RESULT_OK) {
                    SdmHandler.gLogger.putt( "DeviceListActivity.REQUEST_ENABLE_BT\n");
                    bluetoothAdapter = UtilsSDM.getBluetoothAdapter(this);
                    refreshList();
                    fillPairedDevices();
                    if (scanFlag) {
                        // The hint animation plays only when the following doDiscovery2 call will
                        // start a scan rather than stop one.
                        if(discoveringStatus==0)
                            doResetBluetooth();
                        doDiscovery2();
                    }
                }
                break;
            // The unpair screen may have removed bonds, so the known-devices list is rebuilt from
            // scratch.
            case UNPAIR_REQUEST_CODE:
                SdmHandler.gLogger.putt( "DeviceListActivity.onActivityResult.UNPAIR_REQUEST_CODE\n");
                fillPairedDevices();
                break;

            default:
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The button text, the title and the checkbox state are read before setContentView
        // replaces the views, and written back into the new views afterwards; the lists and
        // adapters are fields and survive, so only views and listeners are rebound.
        String strScanText = mButtonScan.getText().toString();
        String strTitle = (String) getTitle();
        scanAllDevices = mScanABoxCheckBox.isChecked();
        setContentView(R.layout.device_list_sdm);
        setupToolbar();
        mPairedTitle = (TextView)findViewById(R.id.title_paired_devices);
        mNewTitle = (TextView)findViewById(R.id.title_new_devices);
        mPairedTitle.setText(String.format("%s [%d]", getResources().getString(R.string.title_paired_devices_sdm), mPairedDevices.size()));
        mNewTitle.setText(String.format("%s (%d)", getResources().getString(R.string.title_other_devices_sdm), mNewDevices.size()));
        // false keeps mTextViewEmpty from being added again; only the adapter and the click
        // listeners are attached to the new list view.
        setupPairedList(false);
        setupNewDevicesList();
        mButtonScan = (Button) findViewById(R.id.button_scan);
        mButtonScan.setText(strScanText);
        // Unlike the listener set in onCreate, this one shows a toast for state -1, and for state
        // 0 it only sets scanFlag without opening the enable prompt.
        mButtonScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int btState = UtilsSDM.getBluetoothState(getApplicationContext());
                if (btState == 1) {
                    if (discoveringStatus == 0)
                        doResetBluetooth();
                    doDiscovery2();
                } else if (btState == -1) {
                    SdmHandler.gLogger.putt("DeviceListActivity.scanButton.unable to get default bluetooth adapter\n");
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_get_default_bluetooth_adapter_sdm),
                            Toast.LENGTH_SHORT).show();
                } else {
                    scanFlag = true;
                }
            }
        });
        mScanABoxCheckBox = (CheckBox) findViewById(R.id.chBoxScanAll);
        mScanABoxCheckBox.setChecked(scanAllDevices);
        refreshList();
        // numScan starts at 0 and only grows, so this condition holds every time and the
        // new-devices section is shown after each configuration change.
        if (numScan >= 0) {
            View title = findViewById(R.id.lt_new_devices);
            if (title != null) {
                title.setVisibility(View.VISIBLE);
            }
        }
        setTitle(strTitle);
        invalidateOptionsMenu();
        // The progress bar is a new view after setupToolbar, so its visibility is set again from
        // discoveringStatus.
        if (discoveringStatus == 1) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only one permission is requested, so only grantResults[0] is checked; an empty result,
        // which arrives when the request is interrupted, changes nothing.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SdmHandler.gLogger.putt("DeviceListActivity.onRequestPermissionsResult.PERMISSION_GRANTED\n");
                // All good!
                if(UtilsSDM.getBluetoothState(getApplicationContext()) == 1) {
                    doDiscovery2();
                }
                else {
                    scanFlag = true;
                }
            } else {
                SdmHandler.gLogger.putt("DeviceListActivity.onRequestPermissionsResult.PERMISSION_DENIED\n");
                // True after an earlier denial without "don't ask again": a snackbar with a GRANT
                // action asks again. False when the system will no longer show the dialog: the
                // snackbar instead offers the app settings screen.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    String strMsg = getString(R.string.location_permission_is_needed_sdm);
                    SdmHandler.gLogger.putt(String.format("DeviceListActivity.onRequestPermissionsResult.%s\n", strMsg));
                    // Provide an additional rationale to the user. This would happen if the user denied the
                    // request previously, but didn't check the "Don't ask again" checkbox.
                    Snackbar.make(mButtonScan, strMsg, Snackbar.LENGTH_LONG).setAction("GRANT", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SdmHandler.gLogger.putt( "onRequestPermissionsResult.Snackbar.onClick\n");
                            requestLocationPermission();
                        }
                    }).show();
                } else {
                    showNoLocationSnackbar();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy; it handles
     * only the connection-state action and then redraws the paired list.
     */
    class ConnectionStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE")){
                String address = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS");
                int state = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", 0);
                refreshPairedList(address, state);
            }
        }
    }

    /**
     * The address and state are not used here: getView reads each device's state from the stored
     * copy in DeviceListSingleton, so redrawing every row is enough.
     */
    private void refreshPairedList(String strMAC, int state) {
        mPairedDeviceList.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        String strMac = "";
        String strName = "";
        int iReason = 0;

        IsLeavingDeviceList = true;

        if (mSelectedSioDevice != null) {
            strMac = mSelectedSioDevice.getDeviceAddr();
            strName = mSelectedSioDevice.getDeviceName();
        }
        // A reason of -1 (none in the launching Intent) sends no callback; 0 or higher reports the
        // selected device, or empty address and name when the user backed out without choosing.
        iReason = requestReason;

        if(iReason >= 0) {
            SdmHandler.gLogger.putt( "DeviceListActivity.onDestroy. reason=%d address=%s name=%s\n", iReason, strMac, strName );
            CallbacksSender.getInstance().onDiscoverListActivity(strMac, strName, iReason);
        }

        SdmHandler.gLogger.putt( "DeviceListActivity.onDestroy1\n");

        unregisterForContextMenu( (ListView)findViewById(R.id.paired_devices));

        // Stops the scan and all three timer kinds so no TimerTask posts into the destroyed
        // Activity.
        sdmHandler.stopDiscoverBluetooth();

        cancelFilterTask();
        stopNoDevicesFoundTimer();
        stopDiscoverTimer();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mConnectionStateReceiver);

        // Pairs with onShowActivity(2, 1) at the end of onCreate.
        CallbacksSender.getInstance().onShowActivity(2, 0);

        SdmHandler.gLogger.putt( "DeviceListActivity.onDestroy2\n");
    }

    /**
     * Receives attached USB devices through the callback registered with setCallbacksDiscoverUSB
     * in onCreate, after doDiscovery2 asks for the attached-device list.
     */
    @Override
    @TargetApi(12)
    public void onFoundUSBDevice( UsbDevice device){
        String usbName = null;
        String usbAddr = null;
        String serialNum = "";
        boolean serialValid = false;


        /// Check if the device is already in paired list
        SioDevice sDevice = mPairedDevices.get(SioUSBUtils.getUSBDeviceAddress(device));
        // A device whose USB address is already in the paired list is skipped, so a stored USB
        // device is shown only once.
        if(sDevice!=null) {
            SdmHandler.gLogger.putt("USB Device already in paired list: (%s)\n", device.getDeviceName() );
            return;
        }

        if(device != null) {
            usbName = SioUSBUtils.getUSBDeviceName(device);
            usbAddr = SioUSBUtils.getUSBDeviceAddress(device);
            SdmHandler.gLogger.putt("Add USB device to new device list: (%s)\n", usbName);

            // The serial number is read on API 21 to 28 always and on API 29 and later only when
            // the app holds USB permission for the device; below API 21, or on API 29 without
            // permission, it stays "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    if (usbManager != null && usbManager.hasPermission(device))
                        serialValid = true;
                } else
                    serialValid = true;

                if (serialValid)
                    serialNum = device.getSerialNumber();
            }

            // On a Nomad 5 a device passing isWelvavexDevice is only logged, not listed.
            if (Build.MODEL.contains("Nomad 5") && sdmHandler.isWelvavexDevice(usbAddr)) {
                String foundDevice = usbName+"\n"+usbName;
                SdmHandler.gLogger.putt("***** Found device %s. return *****\n", foundDevice);
            }
            else {
                // Type 4 is the value the adapter labels as USB; RSSI -1 makes the row show no
                // RSSI text.
                sDevice = new SioDevice(usbName, usbAddr, serialNum, 4, -1,true,-1);
                sDevice.setUsbDevice(device);
                mNewDevices.add(sDevice);
                mNewDeviceList.notifyDataSetChanged();
                mNewTitle.setText(String.format("%s (%d)", getResources().getString(R.string.title_other_devices_sdm), mNewDevices.size()));

                // When the stored list already has this address, its BLE name is overwritten with
                // the current USB name if they differ, so the stored entry follows renamed
                // devices.
                SioDevice dl_dev = mDevicesList.getDevice(usbAddr);
                if (dl_dev != null) {
                    String bleName = dl_dev.getBleName();
                    if (!bleName.equals(usbName)) {
                        SdmHandler.gLogger.putt("DeviceList.Update device UsbName[%s]:\nold:%s\nnew:%s \n", usbAddr, bleName, usbName);
                        deviceStore.setBleName(dl_dev, usbName);
                    }
                }
            }
        }
    }

    @Override
    public void onLostUSBDevice( UsbDevice device){

    }
    /**
     * Started when discovering finishing by callback
     */
    @Override
    public void onScanBluetoothFinished() {
        // Status is reset first, so the doDiscovery2 call in the else branch takes the start
        // branch and scanning repeats in cycles until the user stops it, a device is selected or
        // the Activity is destroyed.
        discoveringStatus = 0;
        if(IsLeavingDeviceList || discoveringFinished) {
            if(requestReason == -1) {
                setTitle(getResources().getString(R.string.select_device_sdm));
            }
            else {
                setTitle(strDialogAlertTitle);
            }
            mButtonScan.setText(getResources().getString(R.string.button_scan_sdm));
            onDiscoveryFinished(true);
        }
        else
            doDiscovery2();
    }

    @Override
    public void onErrorBluetoothDiscover(String strError) {
    }

    @Override
    public void onFoundBluetoothDevice(BluetoothDevice device, int rssi) {
        onBluetoothDeviceFound(device, rssi);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdmHandler.gLogger.putt("DeviceListActivity.onCreate1\n");

        setContentView(R.layout.device_list_sdm);

        Intent intent = getIntent();

        // A missing reason becomes -1, which selects the default title, the full registration path
        // on selection and no callback in onDestroy.
        requestReason = intent.getIntExtra(extraReason, -1);
        remoteBlueSnapaddress = intent.getStringExtra(extraBluesnapRemoteAddress);
        strDialogAlertTitle = intent.getStringExtra(extraTitle);

        // A null or empty title falls back to the standard select-device text, which becomes the
        // screen title whenever a reason was given.
        if ((strDialogAlertTitle == null) || (strDialogAlertTitle.length() == 0)) {
            strDialogAlertTitle = getResources().getString(R.string.select_device_sdm);
        }

        // Replaced by "" so getView can compare addresses with it without a null check.
        if(remoteBlueSnapaddress == null) {
            remoteBlueSnapaddress = "";
        }


        SdmHandler.gLogger.putt("DeviceListActivity.Intent: iReason=%d sTitle=%s BlueSnapRemoteAddr=%s\n", requestReason, strDialogAlertTitle, remoteBlueSnapaddress);

        setupToolbar();

        deviceStore = SioDeviceAccessorSpp.getDevice();
        mListDeviceFilter = new ArrayList<String>();

        // deviceList must be filled before filterItem is sized from it and before loadPreferences
        // reads one flag per index.
        fillDeviceTypeNames();

        filterItem = new boolean[deviceList.length];
        loadPreferences(true);

        mDevicesList = DeviceListSingleton.getInstance();

        sdmHandler = SdmSingleton.getInstance();
        // Only the USB callback is registered here; the Bluetooth callback is passed with each
        // startDiscoverBluetooth call.
        sdmHandler.setCallbacksDiscoverUSB(DeviceListActivity.this);

        // The field is always null on a fresh instance, so the adapter is fetched here only when
        // Bluetooth hardware is present.
        if(bluetoothAdapter == null && UtilsSDM.isBluetoothPresent()){
            bluetoothAdapter = UtilsSDM.getBluetoothAdapter(this);
        }

        // Missing BLE support is only logged, including the text a toast would show; nothing stops
        // the screen from continuing.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            SdmHandler.gLogger.putt("DeviceListActivity.BLE is not supported\n");
            SdmHandler.gLogger.putt("Toast: %s\n",getResources().getString(R.string.ble_not_supported_sdm));
        }
        // Writes the resolved reason, -1 when missing, back into the launching Intent.
        intent.putExtra(extraReason, requestReason);
        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);

        if (bluetoothAdapter == null) {
            SdmHandler.gLogger.putt("DeviceListActivity.unable to get default bluetooth adapter\n");
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_get_default_bluetooth_adapter_sdm),
                    Toast.LENGTH_SHORT).show();
        }

        // Created before refreshList because updatePairedEmptyState writes its text; it becomes
        // the paired list's empty view in setupPairedList(true).
        mTextViewEmpty = new TextView(this);
        mTextViewEmpty.setGravity(Gravity.CENTER);
        mTextViewEmpty.setVisibility(View.GONE);
        // The titles must be found before fillPairedDevices, which writes the paired count into
        // mPairedTitle.
        mPairedTitle = (TextView)findViewById(R.id.title_paired_devices);
        mNewTitle = (TextView)findViewById(R.id.title_new_devices);

        refreshList();

        // The adapters do not exist yet, so fillPairedDevices neither sorts nor notifies; the
        // adapters created next wrap the filled list, which is first sorted later by the refresh
        // timer or by a found device.
        fillPairedDevices();

        mPairedDeviceList = new DeviceListAdapter(this, mPairedDevices, 0);
        mNewDeviceList = new DeviceListAdapter(this, mNewDevices, 1);

        setupPairedList(true);
        setupNewDevicesList();

        // Register Broadcast Receivers
        mIntentFilter = new IntentFilter("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE");

        mConnectionStateReceiver = new ConnectionStateReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mConnectionStateReceiver, mIntentFilter);


        // Initialize the button to perform device discovery
        mButtonScan = (Button) findViewById(R.id.button_scan);
        // With Bluetooth on the button toggles the scan and animates the filter hint when
        // starting; otherwise the scan is remembered through scanFlag and the enable flow is
        // opened.
        mButtonScan.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                SdmHandler.gLogger.putt("TAP on button_scan\n");

                if(UtilsSDM.getBluetoothState(getApplicationContext()) == 1) {
                    if (discoveringStatus == 0)
                        doResetBluetooth();
                    doDiscovery2();
                }
                else {
                    scanFlag = true;
                    checkBluetoothEnabled();
                }
            }
        });

        mScanABoxCheckBox = (CheckBox)findViewById(R.id.chBoxScanAll);
        mScanABoxCheckBox.setChecked(scanAllDevices);

        // On API 23 and later without fine location permission the request is made and the scan
        // start is left to onRequestPermissionsResult.
        boolean grantPermission = true;
        if  (Build.VERSION.SDK_INT >= 23) {  // Build.VERSION_CODES.M
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission();
                grantPermission = false;
            }
        }
        // The flag is cleared before asking UtilsSDM to check the location setting.
        UtilsSDM.bShowLocationDialog = false;
        UtilsSDM.checkisLocationEnabled(this, true);

        // Same start-or-defer rule as in onRequestPermissionsResult: scan now when Bluetooth is
        // on, otherwise after it is enabled.
        if (grantPermission) {
            if(UtilsSDM.getBluetoothState(getApplicationContext()) == 1) {
                doDiscovery2();
            }
            else {
                scanFlag = true;
            }
        }
        CallbacksSender.getInstance().onShowActivity(2, 1);

        SdmHandler.gLogger.putt("DeviceListActivity.onCreate2\n");
    }

    /**
     * Not cancelable by back or outside taps, so the user must answer; Cancel leaves Bluetooth off
     * with scanFlag as it was.
     */
    private void showEnableBluetoothDialog(){
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage("Device has built-in scanner. Do you want to enable Bluetooth to connect another Bluetooth scanner?");
        builder.setPositiveButton("Enable bluetooth", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                requestEnableBluetooth();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Rebuilds mPairedDevices: first clones of stored entries, then bonded devices not stored and
     * not already added; the first loop over bonded devices only logs their class and type.
     */
    private void fillPairedDevices() {
        Set<BluetoothDevice> pairedDevices = null;
        boolean mbFlag = false;
        int nIdx = 0;
        // Starting from an empty list makes removed bonds and deleted stored entries disappear on
        // each rebuild.
        mPairedDevices.clear();

        if(bluetoothAdapter != null)
            pairedDevices = bluetoothAdapter.getBondedDevices();

        if (pairedDevices != null) {
            SdmHandler.gLogger.putt( "BT getBondedDevices:\n");

            nIdx = 0;
            for (BluetoothDevice device : pairedDevices) {
                int nType = -1;

                BluetoothClass bc = device.getBluetoothClass();
                if(bc != null)
                {
                    nType = bc.getDeviceClass();
                }
                SdmHandler.gLogger.putt("DeviceListActivity: BluetoothDeviceClass: %d\n", nType);
                SdmHandler.gLogger.putt("#%d  deviceType = %d %s  %s BluetoothDeviceClass: %d\n", nIdx++, UtilsSDM.isBLEDevice(device), device.getAddress(), device.getName(), nType);

            }
        }

        SdmHandler.gLogger.putt( "db main:\n");
        // Each stored entry is added as a clone when no entry with its address is in the list yet;
        // the comparison uses the address only, so duplicates in the stored list are added once.
        for (int j = 0; j < mDevicesList.size(); j++) {
            SioDevice CurrentDevice = mDevicesList.getDevice(j);
            SioDevice sDevice = mPairedDevices.get(CurrentDevice.getDeviceAddr());
            if (CurrentDevice != null) {
                if (sDevice == null) {
                    SdmHandler.gLogger.putt("#%d  addr:%s  active:%B bt_type:%d type:%d  ble_type:%d  state:%d  sn:%s  name:%s  ble_name:%s\n", j, CurrentDevice.getDeviceAddr(), deviceStore.getActive(CurrentDevice), CurrentDevice.getBtDeviceType(), CurrentDevice.getDeviceType(), CurrentDevice.getBLEtype(), CurrentDevice.getDeviceState(), CurrentDevice.getDeviceSN(),CurrentDevice.getDeviceName(),CurrentDevice.getBleName());
                    mPairedDevices.add(CurrentDevice.clone());
                    mbFlag = true;
                }
            }
        }
        // If there are paired devices, add device to pairedDevices ArrayAdapter
        if (pairedDevices != null && pairedDevices.size() > 0) {

            // A bonded device gets a new SioDevice only when neither the stored list nor the list
            // being built has its address; its type comes from UtilsSDM.isBLEDevice, with no
            // serial and RSSI -1.
            for (BluetoothDevice device : pairedDevices) {
                BluetoothClass bc = device.getBluetoothClass();
                String strDClass = getMajorClassName(bc != null ? bc.getMajorDeviceClass() : -1);

                SdmHandler.gLogger.putt( "########PairedDevice. [%s] DeviceType =%s #########\n", device.getAddress(), strDClass);

                String strMAC = device.getAddress();
                String strName = device.getName();
                SioDevice sDevice = mDevicesList.getDevice(strMAC);
                SioDevice sPDevice = mPairedDevices.get(strMAC);

                if ((sDevice == null) && (sPDevice == null)) {
                    SioDevice newSioDevice = new SioDevice(strName, strMAC, "", UtilsSDM.isBLEDevice(device), -1, true, -1);
                    mPairedDevices.add(newSioDevice);
                    mbFlag = true;
                }
            }
        }

        // Sorting and the redraw happen only when something was added and the adapter already
        // exists; the title count below is written in every case.
        if(mbFlag) {
            if(mPairedDeviceList != null) {
                SdmHandler.gLogger.putt( "fillPairedBtDevices.ListChanged\n");
                Collections.sort(mPairedDevices,mComparator);
                mPairedDeviceList.notifyDataSetChanged();
            }
        }

        mPairedTitle.setText(String.format("%s [%d]", getResources().getString(R.string.title_paired_devices_sdm), mPairedDevices.size()));

    }
    /**
     * The empty TextView is added as a sibling of the list inside its parent and then set as the
     * list's empty view; this is done only on the first setup.
     */
    private void setupPairedList(boolean addEmptyView){
        ListView pairedListView = (ListView)findViewById(R.id.paired_devices);
        pairedListView.setAdapter(mPairedDeviceList);
        pairedListView.setOnItemClickListener(mClickListener);

        pairedListView.setOnItemLongClickListener(this);
        if(addEmptyView) {
            ViewGroup pairedParentView = (ViewGroup)pairedListView.getParent();
            pairedParentView.addView(mTextViewEmpty);
            pairedListView.setEmptyView(mTextViewEmpty);
        }
    }

    /**
     * The new-devices list gets no long-click handler and no empty view; only the paired list
     * supports removal.
     */
    private void setupNewDevicesList(){

        final ListView newDevicesListView = (ListView)findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDeviceList);
        newDevicesListView.setOnItemClickListener(mClickListener_new);

    }

    /** stores the filter settings and the scan mode */
    private void savePreferences() {
        // Writes "enable_device_filter", the count, one "filter_itemN" flag per index (N from 0 to
        // 42) and "scan_all" from the checkbox; commit writes synchronously, so the values are
        // stored before the call returns.
        SharedPreferences.Editor prefsPrivate = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

        int count = filterItem.length;
        prefsPrivate.putBoolean("enable_device_filter", filterEnabled);
        prefsPrivate.putInt("device_filter_count", count);
        for ( int i = 0; i < count; ++i ) {
            String s = String.format("filter_item%d",i);
            prefsPrivate.putBoolean(s, filterItem[i]);
        }
        prefsPrivate.putBoolean("scan_all", mScanABoxCheckBox.isChecked());
        prefsPrivate.commit();
    }

    /**
     * Plays a hint on title_filter_on: it moves and grows from its layout position toward a
     * computed point, waits, then moves back and shrinks, and is visible only while the animation
     * runs.
     */
    private void animateFilterHint()
        {
            final TextView textView = (TextView) findViewById(R.id.title_filter_on);

            if (filterEnabled)
                textView.setText(R.string.filtering_on_sdm);
            else
                textView.setText(R.string.filtering_off_sdm);
            textView.setVisibility(View.INVISIBLE);

            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.parent_frame_layout);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Worked example: screen 1080x1920, frame 1080x1800, status bar 60, text 200x50.
            // Height: (1920-1800-60)/2 = 30, then 1920-1800-30 = 90, then 960-25+90 = 1025. Width:
            // (1080-1080)/2 = 0, then 540-0-100 = 440. These targets minus the view's screen
            // position give the translation.
            int heightStart = (metrics.heightPixels - frameLayout.getMeasuredHeight() - getStatusBarHeight()) / 2;
            heightStart = metrics.heightPixels - frameLayout.getMeasuredHeight() - heightStart;

            int widthStart = ( metrics.widthPixels - frameLayout.getMeasuredWidth()) / 2;

            widthStart = metrics.widthPixels / 2 - widthStart - textView.getMeasuredWidth() / 2;
            heightStart = metrics.heightPixels / 2 - textView.getMeasuredHeight() / 2 + heightStart;

            int xPos, yPos;
            int[] viewCoords = new int[2];
            textView.getLocationOnScreen(viewCoords);
            xPos = viewCoords[0];
            yPos = viewCoords[1];

            // set the animation type to TranslateAnimation
            TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, widthStart - xPos, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, heightStart - yPos);
            TranslateAnimation animation2 = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -(widthStart - xPos), Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, -(heightStart - yPos));

            // set the animation type to ScaleAnimation
            ScaleAnimation animation3 = new ScaleAnimation((float)0.1, (float)1.0,(float)0.1,(float)1.0);
            ScaleAnimation animation4 = new ScaleAnimation((float)1.0, (float)0.1,(float)1.0,(float)0.1);
            // set the animation type to AnimationSet
            AnimationSet animationSet = new AnimationSet(true);

            // Timeline: from 0 to 700 ms the text moves to the target while growing from 10% to
            // full size; from 3000 to 3700 ms it moves back and shrinks. setFillAfter keeps the
            // end state of the first half during the pause.
            animation.setDuration(700L);
            animation3.setDuration(700L);

            //Set the animation delay
            animation2.setStartOffset(3000L);
            animation4.setStartOffset(3000L);
            animation2.setDuration(700L);
            animation4.setDuration(700L);

            animationSet.addAnimation(animation);
            animation.setFillAfter(true);

            animationSet.addAnimation(animation3);
            animation3.setFillAfter(true);

            animationSet.addAnimation(animation2);
            animation2.setFillAfter(true);

            animationSet.addAnimation(animation4);
            animation2.setFillAfter(true);

            // show the hint only while the animation is running
            animationSet.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationEnd(Animation arg0)
                {
                    textView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation arg0)
                {
                }

                @Override
                public void onAnimationStart(Animation arg0)
                {
                    textView.setVisibility(View.VISIBLE);
                }
            });

            // start the animation
            textView.startAnimation(animationSet);
        }

    /**
     * Clearing the trigger lets the next hidden device start a new flash; the timer ts itself is
     * canceled by the flash task or by onPause.
     */
    public void cancelFilterTask()     {
        checkfilter_trig = false;
        if (mFilterTimerTask != null) mFilterTimerTask.cancel();
    }

    /**
     * Returns the index of the first ConstantsSdm.BlE_DEVICE_NAME_READ prefix that matches the
     * name; the fixed prefixes checked afterwards override it (for example a name starting with
     * "EUB" gives 15 even if a table entry matched first). A null or empty name, or no match,
     * gives -1.
     */
    public int getBleTypeFromName(String strName) {
        int iRet = -1;

        final String[] blename = ConstantsSdm.BlE_DEVICE_NAME_READ;

        if ( (strName != null) && (strName.length() > 0) ) {
            for (int i = 0; i < blename.length; ++i) {
                if ( strName.startsWith(blename[i]) ) {
                    iRet = i;
                    break;
                }
            }

            if (strName.startsWith("OPN2006")) iRet = 4;
            else if (strName.startsWith("1862ULE") || strName.startsWith("idChamp-1862") || strName.startsWith("idC-1862")) iRet = 7;
            else if (strName.startsWith("EUB")) iRet = 15;
            else if (strName.startsWith("WiEx") || strName.startsWith("PosiTector")) iRet = 19;
        }

        return iRet;
    }

    /**
     * The progress bar is looked up here, so every setContentView followed by setupToolbar, in
     * onCreate and onConfigurationChanged, rebinds it to the current view.
     */
    @SuppressLint("RestrictedApi")
    void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setCollapsible(true);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();

        // Enable the Up button
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_sdm);

        progressBar = (ProgressBar)findViewById(R.id.progress_spinner);
    }


    /**
     * Looks up the platform dimension resource by name; when it is not found the result is 0 and
     * animateFilterHint uses no status-bar offset.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Started with PERMISSION_REQUEST_CODE, so coming back from the settings screen goes through
     * that case of onActivityResult.
     */
    public void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, PERMISSION_REQUEST_CODE);
    }

    /**
     * The counter only feeds the log; the request is made only on API 23 and later while the
     * permission is still missing, and the answer arrives in onRequestPermissionsResult.
     */
    public void requestLocationPermission() {
        numRequestLocation ++;

        SdmHandler.gLogger.putt("DeviceListActivity.requestLocationPermissions_background: %d\n", numRequestLocation);

        if (Build.VERSION.SDK_INT >= 23
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
            ActivityCompat.requestPermissions(this, perms, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Shown when the location dialog can no longer be displayed; its action sends the user to the
     * app settings and explains with a toast what to grant there.
     */
    public void showNoLocationSnackbar() {
        SdmHandler.gLogger.putt("DeviceListActivity.showNoLocationPermissionSnackbar\n");
        Snackbar.make(mButtonScan, R.string.location_permission_not_granted_sdm,
                Snackbar.LENGTH_LONG)
                .setAction("SETTINGS", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SdmHandler.gLogger.putt( "showNoLocationPermissionSnackbar.Snackbar.onClick\n");

                        // Opens application's Settings to manually enable permission.
                        openAppSettings();
                        Toast.makeText(getApplicationContext(), R.string.open_permission_and_grant_location_permission_to_disc_ble_sdm, Toast.LENGTH_LONG).show();
                    }
                }).show();
    }

    // Refreshes both lists every second while discovering
    protected void startDiscoverTimer() {
        ScannerHandler.gLogger.putt("DeviceListActivity.startDiscoverTimer\n");
        // Any earlier timer is stopped first, so at most one refresh timer runs.
        stopDiscoverTimer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Adapter changes have to run on the UI thread. Because getView compares found
                // times with the current time, each tick also turns green rows back to normal
                // after 7 s (paired) or 5 s (new) without a new report.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Collections.sort(mPairedDevices, mComparator);
                        mPairedDeviceList.notifyDataSetChanged();
                        mNewDeviceList.notifyDataSetChanged();
                    }
                });
            }
        };
        timer = new Timer();
        // The first refresh is after one second, then one every second until stopDiscoverTimer.
        timer.scheduleAtFixedRate(timerTask, 1000L, 1000L);
    }

    // Offers the alternate discovering mode if nothing was found within 15 seconds
    protected void startNoDevicesFoundTimer() {
        // The null check arms the timer once; stopNoDevicesFoundTimer sets it back to null, and
        // firstDiscovery keeps doDiscovery2 from calling this again.
        if (mNoDevicesFoundTimer == null) {
            ScannerHandler.gLogger.putt("DeviceListActivity.startNoDevicesFoundTimer\n");
            mNoDevicesFoundTask = new TimerTask() {
                @Override
                public void run() {
                    Log.d("DeviceListActivity", String.format("startNoDevicesFoundTimer.run() [checkBox:%b, CountFound:%d]",
                            mScanABoxCheckBox.isChecked(), numScanDevices));
                    ScannerHandler.gLogger.putt("DeviceListActivity.startNoDevicesFoundTimer.run() [checkBox:%b, CountFound:%d]\n",
                            mScanABoxCheckBox.isChecked(), numScanDevices);
                    // The task stops its own timer on its first run, so despite the 15-second
                    // period it runs only once.
                    stopNoDevicesFoundTimer();
                    // numScanDevices counts every named report since the Activity was created, so
                    // a single report suppresses the dialog; it is also skipped when the all-types
                    // checkbox is already ticked.
                    if (!mScanABoxCheckBox.isChecked() && numScanDevices == 0) {
                        // Runs on the timer thread, so the dialog is posted to the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showDialogAlternateDiscovering();
                            }
                        });
                    }
                }
            };
            mNoDevicesFoundTimer = new Timer();
            mNoDevicesFoundTimer.schedule(mNoDevicesFoundTask, 15000L, 15000L);
        }
    }

    /**
     * Can be called when nothing is running; both fields are nulled because a canceled Timer
     * cannot be scheduled again, and the next start creates new objects.
     */
    protected void stopDiscoverTimer() {
        ScannerHandler.gLogger.putt("DeviceListActivity.stopDiscoverTimer\n");
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Called from the task itself, from onDestroy and from nowhere else; nulling the fields lets
     * startNoDevicesFoundTimer arm a new timer.
     */
    protected void stopNoDevicesFoundTimer() {
        Log.d("DeviceListActivity", "stopNoDevicesFoundTimer()");
        if (mNoDevicesFoundTask != null) {
            mNoDevicesFoundTask.cancel();
            mNoDevicesFoundTask = null;
        }
        if (mNoDevicesFoundTimer != null) {
            mNoDevicesFoundTimer.cancel();
            mNoDevicesFoundTimer = null;
        }
    }

    /**
     * Sets the empty-list text, picks the title (the default when no reason was given, otherwise
     * the caller's title) and shows the new-devices section only after at least one scan was
     * stopped.
     */
    private void updatePairedEmptyState( ) {
        mTextViewEmpty.setText(R.string.none_paired_sdm);

        if(requestReason == -1) {
            setTitle(getResources().getString(R.string.select_device_sdm));
        }
        else {
            setTitle(strDialogAlertTitle);
        }

        if(numScan > 0) { // Did at least 1 scan
            View title = findViewById(R.id.lt_new_devices);
            if (title != null) {
                title.setVisibility(View.VISIBLE);
            }
        }
        else {
            View title = findViewById(R.id.lt_new_devices);
            if (title != null) {
                title.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Clears the filtered addresses so they can flash the icon again in the next scan, and clears
     * the last-seen times so no row stays green.
     */
    private void onDiscoveryFinished(boolean bForce ) {
            SdmHandler.gLogger.putt( "Discovery finished, number of discovery attempts: %d\n", numScan);
            mListDeviceFilter.clear();
            mButtonScan.setText(R.string.button_scan_sdm);
            discoveringFinished = false;
            mDiscoveredDevices.clear();

            mPairedDeviceList.notifyDataSetChanged();
            mNewDeviceList.notifyDataSetChanged();
            mNewTitle.setText(String.format("%s (%d)", getResources().getString(R.string.title_other_devices_sdm), mNewDevices.size()));

            progressBar.setVisibility(View.INVISIBLE);
    }

    private void onBluetoothDeviceFound(BluetoothDevice device, int rssi) {
        String strMAC = device.getAddress();
        // Reports that arrive after the scan was stopped are dropped.
        if (discoveringStatus == 0) {
            SdmHandler.gLogger.putt("--- We are in Stop. Not need the device: %s ---\n", strMAC);
            return;
        }
        String strName = device.getName();
        BluetoothClass bc = device.getBluetoothClass();
        String strDClass = getMajorClassName(bc != null ? bc.getMajorDeviceClass() : -1);
        SdmHandler.gLogger.putt("########FoundBluetoothDevice. DeviceType =%s #########\n", strDClass);
        // When the report carries no name, the adapter's cached remote device is asked for one.
        if (strMAC != null && strName == null) {
            if (bluetoothAdapter != null) {
                strName = bluetoothAdapter.getRemoteDevice(strMAC).getName();
                if (strName != null) {
                    SdmHandler.gLogger.putt("Oh eee! we have found name of device[%s]: %s\n", strMAC, strName);
                }
            }
        }
        long currentTime = System.currentTimeMillis();
        // Only reports with both a non-empty address and a non-empty name are handled; the others
        // are only logged in the else branch below.
        if (strMAC != null && strMAC.length() > 0 && strName != null && strName.length() > 0) {
            // Counted before the duplicate check, so repeated reports of the same device all
            // count.
            numScanDevices++;
            SioDevice pairedDevice = mPairedDevices.get(strMAC);
            if (pairedDevice != null) {
                // On a paired device's first sighting (found count 0) the discover time is stored
                // in both the device and the stored list and the paired list is re-sorted; every
                // sighting raises the count.
                if (pairedDevice.getNumFound() == 0) {
                    deviceStore.setDiscoverTime(pairedDevice, currentTime);
                    mDevicesList.updateDiscoverTime(strMAC, currentTime);
                    Collections.sort(mPairedDevices, mComparator);
                }
                pairedDevice.IncrementNumFound();
            }
            // Throttle example: first report at t=1000 stores 1000; a report at 1300 is within
            // 1000+500, stores 1300 and returns; a report at 1900 is not within 1300+500, so it is
            // processed. Reports arriving more often than every 500 ms keep moving the window and
            // keep being dropped.
            DiscoveredDevice dDevice = mDiscoveredDevices.get(strMAC);
            if (dDevice == null) {
                if (pairedDevice != null) {
                    mDiscoveredDevices.add(new DiscoveredDevice(pairedDevice, currentTime));
                    SdmHandler.gLogger.putt("Update mPairedDeviceList with discovered device\n");
                } else {
                    SioDevice foundDevice = new SioDevice(device.getName(), device.getAddress(), "", -1, -1, true, rssi);
                    mDiscoveredDevices.add(new DiscoveredDevice(foundDevice, currentTime));
                }
            } else {
                // Ignore repeated reports of the same device within 500 ms
                if (currentTime < dDevice.foundTime + 500L) {
                    dDevice.foundTime = currentTime;
                    return;
                }
                dDevice.foundTime = currentTime;
            }
            // A paired device is only updated in place (RSSI, missing name, device type) and never
            // enters the new-devices list.
            if (pairedDevice != null) {
                SdmHandler.gLogger.putt("Device already in paired list: (%s)%s rssi:%d\n", strName, strMAC, rssi);
                SioDevice dbDevice = mDevicesList.getDevice(strMAC);
                // RSSI -1 means no value was reported, so the stored RSSI is left as it was.
                if (rssi != -1) {
                    deviceStore.setRSSI(pairedDevice, rssi);
                    if (dbDevice != null) {
                        deviceStore.setRSSI(dbDevice, rssi);
                    }
                }
                if (dbDevice != null && (dbDevice.getDeviceName() == null || dbDevice.getDeviceName().length() == 0)
                        && strName != null && strName.length() > 0) {
                    SdmHandler.gLogger.putt("DeviceList.Update device BleName[%s]: %s\n", strMAC, strName);
                    deviceStore.setBleName(dbDevice, strName);
                }
                int bleDevice = UtilsSDM.isBLEDevice(device);
                int deviceType = pairedDevice.getDeviceType();
                // When the detected type differs from the listed type, both the listed device and
                // the stored copy get the new type, and the name is refreshed in the same step.
                if (bleDevice != deviceType) {
                    SdmHandler.gLogger.putt("DeviceList.Update device type[%s]: %d -> %d\n", strMAC, deviceType, bleDevice);
                    deviceStore.setDeviceType(pairedDevice, bleDevice);
                    if (dbDevice != null) {
                        deviceStore.setDeviceType(dbDevice, bleDevice);
                    }
                    String newName = device.getName();
                    String oldName = pairedDevice.getDeviceName();
                    if (newName != oldName) {
                        SdmHandler.gLogger.putt("DeviceList.Update device name[%s]: %s -> %s\n", strMAC, oldName, newName);
                        deviceStore.setDeviceName(pairedDevice, newName);
                        if (dbDevice != null) {
                            deviceStore.setDeviceName(dbDevice, newName);
                        }
                    }
                }
                mPairedDeviceList.notifyDataSetChanged();
                return;
            }
            BluetoothClass bcFound = device.getBluetoothClass();
            int majorDeviceClass;
            int deviceClass;
            if (bc != null) {
                majorDeviceClass = bcFound.getMajorDeviceClass();
                deviceClass = bcFound.getDeviceClass();
            } else {
                deviceClass = -1;
                majorDeviceClass = -1;
            }
            // UtilsSDM.isBLEDevice gives the type that is shown and filtered, unless the class
            // check below marks the device as HID (11).
            int bleDevice = UtilsSDM.isBLEDevice(device);
            // keyboard device class: the device is in HID mode
            if (deviceClass == 1344) {
                bleDevice = 11;
            }
            boolean listChanged;
            // audio/video devices (major class 1024) are not listed
            if (isDeviceAlreadyDiscovered(mNewDevices, strMAC, strName) || majorDeviceClass == 1024) {
                listChanged = false;
                // A device already listed only gets its time and RSSI refreshed, and only when an
                // RSSI was reported; excluded audio/video devices are never in the list, so
                // nothing changes for them.
                if (rssi != -1) {
                    SioDevice newDevice = mNewDevices.get(strMAC);
                    if (newDevice != null) {
                        deviceStore.setDiscoverTime(newDevice, currentTime);
                        deviceStore.setRSSI(newDevice, rssi);
                        listChanged = true;
                    }
                }
            } else {
                SdmHandler.gLogger.putt("Discovered device: (%s)%s DeviceType=%d [device class: %d]\n", strName, strMAC, bleDevice, deviceClass);
                // A rejected device is recorded for the icon flash and not listed. Its entry in
                // mDiscoveredDevices remains, so a report after the 500 ms window runs the filter
                // again, and turning the filter off lets it appear on its next report.
                if (!isAllowedByFilter(strName, bleDevice)) {
                    SdmHandler.gLogger.putt("--- Filter return ---\n");
                    addDeviceToFilter(strMAC);
                    return;
                }
                // The new row starts with the reported RSSI and the current time as its discover
                // time.
                SioDevice newDevice = new SioDevice(device.getName(), device.getAddress(), "", bleDevice, -1, true, rssi);
                deviceStore.setDiscoverTime(newDevice, currentTime);
                mNewDevices.add(newDevice);
                listChanged = true;
            }
            if (listChanged) {
                mNewDeviceList.notifyDataSetChanged();
                mNewTitle.setText(String.format("%s [%d]", getResources().getString(R.string.title_other_devices_sdm), mNewDevices.size()));
            }
        } else {
            String strLogName = strName == null ? "null" : strName;
            String strLogMAC = strMAC == null ? "null" : strMAC;
            SdmHandler.gLogger.putt("***** DeviceListActivity:found device without Name or Address: Addr:%s  Name:%s  *****\n", strLogMAC, strLogName);
        }
    }

    // Flags the filter icon for a while when a discovered device is hidden by the filter
    private void addDeviceToFilter(String strMAC) {
        boolean added = true;
        // An address already recorded in this scan does not flash the icon again.
        if (mListDeviceFilter.indexOf(strMAC) == -1) {
            mListDeviceFilter.add(strMAC);
            SdmHandler.gLogger.putt("DeviceListActivity. Add device in filter: %s\n", strMAC);
        } else {
            added = false;
        }
        // A flash starts only when none is pending: the icon switches to mode 2 and a new Timer
        // restores it via scheduleFilterTask.
        if (!checkfilter_trig && added) {
            setFilterMode(2);
            ts = new Timer();
            scheduleFilterTask();
        }
    }

    /**
     * Offers the labels in ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES; the chosen label becomes the
     * device's name in showUsbTypeDialog.
     */
    protected void showUsbTypeChoice(SioDevice sDevice) {
        String strTitle = getString(R.string.select_the_type_of_usb_device_sdm);
        showUsbTypeDialog(strTitle, ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES, sDevice);
    }

    /**
     * The dialog preselects the device's current BLE type; a type of -1 leaves no row selected.
     */
    protected void showBleTypeDialog(SioDevice sDevice) {
        int iChoice = sDevice.getBLEtype();
        String[] asDeviceName = new String[ConstantsSdm.BlE_DEVICE_NAME.length];
        System.arraycopy(ConstantsSdm.BlE_DEVICE_NAME, 0, asDeviceName, 0, ConstantsSdm.BlE_DEVICE_NAME.length);
        String strTitle = getString(R.string.select_the_type_of_ble_device_sdm);
        showBleTypeChoice(strTitle, asDeviceName, iChoice, sDevice);
    }

    /**
     * Handles a click in either list. Mode 0 comes from the paired list and mode 1 from the new
     * list; the reason decides whether the device is registered in the stored list or returned as
     * it is.
     */
    public void onDeviceItemSelected(AdapterView<?> av, View v, int arg2, long arg3, int nMode) {
        // Cancel discovery because it's costly and we're about to connect
        if((bluetoothAdapter != null) && (discoveringStatus == 1))
        {
            SdmHandler.gLogger.putt( "Stop Discovering.\n");
            // With a scan running, doDiscovery2 takes its stop branch, so numScan grows and
            // discoveringFinished is set.
            doDiscovery2();
        }
        SdmHandler.gLogger.putt( "Device item click.\n");


        // The item comes from the clicked list's adapter, so it is an entry of mPairedDevices or
        // mNewDevices, not the stored copy.
        SioDevice device = (SioDevice)av.getItemAtPosition(arg2);
        mSelectedSioDevice = device;


        int iReason = 0;
        iReason = requestReason;
        Intent intent = new Intent();

        // Both -1 (no reason) and 0 take the registration path; a positive reason skips straight
        // to returning the address and name.
        if(iReason <= 0){

            String address = mSelectedSioDevice.getDeviceAddr();

            BluetoothDevice dev = null;

            int deviceType = device.getDeviceType();

            // A BluetoothDevice is fetched only for types 1, 2 and 11; USB and other types leave
            // dev null, which skips the class check below.
            if ((deviceType == 2) || (deviceType == 1) || (deviceType == 11))
            {
                BluetoothAdapter bluetoothAdap = UtilsSDM.getBluetoothAdapter(this);
                dev =  bluetoothAdap.getRemoteDevice(address);
            }

            if ((dev != null)&&(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)) //18
            {
                int nType = -1;
                nType = dev.getType();
                // getType returns 0 for an unknown type, so only a known type replaces the stored
                // Bluetooth type.
                if(nType > 0) {
                    SdmHandler.gLogger.putt( "DeviceListActivity.onItemClick_custom. UpdateBluetoth Device Type: %d->%d\n", device.getBtDeviceType(), nType);
                    deviceStore.setBtDeviceType(device, nType);
                }
            }

            // A device already marked active is returned at once with a toast, skipping the type
            // dialogs and the stored-list update.
            if(mDevicesList.isDeviceActive(address))
            {
                Toast.makeText(this, R.string.device_is_already_in_list_sdm, Toast.LENGTH_SHORT).show();
                intent.putExtra(extraDeviceAddress, mSelectedSioDevice.getDeviceAddr());
                intent.putExtra(extraDeviceName, mSelectedSioDevice.getDeviceName());
                intent.putExtra(extraReason, requestReason);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return;
            }

            // For USB the serial number follows the same permission rule as in onFoundUSBDevice
            // before it is stored.
            if(mSelectedSioDevice.getDeviceType() == 4)
            {
                SdmHandler.gLogger.putt("Device onItemClick_custom USB\n");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    UsbDevice dev_usb = mSelectedSioDevice.getUsbDevice();
                    boolean serialValid = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                        if (usbManager != null && usbManager.hasPermission(dev_usb))
                            serialValid = true;
                    } else
                        serialValid = true;

                    if (serialValid) {
                        String snUSB = dev_usb.getSerialNumber();
                        deviceStore.setDeviceSN(mSelectedSioDevice, snUSB);
                    }
                }
            }
            else if (dev != null) {
                int nType = -1;

                BluetoothClass bc = dev.getBluetoothClass();

                if(bc != null) nType = bc.getDeviceClass();

                SdmHandler.gLogger.putt( "DeviceListActivity: BluetoothDeviceClass: %d\n", nType);

                // 1344: keyboard device class, the device is in HID mode
                if ((nType == 1344) && (!ScannerHandler.isDeviceITAG(dev.getName())) && (!ScannerHandler.isDeviceScanfob2Di(dev.getName())))
                {
                    // The toast and the HID message are shown and the method returns without a
                    // result, so the picker stays open.
                    String strMsg = String.format(getString(R.string._is_in_hid_mode_please_change_bluetooth_mode_to_connect_to_sdm), dev.getName());
                    Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
                    showHidModeDialog(dev.getName());
                    return;
                }
            }

            if(mSelectedSioDevice.getDeviceType()== 2 && nMode==1)   // BLE  (mode == 0 in common paired list, new - mode == 1)
            {
                int xTmp = -1;

                // A recognized name sets the BLE type directly and raises the need-to-read-name
                // counter in both the device and the stored list; an unknown name opens the type
                // dialog, which finishes the selection on OK.
                xTmp = getBleTypeFromName(mSelectedSioDevice.getDeviceName());
                if(xTmp == -1)
                {
                    showBleTypeDialog(mSelectedSioDevice);
                    return;
                }
                else{
                    int Need2Read = deviceStore.getNeedBleName(mSelectedSioDevice)+1;
                    deviceStore.setNeedBleName(mSelectedSioDevice, Need2Read);
                    mDevicesList.updateNeedToReadBleNameInDB(address,Need2Read);
                    deviceStore.setBLEtype(mSelectedSioDevice, xTmp);
                }
            }
            else if(mSelectedSioDevice.getDeviceType()==4){
                showUsbTypeChoice(mSelectedSioDevice);
                return;
            }

            // Set before finishing, so a finish callback from the scan just stopped does not start
            // a new one.
            IsLeavingDeviceList = true;

            // Update the last choice
            SdmHandler.gLogger.putt( "user selected device '%s' with MAC: %s\n", mSelectedSioDevice.getDeviceName(), mSelectedSioDevice.getDeviceAddr());
            // Saves the filter settings, marks the device active and adds it to the stored list or
            // updates the entry already there.
            savePreferences();
            deviceStore.setActive(mSelectedSioDevice, true);
            String mac = mSelectedSioDevice.getDeviceAddr();
            if (mDevicesList.getDevice(mac) == null)
            {
                mDevicesList.addDevice(mSelectedSioDevice);
            } else {
                mDevicesList.updateDeviceMainValue(mSelectedSioDevice);
            }
        } else {
            SdmHandler.gLogger.putt( "Device onItemClick_custom reason=%d\n", iReason);
        }

        // Create the result Intent and include the MAC address
        intent.putExtra(extraDeviceAddress, mSelectedSioDevice.getDeviceAddr());
        intent.putExtra(extraDeviceName, mSelectedSioDevice.getDeviceName());
        intent.putExtra(extraReason, requestReason);
        // Set result and finish this Activity
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    // So we need to ask user to change Bluetooth Mode to SPP and
    // Reconnect device to have possibility to get info from it if needed
    boolean showHidModeDialog(String strName)
    {
        String sMsg;

        SdmHandler.gLogger.putt("showHidModeDialod: %s\n", strName);

        sMsg = String.format("%s is in HID (keyboard) mode.\nBluetooth stack on this device may need to be reset, please restart this device", strName);
        // The message is handed to CallbacksSender.onShowDialog together with 5000; the method
        // returns true in every case and the caller ignores the value.
        CallbacksSender.getInstance().onShowDialog( sMsg, 5000);

        return true;
    }

    /**
     * Linear search by exact address; on a match, a non-empty reported name fills in an empty
     * listed name. A null or empty address, a null list or an exception give false.
     */
    boolean isDeviceAlreadyDiscovered(ArrayList<SioDevice> aDevices, String strMAC, String strName){
        SdmHandler.gLogger.putt( "isDeviceDiscovered. strMAC:%s Name:%s\n", strMAC, strName);
        if(strMAC == null || strMAC.length() < 1 || aDevices == null)
            return false;
        try {
            int xx = 0;
            for (xx = 0; xx < aDevices.size(); ++xx) {
                if (aDevices.get(xx).getDeviceAddr().contentEquals(strMAC)) {
                    if( !(strName == null || strName.length() == 0))
                    {
                        if(aDevices.get(xx).getDeviceName() == null || aDevices.get(xx).getDeviceName().length() == 0)
                        {
                            SdmHandler.gLogger.putt("isDeviceDiscovered. Update device name:%s\n", strName);
                            SioDevice tDev = aDevices.get(xx);
                            deviceStore.setDeviceName(tDev, strName);
                            aDevices.set(xx, tDev);
                        }
                    }

                    return true;
                }
            }
        }catch ( Exception e ){
            SdmHandler.gLogger.putt("isDeviceDiscovered. Exception:%s\n", e.getMessage());
            return false;
        }

        return false;
    }

    /**
     * Row n of the choices corresponds to BLE type n; the OK button completes the selection the
     * same way onDeviceItemSelected does.
     */
    private void showBleTypeChoice(String aTitle, String[] aDevice, int nChoice, SioDevice sDevice)
    {

        // check if already exists and select it: row n of the list is BLE type n
        int iSelected = nChoice;
        bleTypeChoice = iSelected;

        String[] arrOfStr = aDevice.clone();

        SdmHandler.gLogger.putt( "doshowchoice has %d records\n",  aDevice.length);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SdmHandler.gLogger.putt( "doshowchoice OK\n");
                // Examples: current type 3, user keeps 3 → no change besides setting type 3. User
                // picks 5 → need-to-read counter +1 and type 5. Current type -1 and no row picked
                // → bleTypeChoice is -1, the else branch runs and the type is set to -1.
                if( ((bleTypeChoice == nChoice)  || (bleTypeChoice == -1))
                        && (nChoice != -1))
                {
                    bleTypeChoice = nChoice;
                }
                else
                {
                    int Need2Read = deviceStore.getNeedBleName(mSelectedSioDevice)+1;
                    deviceStore.setNeedBleName(mSelectedSioDevice, Need2Read);

                    mDevicesList.updateNeedToReadBleNameInDB(mSelectedSioDevice.getDeviceAddr(), Need2Read);
                }

                deviceStore.setBLEtype(mSelectedSioDevice, bleTypeChoice);

                // Update the last choice
                savePreferences();
                deviceStore.setActive(mSelectedSioDevice, true);
                String mac = mSelectedSioDevice.getDeviceAddr();

                if (mDevicesList.getDevice(mac) == null)
                {
                    mDevicesList.addDevice(mSelectedSioDevice);
                } else {
                    mDevicesList.updateDeviceMainValue(mSelectedSioDevice);
                }
                // Create the result Intent and include the MAC address
                Intent intent = new Intent();
                intent.putExtra(extraDeviceAddress, mSelectedSioDevice.getDeviceAddr());
                intent.putExtra(extraDeviceName, mSelectedSioDevice.getDeviceName());
                intent.putExtra(extraReason, requestReason);

                // Set result and finish this Activity
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // Cancel closes only the dialog; no result is set and the picker stays open with
        // mSelectedSioDevice still set.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SdmHandler.gLogger.putt( "doshowchoice Cancel\n");
            }
        });

        try {
            // Any encoding failure is only printed and the dialog then has no title.
            builder.setTitle(new String(aTitle.getBytes("UTF8"), "UTF8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        builder.setSingleChoiceItems(arrOfStr, iSelected, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SdmHandler.gLogger.putt( "user BLE type: %s\n", ConstantsSdm.BlE_DEVICE_NAME[which]);
                bleTypeChoice = which;
            }
        });

        builder.create().show();

    }

    /**
     * Row 0 is preselected, so OK without touching the list picks the first label.
     */
    private void showUsbTypeDialog(String strTitle, String[] aDevice, SioDevice sDevice) {
        String [] arrOfStr = aDevice.clone();
        usbTypeChoice = 0;
        SdmHandler.gLogger.putt( "doshowchoice USB has %d records\n",  aDevice.length);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SdmHandler.gLogger.putt( "USB doshowchoice OK\n");
                IsLeavingDeviceList = true;
                savePreferences();
                deviceStore.setActive(mSelectedSioDevice,true);
                deviceStore.setBleName(sDevice, sDevice.getDeviceName());
                // The original USB name is kept as the BLE name and the device name becomes the
                // chosen label, for example ASSIGNED_USB_DEVICE_NAMES[2] when row 2 was picked;
                // the result Intent therefore carries the label.
                deviceStore.setDeviceName(sDevice, aDevice[usbTypeChoice]);
                String mac = sDevice.getDeviceAddr();
                if (mDevicesList.getDevice(mac) == null)
                {
                    mDevicesList.addDevice(sDevice);
                } else {
                    mDevicesList.updateDeviceMainValue(sDevice);
                }
                Intent intent = new Intent();
                intent.putExtra(extraDeviceAddress, mSelectedSioDevice.getDeviceAddr());
                intent.putExtra(extraDeviceName, mSelectedSioDevice.getDeviceName());
                intent.putExtra(extraReason, requestReason);

                // Set result and finish this Activity
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SdmHandler.gLogger.putt( "USB doshowchoice Cancel\n");
            }
        });
        try {
            builder.setTitle(new String(strTitle.getBytes("UTF8"), "UTF8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        builder.setSingleChoiceItems(arrOfStr, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SdmHandler.gLogger.putt("user USB type: %s\n", aDevice[which]);
                usbTypeChoice = which;
            }
        });
        builder.create().show();
    }

    /**
     * Rows are the deviceList labels with filterItem as the checked state, so the dialog opens
     * showing the current filter.
     */
    private void showMultiChoiceFilterDialog (String strTitle, String[] aDevice){
        String [] arrOfStr = aDevice.clone();

        SdmHandler.gLogger.putt( "doShowMultiChoice has %d records\n",  aDevice.length);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        try {
            builder.setTitle(new String(strTitle.getBytes("UTF8"), "UTF8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        DialogInterface.OnMultiChoiceClickListener multiListener = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                // Flags are written into filterItem at once, so closing with back or an outside
                // tap keeps the changes; they are stored only at the next savePreferences.
                if (isChecked){
                    // if the user checked the item, add it to the selected items
                    filterItem[which] = true;
                }else {
                    // else, if the item is already in the list, remove from the selected items
                    if (filterItem[which])
                        filterItem[which] = false;
                }
            }
        };
        builder.setMultiChoiceItems(arrOfStr, filterItem, multiListener);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog dialog1 = (AlertDialog) dialog;

                // Get the alert dialog ListView instance
                ListView listView = dialog1.getListView();

                // Get the alert dialog selected item's positions
                SparseBooleanArray sbArray = listView.getCheckedItemPositions();

                // OK prunes already-listed new devices when the list view reports any checked-item
                // entries.
                if (sbArray.size() > 0)
                {
                    clearFilteredDevices();
                }
            }
        });

        builder.setCancelable(true);
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Walks backwards so removing index i does not shift the indices still to be visited; devices
     * the current filter rejects are removed and the count is updated.
     */
    void clearFilteredDevices(){
        int i = 0;
        String strName = "";
        if(mNewDevices.size() > 0){
            for(i = mNewDevices.size() - 1; i >= 0; i--){
                strName = mNewDevices.get(i).getDeviceName();
                    if(!isAllowedByFilter(strName, mNewDevices.get(i).getDeviceType())){
                        SdmHandler.gLogger.putt("ClearFilterDevice.Remove:%s\n", strName);
                        mNewDevices.remove(i);
                    }
                }
            }
        mNewDeviceList.notifyDataSetChanged();
        mNewTitle.setText(String.format("%s (%d)", getResources().getString(R.string.title_other_devices_sdm), mNewDevices.size()));
        }

    // Restores the filter icon after 1.5 seconds
    public void scheduleFilterTask()
    {
        // Marks a flash as pending; the task below clears the mark when it restores the icon.
        checkfilter_trig = true;
        mFilterTimerTask = new TimerTask() {
            @Override
            public void run() {
                // post a runnable to the handler
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Restores the icon to on or off from filterEnabled, then clears
                                // the pending mark and cancels ts on the UI thread.
                                setFilterMode(filterEnabled?1:0);

                                cancelFilterTask();
                                ts.cancel();
                                ts.purge();
                            }
                        }
                );
            }
        };

        try {
            SdmHandler.gLogger.putt("DeviceListActivity schedule timer\n");
            // First run after 1500 ms; scheduling on an already canceled ts throws
            // IllegalStateException, which is only logged.
            ts.schedule(mFilterTimerTask, 1500, 1);
        } catch (Exception e) {
            SdmHandler.gLogger.putt("doTimerTask_check: Exception: %s\n", e.getMessage());
        }
        return;
    }

    /**
     * Row adapter for both lists; mode 0 applies the paired coloring rules, mode 1 the new-device
     * rules.
     */
    class DeviceListAdapter extends ArrayAdapter<SioDevice>  {
        Activity activity;
        int mode=0;
        SearchableList<SioDevice> mDevices;

        DeviceListAdapter(Activity activity, SearchableList<SioDevice> objects, int mode) {
            super(activity, R.layout.device_field_sdm, objects);

            this.mDevices = objects;
            this.activity = activity;
            this.mode = mode;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View rowView = convertView;
            DeviceViewHolder holder = null;

            if (rowView == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                holder = new DeviceViewHolder();
                rowView = inflater.inflate(R.layout.device_field_sdm, null);

                holder.textViewName = (TextView) rowView.findViewById(R.id.device_name);
                holder.textViewAddress = (TextView) rowView.findViewById(R.id.device_addr);
                holder.textViewDeviceType = (TextView) rowView.findViewById(R.id.device_type);
                holder.textViewRSSI = (TextView) rowView.findViewById(R.id.device_rssi);
                holder.textViewSerial = (TextView) rowView.findViewById(R.id.device_sn);
                rowView.setTag(holder);
            } else {
                holder = (DeviceViewHolder) rowView.getTag();
            }

            // When the stored list has the address, its copy supplies name, state, active flag,
            // type and RSSI, so connection changes reported by broadcast show up.
            SioDevice sDev = mDevices.get(position);
            String macaddr = sDev.getDeviceAddr();
            SioDevice dev1 = mDevicesList.getDevice(macaddr);
            if (dev1 != null) sDev = dev1;
            String strName = sDev.getDeviceName();
            String strSN = sDev.getDeviceSN();
            boolean ActiveDev = deviceStore.getActive(sDev);
            int nState = sDev.getDeviceState();
            int iType = sDev.getDeviceType();

            int iRssi = sDev.getRSSI();
            // Type codes map to labels: 2 BLE, 1 SPP, 11 HID, 4 USB, 5 LLRP; any other code shows
            // no label.
            if(iType == 2 ) {
                holder.textViewDeviceType.setText(R.string.ble_sdm);
            }
            else if(iType == 1){
                holder.textViewDeviceType.setText(R.string.spp_sdm);
            }
            else if( iType == 11){
                holder.textViewDeviceType.setText(R.string.hid_sdm);
            } else if(iType == 4) {
                holder.textViewDeviceType.setText(R.string.usb_sdm);
            } else if(iType == 5) {
                holder.textViewDeviceType.setText(R.string.llrp_sdm);
            }
            else holder.textViewDeviceType.setText("");

            // -1 means no RSSI was reported, so the field stays blank.
            if(iRssi != -1)
            {
                holder.textViewRSSI.setText(String.format(getString(R.string.rssi__db_sdm), iRssi));
            }
            else holder.textViewRSSI.setText("");

            if (strName == null) holder.textViewName.setText(R.string.name_not_detected_sdm);
            else holder.textViewName.setText(strName);
            holder.textViewAddress.setText(macaddr);
            int bBT_OFF = 0; // 1 - Bluetooth is on, 0 - otherwise
            bBT_OFF = UtilsSDM.getBluetoothState(DeviceListActivity.this);
            bBT_OFF = (bBT_OFF > 0) ? 1 : 0;
            DiscoveredDevice dDevice = mDiscoveredDevices.get(macaddr);
            if (macaddr != null)
            {
                // Paired colors are applied in order: black if stored, dark gray if not; green
                // when seen within 7 s with Bluetooth on; red for state 3 with Bluetooth on; blue
                // for the remote address last. Example: a stored, connected device seen 2 s ago
                // ends red, because the red check follows the green one.
                if(mode == 0){  // from paired list
                    if (mDevicesList.getDevice(macaddr) != null)  // Device is in DB
                    {
                        holder.textViewName.setTextColor(Color.BLACK);
                        holder.textViewDeviceType.setTextColor(Color.BLACK);
                    } else // Device is NOT in DB
                    {
                        holder.textViewName.setTextColor(Color.DKGRAY);
                        holder.textViewDeviceType.setTextColor(Color.DKGRAY);
                    }

                    if(dDevice != null && (bBT_OFF == 1)){    // Green
                        if(System.currentTimeMillis()< (dDevice.foundTime+7000L)) {
                            holder.textViewName.setTextColor(Color.GREEN);
                            holder.textViewDeviceType.setTextColor(Color.GREEN);
                        }
                    }

                    // Bold marks devices flagged active in the stored list.
                    if(ActiveDev){  // bold
                        holder.textViewName.setTypeface(null, Typeface.BOLD);
                        holder.textViewDeviceType.setTypeface(null, Typeface.BOLD);
                    } else {
                        holder.textViewName.setTypeface(null, Typeface.NORMAL);
                        holder.textViewDeviceType.setTypeface(null, Typeface.NORMAL);
                    }

                    if (nState == 3) {                  // RED if connected
                        if(bBT_OFF == 1) {
                            holder.textViewName.setTextColor(Color.RED);
                            holder.textViewDeviceType.setTextColor(Color.RED);
                        }
                    }
                }
                else if (mode == 1){  // from mNewDeviceList
                    // New-list rows are green when seen within the last 5 s with Bluetooth on, and
                    // black otherwise.
                    if(dDevice != null && (bBT_OFF == 1)){    // Green or BLACK
                        if(System.currentTimeMillis()< (dDevice.foundTime+5000L)) {
                            holder.textViewName.setTextColor(Color.GREEN);
                            holder.textViewDeviceType.setTextColor(Color.GREEN);
                        }
                        else {
                            holder.textViewName.setTextColor(Color.BLACK);
                            holder.textViewDeviceType.setTextColor(Color.BLACK);
                        }
                    } else {
                        holder.textViewName.setTextColor(Color.BLACK);
                        holder.textViewDeviceType.setTextColor(Color.BLACK);
                    }

                }
                // The address passed as extraBluesnapRemoteAddress is always drawn blue,
                // overriding every earlier color.
                if(macaddr.equals(remoteBlueSnapaddress))
                {
                    holder.textViewName.setTextColor(Color.BLUE);
                    holder.textViewDeviceType.setTextColor(Color.BLUE);
                }
                holder.textViewAddress.setText(macaddr);
            }
            else
                holder.textViewAddress.setText(R.string.address_not_detected_sdm);



            if (strSN != null) holder.textViewSerial.setText(strSN);
            else holder.textViewSerial.setText("");
            holder.textViewSerial.setText(mDevices.get(position).getDeviceSN());
            return rowView;
        }
    }

    /**
     * Caches the row's text views in the row tag so reused rows skip the findViewById lookups.
     */
    static class DeviceViewHolder {
        TextView textViewName;
        TextView textViewAddress;
        TextView textViewSerial;
        TextView textViewDeviceType;
        TextView textViewRSSI;
    }
    // Long click functionality...
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        String strAddress = "";
        String strName = "";


        SioDevice sDevices = null;

        if(position < mPairedDevices.size())
        {
            sDevices = mPairedDevices.get(position);
            strAddress = sDevices.getDeviceAddr();
            strName = sDevices.getDeviceName();

            SioDevice device;
            // Stored devices in state 3 or 2 cannot be removed: only a toast is shown and the
            // click is consumed.
            if ((device = mDevicesList.getDevice(strAddress)) != null &&
                    ((device == null || device.getDeviceState() == 3
                            || device.getDeviceState() == 2) )) {     // Device is in the DB
                Toast.makeText(this, R.string.please_disc_dev_to_remove_it_from_list_sdm, Toast.LENGTH_LONG).show();
            }
            else if (device != null) {
                // Devices in the DB are removed through the context menu (device_context), which
                // appears only when the long click is not consumed here.
                return false;
            }
            else {
                // ask user
                AlertDialog.Builder builder = new AlertDialog.Builder( this );

                builder.setTitle(R.string.remove_device_from_db_sdm);
                String msg = String.format(getString(R.string.forget_this_device_sdm), strName, strAddress);
                builder.setMessage(msg);
                // The confirmation removes a device that is bonded but not stored from the lists
                // and asks the stored list to delete its address; both list counts are refreshed.
                SioDevice finalSioDevices = sDevices;
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SdmHandler.gLogger.putt( "DeviceListActivity. %s = %B\n", msg, true);

                        String deviceAddress = finalSioDevices.getDeviceAddr();
                        mPairedDevices.remove(finalSioDevices);
                        mNewDevices.remove(deviceAddress);
                        mDevicesList.deleteDevice(deviceAddress);
                        mPairedDeviceList.notifyDataSetChanged();
                        mNewDeviceList.notifyDataSetChanged();
                        mNewTitle.setText(String.format("%s [%d]", getResources().getString(R.string.title_other_devices_sdm), mNewDevices.size()));
                        mPairedTitle.setText(String.format("%s [%d]", getResources().getString(R.string.title_paired_devices_sdm), mPairedDevices.size()));

                    }
                });

                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SdmHandler.gLogger.putt( "DeviceListActivity. %s = %B\n", msg, false);
                    }
                });
                builder.show();
            }
            return true;
        }
        else return false;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holds the filter toggle and the unpair entry; the filter icon is chosen in
        // onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.device_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.action_filter) {
            // Each tap flips the filter and updates the icon; the type dialog opens only when the
            // filter is switched on, and the setting is stored at the next savePreferences.
            filterEnabled = !filterEnabled;
            setFilterMode(filterEnabled?1:0);
            if (filterEnabled) {
                showFilterTypeDialog();
            }
            invalidateOptionsMenu();
            return true;
        }

        // The unpair screen's return lands in onActivityResult, which rebuilds the paired list.
        if (id == R.id.unpair_devices) {
            SdmHandler.gLogger.putt("DeviceListActivity. unpair_devices\n");
            openUnpairActivity();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        SdmHandler.gLogger.putt("DeviceListActivity onPause\n");
        // Stores the filter settings and stops any pending icon flash so its task does not run
        // while the screen is paused.
        savePreferences();
        cancelFilterTask();
        if (ts != null) {
            ts.cancel();
            ts.purge();
        }
        super.onPause();
    }

        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {

            MenuItem filter_menu_item = menu.findItem(R.id.action_filter);
            // From API 22 on, the theme-aware getDrawable overload is used; both branches pick the
            // same icons, and an unexpected status keeps the current icon.
            if (Build.VERSION.SDK_INT >= 22) {
                switch (mFilterStatus) {
                    case 0:
                        filter_menu_item.setIcon(getResources().getDrawable(R.drawable.filter_data_off_sdm, getApplication().getTheme()));
                        break;
                    case 1:
                        filter_menu_item.setIcon(getResources().getDrawable(R.drawable.filter_data_on_sdm, getApplication().getTheme()));
                        break;
                    case 2:
                        filter_menu_item.setIcon(getResources().getDrawable(R.drawable.filter_data_black_sdm, getApplication().getTheme()));
                        break;
                    default:
                        break;
                }
            }
            else {
                switch (mFilterStatus) {
                    case 0:
                        filter_menu_item.setIcon(getResources().getDrawable(R.drawable.filter_data_off_sdm));
                        break;
                    case 1:
                        filter_menu_item.setIcon(getResources().getDrawable(R.drawable.filter_data_on_sdm));
                        break;
                    case 2:
                        filter_menu_item.setIcon(getResources().getDrawable(R.drawable.filter_data_black_sdm));
                        break;
                    default:
                        break;
                }
            }
            return super.onPrepareOptionsMenu(menu);
        }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // For an ArrayAdapter the item id equals the position, so info.id indexes the paired
        // adapter; the stored entry is deleted and the paired count refreshed.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getItemId() == R.id.delete) {
            String deviceAddress = mPairedDeviceList.getItem((int) info.id).getDeviceAddr();
            mPairedDevices.remove(deviceAddress);
            mDevicesList.deleteDevice(deviceAddress);
            mPairedDeviceList.notifyDataSetChanged();
            mPairedTitle.setText(String.format("%s [%d]", getResources().getString(R.string.title_paired_devices_sdm), mPairedDevices.size()));
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        String strMAC = mPairedDeviceList.getItem(info.position).getDeviceAddr();
        if(mDevicesList.getDevice(strMAC) == null)
            return;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.device_context, menu);
        menu.setHeaderTitle( mPairedDeviceList.getItem(info.position).getDeviceName() );
    }

    @Override
    public void onResume()
    {
        SdmHandler.gLogger.putt( "DeviceListActivity onResume\n");
        // Reloads the filter flags and icon state from preferences each time the screen comes
        // back.
        loadPreferences(false);
        super.onResume();
    }

    /**
     * Defaults for flags never saved: indices 0 to 10 and 12 to 17 on, 11 and 18 to 42 off. On a
     * fresh install, therefore, the entry at index 42 is off and types mapped to it are hidden
     * while the filter is on.
     */
    private void loadPreferences (boolean loadFilterParams){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        filterEnabled = preferences.getBoolean("enable_device_filter", false);
        if (filterEnabled)
            mFilterStatus = 1;
        else
            mFilterStatus = 0;
        setFilterMode(mFilterStatus);

        for ( int i = 0; i < filterItem.length; ++i ) {
            String s = String.format("filter_item%d",i);
            if (  i<=10)  // for old choice list
                filterItem[i] = preferences.getBoolean(s, true);
            else if ((i >= 12) && (i <= 17))
                filterItem[i] = preferences.getBoolean(s, true);
            else filterItem[i] = preferences.getBoolean(s, false);
        }
        scanAllDevices = preferences.getBoolean("scan_all", false);
    }

    /**
     * Opens the multi-choice dialog over the deviceList labels.
     */
    protected void showFilterTypeDialog(){

        String strTitle = getString(R.string.device_type_filter_sdm);

        showMultiChoiceFilterDialog(strTitle, deviceList);

    }

    // 0 - filter off, 1 - filter on, 2 - a device was filtered out
    void setFilterMode(int nMode)
    {
        mFilterStatus = nMode;
        invalidateOptionsMenu();
    }

    /**
     * With the filter on, the name is matched to a list index: BLE (type 2) and SPP (type 1)
     * devices by name checks first, otherwise through ScannerHandler.detectScannerType and
     * mapScannerType. An index inside filterItem returns its flag, anything else rejects. Example:
     * detected type 3 maps to 4, so filterItem[4] decides.
     */
    boolean isAllowedByFilter(String strDeviceName, int iScannerType)
    {
        boolean isAllowed = true;
        if (filterEnabled)
        {
            isAllowed = false;
            int iDetectedType = -1;
            int iListType = -1;

            if (iScannerType == 2) {
                if (ScannerHandler.isDeviceSUH(strDeviceName)) iListType = 0;
                else if (ScannerHandler.isDeviceSNF(strDeviceName)) iListType = 1;
                else if (ScannerHandler.isDeviceRS4(strDeviceName)) iListType = 13;
                else if (ScannerHandler.isDeviceRS3(strDeviceName)) iListType = 14;
                else if (ScannerHandler.isDeviceEUA(strDeviceName)) iListType = 16;
                else if (ScannerHandler.isDeviceEUB4(strDeviceName)) iListType = 17;
                else if (ScannerHandler.isDeviceDB9(strDeviceName)) iListType = 18;
                else if (ScannerHandler.isDeviceNF2(strDeviceName)) iListType = 20;
                else if (ScannerHandler.isDeviceDX1(strDeviceName)) iListType = 21;
                else if (ScannerHandler.isDeviceCfRu5103(strDeviceName)) iListType = 22;
                else if (ScannerHandler.isDeviceBlueSnapRTS(strDeviceName)) iListType = 23;
                else if (ScannerHandler.isDeviceITAG(strDeviceName)) iListType = 24;
                else if (ScannerHandler.isDeviceCfRu5106(strDeviceName)) iListType = 36;
                else if (ScannerHandler.isDeviceCfRu5109(strDeviceName)) iListType = 37;
                else if (ScannerHandler.isDeviceNF4(strDeviceName)) iListType = 38;
            }
            else if (iScannerType == 1)
            {
                if (ScannerHandler.isDeviceRS3_SPP(strDeviceName)) iListType = 15;
            }

            if (iListType == -1) {
                iDetectedType = ScannerHandler.detectScannerType(strDeviceName, iScannerType == 2);
                iListType = mapScannerType(iDetectedType);
            }

            if ((iListType >= 0) && (iListType < filterItem.length))
                isAllowed = filterItem[iListType];

                SdmHandler.gLogger.putt( "CheckDeviceFilter.[%s] detectScannerType:%d ListType:%d result:%B\n", strDeviceName, iDetectedType, iListType, isAllowed);
             } else {
            isAllowed = true;
        }
        return isAllowed;
    }

    /**
     * Fills the 43 labels of the filter dialog, some taken from ConstantsSdm.BlE_DEVICE_NAME by
     * index and the rest literal. The order must stay aligned with the index numbers in
     * isAllowedByFilter, mapScannerType and the defaults in loadPreferences; index 42 is the entry
     * for types with no specific match.
     */
    void fillDeviceTypeNames()
    {
        deviceList[0] = ConstantsSdm.BlE_DEVICE_NAME[1];
        deviceList[1] = ConstantsSdm.BlE_DEVICE_NAME[0];
        deviceList[2] = "Scanfob\u00ae qid (aka qID-mini)";
        deviceList[3] = "Scanfob\u00ae 2006-LE";
        deviceList[4] = "Scanfob\u00ae 2006-SPP";
        deviceList[5] = "Scanfob\u00ae BB2 HF/Ni/UHF/Ui";
        deviceList[6] = "Scanfob\u00ae 4000i";
        deviceList[7] = "Scanfob\u00ae 2002i";
        deviceList[8] = "Scanfob\u00ae CS3070";
        deviceList[9] = "Scanfob\u00ae 3002i (OPN-3002i)";
        deviceList[10] ="idChamp 1128";
        deviceList[11] = "idChamp 1153";

        deviceList[12] = "idChamp-1862";

        deviceList[13] = ConstantsSdm.BlE_DEVICE_NAME[6];
        deviceList[14] = ConstantsSdm.BlE_DEVICE_NAME[2];
        deviceList[15] = "idChamp RS3 SPP";
        deviceList[16] = ConstantsSdm.BlE_DEVICE_NAME[5];
        deviceList[17] = ConstantsSdm.BlE_DEVICE_NAME[15];
        deviceList[18] = ConstantsSdm.BlE_DEVICE_NAME[3] + " or RTS or RSA";
        deviceList[19] = "Leica DISTO";
        deviceList[20] = "idChamp NF2 BLE";
        deviceList[21] = "idChamp DX1";
        deviceList[22] = "idChamp Ultra-RSA";
        deviceList[23] = "BlueSnap BLE RTS";
        deviceList[24] = "iTag";
        deviceList[25] = "BlueSnap GPS";
        deviceList[26] = "WiSnap bridge";
        deviceList[27] = "Remote BlueSnap bridge";
        deviceList[28] = "CHS7";
        deviceList[29] = "KDC200/KDC300";
        deviceList[30] = "Northwind";
        deviceList[31] = "vWand";
        deviceList[32] = "IP30";
        deviceList[33] = "Digiweigh DWP 101";
        deviceList[34] = "Digiweigh DWP 102";
        deviceList[35] = "Prime Scales PS-IN101";
        deviceList[36] = "idChamp RU5106";
        deviceList[37] = "idChamp RU5109";
        deviceList[38] = "idChamp NF4";
        deviceList[39] = "EziWeight Scales";
        deviceList[40] = "PosiTector";
        deviceList[41] = "Scanfob\u00ae PX-20";
        deviceList[42] = "Show unknown device types";

    }

    /**
     * The cases are the BluetoothClass.Device.Major values; the result is used only in log lines,
     * and -1 (no class) gives "unknown!".
     */
    private String getMajorClassName(int nMajorClass) {
        switch (nMajorClass) {
            case 0:
                return "MISC";
            case 256:
                return "COMPUTER";
            case 512:
                return "PHONE";
            case 768:
                return "NETWORKING";
            case 1024:
                return "AUDIO_VIDEO";
            case 1280:
                return "PERIPHERAL";
            case 1536:
                return "IMAGING";
            case 1792:
                return "WEARABLE";
            case 2048:
                return "TOY";
            case 2304:
                return "HEALTH";
            case 7936:
                return "UNCATEGORIZED";
            default:
                return "unknown!";
        }
    }

    // Maps the detected scanner type to an index in deviceList
    int mapScannerType(int iScannerType)
    {
        // Codes without a case keep -1, which isAllowedByFilter treats as rejected while the
        // filter is on; several codes share an entry, for example 6 and 7 both map to 5.
        int iListType = -1;
        switch (iScannerType)
        {
            case 0:  iListType = 42; break;  // Show devices of unidentified types
            case 1:  iListType = 29; break;
            case 2:  iListType = 30; break;
            case 3:  iListType = 4; break;
            case 6:  iListType = 5; break;
            case 7:  iListType = 5; break;
            case 8:  iListType = 32; break;
            case 10: iListType = 33; break;
            case 11: iListType = 34; break;
            case 12: iListType = 35; break;
            case 15: iListType = 28; break;
            case 16: iListType = 9; break;
            case 17: iListType = 10; break;
            case 18: iListType = 11; break;
            case 19: iListType = 31; break;
            case 20: iListType = 2; break;
            case 21: iListType = 3; break;
            case 22: iListType = 12; break;
            case 25: iListType = 8; break;
            case 26: iListType = 6; break;
            case 27: iListType = 7; break;
            case 29: iListType = 19; break;
            case 30: iListType = 25; break;
            case 37: iListType = 38; break;
            case 39: iListType = 39; break;
            case 40: iListType = 40; break;
            case 41: iListType = 41; break;
            case 100: iListType = 26; break;
            case 101: iListType = 27; break;
        }
        return iListType;
    }

    /**
     * Pairs a reported device with the time of its last report; foundTime is overwritten on every
     * later report, including throttled ones, and toString gives the address or "" when no device
     * is held.
     */
    class DiscoveredDevice {
        public SioDevice device;
        public long foundTime;

        DiscoveredDevice(SioDevice sd, long ft) {
            device = sd;
            foundTime = ft;
        }

        @Override
        public String toString() {
            if (device != null) return device.getDeviceAddr();
            else return "";
        }
    }

}

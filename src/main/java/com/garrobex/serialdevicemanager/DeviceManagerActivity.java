/*
 * An Android screen that lists the serial and Bluetooth scanner devices held by the shared
 * DeviceListSingleton and lets the user add, connect, disconnect, delete and configure them. It
 * also shows up to two built-in readers and accepts new devices from a device list, a QR scan, NFC
 * or an LLRP dialog. Each sub-screen is started with its own request code, and onActivityResult
 * routes the result back by that code. Two local broadcast receivers, registered in onCreate and
 * removed in onDestroy, refresh the list and drive progress dialogs, warnings and the LLRP dialog.
 * The fields floatingAddress, floatingWindowPending, messageDialogShowing and stayWindowPending
 * decide when the draggable FloatingWindow overlay opens after a connection.
 */
package com.garrobex.serialdevicemanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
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
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.garrobex.loggerlib.Logger;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReader;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReaderManager;
import com.garrobex.serialdevicemanager.devicemanager.BlueSnapSetup;
import com.garrobex.serialdevicemanager.devicemanager.BuiltInScannerSettings;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.ConnectionComparator;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.ScannerCommonParams;
import com.garrobex.serialdevicemanager.devicemanager.SdmCommonParams;
import com.garrobex.serialdevicemanager.devicemanager.SdmError;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.settings.CommonSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.CommonSettingsFragment;
import com.garrobex.serialdevicemanager.settings.ITagSettingActivitySDM;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is list of scanners
 */

public class DeviceManagerActivity extends BaseActivity implements com.garrobex.serialdevicemanager.DeviceAdapter.DeviceActionListener
{
    /**
     * Set in onCreate and cleared in onDestroy; SdmMessageReceiver dispatches most actions through
     * it and re-binds it to the enclosing activity if it finds it null.
     */
    public static DeviceManagerActivity instance=null;

    /**
     * Becomes true in onResume and false only in onDestroy, since onPause leaves it alone;
     * isScreenResumed therefore stays true while the screen is merely paused.
     */
    static boolean resumed = false;

    /**
     * True between onResume and onPause; startNoInteractionTimer does nothing while it is false,
     * and the timer tick opens no window unless it is still true.
     */
    static boolean active;

    /**
     * Indexed by the same scanner index as builtInReaderManager; the built-in settings result
     * (request 3) reads the constant-read flag and builtin_type from the entry at that index.
     */
    SearchableList<BuiltInScannerSettings> builtInScannerList;
    AlertDialog.Builder llrpDialogBuilder;
    AlertDialog llrpDialog;

    EditText llrpAddressInput;
    EditText llrpAliasInput;
    Button llrpScanButton;

    DeviceListSingleton deviceList;
    DeviceHandler deviceHandler;

    /**
     * Working copy shown by deviceAdapter. Every refresh refills it with FillActiveList, sorts it
     * with connectionComparator and then calls notifyDataSetChanged, because the adapter holds
     * this same list object.
     */
    private SearchableList<SioDevice> devices;

    public ArrayAdapter<SioDevice> deviceAdapter;
    ListView deviceListView;
    /**
     * The three progress dialogs are picked by the id given to handleProgressMessage: 0 selects
     * the first, 2 the second and 3 the third, each with its matching bold title view below.
     */
    ProgressDialog firstProgressDialog;
    ProgressDialog secondProgressDialog;
    ProgressDialog thirdProgressDialog;
    TextView firstProgressMessage;
    TextView secondProgressMessage;
    TextView thirdProgressMessage;

    /**
     * The arrays sized in onCreate have two slots, one per built-in reader row in the layout;
     * initBuiltInReaderViews fills both and wires only the slots of readers that are present.
     */
    RelativeLayout[] builtInReaderLayouts;
    ImageButton[] connectButtons;
    ImageButton[] settingsButtons;
    TextView[] readerNameViews;
    int[] readerIndexes;
    BuiltInReaderManager builtInReaderManager;

    SdmHandler sdmHandler;
    /**
     * Tells showPasswordDialog which screen to open once the entered password matches.
     */
    enum SettingsTarget {COMMON, BUILT_IN_SCANNER, BT_SCANNER}
    public FloatingWindow floatingWindow;
    SdmCommonParams commonParams;
    BlueSnapSetup blueSnapSetup;
    /**
     * Address of a device whose connect attempt returned 22 and is waiting for the
     * Bluetooth-enable screen (request 30); setConnection clears it at the start of every call.
     */
    String pendingAddress="";
    /**
     * Address picked from the device list whose next connected state (3) should open the floating
     * window; setConnectionState clears it on state 3 or state 1.
     */
    String floatingAddress="";
    /**
     * While a warning dialog is open, a connection that would open the floating window sets
     * floatingWindowPending instead; each way of closing the dialog then opens the window and
     * clears both flags.
     */
    boolean messageDialogShowing=false;
    boolean floatingWindowPending=false;
    Menu optionsMenu=null;
    SioLLRP llrp;
    ProgressBar llrpProgressBar;
    /**
     * Set whenever any device reports state 3; the next no-interaction timer tick opens a "Stay"
     * floating window and clears it, and the "Another" button also clears it.
     */
    boolean stayWindowPending=false;
    /**
     * The task and timer are created together in startNoInteractionTimer and cancelled and nulled
     * together in stopNoInteractionTimer.
     */
    TimerTask noInteractionTask=null;
    Timer noInteractionTimer=null;
    IntentFilter messageFilter;
    ConnectionComparator connectionComparator=new ConnectionComparator();
    /**
     * Remembered when a settings screen opens so that deviceHandler.settingsOpened(..., false) can
     * be sent even when the result carries no address.
     */
    String lastSettingsAddress="";

    SdmMessageReceiver sdmReceiver=null;
    /**
     * Receives the three LLRP local broadcasts registered in onCreate; it updates the views of the
     * most recent addLlrpReader dialog through the llrp* fields.
     */
    private BroadcastReceiver llrpReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SdmHandler.gLogger.putt("DeviceManagerActivity.LlrpReceiver: %s\n", intent.getAction());
            if (intent.getAction().equals("llrp_scan_progress_event"))
            {
                // Defaults of 0 and 1 keep the progress bar valid when an extra is missing.
                int current = intent.getIntExtra("current", 0);
                int max = intent.getIntExtra("max", 1);

                SdmHandler.gLogger.putt(String.format("scanProgress.  max:%d current:%d\n", max, current));
                llrpProgressBar.setVisibility(View.VISIBLE);
                // The maximum is only set at the first step of a scan: for current 1 and max 254
                // the bar gets max 254, and later events with current 2, 3 and so on only move the
                // progress.
                if (current <= 1)
                    llrpProgressBar.setMax(max);
                llrpProgressBar.setProgress(current);
            }
            else if (intent.getAction().equals("llrp_scan_finished_event"))
            {
                llrpScanButton.setText("Start scan LLRP readers");

                // On a finished scan the button text is reset first; the address and state extras
                // are read only to fill the dialog and show the toast.
                String addr = intent.getStringExtra("address");
                int iResult = intent.getIntExtra("state", 0);
                SdmHandler.gLogger.putt(String.format("scanFinished.  iResult:%d addr:%s\n", iResult, addr));
                if (llrpProgressBar != null)
                    llrpProgressBar.setVisibility(View.GONE);

                // Only state 0 copies the found address into the dialog's address field; any other
                // state just hides the progress bar.
                if (iResult == 0) //not break scan
                {
                    if (llrpAddressInput != null)
                        llrpAddressInput.setText(addr);

                    Toast.makeText(DeviceManagerActivity.this, String.format("Connected to the LLRP reader: %s", addr), Toast.LENGTH_LONG).show();
                }
            }
            else if (intent.getAction().equals("llrp_reader_state_event"))
            {
                String address = intent.getStringExtra("address");
                int iState = intent.getIntExtra("state",-1);
                // The dialog is dismissed and the list refreshed only when the reader reports
                // state 3 while the LLRP dialog is still open; events for other states are
                // ignored.
                if (iState == 3) // connected
                {
                    if(llrpDialog != null &&llrpDialog.isShowing())
                    {

                        SdmHandler.gLogger.putt("DeviceManagerActivity.LlrpReceiver.dismiss llrpDialog\n");
                        llrpDialog.dismiss();
                        updateDeviceList(address);
                    }
                }
            }
        }
    };


    // =======  METHODS ===================

    // ---------------------------------------------------------------------
    // Check Password

    private boolean isPasswordCorrect(String strEntered)
    {
        // The stored phrase is Base64-decoded and read as UTF-8, then compared with the entry by
        // String.equals, so the match is exact and case-sensitive.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String encodedPass= sharedPref.getString("sdm_settings_phrase", null);
        if(encodedPass != null)
        {
            byte[] data = Base64.decode(encodedPass, Base64.DEFAULT);

            String text;
            try
            {
                text = new String(data, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                SdmHandler.gLogger.putt("DeviceManagerActivity.isPasswordCorrect. UnsupportedEncodingException !!!!!!\n");
                return true;
            }
            return text.equals(strEntered);
        }
        else
        {
            return true;
        }
    }
    // ---------------------------------------------------------------------------------------
    // Shows the device settings activity for iTag device

    private void openITagSettings(String address)
    {
        // The overlay is closed before another screen is started so it does not stay above the
        // settings screen.
        if(floatingWindow != null)
            floatingWindow.close();


        Intent i = new Intent(this, ITagSettingActivitySDM.class);

        i.putExtra("address", address);
        // lastSettingsAddress and settingsOpened(true) are paired with request 10, whose result
        // case calls settingsOpened(lastSettingsAddress, false) whatever the result code.
        lastSettingsAddress =address;
        if(deviceHandler != null)
            deviceHandler.settingsOpened(address, true);

        startActivityForResult(i, 10);
    }
    // ---------------------------------------------------------------------------------------
    // Shows the dialog with data for a new LLRP device

    private void addLlrpReader()
    {
        // A new builder, layout and views are created each time, and the llrp* fields are rebound
        // to them so llrpReceiver writes into the dialog now on screen.
        ScannerHandler.gLogger.putt("addLlrpReader\n");
        llrpDialogBuilder = new AlertDialog.Builder(this);

        llrpDialogBuilder.setTitle("Add LLRP reader");
        llrpDialogBuilder.setCancelable(false);

        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_llrp_sdm, null);
        // Preferences are loaded before the alias, address and type below are read from llrp, so
        // the dialog opens with the last saved values.
        llrp.loadLlrpPreferences();


        llrpAliasInput = layout.findViewById(R.id.etAlias);
        llrpAddressInput = layout.findViewById(R.id.etIP);
        llrpAliasInput.setText(llrp.lastLllrpAlias);
        llrpAddressInput.setText(llrp.lastLllrpAddress);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, llrp.listLlrpType);

        dataAdapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);

        Spinner spinner = layout.findViewById(R.id.spinnerd_connect_type);
        spinner.setAdapter(dataAdapter);
        spinner.setPrompt("Connect type");
        spinner.setSelection(llrp.listLlrpType.indexOf(llrp.lastLllrpType));

        // The chosen type text is written back into llrp.lastLllrpType, which the scan button
        // later turns into a reader type with textToLlrpType.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id)
            {
                llrp.lastLllrpType = llrp.listLlrpType.get(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        llrpScanButton = (Button) layout.findViewById(R.id.buttonScanllrpReader);
        llrpProgressBar =layout.findViewById(R.id.ProgressBarScanllrpReader);
        llrpScanButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // One button toggles the scan: when no search runs it validates, saves and starts
                // one; otherwise it stops the running search and resets its label.
                if (!llrp.isSearchingReader())
                {
                    llrp.lastLllrpAlias= llrpAliasInput.getText().toString();
                    llrp.lastLllrpAddress= llrpAddressInput.getText().toString();
                    // The start address must pass validateIP before anything is saved or scanned;
                    // otherwise only a toast is shown.
                    if(UtilsSDM.validateIP(llrp.lastLllrpAddress))
                    {
                        llrp.saveLlrpPreferences();
                        llrpScanButton.setText("Stop scan LLRP readers");
                        // The reader config carries the typed address and the type chosen in the
                        // spinner; progress and results then come back through llrpReceiver.
                        com.garrobex.serialdevicemanager.llrp.ReaderConfig config = new com.garrobex.serialdevicemanager.llrp.ReaderConfig(llrp.lastLllrpAddress,
                                llrp.textToLlrpType(llrp.lastLllrpType));

                        startScanLlrp(llrpAddressInput.getText().toString(),
                                llrpAliasInput.getText().toString(),
                                config);

                    }
                    else
                    {
                        Toast.makeText(DeviceManagerActivity.this,"Please enter correct start IP address", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    llrpScanButton.setText("Start scan LLRP readers");
                    llrp.stopSearchReader();
                }

            }
        });

        llrpDialogBuilder.setView(layout);

        llrpDialogBuilder.setPositiveButton("Add", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Add validates the address again because it may have been edited after a scan,
                // then saves the entries and passes address and alias to sdmHandler.ConnectLLRP.
                if(UtilsSDM.validateIP(llrpAddressInput.getText().toString()))
                {
                    llrp.lastLllrpAlias= llrpAliasInput.getText().toString();
                    llrp.lastLllrpAddress= llrpAddressInput.getText().toString();
                    llrp.saveLlrpPreferences();

                    SdmHandler.gLogger.putt("DeviceManagerActivity.addLlrpReader. Addr:%s Name:%s\n", llrp.lastLllrpAddress, llrp.lastLllrpAlias);
                    sdmHandler.ConnectLLRP(llrp.lastLllrpAddress, llrp.lastLllrpAlias);
                }
                else
                {
                    Toast.makeText(DeviceManagerActivity.this,"Please enter correct IP address", Toast.LENGTH_LONG).show();
                }
            }
        });

        llrpDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        // The builder's dismiss listener exists only from API 17, so on older versions closing the
        // dialog does not stop a running search.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            llrpDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    llrp.stopSearchReader();
                }
            });
        }

        // Keeping the created dialog in llrpDialog lets llrpReceiver dismiss it when the reader
        // reports state 3.
        llrpDialog = llrpDialogBuilder.create();
        llrpDialog.show();
    }
    // --------------------------------------------------------------------------------------

    private void showDeviceList()
    {
        // Reason 0 marks a plain pick of a known device, which case 1 of onActivityResult handles
        // through setConnection instead of sdmHandler.connect.
        Intent i = new Intent(this, DeviceListActivity.class);

        i.putExtra(DeviceListActivity.extraReason, 0);

        startActivityForResult(i, 1);
        if(floatingWindow != null)
            floatingWindow.close();
    }



    public static boolean isScreenResumed()
    {
        // Static so other classes can ask without holding the activity; see the note on resumed
        // about pause.
        return resumed;
    }
    // --------------------------------------------------------------------------------------
    // Is password enabled?

    private boolean isPasswordEnabled()
    {
        // Needs both the enable flag and a non-empty stored phrase; with the flag on but no
        // phrase, settings open without a prompt.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean passwordEnabled=sharedPrefs.getBoolean("sdm_settings_password_enabled", false);
        String password=sharedPrefs.getString("sdm_settings_phrase", null);

        return (passwordEnabled&&(password!=null)&&(password.length()>0));
    }
    // --------------------------------------------------------------------------------------
    // Monitor EPC

    private void showMonitorEpc()
    {
        // Make intent with Monitor epc activity

        Intent show = new Intent(this, MonitorEPCActivity.class);


        // Show activity

        startActivity(show);	// Show this activity
    }
    // --------------------------------------------------------------------------------------
    // Setup bluesnap

    private void showSetupBluesnap()
    {
        SdmHandler.gLogger.putt("showSetupBluesnap\n");
        Intent i = new Intent(this, SetupBluesnapActivity.class);

        // Request 6 is handled in onActivityResult, which stores the BlueSnap values and asks the
        // user to power up the device.
        startActivityForResult(i, 6);
    }

    @SuppressLint("RestrictedApi")
    void initToolbar()
    {
        // The toolbar replaces the action bar and shows a back arrow; its home item is handled in
        // onOptionsItemSelected like the back key.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setCollapsible(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_sdm);
    }
// -----------------------------------------------------------------------
    // Read preferences for all scanners

    public void loadPreferencesOfDevices()
    {
        // Writes straight into the common params object held by deviceList, so other users of that
        // object see the new values at once; bAutoReconnect is always forced to false.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        SdmCommonParams commonSettings = deviceList.getCommonParams();

        // The old flag is kept so the last-device reconnect timer is restarted, with a 1000 value,
        // only when the preference actually changed.
        boolean bScanConnectLastDeviceOld = commonSettings.bScanConnectLastDevice;

        commonSettings.bSound_on_scan=settings.getBoolean("pref_sound_on_scan", false);
        commonSettings.bSound_on_scan_present=settings.getBoolean(CommonSettingsFragment.soundOnScanPresentKey, false);
        commonSettings.strSoundOnScanPresent=settings.getString(CommonSettingsFragment.soundFileOnScanPresentKey, "");

        commonSettings.bAutoReconnect=false;
        commonSettings.bSowBatt = settings.getBoolean("pref_enable_batt", true);

        commonSettings.bVibrateOnScan=settings.getBoolean("pref_vibrate_on_scan", true);
        commonSettings.bOutOfRangeAlarm=settings.getBoolean("pref_alarm_out_of_range", false);
        commonSettings.strSoundOnScan=settings.getString("pref_sound_file_on_scan_sdm", "");
        commonSettings.bSoundOnOutOfRange= settings.getBoolean("pref_alarm_out_of_range_sound_enable", false);
        commonSettings.strSoundOnOutOfRange= settings.getString("pref_alarm_out_of_range_sound", "");
        commonSettings.bOutOfRangeAlarmVibrate= settings.getBoolean("pref_alarm_out_of_range_vibrate", false);
        commonSettings.bLaunchAppWithScanData= settings.getBoolean("pref_launch_app_for_scan_data", true);
        commonSettings.bScanConnectLastDevice=settings.getBoolean("pref_scan_and_connect_last_device", false);

        SdmHandler.gLogger.putt("SdmHandler.loadPreferencesOfDevices: bSound_on_scan=%B\n", deviceList.getCommonParams().bSound_on_scan);

        if(bScanConnectLastDeviceOld != commonSettings.bScanConnectLastDevice)
            sdmHandler.connectLastDeviceTimer(commonSettings.bScanConnectLastDevice, 1000);
    }
// -------------------------------------------------------------------------------------------

    void prepareToClose()
    {
        // The timer and overlay are stopped and the result set to RESULT_OK, replacing the
        // RESULT_CANCELED set in onCreate; callers call finish right after.
        stopNoInteractionTimer();
        if(floatingWindow != null)
            floatingWindow.close();

        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
    }
// ----------------------------------------------------------------------------------

    protected void stopNoInteractionTimer()
    {

// Cancel existing countdown timer, and clear the timer object

        ScannerHandler.gLogger.putt("stopNoInteractionTimer\n");

        // Both references are nulled after cancelling because startNoInteractionTimer returns
        // early while noInteractionTimer is non-null; a cancelled Timer cannot be scheduled again.
        if (noInteractionTask != null)
        {
            noInteractionTask.cancel();

            noInteractionTask = null;
        }



        if (noInteractionTimer != null) {
            noInteractionTimer.cancel();

            noInteractionTimer = null;
        }
    }
// -----------------------------------------------------------------------
    // Empty list , or not depending on orientation

    void updateEmptyView()
    {
        // In landscape the empty text is always hidden; in portrait it shows only for an empty
        // list; any other orientation value leaves it as it was.
        int orientation = getResources().getConfiguration().orientation;
        TextView emptyText = (TextView)findViewById(android.R.id.empty);

        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            emptyText.setVisibility(View.GONE);
        }
        else
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if (devices.size() == 0)
                emptyText.setVisibility(View.VISIBLE);
            else
                emptyText.setVisibility(View.GONE);
        }
    }
// -----------------------------------------------------------------------
    // Result from activities like Device list , device settings , built in scanner settings

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // strResult collects the formatted MAC for the barcode and NFC cases; in the BlueSnap case
        // it is still empty when passed on, which has no effect because that prompt runs with
        // remote true.
        String strResult="";
        String connectedAddress;

        // Request codes: 1 device list, 2 device settings, 3 built-in settings, 4 common settings,
        // 5 overlay permission, 6 BlueSnap setup, 8 NFC, 10 iTag settings, 30 Bluetooth enable,
        // and the QR code set in connectViaQrCode.
        switch(requestCode)
        {
            case 1: // device list
                if(resultCode== Activity.RESULT_OK)
                {
                    connectedAddress= data.getExtras().getString(DeviceListActivity.extraDeviceAddress);
                    String deviceName= data.getExtras().getString(DeviceListActivity.extraDeviceName);
                    int iReason= data.getExtras().getInt(DeviceListActivity.extraReason);

                    SdmHandler.gLogger.putt("DeviceManagerActivity.onActivityResult. Selected device:%s  iReason=%d\n", connectedAddress, iReason);

                    // A positive reason comes from a list opened in a mode, such as 157 from
                    // openDeviceListForMode, and connects by address and name; reason 0 selects an
                    // existing device and connects it through setConnection.
                    if(iReason> 0)
                    {
                        sdmHandler.connect(connectedAddress, deviceName);
                    }
                    else
                    {
                        SioDevice device =deviceList.getDevice(connectedAddress);
                        if (device != null)
                        {
                            deviceList.updateCommonScanParams(connectedAddress);
                            SdmHandler.gLogger.putt("DeviceManagerActivity.onActivityResult. Selected[%s] Nmane=%s DeviceType=%d mRssi=%d strBle_name=%s\n",connectedAddress, device.getDeviceName(), device.getDeviceType(), device.getRSSI(), device.getBleName());
                            // floatingAddress is set after setConnection, which clears only
                            // pendingAddress, so the later state-3 broadcast for this address
                            // opens the floating window.
                            setConnection(device.getDeviceAddr(), 1);
                            floatingAddress = device.getDeviceAddr();
                        }
                    }
                }
                // The list is refilled and re-sorted whatever the result code, so a cancelled pick
                // still shows the current devices.
                deviceList.FillActiveList(devices);
                Collections.sort(devices, connectionComparator);
                deviceAdapter.notifyDataSetChanged();

                break;
            case 2: // device settings
                // On success the returned address is used to close the settings session; on any
                // other result lastSettingsAddress stands in for it.
                if (resultCode == Activity.RESULT_OK)
                {
                    connectedAddress= data.getExtras().getString(DeviceListActivity.extraDeviceAddress);
                    data.getExtras().getBoolean(DeviceListActivity.extraStatus);

                    if(deviceHandler != null)
                        deviceHandler.settingsOpened(connectedAddress, false);

                    SdmHandler.gLogger.putt("DeviceManagerActivity.onActivityResult. REQUEST_DEVICE_SETTINGS [%s]\n", connectedAddress);
                }
                else
                {
                    if(deviceHandler != null)
                        deviceHandler.settingsOpened(lastSettingsAddress, false);
                }
                deviceAdapter.notifyDataSetChanged();
                break;
            case 4: // common scanners settings
            {
                SdmHandler.gLogger.putt("DeviceManagerActivity.onActivityResult. REQUEST_COMMON_SCANNERS_SETTINGS\n");
                // Common params are reloaded first; the scan params compared below are a separate
                // object from deviceList and are pushed back only when something changed.
                loadPreferencesOfDevices();

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                boolean enableBattery = settings.getBoolean("pref_enable_batt", true);
                boolean vibrate = settings.getBoolean("pref_vibrate_on_scan", true);
                String soundFile = settings.getString("pref_sound_file_on_scan_sdm", "");
                boolean bSoundOnScan =settings.getBoolean(CommonSettingsFragment.soundOnScanKey, false);

                ScannerCommonParams prevCommon = deviceList.getCommonScanParams();
                // Captured before the fields below are overwritten, since after the assignments
                // the comparison would always be false.
                boolean batteryChanged = prevCommon.bSowBatt != enableBattery;

                // Any change, or a set auto-reconnect flag, pushes new params: toggling only
                // vibrate sends them to deviceList and deviceHandler but skips updateShowBattery.
                if(prevCommon.bAutoReconnect ||
                   prevCommon.bSowBatt != enableBattery ||
                   prevCommon.bVibrateOnScan != vibrate ||
                   prevCommon.bSound_on_scan != bSoundOnScan ||
                    !prevCommon.strSoundOnScan.equals(soundFile))
                {
                    prevCommon.bAutoReconnect=false;
                    prevCommon.bSowBatt = enableBattery;
                    prevCommon.bVibrateOnScan=vibrate;
                    prevCommon.bSound_on_scan=bSoundOnScan;
                    prevCommon.strSoundOnScan=soundFile;

                    SdmHandler.gLogger.putt("CommonScanParams WERE CHANGED\n");

                    deviceList.setCommonScanParams(prevCommon);

                    if(batteryChanged)
                        updateShowBattery();

                    deviceHandler.setAutoReConnect(false);
                }
            }
                break;

            case 3: // built-in device settings
                if (resultCode == Activity.RESULT_OK)
                {

                    int scannerIndex = data.getExtras().getInt("scanner_index");
                    SdmHandler.gLogger.putt("DeviceManagerActivity.onActivityResult. REQUEST_BULT_IN_DEVICE_SETTINGS [%d]\n", scannerIndex);

                    // A missing index extra reads as 0; indexes at or above the number of present
                    // readers are ignored.
                    if (scannerIndex < builtInReaderManager.CountBuildInReaderPresent())
                    {
                        String strN = String.valueOf(scannerIndex);
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                        // These keys are the ones the settings button in initBuiltInReaderViews
                        // wrote before starting the screen, with power defaulting to 15.
                        int power  = settings.getInt("pref_buildin_reader_power"+strN,15);
                        boolean constant_read_mode = settings.getBoolean("pref_buildin_constant_read_mode" + strN, false);
                        settings.getString("pref_buildin_region"+strN, "FCC");
                        String strTriggerScanKey=settings.getString("pref_trigger_scan_key_sdm"+strN,"");
                        boolean triggerWakeUpMode=settings.getBoolean("pref_buildin_trigger_wake_up_mode",false);
                        SdmHandler.gLogger.putt("DeviceManagerActivity.REQUEST_BULT_IN_DEVICE_SETTINGS[%d] power=%d  constant_read_mode=%B strTriggerScanKey=%s wakeup =%b\n",scannerIndex, power, constant_read_mode, strTriggerScanKey, triggerWakeUpMode);

                        if(builtInReaderManager != null && scannerIndex >=0)
                        {
                            // CModeCommand is sent only when the constant-read flag differs from
                            // the stored scanner entry, so an unchanged setting sends no command.
                            if(builtInScannerList.get(scannerIndex).constant_read_mode != constant_read_mode)
                                builtInReaderManager.CModeCommand(scannerIndex, constant_read_mode);
                            sdmHandler.updateBuiltInSettings(scannerIndex);

                            CallbacksSender.getInstance().onBuilInSettings(builtInScannerList.get(scannerIndex).builtin_type);
                        }
                    }
                }
                break;

            case 10: // iTag settings
                if(deviceHandler != null)
                    deviceHandler.settingsOpened(lastSettingsAddress, false);
                // data can be null here when the settings screen finishes without setting a
                // result, so the extra is read only when present.
                String address2=(data != null) ? data.getStringExtra(DeviceListActivity.extraDeviceAddress) : null;
                SdmHandler.gLogger.putt("DeviceManagerActivity.onActivityResult. REQUEST_ITAG_SETTINGS [%s]\n", address2);
                deviceAdapter.notifyDataSetChanged();
                break;

            case 30: // enable Bluetooth
                if(resultCode== RESULT_OK)
                {
                    int iBtState= UtilsSDM.getBluetoothState(this);

                    // Continues only when getBluetoothState reports 1 and a device was waiting;
                    // the progress dialog with id 0 is shown while Bluetooth comes up.
                    if((iBtState == 1) && (pendingAddress.length() > 0))
                    {
                        String progressMessage=String.format("Connection: %s", pendingAddress );
                        CallbacksSender.getInstance().ShowProgress(pendingAddress, 0, progressMessage, "Waiting for Bluetooth");
                        CallbacksSender.getInstance().ProgressMessage(pendingAddress,0,0, progressMessage, "Waiting for Bluetooth");

                        SdmHandler.gLogger.putt("DeviceManagerActivity.REQUEST_ENABLE_BT\n");
                        // The connect is delayed 1500 ms, and the device is looked up again when
                        // the runnable runs, so a device removed in the meantime is simply
                        // skipped.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                SdmHandler.gLogger.putt("DeviceHandler. postDelayed 200ms\n");

                                SioDevice device = deviceList!=null? deviceList.getDevice(pendingAddress):null;
                                if(device!= null && sdmHandler != null)
                                {
                                    SdmHandler.gLogger.putt("DeviceManagerActivity.REQUEST_ENABLE_BT[%s]%s Connect=%d DeviceType=%d blename=%s\n",pendingAddress, device.getDeviceName(), 1, device.getDeviceType(), device.getNeedBleName());
                                    int iResult=sdmHandler.connectDisconnect(1,device);
                                    if(iResult != 0)
                                    {
                                        Toast.makeText(DeviceManagerActivity.this, "SDM error: " + SdmError.getErrorString(iResult), Toast.LENGTH_SHORT).show();
                                    }
                                }

                            }
                        }, 1500);
                    }
                }
                break;

            case 5: // overlay permission
                // When the permission was granted any open overlay is replaced by a new "Another"
                // window; a refusal is only logged.
                if (Build.VERSION.SDK_INT >= 23 && requestCode == 5)
                {
                    if (Settings.canDrawOverlays(this))
                    {
                        SdmHandler.gLogger.putt("DeviceManagerActivity.SYSTEM_ALERT_WINDOW permission granted\n");
                        if(floatingWindow != null)
                            floatingWindow.close();
                        floatingWindow = new FloatingWindow(this, "Another");
                    }
                    else
                    {
                        SdmHandler.gLogger.putt("DeviceManagerActivity.SYSTEM_ALERT_WINDOW permission not granted\n");
                    }
                }
                break;
            case 49374: // barcode scan connect
            {
                String inputString;

                SdmHandler.gLogger.putt("DeviceManagerActivity.onActivityResult - REQUEST_BARCODE_SCAN_CONNECT\n");

                // parseActivityResult returns null when the request code is not the integrator's,
                // so the else branch handles cancellation.
                IntentResult scanningResult1 = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);                                       //here we get the result of the scan

                if (scanningResult1 != null)                                                                                                                 //here we process the result
                {
                    //we have Barcode scan content
                    if (scanningResult1.getContents() != null)
                    {
                        Toast toast = Toast.makeText(this, "Scanned: " + scanningResult1.getContents(), Toast.LENGTH_LONG);
                        toast.show();

                        inputString=scanningResult1.getContents();
                    }
                    else
                        inputString = "";

                    if(inputString==null)
                        inputString="";

                    // The text is upper-cased and every letter O becomes a zero, so "a4c138oe0f2b"
                    // becomes "A4C1380E0F2B" before its length is checked.
                    inputString=inputString.toUpperCase();
                    SdmHandler.gLogger.putt("have Barcode scan: %s\n", inputString);
                    inputString=inputString.replace("O", "0");
                    // A 12-character string gets colons after each of the first five pairs
                    // (offsets 0, 2, 4, 6, 8) plus the last pair: "A4C1380E0F2B" becomes
                    // "A4:C1:38:0E:0F:2B".
                    if(inputString.length() == 12)
                    {
                        for(int iloc=0;iloc<10;iloc+=2)
                        {
                            strResult +=inputString.substring(iloc,iloc+2) + ":";
                        }
                        strResult +=inputString.substring(10,12);
                    }
                    else
                    {
                        // A 17-character string is assumed to be colon-separated already and is
                        // passed on unchanged.
                        if(inputString.length() == 17)
                            strResult=inputString;
                        else
                        {
                            Toast toast = Toast.makeText(this, "Barcode is not MAC address. Please use code like 'AABBCCDDEEFF' or 'AA:BB:CC:DD:EE:FF'", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }

                    // connectBLE runs only when validateMAC accepts the formatted result;
                    // otherwise the toast shows the scanned text.
                    if(UtilsSDM.validateMAC(strResult)  == true)
                    {
                        sdmHandler.connectBLE(strResult);
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this, String.format("Address %s is not a valid Bluetooth address", inputString ), Toast.LENGTH_LONG);
                        toast.show();
                    }

                }
                else
                {
                    if(resultCode==RESULT_CANCELED)//got Cancelled button
                    {
                        SdmHandler.gLogger.putt("camera scan canceled\n");
                    }
                }
            }
            break;
            case 8: // NFC connect
            {
                String inputString = "";


                SdmHandler.gLogger.putt("DeviceManagerActivity.onActivityResult - REQUEST_NFC_CONNECT\n");
                if (resultCode == RESULT_OK)
                {
                    // A missing NFC_RESULT extra becomes an empty string, which falls to the
                    // length error and returns before any connect.
                    inputString = data.getStringExtra("NFC_RESULT");
                    if (inputString == null)
                        inputString = "";
                    SdmHandler.gLogger.putt("have NFC scan: %s\n", inputString);

                    // Same pair-splitting as the QR case, but without upper-casing or replacing
                    // letters; any length other than 12 or 17 returns early.
                    if (inputString.length() == 12)
                    {
                        for (int iloc = 0; iloc < 10; iloc += 2)
                        {
                            strResult += inputString.substring(iloc, iloc + 2) + ":";
                        }
                        strResult += inputString.substring(10, 12);
                    }
                    else if (inputString.length() == 17)
                        strResult = inputString;
                    else {
                        Toast toast = Toast.makeText(this, "Please use NFC data like 'AABBCCDDEEFF' or 'AA:BB:CC:DD:EE:FF'", Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    sdmHandler.connectBLE(strResult);
                }
                else if (resultCode == RESULT_CANCELED)
                {
                    SdmHandler.gLogger.putt("NFC scan canceled\n");
                }

            }
            break;
            case 6: // setup bluesnap
            {
                SdmHandler.gLogger.putt("DeviceManagerActivity.onActivityResult - REQUEST_SETUP_BLUESNAP\n");
                if(resultCode == RESULT_OK)
                {
                    // Mode 157 and the returned remote address, PIN and flags are stored in the
                    // shared BlueSnap setup; the prompt's OK then opens the device list in mode
                    // 157, which returns through case 1 with a positive reason.
                    blueSnapSetup.mBSmode = 157;
                    blueSnapSetup.m_strBsRemoteAddr = data.getStringExtra(SetupBluesnapActivity.extraRemoteAddress);
                    blueSnapSetup.m_strBsPin = data.getStringExtra(SetupBluesnapActivity.extraPin);
                    blueSnapSetup.m_bBsAutoConnect = data.getBooleanExtra(SetupBluesnapActivity.extraAutoConnect, false);
                    blueSnapSetup.m_bBsAuthen = data.getBooleanExtra(SetupBluesnapActivity.extraAuthentication, false);

                    showBluesnapPowerPrompt(strResult, true, getString(R.string.step_2_power_up_bluesnap_to_setup));
                }
            }
            break;

        }
    }

    // --------------------------------------------------------------------------------------
    // Handle back pressed

    @Override
    public void onBackPressed()
    {
        // The back key takes the same path as the toolbar home item: prepareToClose sets RESULT_OK
        // and the activity finishes without calling super.
        SdmHandler.gLogger.putt("DeviceManagerActivity.onBackPressed\n");

        prepareToClose();

        finish();
    }
    // --------------------------------------------------------------------------------------
    // Handle configuration changed

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // The empty text depends on orientation, so it is recomputed on every configuration
        // change.
        updateEmptyView();
    }
    // ---------------------------------------------------------------------
    // Activity created

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Many methods log through gLogger without a null check, so one is created here if none
        // exists yet.
        if(SdmHandler.gLogger == null)
        {
            SdmHandler.gLogger = new Logger();
            SdmHandler.gLogger.putt("DeviceManagerActivity. new Logger()!?!??!\n");
        }

        SdmHandler.gLogger.putt("DeviceManagerActivity.onCreate\n");

        setContentView(R.layout.device_manager_list_sdm);

        // Find the toolbar view inside the activity layout

        initToolbar();


        // Set an empty text view for the list

        TextView emptyText = (TextView)findViewById(android.R.id.empty);
        emptyText.setText(R.string.tap_plus_to_add_device_sdm);

// Initialize the devices list view
        deviceListView = (ListView)findViewById(R.id.list_devices);
        deviceListView.setEmptyView(emptyText);

        // Two slots match the two built-in reader rows; readerIndexes holds 0 and 1 for the button
        // listeners to capture.
        builtInReaderLayouts = new RelativeLayout[2];
        connectButtons = new ImageButton[2];
        settingsButtons = new ImageButton[2];
        readerNameViews = new TextView[2];
        readerIndexes=new int[2];
        for(int iloc=0;iloc<2;iloc++)
        {
            readerIndexes[iloc] =iloc;
        }

        // The reader manager and scanner list must be set before initBuiltInReaderViews, which
        // reads both.
        sdmHandler=SdmSingleton.getInstance();
        builtInReaderManager=sdmHandler.getBuildInReaderManager();
        builtInScannerList=sdmHandler.getBuiltInScannersSettingsList();
        initBuiltInReaderViews();

        FloatingActionButton fabAddDevice = (FloatingActionButton) findViewById(R.id.add_device);
        fabAddDevice.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDeviceList();
            }
        });
        // The add button is drawn at half opacity so it does not fully hide the list beneath it.
        fabAddDevice.setAlpha(0.5f);
        instance=this;

        // The default result stays RESULT_CANCELED unless prepareToClose replaces it.
        setResult(RESULT_CANCELED);
        deviceHandler= SdmSingleton.getInstance().getDeviceHandler();
        blueSnapSetup = SdmSingleton.getInstance().getBSSutupClass();
        deviceList=DeviceListSingleton.getInstance();

        // initDeviceList needs deviceListView and deviceList, both assigned above; the list it
        // fills is sorted only in the next lines.
        initDeviceList();

        deviceList.FillActiveList(devices);
        Collections.sort(devices, connectionComparator);
        deviceAdapter.notifyDataSetChanged();



        secondProgressDialog=new ProgressDialog(this);
        secondProgressDialog.setCanceledOnTouchOutside(false);

        firstProgressDialog=new ProgressDialog(this);
        firstProgressDialog.setCanceledOnTouchOutside(false);
        // Cancelling the first dialog, the one for id 0, tells deviceHandler to close its
        // Bluetooth connection progress.
        firstProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                deviceHandler.CloseProgressConnBT();
            }
        });

        thirdProgressDialog=new ProgressDialog(this);
        thirdProgressDialog.setCanceledOnTouchOutside(false);

        // The three progress title views share one bold, black, 18-size style with 12-pixel
        // padding; handleProgressMessage sets their text and uses them as custom titles.
        firstProgressMessage=new TextView(this);
        firstProgressMessage.setTypeface(Typeface.DEFAULT_BOLD);
        firstProgressMessage.setTextSize(18);
        firstProgressMessage.setTextColor(Color.BLACK);
        firstProgressMessage.setPadding(12, 12, 12, 12);

        thirdProgressMessage=new TextView(this);
        thirdProgressMessage.setTypeface(Typeface.DEFAULT_BOLD);
        thirdProgressMessage.setTextSize(18);
        thirdProgressMessage.setTextColor(Color.BLACK);
        thirdProgressMessage.setPadding(12, 12, 12, 12);

        secondProgressMessage=new TextView(this);
        secondProgressMessage.setTypeface(Typeface.DEFAULT_BOLD);
        secondProgressMessage.setTextSize(18);
        secondProgressMessage.setTextColor(Color.BLACK);
        secondProgressMessage.setPadding(12, 12, 12, 12);

        // Reports this screen as shown; onDestroy sends the matching (1, 0).
        CallbacksSender.getInstance().onShowActivity(1, 1);

        commonParams=deviceList.getCommonParams();

        llrp = SioLLRP.getInstance();

        // All three LLRP actions go to llrpReceiver through the local broadcast manager, so only
        // broadcasts sent inside this app arrive.
        IntentFilter llrpFilter = new IntentFilter("llrp_scan_progress_event");
        llrpFilter.addAction("llrp_scan_finished_event");
        llrpFilter.addAction("llrp_reader_state_event");
        LocalBroadcastManager.getInstance(this).registerReceiver(llrpReceiver,
                llrpFilter);
        // Each action added here has a branch in SdmMessageReceiver; the receiver and filter are
        // kept so onDestroy can unregister them.
        messageFilter = new IntentFilter("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE");
        messageFilter.addAction("com.garrobex.serialdevicemanager.action.MSG_FLOATING_WINDOW_DONE");
        messageFilter.addAction("com.garrobex.serialdevicemanager.action.MSG_FLOATING_WINDOW_ANOTHER");
        messageFilter.addAction("com.garrobex.serialdevicemanager.action.MSG_PROGRESS");

        messageFilter.addAction("com.garrobex.serialdevicemanager.action.MSG_UPDATE_DEVICE_LIST");
        messageFilter.addAction("com.garrobex.serialdevicemanager.action.MSG_SHOW_WARNING");
        messageFilter.addAction("com.garrobex.serialdevicemanager.action.MSG_ON_RECEIVE_DATA");
        messageFilter.addAction("com.garrobex.serialdevicemanager.action.MSG_UPDATE_BUILTIN_LEVEL");
        messageFilter.addAction("com.garrobex.serialdevicemanager.action.MSG_UPDATE_BLE_NAME");

        sdmReceiver = new SdmMessageReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(sdmReceiver, messageFilter);
        setTitle(getString(R.string.device_manager_sdm) + "1.7.81");
        SdmHandler.gLogger.putt("DeviceManagerActivity.onCreate2\n");
    }

    class SdmMessageReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Intents without an address extra get "---", so logging and the address comparisons
            // below never see null.
            String action=intent.getAction();
            String address=intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS");
            if (address == null)
                address = "---";

            if(SdmHandler.gLogger != null)
            {
                SdmHandler.gLogger.putt("DeviceManagerActivity.SdmBcastReceiver. [addr:%s] Action:%s\n", address, action);
            }

            // If instance was cleared, for example by onDestroy, the receiver re-binds it to the
            // activity that owns it before dispatching.
            if(instance == null)
            {
                if(DeviceManagerActivity.this != null)
                {
                    instance=DeviceManagerActivity.this;
                    if(SdmHandler.gLogger != null)
                    {
                        SdmHandler.gLogger.putt("DeviceManagerActivity.SdmBcastReceiver. got  DeviceManagerActivity.this !!!\n");
                    }
                }
                else
                {
                    if(SdmHandler.gLogger != null)
                    {
                        SdmHandler.gLogger.putt("DeviceManagerActivity.SdmBcastReceiver. DeviceManagerActivity.this really is null\n");
                    }
                }
            }

            if(instance != null)
            {
                if (action.equals("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE"))
                {
                    int connected = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", 0);
                    // The connection state goes straight to this activity; the other actions are
                    // dispatched through instance.
                    setConnectionState(address, connected);
                } else if (action.equals("com.garrobex.serialdevicemanager.action.MSG_PROGRESS"))
                {
                    int id = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_ID", 0);
                    int progress = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_TYPE", 0);
                    String strTitle = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_TITLE");
                    String strMessage = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE");
                    instance.handleProgressMessage(address, id, progress, strTitle, strMessage);
                } else if (action.equals("com.garrobex.serialdevicemanager.action.MSG_FLOATING_WINDOW_DONE"))
                {
                    instance.closeList();
                } else if (action.equals("com.garrobex.serialdevicemanager.action.MSG_FLOATING_WINDOW_ANOTHER"))
                {
                    // nothing to do here
                }else if (action.equals("com.garrobex.serialdevicemanager.action.MSG_UPDATE_DEVICE_LIST"))
                {
                    instance.updateDeviceList(address);
                } else if (action.equals("com.garrobex.serialdevicemanager.action.MSG_SHOW_WARNING"))
                {
                    // A missing duration extra is 0, which makes showWarning dismiss the dialog
                    // almost at once.
                    String strMessage = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE") ;
                    int iDuration =  intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_VALUE", 0 );
                    instance.showWarning(strMessage, iDuration);
                } else if (action.equals("com.garrobex.serialdevicemanager.action.MSG_ON_RECEIVE_DATA"))
                {
                    // Incoming scan data starts the 6-second no-interaction timer if it is not
                    // already running.
                    instance.startNoInteractionTimer();
                } else if (action.equals("com.garrobex.serialdevicemanager.action.MSG_UPDATE_BUILTIN_LEVEL"))
                {
                    int iValue = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_VALUE", 0);
                    // The address extra carries the reader name here; updateBuiltInBattery matches
                    // it against model strings.
                    instance.updateBuiltInBattery(address, iValue);
                }
                else if (action.equals("com.garrobex.serialdevicemanager.action.MSG_UPDATE_BLE_NAME"))
                {
                    String strName = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_NAME");
                    SdmHandler.gLogger.putt("DeviceManagerActivity.SdmBcastReceiver.MSG_UPDATE_BLE_NAME [%s]: %s\n", address, strName);
                    // The list is only redrawn; the new name is not stored by this activity.
                    deviceAdapter.notifyDataSetChanged();
                }
            }
            else
            {
                if(SdmHandler.gLogger != null)
                {
                    SdmHandler.gLogger.putt("DeviceManagerActivity.SdmBcastReceiver. m_instance = null\n");
                }
            }
        }

    }
    // --------------------------------------------------------------------------------------
    // Initialize options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.device_manager_menu, menu);
        // Kept so updateMenuWaitIcon can change the item later; before this runs, that method does
        // nothing.
        optionsMenu = menu;
        return true;
    }
    // --------------------------------------------------------------------------------------
    // Destroy the activity

    @Override
    public void onDestroy()
    {
        // The progress dialogs are dismissed and nulled, so a late progress message finds a null
        // dialog and returns without showing anything.
        super.onDestroy();
        resumed = false;
        active=false;

        SdmHandler.gLogger.putt("DeviceManagerActivity.onDestroy\n");

        //Close the dialog if it leaked
        if(secondProgressDialog != null)
        {
            secondProgressDialog.dismiss();
            secondProgressDialog = null;
        }

        if(firstProgressDialog != null)
        {
            firstProgressDialog.dismiss();
            firstProgressDialog = null;
        }

        if(thirdProgressDialog != null)
        {
            thirdProgressDialog.dismiss();
            thirdProgressDialog = null;
        }

        stopNoInteractionTimer();
        if (floatingWindow != null)
            floatingWindow.close();
        // instance is cleared before the receivers are unregistered, and onShowActivity(1, 0)
        // pairs with the (1, 1) sent in onCreate.
        instance=null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(llrpReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sdmReceiver);
        CallbacksSender.getInstance().onShowActivity(1, 0);

    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        SdmHandler.gLogger.putt("DeviceManagerActivity.onNewIntent\n");
    }

    // --------------------------------------------------------------------------------------
    // Handle menu item selection

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Any menu choice stops the no-interaction timer.
        stopNoInteractionTimer();
        if(id == android.R.id.home)
        {
            if(floatingWindow != null)
                floatingWindow.close();

            prepareToClose();

            finish();
            return true;
        }
        else
            if(id == R.id.common_option)
        {
            // With a password set, common settings open only through the dialog, which starts the
            // same activity with request 4 after a correct entry.
            if(isPasswordEnabled() == true)
            {
                showPasswordDialog(SettingsTarget.COMMON, null);
            }
            else
            {
                if (floatingWindow != null)
                    floatingWindow.close();

                // Open common settings for Bluetooth scanners

                Intent i=new Intent(this, CommonSettingsActivitySDM.class);
                startActivityForResult(i, 4);   // Show activity
            }
        }
        else
            if(id == R.id.action_wait_for_commection)
        {
            SdmHandler.gLogger.putt("DeviceManagerActivity.action_wait_for_commection\n");
            // The shared wait flag is flipped in commonParams, the action bar item is updated and
            // deviceHandler is told the new value.
            commonParams.bWaitForConnection=!commonParams.bWaitForConnection;

            updateMenuWaitIcon(commonParams.bWaitForConnection);

            deviceHandler.waitForConnection(commonParams.bWaitForConnection);

        }
        else
            if(id == R.id.action_bluesnap_setup)
        {
            SdmHandler.gLogger.putt("DeviceManagerActivity.action_bluesnap_setup\n");

            showSetupBluesnap();
        }
        else
            if(id == R.id.action_monitor_epc)
        {
            SdmHandler.gLogger.putt("DeviceManagerActivity.action_monitor_epc\n");

            showMonitorEpc();
        }
        else
            if(id == R.id.action_connect_via_qr)
        {
            SdmHandler.gLogger.putt("DeviceManagerActivity.action_connect_via_qr\n");
            connectViaQrCode();
        }
        else
            if(id == R.id.action_connect_via_nfc)
        {
            SdmHandler.gLogger.putt("DeviceManagerActivity.action_connect_via_nfc\n");
            connectViaNfc();
        }
        else
            if(id == R.id.action_connect_via_nfc_setup)
        {
            SdmHandler.gLogger.putt("DeviceManagerActivity.action_connect_via_nfc_setup\n");
            openNfcConnectSetup();
        }
        else
         if(id == R.id.action_llrp)
        {
            // After the LLRP dialog opens, the soft keyboard of the focused view is hidden, and
            // the item is reported as handled.
            addLlrpReader();
            View v = getCurrentFocus();
            if(v != null)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            return true;
        }
        // Items handled above without returning, and any unknown item, fall through to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }
    // --------------------------------------------------------------------------------------
    // Pause the activity

    @Override
    public void onPause()
    {
        super.onPause();

        active=false;
        if (floatingWindow != null)
            floatingWindow.close();

        SdmHandler.gLogger.putt("DeviceManagerActivity.onPause\n");
    }
    // --------------------------------------------------------------------------------------
    // Prepare options menu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.action_wait_for_commection);

        // The wait item is pinned to the action bar only while waiting is on, and hidden in the
        // overflow otherwise.
        if(commonParams.bWaitForConnection == true)
        {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        else
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return super.onPrepareOptionsMenu(menu);
    }
    // --------------------------------------------------------------------------------------
    // Resume activity

    @Override
    public void onResume()
    {
        SdmHandler.gLogger.putt("DeviceManagerActivity.onResume\n");
        super.onResume();

        // Both flags are set before updateEmptyView so the timer and overlay logic sees the screen
        // as active.
        resumed = true;
        active=true;
        updateEmptyView();
    }
// ---------------------------------------------------------------------
    // Update battery

    void updateShowBattery()
    {

        // The local list shadows the devices field and holds only connected devices.
        ArrayList<SioDevice> devices;

        SdmHandler.gLogger.putt("UpdateShowBattery\n");
        devices = deviceList.getConnectedList();

        int iPres=0;

        for (int iloc = 0; iloc < devices.size(); iloc++)
        {
            SioDevice device = devices.get(iloc);
            if(device == null)
                continue;

            // Only devices whose name isScanfob accepts get the show-battery command, with a 500
            // ms pause between commands on the calling thread: three such devices wait 0, 500 and
            // 500 ms.
            if(ScannerHandler.isDeviceScanfob(device.getDeviceName()))
            {
                {
                    SdmHandler.gLogger.putt("UpdateShowBattery. %d  [%s]%s\n",  iloc, device.getDeviceAddr(),device.getDeviceName());
                    if(iPres > 0)
                        SystemClock.sleep(500);
                    deviceHandler.setShowBattery(device.getDeviceAddr());
                    iPres++;
                }
            }
        }

    }

    // =========  Private methods   =====================

    private void openDeviceSettings(String address)
    {
        // Request 2 pairs with case 2 in onActivityResult, which closes the settings session on
        // deviceHandler.
        if(floatingWindow != null)
            floatingWindow.close();

        Intent i = new Intent(this, DeviceSettingsActivity.class);

        i.putExtra("address", address);

        lastSettingsAddress =address;
        if(deviceHandler != null)
            deviceHandler.settingsOpened(address, true);

        startActivityForResult(i, 2);
    }
// --------------------------------------------------------------------------------------
    // Update device list

    public void updateDeviceList(String address)
    {
        // The address is only logged; the whole list is refilled and re-sorted.
        SdmHandler.gLogger.putt("DeviceManagerActivity.UpdateDeviceList[%s]]\n", address);
        deviceList.FillActiveList(devices);
        Collections.sort(devices, connectionComparator);
        deviceAdapter.notifyDataSetChanged();

    }
// --------------------------------------------------------------------------------------
    // Close the list

    public void closeList()
    {
        // Reached from the MSG_FLOATING_WINDOW_DONE broadcast, sent by the overlay's Done button
        // or its countdown.
        prepareToClose();

        finish();
    }
// --------------------------------------------------------------------------------------
    // Start the no interaction timer which fires every 6 seconds

    protected void startNoInteractionTimer()
    {
        // Returns at once when inactive or already running, so repeated data events do not stack
        // timers.
        if(active == false)
            return;
        if (noInteractionTimer != null)
            return;

        ScannerHandler.gLogger.putt("startNoInteractionTimer\n");

        // Timer runs the task on its own thread, so the task posts to the main looper before
        // touching views or the overlay.
        noInteractionTask = new TimerTask()
        {
            public void run()
            {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // stayWindowPending is tested first, so checkOverlayPermission, which can
                        // open the permission screen, runs only when a window is actually wanted.
                        if(stayWindowPending && checkOverlayPermission() && active)
                        {

                            stayWindowPending=false;
                            if(floatingWindow != null)
                            {
                                floatingWindow.close();
                            }
                                floatingWindow = new FloatingWindow(DeviceManagerActivity.this, "Stay");

                        }
                    }
                });
            }
        };


        noInteractionTimer = new Timer();

        // First run after 6000 ms, then every 6000 ms until stopNoInteractionTimer; a window opens
        // only on ticks that find stayWindowPending set.
        noInteractionTimer.schedule(noInteractionTask, 6000, 6000);

    }
// --------------------------------------------------------------------------------------
    // Open dialog for password authentication

    private void showPasswordDialog(SettingsTarget targetSettings, String address)
    {
        // The typed text is masked as a password; Cancel just closes the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        alert.setMessage("Please enter password to access settings");
        alert.setView(input);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // An empty entry is rejected with its own toast before isPasswordCorrect is
                // called.
                if(!TextUtils.isEmpty(input.getText().toString()))
                {
                    if(isPasswordCorrect(input.getText().toString()))
                    {
                        if(targetSettings==SettingsTarget.COMMON)
                        {
                            if(floatingWindow != null)
                                floatingWindow.close();


                            startActivityForResult(new Intent(DeviceManagerActivity.this, CommonSettingsActivitySDM.class), 4);   // Show activity
                        }
                        else
                            if(targetSettings==SettingsTarget.BT_SCANNER)
                        {
                            // The same screen as without a password: iTag, LLRP or the generic one.
                            SioDevice device=deviceList.getDevice(address);
                            // Scanner type 35 selects the iTag screen and device type 5 the LLRP
                            // screen; any other device, or none found, goes to the generic
                            // settings screen.
                            if(device != null && ScannerHandler.detectScannerType(device.getDeviceName(), device.getDeviceType() == 2) == 35)
                                openITagSettings(address);
                            else if(device != null && device.getDeviceType() == 5) // LLRP
                                openLlrpSettings(address);
                            else
                                openDeviceSettings(address);
                        } else if(targetSettings==SettingsTarget.BUILT_IN_SCANNER)
                        {

                        }
                    }
                    else
                    {
                        Toast.makeText(DeviceManagerActivity.this,"Password is wrong",Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(DeviceManagerActivity.this,"Password field is empty",Toast.LENGTH_LONG).show();
                }
            }
        });

        alert.setNegativeButton(android.R.string.cancel, null);
        alert.show();
    }
// -----------------------------------------------------------------------
    // Update built in battery

    void updateBuiltInBattery(String strReaderName, int iLevel)
    {
        SdmHandler.gLogger.putt("onBatteryLevel (updateBuiltInBattery %s, level:%d\n", strReaderName, iLevel);

        // Negative levels are ignored and values above 100 are clamped, so 130 is shown as 100%.
        if (iLevel < 0)
            return;

        if (iLevel > 100)
            iLevel = 100;


        String level = "";
        int iPos = 0;
        iPos = 0;

        int iReaders = builtInReaderManager.CountBuildInReaderPresent();


        // Every present reader is checked, and a later match overwrites level and iPos; when
        // nothing matches, level stays empty and no view changes.
        for (int idx = 0; idx < iReaders; idx++)
        {
            int iBuiltType = builtInReaderManager.getBuiltInReaderType(idx);
            // The types matched here are 12 and 6, and the label is built only when the reader
            // name contains the matching model string. iPos becomes the slot of that reader.
            switch (iBuiltType)
            {
                case 12:
                    if (strReaderName.contains("LFR1115"))
                    {
                        level = String.format("%s %d%%", getResources().getString(R.string.r1115_barcode_sdm), iLevel);
                        iPos = idx;
                    }

                    break;
                case 6:
                    if (strReaderName.contains("A9-UHF"))
                    {
                        level = String.format("%s %d%%", getResources().getString(R.string.a9_uhf_sdm), iLevel);
                        iPos = idx;
                    }

                    break;
                default:
                    break;
            }
        }

        if (level.length() > 0)
        {
            // Below 15 the label turns red and a low-battery notification uses the out-of-range
            // sound: name "A9-UHF" at 12 on a type-6 reader in slot 1 shows red "…12%" in slot 1
            // and notifies.
            if (iLevel < 15)
            {
                readerNameViews[iPos].setTextColor(Color.RED);

                sdmHandler.showAutoDismissNotification("Battery", strReaderName + iLevel + "%", true, deviceList.getCommonParams().strSoundOnOutOfRange, false, "SDM_Channel_low_battery");
            }
            else
            {
                readerNameViews[iPos].setTextColor(Color.BLACK);
            }
            readerNameViews[iPos].setText(level);
        }
    }
// ---------------------------------------------------------------------------------------
    // Show message in a snackbar

    private void showSnackbar(String strMessage)
    {
        // The snackbar stays until its OK action is tapped; raising the text view's line limit to
        // 20 lets long reader info show in full.
        Snackbar snackbar= Snackbar.make(findViewById(R.id.add_device), strMessage, Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                    }
                });
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setMaxLines( 20 );  // show multiple line
        snackbar.show();
    }

// ---------------------------------------------------------------------------------------
    // Set connection state of a device

    private void setConnectionState(String address, int connState)
    {
        // Each call refills and sorts the list and clears floatingWindowPending before applying
        // the new state.
        SdmHandler.gLogger.putt("DeviceManagerActivity.setConnectionState[%s] [state=%d] [FloatingAddress=%s]\n", address, connState, floatingAddress );

        deviceList.FillActiveList(devices);
        Collections.sort(devices, connectionComparator);

        deviceAdapter.notifyDataSetChanged();
        floatingWindowPending=false;
        if(connState==3) // connected
        {
            // Any connection arms the "Stay" overlay for the next timer tick and scrolls the list
            // back to the top.
            stayWindowPending=true;
            deviceListView.smoothScrollToPosition(0);
        }
        // Only the address picked from the device list triggers the "Another" window: shown at
        // once on state 3, deferred while a warning dialog is open, and forgotten on state 1.
        if(floatingAddress.equals(address))
        {
            if (connState == 3) {
                if (messageDialogShowing==false) {
                    floatingAddress="";
                    if (checkOverlayPermission()) {
                        if (floatingWindow != null)
                            floatingWindow.close();
                        floatingWindow = new FloatingWindow(this, "Another");
                    }
                }
                else
                {
                    floatingWindowPending=true;
                }
            } else {
                if (connState == 1) // disconnected
                    floatingAddress = "";
            }
        }
    }
    // --------------------------------------------------------------------------------------
    // Show reader info

    @Override
    public void selectDevice(String address)
    {
        SioDevice device =deviceList.getDevice(address);
        if(device != null)
        {
            // The snackbar appears only when the device has non-empty reader info; unknown
            // addresses do nothing.
            String strInfo=device.getReaderInfo();
            if(strInfo.length() > 0)
            {
                showSnackbar(String.format("%s[%s]\n\n%s", device.getDeviceName(), address, strInfo));
            }
        }
    }
    // --------------------------------------------------------------------------------------
    // Open general settings for LLRP

    private void openLlrpSettings(String address)
    {
        // Without a stored config the type falls back to LLRP; XARRAY and XSPAN open the Octane
        // screen and other types the RSSI threshold screen, with the type passed as its ordinal.
        com.garrobex.serialdevicemanager.llrp.ReaderConfig readerConfig = llrp.addrToLlrpParams(address);
        com.garrobex.serialdevicemanager.llrp.ReaderType type= com.garrobex.serialdevicemanager.llrp.ReaderType.LLRP;

        if (readerConfig != null)
            type = readerConfig.type;

        SdmHandler.gLogger.putt("openLlrpSettings: %s, TYPE: %s\n", address, type.name());

        Intent i;

        if(type== com.garrobex.serialdevicemanager.llrp.ReaderType.XARRAY || type== com.garrobex.serialdevicemanager.llrp.ReaderType.XSPAN)
        {
            i = new Intent(this, OctaneLlrpSettingsActivity.class);
        }
        else
        {
            i = new Intent(this, ThresholdLlrpRSSI.class);
        }

        i.putExtra("address", address);
        i.putExtra("llrptype", type.ordinal());

        startActivityForResult(i, 9);
    }
// ---------------------------------------------------------------------------------------
    // Show warnings

    public void showWarning(String strMessage, int iDuration)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Serial Device Manager")
                .setMessage(strMessage);

        // The flag is raised before the dialog shows so that a connection arriving meanwhile is
        // deferred through floatingWindowPending.
        messageDialogShowing=true;
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int whichButton)
            {
                messageDialogShowing=false;
                if(floatingWindowPending)
                {
                    floatingWindowPending=false;
                    floatingAddress="";
                    if(checkOverlayPermission())
                    {
                        if(floatingWindow != null)
                            floatingWindow.close();
                        floatingWindow=new FloatingWindow(DeviceManagerActivity.this,"Another");
                    }
                }
            }
        });

        // The OK button, the timed runnable and the dismiss listener each clear the flag and open
        // a pending window; since floatingWindowPending is cleared by whichever runs first, the
        // window opens once.
        final AlertDialog dialog = builder.create();
        dialog.show();

        final Handler handler = new Handler();
        final Runnable runnable = new Runnable()
        {

            @Override
            public void run()
            {

                // The timed dismiss is skipped while the activity is finishing, and does nothing
                // if the dialog is already gone.
                if (!isFinishing())
                {
                    if ((dialog != null) && dialog.isShowing())
                    {
                        dialog.dismiss();
                        messageDialogShowing = false;
                        if (floatingWindowPending)
                        {
                            floatingWindowPending = false;
                            floatingAddress = "";
                            if (checkOverlayPermission())
                            {
                                if (floatingWindow != null)
                                    floatingWindow.close();
                                floatingWindow = new FloatingWindow(DeviceManagerActivity.this, "Another");
                            }
                        }
                    }
                }
            }
        };

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInter)
            {
                messageDialogShowing=false;
                // Removing the runnable stops the delayed dismiss from running after the dialog
                // has been closed another way.
                handler.removeCallbacks(runnable);
                if(floatingWindowPending)
                {
                    floatingWindowPending=false;
                    floatingAddress="";
                    if(checkOverlayPermission())
                    {
                        if(floatingWindow != null)
                            floatingWindow.close();
                        floatingWindow=new FloatingWindow(DeviceManagerActivity.this,"Another");
                    }
                }

            }
        });

        // The delay is iDuration milliseconds: 3000 keeps the warning for 3 seconds, and 0
        // dismisses it on the next loop pass.
        handler.postDelayed(runnable, iDuration);

    }
    // --------------------------------------------------------------------------------------
    // Show the wait-for-connection item in the action bar when waiting

    public void updateMenuWaitIcon(boolean bWaiting)
    {
        // Does nothing until onCreateOptionsMenu has stored the menu; the item's placement follows
        // commonParams.bWaitForConnection.
        if(optionsMenu != null)
        {
            MenuItem menuItem = optionsMenu.findItem(R.id.action_wait_for_commection);
            if(commonParams.bWaitForConnection == true)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            else
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        }
    }
    // --------------------------------------------------------------------------------------
    // Check overlay permission, request it if missing

    public boolean checkOverlayPermission()
    {
        boolean bResult=true;
        // From API 23, a missing overlay permission shows a toast, opens the system permission
        // screen with request 5 and returns false; older versions always return true.
        if(Build.VERSION.SDK_INT >= 23)
        {
            if(!Settings.canDrawOverlays(this))
            {
                bResult = false;
                Toast.makeText(this, R.string.permission_denied_sdm, Toast.LENGTH_LONG).show();
                //start a new activity to request permission
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));

                startActivityForResult(intent, 5);

            }
        }
// else we have permission anyway
        return bResult;
    }
    // --------------------------------------------------------------------------------------
    // Handle message from the list

    @Override
    public void deleteDevice(String address, boolean bDelete)
    {
        // bDelete true removes the device from deviceList; false only marks it inactive, and both
        // refresh the list and the empty view.
        stopNoInteractionTimer();

        if(bDelete == true)
        {
            deviceList.deleteDevice(address);
        }
        else
        {
            deviceList.setActiveDevice(address, false);

        }
        deviceList.FillActiveList(devices);
        // Sort by connected state
        Collections.sort(devices, connectionComparator);
        deviceAdapter.notifyDataSetChanged();  // Force update list

        updateEmptyView();
    }
    // --------------------------------------------------------------------------------------
    // Handle message from the adapter

    @Override
    public void setConnection(String address, int iConnect)
    {
        stopNoInteractionTimer();

        int iResult;
        // Cleared first, so only the latest attempt that hit a disabled adapter is resumed by the
        // request-30 result.
        pendingAddress="";
        SioDevice device=deviceList.getDevice(address);
        if(device != null)
        {
            SdmHandler.gLogger.putt("handleMessage.MESSAGE_CONNECT[%s]%s Connect=%d DeviceType=%d blename=%s\n",address, device.getDeviceName(), iConnect, device.getDeviceType(), device.getBleName());
            iResult=sdmHandler.connectDisconnect(iConnect,device,this);

            // Result 22 opens the Bluetooth-enable screen and records the address only after
            // startActivityForResult returns, so a missing screen leaves pendingAddress empty.
            if(iResult == 22) // Bluetooth disabled
            {
                try
                {
                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 30);
                    pendingAddress=address;
                }
                catch (ActivityNotFoundException exception)  //catch if Bluetooth is not available
                {
                    SdmHandler.gLogger.putt("unable to enable bluetooth: %s\n", exception.toString());
                    Toast.makeText(this, R.string.unable_to_yurn_bl_on_sdm, Toast.LENGTH_LONG).show();
                }
            }
            else if(iResult != 0)
            {
                // Any other non-zero result is shown through SdmError's text.
                Toast.makeText(this, "SDM error: "+ SdmError.getErrorString(iResult), Toast.LENGTH_SHORT).show();

            }
        }
    }
    // --------------------------------------------------------------------------------------
    // Settings from the list

    @Override
    public void openSettings(String address)
    {
        stopNoInteractionTimer();

        // When a password is set, settings for Bluetooth scanners go through the password dialog,
        // and a correct password opens the screen chosen below.
        if(isPasswordEnabled() == true)
        {
            showPasswordDialog(SettingsTarget.BT_SCANNER, address);
        }
        else
        {
            SioDevice device=deviceList.getDevice(address);
            int iType=0;
            if(device != null)
            {
                iType=device.getDeviceType();
                if(ScannerHandler.detectScannerType(device.getDeviceName(), device.getDeviceType() == 2) == 35)
                {
                    openITagSettings(address);
                    return;
                }
            }

            if(iType == 5) // LLRP
                openLlrpSettings(address);
            else
                openDeviceSettings(address);
        }
    }
    // --------------------------------------------------------------------------------------
    // Handle messages from the application

    private void handleProgressMessage(String address, int id, int progress, String strTitle, String strMessage)
    {
        // Ids 0, 2 and 3 select the kept dialogs; any other id works on the fresh dialog created
        // here.
        ProgressDialog dlg = new ProgressDialog(this);
        TextView mProgressMessageView=new TextView(this);
        if(id==0)
        {
            dlg=firstProgressDialog;
            mProgressMessageView = firstProgressMessage;
        }
        else
            if(id==2)
            {
                dlg=secondProgressDialog;
                mProgressMessageView = secondProgressMessage;
            } else if(id==3)
            {
                dlg=thirdProgressDialog;
                mProgressMessageView = thirdProgressMessage;

                // For id 3, a show request while the dialog is open becomes a message update, so
                // the dialog is not dismissed and shown again.
                if(dlg.isShowing())
                {
                    if(progress==0)
                    {
                        progress=1;
                    }
                }
            }

        // After onDestroy has nulled the kept dialogs, messages for ids 0, 2 and 3 return here.
        if(dlg == null)
            return;

        // Progress 0 dismisses and re-shows with the new title and message, 1 changes only the
        // message of an open dialog, 2 closes it and, for id 0, redraws the list.
        switch(progress)
        {
            case 0:
                if(dlg.isShowing())
                {
                    dlg.dismiss();
                }

                mProgressMessageView.setText(strTitle);
                dlg.setCustomTitle(mProgressMessageView);
                dlg.setMessage(strMessage);
                dlg.show();
                break;

            case 1:
                if(dlg.isShowing())
                {
                    dlg.setMessage(strMessage);
                }
                break;
            case 2:     //done
                if(dlg.isShowing())
                    dlg.dismiss();

                if(id==0)
                    deviceAdapter.notifyDataSetChanged();

                break;
        }
    }

    protected void showBluesnapPowerPrompt(final String address, final boolean remote, String prompt)
    {
        AlertDialog.Builder notificationDialog = new AlertDialog.Builder(this);

        SdmHandler.gLogger.putt("askForPowerOnBluesnap\n");
        notificationDialog.setTitle(getString(R.string.bluesnap_setup));
        notificationDialog.setMessage(prompt);
        notificationDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // With remote true the address is ignored and the device list opens in mode 157;
                // otherwise the given address is connected directly.
                if(remote)
                {
                    openDeviceListForMode( 157, getString(R.string.bluesnap_setup_tap_bluesnap));
                }
                else
                {
                    setConnection(address, 1);
                }
            }
        });
        notificationDialog.show();
    }


// --------------------------------------------------------------------------------------
    // Open device list activity

    private void openDeviceListForMode(int iMode, String strMessage)
    {
        // The stored BlueSnap remote address goes to the list; the result returns as request 1
        // with a non-zero reason.
        Intent profileActivityIntent = new Intent(this, DeviceListActivity.class);
        profileActivityIntent.putExtra(DeviceListActivity.extraReason, iMode);
        profileActivityIntent.putExtra(DeviceListActivity.extraTitle, strMessage);
        profileActivityIntent.putExtra(DeviceListActivity.extraBluesnapRemoteAddress, blueSnapSetup.m_strBsRemoteAddr);

        if(floatingWindow != null)
            floatingWindow.close();

        startActivityForResult(profileActivityIntent, 1);
    }
// --------------------------------------------------------------------------------------
    // Request camera permission

    private static void requestCameraPermission(final Context context)
    {
        Activity activity = (Activity)context;

        // With a rationale due, a dialog explains the need first; either way request code 1 leads
        // back to onRequestPermissionsResult.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA))
        {
            new androidx.appcompat.app.AlertDialog.Builder(context)
                    .setMessage("This app needs permission to use The phone Camera in order to activate the Scanner")
                    .setPositiveButton("Allow", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            ActivityCompat.requestPermissions((Activity)context, new String[] {Manifest.permission.CAMERA}, 1);
                        }
                    })
                    .show();
        }
        else
        {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

////////////////////////////////////////////////////////////////////////
// Start Scan LLRP READER
    private void startScanLlrp(String address, String sAlias,
                   com.garrobex.serialdevicemanager.llrp.ReaderConfig readerConfig)
    {
        SdmHandler.gLogger.putt("StartScanLLRP. sAddress=%s sAlias=%s \n", address, sAlias);
        // The bar is reset to 0 and shown before the search starts; later steps arrive through
        // llrpReceiver.
        llrpProgressBar.setVisibility(View.VISIBLE);
        llrpProgressBar.setProgress(0);
        llrp.startSearchReader(address, readerConfig);

    }

/////////////////////////////////////////////////////////////////////
    // Floating window

    public class FloatingWindow
    {

        /**
         * The overlay is a panel added to the WindowManager, counting down from iNumbers seconds;
         * it can be dragged, and closes through Done, Another or the end of the countdown.
         */
        WindowManager windowManager = null;
        LinearLayout panel=null;
        /**
         * Counts ticks left: after 1, 2 and 3 seconds the label shows 3, 2 and 1, and at 4 seconds
         * the value reaches 0, the window closes and DONE is broadcast.
         */
        int iNumbers=4;
        boolean bStop=false;


        TextView timerText;
        private Handler handler;
        private Runnable postroutine;
        public FloatingWindow(Context context, String strAnotherButton)
        {
            SdmHandler.gLogger.putt("FloatingWindow.Create\n");

            windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);

            panel=new LinearLayout(context);
            LinearLayout.LayoutParams lLlayoutParameter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            panel.setBackgroundColor(Color.WHITE);
            panel.setLayoutParams(lLlayoutParameter);
            panel.setOrientation(LinearLayout.VERTICAL);
            WindowManager.LayoutParams params;
            // Below API 26 the panel uses TYPE_SYSTEM_ALERT, from 26 TYPE_APPLICATION_OVERLAY;
            // FLAG_NOT_FOCUSABLE keeps key input with the window beneath.
            if(Build.VERSION.SDK_INT < 26)
                 params= new WindowManager.LayoutParams(
                         WindowManager.LayoutParams.WRAP_CONTENT,
                         WindowManager.LayoutParams.WRAP_CONTENT,
                         WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                         WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                         PixelFormat.TRANSLUCENT);
            else
                params= new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

            // Centered, then shifted 200 pixels down; dragging changes x and y from here.
            params.gravity = Gravity.CENTER;
            params.x = 0;
            params.y = 200;


            View v=getLayoutInflater().inflate(R.layout.floating_panel_sdm, panel, true);



            timerText=v.findViewById(R.id.txTimer);

            Button buttonDone=(Button)v.findViewById(R.id.button_done);
            Button buttonAgain=(Button)v.findViewById(R.id.button_another);
            buttonAgain.setText(strAnotherButton);

            buttonDone.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SdmHandler.gLogger.putt("FloatingWindow.button_done\n");

                    // The Done broadcast reaches SdmMessageReceiver, which calls closeList and so
                    // finishes this activity.
                    close();
                    CallbacksSender.getInstance().sendLocalBroadcastMessage("com.garrobex.serialdevicemanager.action.MSG_FLOATING_WINDOW_DONE");
                }
            });

            buttonAgain.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SdmHandler.gLogger.putt("FloatingWindow.button_another\n");
                    // The Another broadcast has no handling in the receiver; the click only closes
                    // the panel and cancels the pending "Stay" window.
                    close();
                    CallbacksSender.getInstance().sendLocalBroadcastMessage("com.garrobex.serialdevicemanager.action.MSG_FLOATING_WINDOW_ANOTHER");
                    stayWindowPending=false;
                }
            });

            windowManager.addView(panel, params);

            panel.setOnTouchListener(new View.OnTouchListener()
            {
                double x;
                double y;
                double pressedX;
                double pressedY;
                // paramsT is the same object as params, so the changes made while dragging are the
                // ones passed to updateViewLayout.
                WindowManager.LayoutParams paramsT = params;

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            // Drag offset from the press point: press at (500, 900) with params
                            // (0, 200), move to (530, 880) and the panel goes to (30, 180).
                            x = paramsT.x;
                            y = paramsT.y;

                            pressedX = event.getRawX();
                            pressedY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            paramsT.x = (int) (x + (event.getRawX() - pressedX));
                            paramsT.y = (int) (y + (event.getRawY() - pressedY));

                            if (windowManager != null && panel != null)
                                windowManager.updateViewLayout(panel, params);
                        default:
                            break;
                    }
                    // Returning false leaves the touch to the panel's normal handling.
                    return false;
                }
            });

            handler = new Handler();

            postroutine=new Runnable()
            {
                public void run()
                {
                    // Once close has run, a tick that was already executing stops here instead of
                    // re-posting itself.
                    if(bStop == true)
                    {
                        SdmHandler.gLogger.putt("FloatingWindow.Timer.bStop\n");
                        return;
                    }

                    iNumbers--;
                    // While ticks remain, the next one is posted before the label is updated with
                    // the seconds left.
                    if(iNumbers > 0)
                    {
                        if(handler != null)
                            handler.postDelayed(postroutine, 1000);

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (timerText != null)
                                {
                                    SdmHandler.gLogger.putt("FloatingWindow.Timer = %d sec\n", iNumbers);
                                    timerText.setText(String.format(getString(R.string.window_will_be_closed_sdm), iNumbers));
                                }
                            }
                        });
                    }
                    else
                    {
                        close();
                        SdmHandler.gLogger.putt("FloatingWindow.Timer finished\n");
                        CallbacksSender.getInstance().sendLocalBroadcastMessage("com.garrobex.serialdevicemanager.action.MSG_FLOATING_WINDOW_DONE");
                    }
                }
            };

            if(handler != null)
                handler.postDelayed(postroutine, 1000);

        }

        public void close()
        {
            // bStop and removeCallbacks halt the countdown; nulling panel makes later calls skip
            // removeView, so close can be called more than once.
            bStop=true;
            if(handler != null)
                handler.removeCallbacks(postroutine);
            if (windowManager != null && panel != null)
            {
                SdmHandler.gLogger.putt("FloatingWindow.Close()\n");
                windowManager.removeView(panel);
                panel = null;
            }
        }
    }

    private void connectViaNfc()
    {
        // Request 8 returns the NFC_RESULT string to case 8 of onActivityResult.
        Intent i = new Intent(this, NFCBLEConnect.class);
        startActivityForResult(i, 8);
    }

    // The camera permission asked for by connectViaQrCode (request 1) starts the QR scan once granted.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 1 is the camera request; the QR scan starts only when the first result is
        // granted.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            connectViaQrCode();
    }

    private void connectViaQrCode()
    {
        // The integrator's request code is set to the one onActivityResult handles as the barcode
        // connect; without camera permission the permission request runs first.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            IntentIntegrator scanIntegrator=new IntentIntegrator(this);
            scanIntegrator.setRequestCode(49374);
            scanIntegrator.setOrientationLocked(true);
            scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            scanIntegrator.setPrompt("SDM: Connect BLE via QR code");
            scanIntegrator.setCameraId(0);
            scanIntegrator.setBeepEnabled(true);
            scanIntegrator.setBarcodeImageEnabled(true);
            scanIntegrator.initiateScan();
        }
        else
        {
            requestCameraPermission (this);
        }
    }

    private void openNfcConnectSetup()
    {
        // Started without a result, so nothing is handled when the setup screen closes.
        Intent i = new Intent(this, NFCBLEConnectSetup.class);
        startActivity(i);
    }

    private void initBuiltInReaderViews()
    {
        // Both rows are bound whether or not readers exist, but listeners, visibility and names
        // are set only for the first CountBuildInReaderPresent slots, which must be at most 2.
        if(builtInReaderManager != null)
        {
            int iReaders = builtInReaderManager.CountBuildInReaderPresent();
            SdmHandler.gLogger.putt("DeviceManagerActivity.initBuiltInReaderViews, count readers: %d\n", iReaders);
            int iBuildInType = 0;

            builtInReaderLayouts[0] = (RelativeLayout) findViewById(R.id.build_in_readers);

            connectButtons[0] = (ImageButton) findViewById(R.id.btnConnectDisconnect);
            settingsButtons[0] = (ImageButton) findViewById(R.id.btnSettings);
            readerNameViews[0] = (TextView) findViewById(R.id.device_type_name);
            connectButtons[0].setImageResource(R.drawable.ic_menu_disconnect_sdm);
            readerNameViews[0].setTextColor(Color.BLACK);

            builtInReaderLayouts[1] = (RelativeLayout) findViewById(R.id.build_in_readers2);
            connectButtons[1] = (ImageButton) findViewById(R.id.btnConnectDisconnect2);
            settingsButtons[1] = (ImageButton) findViewById(R.id.btnSettings2);
            readerNameViews[1] = (TextView) findViewById(R.id.device_type_name2);
            connectButtons[1].setImageResource(R.drawable.ic_menu_disconnect_sdm);
            readerNameViews[1].setTextColor(Color.BLACK);

            for (int iloc = 0; iloc < iReaders; iloc++)
            {
                // Final copies for the anonymous listeners; iloco takes the slot index from
                // readerIndexes.
                final int diloc = iloc;
                final String strN2 = String.valueOf(iloc);

                // Click and long click send the scan command for the reader types at positions 0
                // and 1, and close the overlay first.
                connectButtons[iloc].setOnClickListener(new View.OnClickListener()
                {
                    final int iloco = readerIndexes[diloc];

                    @Override
                    public void onClick(View view)
                    {
                        if (floatingWindow != null)
                        {
                            floatingWindow.close();
                        }
                        SdmHandler.gLogger.putt("builtInConnectBtn.OnClick[%d]\n", iloco);
                        sdmHandler.sendScanCommandBuiltIn(builtInReaderManager.getBuiltInReaderType(0));
                    }
                });

                connectButtons[iloc].setOnLongClickListener(new View.OnLongClickListener()
                {
                    final int iloco = readerIndexes[diloc];

                    @Override
                    public boolean onLongClick(View view)
                    {
                        if (floatingWindow != null)
                        {
                            floatingWindow.close();
                        }

                        SdmHandler.gLogger.putt("builtInConnectBtn.OnLongClick[%d]\n", iloco);
                        sdmHandler.sendScanCommandBuiltIn(builtInReaderManager.getBuiltInReaderType(1));

                        return true;
                    }
                });

                settingsButtons[iloc].setOnClickListener(new View.OnClickListener()
                {
                    final int iloco = readerIndexes[diloc];

                    @Override
                    public void onClick(View view)
                    {
                        if (floatingWindow != null)
                        {
                            floatingWindow.close();
                        }
                        // The reader's current values are written under keys ending in the slot
                        // index, then committed synchronously, so the settings screen and the
                        // request-3 result read the same keys.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        editor.putInt("builtin_type" + strN2, builtInReaderManager.getBuiltInReaderType(iloco));
                        editor.putInt("pref_buildin_reader_power" + strN2, builtInReaderManager.getPower(iloco));
                        SdmHandler.gLogger.putt("initBuiltInReaderViews.strN=%s iloc=%d BuiltInReaderType=%d power=%d\n",
                                strN2, iloco, builtInReaderManager.getBuiltInReaderType(iloco), builtInReaderManager.getPower(iloco));
                        editor.putBoolean("pref_buildin_constant_read_mode" + strN2, builtInReaderManager.getConstantRead(iloco));
                        // The numeric trigger key code is stored as text through
                        // IntKeyToStringKey.
                        String strTriggerScanKeyCode=BuiltInScannerSettings.IntKeyToStringKey(DeviceManagerActivity.this, builtInReaderManager.getTriggerScanKeyCode(iloco));
                        editor.putString("pref_trigger_scan_key_sdm"+strN2, strTriggerScanKeyCode);
                        editor.putString("pref_buildin_region" + strN2, builtInReaderManager.getRegion(iloco));
                        editor.putString("pref_buildin_temperature" + strN2, builtInReaderManager.getTemperature(iloco));
                        editor.putString("pref_buildin_firmware" + strN2, builtInReaderManager.getFirmwareVersion(iloco));

                        SdmHandler.gLogger.putt("builtInSettings.OnClick[%d]  constant_read_mode=%B TriggerScanKeyCode=%s \n", iloco, builtInReaderManager.getConstantRead(iloco), strTriggerScanKeyCode);
                        editor.commit();
                        Intent intent = new Intent(DeviceManagerActivity.this, BuildInReaderSettingsActivity.class);
                        intent.putExtra("scanner_index", iloco);
                        DeviceManagerActivity.this.startActivityForResult(intent, 3);


                    }
                });

                // Only slots with a present reader are made visible and named.
                builtInReaderLayouts[iloc].setVisibility(View.VISIBLE);

                iBuildInType = builtInReaderManager.getBuiltInReaderType(iloc);

                readerNameViews[iloc].setText(BuiltInReader.builtInTypeToName(DeviceManagerActivity.this, iBuildInType));

                // only some reader types have a settings screen
                switch (iBuildInType)
                {
                    case 0:
                    case 1:
                    case 8:
                    case 10:
                    case 12:
                    case 13:
                    case 15:
                    case 17:
                        settingsButtons[iloc].setVisibility(View.GONE);
                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    case 11:
                    case 14:
                    case 16:
                    case 18:
                        settingsButtons[iloc].setVisibility(View.VISIBLE);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void initDeviceList()
    {
        // The adapter is built on this list, and the activity is set as its listener for delete,
        // connect, settings and select actions.
        devices = new SearchableList<SioDevice>();
        deviceList.FillActiveList(devices);
// Initializing the array adapter for the devices list

        deviceAdapter = new com.garrobex.serialdevicemanager.DeviceAdapter(this, devices);
        ((com.garrobex.serialdevicemanager.DeviceAdapter) deviceAdapter).setListener(this);
        deviceListView.setAdapter(deviceAdapter);
    }


}

/*
 * Shows and edits the reader settings of one device, picked by its address. onCreate loads the
 * device's ScannerParams into the preference widgets, then prunes the preference tree by numeric
 * scanner type, connection type and device name. Edits land in the default SharedPreferences and
 * in the widgets. savePreferencesToDeviceDB, reached through setupScanner, reads the widgets back
 * into the shared ScannerParams object, stores it in the device list and pushes it to the reader
 * when connected. Tag writes and locks run through child activities whose results start a device
 * operation under a spinner. Static notify methods post Handler messages that a static field
 * routes to the live fragment to close that spinner.
 */
package com.garrobex.serialdevicemanager;

import com.garrobex.serialdevicemanager.bluetoothspp.SioDeviceAccessorSpp;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.scanners.Constants;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.ndef.CloneIDNDEFActivity;
import com.garrobex.serialdevicemanager.settings.NF4ContactlessConfigSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.NF4FACSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.NF4PAcSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.NF4PreferedDataTypeActivitySDM;
import com.garrobex.serialdevicemanager.settings.RS4ContactlessConfigSettingsActivitySDM;
import com.garrobex.serialdevicemanager.utilssio.ScannerFeatureChecks;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

import static com.garrobex.serialdevicemanager.devicemanager.SdmHandler.gLogger;

/**
 * A preference screen built from R.xml.pref_sdm for a single device. It listens for
 * SharedPreferences changes only between onResume and onStop, so the values it writes during
 * onCreate fire no callbacks. It implements the device list adapter's listener so the
 * group-settings dialog list refreshes while open. At most one instance is reachable from the
 * static handler, through activeFragment.
 */
public class DeviceSettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, DeviceListAdapter.OnDataChangedListener {

    /**
     * Filled in onCreate from the device record, not from the arguments bundle, and null until
     * then. Every device call and the connection-state broadcast filter rely on it, and
     * filterActiveDevices calls equals on it, so those paths need onCreate to have completed.
     */
    private String deviceAddress = null;
    /**
     * Exists only while the group-settings dialog is open: showGlobalSettingsDialog creates it and
     * the dialog's OK button sets it back to null, which is what onDeviceListChanged checks before
     * notifying.
     */
    public ArrayAdapter<SioDevice> deviceAdapter;

    private WatchDogTimerSeekBarPreference watchDogTimerSeekBar;
    private ListPreferenceShowValueInSummary actionBytePref;
    private ListPreferenceShowValueInSummary startFlagPref;
    private ListPreferenceShowValueInSummary tagTypePref;
    private ListPreferenceShowValueInSummary unitTypePref;
    private CheckBoxPreference roundDownEnableCheckBox;
    private ListPreferenceShowValueInSummary roundDownValuePref;
    private ListPreferenceShowValueInSummary epcPostPref;
    private ListPreferenceShowValueInSummary pcPostPref;
    private ListPreferenceShowValueInSummary crcPostPref;
    private ListPreferenceShowValueInSummary tidPostPref;
    private ListPreferenceShowValueInSummary utidoPostPref;
    private ListPreferenceShowValueInSummary userDataPostPref;
    private ListPreferenceShowValueInSummary userDataSizePref;
    private EditTextPreference userDataSizeEditPref;

    /**
     * Used only for scanner type 32, where savePreferencesToDeviceDB stores its progress as
     * userdata_size; setUserDataPagesValue keeps its value within 1 to 17.
     */
    private PagesSeekBarPreference pagesSeekBar;

    private ListPreferenceShowValueInSummary separatorPref;
    private ListPreferenceShowValueInSummary antennaPostPref;

    private CheckBoxPreference rssiPostCheckBox;
    private CheckBoxPreference rawModeCheckBox;
    private CheckBoxPreference enableBeepCheckBox;
    private CheckBoxPreference constantReadCheckBox;
    private CheckBoxPreference nf4FacCheckBox;

    private CheckBoxPreference batchModeCheckBox;
    private CheckBoxPreference showUnitTypeCheckBox;
    private CheckBoxPreference autoclearBatchCheckBox;
    private CheckBoxPreference setupTimeCheckBox;

    private CheckBoxPreference idBitSideCheckBox;

    private TimingSeekBarPreference scanningTimeSeekBar;
    private TimingSeekBarPreference intervalTimeSeekBar;
    private TimingSeekBar2Preference delayBleSeekBar;
    private StreamMonitorSeekBarPreference streamMonitorSeekBar;
    private PacketByTimerSeekBarPreference packetByTimerSeekBar;
    private IDBitSeekBarPreference idBitSeekBar;
    private PowerSeekBarPreference readerPowerSeekBar;
    private Preference rs4ContactlessPref;
    private Preference nf4ContactlessPref;
    private ListPreferenceShowValueInSummary csnCredentialFormatPref;
    /**
     * This field and scanfobModeAltPref are both looked up with scanfobModeKey, so both hold
     * whatever single preference findPreference returns for that key; removing one in
     * applyScannerLayout removes the other.
     */
    private ListPreferenceShowValueInSummary dx1TagTypePref;
    private ListPreferenceShowValueInSummary scanfobModeAltPref;
    private ListPreferenceShowValueInSummary autoOffTimePref;
    private ListPreferenceShowValueInSummary rfidOrBarcodePref;
    private ListPreferenceShowValueInSummary byteOrderPref;
    private Preference writeEpcPref;
    private Preference writeAfiPref;
    private Preference writeNdxPref;
    private Preference writeUserDataPref;
    private Preference lockTagPref;
    private Preference writeNdefPref;
    private Preference setupScannerPref;
    private EditTextPreference fixedDigitsEditPref;
    private CheckBoxPreference antenna1CheckBox;
    private CheckBoxPreference antenna2CheckBox;
    private CheckBoxPreference antenna3CheckBox;
    private Preference pacsNf4Pref;
    private Preference preferredEpcCsnPref;

    /**
     * Set in applyScannerLayout and may be null when the XML has no screen with that key;
     * updateSummary and applyScannerLayout both check it before writing the bit-count summary.
     */
    PreferenceScreen csnCredentialScreen;
    private EditTextPreference pulseTimeRtsPref;

    /**
     * True only when the selected device reports device type 2; decides whether the BLE delay seek
     * bar stays and is passed to the scanner type and RFID checks.
     */
    boolean isBleDevice = false;
    /**
     * Numeric type from ScannerHandler.detectScannerType, computed once in onCreate; nearly every
     * layout, summary and save branch compares against its raw value.
     */
    int scannerType = 0;
    /**
     * Filled from getRefreshInterval and used only for the percent summaries of the reader power
     * seek bar: progress times this value divided by 100, so 40 with the default 150 shows 60.
     */
    int powerPercentBase = 150;
    String readerPowerTitle = "Reader power";
    /**
     * Stored by onCreateOptionsMenu; until then it is null and setMenuTextColor does nothing,
     * which is why onCreateOptionsMenu applies the group color itself.
     */
    Menu optionsMenu;
    Preference monitorScanPref;
    /**
     * These keys are both the lookup keys for findPreference in the tree loaded from pref_sdm and,
     * for several (scanning time, interval, delay, stream monitor, packet timer, reader power,
     * user data pages), keys written straight into the default SharedPreferences.
     */
    public static String startFlagKey = "pref_start_flag";
    public static String fixedDigitsKey = "pref_fixed_number_of_digits";
    public static String tagTypeKey = "pref_tag_type";
    public static String antenna0Key = "pref_atenna0";
    public static String unitTypeKey = "pref_unit_type";
    public static String antenna1Key = "pref_atenna1";
    public static String roundDownEnableKey = "pref_round_down_enable";
    public static String antenna2Key = "pref_atenna2";
    public static String roundDownValueKey = "pref_round_down_value";
    public static String antenna3Key = "pref_atenna3";
    public static String epcPostKey = "pref_epc_post";
    public static String watchDogTimerKey = "pref_watch_dog_timer";
    public static String pcPostKey = "pref_pc_post";
    /**
     * The fragment that finished onCreate last; cleared in onDestroy. The static messageHandler
     * routes every message through it and drops messages while it is null.
     */
    private static DeviceSettingsFragment activeFragment;
    public static String crcPostKey = "pref_crc_post";
    public static String byteOrderPostKey = "pref_byte_order_post";
    public static String tidPostKey = "pref_tid_post";
    public static String utidoPostKey = "pref_utido_post";
    public static String userDataPostKey = "pref_user_data_post";
    public static String userDataSizeKey = "pref_user_data_size";
    public static String userDataSizeEditKey = "pref_user_data_size1";
    public static String userDataPagesKey = "pref_user_data_pages";
    public static String separatorKey = "pref_separator";
    public static String antennaPostKey = "pref_antenna_post";
    public static String rssiPostKey = "pref_rssi_post";
    public static String rawModeKey = "pref_raw_mode";
    public static String enableBeepKey = "pref_enable_beep";
    public static String constantReadKey = "pref_constant_read_mode";
    public static String scanningTimeKey = "pref_scanning_time";
    public static String delayBleBlockKey = "pref_delay_ble_block";
    public static String streamMonitorTimeKey = "pref_stream_monitor_time";
    public static String packetByTimerKey = "pref_packet_by_timer_mode";
    public static String idBitCountKey = "pref_id_bit_count";
    public static String idBitCountSideKey = "pref_id_bit_count_side_calculation";
    public static String rs4ContactlessConfigKey = "pref_sdm_rs4_contactless_config";
    public static String nf4ContactlessConfigKey = "pref_sdm_nf4_contactless_config";
    public static String rs4CsnCredentialFormatKey = "pref_sdm_rs4_csn_credential_format";
    public static String intervalTimeKey = "pref_interval_time";
    public static String readerPowerKey = "pref_reader_power";
    public static String scanfobModeKey = "pref_scanfob_mode";
    public static String writeEpcKey = "pref_write_epc";
    public static String writeAfiKey = "pref_write_afi";
    public static String writeNdxKey = "pref_write_ndx";
    public static String writeUserDataKey = "pref_write_user_data";
    public static String nf4FacCheckboxKey = "nf4_fac_checbox";
    public static String lockTagKey = "pref_lock_tag";
    public static String writeNdefKey = "pref_write_ndef";
    public static String setupScannerKey = "pref_setup_scanner";
    public static String batchModeKey = "pref_batch_mode";
    public static String autoclearBatchKey = "pref_autoclear_batch";
    public static String setupTimeKey = "pref_setup_time";
    public static String showUnitTypeKey = "pref_show_unit_type";
    public static String showMonitorScanKey = "pref_show_monitor_scan";
    public static String autoOffTimeKey = "pref_auto_off_time";
    public static String rfidOrBarcodeKey = "pref_rfid_or_barcod";
    public static String enableRtsKey = "pref_enable_rts";
    public static String disableRtsKey = "pref_disable_rts";
    public static String pulseRtsKey = "pref_pulse_rts";
    public static String actionByteKey = "pref_action_byte";
    public static String pulseTimeRtsKey = "pref_pulse_time_rts";
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * initialises this class, and the static notify methods can be called from any thread to get
     * UI work done there. Message codes: 1 and 4 close the spinner, 3 shows or updates a
     * please-wait spinner, 2 toasts a message for an address.
     */
    private static final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message arriving before onCreate finishes or after onDestroy is dropped silently,
            // so a late write result cannot touch a detached fragment.
            if(activeFragment!=null) {
                switch (msg.what) {
                    case 1:// write tag result
                        Bundle data = msg.getData();
                        String strAddress = data.getString("address");
                        int command = data.getInt("command");
                        int result = data.getInt("result");
                        LoggerSinglton.getInstance().putt("DeviceSettingsActivity.Handler.[MSG_RESULT_WRITE_TAG] Addr:%s  Cmd:%d Result:%d\n", strAddress, command, result);
                        // The write result is only logged; the user sees nothing beyond the
                        // spinner closing, whatever the result code.
                        activeFragment.showProgress(3,"","");
                        break;
                    case 3:// waiting
                        // Type 2 updates the text of a spinner already showing or else creates one
                        // with an empty title.
                        activeFragment.showProgress(2, "",
                            activeFragment.getString(R.string.please_wait));
                        break;
                    case 2:// message for an address
                        Bundle data1 = msg.getData();
                        String address = data1.getString("address");
                        String message = data1.getString("message");
                        activeFragment.showAddressMessage(address, message);
                        break;
                    case 4:// lock tag result
                        Bundle data12 = msg.getData();
                        int result12 = data12.getInt("result");
                        LoggerSinglton.getInstance().putt("DeviceSettingsActivity.Handler.[MSG_RESULT_LOCK_TAG] Result:%d\n", result12);
                        activeFragment.showProgress(3, "","");
                }
            }
        }
    };

    /**
     * Device registry singleton; onCreate stops early if it is missing, leaving the preferences
     * unloaded.
     */
    DeviceListSingleton deviceList;
    SioDevice selectedDevice;
    /**
     * The same ScannerParams object the device holds. initPreferencesFromParams rewrites some of
     * its fields while loading (auto-off time, fixed digits, credential format), and
     * savePreferencesToDeviceDB overwrites all of them before storing it back.
     */
    ScannerParams scannerParams;
    SdmHandler sdmHandler;
    DeviceHandler deviceHandler;
    private String deviceName = null;
    /**
     * Only one spinner is kept; showProgress replaces or dismisses it and onDestroy dismisses it
     * so it does not outlive the fragment.
     */
    ProgressDialog progressDialog;

    /**
     * Launches the lock activity by explicit component in this app's package under request 49;
     * onActivityResult expects the password back in the "payload" extra.
     */
    private void openLockTagActivity(String mDeviceName) {

        Intent serverIntent = new Intent(Intent.ACTION_VIEW);

        serverIntent.setComponent(new ComponentName(getActivity().getPackageName(), LockTagActivity.class.getName()));
        serverIntent.putExtra("device_name", mDeviceName);
        startActivityForResult(serverIntent, 49);
    }

    /**
     * The address stored here is read back in onCreate to find the device; a device the registry
     * cannot find leaves the fragment with no preferences loaded.
     */
    public static DeviceSettingsFragment newInstance(String deviceAddress) {
        DeviceSettingsFragment f = new DeviceSettingsFragment();
        Bundle args = new Bundle();
        args.putString("deviceAddress", deviceAddress);
       f.setArguments(args);
        return f;
    }

    /**
     * Request 54; onActivityResult sends the returned bytes with writeNDEF exactly as for request
     * 50, only with a different progress text.
     */
    private void openCloneIdActivity() {

        Intent serverIntent = new Intent(Intent.ACTION_VIEW);
        serverIntent.putExtra("connected_device_address", deviceAddress);
        serverIntent.setComponent(new ComponentName(getActivity().getPackageName(), CloneIDNDEFActivity.class.getName()));
        startActivityForResult(serverIntent, 54);
    }

    /**
     * Request 52; onActivityResult handles it whatever the result code by reloading the
     * "heartbeat_tag" summary and forcing a settings save.
     */
    private void openMonitorEpcActivity() {

        Intent serverIntent = new Intent(Intent.ACTION_VIEW);

        serverIntent.setComponent(new ComponentName(getActivity().getPackageName(), MonitorEPCActivity.class.getName()));
        serverIntent.putExtra("adderess", deviceAddress);
        startActivityForResult(serverIntent, 52);
    }

    /**
     * Request 56 has no case of its own in onActivityResult, so its result only reaches the
     * superclass handler.
     */
    private void openPreferredDataTypeActivity() {

        Intent serverIntent = new Intent(Intent.ACTION_VIEW);
        serverIntent.setComponent(new ComponentName(getActivity().getPackageName(), NF4PreferedDataTypeActivitySDM.class.getName()));
        startActivityForResult(serverIntent, 56);
    }
    /**
     * Request 55; on RESULT_OK onActivityResult switches the EPC/CSN post format to entry 6 of the
     * post format array.
     */
    private void openNf4PacSettingsActivity() {

        Intent serverIntent = new Intent(Intent.ACTION_VIEW);
        serverIntent.setComponent(new ComponentName(getActivity().getPackageName(), NF4PAcSettingsActivitySDM.class.getName()));
        startActivityForResult(serverIntent, 55);
    }

    /**
     * Passes address, name and scanner type; request 59 has no case of its own in
     * onActivityResult.
     */
    private void openWriteAfiActivity() {
        Intent serverIntent = new Intent(Intent.ACTION_VIEW);
        serverIntent.setComponent(new ComponentName(getActivity().getPackageName(), WriteAfiActivity.class.getName()));
        serverIntent.putExtra("connected_device_address", deviceAddress);
        serverIntent.putExtra("connected_device_name", deviceName);
        serverIntent.putExtra("connected_device_type", scannerType);
        startActivityForResult(serverIntent, 59);
    }

    private void openWriteNdefActivity() {
        Intent serverIntent = new Intent(Intent.ACTION_VIEW);

        serverIntent.setComponent(new ComponentName(getActivity().getPackageName(), WriteNDEFActivity.class.getName()));
        startActivityForResult(serverIntent, 50);
    }

    /**
     * Request 58; the returned string is sent with deviceHandler.writeNDX.
     */
    private void openWriteDx1Activity() {
        Intent serverIntent = new Intent(Intent.ACTION_VIEW);
        serverIntent.setComponent(new ComponentName(getActivity().getPackageName(), WriteForDX1FDXHDXActivity.class.getName()));
        serverIntent.putExtra("connected_device_address", deviceAddress);
        serverIntent.putExtra("connected_device_name", deviceName);
        serverIntent.putExtra("connected_device_type", scannerType);
        startActivityForResult(serverIntent, 58);
    }
    /**
     * Request 45; the returned EPC is stored as the device's tag id and written either directly or
     * on the next tag read, depending on the device.
     */
    private void openWriteTagActivity() {
        Intent serverIntent = new Intent(Intent.ACTION_VIEW);
        serverIntent.setComponent(new ComponentName(getActivity().getPackageName(), WriteTagActivity.class.getName()));
        serverIntent.putExtra("connected_device_address", deviceAddress);
        serverIntent.putExtra("connected_device_name", deviceName);
        serverIntent.putExtra("connected_device_type", scannerType);
        startActivityForResult(serverIntent, 45);
    }

    /**
     * Scanner type 32 passes the current tag-type choice of dx1TagTypePref; every other type
     * passes the first entry of Constants.TAG_TYPES. The result comes back under request 46.
     */
    private void openWriteUserDataActivity() {
        Intent serverIntent = new Intent(getActivity(), WriteUserDataActivity.class);
        serverIntent.putExtra("connected_device", deviceName);
       if(scannerType == 32)
        {
            serverIntent.putExtra("tag_type", dx1TagTypePref.getValue());
        }else {
            serverIntent.putExtra("tag_type", Constants.TAG_TYPES[0]);
        }
        serverIntent.putExtra("scanner_type", scannerType);

        startActivityForResult(serverIntent, 46);
    }

    /**
     * Lists the active devices of the same scanner type (plus this one) in a non-cancelable
     * dialog. This fragment becomes the adapter's listener so list changes refresh it, and only OK
     * closes the dialog, after which the menu color is recomputed from the device's group flag.
     */
    private void showGlobalSettingsDialog() {
        gLogger.putt("showGloballyDialog\n");
        filterActiveDevices();

        ListView deviceLV = new ListView(getActivity());
        deviceAdapter = new DeviceListAdapter(getActivity(), activeDeviceList, deviceAddress);
        deviceLV.setAdapter(deviceAdapter);
        DeviceListAdapter dla = (DeviceListAdapter)deviceAdapter;
        dla.setOnDataChangedListener(this);

        AlertDialog.Builder build = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.MyDialogTheme1));
        build.setCancelable(false);
        String title = String.format("Device Type settings\nType: %s", ScannerHandler.scannerTypeToString(scannerType));
        gLogger.putt("showGloballyDialog\n"+title);
        build.setTitle(title);
        build.setMessage("   ");
        build.setView(deviceLV);
        AlertDialog dialog = build.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Clearing the adapter first stops onDeviceListChanged from notifying a list that
                // is about to go away.
                deviceAdapter = null;
                dialogInterface.dismiss();
                // Re-reads the selected device's group flag so the menu color matches whatever
                // state the dialog left.
                updateGroupSettings(deviceAddress);
            }
        });
        dialog.show();
    }

    public void startWriteUserData() {
        dispatchWriteAction(1);
    }

    /**
     * Rebuilt from scratch by every filterActiveDevices call and shared by the group dialog and
     * the group save loop.
     */
    private SearchableList<SioDevice> activeDeviceList;


    /**
     * Copies the registry's active devices, then drops every device whose detected scanner type
     * differs from this one, always keeping the selected device. For example, with scannerType 9
     * and active devices A (type 7), B (type 9) and the selected C, the result is B and C.
     */
    void filterActiveDevices(){
        activeDeviceList = new SearchableList<SioDevice>();
      deviceList.FillActiveList(activeDeviceList);

        // Walking from the end means a removal never shifts an entry that is still to be visited.
        for(int i=activeDeviceList.size()-1;i>=0;i--){
            SioDevice device = activeDeviceList.get(i);
            String nm = device.getDeviceName();
            // Each device is detected with its own connection type; isBleDevice stays the selected device's.
            int m_scannerType = ScannerHandler.detectScannerType(nm, device.getDeviceType()==2);
            if((scannerType != m_scannerType)&&(!deviceAddress.equals(device.getDeviceAddr()))) activeDeviceList.remove(device);
        }
        gLogger.putt("ActiveGroupDevicesList[type: %d]: %d \n",scannerType, activeDeviceList.size());
    }

    /**
     * Checks only that the device name supports NDEF; unlike the write actions it does not test
     * the connection state first.
     */
    void startCloneId() {
        if (ScannerFeatureChecks.Support.supportsNdef(deviceName)) {
            openCloneIdActivity();
        }else{
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.unable_to_clone_id) + getResources().getString(R.string.not_uhf_hf_rs4_sdm),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Device state 3 is the connected state here, as in every other check in this class.
     */
    void startLockTagIfConnected() {
        if(selectedDevice.getDeviceState()== 3) {
            openLockTagForDevice(deviceName);
        }else{
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.device_isnt_connected_sdm),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Dispatches on the request codes used by the open...Activity helpers. Most cases need
     * RESULT_OK and non-null data, show a spinner with showProgress(0, ...) and start a device
     * operation; the spinner is closed later by messageHandler when notifyWriteResult or
     * notifyLockResult arrives, or by the user cancelling it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Requests 5 and 6 come back from the contactless and FAC settings screens; whatever
            // the result code, the settings are saved with bCheckChanges false, which always
            // pushes them.
            case 5:
            case 6:
                setupScanner(false);
                break;
            case 45: {// write EPC
                if (resultCode == getActivity().RESULT_OK) {
                    if(data != null) {
                        String m_strTagID = data.getStringExtra("com.garrobex.serialdevicemanager.bt_message_data");
                        // Marks that the device's option screen is open; onDestroy clears the mark
                        // again.
                        if(selectedDevice!=null) selectedDevice.setScannerOptionOpened(true);
                        // The EPC is stored on the device first, because both paths below act on
                        // the device after this call returns.
                        SioDeviceAccessorSpp.getDevice().setTagID(selectedDevice, m_strTagID);
                        gLogger.putt("SettingsFragment.REQUEST_WRITE_EPC.  TagID = %s\n", m_strTagID);
                        // For isDeviceU1862 the EPC is written at once and the stored tag id
                        // cleared. Other devices keep the stored id, switch on constant read with
                        // the saved beep flag and wait under a spinner; cancelling that spinner
                        // switches constant read off.
                        if ((deviceName != null) && (ScannerHandler.isDeviceU1862(deviceName))) {// data goes to the scanner buffer first
                            gLogger.putt("SettingsFragment.REQUEST_WRITE_EPC. DeviceU1862  m_strTagID = %s\n", m_strTagID);
                            String title = getString(R.string.write_epc_sdm);
                            String message = getString(R.string.waiting_writing_epc_data_sdm);
                            if(deviceHandler!=null) {
                                showProgress(0, title, message);
                                deviceHandler.writeEPC(deviceAddress, m_strTagID);
                                SioDeviceAccessorSpp.getDevice().setTagID(selectedDevice, "");
                            }
                        }else {// other devices
                            String title = getString(R.string.write_epc_options_sdm);
                            String message = getString(R.string.waiting_for_tag_sdm);
                            if(deviceHandler!=null) {
                                showProgress(0, title, message);
                                // The beep flag comes from the saved preference value, not from
                                // scannerParams, so an unsaved beep change is already used here.
                                deviceHandler.setConstantRead(deviceAddress, true, getPreferenceScreen().getSharedPreferences().getBoolean(DeviceSettingsFragment.enableBeepKey, false));
                            }
                        }
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_epc_defined_sdm),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
            break;
            case 46: {// write user data
                if (resultCode == getActivity().RESULT_OK) {
                    if (data != null) {
                        String userData = data.getStringExtra("data");
                        // The page offset defaults to 1 when the child activity omits it.
                        int page = data.getIntExtra("offset", 1);
                        String title = getString(R.string.write_userdata_sdm);
                        String message = getString(R.string.waiting_for_tag_please_put_tag_in_view_sdm);
                        if ((deviceName != null) && (ScannerHandler.isDeviceU1862(deviceName))) {// data goes to the scanner buffer first
                            message = getString(R.string.waiting_writing_user_data_to_scanner_buffer_sdm);
                        }
                        if(deviceHandler!=null) {
                            showProgress(0, title, message);
                            deviceHandler.writeUserData(deviceAddress, page, null, userData);
                        }
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_tag_defined_sdm),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
            break;

            case 49: {// lock tag
                if (resultCode == getActivity().RESULT_OK) {
                    if(data != null) {
                        String txtPass = data.getStringExtra("payload");
                        String title = getString(R.string.lock_tag_sdm);
                        String message = getString(R.string.waiting_for_tag_please_put_tag_in_view_sdm);
                        // Both the handler and a password are required; if either is missing,
                        // nothing is shown and nothing is sent.
                        if(deviceHandler!=null && txtPass!=null) {
                            showProgress(0, title, message);
                            deviceHandler.lockTag(deviceAddress, txtPass);
                        }
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.no_tag_defined_sdm),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
         break;

            case 50: {// write NDEF
                if (resultCode == getActivity().RESULT_OK) {
                    if(data != null) {
                        String title = getString(R.string.waiting_for_tag_please_put_tag_in_view_sdm);
                        String message = getString(R.string.writing_ndef_data_sdm);
                        byte[] ndefData = data.getByteArrayExtra("ndefData");
                        int page = data.getIntExtra("offset", 1);
                        // The title and message variables are passed to showProgress in swapped
                        // order, so the dialog title is the writing text and the body is the
                        // put-tag prompt.
                        if((deviceName!=null)&&(ScannerHandler.isDeviceRS4(deviceName))) {
                            title = getString(R.string.wput_tag_in_view_rs4_sdm);
                        }
                        showProgress(0, message, title);
                        deviceHandler.writeNDEF(deviceAddress, page, null, ndefData);
                    } else {
                        Toast.makeText(getActivity(), "No TAG defined", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            break;
            case 55: {// NF4 PAC settings
                if (resultCode == getActivity().RESULT_OK) {
                    // Returning from the PAC settings screen forces the post format to entry 6 of
                    // the array; the notice appears only when the value actually changed.
                    String values[] = getResources().getStringArray(R.array.scanner_data_post_arr_sdm);
                    if(epcPostPref != null && epcPostPref.getValue() != null) {
                        if(!epcPostPref.getValue().equalsIgnoreCase(values[6])) {
                            epcPostPref.setValue(values[6]);
                            updateSummary(epcPostPref);
                            ((DeviceSettingsActivity)getActivity()).showNoticeDialog( "CSN/PAC Post format has changed to " + values[6], "Settings Change Notice");
                        }
                    }
                }
            }
            break;
            case 58: {// write NDX
                if (resultCode == getActivity().RESULT_OK) {
                    if(data != null) {
                        String message = getString(R.string.waiting_for_tag_please_put_tag_in_view_sdm);
                        String ndxData = data.getStringExtra("com.garrobex.serialdevicemanager.bt_message_data");
                        // Only the body text changes for isDeviceDX1; the title is always "Writing
                        // NDX".
                        if((deviceName!=null)&&(ScannerHandler.isDeviceDX1(deviceName))) {
                            message = "Put tag in view of DX1";
                        }
                        showProgress(0, "Writing NDX", message);
                        deviceHandler.writeNDX(deviceAddress, ndxData);
                    } else {
                        Toast.makeText(getActivity(), "No TAG defined", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            break;
            case 54: {// clone ID
                if (resultCode == getActivity().RESULT_OK) {
                    if (data != null) {
                        String title = getString(R.string.waiting_for_tag_please_put_tag_in_view_sdm);
                        String message = getString(R.string.writing_id_data);
                        byte[] ndefData = data.getByteArrayExtra("ndefData");
                        int page = data.getIntExtra("offset",1);
                        // Same swapped title and message arrangement as request 50.
                        if ((deviceName != null) && (ScannerHandler.isDeviceRS4(deviceName))) {
                            title = getString(R.string.wput_tag_in_view_rs4_sdm);
                        }
                        showProgress(0, message, title);
                        deviceHandler.writeNDEF(deviceAddress, page, null, ndefData);
                    } else {
                        Toast.makeText(getActivity(), "No TAG defined", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            break;
            case 52: {// monitor EPC
                // Runs for any result code: the monitored tag summary is refreshed from the
                // default preferences, then the settings are saved and pushed unconditionally.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                String valEpc = prefs.getString("heartbeat_tag", "");
                monitorScanPref.setSummary(valEpc);
                setupScanner(false);
            }
            break;
        }
        // The superclass always receives the result, including the codes handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }


    public void startWriteDx1() {
        dispatchWriteAction(4);
    }

    /**
     * The order matters. Preferences must be inflated before the lookups, scannerType must be
     * known before the power bar and the layout are configured, and the widgets must hold the
     * device's values before applyScannerLayout reads them (for example the EPC post value and bit
     * count). activeFragment is set only after the layout is built, and the receivers are
     * registered last.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        String address = args.getString("deviceAddress");
        deviceList = DeviceListSingleton.getInstance();
        // An early return here or below leaves every preference field null and no receivers
        // registered.
        if(deviceList == null) return;

        selectedDevice = deviceList.getDevice(address);
        if(selectedDevice == null) return;

        scannerParams = selectedDevice.getScannerParams();

        deviceName = selectedDevice.getDeviceName();
        deviceAddress = selectedDevice.getDeviceAddr();

        sdmHandler = SdmSingleton.getInstance();
        deviceHandler = sdmHandler.getDeviceHandler();
        updateActionBarSubtitle(selectedDevice);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_sdm);

        // Each cast assumes the XML declares that preference with the matching class; a mismatch
        // throws ClassCastException here.
        actionBytePref = (ListPreferenceShowValueInSummary)findPreference(actionByteKey);
        startFlagPref = (ListPreferenceShowValueInSummary)findPreference(startFlagKey);
        tagTypePref = (ListPreferenceShowValueInSummary)findPreference(tagTypeKey);
        unitTypePref = (ListPreferenceShowValueInSummary)findPreference(unitTypeKey);
        roundDownEnableCheckBox = (CheckBoxPreference)findPreference(roundDownEnableKey);
        roundDownValuePref = (ListPreferenceShowValueInSummary)findPreference(roundDownValueKey);
        epcPostPref = (ListPreferenceShowValueInSummary)findPreference(epcPostKey);
        pcPostPref = (ListPreferenceShowValueInSummary)findPreference(pcPostKey);

        crcPostPref = (ListPreferenceShowValueInSummary)findPreference(crcPostKey);
        byteOrderPref = (ListPreferenceShowValueInSummary)findPreference(byteOrderPostKey);
        tidPostPref = (ListPreferenceShowValueInSummary)findPreference(tidPostKey);
        utidoPostPref = (ListPreferenceShowValueInSummary)findPreference(utidoPostKey);
        userDataPostPref = (ListPreferenceShowValueInSummary)findPreference(userDataPostKey);
        userDataSizePref = (ListPreferenceShowValueInSummary)findPreference(userDataSizeKey);
        userDataSizeEditPref = (EditTextPreference)findPreference(userDataSizeEditKey);

        pagesSeekBar = (PagesSeekBarPreference)findPreference(userDataPagesKey);

        separatorPref = (ListPreferenceShowValueInSummary)findPreference(separatorKey);
        antennaPostPref = (ListPreferenceShowValueInSummary)findPreference(antennaPostKey);

        dx1TagTypePref = (ListPreferenceShowValueInSummary)findPreference(scanfobModeKey);
        autoOffTimePref = (ListPreferenceShowValueInSummary)findPreference(autoOffTimeKey);
        rawModeCheckBox = (CheckBoxPreference)findPreference(rawModeKey);
        rssiPostCheckBox = (CheckBoxPreference)findPreference(rssiPostKey);
        enableBeepCheckBox = (CheckBoxPreference)findPreference(enableBeepKey);
        rs4ContactlessPref = findPreference(rs4ContactlessConfigKey);
        nf4ContactlessPref = findPreference(nf4ContactlessConfigKey);
        csnCredentialFormatPref = (ListPreferenceShowValueInSummary)findPreference(rs4CsnCredentialFormatKey);
        constantReadCheckBox = (CheckBoxPreference)findPreference(constantReadKey);
        nf4FacCheckBox = (CheckBoxPreference)findPreference(nf4FacCheckboxKey);
        scanningTimeSeekBar = (TimingSeekBarPreference)findPreference(scanningTimeKey);
        intervalTimeSeekBar = (TimingSeekBarPreference)findPreference(intervalTimeKey);
        delayBleSeekBar = (TimingSeekBar2Preference) findPreference(delayBleBlockKey);
        streamMonitorSeekBar = (StreamMonitorSeekBarPreference)findPreference(streamMonitorTimeKey);
        packetByTimerSeekBar = (PacketByTimerSeekBarPreference)findPreference(packetByTimerKey);
        readerPowerSeekBar = (PowerSeekBarPreference)findPreference(readerPowerKey);

        writeEpcPref = findPreference(writeEpcKey);
        writeAfiPref = findPreference(writeAfiKey);
        writeNdxPref = findPreference(writeNdxKey);
        writeUserDataPref = findPreference(writeUserDataKey);
        lockTagPref = findPreference(lockTagKey);
        writeNdefPref = findPreference(writeNdefKey);
        setupScannerPref = findPreference(setupScannerKey);
        fixedDigitsEditPref = (EditTextPreference)findPreference(fixedDigitsKey);
        idBitSeekBar = (IDBitSeekBarPreference)findPreference(idBitCountKey);
        idBitSideCheckBox = (CheckBoxPreference)findPreference(idBitCountSideKey);
        antenna1CheckBox = (CheckBoxPreference)findPreference(antenna1Key);
        antenna2CheckBox = (CheckBoxPreference)findPreference(antenna2Key);
        antenna3CheckBox = (CheckBoxPreference)findPreference(antenna3Key);
        // Same key as dx1TagTypePref, so this is the same preference object under a second name.
        scanfobModeAltPref = (ListPreferenceShowValueInSummary)findPreference(scanfobModeKey);
        // These two entries are removed for every scanner type in applyScannerLayout and added
        // back only for type 37, so their click listeners matter only there.
        pacsNf4Pref = findPreference("pref_pacs_nf4");
        pacsNf4Pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openNf4PacSettingsActivity();
                return true;
            }
        });
        preferredEpcCsnPref =findPreference("pref_prefered_epc_csn_post");
        preferredEpcCsnPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openPreferredDataTypeActivity();
                return true;
            }
        });

        watchDogTimerSeekBar = (WatchDogTimerSeekBarPreference)findPreference(watchDogTimerKey);

        pulseTimeRtsPref = (EditTextPreference) findPreference(pulseTimeRtsKey);
        rfidOrBarcodePref = (ListPreferenceShowValueInSummary)findPreference(rfidOrBarcodeKey);
        // Nothing in this class re-enables it later; the connection receiver only refreshes the
        // subtitle.
        if(selectedDevice.getDeviceState()!= 3) {// not connected
            setupScannerPref.setEnabled(false);
        }
        batchModeCheckBox = (CheckBoxPreference)findPreference(batchModeKey);
        showUnitTypeCheckBox = (CheckBoxPreference)findPreference(showUnitTypeKey);
        autoclearBatchCheckBox = (CheckBoxPreference)findPreference(autoclearBatchKey);
        setupTimeCheckBox = (CheckBoxPreference)findPreference(setupTimeKey);

        // Set from the selected device only.
        isBleDevice = false;
        if(selectedDevice.getDeviceType() == 2) isBleDevice = true;
        scannerType = ScannerHandler.detectScannerType(deviceName, isBleDevice);
        // With this base, type 20 shows power as progress times 1.5, type 38 as progress times 10,
        // and the others as progress times 5 (when shown as a percent at all).
        powerPercentBase = getRefreshInterval(scannerType);
        if(readerPowerSeekBar!=null) {
            // Only these three types show reader power as a percent, the same set that
            // savePreferencesToDeviceDB offsets by one.
            boolean power_percent = (scannerType == 20 || scannerType == 24 || scannerType == 38);
            readerPowerSeekBar.setScannerType(power_percent, powerPercentBase);
        }


        rs4ContactlessPref.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        // All three debounced listeners share lastClickTime, so a tap on any of
                        // them blocks taps on the others for 1000 ms; returning false lets the
                        // framework handle the ignored click.
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                            return false;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();
                        openRs4ContactlessSettingsActivity(deviceAddress);
                        return true;
                    }
                });

        nf4ContactlessPref.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                            return false;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();
                        openNf4ContactlessSettingsActivity(deviceAddress);
                        return true;
                    }
                });

        // Loads the device's values first; applyScannerLayout then removes or re-adds preferences
        // around those values.
        initPreferencesFromParams(scannerParams);
        applyScannerLayout(deviceName, scannerParams);

        // Set only now, so handler messages posted while onCreate was still building the screen
        // were dropped.
        activeFragment = this;
        PreferenceScreen preferenceScreen = getPreferenceScreen();

        // Writes initial summaries for every preference still in the tree after the layout
        // pruning.
        initPreferenceTree(preferenceScreen);

        // The monitor entry may be absent from the layout, so its summary and click listener are
        // set only when it exists.
        monitorScanPref = findPreference(showMonitorScanKey);
        if(monitorScanPref!=null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            String valEpc = prefs.getString("heartbeat_tag", "");
            monitorScanPref.setSummary(valEpc);
            monitorScanPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                        return false;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                    openMonitorEpcActivity();
                    return true;
                }
            });
        }
        updateStreamMonitorSummary(streamMonitorSeekBar);
        // Both receivers are local broadcasts registered for the fragment's whole life and
        // unregistered in onDestroy.
        connectionFilter = new IntentFilter("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE");
        connectionReceiver = new ConnectionStateReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectionReceiver, connectionFilter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(writeEpcResultReceiver, new IntentFilter("write_epc_result"));
    }

    /**
     * The EUA reader's write-EPC result comes as the broadcast "write_epc_result" (DeviceHandler,
     * message 127); it ends the write's wait as notifyWriteResult does for the other readers.
     */
    private final BroadcastReceiver writeEpcResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "writeresult" extra is reported as -1; message 1 only logs the result and
            // closes the spinner.
            notifyWriteResult(intent.getStringExtra("device_address"), 127, intent.getIntExtra("writeresult", -1));
        }
    };

    /**
     * Red item titles mark a device that belongs to a group, white one that does not;
     * updateGroupSettings and applyScannerLayout use the same rule.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        optionsMenu = menu;
        if(selectedDevice!=null){
            if(selectedDevice.getDeviceGroup()){
                setMenuTextColor(Color.RED);
            }else{
                setMenuTextColor(Color.WHITE);
            }
        }
    }

    IntentFilter connectionFilter;

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(writeEpcResultReceiver);
        if(selectedDevice!=null) selectedDevice.setScannerOptionOpened(false);

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        activeFragment = null;
        super.onDestroy();
    }

    /**
     * Only the global settings item has an action, but true is returned for every item, so no
     * other handler sees any menu click.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.globally_settings_sdm){
            showGlobalSettingsDialog();
        }
        return true;
    }

    /**
     * Paired with onStop rather than onPause; the listener lives from resume until the fragment
     * stops.
     */
    public void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Runs for every change in the default SharedPreferences, including writes the fragment makes
     * itself after onResume (setValue, setText, the editor commits in setUserDataPagesValue and
     * configureReaderPower).
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // For keys outside the tree (for example "heartbeat_tag") or for removed preferences
        // findPreference returns null, and the three update helpers skip null because their
        // instanceof tests fail.
        Preference pref = findPreference(key);
        updateSummary(pref);
        updatePowerSummary(pref);
        updateStreamMonitorSummary(pref);

        if(key.equals(constantReadKey)){
            boolean currVal = constantReadCheckBox.isChecked();
            boolean bScanFob = ScannerHandler.isDeviceScanfobUHF(deviceName)||ScannerHandler.isDeviceScanfobHF(deviceName);
            if(bScanFob&& currVal)
            {
                showInfoDialog(getString(R.string.when_scanfob_hf_and_uhf_are_in_constant_mode_yellow_led_flesh_sdm));
            }
        }else if(key.equals(rawModeKey)){
            boolean currVal = rawModeCheckBox.isChecked();
            if(currVal){
                showRawModeDialog();
            }
        }else if(key.equals(nf4FacCheckboxKey)){
            boolean currVal = nf4FacCheckBox.isChecked();
            if(currVal) {
                openNf4FacSettingsActivity(deviceAddress);
            }
        }else if(key.equals(unitTypeKey)){
            String currVal = unitTypePref.getValue();
            String[] keys = getResources().getStringArray(R.array.unit_type_list_sdm);
            // Picking entry 2 of the unit type list also ticks the round-down checkbox.
            if(currVal.equals(keys[2])){
                roundDownEnableCheckBox.setChecked(true);
            }
        }else if(key.equals(epcPostKey)){
            String currVal = epcPostPref.getValue();
            // Same rule as applyScannerLayout: for type 23, the credential format stays enabled
            // only while the post format is not the off value.
            if(scannerType == 23)
            {
                if(currVal.equals(getString(R.string.scanner_data_post_arr_sdm_off))){
                    csnCredentialFormatPref.setEnabled(false);
                }else{
                    csnCredentialFormatPref.setEnabled(true);
                }
            }else if(scannerType == 7) {
                // For type 7 a warning appears when both the EPC post and the user data post read
                // "OFF".
                String userData = userDataPostPref.getValue();
                if (currVal.equals("OFF") &&
                        userData.equals("OFF")) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            "You disabled all formats to post data. Please select at least one to post data.",
                            Toast.LENGTH_LONG).show();
                }
            }
        }else if(key.equals(scanfobModeKey)) {
            // For type 32 a tag-type change reshapes the post fields and then saves with
            // bCheckChanges false, pushing the settings at once.
            if (scannerType == 32) {
                gLogger.putt("onSharedPreferenceChanged, before clickSetupScanner (DX1)\n");
                updateDx1PostFields();
                setupScanner(false);
            }
        }
    }

    public void onStop() {
        super.onStop();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * The parameter decides whether the device family supports locking, while the RS4 note check
     * and the launch use the field; both hold the same name when reached from
     * startLockTagIfConnected.
     */
    private void openLockTagForDevice(String deviceName) {
        if(ScannerHandler.isDeviceScanfobUHF(deviceName)||ScannerHandler.isDeviceScanfobHF(deviceName)
                ||ScannerHandler.isDeviceRS4(deviceName)){
            if(ScannerHandler.isDeviceRS4(this.deviceName))
            {
                // The note's Continue button still opens the lock activity, so this path only adds
                // a confirmation step.
                showLockTagNote("idChamp RS4 currently supports only tag lock for Mifare Ultralight chips");
            }else {
                openLockTagActivity(this.deviceName);
            }
        }else{
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.not_uhf_hf_sdm),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showLockTagNote(String msg) {
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());

        bld.setTitle("Note");
        bld.setMessage(msg);
        bld.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openLockTagActivity(deviceName);
            }
        });
        bld.setNegativeButton("Cancel", null);
        bld.show();
    }

    /**
     * The OK button has an empty listener, so it only closes the dialog.
     */
    private void showInfoDialog(String msg) {
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setTitle("SerialDeviceManager");
        bld.setMessage(msg);
        bld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        bld.show();
    }

    /**
     * Shared timestamp for the debounce in the three click listeners set up in onCreate.
     */
    private long lastClickTime = 0;
    /**
     * Request 6; when the FAC screen returns, onActivityResult saves and pushes the settings.
     */
    public void openNf4FacSettingsActivity(String currAddress) {
        Intent serverIntent = new Intent(getActivity(), NF4FACSettingsActivitySDM.class);
        serverIntent.putExtra("deviceAddress", currAddress);
        startActivityForResult(serverIntent, 6);
    }


    /**
     * Started without a result code, so returning from this screen triggers no save here.
     */
    public void openRs4ContactlessSettingsActivity(String address) {
        Intent serverIntent = new Intent(getActivity(), RS4ContactlessConfigSettingsActivitySDM.class);
        serverIntent.putExtra("deviceAddress", address);
        startActivity(serverIntent);
    }


    /**
     * Strips every non-digit, parses the rest and falls back to 1 outside 1 to 17, then updates
     * the seek bar, its summary and the stored pages value. For example "4" gives 4 and "20" gives
     * 1. The input needs at least one digit, or Integer.parseInt throws NumberFormatException.
     */
    void setUserDataPagesValue(final String userData) {
        int value = 0;
        String v = userData.replaceAll("[\\D]",""); // keep digits only
		value = Integer.parseInt(v);
		if(value < 1 || value > 17) value = 1;
		gLogger.putt("SettingsFragment.setUserDataPagesValue. %d\n", value);
        pagesSeekBar.setmCurrentValue(value);
        pagesSeekBar.setSummary(String.format(getString(R.string.user_data_pages_sdm1), value));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(userDataPagesKey, value);
        // commit writes synchronously, so the stored value is in place before the seek bar is read
        // again.
        editor.commit();
    }


    /**
     * Converts a size with an optional K or k suffix into a decimal byte count string. For example
     * "2K" gives "2048", "512" gives "512", and anything that fails to parse, such as "1.5K",
     * gives "64".
     */
    String toUserDataBytes(final String V) {// from K,k to bytes
        int value = 0;
        String v = V;
        ScannerHandler.gLogger.putt("SettingsFragment.updateUserDataSize: %s\n", v);
		int k = 1;
		if(v.endsWith("K") || v.endsWith("k")) {
			v = v.substring(0, v.length()-1);
			k = 1024;
		}
		try {
			value = Integer.parseInt(v) * k;
		} catch(NumberFormatException ne){
            value = 64;// set default for error
        }

		v = String.valueOf(value);
		ScannerHandler.gLogger.putt("SettingsFragment.updateUserDataSize: %s -> %s bytes\n", V, v);
		return v;
	}


    /**
     * Request 5; when the contactless screen returns, onActivityResult saves and pushes the
     * settings.
     */
    public void openNf4ContactlessSettingsActivity(String address) {
        Intent serverIntent = new Intent(getActivity(), NF4ContactlessConfigSettingsActivitySDM.class);

        serverIntent.putExtra("deviceAddress", address);
        startActivityForResult(serverIntent, 5);
    }


    /**
     * List preferences show their entry label. The fixed-digits text is clamped to 0 to 128, with
     * 0 shown as "Disabled", and the user-data size to 1 to 65536. Other text preferences show
     * their text. A positive id bit count rewrites the credential screen summary.
     */
    private void updateSummary(Preference pref) {
        if (pref instanceof ListPreferenceShowValueInSummary) {
            pref.setSummary(((ListPreferenceShowValueInSummary) pref).getEntry());
        } else if (pref instanceof EditTextPreference) {
            EditTextPreference etp = (EditTextPreference)pref;
            if(pref == fixedDigitsEditPref) {
                String text = fixedDigitsEditPref.getText();
                if(text.length()==0) text = "0";
			    int v = Integer.valueOf(text);

				if(v < 0) v = 0;
				else if (v > 128) v = 128;
                if(v==0){
                    fixedDigitsEditPref.setSummary("Disabled");
                }else {
                    pref.setSummary(String.valueOf(v));
                }
                // setText persists the clamped value. When clamping changed it, the preference
                // listener fires again and this branch reruns with an in-range value; for example
                // "200" ends as "128".
                fixedDigitsEditPref.setText(String.valueOf(v));
            }else if(pref == userDataSizeEditPref){
                String text = userDataSizeEditPref.getText();
                if(text.length()==0) text = "0";
                int v = 0;
                try{
                    v = Integer.valueOf(text);
                }catch(NumberFormatException nfe){
                }
                // An empty or non-numeric text becomes 0 and so ends as 1 with a toast; "70000"
                // becomes 65536.
                if(v < 1) {
                    v = 1;
                    Toast.makeText(getActivity(), "The value changed to the lowest possible", Toast.LENGTH_SHORT).show();
                }
                else if (v > 65536) {
                    v = 65536;
                    Toast.makeText(getActivity(), "The value changed to the maximum possible", Toast.LENGTH_SHORT).show();
                }
                pref.setSummary(String.valueOf(v));
                userDataSizeEditPref.setText(String.valueOf(v));
            }else{
                pref.setSummary(etp.getText());
            }
		}else if (pref instanceof IDBitSeekBarPreference) {
			// A bit count of 0 leaves the credential screen summary as it was.
			if(pref.getKey().equalsIgnoreCase(idBitCountKey)) {
                int idBitCountProgress = idBitSeekBar.getCurrentProgress();
				if(idBitCountProgress > 0) {
					if(csnCredentialScreen!=null) {
                        String side = idBitSideCheckBox.isChecked()?"on":"off";
                        String summary = "CSN bit count enabled. Bit count: " + String.valueOf(idBitCountProgress) + " PAC Format: " + side;
                        csnCredentialScreen.setSummary(summary);
                    }
				}
			}
		}
    }

    /**
     * Shows five times the seek bar progress, or "disabled" at 0; progress 3 gives "Current value
     * is: 15".
     */
    private void updateStreamMonitorSummary(Preference pref) {
        if (pref instanceof StreamMonitorSeekBarPreference) {
            StreamMonitorSeekBarPreference smControl = (StreamMonitorSeekBarPreference)pref;
            int currValue = smControl.getCurrentProgress();
            String s = "disabled";
            if(currValue>0){
                int value = currValue * 5;
                s = String.format("%d",value);
            }
            String summary = String.format("Current value is: %s",s) ;
            smControl.setSummary(summary);
        }
    }

    public void startWriteTag() {
        dispatchWriteAction(0);
    }

    /**
     * Operation codes: 0 tag, 1 user data, 2 NDEF, 4 NDX, 5 AFI. A disconnected device gets a
     * toast whatever the code. A connected device with an unlisted code gets nothing, and an
     * unsupported device name gets a toast instead of the activity.
     */
    void dispatchWriteAction(int operation) {
        boolean bConnected = selectedDevice.getDeviceState()== 3;
        if(bConnected) {
            switch(operation)
            {
                case 0: //writeTag
                    if (ScannerFeatureChecks.Support.supportsWriteTag(deviceName)) {
                        openWriteTagActivity();
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.not_scanfob_uhf_sdm),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1://writeUserData
                    if (ScannerFeatureChecks.Support.supportsWriteUserData(deviceName)) {
                        openWriteUserDataActivity();
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.not_uhf_hf_rs4_sdm),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2: //writeNDEF
                    if (ScannerFeatureChecks.Support.supportsNdef(deviceName)) {
                        openWriteNdefActivity();
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.not_uhf_hf_rs4_sdm),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 5://writeAFI
                    if (ScannerFeatureChecks.Support.supportsWriteAfi(deviceName)) {
                        openWriteAfiActivity();
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "Not supported. Please use NF4 or BB2 reader",
                                Toast.LENGTH_SHORT).show();
                    }
                break;
                case 4://writeNDX
                    if (ScannerFeatureChecks.Support.supportsWriteNdx(deviceName)) {
                        openWriteDx1Activity();
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "Not supported. Please use DX1",
                                Toast.LENGTH_SHORT).show();
                    }
                break;
            }
        }else{
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.device_isnt_connected_sdm),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void startWriteNdef() {
        dispatchWriteAction(2);
    }

    /**
     * Builds "name [state]", with the name in green and the bracketed state in an 8-pixel span,
     * reading the device state at the moment of the call.
     */
    private void updateActionBarSubtitle(SioDevice device) {
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        String address = String.format("%s",device.getDeviceName()) ;
        Spannable textToSpannable = new SpannableString(address);
        textToSpannable.setSpan(new ForegroundColorSpan(Color.GREEN), 0, textToSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        String status = String.format("[%s]", SioDevice.getStateString(device.getDeviceState()));
        SpannableStringBuilder ssb = new SpannableStringBuilder(status);
        ssb.setSpan(new AbsoluteSizeSpan(8), 0, status.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setSubtitle((Spanned) TextUtils.concat(textToSpannable," ",ssb));
    }

    /**
     * Static so device code can report from any thread; the result travels as message 4 and is
     * only logged before the spinner closes.
     */
    public static void notifyLockResult(int result){
        Handler handler = messageHandler;
        if(handler!=null) {
            Message msg = handler.obtainMessage(4);
            Bundle bundle = new Bundle();
            bundle.putInt("result", result);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    /**
     * Only connected devices get the RTS command; the others get a toast.
     */
    public void setRtsOn() {
        boolean bConnected = selectedDevice.getDeviceState()== 3;
        if(bConnected){
            sdmHandler.setRTS(deviceAddress, true);
        }else{
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.device_isnt_connected_sdm),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies ScannerParams into the widgets. Timing values also go straight into
     * SharedPreferences. Some fields feed two widgets: tag_type both tag and unit type, batch_mode
     * both batch and show-unit-type. Clamped values (auto-off time, fixed digits, credential
     * format) are written back into p, which is the device's own object.
     */
    public void initPreferencesFromParams(ScannerParams p) {
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  tag_type or unit_type = %s\n", p.tag_type);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  epc_posting_format = %s\n", p.epc_posting_format);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  pc_posting_format = %s\n", p.pc_posting_format);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  crc_posting_format = %s\n", p.crc_posting_format);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  byte order = %s\n", p.byteOrderPost);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  tid_posting_format = %s\n", p.tid_posting_format);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  utidu_posting_format = %s\n", p.utidu_posting_format);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  userdata_posting_format = %s\n", p.userdata_posting_format);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  userdata_size = %s\n", p.userdata_size);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  rfid_delimiter = %s\n", p.rfid_delimiter);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  rfid_rssi_post = %b\n", p.rfid_rssi_post);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  rfid_constant_read = %b\n", p.rfid_constant_read);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  rfid_scanning_time = %d\n", p.rfid_scanning_time);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  rfid_interval_time = %d\n", p.rfid_interval_time);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  delay_ble_block = %d\n", p.delay_ble_block);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  rfid_reader_power = %d\n", p.rfid_reader_power);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  bRawMode = %b\n", p.bRawMode);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  bBeep = %b\n", p.bBeep);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  StartByte = %d\n", p.iStartByte);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  ActionByte = %d\n", p.iActionByte);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  scanfob mode = %s\n", p.rfid_scanfob_nfc_mode);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  batch_mode or show_unit_type = %B\n", p.batch_mode);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  autoclear_batch = %B\n", p.autoclear_batch);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  setup_time = %B\n", p.setup_time);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  stream_monitor_time = %d\n", p.stream_monitor_time);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  packet_by_timer = %d\n", p.packet_by_timer);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  auto_off_time = %d\n", p.auto_off_time);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  rs4CredentialFormat = %s\n", p.RS4PACSCredentialFormat);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  fixed_number_digits = %d\n", p.fixed_number_digits);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  antennas = %d\n", p.antennas );
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  watch_dog_timer = %d\n", p.watch_dog_timer);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  id_bit_count = %d\n", p.id_bit_count);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  id_bit_count = %d\n", p.id_bit_count);
        gLogger.putt("SettingsFragment.initPrefWithInitialValues.  bGroup = %B\n", p.bGroup);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(scanningTimeKey, p.rfid_scanning_time);
        editor.putInt(intervalTimeKey, p.rfid_interval_time);
        editor.putInt(delayBleBlockKey, p.delay_ble_block);
        editor.putInt(streamMonitorTimeKey, p.stream_monitor_time);
        editor.putInt(packetByTimerKey, p.packet_by_timer);
        // Committed before the seek bars are set, so the stored timing values already match the
        // widgets.
        editor.commit();

        tagTypePref.setValue(p.tag_type);
        // The same field feeds both widgets; savePreferencesToDeviceDB reads unitTypePref back
        // only for scanner type 29.
        unitTypePref.setValue(p.tag_type);
        epcPostPref.setValue(p.epc_posting_format);
        pcPostPref.setValue(p.pc_posting_format);
        crcPostPref.setValue(p.crc_posting_format);
        // A null or empty byte order leaves the preference at its current value.
        if(p.byteOrderPost != null && !p.byteOrderPost.contentEquals("")) {
            byteOrderPref.setValue(p.byteOrderPost);
        }
        tidPostPref.setValue(p.tid_posting_format);
        utidoPostPref.setValue(p.utidu_posting_format);
        userDataPostPref.setValue(p.userdata_posting_format);
        if(userDataSizePref!=null)
            userDataSizePref.setValue(p.userdata_size);
        if(userDataSizeEditPref!=null)
            userDataSizeEditPref.setText(toUserDataBytes(p.userdata_size));
        separatorPref.setValue(p.rfid_delimiter);
        // antenna_post_type indexes the antenna_post_sdm array directly, so it must lie within the
        // array.
        antennaPostPref.setValue(getResources().getStringArray(R.array.antenna_post_sdm)[p.antenna_post_type]);
        dx1TagTypePref.setValue(p.rfid_scanfob_nfc_mode);
        rawModeCheckBox.setChecked(p.bRawMode);
        rssiPostCheckBox.setChecked(p.rfid_rssi_post);
        enableBeepCheckBox.setChecked(p.bBeep);
        constantReadCheckBox.setChecked(p.rfid_constant_read);
        scanningTimeSeekBar.setmCurrentValue(p.rfid_scanning_time);
        intervalTimeSeekBar.setmCurrentValue(p.rfid_interval_time);
        delayBleSeekBar.setmCurrentValue(p.delay_ble_block);
        streamMonitorSeekBar.setmCurrentValue(p.stream_monitor_time);
        packetByTimerSeekBar.setmCurrentValue(p.packet_by_timer);
        idBitSeekBar.setmCurrentValue(p.id_bit_count);
        nf4FacCheckBox.setChecked(p.nf4_fac_post);
        idBitSideCheckBox.setChecked(p.id_bit_count_side);
        // Start and action bytes share the same code-to-label mapping, which labelToStartByte
        // reverses when saving.
        startFlagPref.setValue(startByteToLabel(p.iStartByte));
        actionBytePref.setValue(startByteToLabel(p.iActionByte));
        batchModeCheckBox.setChecked(p.batch_mode);
        showUnitTypeCheckBox.setChecked(p.batch_mode);
        autoclearBatchCheckBox.setChecked(p.autoclear_batch);
        setupTimeCheckBox.setChecked(p.setup_time);
        // Types 26 and 16 use the alternative auto-off list. Seconds become whole minutes clamped
        // to 0 to 60 and written back as seconds. For example 4000 s gives 66, then 60, so p holds
        // 3600 and the label is "60 min", while 0 selects entry 6 of that list.
        if ((scannerType == 26) ||(scannerType == 16))
        {
            autoOffTimePref.setEntries(R.array.auto_off_time_arr_4000_sdm);
            autoOffTimePref.setEntryValues(R.array.auto_off_time_arr_4000_sdm);

            autoOffTimePref.setDefaultValue(getResources().getStringArray(R.array.auto_off_time_arr_4000_sdm)[6]);
            int iAutoff = p.auto_off_time / 60; // from seconds to minutes
            if(iAutoff < 0) iAutoff = 0;
            else if(iAutoff > 60) iAutoff = 60;
            p.auto_off_time = iAutoff * 60;
            gLogger.putt("SCANNER new auto_off_time=%d\n", p.auto_off_time);
            if(iAutoff == 0) {
                autoOffTimePref.setValue(getResources().getStringArray(R.array.auto_off_time_arr_4000_sdm)[6]);
            }else {
                String conv = String.format("%d min", p.auto_off_time / 60);// converts seconds to minutes
                autoOffTimePref.setValue(conv);
            }
        }else {
            // Other types treat 0 as 300 s and show whole minutes; 300 gives "5 min", while 90
            // shows "1 min" but p keeps 90.
            if (p.auto_off_time == 0) p.auto_off_time = 300;//set to 5 Minutes
            String conv = String.format("%d min", p.auto_off_time / 60);// converts seconds to minutes
            autoOffTimePref.setValue(conv);
        }

        // batch_mode false selects entry 0 of the RFID/barcode list and true entry 1;
        // savePreferencesToDeviceDB reverses this mapping for types 17 and 18.
        if(p.batch_mode==false){
            rfidOrBarcodePref.setValue(getResources().getStringArray(R.array.rfid_or_barcode_arr_sdm)[0]);
        }else{
            rfidOrBarcodePref.setValue(getResources().getStringArray(R.array.rfid_or_barcode_arr_sdm)[1]);
        }

        if(p.RS4PACSCredentialFormat!=null) {
            // Any stored format containing "H10301 26-bit" is replaced by entry 3 of
            // rs4_csn_format, and the replacement is kept in p.
            if (p.RS4PACSCredentialFormat.contains("H10301 26-bit")) {
                p.RS4PACSCredentialFormat = getResources().getStringArray(R.array.rs4_csn_format)[3];
            }
            csnCredentialFormatPref.setValue(p.RS4PACSCredentialFormat);
        }

        // Clamped to 0 to 128 and written back into p, the same range updateSummary enforces on
        // edits.
        int nDigits = p.fixed_number_digits;
        if(nDigits < 0) nDigits = 0;
        else if (nDigits > 128) nDigits = 128;
        p.fixed_number_digits = nDigits;
        String value = String.format("%d", p.fixed_number_digits);
        fixedDigitsEditPref.setText(value);
        fixedDigitsEditPref.setSummary(value);
        // Bits 2, 4 and 8 drive the three antenna checkboxes, while bit 1 has no checkbox; for
        // example 11 (1+2+8) ticks antennas 1 and 3.
        antenna1CheckBox.setChecked((p.antennas & 2) == 2);
        antenna2CheckBox.setChecked((p.antennas & 4) == 4);
        antenna3CheckBox.setChecked((p.antennas & 8) == 8);
        watchDogTimerSeekBar.setmCurrentValue(p.watch_dog_timer);
    }

    /**
     * The address is only logged; the color always follows the selected device's group flag.
     */
    private void updateGroupSettings(String address){//when global settings dialog is closed
        if(selectedDevice!=null) {
            boolean bGroup = selectedDevice.getDeviceGroup();
            gLogger.putt("updateGroupSettings: %s [%B]\n", address, bGroup);
            if(bGroup){
                setMenuTextColor(Color.RED);
            }else{
                setMenuTextColor(Color.WHITE);
            }
        }
    }

    public void startLockTag() {
        startLockTagIfConnected();
    }

    /**
     * Sends a pulse of the length typed in the pulse-time preference. Text that does not parse is
     * reset to "1000" and 1000 is sent, and a disconnected device gets a toast instead.
     */
    public void sendRtsPulse() {
        boolean bConnected = selectedDevice.getDeviceState()== 3;
        if(bConnected){
                int RTS_time = 1000;
                try {
                    RTS_time = Integer.parseInt(pulseTimeRtsPref.getText().toString());
                } catch (NumberFormatException e) {
                    System.out.println("Could not parse " + e);
                    pulseTimeRtsPref.setText("1000");
                }
            sdmHandler.setRTSpulse(deviceAddress, RTS_time);
        }else{
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.device_isnt_connected_sdm),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void startWriteAfi() {
        dispatchWriteAction(5);
    }

    public void setRtsOff() {
        boolean bConnected = selectedDevice.getDeviceState()== 3;
        if(bConnected){
            sdmHandler.setRTS(deviceAddress, false);
        }else{
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.device_isnt_connected_sdm),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Recolors every menu item title with a foreground span; before onCreateOptionsMenu has run,
     * optionsMenu is null and nothing happens.
     */
    void setMenuTextColor(int color){
        if(optionsMenu!=null){
            for(int i=0; i<optionsMenu.size();i++){
                MenuItem item = optionsMenu.getItem(i);
                    String title = optionsMenu.getItem(i).getTitle().toString();
                    SpannableString ssColor = new SpannableString(title);
                    ssColor.setSpan(new ForegroundColorSpan(color), 0, ssColor.length(), 0);
                    item.setTitle(ssColor);
            }
        }
    }

    /**
     * Static entry point for write results. It posts message 1, which logs the address, command
     * and result and closes the spinner on the handler's thread.
     */
    public static void notifyWriteResult(String addr, int command, int result){
        Handler handler = messageHandler;
        if(handler!=null) {
            Message msg = handler.obtainMessage(1);
            Bundle bundle = new Bundle();
            bundle.putString("address", addr);
            bundle.putInt("command", command);
            bundle.putInt("result", result);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    /**
     * Posts message 3 with an empty bundle, which shows the please-wait spinner or updates the
     * text of one already showing.
     */
    public static void notifyOperationDone(String addr, int command, int result){
        Handler handler = messageHandler;
        if(handler!=null) {
            Message msg = handler.obtainMessage(3);
            Bundle bundle = new Bundle();
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    private void showAddressMessage(String address, String text){
        Toast.makeText(getActivity().getApplicationContext(), String.format("Addr:%s\n" +
                "Msg:%s",address, text),Toast.LENGTH_SHORT).show();
    }

    // type 0: show a new dialog, 2: update the message or show, 3: hide
    private void showProgress(int type, final String title, final String message){
        // Type 0 always replaces the spinner and type 3 dismisses it but keeps the reference. Type
        // 2 updates the message if the spinner is showing, otherwise it creates one, and any other
        // type is ignored. Cancelling a spinner switches constant read off with the saved beep
        // flag.
        switch (type){
            case 0:
                if(progressDialog!=null&&progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                // Any previous spinner is dismissed first, so at most one is on screen and its
                // cancel listener is the current one.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(deviceHandler!=null){
                            gLogger.putt("wait tag canceled\n");
                            deviceHandler.setConstantRead(deviceAddress, false, scannerParams.bBeep);
                        }
                    }
                });
                progressDialog.setTitle(title);
                progressDialog.setMessage(message);
                progressDialog.show();
                break;
            case 3:
                if(progressDialog!=null&&progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                break;
            case 2:
                if(progressDialog!=null&&progressDialog.isShowing()){
                    progressDialog.setMessage(message);
                }else{
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if(deviceHandler!=null){
                                gLogger.putt("wait tag canceled\n");
                                deviceHandler.setConstantRead(deviceAddress, false, scannerParams.bBeep);
                            }
                        }
                    });
                    progressDialog.setTitle(title);
                    progressDialog.setMessage(message);
                    progressDialog.show();
                }
                break;
        }
    }

    /**
     * Reads every widget, remaps values for particular scanner types and, when bCheckChanges is
     * true, compares the result field by field with scannerParams. On a change, or always when
     * bCheckChanges is false, it copies the values in, stores them, tells the activity and pushes
     * them if connected. Grouped devices then get this device's settings.
     */
    public void savePreferencesToDeviceDB(boolean bCheckChanges) {
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB. bCheckChanges=%B\n", bCheckChanges);

        String tag_type = tagTypePref.getValue();
        boolean bBeep = enableBeepCheckBox.isChecked();
        String tid_posting_format = tidPostPref.getValue();
        boolean batch_mode = batchModeCheckBox.isChecked();

        // Type 29 reuses fields: unit type goes into tag_type, round-down enable into bBeep,
        // round-down value into tid_posting_format and show-unit-type into batch_mode.
        if (scannerType == 29) {
            tag_type = unitTypePref.getValue();
            bBeep = roundDownEnableCheckBox.isChecked();
            tid_posting_format = roundDownValuePref.getValue();
            batch_mode = showUnitTypeCheckBox.isChecked();
        }

        String epc_posting_format = epcPostPref.getValue();
        String pc_posting_format = pcPostPref.getValue();
        String crc_posting_format = crcPostPref.getValue();
        String byteOrderStr = byteOrderPref.getValue();
        String utidu_posting_format = utidoPostPref.getValue();
        String userdata_posting_format = userDataPostPref.getValue();
        String userdata_size = userDataSizeEditPref.getText();
        // For type 32 the user data size is the pages seek bar progress as text, so progress 4
        // stores "4".
        if(scannerType == 32) userdata_size = String.valueOf(pagesSeekBar.getCurrentProgress());
		
		String strDataDelimiter = separatorPref.getValue();
        String rs4csnCredentialFormat = csnCredentialFormatPref.getValue();

        String dx1TagValue = dx1TagTypePref.getValue();
        boolean rawMode = rawModeCheckBox.isChecked();
        boolean rssiPost = rssiPostCheckBox.isChecked();
        boolean constantRead = constantReadCheckBox.isChecked();
        int scanning_time = scanningTimeSeekBar.getCurrentProgress();
        int interval_time = intervalTimeSeekBar.getCurrentProgress();
        int delay_ble_block = delayBleSeekBar.getCurrentProgress();
        int reader_power = readerPowerSeekBar.getCurrentProgress();
        int stream_monitor_time = streamMonitorSeekBar.getCurrentProgress();
        int packet_by_timer = packetByTimerSeekBar.getCurrentProgress();
        int wd_timer = watchDogTimerSeekBar.getCurrentProgress();
        int id_bit_count = idBitSeekBar.getCurrentProgress();
		boolean nf4_fac_post = nf4FacCheckBox.isChecked();
		boolean id_bit_count_side = idBitSideCheckBox.isChecked();
        // Undoes the display offsets of configureReaderPower: percent types show stored+1 and
        // types 17 and 18 show stored+10. For example a type 17 bar at 25 stores 15.
        if(scannerType == 20||scannerType == 24||scannerType == 38){
            reader_power--;
        }else if((scannerType == 17)||(scannerType == 18)){
            reader_power -= 10;
            // For types 17 and 18 batch mode comes from the RFID/barcode choice: entry 0 means
            // false, anything else true.
            if(rfidOrBarcodePref.getValue().equals(getResources().getStringArray(R.array.rfid_or_barcode_arr_sdm)[0])) {
                batch_mode = false;
            }else{
                batch_mode = true;
            }

        }
		int iStartByte = labelToStartByte(startFlagPref.getValue());
        int iActionByte = labelToStartByte(actionBytePref.getValue());
        boolean autoclear_batch = autoclearBatchCheckBox.isChecked();
        boolean setupTime = setupTimeCheckBox.isChecked();
        String iAutoOffLabel = autoOffTimePref.getValue();
		// Reduces the label to a minute count: "5 min" gives 5 and so 300 s, while "Never",
		// "AlwaysOn" and entry 6 of the alternative list give 0. A label that still fails to parse
		// also counts as 0.
		iAutoOffLabel = iAutoOffLabel.replace(" ","").replace("min","");
		iAutoOffLabel = iAutoOffLabel.replace("Never","0").replace(
                getResources().getStringArray(R.array.auto_off_time_arr_4000_sdm)[6],"0"
        ).replace("AlwaysOn","0");
        int nMinutes = 0;
        try{
            nMinutes = Integer.valueOf(iAutoOffLabel);
        }catch(NumberFormatException nfe){
        }
        int iAutoOffTime = nMinutes * 60;// convert minutes to seconds
		String txt = fixedDigitsEditPref.getText();
		if(txt.length()==0) txt = "0";
		// Assumes the text is numeric; updateSummary normalises it to a clamped number whenever it
		// changes.
		int number_digits = Integer.valueOf(txt);
        int antennas = 0;
        // Type 38 always sets bit 1, and each ticked antenna adds its bit; type 38 with antennas 1
        // and 3 ticked gives 1+2+8 = 11.
        if(scannerType == 38) antennas = 1;
        if(antenna1CheckBox.isChecked()) antennas += 2;
        if(antenna2CheckBox.isChecked()) antennas += 4;
        if(antenna3CheckBox.isChecked()) antennas += 8;
        int antennaPost = 0;
        // Maps the chosen label back to index 1 or 2 of antenna_post_sdm; any other label,
        // including entry 0, gives 0.
        if(antennaPostPref.getValue().equals(getResources().getStringArray(R.array.antenna_post_sdm)[1])){
            antennaPost = 1;
        }else if(antennaPostPref.getValue().equals(getResources().getStringArray(R.array.antenna_post_sdm)[2])){
            antennaPost = 2;
        }

        // The group flag comes from the device record, which the group-settings dialog edits, not
        // from a preference.
        boolean bGroup = selectedDevice.getDeviceGroup();

        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  tag_type or unit type = %s\n", tag_type);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  epc_posting_format = %s\n", epc_posting_format);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  pc_posting_format = %s\n", pc_posting_format);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  crc_posting_format = %s\n", crc_posting_format);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  byte order format = %s\n", byteOrderStr);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  tid_posting_format or round enable (DISTO scanner) = %s\n", tid_posting_format);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  utidu_posting_format = %s\n", utidu_posting_format);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  userdata_posting_format = %s\n", userdata_posting_format);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  userdata_size = %s\n", userdata_size);
		gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  rfid_delimiter = %s\n", strDataDelimiter);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  antenna_post_type = %s\n", antennaPost);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  rfid_rssi_post = %b\n", rssiPost);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  rfid_constant_read = %b\n", constantRead);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  rfid_scanning_time = %d\n", scanning_time);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  rfid_interval_time = %d\n", interval_time);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  delay_ble_block = %d\n", delay_ble_block);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  rfid_reader_power = %d\n", reader_power);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  bRawMode = %b\n", rawMode);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  bBeep (or round enable DISTO scanner)= %b\n", bBeep);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  StartByte = %d\n", iStartByte);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  ActionByte = %d\n", iActionByte);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  scanfob mode = %s\n", dx1TagValue);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  batch_mode or show_unit_type = %B\n", batch_mode);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  autoclear_batch = %B\n", autoclear_batch);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  setup_time = %B\n", setupTime);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  stream_monitor_time = %d\n", stream_monitor_time);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  packet_by_timer = %d\n", packet_by_timer);
		gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  iAutoOffTime = %d\n", iAutoOffTime);
		gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  rs4CredentialFormat = %s\n", rs4csnCredentialFormat);
		gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  FixedNumberDigits = %s\n", number_digits);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  watch_dog_timer = %d\n", wd_timer);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  id_bit_count = %d\n", id_bit_count);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  nf4_fac_post = %b\n", nf4_fac_post);
		gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  bGroup = %b\n", bGroup);
        gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  id_bit_count_side = %b\n", id_bit_count_side);

		boolean scannerParamsTheSame = true;
        boolean delayBleWasChanged = false;

        // The BLE delay is copied into scannerParams before the comparison below, so it is not
        // part of that comparison, but a change to it alone still forces the full save and push.
        if(delay_ble_block!=scannerParams.delay_ble_block){
            delayBleWasChanged = true;
            scannerParams.delay_ble_block = delay_ble_block;
        }

		// Each string comparison calls equals on the new value, so those widget values must be
		// non-null. A null credential format counts as unchanged.
		if(bCheckChanges) {
			if (!tag_type.equals(scannerParams.tag_type) ||
                    !epc_posting_format.equals(scannerParams.epc_posting_format) ||
                    !pc_posting_format.equals(scannerParams.pc_posting_format) ||
                    !crc_posting_format.equals(scannerParams.crc_posting_format) ||
                    !tid_posting_format.equals(scannerParams.tid_posting_format) ||
                    !utidu_posting_format.equals(scannerParams.utidu_posting_format) ||
					!userdata_posting_format.equals(scannerParams.userdata_posting_format) ||
                    !userdata_size.equals(scannerParams.userdata_size) ||
					!strDataDelimiter.equals(scannerParams.rfid_delimiter) ||
                    rssiPost != scannerParams.rfid_rssi_post ||
                    constantRead != scannerParams.rfid_constant_read ||
                    scanning_time != scannerParams.rfid_scanning_time ||
                    interval_time != scannerParams.rfid_interval_time ||
                    reader_power != scannerParams.rfid_reader_power ||
                    rawMode != scannerParams.bRawMode ||
                    bBeep != scannerParams.bBeep ||
					!dx1TagValue.equals(scannerParams.rfid_scanfob_nfc_mode) ||
                    iStartByte != scannerParams.iStartByte ||
                    iActionByte != scannerParams.iActionByte ||
                    batch_mode != scannerParams.batch_mode ||
                    autoclear_batch != scannerParams.autoclear_batch ||
                    setupTime != scannerParams.setup_time ||
                    stream_monitor_time != scannerParams.stream_monitor_time ||
					packet_by_timer != scannerParams.packet_by_timer ||
                    iAutoOffTime != scannerParams.auto_off_time ||
                    !byteOrderStr.equals(scannerParams.byteOrderPost) ||
					!(rs4csnCredentialFormat==null||(rs4csnCredentialFormat!=null&&rs4csnCredentialFormat.equals(scannerParams.RS4PACSCredentialFormat))) ||
                    number_digits != scannerParams.fixed_number_digits ||
                    antennas != scannerParams.antennas || 
					scannerParams.antenna_post_type != antennaPost ||
                    wd_timer != scannerParams.watch_dog_timer ||
                    id_bit_count != scannerParams.id_bit_count ||
					nf4_fac_post != scannerParams.nf4_fac_post || 
					id_bit_count_side != scannerParams.id_bit_count_side || 
					bGroup != scannerParams.bGroup) {
				scannerParamsTheSame = false;
			}
		}else{
            // Without change checking the values are always copied, stored and pushed.
            scannerParamsTheSame = false;
        }

		if(scannerParamsTheSame==false || delayBleWasChanged){
            scannerParams.tag_type = tag_type;
            scannerParams.epc_posting_format = epc_posting_format;
            scannerParams.pc_posting_format = pc_posting_format;
            scannerParams.crc_posting_format = crc_posting_format;
            scannerParams.tid_posting_format = tid_posting_format;
            scannerParams.utidu_posting_format = utidu_posting_format;
            scannerParams.userdata_posting_format = userdata_posting_format;
            scannerParams.userdata_size = userdata_size;
            scannerParams.rfid_delimiter = strDataDelimiter;
            scannerParams.rfid_rssi_post = rssiPost;
            scannerParams.rfid_constant_read = constantRead;
            scannerParams.rfid_scanning_time = scanning_time;
            scannerParams.rfid_interval_time = interval_time;
            scannerParams.rfid_reader_power = reader_power;
            scannerParams.rfid_scanfob_nfc_mode = dx1TagValue;
            scannerParams.bRawMode = rawMode;
            scannerParams.bBeep = bBeep;
            scannerParams.iStartByte = iStartByte;
            scannerParams.iActionByte = iActionByte;
            scannerParams.batch_mode = batch_mode;
            scannerParams.autoclear_batch = autoclear_batch;
            scannerParams.setup_time = setupTime;
            scannerParams.stream_monitor_time = stream_monitor_time;
            scannerParams.packet_by_timer = packet_by_timer;
            scannerParams.auto_off_time = iAutoOffTime;
            scannerParams.byteOrderPost = byteOrderStr;
			// A null credential format leaves the stored one untouched.
			if(rs4csnCredentialFormat!=null) scannerParams.RS4PACSCredentialFormat = rs4csnCredentialFormat;
            scannerParams.fixed_number_digits = number_digits;
            scannerParams.antennas = antennas;
            scannerParams.antenna_post_type = antennaPost;
            scannerParams.watch_dog_timer = wd_timer;
            scannerParams.id_bit_count = id_bit_count;
            scannerParams.nf4_fac_post = nf4_fac_post;
            scannerParams.id_bit_count_side = id_bit_count_side;
            scannerParams.bGroup = bGroup;

            // The same object is stored on the device accessor and in the registry; the activity
            // is told next, and the reader is only sent the settings while the device is connected
            // (state 3).
            SioDeviceAccessorSpp.getDevice().setScannerParams(selectedDevice,scannerParams);
            gLogger.putt("Before update scanner params1\n");
            deviceList.UpdateScannerParameters(deviceAddress, scannerParams);
            // let the activity know that data was updated
            ((DeviceSettingsActivity)getActivity()).onSettingsSaved(deviceAddress, bCheckChanges);
            if(selectedDevice.getDeviceState() == 3){
                deviceHandler.setScannerSettings(deviceAddress);
            }
        }
        else {
            // Nothing is stored or pushed, and the activity is told the settings did not change.
            gLogger.putt("SettingsFragment.savePreferencesToDeviceDB.  SETTINGS NOT CHANGED\n");
            DeviceSettingsActivity dsa = (DeviceSettingsActivity)getActivity();
            dsa.onSettingsNotChanged();
        }

        // Runs whether or not this device's settings changed. It reads this device's settings back
        // from sdmHandler once and applies them to every other grouped active device of the same
        // scanner type; with group members A (this one), B and C active, B and C receive A's
        // settings.
        if(bGroup){//if this device is in Group then set Group settings
            gLogger.putt("SettingsFragment.GROUP [%s]\n", deviceAddress);
            filterActiveDevices();
            ScannerParams groupScannerParams = sdmHandler.getScannerSettings(deviceAddress);
            for(int i=0;i<activeDeviceList.size();i++){
                SioDevice dd = activeDeviceList.get(i);
                if(dd!=null) {
                    if (!dd.getDeviceAddr().equals(deviceAddress)){
                        String addr = dd.getDeviceAddr();
                        boolean bLocalGroup = dd.getDeviceGroup();
                        if(bLocalGroup){
                            gLogger.putt("SettingsFragment.GROUP.setScannerSettings: [%s -> %s]\n",
                                    deviceAddress, addr);
                            sdmHandler.setScannerSettings(dd.getDeviceAddr(), groupScannerParams);
                        }
                    }
                }
            }
        }
    }

    // ASCII control byte to its label
    String startByteToLabel(int value) {
        // Values other than 2, 3, 10, 13 and 36, including 0, map to the none label;
        // labelToStartByte is the reverse mapping.
        switch (value){
            case 2: return getString(R.string.stx_sdm);
            case 3: return getString(R.string.etx_sdm);
            case 10:  return getString(R.string.lf_sdm);
            case 13:  return getString(R.string.cr_sdm);
            case 36:   return getString(R.string.bucks_sdm);
        }
        return getString(R.string.none_sdm);
    }

    /**
     * Matches labels ignoring case, so 13 and the CR label round-trip. An unknown label gives 0,
     * the same as the none label, and label must not be null.
     */
    int labelToStartByte(String label) {
        int returnVal = 0;
        if(label.equalsIgnoreCase(getString(R.string.none_sdm))){
            returnVal = 0;
        }else if(label.equalsIgnoreCase(getString(R.string.stx_sdm))){
            returnVal = 2;
        }else if(label.equalsIgnoreCase(getString(R.string.etx_sdm))){
            returnVal = 3;
        }else if(label.equalsIgnoreCase(getString(R.string.lf_sdm))){
            returnVal =  10;
        }else if(label.equalsIgnoreCase(getString(R.string.cr_sdm))){
            returnVal = 13;
        }else if(label.equalsIgnoreCase(getString(R.string.bucks_sdm))){
            returnVal =  36;
        }
        return returnVal;
    }

    /**
     * Prunes the inflated tree for this device. Categories and preferences are removed by scanner
     * type and name, and for RFID readers the post category is emptied and refilled per device
     * family. Preferences added back go to the end of their category, and the method must run
     * after initPreferencesFromParams because it reads widget values.
     */
    public void applyScannerLayout(String deviceName, ScannerParams scannerParams) {

        PreferenceScreen settings = (PreferenceScreen)findPreference("app_settings");
        PreferenceCategory postCategory = (PreferenceCategory) findPreference("post_format_cat");
        PreferenceCategory postCategory1 = (PreferenceCategory) findPreference("post_format_cat1");
        PreferenceCategory tagTypeCategory = (PreferenceCategory) findPreference("tag_type_cat");
        PreferenceCategory timingCategory = (PreferenceCategory) findPreference("timing_cat");
        PreferenceCategory powerCategory = (PreferenceCategory) findPreference("power_cat");
        PreferenceCategory commonCategory = (PreferenceCategory) findPreference("common_cat");
        PreferenceCategory writeTagsCategory  = (PreferenceCategory) findPreference("addit_tag_cat");
        PreferenceCategory batchCategory  = (PreferenceCategory) findPreference("batch_cat");
        PreferenceCategory postFlagsCategory  = (PreferenceCategory) findPreference("post_flags_cat");
        PreferenceCategory dataStream  = (PreferenceCategory) findPreference("data_stream_cat");
        PreferenceCategory rtsLineCategory = (PreferenceCategory) findPreference("rts_line_cat");

        PreferenceCategory antennaCategory = (PreferenceCategory) findPreference("antenna_cat");
        // May be null when the XML has no such screen; later uses check it.
        csnCredentialScreen = (PreferenceScreen) findPreference("csn_credential_category");

        // test scanner type to remove unused preferences
        boolean bRfidScanner = ScannerHandler.isRfidScanner(deviceName, isBleDevice);
        gLogger.putt("SettingsFragment.ScannerType=%d\n", scannerType);
        gLogger.putt("SettingsFragment.bRfidScanner=%B\n", bRfidScanner);
        if(selectedDevice.getDeviceGroup()){
            setMenuTextColor(Color.RED);
        }else{
            setMenuTextColor(Color.WHITE);
        }

        // Removed for every type and added back only in the type 37 branch below.
        postCategory.removePreference(pacsNf4Pref);
        postCategory.removePreference(preferredEpcCsnPref);

        // Type 33 keeps the RTS line category but loses the common, data stream and post flag
        // categories; all other types lose the RTS category.
        if(scannerType == 33) {
            settings.removePreference(commonCategory);
            settings.removePreference(dataStream);
            settings.removePreference(postFlagsCategory);
        }else{
            settings.removePreference(rtsLineCategory);
        }

        // PC and CRC posting stay only for type 22, which also enables stream monitoring.
        if(scannerType!=22){
            postCategory.removePreference(pcPostPref);
            postCategory.removePreference(crcPostPref);
        }else {
            streamMonitorSeekBar.setEnabled(true);
        }

        // Start and action bytes are editable only for types 0 and 34; those types lose the RSSI
        // and constant-read checkboxes.
        if(scannerType!=0&&scannerType!=34){
            actionBytePref.setEnabled(false);
            startFlagPref.setEnabled(false);
        }else {
            commonCategory.removePreference(rssiPostCheckBox);
            commonCategory.removePreference(constantReadCheckBox);
        }

        if(!ScannerHandler.isDeviceScanfob(deviceName)){
            settings.removePreference(batchCategory);
        }

        if(scannerType!=6&&scannerType!=7&&
                scannerType!=3&&scannerType!=21&&
                scannerType!=41&&scannerType!=16&&
                scannerType!=31&&scannerType!=37){
            commonCategory.removePreference(enableBeepCheckBox);
        }

        // Removing a preference that is already gone, as for types 0 and 34, just returns false
        // and changes nothing.
        if(scannerType!=8
                &&scannerType!=20
                &&scannerType!=24
                &&scannerType!=38
                &&scannerType!=9
                ){
            commonCategory.removePreference(rssiPostCheckBox);
        }

        if(scannerType!=29){
            settings.removePreference(postCategory1);
        }
        if(scannerType!=23){
            tagTypeCategory.removePreference(rs4ContactlessPref);
            postCategory.removePreference(csnCredentialFormatPref);
        }
        // Same rule as onSharedPreferenceChanged: with the post format at its off value, the
        // credential format is disabled from the start.
        if(scannerType==23){
            epcPostPref.setTitle(getString(R.string.rs4_csn_post_sdm));
            epcPostPref.setDialogTitle(getString(R.string.rs4_csn_post_sdm));
            if(epcPostPref.getValue().equals(getString(R.string.scanner_data_post_arr_sdm_off))){
                csnCredentialFormatPref.setEnabled(false);
            }
        }else if(scannerType==5||scannerType==7||scannerType==19||scannerType==31){
            epcPostPref.setTitle(getString(R.string.csn_post_sdm));
            epcPostPref.setDialogTitle(getString(R.string.csn_post_sdm));
        }else if(scannerType==37){
            epcPostPref.setTitle(getString(R.string.csn_pacs_post));
            epcPostPref.setDialogTitle(getString(R.string.csn_pacs_post));
            postCategory.addPreference(pacsNf4Pref);
            postCategory.addPreference(preferredEpcCsnPref);
            tagTypeCategory.removePreference(scanfobModeAltPref);
            int idBitCount = idBitSeekBar.getCurrentProgress();
            if(idBitCount > 0) {
                if(csnCredentialScreen != null) {
                    String serviceName = "CSN bit count enabled. Bit count: " + String.valueOf(idBitCount);
                    serviceName += " PAC Format: " + (idBitSideCheckBox.isChecked()?"on":"off");
                    csnCredentialScreen.setSummary(serviceName);
                }
            }
        }
        // Every other type loses the bit-count and FAC controls, the contactless screen and the
        // AFI write entry.
        if(scannerType!=37){
            if(csnCredentialScreen!=null)postCategory.removePreference(csnCredentialScreen);
            postCategory.removePreference(idBitSeekBar);
            postCategory.removePreference(idBitSideCheckBox);
            postCategory.removePreference(nf4FacCheckBox);
            tagTypeCategory.removePreference(nf4ContactlessPref);
            writeTagsCategory.removePreference(writeAfiPref);
        }

        if(scannerType!=6&&scannerType!=7&&scannerType!=22
                &&scannerType!=26&&scannerType!=16){
            commonCategory.removePreference(autoOffTimePref);
        }
        if (scannerType!=17){
            commonCategory.removePreference(rfidOrBarcodePref);
        }
        if (scannerType!=38){
            settings.removePreference(antennaCategory);
            postCategory.removePreference(antennaPostPref);
            commonCategory.removePreference(watchDogTimerSeekBar);
        }

        // Non-RFID devices lose the post, power, tag-type and write categories. The follow-up
        // removals act on the already detached post category. BLE devices keep only the delay seek
        // bar of the timing category, and other devices lose it all.
        if(!bRfidScanner){
            settings.removePreference(postCategory);
            settings.removePreference(powerCategory);
            settings.removePreference(tagTypeCategory);
            settings.removePreference(writeTagsCategory);
            if(ScannerHandler.isDeviceDX1(deviceName)){
                postCategory.removePreference(userDataSizeEditPref);
            }else {
                postCategory.removePreference(userDataSizePref);
            }
            if(!isBleDevice){
                settings.removePreference(timingCategory);
            }else{
                timingCategory.removePreference(scanningTimeSeekBar);
                timingCategory.removePreference(intervalTimeSeekBar);
            }
        }else{
            // For RFID devices the power category stays only when configureReaderPower recognises
            // the type. The post category is then emptied and the write entries disabled so each
            // device family below can re-add and re-enable what it uses.
            if(!isBleDevice) timingCategory.removePreference(delayBleSeekBar);
            boolean bVisible = configureReaderPower(scannerType, scannerParams.rfid_reader_power);
            if(!bVisible) settings.removePreference(powerCategory);
            postCategory.removePreference(tagTypePref);
            postCategory.removePreference(epcPostPref);
            postCategory.removePreference(tidPostPref);
            postCategory.removePreference(utidoPostPref);
            postCategory.removePreference(userDataPostPref);
            postCategory.removePreference(userDataSizePref);
            postCategory.removePreference(userDataSizeEditPref);
            postCategory.removePreference(separatorPref);
            postCategory.removePreference(pagesSeekBar);
            writeEpcPref.setEnabled(false);
            lockTagPref.setEnabled(false);
            writeTagsCategory.removePreference(writeNdxPref);
            // With no device name the timing and user-data controls stay disabled and only the TID
            // title is set.
            if(deviceName!=null) {
                if (ScannerHandler.isDeviceIP30(deviceName)) {
                    postCategory.addPreference(epcPostPref);
                    postCategory.addPreference(tidPostPref);
                    postCategory.addPreference(userDataPostPref);
                    postCategory.addPreference(userDataSizeEditPref);
                    postCategory.addPreference(separatorPref);
                    commonCategory.removePreference(constantReadCheckBox);
                    writeEpcPref.setEnabled(true);
                }else if (ScannerHandler.isDeviceScanfobUHF(deviceName)) {
                    postCategory.addPreference(epcPostPref);
                    postCategory.addPreference(tidPostPref);
                    postCategory.addPreference(userDataPostPref);
                    postCategory.addPreference(userDataSizeEditPref);
                    postCategory.addPreference(separatorPref);
                    utidoPostPref.setValue(Constants.DATA_POSTING_FORMAT_LIST[0]);
                    intervalTimeSeekBar.setEnabled(true);
                    scanningTimeSeekBar.setEnabled(true);
                    userDataSizeEditPref.setEnabled(true);
                    writeEpcPref.setEnabled(true);
                    lockTagPref.setEnabled(true);
                    writeNdefPref.setEnabled(false);
                } else if(ScannerHandler.isDeviceScanfobHF(deviceName)|| ScannerHandler.isDeviceVWand(deviceName)) {
                    postCategory.addPreference(epcPostPref);
                    postCategory.addPreference(userDataPostPref);
                    postCategory.addPreference(userDataSizeEditPref);
                    postCategory.addPreference(separatorPref);
                    tidPostPref.setValue(Constants.DATA_POSTING_FORMAT_LIST[0]);
                    utidoPostPref.setValue(Constants.DATA_POSTING_FORMAT_LIST[0]);
                    intervalTimeSeekBar.setEnabled(true);
                    scanningTimeSeekBar.setEnabled(true);
                    userDataSizeEditPref.setEnabled(true);
                    writeTagsCategory.removePreference(lockTagPref);
                    writeTagsCategory.removePreference(writeEpcPref);
                } else if(ScannerHandler.isDeviceRS4(deviceName)) {
                    postCategory.addPreference(epcPostPref);
                    postCategory.addPreference(userDataPostPref);
                    postCategory.addPreference(userDataSizeEditPref);
                    postCategory.addPreference(separatorPref);
                    tidPostPref.setValue(Constants.DATA_POSTING_FORMAT_LIST[0]);
                    utidoPostPref.setValue(Constants.DATA_POSTING_FORMAT_LIST[0]);
                    intervalTimeSeekBar.setEnabled(true);
                    scanningTimeSeekBar.setEnabled(true);
                    userDataSizeEditPref.setEnabled(true);
                    lockTagPref.setEnabled(true);
                }
                else if(ScannerHandler.isDeviceUhf1153(deviceName)||ScannerHandler.isDeviceUhf1128(deviceName)) {
                    postCategory.addPreference(epcPostPref);
                    postCategory.addPreference(tidPostPref);
                    postCategory.addPreference(utidoPostPref);
                    postCategory.addPreference(userDataPostPref);
                    postCategory.addPreference(userDataSizeEditPref);
                    postCategory.addPreference(separatorPref);
                    settings.removePreference(timingCategory);
                    settings.removePreference(tagTypeCategory);
                }else if(ScannerHandler.isDeviceU1862(deviceName)) {
                    postCategory.addPreference(epcPostPref);
                    postCategory.addPreference(userDataPostPref);
                    postCategory.addPreference(userDataSizeEditPref);
                    postCategory.addPreference(separatorPref);
                    writeEpcPref.setEnabled(true);
                }else if (ScannerHandler.isDeviceNF2(deviceName)) {
                    settings.removePreference(tagTypeCategory);
                    postCategory.addPreference(epcPostPref);
                    postCategory.addPreference(userDataPostPref);
                    postCategory.addPreference(userDataSizeEditPref);
                    postCategory.addPreference(separatorPref);
                    writeUserDataPref.setEnabled(true);
                    writeNdefPref.setEnabled(true);
                }else if (ScannerHandler.isDeviceNF4(deviceName)) {
                    postCategory.addPreference(epcPostPref);
                    postCategory.addPreference(userDataPostPref);
                    postCategory.addPreference(userDataSizeEditPref);
                    writeUserDataPref.setEnabled(true);
                    writeNdefPref.setEnabled(true);
                }
                else if(ScannerHandler.isDeviceScanfobQID(deviceName)
                        ||ScannerHandler.isDeviceEUA(deviceName)
                        ||ScannerHandler.isDeviceEUB4(deviceName)) {
                    postCategory.addPreference(epcPostPref);
                    postCategory.addPreference(userDataPostPref);
                    postCategory.addPreference(userDataSizeEditPref);
                    postCategory.addPreference(separatorPref);
                    intervalTimeSeekBar.setEnabled(true);
                    scanningTimeSeekBar.setEnabled(true);
                    userDataSizeEditPref.setEnabled(true);
                    writeEpcPref.setEnabled(true);
                    settings.removePreference(tagTypeCategory);
                }else if(ScannerHandler.isDeviceCfRu5103(deviceName)
                        ||ScannerHandler.isDeviceCfRu5106(deviceName)
                        ||ScannerHandler.isDeviceCfRu5109(deviceName)){
                    gLogger.putt("SettingsFragment.addPreference isDeviceCfRu5103 epcOrCsnPref\n");
                    postCategory.addPreference(epcPostPref);
                    settings.removePreference(timingCategory);
                    settings.removePreference(tagTypeCategory);
                    settings.removePreference(writeTagsCategory);
                    commonCategory.removePreference(constantReadCheckBox);
				 if(ScannerHandler.isDeviceCfRu5103(deviceName))
					 settings.removePreference(powerCategory);
                }
                else if(ScannerHandler.isDeviceDX1(deviceName)){
                    dx1TagTypePref.setTitle("DX1 tag type");
                    dx1TagTypePref.setDialogTitle("DX1 tag type");
                    dx1TagTypePref.setEntries(Constants.DX1_TAG_TYPE_ALLOW);
                    dx1TagTypePref.setEntryValues(Constants.DX1_TAG_TYPE_ALLOW);
                    separatorPref.setEntries(Constants.DATA_DELIMITER_NEWPOST);
                    separatorPref.setEntryValues(Constants.DATA_DELIMITER_NEWPOST);
                    settings.removePreference(dataStream);
                    settings.removePreference(timingCategory);
                    commonCategory.removePreference(constantReadCheckBox);
                    writeTagsCategory.removePreference(writeEpcPref);
                    writeTagsCategory.removePreference(writeNdefPref);
                    writeTagsCategory.removePreference(lockTagPref);
                    postCategory.removePreference(byteOrderPref);
                    postCategory.addPreference(epcPostPref);
                    epcPostPref.setTitle(getString(R.string.animal_post_sdm));
                    epcPostPref.setDialogTitle(getString(R.string.animal_post_sdm));
                    updateDx1PostFields();
                    setUserDataPagesValue(scannerParams.userdata_size);
                } else {
                    tidPostPref.setTitle(getString(R.string.tid_post_sdm));
                }
            }else {
                intervalTimeSeekBar.setEnabled(false);
                scanningTimeSeekBar.setEnabled(false);
                userDataPostPref.setEnabled(false);
                userDataSizeEditPref.setEnabled(false);
                tidPostPref.setTitle(getString(R.string.tid_post_sdm));
            }
        }
	}

    /**
     * Percent types show the progress and progress times powerPercentBase over 100: type 20 at 40
     * shows 40 and 60, type 38 at 50 shows 50 and 500. Other types show the progress with the dB
     * format. The pages seek bar shows its page count.
     */
    private void updatePowerSummary(Preference pref) {
        if (pref instanceof PowerSeekBarPreference) {
            PowerSeekBarPreference powerControl = (PowerSeekBarPreference)pref;
            int currValue = powerControl.getCurrentProgress();
            if(scannerType == 20 || scannerType == 24|| scannerType == 38) {
                readerPowerSeekBar.setSummary(String.format(getString(R.string.current_value_is__percent_sdm), currValue, (powerPercentBase*currValue)/100));
            }else{
                readerPowerSeekBar.setSummary(String.format(getString(R.string.current_value_is__db_sdm), currValue));
            }
        }else if (pref instanceof PagesSeekBarPreference) {
            PagesSeekBarPreference pagesControl = (PagesSeekBarPreference)pref;
            int currValue = pagesControl.getCurrentProgress();
            pagesControl.setSummary(String.format(getString(R.string.user_data_pages_sdm1), currValue));
        }
    }

    /**
     * Shown after the raw mode box is ticked. Yes keeps it ticked and No unticks it, which fires
     * the listener again with false so no second dialog appears. Back also closes the dialog and
     * leaves the box ticked.
     */
    public void showRawModeDialog(){
        String text = getString(R.string.using_this_option_disables_packet_mode_processing_sdm);
        String title = "Raw mode";
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                rawModeCheckBox.setChecked(true);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                rawModeCheckBox.setChecked(false);
            }
        });
        builder.show();
    }

    /**
     * Returns true only for the listed types. For those it picks a title from the device name,
     * sets range and start value with each type's display offset, stores the start value under
     * readerPowerKey and configures the seek bar. Type 17 stored at 12 shows 22 within 10 to 29,
     * type 8 stored at 18 is capped at 15, and type 20 stored at 99 shows 100.
     */
    boolean configureReaderPower(int scannerType, int reader_power) {
        boolean bRes = false;
        switch (scannerType) {
            case 6:
            case 7:
            case 20:
            case 24:
            case 38:
            case 22:
            case 8:
            case 17:
            case 18:
            case 103:
            case 105:
                readerPowerTitle = getString(R.string.reader_power_sdm);
                if(this.deviceName !=null){
                    if(this.deviceName.indexOf(ConstantsSdm.BlE_DEVICE_NAME_READ[1])>=0){
                        readerPowerTitle = getString(R.string.scanfob_ultra_bb2_le_power_sdm);
                    }else if(this.deviceName.contains("Scanfob-U")){
                        readerPowerTitle = getString(R.string.scanfob_ultra_bb_power_sdm);
                    }else if(this.deviceName.contains("IP30")){
                        readerPowerTitle = getString(R.string.ip30_power_sdm);
                    }else if(this.deviceName.contains("idChamp-1128")||this.deviceName.endsWith("-1128")  ){
                        readerPowerTitle = getString(R.string.scanfob_uhf_1128_power_sdm);
                    }else if(this.deviceName.contains("idChamp-1153")||this.deviceName.endsWith("-1153")  ){
                        readerPowerTitle = getString(R.string.scanfob_uhf_1153_power_sdm);
                    }else if(this.deviceName.indexOf(ConstantsSdm.BlE_DEVICE_NAME_READ[5])>=0){
                        readerPowerTitle = getString(R.string.idchamp_eua_power_conducted_sdm);
                    }else if(this.deviceName.indexOf(ConstantsSdm.BlE_DEVICE_NAME_READ[15])>=0){
                        readerPowerTitle = getString(R.string.idchamp_eub_power_conducted_sdm);
                    }else if(ScannerHandler.isDeviceScanfobQID(this.deviceName)){
                        readerPowerTitle = getString(R.string.qidmini_power_erp_sdm);
                    }else if(ScannerHandler.isDeviceU1862(this.deviceName)){
                        readerPowerTitle = getString(R.string._1862_uhf_power_sdm);
                    }else if(ScannerHandler.isDeviceCfRu5106(this.deviceName)){
                        readerPowerTitle = getString(R.string.idchamp_ru5106_power_sdm);
                    }else if(ScannerHandler.isDeviceCfRu5109(this.deviceName)){
                        readerPowerTitle = getString(R.string.idchamp_ru5109_power_sdm);
                    }
                }
                int minReaderPower = 0;
                int maxReaderPower = 19;
                int currentPower = reader_power;
                if(currentPower < 0) currentPower = 0;
                switch (scannerType) {
                    case 8:
                        maxReaderPower = 15;
                    break;
                    case 17:
                    case 18:
                        minReaderPower = 10;
                        maxReaderPower = 29;
                        currentPower = reader_power + 10;
                    break;
                    case 20:
                    case 24:
                    case 38:
                        minReaderPower = 1;
                        maxReaderPower = 100;
                        currentPower = reader_power + 1;
                    break;
                    case 103:
                    case 105:
                        maxReaderPower = 30;
                        currentPower = reader_power;
                    break;
                }
                if (currentPower > maxReaderPower) currentPower = maxReaderPower;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(readerPowerKey, currentPower);
                editor.commit();
                readerPowerSeekBar.setEnabled(true);
                readerPowerSeekBar.setmMinValue(minReaderPower);
                readerPowerSeekBar.setmMaxValue(maxReaderPower);
                readerPowerSeekBar.setmCurrentValue(currentPower);
                readerPowerSeekBar.setTitle(readerPowerTitle);
                if(scannerType == 20 || scannerType == 24 || scannerType == 38) {
                    readerPowerSeekBar.setSummary(String.format(getString(R.string.current_value_is__percent_sdm), currentPower, (powerPercentBase*currentPower)/100));
                }else{
                    readerPowerSeekBar.setSummary(String.format(getString(R.string.current_value_is__db_sdm), currentPower));
                }
                bRes = true;
                break;
        }
        return bRes;
    }

    /**
     * Tag type entry 3 shows user data, separator and pages and hides the EPC post. Any other
     * value is forced to entry 2 and shows the NDX write with the EPC post. Forcing the value
     * re-fires the preference listener, whose second pass finds entry 2 already set, so the value
     * settles.
     */
    void updateDx1PostFields(){
        PreferenceCategory postCategory = (PreferenceCategory) findPreference("post_format_cat");
        PreferenceCategory writeTagsCategory  = (PreferenceCategory) findPreference("addit_tag_cat");
        String dx1TagType = Constants.DX1_TAG_TYPE[3];
        if(dx1TagTypePref.getValue().equals(dx1TagType)){
            writeTagsCategory.addPreference(writeUserDataPref);
            postCategory.addPreference(userDataPostPref);
            postCategory.addPreference(separatorPref);
            postCategory.addPreference(pagesSeekBar);
            postCategory.removePreference(epcPostPref);
        }else {
            dx1TagType = Constants.DX1_TAG_TYPE[2];
            dx1TagTypePref.setValue(dx1TagType);
            writeTagsCategory.removePreference(writeUserDataPref);
			writeTagsCategory.addPreference(writeNdxPref);
            postCategory.removePreference(userDataPostPref);
            postCategory.removePreference(separatorPref);
            postCategory.removePreference(pagesSeekBar);
            postCategory.addPreference(epcPostPref);
        }
    }


    /**
     * Walks the tree depth first, recursing into every group, nested screens included, and giving
     * each leaf its summary; group rows such as the credential screen keep the summary they
     * already have.
     */
    private void initPreferenceTree(Preference root) {
        if (root instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) root;
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                Preference preference = group.getPreference(i);
                if (preference instanceof PreferenceGroup) {
                    initPreferenceTree(preference);
                } else {
                    updateSummary(preference);
                }
            }
        }else{
            updateSummary(root);
        }
    }

    /**
     * bCheckChanges false saves and pushes the settings even when nothing changed.
     */
    public void setupScanner(boolean bCheckChanges) {
        gLogger.putt("SettingsFragment.clickSetupScanner\n");
        savePreferencesToDeviceDB(bCheckChanges);
    }

    /**
     * Refreshes the dialog list whatever address or flag arrives, and does nothing while no dialog
     * is open.
     */
    @Override
    public void onDeviceListChanged(String address, boolean bGlobalChanged) {
        if(deviceAdapter!=null){
            deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reacts only to connection-state broadcasts for this fragment's address. The state extra is
     * logged, and the subtitle re-reads the state from the selected device record.
     */
    class ConnectionStateReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE")){
                String address = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS");
                // Calling equals on deviceAddress makes a broadcast without an address extra
                // simply not match.
                if(deviceAddress.equals(address)) {
                    int state = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", 0);
                    gLogger.putt("SettingsFragment.setAddress[%s] CONNECTION_STATE=%d\n", deviceAddress, state);
                        updateActionBarSubtitle(selectedDevice);
                }
            }
        }
    }
    ConnectionStateReceiver connectionReceiver = null;

    /**
     * The returned value becomes powerPercentBase: 150 for type 20, 1000 for type 38 and 500 for
     * every other type.
     */
    int getRefreshInterval(int scannerType){
        int refreshInterval = 500;
        switch(scannerType){
            case 20:
                refreshInterval = 150;
                break;
            case 38:
                refreshInterval = 1000;
                break;
            default:
                break;
        }
        return refreshInterval;
    }

}

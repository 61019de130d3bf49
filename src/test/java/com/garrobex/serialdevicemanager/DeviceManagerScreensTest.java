/*
 * Runs the device manager screens under Robolectric with a bound BluetoothService and a shadow
 * Bluetooth adapter, starting from MobileList's menu. The screens covered are
 * DeviceManagerActivity, DeviceListActivity and the remote-address setup screen. start() records
 * each screen's controller in the static screens list, so closeScreens() can tear them down after
 * the test; DeviceSettingsScreensTest reuses these static helpers and that list. Results do not
 * pass between separately built screens on their own, so each test reads the started intent from a
 * shadow and calls onActivityResult itself or builds the next screen itself. Devices and their
 * states live in DeviceListSingleton, which the tests check along with the adapters' rows.
 */
package com.garrobex.serialdevicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.iscanbrowser.MobileList;
import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;
import com.garrobex.loggerlib.Logger;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerScreensTest {

    /** Every screen a test starts; all are closed after the test, the last first. */
    static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    /**
     * Builds the screen through create, start and resume with setup(), records its controller for
     * teardown and returns the activity.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    @After
    public void closeScreens() {
        // Screens close last-started first, so each one goes before the screen that started it;
        // the shadow device state is reset afterwards.
        for (int i = screens.size() - 1; i >= 0; i--)
            screens.get(i).pause().stop().destroy();
        screens.clear();
        ShadowBluetoothDevice.reset();
    }

    static void idle(long ms) {
        // Moves the main looper's clock on by ms and runs every task due by then; it does not wait
        // for other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the click run.
        idle(10);
    }

    /** The SDM's out-of-range sound is already in the alarms folder (first install registers it). */
    static void alarmSoundInstalled() {
        // Creates an empty file with that name under external storage.
        File alarms = new File(Environment.getExternalStorageDirectory(), "media/alarms");
        alarms.mkdirs();
        try {
            new File(alarms, "BTDisconnect.mp3").createNewFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** DeviceHandler binds BluetoothService; Robolectric hands out the service's own binder. */
    static BluetoothService bluetoothServiceBindable() {
        Application app = RuntimeEnvironment.getApplication();
        // setupService builds the service through onCreate, and its binder is registered for the
        // component, so a later bindService from the app gets this instance; the instance is
        // returned for tests to inspect.
        BluetoothService service = Robolectric.setupService(BluetoothService.class);
        IBinder binder = service.onBind(new Intent(app, BluetoothService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class), binder);
        return service;
    }

    static void waitForState(SioDevice device, int state) {
        // Runs up to 50 rounds of 100 ms real sleep plus 100 ms of looper time, about 5 s; the
        // sleep lets threads other than the main looper run, and the final assert fails if the
        // state never arrives.
        for (int i = 0; i < 50 && device.getDeviceState() != state; i++) {
            try { Thread.sleep(100); } catch (InterruptedException e) { }
            idle(100);
        }
        assertEquals(state, device.getDeviceState());
    }

    /** Device manager from MobileList's menu; a device found by discovery is picked, listed, removed. */
    @Test
    public void deviceFoundByDiscoveryIsPickedListedAndRemoved() {
        Application app = RuntimeEnvironment.getApplication();
        // Location permission is granted before any discovery starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        alarmSoundInstalled();
        bluetoothServiceBindable();
        // Turns the adapter on so the screens find Bluetooth enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MobileList main = start(MobileList.class, null);

        // Menu item 116 starts the device manager; the test reads the started intent and builds
        // that screen itself.
        shadowOf(main).clickMenuItem(116);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceManagerActivity.class.getName(), started.getComponent().getClassName());
        DeviceManagerActivity manager = start(DeviceManagerActivity.class, started);
        ListView devicesView = manager.findViewById(R.id.list_devices);
        // Row count before the add, so the later checks hold however many devices were listed
        // already.
        int listed = devicesView.getAdapter().getCount();

        // add device: the discovery list
        manager.findViewById(R.id.add_device).performClick();
        Intent listIntent = shadowOf(manager).getNextStartedActivityForResult().intent;
        DeviceListActivity list = start(DeviceListActivity.class, listIntent);
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(found).setName("Scanfob-2006");
        // Called directly, as discovery would call it, with an RSSI of -60.
        list.onFoundBluetoothDevice(found, -60);
        ListView newDevices = list.findViewById(R.id.new_devices);
        assertEquals(1, newDevices.getAdapter().getCount());
        // Picking the row finishes the list with the device address as its result and marks the
        // device active.
        newDevices.performItemClick(null, 0, 0);

        assertTrue(list.isFinishing());
        assertEquals(DeviceListActivity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals("00:11:22:33:44:55", result.getStringExtra(DeviceListActivity.extraDeviceAddress));
        assertTrue(DeviceListSingleton.getInstance().isDeviceActive("00:11:22:33:44:55"));

        // The result is handed back by hand with request code 1; the device manager then connects
        // the device, and waitForState waits for state 3.
        manager.onActivityResult(1, DeviceListActivity.RESULT_OK, result);
        SioDevice device = DeviceListSingleton.getInstance().getDevice("00:11:22:33:44:55");
        waitForState(device, 3);
        assertEquals(listed + 1, devicesView.getAdapter().getCount());
        // Finds the new row's position by address, since the adapter's order is not assumed.
        int position = 0;
        while (!((SioDevice) devicesView.getAdapter().getItem(position)).getDeviceAddr().equals("00:11:22:33:44:55"))
            position++;
        View row = devicesView.getAdapter().getView(position, null, devicesView);
        assertEquals("Scanfob-2006", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        // The status text begins with the label of state 3.
        assertTrue(((TextView) row.findViewById(R.id.txtStatus)).getText().toString().startsWith(SioDevice.getStateString(3)));

        // remove it, also from the database (the dialog's default)
        shadowOf(row).getOnLongClickListener().onLongClick(row);
        // A long click on the row opens the remove dialog; after its positive button, 300 ms lets
        // the removal finish.
        clickPositive();
        idle(300);
        assertEquals(listed, devicesView.getAdapter().getCount());
        assertNull(DeviceListSingleton.getInstance().getDevice("00:11:22:33:44:55"));

        // the settings password set through the SDM opens the common settings
        MobileList.sdmHandler.setSDMSettingsPassword(true, "1234");
        // With a password set, the common settings item first shows a password dialog, whose input
        // findEdit locates.
        shadowOf(manager).clickMenuItem(R.id.common_option);
        AlertDialog passwordDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(passwordDialog.getWindow().getDecorView()).setText("1234");
        clickPositive();
        assertEquals("com.garrobex.serialdevicemanager.settings.CommonSettingsActivitySDM",
                shadowOf(manager).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * The list's default discovery is BLE only: a BLE scanner found is listed, and picking it stores
     * the BLE type of its name's row in the name table.
     */
    @Test
    public void bleScannerFoundByTheDefaultDiscoveryIsListedWithItsTableType() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Both location providers are turned on before discovery starts.
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        alarmSoundInstalled();
        bluetoothServiceBindable();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        start(MobileList.class, null);
        DeviceManagerActivity manager = start(DeviceManagerActivity.class, null);
        manager.findViewById(R.id.add_device).performClick();
        // The list screen is built from the intent that the add button started for a result.
        DeviceListActivity list = start(DeviceListActivity.class, shadowOf(manager).getNextStartedActivityForResult().intent);

        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(found).setName("OPN2006-1234");
        shadowOf(found).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // The device arrives as the platform's ACTION_FOUND broadcast with RSSI as a short extra,
        // and it is listed only after the looper runs the receiver.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        idle(100);
        ListView newDevices = list.findViewById(R.id.new_devices);
        assertEquals(1, newDevices.getAdapter().getCount());

        newDevices.performItemClick(null, 0, 0);
        assertTrue(list.isFinishing());
        // The BLE type stored on the picked device matches the type the name table gives for the
        // same name.
        assertEquals(4, DeviceListSingleton.getInstance().getDevice("00:11:22:33:44:66").getBLEtype());
        assertEquals(4, MobileList.sdmHandler.BleNameToBleType("OPN2006-1234"));
    }

    /** BlueSnap setup from the menu: the remote address is kept and the list opens to pick the BlueSnap. */
    @Test
    public void blueSnapSetupOpensTheListForTheBlueSnap() {
        alarmSoundInstalled();
        bluetoothServiceBindable();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        start(MobileList.class, null);
        DeviceManagerActivity manager = start(DeviceManagerActivity.class, null);

        shadowOf(manager).clickMenuItem(R.id.action_bluesnap_setup);
        // The setup screen is started for a result with request code 6.
        ShadowActivity.IntentForResult setup = shadowOf(manager).getNextStartedActivityForResult();
        assertEquals(6, setup.requestCode);
        SetupBluesnapActivity bluesnap = start(SetupBluesnapActivity.class, setup.intent);
        bluesnap.addressEdit.setText("00:06:66:11:22:33");
        ((LinearLayout) bluesnap.addressEdit.getParent()).getChildAt(6).performClick();
        // The setup screen's result is handed to the device manager by hand, and the dialog that
        // follows must be confirmed before the list opens.
        manager.onActivityResult(6, shadowOf(bluesnap).getResultCode(), shadowOf(bluesnap).getResultIntent());
        clickPositive(); // the BlueSnap is powered up

        Intent list = shadowOf(manager).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
        // The list intent carries reason 157 and the address typed on the setup screen; the SDM
        // handler keeps the same address.
        assertEquals(157, list.getIntExtra(DeviceListActivity.extraReason, -1));
        assertEquals("00:06:66:11:22:33", list.getStringExtra(DeviceListActivity.extraBluesnapRemoteAddress));
        assertEquals("00:06:66:11:22:33", MobileList.sdmHandler.getBSSutupClass().m_strBsRemoteAddr);
    }

    /**
     * Searches depth-first and returns the first EditText in the view tree, or null if there is
     * none.
     */
    static EditText findEdit(View v) {
        if (v instanceof EditText)
            return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null)
                    return e;
            }
        return null;
    }

    /** The device-type filter: RU5103 (Ultra-RSA) and BlueSnap RTS have switches of their own. */
    @Test
    public void filterSwitchesOfUltraRsaAndBlueSnapRtsApply() throws Exception {
        // Creates the shared logger only if no earlier test in this process has set it.
        if (SdmHandler.gLogger == null)
            SdmHandler.gLogger = new Logger();
        // Created with new, so no lifecycle method runs; the filter fields are set directly.
        DeviceListActivity list = new DeviceListActivity();
        list.filterEnabled = true;
        boolean[] filterItem = new boolean[43];
        // filterItem is private, so reflection sets it to an array of 43 switches that start all
        // off.
        Field field = DeviceListActivity.class.getDeclaredField("filterItem");
        field.setAccessible(true);
        field.set(list, filterItem);
        // Switch 18 alone admits the first name but neither of the other two, which are admitted
        // only once switches 22 and 23 are on.
        filterItem[18] = true;
        assertTrue(list.isAllowedByFilter("DB9-BLE", 2));
        assertFalse(list.isAllowedByFilter("idChamp-RU5103", 2));
        assertFalse(list.isAllowedByFilter("BlueSnap-RTS", 2));
        filterItem[22] = true;
        filterItem[23] = true;
        assertTrue(list.isAllowedByFilter("idChamp-RU5103", 2));
        assertTrue(list.isAllowedByFilter("BlueSnap-RTS", 2));
    }
}

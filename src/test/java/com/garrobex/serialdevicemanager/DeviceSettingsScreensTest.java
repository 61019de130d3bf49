package com.garrobex.serialdevicemanager;

import static com.garrobex.serialdevicemanager.DeviceManagerScreensTest.alarmSoundInstalled;
import static com.garrobex.serialdevicemanager.DeviceManagerScreensTest.bluetoothServiceBindable;
import static com.garrobex.serialdevicemanager.DeviceManagerScreensTest.idle;
import static com.garrobex.serialdevicemanager.DeviceManagerScreensTest.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garrobex.iscanbrowser.MobileList;
import com.garrobex.scanners.Scanner;
import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;
import com.garrobex.serialdevicemanager.bluetoothspp.SioDeviceAccessorSpp;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsScreensTest {

    static final String ADDRESS = "00:11:22:33:44:77";

    /** A connected UHF Scanfob: a setting changed on its settings screen is saved and pushed; Write EPC. */
    @Test
    public void settingIsSavedAndPushedAndWriteEpcWaitsForTheTag() {
        alarmSoundInstalled();
        BluetoothService service = bluetoothServiceBindable();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MobileList main = Robolectric.buildActivity(MobileList.class).setup().get();
        SioDevice device = new SioDevice("Scanfob-UHF-2006", ADDRESS, "", 1, -1, false, -1);
        DeviceListSingleton.getInstance().addDevice(device);
        DeviceListSingleton.getInstance().setActiveDevice(ADDRESS, true);

        shadowOf(main).clickMenuItem(116);
        DeviceManagerActivity manager = Robolectric.buildActivity(DeviceManagerActivity.class,
                shadowOf(main.getApplication()).getNextStartedActivity()).setup().get();
        manager.setConnection(ADDRESS, 1);
        waitForState(device, 3);

        // the row's gear opens the device settings
        manager.openSettings(ADDRESS);
        ShadowActivity.IntentForResult opened = shadowOf(manager).getNextStartedActivityForResult();
        assertEquals(2, opened.requestCode);
        DeviceSettingsActivity settings = Robolectric.buildActivity(DeviceSettingsActivity.class, opened.intent).setup().get();
        ((CheckBoxPreference) settings.settingsFragment.findPreference("pref_constant_read_mode")).setChecked(true);
        settings.onBackPressed();
        idle(100);

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(ADDRESS, shadowOf(settings).getResultIntent().getStringExtra(DeviceListActivity.extraDeviceAddress));
        assertTrue(DeviceListSingleton.getInstance().getDevice(ADDRESS).getScannerParams().rfid_constant_read);
        // the settings message reached the connected scanner
        assertTrue(((Scanner) service.getScanner(ADDRESS)).scan_params.rfid_constant_read);

        // Write EPC: the EPC from the write screen waits in the device for the next tag
        settings = Robolectric.buildActivity(DeviceSettingsActivity.class, opened.intent).setup().get();
        Preference writeEpc = settings.settingsFragment.findPreference("pref_write_epc");
        writeEpc.getOnPreferenceClickListener().onPreferenceClick(writeEpc);
        ShadowActivity.IntentForResult write = shadowOf(settings).getNextStartedActivityForResult();
        WriteTagActivity writeTag = Robolectric.buildActivity(WriteTagActivity.class, write.intent).setup().get();
        LinearLayout form = (LinearLayout) ((android.view.ViewGroup) writeTag.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("3000 1111 2222");
        ((Button) form.getChildAt(2)).performClick();
        assertTrue(writeTag.isFinishing());
        shadowOf(settings).receiveResult(write.intent, shadowOf(writeTag).getResultCode(), shadowOf(writeTag).getResultIntent());
        idle(100);
        assertEquals("300011112222", SioDeviceAccessorSpp.getDevice().getTagID(device));
    }
}

/*
 * Shows the settings of one device and maps the fragment's action rows to the fragment's own
 * methods. onCreate reads the address, presets RESULT_CANCELED and installs
 * DeviceSettingsFragment. onStart then looks up each action row by key and binds a click handler
 * that calls the matching fragment method. Back and the toolbar home button both go through
 * saveAndFinish. The fragment reports back through onSettingsSaved, which replaces the result with
 * RESULT_OK and the address, or through onSettingsNotChanged, which only logs.
 */
package com.garrobex.serialdevicemanager;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

/**
 * Settings of one device (extra "address", from DeviceManagerActivity and SdmHandler). Hosts
 * DeviceSettingsFragment and carries out its action items (write/lock tags, setup scanner, RTS
 * line), which the fragment only offers as public methods. Leaving the screen saves the settings
 * to the device database and sends them to the connected scanner; when something was saved the
 * result is RESULT_OK with the device address.
 */
public class DeviceSettingsActivity extends BaseActivity {

    DeviceSettingsFragment settingsFragment;
    /**
     * Address from the "address" extra; it keys the fragment and the log lines.
     */
    String deviceAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_settings_activity_sdm);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_sdm);
        setTitle("Device settings");

        deviceAddress = getIntent().getStringExtra("address");
        SdmHandler.gLogger.putt("DeviceSettingsActivity.onCreate [%s]\n", deviceAddress);
        // Closing without a later onSettingsSaved leaves the caller this RESULT_CANCELED result.
        setResult(RESULT_CANCELED);

        settingsFragment = DeviceSettingsFragment.newInstance(deviceAddress);
        getFragmentManager().beginTransaction()
                .replace(R.id.device_settings_container_sdm, settingsFragment)
                .commit();
    }

    @Override
    protected void onStart() {
        // onStart runs again on each return to this screen; binding again just replaces each row's
        // click listener.
        super.onStart();
        // The fragment has built its preference screen by now.
        onPreferenceClick(DeviceSettingsFragment.writeEpcKey, new Runnable() { public void run() { settingsFragment.startWriteTag(); } });
        onPreferenceClick(DeviceSettingsFragment.writeUserDataKey, new Runnable() { public void run() { settingsFragment.startWriteUserData(); } });
        onPreferenceClick(DeviceSettingsFragment.writeNdefKey, new Runnable() { public void run() { settingsFragment.startWriteNdef(); } });
        onPreferenceClick(DeviceSettingsFragment.writeAfiKey, new Runnable() { public void run() { settingsFragment.startWriteAfi(); } });
        onPreferenceClick(DeviceSettingsFragment.writeNdxKey, new Runnable() { public void run() { settingsFragment.startWriteDx1(); } });
        onPreferenceClick(DeviceSettingsFragment.lockTagKey, new Runnable() { public void run() { settingsFragment.startLockTag(); } });
        onPreferenceClick("pref_clone_id", new Runnable() { public void run() { settingsFragment.startCloneId(); } });
        onPreferenceClick(DeviceSettingsFragment.setupScannerKey, new Runnable() { public void run() { settingsFragment.setupScanner(true); } });
        onPreferenceClick(DeviceSettingsFragment.enableRtsKey, new Runnable() { public void run() { settingsFragment.setRtsOn(); } });
        onPreferenceClick(DeviceSettingsFragment.disableRtsKey, new Runnable() { public void run() { settingsFragment.setRtsOff(); } });
        onPreferenceClick(DeviceSettingsFragment.pulseRtsKey, new Runnable() { public void run() { settingsFragment.sendRtsPulse(); } });
    }

    /**
     * A key the screen does not contain is skipped, so a row absent for this device leaves nothing
     * to bind.
     */
    private void onPreferenceClick(String key, final Runnable action) {
        Preference pref = settingsFragment.findPreference(key);
        if (pref == null)
            return;
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                action.run();
                // True marks the click as handled.
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The fragment handles globally_settings_sdm (group of devices of the same type).
        getMenuInflater().inflate(R.menu.device_settings_menu_sdm, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar arrow saves the same way as the back key.
            saveAndFinish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        saveAndFinish();
    }

    void saveAndFinish() {
        // The fragment has no preference screen when the device is not in the device list.
        if (settingsFragment.getPreferenceScreen() != null)
            settingsFragment.setupScanner(true);
        // Finishes even when nothing was sent, so the result then stays as the last setResult left
        // it.
        finish();
    }

    public void showNoticeDialog(String msg, String title) {
        // The OK button has no listener and only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Replaces any earlier result; the last call before finish decides what the caller gets, with
     * the extras keyed by the DeviceListActivity constants.
     */
    public void onSettingsSaved(String address, boolean bChecked) {
        SdmHandler.gLogger.putt("DeviceSettingsActivity.onSettingsSaved [%s] %B\n", address, bChecked);
        Intent result = new Intent();
        result.putExtra(DeviceListActivity.extraDeviceAddress, address);
        result.putExtra(DeviceListActivity.extraStatus, bChecked);
        setResult(RESULT_OK, result);
        Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only logs; the result stays as it was, RESULT_CANCELED unless an earlier save set RESULT_OK.
     */
    public void onSettingsNotChanged() {
        SdmHandler.gLogger.putt("DeviceSettingsActivity.onSettingsNotChanged [%s]\n", deviceAddress);
    }
}

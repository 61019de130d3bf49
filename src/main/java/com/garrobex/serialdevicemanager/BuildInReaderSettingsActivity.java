/*
 * Builds the settings screen of one built-in reader in code and reports back which reader it was.
 * The activity reads "scanner_index" from its intent, passes it to BuiltInReaderFragment as an
 * argument, and sends it back in the result. The fragment turns the index into a suffix of most
 * preference keys, so each reader keeps its own values in the shared preferences. It offers the
 * UHF-only items, power and region, just when the stored reader type is UHF. Both exits, the back
 * key and the settings back handler, run through finish(), which sets RESULT_OK.
 */
package com.garrobex.serialdevicemanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReader;
import com.garrobex.serialdevicemanager.settings.BaseSettingsActivity;

/**
 * Settings of one built-in reader ("scanner_index"): power, region, constant read, trigger key and
 * wake-up by trigger, with temperature and firmware shown. DeviceManagerActivity writes the
 * reader's current values to the indexed preferences before starting this screen and reads them
 * back when it returns RESULT_OK with the same "scanner_index".
 */
public class BuildInReaderSettingsActivity extends BaseSettingsActivity {

    /**
     * Index of the reader being edited, 0 when the intent has none; finish() returns it so the
     * caller knows which reader's values to read back.
     */
    int scannerIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        scannerIndex = getIntent().getIntExtra("scanner_index", 0);
        super.onCreate(savedInstanceState);
    }

    @Override
    public PreferenceFragment createPreferenceFragment() {
        BuiltInReaderFragment fragment = new BuiltInReaderFragment();
        Bundle args = new Bundle();
        args.putInt("scanner_index", getIntent().getIntExtra("scanner_index", 0));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void handleBack() {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Answers RESULT_OK even when nothing was changed, so the caller reads the reader's values
     * back each time the screen closes this way.
     */
    @Override
    public void finish() {
        Intent result = new Intent();
        result.putExtra("scanner_index", scannerIndex);
        setResult(RESULT_OK, result);
        super.finish();
    }

    public static class BuiltInReaderFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Key suffix: reader 2 keeps constant read under "pref_buildin_constant_read_mode2",
            // its power under "pref_buildin_reader_power2", and so on.
            String n = String.valueOf(getArguments().getInt("scanner_index", 0));
            final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
            setPreferenceScreen(screen);
            // The stored reader type decides whether power and region are offered; a missing type
            // reads as 0 and goes through the same isUhfType test.
            boolean uhf = BuiltInReader.isUhfType(prefs.getInt("builtin_type" + n, 0));

            // Persistent check box and list preferences with a key write their own value to these
            // shared preferences when the user changes them.
            CheckBoxPreference constantRead = new CheckBoxPreference(getActivity());
            constantRead.setKey("pref_buildin_constant_read_mode" + n);
            constantRead.setTitle("Constant read");
            constantRead.setChecked(prefs.getBoolean(constantRead.getKey(), false));
            screen.addPreference(constantRead);

            if (uhf) {
                // stored as an int (0..30), so the text field is not persisted as text
                final String powerKey = "pref_buildin_reader_power" + n;
                EditTextPreference power = new EditTextPreference(getActivity());
                power.setPersistent(false);
                power.setKey(powerKey);
                power.setTitle("Reader power (0-30)");
                power.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                // Shows 15 when no power is stored for this reader.
                power.setText(String.valueOf(prefs.getInt(powerKey, 15)));
                power.setSummary(power.getText());
                // Parses and range-checks the typed text: " 25 " trims to 25 and is stored as an
                // int, while "31", "-1" or "abc" are refused and nothing is written.
                power.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        int value;
                        try {
                            value = Integer.parseInt(((String) newValue).trim());
                        } catch (NumberFormatException e) {
                            return false;
                        }
                        if (value < 0 || value > 30)
                            return false;
                        prefs.edit().putInt(powerKey, value).commit();
                        ((EditTextPreference) preference).setText(String.valueOf(value));
                        preference.setSummary(String.valueOf(value));
                        // False even on success, so the preference does not store the raw string
                        // itself; the int is already committed and the text and summary were set
                        // by hand above.
                        return false;
                    }
                });
                screen.addPreference(power);

                ListPreference region = new ListPreference(getActivity());
                region.setKey("pref_buildin_region" + n);
                region.setTitle("Region");
                region.setEntries(R.array.builtin_region_arr_sdm);
                region.setEntryValues(R.array.builtin_region_arr_sdm);
                // FCC when no region is stored; the "%s" summary lets ListPreference show the
                // selected entry.
                region.setValue(prefs.getString(region.getKey(), "FCC"));
                region.setSummary("%s");
                screen.addPreference(region);
            }

            ListPreference triggerKey = new ListPreference(getActivity());
            triggerKey.setKey("pref_trigger_scan_key_sdm" + n);
            triggerKey.setTitle("Trigger key");
            triggerKey.setEntries(R.array.trigger_scan_key_arr_sdm);
            triggerKey.setEntryValues(R.array.trigger_scan_key_arr_sdm);
            // Falls back to the first entry of the trigger key array when nothing is stored.
            triggerKey.setValue(prefs.getString(triggerKey.getKey(), getResources().getStringArray(R.array.trigger_scan_key_arr_sdm)[0]));
            triggerKey.setSummary("%s");
            screen.addPreference(triggerKey);

            CheckBoxPreference wakeUp = new CheckBoxPreference(getActivity());
            // This key has no reader suffix, so one stored value serves all readers.
            wakeUp.setKey("pref_buildin_trigger_wake_up_mode");
            wakeUp.setTitle("Wake up on trigger");
            wakeUp.setChecked(prefs.getBoolean(wakeUp.getKey(), false));
            screen.addPreference(wakeUp);

            // Temperature and firmware are read-only rows showing strings stored for this reader,
            // empty when none is stored; being non-persistent, they write nothing back.
            Preference temperature = new Preference(getActivity());
            temperature.setPersistent(false);
            temperature.setTitle("Temperature");
            temperature.setSummary(prefs.getString("pref_buildin_temperature" + n, ""));
            screen.addPreference(temperature);

            Preference firmware = new Preference(getActivity());
            firmware.setPersistent(false);
            firmware.setTitle("Firmware");
            firmware.setSummary(prefs.getString("pref_buildin_firmware" + n, ""));
            screen.addPreference(firmware);
        }
    }
}

/*
 * Trigger settings screen built from trigger_pref_sdm. onCreate reads the stored command mode,
 * defaulting to "Disable", and pushes it into the list preference; clicking the enable-triggers
 * checkbox copies its state into triggersEnabled. Between onResume and onPause the fragment
 * listens for shared preference changes and sets a changed list preference's summary to its
 * selected entry. It registers itself as the back listener of TriggerSettingsActivitySDM, so back
 * runs onSettingsFinished and then finishes the activity.
 */
package com.garrobex.serialdevicemanager.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.garrobex.serialdevicemanager.ListPreferenceShowValueInSummary;
import com.garrobex.serialdevicemanager.R;

public class TriggerSettingsFragment extends PreferenceFragment
    implements TriggerSettingsActivitySDM.BackListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    String commandMode;
    boolean triggersEnabled;

    private ListPreferenceShowValueInSummary commandModePref;

    @Override
    public void onBack() {
        this.onSettingsFinished();
        getActivity().finish();
    }

    public void onSettingsFinished() {
    }

    /**
     * Reads the stored mode, which is "Disable" when the key has never been saved.
     */
    public void loadCommandMode() {
        commandMode = getPreferenceManager().getSharedPreferences().
                getString("pref_trigger_command_mode_key_sdm", "Disable");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadCommandMode();
        addPreferencesFromResource(R.xml.trigger_pref_sdm);

        final CheckBoxPreference enableTriggersPref = (CheckBoxPreference)
                findPreference("pref_enable_triggers_btn");
        enableTriggersPref.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Preference click listeners run after the checkbox has toggled, so
                        // isChecked gives the new state.
                        triggersEnabled = enableTriggersPref.isChecked();
                        return true;
                    }
                });
        commandModePref = (ListPreferenceShowValueInSummary)findPreference("pref_trigger_command_mode_key_sdm");
        // Sets the list preference from the loaded value so the widget shows the stored mode.
        commandModePref.setValue(commandMode);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so changes are handled only while the screen is
        // in the foreground.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // findPreference returns null for keys that are not on this screen; the instanceof check
        // then fails and nothing changes.
        Preference pref = findPreference(key);
        updateSummary(pref);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TriggerSettingsActivitySDM)getActivity()).setBackListener(this);
    }

    private void updateSummary(Preference pref){
        if (pref instanceof ListPreferenceShowValueInSummary) {
            ListPreferenceShowValueInSummary listPref =
                    (ListPreferenceShowValueInSummary)pref;
            // The summary shows the readable entry rather than the stored value.
            pref.setSummary(listPref.getEntry());
        }

    }
}

/*
 * Builds the settings screen for the facility code in NF4 scans. Two seek bars set where the FAC
 * starts and how many bits it spans in the raw PAC, a list sets the delimiter, and a last row
 * opens the FAC wizard. Every preference has a key, so its value is stored in the default shared
 * preferences, which the wizard also writes. Leaving the screen by its own back handling or by the
 * system back key always reports RESULT_OK to the caller.
 */
package com.garrobex.serialdevicemanager.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.garrobex.serialdevicemanager.ListPreferenceShowValueInSummary;
import com.garrobex.serialdevicemanager.SdmSeekBarPreference;

/**
 * NF4 facility code (FAC) post: where the FAC sits in the raw PAC (nf4_fac_id_start,
 * nf4_fac_id_count, as NF4Scanner reads them) and the delimiter between FAC and card number
 * (nf4_fac_id_delimiter, "NONE" for none). The FAC wizard finds start and count from a scanned
 * card. Extra: deviceAddress. DeviceSettingsFragment pushes the settings when this screen closes.
 */
public class NF4FACSettingsActivitySDM extends BaseSettingsActivity {

    @Override
    public PreferenceFragment createPreferenceFragment() {
        return new FacSettingsFragment();
    }

    @Override
    public void handleBack() {
        // RESULT_OK is set before finish so that the caller receives it as this activity's result.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // System back is routed through handleBack, so it gives the same RESULT_OK as the screen's
        // own back action.
        handleBack();
    }

    public static class FacSettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());

            // The start bit slider is built with the values 0 and 63, and the count slider below
            // with 1 and 32. Each default applies only while no value is stored under its key.
            SdmSeekBarPreference start = new SdmSeekBarPreference(getActivity(), null, 0, 63);
            start.setKey("nf4_fac_id_start");
            start.setTitle("FAC start bit");
            start.setDefaultValue(2);
            screen.addPreference(start);

            SdmSeekBarPreference count = new SdmSeekBarPreference(getActivity(), null, 1, 32);
            count.setKey("nf4_fac_id_count");
            count.setTitle("FAC bit count");
            count.setDefaultValue(8);
            screen.addPreference(count);

            ListPreferenceShowValueInSummary delimiter = new ListPreferenceShowValueInSummary(getActivity());
            // These are the stored values. The label "SPACE" stores a single space character, and
            // every other label stores itself, so "NONE" is kept as that literal text.
            String[] delimiters = new String[] { "NONE", ",", ";", ":", "-", " " };
            delimiter.setKey("nf4_fac_id_delimiter");
            delimiter.setTitle("FAC delimiter");
            delimiter.setDialogTitle("FAC delimiter");
            delimiter.setEntries(new String[] { "NONE", ",", ";", ":", "-", "SPACE" });
            delimiter.setEntryValues(delimiters);
            delimiter.setDefaultValue("NONE");
            screen.addPreference(delimiter);

            Preference wizard = new Preference(getActivity());
            wizard.setTitle("FAC wizard");
            wizard.setSummary("Find the FAC in a scanned card");
            // The row has an intent and no click listener, so a tap on it starts
            // NF4FACWizardActivity.
            wizard.setIntent(new Intent(getActivity(), NF4FACWizardActivity.class));
            screen.addPreference(wizard);

            setPreferenceScreen(screen);
        }
    }
}

/*
 * Binds the scan modification preferences defined in scan_modification_pref_sdm. The two clip
 * counts are edited as text but stored as ints under their keys, and negative or non-numeric input
 * is rejected. The FAC filter value shows its current text as its summary.
 */
package com.garrobex.serialdevicemanager.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.R;

/**
 * Scan modification: clipping characters at the start and end of each scan, dropping leading
 * zeros, the device-name prefix and the FAC filter. It writes the preferences DeviceHandler's
 * doClip, doPostConnectionDeviceName and doFACfilter read; the clip counts are stored as ints.
 */
public class ScanModificationSettingsActivitySDM extends BaseSettingsActivity {

    /**
     * The key constants are public so that other classes can read the clip counts under the same
     * keys.
     */
    public static final String CLIP_AT_START_KEY = "filter_clip_at_start_sdm";
    public static final String CLIP_AT_END_KEY = "filter_clip_at_end_sdm";

    @Override
    public PreferenceFragment createPreferenceFragment() {
        return new ScanModificationFragment();
    }

    public static class ScanModificationFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.scan_modification_pref_sdm);
            bindIntPreference(CLIP_AT_START_KEY);
            bindIntPreference(CLIP_AT_END_KEY);
            final EditTextPreference facPref = (EditTextPreference) findPreference("filter_fac_value_sdm");
            // The summary starts as the stored text and follows each accepted change.
            facPref.setSummary(facPref.getText());
            facPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary((String) newValue);
                    // Returning true lets the preference store the new value itself.
                    return true;
                }
            });
        }

        /** An EditTextPreference (not persisted as text) showing and writing an int preference. */
        private void bindIntPreference(final String key) {
            final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            EditTextPreference pref = (EditTextPreference) findPreference(key);
            // 0 is shown when no count is stored yet.
            String value = String.valueOf(prefs.getInt(key, 0));
            pref.setText(value);
            pref.setSummary(value);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int count;
                    try {
                        // The input is trimmed first, so " 3 " is accepted as 3.
                        count = Integer.parseInt(((String) newValue).trim());
                    } catch (NumberFormatException e) {
                        // -1 marks input that cannot be parsed, so it falls into the same
                        // rejection as a negative number.
                        count = -1;
                    }
                    if (count < 0) {
                        Toast.makeText(getActivity(), "Please enter a number of characters (0 or more)", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    // The int is written directly under the key, and the text and summary are then
                    // updated by hand.
                    prefs.edit().putInt(key, count).commit();
                    ((EditTextPreference) preference).setText(String.valueOf(count));
                    preference.setSummary(String.valueOf(count));
                    // Returning false tells the framework not to apply the typed String, so the
                    // key keeps only the int written above.
                    return false;
                }
            });
        }
    }
}

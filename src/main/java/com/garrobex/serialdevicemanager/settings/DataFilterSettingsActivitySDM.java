/*
 * Loads the data filter preferences from XML and keeps the "see as new" seconds field from taking
 * a non-integer or negative value. It lists the filter tables from FilterTableManager as tappable
 * entries, each opening an Edit/Enable or Disable/Delete dialog, and rebuilds that list on every
 * resume. When the screen pauses it asks DataFilterSingleton to reload its filters.
 */
package com.garrobex.serialdevicemanager.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.DataFilterSingleton;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterTable;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterTableManager;

/**
 * Data filter settings: the tag filter switch, the duplicate options (never post a duplicate, or
 * see a repeat as new after a number of seconds) and the list of tag filter tables. A table opens
 * in TableFiltersSettingsActivity ("edit_table"), "Create table" starts it with "create_table".
 */
public class DataFilterSettingsActivitySDM extends BaseSettingsActivity {

    @Override
    public PreferenceFragment createPreferenceFragment() {
        return new DataFilterFragment();
    }

    public static class DataFilterFragment extends PreferenceFragment {

        /**
         * Holds only the generated table entries; refreshTables empties and refills it.
         */
        PreferenceCategory tablesCategory;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.data_filter_pref_sdm);
            tablesCategory = (PreferenceCategory) findPreference("pref_filter_tables_sdm");

            final EditTextPreference seeAsNewValuePref = (EditTextPreference) findPreference("pref_data_filter_see_as_new_value_sdm");
            // The summary shows the stored text followed by " s", e.g. "10 s".
            seeAsNewValuePref.setSummary(seeAsNewValuePref.getText() + " s");
            // Returning false rejects the change and keeps the old value. Both "abc" and "-3" are
            // refused, while " 15 " is accepted with the summary "15 s", though the text stored is
            // the value as typed.
            seeAsNewValuePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try {
                        if (Integer.parseInt(((String) newValue).trim()) < 0)
                            return false;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    preference.setSummary(((String) newValue).trim() + " s");
                    return true;
                }
            });

            // Creating a table happens in the other activity; the new table shows up here because
            // onResume rebuilds the list on return.
            findPreference("pref_filter_create_table_sdm").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), TableFiltersSettingsActivity.class);
                    intent.putExtra("create_table", true);
                    startActivity(intent);
                    return true;
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // Rebuilding on every resume picks up tables that TableFiltersSettingsActivity created
            // or edited.
            refreshTables();
        }

        /** The SDM's data filter reads these settings again, so they apply from the next scan. */
        @Override
        public void onPause() {
            super.onPause();
            // Called on every pause, so changes take effect even if the screen is only covered by
            // another one.
            DataFilterSingleton.getInstance(getActivity()).UpdateFilters();
        }

        /**
         * Clears the category and adds one entry per table, in the manager's order. Each summary
         * gives the mode name, the tag count and, for a disabled table, a marker, e.g. "<mode>, 3
         * tags (disabled)".
         */
        void refreshTables() {
            tablesCategory.removeAll();
            FilterTableManager manager = FilterTableManager.getInstance(getActivity());
            for (final FilterTable table : manager.getTables()) {
                Preference pref = new Preference(getActivity());
                // Not persistent, so these generated entries never write keys into the shared
                // preferences.
                pref.setPersistent(false);
                pref.setTitle(table.getName());
                pref.setSummary(String.format("%s, %d tags%s",
                        TableFiltersSettingsActivity.FILTER_MODE_NAMES[table.getMode().getIndex()],
                        manager.getTags(table.getName()).size(),
                        table.isEnabled() ? "" : " (disabled)"));
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showTableActions(table);
                        return true;
                    }
                });
                tablesCategory.addPreference(pref);
            }
        }

        void showTableActions(final FilterTable table) {
            // The item index decides the action: 0 edits, 1 toggles enabled, and 2 deletes, which
            // is handled by the final else branch.
            String[] actions = {"Edit", table.isEnabled() ? "Disable" : "Enable", "Delete"};
            new AlertDialog.Builder(getActivity())
                    .setTitle(table.getName())
                    .setItems(actions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FilterTableManager manager = FilterTableManager.getInstance(getActivity());
                            // Edit returns without refreshing, because the list is rebuilt in
                            // onResume when the editor closes.
                            if (which == 0) {
                                Intent intent = new Intent(getActivity(), TableFiltersSettingsActivity.class);
                                intent.putExtra("edit_table", table.getName());
                                startActivity(intent);
                                return;
                            } else if (which == 1) {
                                table.setEnabled(!table.isEnabled());
                                // The toggled state is saved through the manager before the list
                                // is rebuilt, so the summary shows the new state.
                                manager.saveTable(table);
                            } else {
                                manager.removeTable(table);
                            }
                            refreshTables();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }
}

/*
 * Builds the app's main settings screen from an XML preference resource and wires a handler to
 * each entry that needs more than plain storage: sub-screen launchers, mutually exclusive
 * switches, confirmation alerts, a settings-password dialog and an NFC companion-app prompt.
 * onCreate first loads the password and NFC flags from default SharedPreferences into fields, then
 * looks up each preference by key and attaches listeners. The password flag and text live in
 * fields that the dialog handlers change and that savePreferences writes back on every change and
 * in onDestroy. While the fragment is resumed it listens for any preference change and refreshes
 * list summaries.
 */
package com.garrobex.iscanbrowser.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.iscanbrowser.MobileList;
import com.garrobex.iscanbrowser.R;
import com.garrobex.iscanbrowser.WFRManagerActivity;
import com.garrobex.serialdevicemanager.ListPreferenceShowValueInSummary;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Also acts as the back-press handler for its host, which must be a MainPreferenceActivity because
 * onViewCreated casts to it.
 */
public class MainPreferenceFragment extends PreferenceFragment implements MainPreferenceActivity.OnBackPressedListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Index-aligned with SEARCH_ENGINES_URL_ARRAY: the name at index i is shown to the user and
     * the URL prefix at the same index is what gets stored.
     */
    public static final String[] SEARCH_ENGINES_NAME_ARRAY = new String[]{"DuckDuckGo","Bing","Yahoo","Google"};
    /**
     * Each entry is a query prefix, so the search text is appended directly after the trailing
     * parameter name.
     */
    public static final String[] SEARCH_ENGINES_URL_ARRAY = new String[]{"https://duckduckgo.com/?q=","https://www.bing.com/search?q=","https://search.yahoo.com/search?ei=UTF-8&en=crmas&p=","https://www.google.com/search?q="};
    /**
     * Root view saved in onViewCreated; the two custom-layout dialogs use it to find their
     * inflation parent and show nothing while it is still null.
     */
    private View view;
    /**
     * Persisted under the key "m_strOptionsPassword", which no preference on this screen uses, so
     * it is stored only through savePreferences.
     */
    private String m_strOptionsPassword = "";
    private Boolean m_bOptionsPassword = false;
    /**
     * Read with a default of true, so the switch is left alone on first launch and is only forced
     * off when false was stored.
     */
    private boolean check_for_NFC;

    private SwitchPreference keyCheckNFC;
    private SwitchPreference keySettingPwdEnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before any findPreference call below, and every key
        // looked up here has to exist in that XML or the cast or listener call fails.
        addPreferencesFromResource(R.xml.preferences_main);
        // Loads the fields before the listeners that read them are attached.
        loadPreferences();

        Preference pref = findPreference("keyWFR");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), WFRManagerActivity.class);
                startActivity(i);
                return true;
            }
        });

        Preference trigger_settings = findPreference("keyTriggerSettings");
        trigger_settings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                doOpenTriggerSetiings();
                return true;
            }
        });

        Preference autofill_settings = findPreference("keyAutofillSettings");
        autofill_settings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                doOpenAutoFillSettings();
                return true;
            }
        });

        Preference logging_settings = findPreference("keyLogging");
        logging_settings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                doOpenLogging();
                return true;
            }
        });

        EditTextPreference editTxt_preference = (EditTextPreference) findPreference("keyBuiltInStartStopUrl");
        // The start/stop URL can only be edited when MobileList reports a non-zero registration
        // state.
        if(MobileList.isRegistered() == 0){
            editTxt_preference.setEnabled(false);
        }

        SwitchPreference keyLandscapeMode = (SwitchPreference) findPreference("keyLandscapeLock");
        keyLandscapeMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean val = (boolean) newValue;
                if(val){
                    Toast.makeText(getActivity(), "Landscape lock requires iScanBrowser restart. Please quit iScanBrowser and re-launch",Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });

        final SwitchPreference keyHideMainViewToolbar = (SwitchPreference) findPreference("keyHideMainViewToolbar");
        keyHideMainViewToolbar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean val = (boolean) newValue;
                if(val){
                    showAlert("Note","To enable Toolbar/Actionbar, swipe from left of main app screen for access to Settings menu", keyHideMainViewToolbar);
                }
                return true;
            }
        });


        final SwitchPreference keyEnterAfterScan = (SwitchPreference) findPreference("keyEnterAfterScan");
        final SwitchPreference keyTabAfterScan = (SwitchPreference) findPreference("keyTabAfterScan");

        // Enter and Tab after scan are mutually exclusive: switching one on clears the other,
        // while switching one off leaves the other as it is.
        keyEnterAfterScan.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean val = (boolean) newValue;
                if(val){
                    // setChecked changes the value without calling the other switch's change
                    // listener, so the two handlers do not trigger each other.
                    keyTabAfterScan.setChecked(false);
                }
                return true;
            }
        });

        keyTabAfterScan.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean val = (boolean) newValue;
                if(val){
                    keyEnterAfterScan.setChecked(false);
                }
                return true;
            }
        });


        final ListPreferenceShowValueInSummary keyTriggerScanner = (ListPreferenceShowValueInSummary) findPreference("keyTriggerScanner");

        // The currently saved scanner is passed in so it stays selectable even when that device is
        // not connected now.
        String val = keyTriggerScanner.getValue();
        String[] entries = prepareTriggerScanners(val);

        // Entries and values are the same strings, so the stored value is the visible scanner
        // name.
        keyTriggerScanner.setEntries(entries);
        keyTriggerScanner.setEntryValues(entries);

        // With no built-in reader, no stored choice and no soft-trigger device, the list would be
        // empty, so it is disabled.
        if(entries.length == 0){
            keyTriggerScanner.setEnabled(false);
        }

        updatePrefSummary(keyTriggerScanner);

        ListPreferenceShowValueInSummary keySearchEngine = (ListPreferenceShowValueInSummary) findPreference("keySearchEngine");
        // Entries show the names but values store the URLs, and updatePrefSummary shows the stored
        // value, so this summary displays the URL prefix rather than the name.
        keySearchEngine.setEntries(SEARCH_ENGINES_NAME_ARRAY);
        keySearchEngine.setEntryValues(SEARCH_ENGINES_URL_ARRAY);

        updatePrefSummary(keySearchEngine);

        SwitchPreference keyFloatingTrigger = (SwitchPreference) findPreference("keyFloatingTrigger");
        keyFloatingTrigger.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false rejects the switch-on. That happens only when no trigger scanner
                // is selected, there is no built-in reader, and there is either no main activity,
                // no connected device, or no connected device that supports a soft trigger.
                boolean val = (boolean) newValue;
                if(val){
                    String selectedTriggerScanner = keyTriggerScanner.getValue();
                    if(selectedTriggerScanner == null || selectedTriggerScanner.length() <= 0){
                        if(MobileList.mBuildInReader == 0){
                            if(MobileList.mMainActivity == null || MobileList.mMainActivity.mConnectedDevices.size() <= 0 ||
                                    !isAtLeastOneScannerSupportTrigger(MobileList.mMainActivity.mConnectedDevices)){
                                Toast.makeText(getActivity(), "You don't have connected scanner or it doesn't support trigger scan", Toast.LENGTH_LONG).show();
                                return false;
                            }
                        }
                    }
                }
                return true;
            }
        });


        keyCheckNFC = (SwitchPreference) findPreference("keyCheckNFC");
        keyCheckNFC.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean val = (boolean) newValue;
                // Only switching on prompts; switching off is just stored.
                if(val){
                    launchNFCGears();
                }
                return true;
            }
        });

        // Keeps the switch off when false was stored, using the value loaded by loadPreferences.
        if(!check_for_NFC){
            keyCheckNFC.setChecked(false);
        }


        final SwitchPreference keyAppendScanData = (SwitchPreference) findPreference("keyAppendScanData");
        keyAppendScanData.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean val = (boolean) newValue;
                if(val){
                    showAlert("Note","Appending scan to current value works if you have Web Form Rules (WFR) with defined target and WFR's 'Only if empty' not enable", keyAppendScanData);
                }
                return true;
            }
        });

        // Switching on returns false so the switch does not flip by itself; the password dialog's
        // Done button decides the final state. Switching off clears the flag and saves at once,
        // but keeps the stored password text.
        keySettingPwdEnable = (SwitchPreference) findPreference("keySettingPwdEnable");
        keySettingPwdEnable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean val = (boolean) newValue;
                if(val){
                    showOptionsPasswordDlg();
                    return false;
                }
                else
                {
                    m_bOptionsPassword = false;
                    savePreferences();
                }
                return true;
            }
        });
    }

    /**
     * Returns true on the first device whose address the serial device manager reports as
     * supporting a soft trigger, and false for an empty list.
     */
    private boolean isAtLeastOneScannerSupportTrigger(List<SioDevice> sioDeviceList){
        for (SioDevice sd : sioDeviceList){
            if (MobileList.sdmHandler.isScannerSupportSoftTrigger(sd.getDeviceAddr())){
                return true;
            }
        }
        return false;
    }

    /**
     * Only list preferences get a summary; any other type and a null preference are ignored,
     * because instanceof is false for null.
     */
    private void updatePrefSummary(Preference p) {
        if (p instanceof ListPreferenceShowValueInSummary) {
            ListPreferenceShowValueInSummary listPref = (ListPreferenceShowValueInSummary) p;
            p.setSummary(listPref.getValue());
        }
    }

    private void doOpenLogging() {
        Intent i = new Intent(getActivity(), LoggingPreferenceActivity.class);
        startActivity(i);
    }

    /**
     * Collects scanner names in a HashSet, so duplicates collapse and the returned order is not
     * fixed. For example, if the saved value equals a connected device's name, it appears once.
     */
    private String[] prepareTriggerScanners(String oldTriggerDev) {
        Set<String> result = new HashSet<String>();

        if(oldTriggerDev != null)
            if(oldTriggerDev.length() > 0){
                result.add(oldTriggerDev);
            }

        // With a built-in reader, a substring match on the device model chooses two fixed reader
        // names; an unmatched model contributes Build.MODEL itself as the only built-in entry.
        if(MobileList.mBuildInReader != 0){
            if(Build.MODEL.contains("PDT-90P")){
                result.add("idChamp\u00ae A9 UHF");
                result.add("idChamp\u00ae A9 Barcode");
            }else if(Build.MODEL.contains("SG7100")){
                result.add("idChamp\u00ae MP5 Barcode");
                result.add("idChamp\u00ae MP5 UHF");
            }else if(Build.MODEL.contains("SG8108")){
                result.add("idChamp\u00ae MT8-A Barcode");
                result.add("idChamp\u00ae MT8-A UHF");
            }else{
                result.add(Build.MODEL);
            }
        }

        // Connected devices are listed only if they support a soft trigger, checked by address;
        // they are added under their device name.
        if(MobileList.mMainActivity != null)
            if(MobileList.mMainActivity.mConnectedDevices != null)
                if(MobileList.mMainActivity.mConnectedDevices.size() > 0)
                    for (SioDevice sd : MobileList.mMainActivity.mConnectedDevices){
                        if (MobileList.sdmHandler.isScannerSupportSoftTrigger(sd.getDeviceAddr())){
                            result.add(sd.getDeviceName());
                        }
                    }


        return result.toArray(new String[result.size()]);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept for the dialogs, which need a view to search for their layout parent.
        this.view = view;

        ((MainPreferenceActivity) getActivity()).setOnBackPressedListener(this);
    }

    private void updateSummary(Preference p, String val) {
        p.setSummary(val);
    }

    void doOpenTriggerSetiings() {
        Intent i = new Intent(getActivity(), TriggerSettingActivity.class);
        startActivity(i);
    }

    void doOpenAutoFillSettings() {
        Intent i = new Intent(getActivity(), AutofillPreferenceActivity.class);
        startActivity(i);
    }

    /**
     * Reads the same keys that savePreferences writes, plus the NFC switch, which is only read
     * here.
     */
    public void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        m_bOptionsPassword = prefs.getBoolean("keySettingPwdEnable", false);
        m_strOptionsPassword = prefs.getString("m_strOptionsPassword", "");
        check_for_NFC = prefs.getBoolean("keyCheckNFC", true);
    }

    public void savePreferences() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

        editor.putBoolean("keySettingPwdEnable", m_bOptionsPassword);
        editor.putString("m_strOptionsPassword", m_strOptionsPassword);

        // commit writes synchronously, so the values are on disk before onDestroy continues.
        editor.commit();
    }

    @Override
    public void onDestroy() {
        savePreferences();
        super.onDestroy();
    }

    public void doBack() {
        // Back from this screen always closes the host activity, whatever fragment state is left.
        getActivity().finish();
    }

    /**
     * Does nothing until onViewCreated has stored the view. The dialog starts from the saved
     * state, so its checkbox, not the switch tap, sets the final flag. For example, tapping Done
     * without ticking the box leaves both the flag and the switch off.
     */
    private void showOptionsPasswordDlg() {
        if (view != null) {
            LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = li.inflate(R.layout.options_password,
                    (ViewGroup) view.findViewById(R.id.layout_root));

            final EditText editPassword = (EditText) layout.findViewById(R.id.editPass);
            final CheckBox checkEnable = (CheckBox) layout.findViewById(R.id.checkEnable);

            editPassword.setText(m_strOptionsPassword);
            checkEnable.setChecked(m_bOptionsPassword);

            AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
            builderSingle.setIcon(R.drawable.icon);
            builderSingle.setView(layout);

            builderSingle.setTitle("Settings password protection");
            builderSingle.setMessage("Enter password for access to Settings dialog and tap Done.");

            // Cancelling and the Cancel button both put the switch back to the saved flag, so a
            // rejected enable leaves it off.
            builderSingle.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    keySettingPwdEnable.setChecked(m_bOptionsPassword);
                }
            });

            builderSingle.setPositiveButton("Done",
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Done takes both values from the dialog, mirrors the flag onto the
                            // switch, then persists them.
                            m_bOptionsPassword = checkEnable.isChecked();
                            m_strOptionsPassword = editPassword.getText().toString();
                            keySettingPwdEnable.setChecked(m_bOptionsPassword);
                            savePreferences();
                        }
                    });
            builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    keySettingPwdEnable.setChecked(m_bOptionsPassword);
                }
            });
            builderSingle.show();
        }
    }

    private void launchNFCGears() {
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, so the
            // try branch runs only when the companion app is installed.
            getActivity().getPackageManager().getApplicationInfo("com.garrobex.nfcgears", 0);

            AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
            builderSingle.setIcon(R.drawable.icon);
            builderSingle.setTitle("NFC Gears application already installed");
            // Not cancelable, so Ok is the only way out, and it always switches the NFC check off.
            builderSingle.setCancelable(false);
            builderSingle.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    keyCheckNFC.setChecked(false);
                }
            });

            builderSingle.show();

        } catch (PackageManager.NameNotFoundException e) {
            // The install prompt needs the saved view; without it nothing is shown and the switch
            // stays on.
            if (view != null) {
                LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = li.inflate(R.layout.check_nfc,
                        (ViewGroup) view.findViewById(R.id.layout_root_NFC));

                final CheckBox check = (CheckBox) layout.findViewById(R.id.dontAskAgain);

                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                builderSingle.setIcon(R.drawable.icon);
                builderSingle.setView(layout);

                builderSingle.setTitle("Install NFC Gears application?");
                builderSingle.setMessage("This application can use the NFC reader in this device. Would you like to install NFC Gears?");

                builderSingle.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Both answers leave the switch on unless "don't ask again" was ticked.
                        // The Yes answer also opens a store search for the package through the
                        // market: URI scheme.
                        keyCheckNFC.setChecked(!check.isChecked());
                        Uri uri = Uri.parse("market://search?q=pname:com.garrobex.nfcgears");
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(goToMarket);
                    }
                });
                builderSingle.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        keyCheckNFC.setChecked(!check.isChecked());
                    }
                });

                builderSingle.show();
            }
        }
    }

    /**
     * OK keeps the switch on and Cancel turns the given switch off again; dismissing the dialog in
     * any other way also leaves it on.
     */
    private void showAlert(String title, String message, final SwitchPreference pref){
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setTitle(title);
        builderSingle.setMessage(message);
        builderSingle.setPositiveButton("OK", null);
        builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                pref.setChecked(false);
            }
        });
        builderSingle.show();
    }

    public void onResume() {
        super.onResume();
        // Registered only while resumed and removed in onPause, so summaries update for changes
        // made on this screen.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys with no preference on this screen, such as the stored password, give null, which
        // updatePrefSummary skips.
        Preference pref = findPreference(key);
        updatePrefSummary(pref);
    }
}

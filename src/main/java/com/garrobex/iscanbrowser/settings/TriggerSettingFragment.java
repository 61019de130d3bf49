/*
 * Lets the user bind hardware keys to a camera trigger, one or two scan triggers and three command
 * triggers, and edit the command text sent by each command trigger. onCreate reads the saved
 * bindings into fields. The list dialogs then change those fields in memory, and doBack writes
 * them back only when every hex-marked command passes validation. Assignable keys come from the
 * application's trigger key map, which maps a key-code string to a display name. Dialogs can add a
 * code, captured from a key press or a local broadcast, or delete one by long press. A name bound
 * to one slot is left out of the lists offered for the other slots.
 */
package com.garrobex.iscanbrowser.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.iscanbrowser.MobileList;
import com.garrobex.iscanbrowser.MobileListApplication;
import com.garrobex.iscanbrowser.R;
import com.garrobex.iscanbrowser.utils.DataUtils;
import com.garrobex.serialdevicemanager.ListPreferenceShowValueInSummary;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.iSdmHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the host activity's back-press handler, so leaving the screen goes through doBack, and
 * as a shared-preference listener that keeps summaries current while the fragment is resumed.
 */
public class TriggerSettingFragment extends PreferenceFragment implements TriggerSettingActivity.OnBackPressedListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Its string form, "-1", is looked up in the key map to get the default key name for every
     * slot in loadPreferences.
     */
    public static final int DISABLE_KEY_CODE = -1;
    /**
     * Display name that isKeyFree always accepts, that long press cannot delete, and that does not
     * request the trigger-type dialog when picked.
     */
    public static final String DISABLE = "Disable";

    /**
     * Labels offered by the trigger-type dialog and stored as the scan slots' types;
     * prepareItemsTriggerType and loadPreferences pick them by matching Build.MODEL.
     */
    public static final String TYPE_TRIGGER_BLUETOOTH = "Bluetooth";
    public static final String TYPE_TRIGGER_XG_200 = "idChamp XG200";
    public static final String TYPE_TRIGGER_R1102_BARCODE = "idChamp® MP5 Barcode";
    public static final String TYPE_TRIGGER_R1102_UHF = "idChamp® MP5 UHF";
    public static final String TYPE_TRIGGER_R1115_BARCODE = "idChamp® MT8-A Barcode";
    public static final String TYPE_TRIGGER_R1115_UHF = "idChamp® MT8-A UHF";
    public static final String TYPE_TRIGGER_NB801_BARCODE = "idChamp® MT8-B Barcode";
    public static final String TYPE_TRIGGER_NB801_UHF = "idChamp® MT8-B UHF";
    public static final String TYPE_TRIGGER_C5100_BARCODE = "idChamp® C5100 Barcode";
    public static final String TYPE_TRIGGER_C5100_UHF = "idChamp® C5100 UHF";
    /**
     * Key names that, like DISABLE, are protected from long-press deletion in openDialog.
     */
    public static final String VOLUME_DOWN = "Volume Down";
    public static final String VOLUME_UP = "Volume UP";


    public static final String TYPE_TRIGGER_A9_UHF = "idChamp® A9 UHF";
    public static final String TYPE_TRIGGER_A9_BARCODE = "idChamp® A9 Barcode";

    /**
     * Read-mode list bound to "cmode_trigger_mode"; onCreate gives it the first
     * const_read_mode_value when no value is stored.
     */
    ListPreferenceShowValueInSummary ListDoTriggerWhilePress;
    AlertDialog alert;
    /**
     * Filled only when the device has a built-in scanner; showTriggerTypeDialog reads its items
     * and the selected entry from it.
     */
    String TriggerTypes[];
    Preference triggerScan1;
    Preference triggerScan2;

    /**
     * Target field of the key-capture dialog; both the dialog's key listener and R1102_KeyReceiver
     * write the captured code into it.
     */
    EditText keyCodeEdit;
    /**
     * Set when a key other than DISABLE is picked, cleared on long press and consumed by
     * showTriggerTypeDialog. It gates the type dialog so that at most one opens per pick.
     */
    boolean bNeedToShowDialogTypeOfTrigger;
    /**
     * Command texts, loaded from preferences and re-read from the edit-text preferences in doBack
     * and savePreferences.
     */
    private String strCommand1 = "";
    private String strCommand2 = "";
    private String strCommand3 = "";

    SwitchPreference prefIsHexCmd1;
    SwitchPreference prefIsHexCmd2;
    SwitchPreference prefIsHexCmd3;
    EditTextPreference prefValueCmd1;
    EditTextPreference prefValueCmd2;
    EditTextPreference prefValueCmd3;

    /**
     * Device manager singleton; only its built-in-scanner check is used here, to decide whether
     * the second scan slot and the trigger types apply.
     */
    iSdmHandler sdmHandler;

    public TriggerSettingFragment() {
    }

    /**
     * Key display names bound to each slot. They stay empty until loadPreferences runs and are
     * only persisted by savePreferences.
     */
    private String strTriggerCamera = "";
    private String strTriggerScan1 = "";
    private String strTriggerScan2 = "";
    private String strTriggerScanType1 = "";
    private String strTriggerScanType2 = "";

    /**
     * strTrigger2..4 belong to the pref_trigger_cmd1..3 preferences and to the trigger2..4
     * preference keys, so the numbers are offset by one.
     */
    private String strTrigger2 = "";
    private String strTrigger3 = "";
    private String strTrigger4 = "";
    /**
     * Hex flags for the three commands, kept in step with the switches by their change listeners.
     */
    private boolean bTrigger2Hex = false;
    private boolean bTrigger3Hex = false;
    private boolean bTrigger4Hex = false;

    /**
     * Takes key codes from local "EVENT_R1102_KEY" broadcasts while the capture dialog is open. A
     * missing "key" extra defaults to 0, which equals KEYCODE_UNKNOWN, so such broadcasts are
     * ignored.
     */
    private final BroadcastReceiver R1102_KeyReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            int keyCode = intent.getIntExtra("key", 0);
            MobileList.gLogger.putt("R1102_KeyReceiver: keyCode=%d\n", keyCode);
            if (keyCodeEdit != null && keyCode != KeyEvent.KEYCODE_UNKNOWN) {
                // Same duplicate-code check as the capture dialog's key listener: a code already
                // in the map is refused with a toast instead of being entered.
                if (!((MobileListApplication) getActivity().getApplication()).loadTriggerKeyMap().containsKey(String.valueOf(keyCode))) {
                    keyCodeEdit.setText(String.valueOf(keyCode));
                } else {
                    Toast.makeText(getActivity(), "This key already in the list", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields must be loaded before the preferences below are inflated and their summaries and
        // checked states are set from those fields.
        loadPreferences();
        // The calling activity gets a canceled result.
        getActivity().setResult(Activity.RESULT_CANCELED);
        addPreferencesFromResource(R.xml.preference_trigger);

        triggerScan1 = findPreference("pref_trigger_scan1");
        triggerScan1.setSummary(strTriggerScan1);
        // Each slot preference routes its click to onClick, which opens the key-choice dialog for
        // that slot.
        triggerScan1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                onClick(preference);

                return true;
            }
        });

        triggerScan2 = findPreference("pref_trigger_scan2");
        triggerScan2.setSummary(strTriggerScan2);
        triggerScan2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                onClick(preference);

                return true;
            }
        });

        Preference triggerCamera = findPreference("pref_trigger_camera");
        triggerCamera.setSummary(strTriggerCamera);
        triggerCamera.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                onClick(preference);

                return true;
            }
        });

        Preference trigger2 = findPreference("pref_trigger_cmd1");
        trigger2.setSummary(strTrigger2);
        trigger2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                onClick(preference);

                return true;
            }
        });

        Preference trigger3 = findPreference("pref_trigger_cmd2");
        trigger3.setSummary(strTrigger3);
        trigger3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                onClick(preference);

                return true;
            }
        });

        Preference trigger4 = findPreference("pref_trigger_cmd3");
        trigger4.setSummary(strTrigger4);
        trigger4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                onClick(preference);
                return true;
            }
        });

        prefIsHexCmd1 = (SwitchPreference) findPreference("pref_cmd1_as_hex");
        // Switch changes update the in-memory flag at once; doBack validates against it, and it
        // reaches storage only through savePreferences.
        prefIsHexCmd1.setChecked(bTrigger2Hex);
        prefIsHexCmd1.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        bTrigger2Hex = (boolean) newValue;
                        return true;
                    }
                }
        );

        prefIsHexCmd2 = (SwitchPreference) findPreference("pref_cmd2_as_hex");
        prefIsHexCmd2.setChecked(bTrigger3Hex);
        prefIsHexCmd2.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        bTrigger3Hex = (boolean) newValue;
                        return true;
                    }
                }
        );

        prefIsHexCmd3 = (SwitchPreference) findPreference("pref_cmd3_as_hex");
        prefIsHexCmd3.setChecked(bTrigger4Hex);
        prefIsHexCmd3.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        bTrigger4Hex = (boolean) newValue;
                        return true;
                    }
                }
        );

        // Summaries start from the stored commands; onSharedPreferenceChanged refreshes them after
        // edits.
        prefValueCmd1 = (EditTextPreference)findPreference("pref_cmd1_value");
        prefValueCmd1.setSummary(strCommand1);
        prefValueCmd2 = (EditTextPreference)findPreference("pref_cmd2_value");
        prefValueCmd2.setSummary(strCommand2);
        prefValueCmd3 = (EditTextPreference)findPreference("pref_cmd3_value");
        prefValueCmd3.setSummary(strCommand3);

        ListDoTriggerWhilePress = (ListPreferenceShowValueInSummary) this.findPreference("cmode_trigger_mode");
        String type = ListDoTriggerWhilePress.getValue();
        // An empty or null value means no read mode has been chosen yet, so the first entry of the
        // mode array becomes the default.
        if (type == null || type.length() == 0) // no mode selected yet
        {
            List<String> need_hosvalues = Arrays.asList(this.getResources().getStringArray(R.array.const_read_mode_value)); // array of read mode values

            ListDoTriggerWhilePress.setValue(need_hosvalues.get(0));
        }
        updatePrefSummary(ListDoTriggerWhilePress);

        sdmHandler = SdmSingleton.getInstance();
        // Without a built-in scanner the second scan slot is removed, TriggerTypes stays null and
        // the titles keep their resource text. openDialog never opens the type dialog in that
        // case.
        if(!sdmHandler.isCurrentDeviceHasBuiltInScanner()) {
            PreferenceCategory triggerSettings = (PreferenceCategory)findPreference("trigger_settings");
            triggerSettings.removePreference(triggerScan2);
        } else {
            TriggerTypes = prepareItemsTriggerType();

            // Titles show the current scan type, for example "Trigger Scan[Type: Bluetooth]".
            triggerScan1.setTitle(String.format("Trigger Scan[Type: %s]", strTriggerScanType1));
            triggerScan2.setTitle(String.format("Trigger Scan[Type: %s]",strTriggerScanType2));
        }


    }

    /**
     * Handles only the custom list preference and shows its entry label rather than its stored
     * value; any other preference, including null, is left as it is.
     */
    private void updatePrefSummary(Preference p) {
        if (p instanceof ListPreferenceShowValueInSummary) {
            ListPreferenceShowValueInSummary listPref = (ListPreferenceShowValueInSummary) p;
            p.setSummary(listPref.getEntry());
        }
    }

    public void onClick(Preference preference) {
        // The warning toast is skipped for the camera slot and on models whose name contains
        // "PDT-90P".
        if(!preference.getKey().equals("pref_trigger_camera") && !Build.MODEL.contains("PDT-90P")) {
            Toast.makeText(getActivity(), "Trigger key will trigger first connected device", Toast.LENGTH_LONG).show();
        }
        openDialog(preference);
    }

    /**
     * Shows the keys that can be bound and stores the picked name in the field for the slot. The
     * binding stays in memory until doBack saves it.
     */
    private void openDialog(final Preference preferef) {
        // Items are computed once, when the dialog opens. The slot's own current key is excluded
        // like the others because isKeyFree checks every slot; DISABLE is the exception.
        final String items[] = prepareItems();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose a key");

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                String itemSelected = items[which];
                if (!itemSelected.equals(DISABLE)) {
                    bNeedToShowDialogTypeOfTrigger = true;
                }

                if (preferef.getKey().equals("pref_trigger_camera")) {
                    strTriggerCamera = itemSelected;

                } else if (preferef.getKey().equals("pref_trigger_scan1")) {
                    strTriggerScan1 = itemSelected;

                } else if (preferef.getKey().equals("pref_trigger_scan2")) {
                    strTriggerScan2 = itemSelected;

                } else if (preferef.getKey().equals("pref_trigger_cmd1")) {
                    strTrigger2 = itemSelected;

                } else if (preferef.getKey().equals("pref_trigger_cmd2")) {
                    strTrigger3 = itemSelected;

                } else if (preferef.getKey().equals("pref_trigger_cmd3")) {
                    strTrigger4 = itemSelected;
                }

                preferef.setSummary(itemSelected);

            }
        });


        // For scan slots on built-in-scanner devices the type dialog follows the key dialog. A
        // cancel fires both listeners, but the first showTriggerTypeDialog call clears the flag,
        // so the second call returns at once.
        if (sdmHandler.isCurrentDeviceHasBuiltInScanner() && (preferef.getKey().equals("pref_trigger_scan1") || preferef.getKey().equals("pref_trigger_scan2"))) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showTriggerTypeDialog(preferef.getKey());
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showTriggerTypeDialog(preferef.getKey());
                }
            });

        }

        final AlertDialog ad = builder.create();
        // The list view exists only once the dialog is shown, so the long-press handler is
        // attached in onShow.
        ad.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                ad.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Clearing the flag stops the type dialog from opening when deleting the
                        // key dismisses this dialog.
                        if (!items[i].equals(DISABLE) && !items[i].equals(VOLUME_DOWN) && !items[i].equals(VOLUME_UP)) {
                            bNeedToShowDialogTypeOfTrigger = false;
                            showRemoveKeyDialog(items[i], ad);

                        }
                        return true;
                    }
                });
            }
        });
        ad.show();
    }

    /**
     * Delete removes the key from the map and closes both this dialog and the key-choice dialog
     * passed in. Cancel leaves the key-choice dialog open with its current items.
     */
    private void showRemoveKeyDialog(final String key, final AlertDialog ad) {
        prepareItems();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Do you want to delete this key ( " + key + " )");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                removeTriggerKey(key);
                dialog.dismiss();
                ad.dismiss();
            }
        });


        builder.setNegativeButton("Cancel", null);


        builder.create().show();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is active only between onResume and onPause, so summaries are refreshed
        // only while the screen is visible.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    private boolean removeTriggerKey(String key) {
        // The display name is turned back into its key-code string before the application removes
        // it; a name with no match gives null.
        return ((MobileListApplication) getActivity().getApplication()).removeTriggerKey(getKeyCodeByName(key));
    }

    /**
     * Returns the display names that isKeyFree accepts, in HashMap iteration order, so the list
     * order is not sorted or stable.
     */
    private String[] prepareItems() {
        HashMap<String, String> map = ((MobileListApplication) getActivity().getApplication()).loadTriggerKeyMap();
        List<String> stringList = new ArrayList<String>();

        for (Map.Entry<String, String> entry : map.entrySet()) {
            String item = entry.getValue();
            if (isKeyFree(item)) {
                stringList.add(item);
            }
        }
        String[] stringArray = stringList.toArray(new String[stringList.size()]);
        return stringArray;

    }

    /**
     * Without a built-in scanner only Bluetooth is offered. Otherwise the first branch whose
     * substring is found in Build.MODEL wins, and Bluetooth is always the first entry. For
     * example, a model containing "SG7100" gives Bluetooth, TYPE_TRIGGER_R1102_UHF and
     * TYPE_TRIGGER_R1102_BARCODE.
     */
    private String[] prepareItemsTriggerType() {
        if(!sdmHandler.isCurrentDeviceHasBuiltInScanner()) {
            String[] typesTrigger = {TYPE_TRIGGER_BLUETOOTH};
            return typesTrigger;
        }
        String[] typesTrigger;

        if (Build.MODEL.contains("CipherLab RS30")) {
            typesTrigger = new String[]{TYPE_TRIGGER_BLUETOOTH, "Built-in RS30"};
        } else if (Build.MODEL.contains("Juno_T41")) {
            typesTrigger = new String[]{TYPE_TRIGGER_BLUETOOTH, "Built-in T41"};
        } else if (Build.MODEL.contains("XC1003")) {
            typesTrigger = new String[]{TYPE_TRIGGER_BLUETOOTH, "Built-in XC1003"};
        } else if (Build.MODEL.contains("H450")) {
            typesTrigger = new String[]{TYPE_TRIGGER_BLUETOOTH, "Built-in H450"};
        } else if (Build.MODEL.contains("XG200")) {
            typesTrigger = new String[]{TYPE_TRIGGER_BLUETOOTH, "Built-in XG200"};
        } else if (Build.MODEL.contains("PDT-90P")) {
            typesTrigger = new String[]{TYPE_TRIGGER_BLUETOOTH, TYPE_TRIGGER_A9_BARCODE, TYPE_TRIGGER_A9_UHF};
        } else if (Build.MODEL.contains("SG7100")) {
            typesTrigger = new String[]{TYPE_TRIGGER_BLUETOOTH, TYPE_TRIGGER_R1102_UHF, TYPE_TRIGGER_R1102_BARCODE};
        } else if (Build.MODEL.contains("SG8108")) {
            typesTrigger = new String[]{TYPE_TRIGGER_BLUETOOTH, TYPE_TRIGGER_R1115_UHF, TYPE_TRIGGER_R1115_BARCODE};
        } else if (Build.MODEL.contains("C5100")) {
            typesTrigger = new String[]{TYPE_TRIGGER_BLUETOOTH, TYPE_TRIGGER_C5100_UHF, TYPE_TRIGGER_C5100_BARCODE};
        } else if (Build.MODEL.contains("ax6753_66_sh_n")) {
            typesTrigger = new String[]{TYPE_TRIGGER_BLUETOOTH, TYPE_TRIGGER_NB801_UHF, TYPE_TRIGGER_NB801_BARCODE};
        } else {
            // A model with a built-in scanner that matches none of the substrings gets null.
            typesTrigger = null;
        }
        return typesTrigger;
    }


    /**
     * Runs only once per request flag. The picked type updates the matching scan slot's field and
     * title, but it is persisted only by savePreferences.
     */
    void showTriggerTypeDialog(final String strKey) {
        if (!bNeedToShowDialogTypeOfTrigger)
            return;
        bNeedToShowDialogTypeOfTrigger = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Choose a type of Trigger");

        builder.setItems(TriggerTypes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                String itemSelected = TriggerTypes[which];
                if (strKey.equals("pref_trigger_scan1")) {
                    strTriggerScanType1 = itemSelected;
                    triggerScan1.setTitle(String.format("Trigger Scan[Type: %s]", strTriggerScanType1));
                } else if (strKey.equals("pref_trigger_scan2")) {
                    strTriggerScanType2 = itemSelected;
                    triggerScan2.setTitle(String.format("Trigger Scan[Type: %s]", strTriggerScanType2));
                }
                dialog.dismiss();

            }
        });

        builder.setNegativeButton("Cancel", null);


        builder.create().show();


    }

    /**
     * Linear reverse lookup from display name to key code; the first matching entry wins.
     * openEnterNameForKeyDialog refuses duplicate names, which keeps the result unambiguous.
     */
    private String getKeyCodeByName(String name) {
        HashMap<String, String> keyMap = ((MobileListApplication) getActivity().getApplication()).loadTriggerKeyMap();
        for (Map.Entry<String, String> entry : keyMap.entrySet()) {
            if (name.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // After the view exists, the fragment registers with the host activity so the back press
        // reaches doBack.
        super.onViewCreated(view, savedInstanceState);
        ((TriggerSettingActivity) getActivity()).setOnBackPressedListener(this);
    }

    /**
     * Leaving goes through here. If any hex-marked, non-empty command fails conversion, a toast is
     * shown and nothing is saved, so the user stays on the screen. Otherwise everything is saved
     * and the activity finishes.
     */
    @Override
    public void doBack() {
        strCommand1 = prefValueCmd1.getText();
        strCommand2 = prefValueCmd2.getText();
        strCommand3 = prefValueCmd3.getText();

        // Example: with the first hex switch on and commandAsHex returning null for the text, the
        // method stops here. An empty command skips the check whatever the switch says.
        if(bTrigger2Hex && strCommand1.length() > 0 && DataUtils.commandAsHex(strCommand1) == null) {
            Toast.makeText(getActivity(),"Command 1 has wrong symbols.\nPlease check it.", Toast.LENGTH_LONG).show();
            return;
        }
        if(bTrigger3Hex && strCommand2.length() > 0 && DataUtils.commandAsHex(strCommand2) == null) {
            Toast.makeText(getActivity(),"Command 2 has wrong symbols.\nPlease check it.", Toast.LENGTH_LONG).show();
            return;
        }
        if(bTrigger4Hex && strCommand3.length() > 0 && DataUtils.commandAsHex(strCommand3) == null) {
            Toast.makeText(getActivity(),"Command 3 has wrong symbols.\nPlease check it.", Toast.LENGTH_LONG).show();
            return;
        }

        savePreferences();
        getActivity().finish();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);
        if (preference instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) preference;
            preference.setSummary(editTextPref.getText());
        }

        updatePrefSummary(preference);

    }

    private void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    /**
     * A name is free if it is DISABLE or is not bound to any of the six slots. Example: with scan
     * 1 bound to "F1", "F1" is left out of every slot's list, scan 1's own list included.
     */
    private boolean isKeyFree(String key) {
        boolean isFree = false;

        isFree = key.equals(DISABLE)
                ||
                (!strTriggerScan1.contentEquals(key) &&
                        !strTriggerScan2.contentEquals(key) &&
                        !strTrigger2.contentEquals(key) &&
                        !strTrigger3.contentEquals(key) &&
                        !strTrigger4.contentEquals(key) &&
                        !strTriggerCamera.contentEquals(key));

        return isFree;
    }

    /**
     * Each key slot defaults to the map's name for DISABLE_KEY_CODE; commands and hex flags fall
     * back to the field values already set.
     */
    public void loadPreferences() {
        SharedPreferences settings = getPreferenceManager().getSharedPreferences();

        HashMap<String, String> keyMap = ((MobileListApplication) getActivity().getApplication()).loadTriggerKeyMap();

        final int keycodeWASNOTpushed = DISABLE_KEY_CODE;
        this.strTriggerCamera = settings.getString("triggerCam_key", keyMap.get(String.valueOf(keycodeWASNOTpushed)));
        this.strTriggerScan1 = settings.getString("triggerScan1_key", keyMap.get(String.valueOf(keycodeWASNOTpushed)));
        this.strTriggerScan2 = settings.getString("triggerScan2_key", keyMap.get(String.valueOf(keycodeWASNOTpushed)));
        this.strTrigger2 = settings.getString("trigger2_key", keyMap.get(String.valueOf(keycodeWASNOTpushed)));
        this.strTrigger3 = settings.getString("trigger3_key", keyMap.get(String.valueOf(keycodeWASNOTpushed)));
        this.strTrigger4 = settings.getString("trigger4_key", keyMap.get(String.valueOf(keycodeWASNOTpushed)));

        this.strCommand1 = settings.getString("trigger2_command", strCommand1);
        this.strCommand2 = settings.getString("trigger3_command", strCommand2);
        this.strCommand3 = settings.getString("trigger4_command", strCommand3);

        this.bTrigger2Hex = settings.getBoolean("trigger2_hex", bTrigger2Hex);
        this.bTrigger3Hex = settings.getBoolean("trigger3_hex", bTrigger3Hex);
        this.bTrigger4Hex = settings.getBoolean("trigger4_hex", bTrigger4Hex);

        // Each later matching line overrides the earlier ones, so the last matching substring
        // decides, unlike the first-match order in prepareItemsTriggerType. A model containing
        // "XG200" gets "Built-in XG200" here, and defaultType then replaces it with
        // TYPE_TRIGGER_XG_200.
        String value = "Bluetooth";
        value = Build.MODEL.contains("PDT-90P") ? TYPE_TRIGGER_A9_BARCODE : value;
        value = Build.MODEL.contains("SG7100") ? TYPE_TRIGGER_R1102_UHF : value;
        value = Build.MODEL.contains("SG8108") ? TYPE_TRIGGER_R1115_UHF : value;
        value = Build.MODEL.contains("Juno_T41") ? "Built-in T41" : value;
        value = Build.MODEL.contains("XC1003") ? "Built-in XC1003" : value;
        value = Build.MODEL.contains("CipherLab RS30") ? "Built-in RS30" : value;
        value = Build.MODEL.contains("H450") ? "Built-in H450" : value;
        value = Build.MODEL.contains("XG200") ? "Built-in XG200" : value;
        value = Build.MODEL.contains("ax6753_66_sh_n") ? TYPE_TRIGGER_NB801_UHF : value;
        value = Build.MODEL.contains("C5100") ? TYPE_TRIGGER_C5100_UHF : value;
        String defaultType = Build.MODEL.contains("XG200") ? TYPE_TRIGGER_XG_200 : value;
        this.strTriggerScanType1 = settings.getString("triggerScanType1_key", defaultType);
        // The second scan slot always defaults to Bluetooth.
        this.strTriggerScanType2 = settings.getString("triggerScanType2_key", TYPE_TRIGGER_BLUETOOTH);



    }

    /**
     * Writes every slot, command, hex flag and scan type in one editor. Commands are re-read from
     * the edit-text preferences first, and commit writes synchronously before doBack finishes the
     * activity.
     */
    public void savePreferences() {
        SharedPreferences.Editor ed = getPreferenceManager().getSharedPreferences().edit();
        ed.putString("triggerCam_key", strTriggerCamera);
        ed.putString("triggerScan1_key", strTriggerScan1);
        ed.putString("triggerScan2_key", strTriggerScan2);
        ed.putString("trigger2_key", strTrigger2);
        ed.putString("trigger3_key", strTrigger3);
        ed.putString("trigger4_key", strTrigger4);

        strCommand1 = prefValueCmd1.getText();
        strCommand2 = prefValueCmd2.getText();
        strCommand3 = prefValueCmd3.getText();
        ed.putString("trigger2_command", strCommand1);
        ed.putString("trigger3_command", strCommand2);
        ed.putString("trigger4_command", strCommand3);

        ed.putBoolean("trigger2_hex", bTrigger2Hex);
        ed.putBoolean("trigger3_hex", bTrigger3Hex);
        ed.putBoolean("trigger4_hex", bTrigger4Hex);

        ed.putString("triggerScanType1_key", strTriggerScanType1);
        ed.putString("triggerScanType2_key", strTriggerScanType2);

        ed.commit();

    }

    /**
     * Captures a new key code either from a key pressed while the dialog has focus or from a local
     * broadcast, shows it in a non-focusable field and on OK asks for a name.
     */
    void showGetCustomKeyCode() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Assign new key code");
        builder.setMessage("Please press desired key");
        keyCodeEdit = new EditText(getActivity());

        // Not focusable, so key presses reach the dialog's key listener instead of being typed
        // into the field.
        keyCodeEdit.setFocusable(false);
        builder.setView(keyCodeEdit);

        // The broadcast receiver is registered for the lifetime of this dialog and unregistered in
        // the dismiss listener.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(R1102_KeyReceiver,
                new IntentFilter("EVENT_R1102_KEY"));

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty field, meaning no key was captured, ends the flow without asking for a
                // name.
                if (!TextUtils.isEmpty(keyCodeEdit.getText())) {
                    openEnterNameForKeyDialog(keyCodeEdit.getText().toString());
                }
            }
        });


        builder.setNegativeButton("Cancel", null);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Back closes the dialog; it can't be taken as a trigger key.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    return false;
                if (!((MobileListApplication) getActivity().getApplication()).loadTriggerKeyMap().containsKey(String.valueOf(keyCode))) {
                    keyCodeEdit.setText(String.valueOf(keyCode));
                } else {
                    Toast.makeText(getActivity(), "This key already in the list", Toast.LENGTH_LONG).show();
                }
                // Every key except Back is consumed, both new and duplicate ones, so keys such as
                // volume have no other effect while capturing.
                return true;
            }
        });

        alert = builder.create();
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(R1102_KeyReceiver);
            }
        });
        builder.show();
    }

    /**
     * Stores the code with the typed name in the key map. A name already used by another code is
     * refused with a toast so that names stay unique, and an empty name does nothing.
     */
    private void openEnterNameForKeyDialog(final String keyCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Please type name for this key");
        final EditText keyCodeName = new EditText(getActivity());
        builder.setView(keyCodeName);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!TextUtils.isEmpty(keyCodeName.getText())) {
                    HashMap<String, String> keyMap = ((MobileListApplication) getActivity().getApplication()).loadTriggerKeyMap();
                    if (!keyMap.containsValue(keyCodeName.getText().toString())) {
                        keyMap.put(String.valueOf(keyCode), keyCodeName.getText().toString());
                        ((MobileListApplication) getActivity().getApplication()).saveTriggerKeyMap(keyMap);
                    } else {
                        Toast.makeText(getActivity(), "This key name match another name. Please enter new name", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

}

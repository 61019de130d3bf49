/*
 * Lets the user edit one named filter table: its mode, picked from a spinner whose positions match
 * FILTER_MODE_NAMES, and its tag entries, shown through a TagFilterAdapter. The table is loaded
 * from the "edit_table" intent extra, or built through a naming dialog when "create_table" is set.
 * setupAdapter and updateTitle then run once currentTable exists. The adapter reports additions,
 * edits and removals through the FilterChangeListener callbacks, and each one is stored through
 * the FilterTableManager singleton before the list is redrawn. While the screen is resumed, a
 * local broadcast receiver takes scanned values and offers any new one for adding. A collect flag,
 * kept in default shared preferences, is broadcast to tell the scanning side whether to deliver
 * scans here.
 */
package com.garrobex.serialdevicemanager.settings;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garrobex.serialdevicemanager.BaseActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterMode;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterTable;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterTableManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the Settings Screen where the pattern matching strings the user wants to use
 * for filtering can be added.
 *
 */
public class TableFiltersSettingsActivity extends BaseActivity implements TagFilterAdapter.FilterChangeListener {

    //Tags mode list. Mode index must fit this list from 0 up
    public static final String[] FILTER_MODE_NAMES = new String[] {
            "BLOCK", "ALLOW", "BLOCK start with", "ALLOW start with"
    };

    ListView listView;
    Toolbar toolbar;
    Spinner filterSpinner;
    /**
     * Stays null until a table exists; the scan receiver and the add button check for that before
     * using it.
     */
    private TagFilterAdapter adapter;
    FilterTableManager filterTableManager;
    CheckBox collectCheckBox;
    /**
     * Mirrors the checkbox and the "tag_filter_collect_sdm" preference; onPause saves it and
     * onResume turns scan delivery back on from it.
     */
    boolean collectEnabled;
    FilterTable currentTable;
    /**
     * Spinner position, used as a FilterMode index; it starts at IGNORE's index and sets the first
     * selection only when no table is loaded.
     */
    int filterModeIndex = FilterMode.IGNORE.getIndex();

    /**
     * Backing list handed to the adapter; replaced by the edited table's stored tags when there
     * are any, otherwise left empty.
     */
    public List<TagEntry> tags = new ArrayList<>();

    boolean destroyed = false;

    /**
     * Registered only between onResume and onPause for "scan_data_event"; each event carries the
     * scanned value in the "scan_data" extra.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String scanData = intent.getStringExtra("scan_data");

            // No table yet (create dialog still open): nothing to add the scan to.
            if (adapter == null) return;
            // Asks the manager whether the value is already stored; a new value opens the
            // adapter's edit dialog as a new entry (index -1) prefilled with the scan, a known one
            // only shows a toast.
            boolean contains = FilterTableManager.getInstance(TableFiltersSettingsActivity.this).containsTag(scanData);
            if (!contains) {
                adapter.showEditDialog(-1, scanData, "", true);
            } else {
                Toast.makeText(TableFiltersSettingsActivity.this, String.format("'%s' is already in list", scanData), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * The dialog cannot be cancelled, so the user must either name a table or leave the screen
     * with Cancel.
     */
    private void showCreateTableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Create new filter table");
        builder.setCancelable(false);

        final EditText input = new EditText(this);
        builder.setView(input);

        builder.setMessage("Please enter a name of table");
        // These empty listeners only create the buttons; the real handlers are set after show(),
        // so a click no longer dismisses the dialog by itself and a bad name can keep it open.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });

        // getButton returns the buttons only once the dialog is shown, so the handlers are
        // attached after this call.
        AlertDialog dialog = builder.show();
        Button okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean wantToCloseDialog = false;

                // Empty names and names of existing tables are refused with a toast, and the
                // dialog stays open for another try.
                if(!TextUtils.isEmpty(input.getText().toString())){
                    FilterTableManager manager = FilterTableManager.getInstance(TableFiltersSettingsActivity.this);
                    FilterTable table = manager.findTable(input.getText().toString());

                    if(table != null){
                        Toast.makeText(TableFiltersSettingsActivity.this, "Error.\nTable with name " + input.getText().toString() + " already exist!", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A new table starts in IGNORE mode and is saved at once; only then is the
                    // adapter built around it and the title set.
                    currentTable = new FilterTable(input.getText().toString(), FilterMode.IGNORE, true);
                    FilterTableManager.getInstance(TableFiltersSettingsActivity.this).saveTable(currentTable);
                    setupAdapter();
                    updateTitle();

                    wantToCloseDialog = true;
                }
                else{
                    Toast.makeText(TableFiltersSettingsActivity.this, "Please enter a name of table", Toast.LENGTH_LONG).show();
                }

                if(wantToCloseDialog)
                    dialog.dismiss();
            }
        });

        Button backButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes both the dialog and the activity, because without a table there is
                // nothing to edit.
                dialog.dismiss();
                finish();
            }
        });
    }

    private void updateTitle() {
        if(currentTable != null)
            toolbar.setTitle(currentTable.getName());
    }

    /**
     * Does nothing without a table; the activity registers itself so that the adapter's actions
     * arrive in onFilterAdded, onFilterUpdated and onFilterRemoved.
     */
    private void setupAdapter() {
        if (currentTable != null) {
            adapter = new TagFilterAdapter(this, tags, filterTableManager, currentTable);
            adapter.setListener(this);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 01 is the one pickRingtone uses; on RESULT_OK the picked URI is passed
            // to the adapter even when null, and a non-null one is also logged.
            case 01:
                TextView soundView = adapter.soundView;
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getParcelableExtra (RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        SdmHandler.gLogger.putt("ACTIVITY_SET_RINGTONE.sound_file_Iri=%s\n", uri.toString());

                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), uri);
                        String displayName = r.getTitle(getApplicationContext());
                    }

                    adapter.onRingtoneSelected(uri);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Stores the table, current mode included, before leaving; saveTable ignores a null table.
        saveTable(currentTable);
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tag_filters_settings_sdm);

        // With "edit_table" the named table and its tags are loaded; otherwise "create_table"
        // opens the naming dialog, and with neither extra the activity is finished.
        boolean isNeedToCreateTable = getIntent().getBooleanExtra("create_table", false);
        filterTableManager = FilterTableManager.getInstance(this);

        String tableName = getIntent().getStringExtra("edit_table");
        if(tableName != null){
            currentTable = FilterTableManager.getInstance(TableFiltersSettingsActivity.this).findTable(tableName);
            ArrayList<TagEntry> tagsList = FilterTableManager.getInstance(TableFiltersSettingsActivity.this).getTags(tableName);
            // A null tag list keeps the empty default list.
            if(tagsList != null)
                tags = tagsList;
        }
        else
            if(isNeedToCreateTable)
                showCreateTableDialog();
            else
                finish();

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_sdm);

        listView = findViewById(R.id.lv_filter);

        // The empty view shows a hint to tap the add button while the table has no tags.
        TextView extView = (TextView) findViewById(android.R.id.empty);
        extView.setText(R.string.tap_plus_to_add_tag_sdm);
        listView.setEmptyView(extView);

        // Create an ArrayAdapter using a simple spinner layout and the filter mode names
        ArrayAdapter aa = new ArrayAdapter(this, android.R.layout.simple_spinner_item, FILTER_MODE_NAMES);
        // Set layout to use when the list of choices appear
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        filterSpinner = (Spinner) findViewById(R.id.spinner_tag_filter);
        filterSpinner.setAdapter(aa);
        //restore list item selection from the current table's mode
        filterSpinner.setSelection( currentTable != null ? currentTable.getMode().index : filterModeIndex);
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The spinner reports its initial selection here too, which writes the unchanged
                // mode back; every later change is saved at once.
                SdmHandler.gLogger.putt("TableFiltersSettingsActivity.filter_spinner. old position=%d new position=%d\n", filterModeIndex, position);
                filterModeIndex=position;
                if (currentTable != null) {
                    currentTable.setMode( FilterMode.fromIndex(filterModeIndex) );
                    //Save value
                    saveTable( currentTable );
                }

                // Modes 0 and 2 are the blocking ones
                if((filterModeIndex == 0)||(filterModeIndex == 2)){
                    collectCheckBox.setText("Add tags read to this IGNORE list");
                }
                else {
                    collectCheckBox.setText("Add tags read to this ALLOW list");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        FloatingActionButton fab_add = (FloatingActionButton) findViewById(R.id.fab_add_tag);
        fab_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index -1 with empty texts opens the adapter's dialog for a new entry; taps do
                // nothing until a table exists.
                if (adapter != null) adapter.showEditDialog(-1, "", "", true);
            }
        });


        // The flag is read before the checkbox is looked up so the checkbox can start in the
        // stored state.
        loadCollectPreference();
        collectCheckBox = (CheckBox)findViewById(R.id.chBoxTagCollect);
        collectCheckBox.setChecked(collectEnabled);
        collectCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CheckBox lv = (CheckBox) v;
                collectEnabled = lv.isChecked();
                // The new state is broadcast at once; onPause also saves it and onResume
                // broadcasts it again.
                setScanCollection(lv.isChecked());

                Toast.makeText(TableFiltersSettingsActivity.this, "Scan a tag to add to this list. When dialog appears accept it.", Toast.LENGTH_LONG).show();
            }

        });

        setupAdapter();
        updateTitle();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!destroyed) {
            destroyed = true;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow saves the table just as the back key does, then finishes.
        if (id == android.R.id.home) {
            saveTable(currentTable);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        saveCollectPreference();

        // Scan delivery is switched off on every pause, whatever the flag says, so collection
        // stops while the screen is not in front.
        LocalBroadcastManager.getInstance(this).unregisterReceiver( scanReceiver);
        setScanCollection(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Registration pairs with the unregister in onPause; collection is turned back on only
        // when the flag is set.
        LocalBroadcastManager.getInstance(this).registerReceiver(scanReceiver, new IntentFilter("scan_data_event"));

        if(collectEnabled)
            setScanCollection(true);

        super.onResume();
    }

    void saveTable(FilterTable ft)
    {
        // Logs the adapter's entry count (0 before an adapter exists) even when the table is null;
        // only a non-null table is stored.
        int size = adapter != null ? adapter.getFilters().size() : 0;
        SdmHandler.gLogger.putt("TableFiltersSettingsActivity.UpdateDataFilters. size=%d\n", size);

        if( ft == null)
            return;

        FilterTableManager.getInstance(this).saveTable(ft);
    }

    public void loadCollectPreference() {
        //Restore tag collection flag
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to false when the key has never been stored.
        collectEnabled = sharedPref.getBoolean("tag_filter_collect_sdm", false);
    }

    public void saveCollectPreference() {
        //Save tag collection flag
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("tag_filter_collect_sdm", collectEnabled);
        // commit writes synchronously, so the flag is stored before onPause goes on.
        editor.commit();
    }

    @Override
    public void onFilterRemoved(TagEntry entry) {
        FilterTableManager.getInstance(this).removeTag(entry);
        refreshList();
    }

    @Override
    public void onFilterUpdated(TagEntry entry) {
        FilterTableManager.getInstance(this).updateTag(entry);

        refreshList();
    }

    @Override
    public void onFilterAdded(TagEntry entry) {
        // New entries are attached to the table being edited.
        FilterTableManager.getInstance(this).addTag(entry, currentTable);
        refreshList();
    }


    /**
     * Opens the system picker for notification sounds; the choice comes back in onActivityResult
     * under request code 01.
     */
    public void pickRingtone() {
        final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

        startActivityForResult(intent, 01);
    }

    void setScanCollection(boolean set) {
        // Tells whoever listens for "ability_to_receive_scan_event" whether scans may be
        // delivered; "mode" is always sent as 2.
        Intent intent = new Intent("ability_to_receive_scan_event");
        intent.putExtra("is_can_receive", set);
        intent.putExtra("mode", 2);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}

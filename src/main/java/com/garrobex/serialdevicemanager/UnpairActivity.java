/*
 * Lists bonded Bluetooth devices by name in a multiple-choice list and removes the bond of each
 * checked one. The all box and the prefix boxes check rows in bulk, and the unpair button shows
 * how many are checked. unpairSelected walks bondedDevices in the order used to build deviceNames,
 * so list position count matches the device, and a name comparison guards each removal. After
 * unpairing, the list is reloaded 1500 ms later.
 */
package com.garrobex.serialdevicemanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.lang.reflect.Method;
import java.util.Set;

public class UnpairActivity extends AppCompatActivity {

    AbsListView deviceList;
    Button cancelButton;
    Button unpairButton;
    CheckBox allCheckBox;
    CheckBox scanfobCheckBox;
    CheckBox idChampCheckBox;
    CheckBox blueSnapCheckBox;
    private BluetoothAdapter bluetoothAdapter = null;

    /**
     * The same set instance is iterated when building the names and when unpairing, so list
     * positions line up with devices.
     */
    Set<BluetoothDevice> bondedDevices;
    /**
     * Flipped on each click regardless of the box's own state; the first click checks every row.
     */
    boolean allChecked = false;
    ArrayAdapter<String> listAdapter = null;
    String[] deviceNames;
    boolean[] checkedStates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_unpair);
        cancelButton = (Button) findViewById(R.id.btnUnpairCancel);
        unpairButton = (Button) findViewById(R.id.btnUnpair);
        allCheckBox = (CheckBox) findViewById(R.id.checkBoxAll);
        scanfobCheckBox = (CheckBox) findViewById(R.id.checkBoxScanfob);
        idChampCheckBox = (CheckBox) findViewById(R.id.checkBoxIdChamp);
        blueSnapCheckBox = (CheckBox) findViewById(R.id.checkBoxBlueSnap);

        deviceList = (ListView) findViewById(R.id.lvDevices);

        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                int count = deviceList.getCheckedItemCount();
                unpairButton.setText(String.format("Unpair [%d]", count));
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        unpairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unpairSelected();
                // The unbonding started by removeBond finishes asynchronously, so the list is read
                // again only after a delay; the new adapter also clears all checks.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadPairedDevices();
                        unpairButton.setText("Unpair");
                    }
                }, 1500);
            }
        });

        allCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allChecked = !allChecked;
                int n = deviceList.getCount();
                for(int i = 0; i < n; i++)
                    deviceList.setItemChecked(i, allChecked);

                int count = deviceList.getCheckedItemCount();
                unpairButton.setText(String.format("Unpair (%d)", count));
            }
        });

        scanfobCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int n = deviceList.getCount();
                for(int i = 0; i < n; i++) {
                    // Matches on the row text prefix and sets matching rows to this box's state,
                    // leaving other rows as they are.
                    if (deviceList.getItemAtPosition(i).toString().startsWith("Scanfob")
                            || deviceList.getItemAtPosition(i).toString().startsWith("OPN")
                            || deviceList.getItemAtPosition(i).toString().startsWith("SUH")
                            || deviceList.getItemAtPosition(i).toString().startsWith("SNF")) {
                        deviceList.setItemChecked(i, scanfobCheckBox.isChecked());
                    }
                }
                int count = deviceList.getCheckedItemCount();
                unpairButton.setText(String.format("Unpair (%d)", count));
            }
        });

        idChampCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int n = deviceList.getCount();
                for(int i = 0; i < n; i++) {
                    if (deviceList.getItemAtPosition(i).toString().startsWith("idChamp")) {
                        deviceList.setItemChecked(i, idChampCheckBox.isChecked());
                    }
                }
                int count = deviceList.getCheckedItemCount();
                unpairButton.setText(String.format("Unpair (%d)", count));
            }
        });

        blueSnapCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int n = deviceList.getCount();
                for(int i = 0; i < n; i++) {
                    if (deviceList.getItemAtPosition(i).toString().startsWith("DB9")
                            || deviceList.getItemAtPosition(i).toString().startsWith("BlueSnap")) {
                        deviceList.setItemChecked(i, blueSnapCheckBox.isChecked());
                    }
                }
                int count = deviceList.getCheckedItemCount();
                unpairButton.setText(String.format("Unpair (%d)", count));
            }
        });

        initBluetoothAdapter();
        loadPairedDevices();
    }

    private void initBluetoothAdapter()
    {
        // BluetoothManager needs API level 18; below that the adapter stays null and
        // loadPairedDevices returns early, leaving the list empty.
        if (Build.VERSION.SDK_INT >= 18) {
            BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = btManager.getAdapter();

            if (bluetoothAdapter == null) {
            }
        }
    }

    void loadPairedDevices() {
        if( bluetoothAdapter == null)return;

        // Re-read on every load, so removed bonds disappear and new ones appear.
        bondedDevices = bluetoothAdapter.getBondedDevices();
        int count = 0;
        deviceNames = new String[bondedDevices.size()];
        checkedStates = new boolean[bondedDevices.size()];

        for(BluetoothDevice d: bondedDevices) {
            checkedStates[count] = true;
            // Formatting with %s gives "null" for a device without a name, the same text the
            // unpair check builds.
            deviceNames[count++] = String.format("%s", d.getName());
        }
        SdmHandler.gLogger.putt("loadPairedDevices: %d", bondedDevices.size());
        // A fresh adapter each time also resets the list's checked positions.
        listAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice,
                deviceNames
        );
        deviceList.setAdapter(listAdapter);
    }

    void unpairSelected() {
        if (bondedDevices == null) return;
        // Positions that were never checked read as false from the SparseBooleanArray.
        SparseBooleanArray checked = deviceList.getCheckedItemPositions();
        int count = 0;

        for(BluetoothDevice d: bondedDevices) {
            if(checked.get(count)) {
                try {
                    String msg = deviceList.getItemAtPosition(count).toString();
                    // The name is formatted the same way as the row text, so a null name matches
                    // its "null" row.
                    if (String.format("%s", d.getName()).equals(msg)) {
                        SdmHandler.gLogger.putt("UNPAIR devices: %s[%s]\n", d.getName(), d.getAddress());
                        // removeBond is hidden API, so it is called through reflection
                        Method m = d.getClass().getMethod("removeBond", (Class[]) null);
                        m.invoke(d, (Object[]) null);
                    }
                }catch(Exception ex){
                    // A failure is logged and the loop moves on to the remaining devices.
                    SdmHandler.gLogger.putt("UNPAIR devices failed: %s\n", ex.getMessage());
                }
            }
            count++;
        }
    }
}

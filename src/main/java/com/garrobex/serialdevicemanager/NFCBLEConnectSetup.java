/*
 * Lists the known devices of type 2, remembers the one the user taps, and writes its address onto
 * the next NFC tag brought near the phone. addresses and the list labels are filled in the same
 * order, so a tapped position indexes straight into addresses. While the screen is resumed,
 * foreground dispatch routes every discovered tag here through onNewIntent. There the address is
 * written as an NDEF text record, and the status line reports success or failure.
 */
package com.garrobex.serialdevicemanager;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Prepares NFC connect: writes the address of a chosen BLE device on an NFC tag as a text record,
 * the form NFCBLEConnect reads back to connect the device.
 */
public class NFCBLEConnectSetup extends AppCompatActivity {
    /**
     * Same order as the list rows; row i of the list is addresses.get(i).
     */
    private final List<String> addresses = new ArrayList<String>();
    private String selectedAddress = null;
    private TextView statusView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_ble_connect_setup);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        statusView = findViewById(R.id.nfc_setup_status);
        List<String> labels = new ArrayList<String>();
        SdmHandler sdmHandler = SdmSingleton.getInstance();
        // Without a device manager the list stays empty and no tag is ever written.
        if (sdmHandler != null) {
            for (SioDevice device : sdmHandler.getKnownDeviceList()) {
                if (device.getDeviceType() != 2) continue;
                addresses.add(device.getDeviceAddr());
                labels.add(device.getDeviceName() + "\n" + device.getDeviceAddr());
            }
        }
        ListView list = findViewById(R.id.nfc_setup_devices);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedAddress = addresses.get(position);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            // SINGLE_TOP delivers the tag to this running instance through onNewIntent instead of
            // starting a new one; FLAG_MUTABLE lets the system add the tag extras to the intent.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
            // Null filters and tech lists take every tag, of any technology.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Foreground dispatch has to be turned off before the activity is paused.
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // A tag seen before a device is chosen is ignored, and the status line keeps its text.
        if (tag == null || selectedAddress == null) return;
        // Null for a tag that does not support NDEF, which ends in the failure message.
        Ndef ndef = Ndef.get(tag);
        boolean bWritten = false;
        if (ndef != null) {
            try {
                ndef.connect();
                // One text record with language code "en" holding the address.
                ndef.writeNdefMessage(new NdefMessage(NdefRecord.createTextRecord("en", selectedAddress)));
                bWritten = true;
            } catch (Exception e) {
                SdmHandler.gLogger.putt("NFCBLEConnectSetup. write failed: %s\n", e.getMessage());
            } finally {
                try {
                    // Closed in finally so the connection is released after a failed write too; a
                    // close error is only logged.
                    ndef.close();
                } catch (Exception e) {
                    SdmHandler.gLogger.putt("NFCBLEConnectSetup. close: %s\n", e.getMessage());
                }
            }
        }
        statusView.setText(bWritten ? getString(R.string.nfc_ble_setup_written_btscan, selectedAddress)
                : getString(R.string.nfc_ble_setup_failed_btscan));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Lets the user take the ID to clone from a scan or by typing it, and returns it to the caller as
 * the bytes of an NDEF message with one text record. Between onResume and onPause the screen
 * registers a local receiver and broadcasts that scans of its device should come here. Each scan
 * replaces the field's text. Pressing the button with a non-empty ID sets an OK result and
 * finishes; any other exit leaves the result set to canceled in onCreate.
 */
package com.garrobex.serialdevicemanager.ndef;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.serialdevicemanager.BaseActivity;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

/**
 * Clone ID: the ID of a tag scanned with the connected reader (or typed) is written to the next
 * tag as an NDEF text record. While the screen is shown DeviceHandler sends scans here
 * ("scan_data_event") instead of posting them. Extra: connected_device_address. Returns
 * "ndefData" (bytes) and "offset" (first page) for DeviceSettingsFragment (request 54).
 */
public class CloneIDNDEFActivity extends BaseActivity {

    /**
     * Sent in every routing broadcast so the scan router can tell which device's scans to
     * redirect.
     */
    String deviceAddress;
    EditText idEdit;

    /**
     * Live only while registered in onResume; a scan with no "scan_data" extra is ignored, and any
     * other scan overwrites the field with its trimmed text.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("scan_data");
            SdmHandler.gLogger.putt("CloneIDNDEFActivity.scan_data_event: %s\n", data);
            if (data != null)
                idEdit.setText(data.trim());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceAddress = getIntent().getStringExtra("connected_device_address");
        setTitle("Clone ID");

        // The layout is built in code, with no resource: a label, the ID field and the write
        // button stacked vertically.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 24, 24, 24);
        TextView label = new TextView(this);
        label.setText("Scan the tag to clone, or enter its ID:");
        layout.addView(label);
        idEdit = new EditText(this);
        layout.addView(idEdit);
        Button writeButton = new Button(this);
        writeButton.setText("Write ID");
        layout.addView(writeButton);
        setContentView(layout);

        // Set before any user action so that leaving by back, or any way other than the button,
        // returns RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ID is trimmed, so a field of only spaces counts as empty and shows the toast
                // instead of writing.
                String id = idEdit.getText().toString().trim();
                if (id.length() == 0) {
                    Toast.makeText(CloneIDNDEFActivity.this, "No ID to clone", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The message holds one text record tagged with language "en"; for example the ID
                // "04A1B2" yields the serialized bytes of that single record.
                byte[] ndef = new NdefMessage(NdefRecord.createTextRecord("en", id)).toByteArray();
                Intent result = new Intent();
                result.putExtra("ndefData", ndef);
                // The offset is always 4, whatever the ID or its length.
                result.putExtra("offset", 4);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /**
     * Tells the scan router, by local broadcast, whether scans of this device are to come here;
     * the same address goes with both the on and the off call.
     */
    private void setReceiving(boolean bReceive) {
        Intent intent = new Intent("clone_id_ability_to_receive_scan_event");
        intent.putExtra("is_clone_ndef_receive", bReceive);
        intent.putExtra("address", deviceAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered before routing is switched on, so a scan sent right after the
        // request is not lost.
        LocalBroadcastManager.getInstance(this).registerReceiver(scanReceiver, new IntentFilter("scan_data_event"));
        setReceiving(true);
    }

    @Override
    protected void onPause() {
        // Routing is switched off before the receiver is removed, the reverse of onResume, so no
        // scans are sent here while nothing listens.
        setReceiving(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scanReceiver);
        super.onPause();
    }
}

/*
 * Collects an EPC as hex, normalises it and returns it under extraData as the activity result for
 * the caller to write. When the start intent gives device type 24, a "Constant read" checkbox is
 * added: each toggle disables the box and sends a local broadcast with the address and 1 or 0, and
 * a receiver for the response broadcast enables it again when an answer for the same address
 * arrives. The receiver is registered only in that case, and onDestroy unregisters it under the
 * same test, constantReadCheck being non-null.
 */
package com.garrobex.serialdevicemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

/**
 * Asks for the EPC to write (hex). Returns it in "com.garrobex.serialdevicemanager.bt_message_data";
 * DeviceSettingsFragment (request 45) then writes it with the connected reader. Extras:
 * connected_device_address, connected_device_name, connected_device_type. For the EUA reader (type
 * 24) it also has the reader's constant-read switch ("write_epc_cmode_cmd", answered with
 * "write_epc_cmode_cmd_response").
 */
public class WriteTagActivity extends BaseActivity {

    /**
     * Public key for the returned text; WriteForDX1FDXHDXActivity returns its NDX under the same
     * key.
     */
    public static final String extraData = "com.garrobex.serialdevicemanager.bt_message_data";

    EditText epcEdit;
    /**
     * Stays null unless the device type is 24; onDestroy uses this to know whether the receiver
     * was registered.
     */
    CheckBox constantReadCheck = null;
    String address;

    private final BroadcastReceiver cmodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Answers for other addresses are ignored, and so is every answer when no address was
            // passed in the intent; cmode_result is only logged, with -1 when absent.
            if (address == null || !address.equals(intent.getStringExtra("device_address"))) return;
            SdmHandler.gLogger.putt("WriteTagActivity. constant read result=%d\n", intent.getIntExtra("cmode_result", -1));
            // The box is enabled again whatever the result was; its checked state is left as the
            // user set it.
            constantReadCheck.setEnabled(true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra("connected_device_name");
        setTitle(getString(R.string.write_epc_sdm));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 24, 24, 24);
        TextView label = new TextView(this);
        label.setText(String.format("%s\nEPC (hex):", name == null ? "" : name));
        layout.addView(label);
        epcEdit = new EditText(this);
        epcEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        layout.addView(epcEdit);
        Button writeButton = new Button(this);
        writeButton.setText(R.string.write_epc_sdm);
        layout.addView(writeButton);
        // Read here so that the checkbox listener and the receiver have it before any broadcast is
        // sent or received.
        address = getIntent().getStringExtra("connected_device_address");
        if (getIntent().getIntExtra("connected_device_type", 0) == 24) {
            constantReadCheck = new CheckBox(this);
            constantReadCheck.setText("Constant read");
            layout.addView(constantReadCheck);
            constantReadCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean bChecked) {
                    // switched again when the reader has answered
                    constantReadCheck.setEnabled(false);
                    Intent cmode = new Intent("write_epc_cmode_cmd");
                    // The command carries the address under "address", while the receiver looks
                    // for "device_address" in the answer.
                    cmode.putExtra("address", address);
                    // 1 switches constant read on, 0 switches it off.
                    cmode.putExtra("cmode", bChecked ? 1 : 0);
                    LocalBroadcastManager.getInstance(WriteTagActivity.this).sendBroadcast(cmode);
                }
            });
            // Registered only for type 24, which matches the unregister condition in onDestroy.
            LocalBroadcastManager.getInstance(this).registerReceiver(cmodeReceiver, new IntentFilter("write_epc_cmode_cmd_response"));
        }
        setContentView(layout);

        setResult(RESULT_CANCELED);
        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Spaces are removed and the text is upper-cased first, so "3000 12ab" becomes
                // "300012AB" and lower-case input passes the check below.
                String epc = epcEdit.getText().toString().replace(" ", "").toUpperCase();
                // An EPC is written in whole 16-bit words.
                if (epc.length() == 0 || (epc.length() % 4) != 0 || !epc.matches("[0-9A-F]+")) {
                    Toast.makeText(WriteTagActivity.this, "Please enter the EPC as hex, a multiple of 4 digits", Toast.LENGTH_SHORT).show();
                    return;
                }
                SdmHandler.gLogger.putt("WriteTagActivity. EPC=%s\n", epc);
                Intent result = new Intent();
                result.putExtra(extraData, epc);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Same test as at registration, so only a receiver that was registered is unregistered.
        if (constantReadCheck != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(cmodeReceiver);
        super.onDestroy();
    }
}

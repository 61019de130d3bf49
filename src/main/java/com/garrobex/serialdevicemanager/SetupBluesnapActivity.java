/*
 * Collects the settings of the remote device for the BlueSnap bridge in a form built in code, and
 * returns them to the caller as intent extras. Next checks the address first. Only when the
 * address is valid does it set RESULT_OK with the address, the PIN and both check box states, and
 * then finish. Any other way out leaves the canceled result set in onCreate.
 */
package com.garrobex.serialdevicemanager;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;

/**
 * Step 1 of the BlueSnap setup: the Bluetooth address of the remote device the BlueSnap bridge
 * should connect to, its PIN, auto-connect and authentication. DeviceManagerActivity (request 6)
 * stores them in BlueSnapSetup and asks to power up the BlueSnap.
 */
public class SetupBluesnapActivity extends BaseActivity {

    /**
     * Keys of the result extras; the caller reads the address and PIN as strings and the two flags
     * with getBooleanExtra.
     */
    public static final String extraRemoteAddress = "bluesnap_remote_address";
    public static final String extraPin = "bluesnap_pin";
    public static final String extraAutoConnect = "bluesnap_auto_connect";
    public static final String extraAuthentication = "bluesnap_authentication";

    EditText addressEdit;
    EditText pinEdit;
    CheckBox autoConnectBox;
    CheckBox authenticationBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.bluesnap_setup));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The padding is given in pixels.
        layout.setPadding(24, 24, 24, 24);
        TextView addressLabel = new TextView(this);
        addressLabel.setText("Step 1: Bluetooth address of the remote device (AA:BB:CC:DD:EE:FF):");
        layout.addView(addressLabel);
        addressEdit = new EditText(this);
        addressEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        layout.addView(addressEdit);
        TextView pinLabel = new TextView(this);
        pinLabel.setText("PIN:");
        layout.addView(pinLabel);
        pinEdit = new EditText(this);
        // The input type limits the PIN to digits, and it is passed on exactly as entered with no
        // further check, even when empty.
        pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinEdit.setText("1234");
        layout.addView(pinEdit);
        autoConnectBox = new CheckBox(this);
        autoConnectBox.setText("Auto connect");
        autoConnectBox.setChecked(true);
        layout.addView(autoConnectBox);
        authenticationBox = new CheckBox(this);
        authenticationBox.setText("Authentication");
        layout.addView(authenticationBox);
        Button nextButton = new Button(this);
        nextButton.setText("Next");
        layout.addView(nextButton);
        setContentView(layout);

        // Set before any input so that leaving with Back gives the caller RESULT_CANCELED and no
        // data.
        setResult(RESULT_CANCELED);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming and upper-casing come first, so an address typed in lower case or with
                // surrounding spaces still passes validateMAC and is returned in upper case.
                String address = addressEdit.getText().toString().trim().toUpperCase();
                if (!UtilsSDM.validateMAC(address)) {
                    Toast.makeText(SetupBluesnapActivity.this, String.format("Address %s is not a valid Bluetooth address", address), Toast.LENGTH_LONG).show();
                    // An invalid address keeps the screen open so it can be corrected.
                    return;
                }
                SdmHandler.gLogger.putt("SetupBluesnapActivity. remote=%s auto=%B auth=%B\n", address, autoConnectBox.isChecked(), authenticationBox.isChecked());
                Intent result = new Intent();
                result.putExtra(extraRemoteAddress, address);
                result.putExtra(extraPin, pinEdit.getText().toString());
                result.putExtra(extraAutoConnect, autoConnectBox.isChecked());
                result.putExtra(extraAuthentication, authenticationBox.isChecked());
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}

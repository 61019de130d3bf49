/*
 * Collects a country code and a national ID as digits, checks their lengths, and packs them into
 * one fixed-width 15-digit string. The string goes back to the caller as the activity result under
 * WriteTagActivity.extraData. Nothing is sent to the reader here, and RESULT_CANCELED stands until
 * an accepted pair replaces it.
 */
package com.garrobex.serialdevicemanager;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

/**
 * Asks for the animal ID (FDX/HDX: country code and national ID) to write with the DX1 reader.
 * Returns it in "com.garrobex.serialdevicemanager.bt_message_data" (DeviceSettingsFragment request
 * 58, DeviceHandler.writeNDX). Extras: connected_device_address, connected_device_name,
 * connected_device_type.
 */
public class WriteForDX1FDXHDXActivity extends BaseActivity {

    EditText countryEdit;
    EditText idEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Write NDX");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 24, 24, 24);
        TextView countryLabel = new TextView(this);
        countryLabel.setText("Country code (3 digits):");
        layout.addView(countryLabel);
        countryEdit = new EditText(this);
        countryEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(countryEdit);
        TextView idLabel = new TextView(this);
        idLabel.setText("National ID (up to 12 digits):");
        layout.addView(idLabel);
        idEdit = new EditText(this);
        idEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(idEdit);
        Button writeButton = new Button(this);
        writeButton.setText("Write");
        layout.addView(writeButton);
        setContentView(layout);

        setResult(RESULT_CANCELED);
        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String country = countryEdit.getText().toString();
                String id = idEdit.getText().toString();
                // Country 1 to 3 characters, ID 1 to 12, so the values fit the 3 and 12 digit
                // widths used below; a 12-digit ID can exceed int, which is why it is parsed as a
                // long.
                if (country.length() == 0 || country.length() > 3 || id.length() == 0 || id.length() > 12) {
                    Toast.makeText(WriteForDX1FDXHDXActivity.this, "Please enter the country code and the national ID", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 3-digit country code followed by the 12-digit national ID, zero padded.
                String ndx = String.format("%03d%012d", Integer.parseInt(country), Long.parseLong(id));
                // For country "56" and ID "123" the string is 056000000000123, always 15
                // characters because both lengths were capped above.
                SdmHandler.gLogger.putt("WriteForDX1FDXHDXActivity. NDX=%s\n", ndx);
                Intent result = new Intent();
                // Same key that WriteTagActivity uses for the EPC, so the caller reads both
                // results the same way.
                result.putExtra(WriteTagActivity.extraData, ndx);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}

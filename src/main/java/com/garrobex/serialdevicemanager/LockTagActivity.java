/*
 * Lets the user enter an 8-digit hex access password for the tag and hands it back as the result.
 * The form is built in code. The result starts as RESULT_CANCELED, so the back key returns
 * nothing. The lock button finishes only once the input passes the check.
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
 * Asks for the lock data (access password, hex) of the tag to lock. Returns it as "payload";
 * DeviceSettingsFragment (request 49) passes it to DeviceHandler.lockTag. Extra: device_name.
 */
public class LockTagActivity extends BaseActivity {

    EditText passwordEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra("device_name");
        setTitle(getString(R.string.lock_tag_sdm));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 24, 24, 24);
        TextView label = new TextView(this);
        // A missing device_name shows as an empty first line.
        label.setText(String.format("%s\nAccess password (8 hex digits):", name == null ? "" : name));
        layout.addView(label);
        passwordEdit = new EditText(this);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        layout.addView(passwordEdit);
        Button lockButton = new Button(this);
        lockButton.setText(R.string.lock_tag_sdm);
        layout.addView(lockButton);
        setContentView(layout);

        setResult(RESULT_CANCELED);
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Spaces are dropped and letters raised: "de ad be ef" becomes "DEADBEEF" and
                // passes, while 7 or 9 digits, or a G, fail with a toast and the screen stays
                // open.
                String payload = passwordEdit.getText().toString().replace(" ", "").toUpperCase();
                if (!payload.matches("[0-9A-F]{8}")) {
                    Toast.makeText(LockTagActivity.this, "Please enter 8 hex digits", Toast.LENGTH_SHORT).show();
                    return;
                }
                SdmHandler.gLogger.putt("LockTagActivity. payload=%s\n", payload);
                Intent result = new Intent();
                result.putExtra("payload", payload);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}

/*
 * Builds a small form in code for one hex AFI value, checks it when the button is pressed, and
 * hands it to the SDM singleton's writeAFI for the device address given in the start intent. The
 * activity result stays RESULT_CANCELED unless writeAFI returns 0; then the user is asked to
 * present a tag, RESULT_OK is set and the activity finishes. A nonzero result is shown as text
 * through SdmError.getErrorString, and the form stays open so the user can try again.
 */
package com.garrobex.serialdevicemanager;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.devicemanager.SdmError;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;

/**
 * Writes the AFI byte of the tag in view with the connected reader (NF4 or BB2). The write goes
 * straight through SdmHandler.writeAFI; the reader's answer reaches the host as the AFI write
 * response. Extras: connected_device_address, connected_device_name, connected_device_type.
 */
public class WriteAfiActivity extends BaseActivity {

    EditText afiEdit;
    String deviceAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null when the extra is absent; it is passed on to writeAFI unchanged.
        deviceAddress = getIntent().getStringExtra("connected_device_address");
        String name = getIntent().getStringExtra("connected_device_name");
        setTitle("Write AFI");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 24, 24, 24);
        TextView label = new TextView(this);
        // A missing device name gives an empty first line instead of the text "null".
        label.setText(String.format("%s\nAFI (hex, 00-FF):", name == null ? "" : name));
        layout.addView(label);
        afiEdit = new EditText(this);
        afiEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        layout.addView(afiEdit);
        Button writeButton = new Button(this);
        writeButton.setText("Write AFI");
        layout.addView(writeButton);
        setContentView(layout);

        // Set before the listener exists, so Back or any other early exit reports cancellation;
        // only a write that returns 0 replaces it.
        setResult(RESULT_CANCELED);
        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = afiEdit.getText().toString().trim();
                // Accepts one or two hex digits after trimming, so "A" and "0a" pass while "",
                // "100" and "0x0A" are refused; this also keeps the parsed value in 0..255.
                if (!text.matches("[0-9A-Fa-f]{1,2}")) {
                    Toast.makeText(WriteAfiActivity.this, "Please enter the AFI as 1 or 2 hex digits", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The cast keeps the low 8 bits, so "FF" becomes byte -1; the %02X in the log
                // still prints FF because the formatter treats a negative byte as unsigned.
                byte afi = (byte) Integer.parseInt(text, 16);
                int iResult = SdmSingleton.getInstance().writeAFI(deviceAddress, afi);
                SdmHandler.gLogger.putt("WriteAfiActivity[%s] AFI=0x%02X result=%d\n", deviceAddress, afi, iResult);
                if (iResult != 0) {
                    Toast.makeText(WriteAfiActivity.this, "SDM error: " + SdmError.getErrorString(iResult), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Result 0 only means the command was accepted; the activity closes without
                // waiting for the reader's answer.
                Toast.makeText(WriteAfiActivity.this, getString(R.string.waiting_for_tag_please_put_tag_in_view_sdm), Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}

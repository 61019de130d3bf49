/*
 * Lets the user pick a URI or a text record, enter its content and a start page, and turns them
 * into the encoded bytes of a one-record NDEF message with the platform NdefRecord and NdefMessage
 * classes. The bytes and the page number go back as the activity result; the tag write itself
 * happens in the caller. RESULT_CANCELED stands until both fields are filled in.
 */
package com.garrobex.serialdevicemanager;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

/**
 * Builds an NDEF message with one URI or text record. Returns its bytes as "ndefData" and the
 * first page to write as "offset"; DeviceSettingsFragment (request 50) writes them with
 * DeviceHandler.writeNDEF.
 */
public class WriteNDEFActivity extends BaseActivity {

    /**
     * Order matters: spinner position 0 builds a URI record, any other position builds a text
     * record.
     */
    static final String[] RECORD_TYPES = new String[] { "URI", "Text" };

    Spinner typeSpinner;
    EditText dataEdit;
    EditText offsetEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Write NDEF");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 24, 24, 24);
        typeSpinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, RECORD_TYPES);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        layout.addView(typeSpinner);
        dataEdit = new EditText(this);
        dataEdit.setHint("https://… or text");
        layout.addView(dataEdit);
        TextView offsetLabel = new TextView(this);
        offsetLabel.setText("Start page:");
        layout.addView(offsetLabel);
        offsetEdit = new EditText(this);
        offsetEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Start page 4 is filled in as the default; the user can change it.
        offsetEdit.setText("4");
        layout.addView(offsetEdit);
        Button writeButton = new Button(this);
        writeButton.setText("Write NDEF");
        layout.addView(writeButton);
        setContentView(layout);

        setResult(RESULT_CANCELED);
        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String data = dataEdit.getText().toString();
                String offset = offsetEdit.getText().toString();
                // Only empty fields are refused; the content itself is not checked here.
                if (data.length() == 0 || offset.length() == 0) {
                    Toast.makeText(WriteNDEFActivity.this, "Please enter the data and the start page", Toast.LENGTH_SHORT).show();
                    return;
                }
                NdefRecord record = typeSpinner.getSelectedItemPosition() == 0
                        ? NdefRecord.createUri(data)
                        : NdefRecord.createTextRecord("en", data);
                // The full message encoding with its record header; no further wrapping is added
                // here.
                byte[] ndef = new NdefMessage(record).toByteArray();
                SdmHandler.gLogger.putt("WriteNDEFActivity. %d bytes from page %s\n", ndef.length, offset);
                Intent result = new Intent();
                result.putExtra("ndefData", ndef);
                // The page text is parsed only at this point, after the empty check.
                result.putExtra("offset", Integer.parseInt(offset));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}

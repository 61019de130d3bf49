/*
 * Edits the reader type and seven whole-number placement and report settings for one LLRP reader
 * address. onCreate takes the stored ReaderConfig from the SioLLRP singleton, or a new one of the
 * type passed in the intent, and fills the spinner and fields from it. save parses every field,
 * then writes the type and settings back into that config. It hands the config to SioLLRP for
 * storage and, for a connected non-LLRP reader, for configuring the reader.
 */
package com.garrobex.serialdevicemanager;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.llrp.LlrpOctaneParams;
import com.garrobex.serialdevicemanager.llrp.ReaderConfig;
import com.garrobex.serialdevicemanager.llrp.ReaderType;

/**
 * Settings of an xArray / xSpan reader: its type, and the placement and report settings kept in
 * the reader's LlrpOctaneParams. Save stores them through SioLLRP and puts them on the reader when
 * it is connected. Extras: "address", "llrptype" (ReaderType ordinal).
 */
public class OctaneLlrpSettingsActivity extends AppCompatActivity {

    String address = "";
    /**
     * This is the stored object itself when SioLLRP knows the address, so save changes SioLLRP's
     * copy directly; otherwise it is a new config that SioLLRP only learns of in save.
     */
    ReaderConfig llrpParams;
    Spinner spinnerType;
    EditText etHeight, etX, etY, etOrientation, etComputeWindow, etTagAge, etUpdateInterval;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_octane_llrp_settings_sdm);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("LLRP reader settings");

        address = getIntent().getStringExtra("address");
        // The type extra matters only when no parameters are stored for the address; a missing
        // extra gives ordinal 0, the first ReaderType constant.
        ReaderType type = ReaderType.values()[getIntent().getIntExtra("llrptype", 0)];
        SdmHandler.gLogger.putt("OctaneLlrpSettingsActivity.onCreate. Address: %s Type: %s\n", address, type.name());

        llrpParams = SioLLRP.getInstance().addrToLlrpParams(address);
        if (llrpParams == null)
            llrpParams = new ReaderConfig(address, type);

        ((TextView) findViewById(R.id.tvOctaneAddress)).setText(address);

        SioLLRP llrp = SioLLRP.getInstance();
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, llrp.listLlrpType);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerType = (Spinner) findViewById(R.id.spinnerOctaneType);
        spinnerType.setAdapter(typeAdapter);
        // A type name that is not in the spinner list gives indexOf -1, which Math.max turns into
        // the first entry.
        spinnerType.setSelection(Math.max(0, llrp.listLlrpType.indexOf(llrpParams.type.name())));

        LlrpOctaneParams p = llrpParams.params;
        etHeight = setValue(R.id.etOctaneHeight, p.iHeightCm);
        etX = setValue(R.id.etOctaneX, p.iFacilityXLocationCm);
        etY = setValue(R.id.etOctaneY, p.iFacilityYLocationCm);
        etOrientation = setValue(R.id.etOctaneOrientation, p.iOrientationDegrees);
        etComputeWindow = setValue(R.id.etOctaneComputeWindow, p.iComputeWindowSeconds);
        etTagAge = setValue(R.id.etOctaneTagAge, p.iTagAgeIntervalSeconds);
        etUpdateInterval = setValue(R.id.etOctaneUpdateInterval, p.iUpdateIntervalSeconds);

        findViewById(R.id.btnOctaneSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (save())
                    finish();
            }
        });
    }

    private EditText setValue(int id, int value) {
        EditText et = (EditText) findViewById(id);
        et.setText(String.valueOf(value));
        return et;
    }

    /** Stores the entered values; false (with a message) when one is not a number. */
    boolean save() {
        // Every field is parsed into a fresh object before anything is assigned, so one bad field
        // leaves the stored settings and type untouched; an empty field also fails parseInt.
        LlrpOctaneParams p = new LlrpOctaneParams();
        try {
            p.iHeightCm = Integer.parseInt(etHeight.getText().toString().trim());
            p.iFacilityXLocationCm = Integer.parseInt(etX.getText().toString().trim());
            p.iFacilityYLocationCm = Integer.parseInt(etY.getText().toString().trim());
            p.iOrientationDegrees = Integer.parseInt(etOrientation.getText().toString().trim());
            p.iComputeWindowSeconds = Integer.parseInt(etComputeWindow.getText().toString().trim());
            p.iTagAgeIntervalSeconds = Integer.parseInt(etTagAge.getText().toString().trim());
            p.iUpdateIntervalSeconds = Integer.parseInt(etUpdateInterval.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Please enter whole numbers", Toast.LENGTH_SHORT).show();
            return false;
        }
        SioLLRP llrp = SioLLRP.getInstance();
        // The spinner text is matched to a ReaderType without regard to case, and an unmatched
        // text falls back to LLRP.
        llrpParams.type = llrp.textToLlrpType((String) spinnerType.getSelectedItem());
        llrpParams.params = p;
        llrp.updateLlrpParams(llrpParams);
        // SioLLRP checks the type now stored for the address, which is the one just chosen, and
        // does nothing for plain LLRP or an unconnected reader. The push runs on its own thread,
        // so finish does not wait for it.
        llrp.configureReader(address, p);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen without calling save, so any edits are dropped.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Finds where a known facility code lies in a card's raw PAC. While the activity is in the
 * foreground it listens for local "raw_pac_data_event" broadcasts and copies the PAC into its
 * input field. The user enters the facility code in decimal and taps calculate, which turns both
 * values into bit strings and searches for one inside the other. A match reveals a save button
 * that writes the start bit and bit count to the default shared preferences and closes the wizard.
 * The static resumed flag lets other code ask whether the wizard is showing.
 */
package com.garrobex.serialdevicemanager.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.serialdevicemanager.BaseSdmActivity;
import com.garrobex.serialdevicemanager.NF4PacWizardActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

/**
 * FAC wizard, the twin of NF4PacWizardActivity: while it is shown DeviceHandler sends the raw PAC
 * of a scanned card ("raw_pac_data_event"); the facility code entered in decimal is looked up in
 * its bits, and start bit and bit count are saved as nf4_fac_id_start / nf4_fac_id_count.
 */
public class NF4FACWizardActivity extends BaseSdmActivity {

    /**
     * The flag is static, so isVisible can be asked without an instance. It is true only between
     * onResume and onPause.
     */
    private static boolean resumed = false;

    public static boolean isVisible() {
        return resumed;
    }

    EditText rawPacInput;
    EditText facInput;
    TextView resultText;
    Button setSettingsButton;
    /**
     * Both values stay -1 until a calculation succeeds. The save button is visible only after a
     * success, so -1 is never saved.
     */
    int startBit = -1;
    int bitCount = -1;

    private BroadcastReceiver rawPacReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String nfcData = intent.getStringExtra("raw_pac");
            if (nfcData != null) {
                String[] parts = nfcData.split(",");
                // A PAC with one comma, "a,b", fills in b. With no comma the whole text is used,
                // and with more than one comma only the part before the first comma is used.
                rawPacInput.setText(parts.length == 2 ? parts[1] : parts[0]);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the PAC wizard layout and hides its ID type field, raw PAC checkbox and save
        // button. The save button stays hidden until calculate finds a match.
        setContentView(R.layout.nf4_pac_wizard_sdm);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setTitle("FAC wizard");

        rawPacInput = (EditText) findViewById(R.id.edt_raw_pac);
        facInput = (EditText) findViewById(R.id.edt_dec_value);
        facInput.setHint("Facility code (decimal)");
        resultText = (TextView) findViewById(R.id.result);
        findViewById(R.id.idType).setVisibility(View.GONE);
        findViewById(R.id.chb_raw_pac).setVisibility(View.GONE);
        setSettingsButton = (Button) findViewById(R.id.btnSetSettings);
        setSettingsButton.setVisibility(View.GONE);

        findViewById(R.id.btnCalculate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calculate();
            }
        });
        setSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                editor.putInt("nf4_fac_id_start", startBit);
                editor.putInt("nf4_fac_id_count", bitCount);
                // commit writes synchronously, so both values are stored before finish closes the
                // wizard.
                editor.commit();
                SdmHandler.gLogger.putt("NF4FACWizardActivity start=%d count=%d\n", startBit, bitCount);
                Toast.makeText(NF4FACWizardActivity.this, "FAC settings saved", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    void calculate() {
        String rawPac = rawPacInput.getText().toString();
        String fac = facInput.getText().toString();
        // The save button is hidden first, so a failed recalculation cannot save the start and
        // count left over from an earlier match.
        setSettingsButton.setVisibility(View.GONE);
        resultText.setVisibility(View.VISIBLE);
        resultText.setTextColor(Color.RED);
        // Both inputs must be non-empty. The PAC may hold only hex digits, and the facility code
        // only decimal digits.
        if (TextUtils.isEmpty(rawPac) || TextUtils.isEmpty(fac) || !rawPac.matches("\\p{XDigit}+") || !fac.matches("[0-9]+")) {
            resultText.setText("Please enter correct data");
            return;
        }
        String binRawPac = NF4PacWizardActivity.hexToBinary(rawPac);
        // toBinaryString drops leading zeros, so the pattern starts with a 1 unless the code is 0.
        // Facility code 5 gives "101" and a bit count of 3; code 0 gives "0" and a count of 1.
        String binFac = Long.toBinaryString(Long.parseLong(fac));
        // indexOf returns only the first position. If the PAC bits hold "101" at positions 4 and
        // 10, the start bit becomes 4.
        int idx = binRawPac.indexOf(binFac);
        if (idx < 0) {
            resultText.setText("Match not found. Verify the facility code entered");
            return;
        }
        startBit = idx;
        bitCount = binFac.length();
        resultText.setTextColor(Color.GREEN);
        resultText.setText("Start bit: " + startBit + ", bit length: " + bitCount);
        setSettingsButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        // The receiver is registered here and unregistered in onPause, so PAC broadcasts reach the
        // input field only while the wizard is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(rawPacReceiver, new IntentFilter("raw_pac_data_event"));
        resumed = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rawPacReceiver);
        resumed = false;
        super.onPause();
    }
}

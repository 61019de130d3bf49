/*
 * Finds where a decimal badge number sits inside a hex raw PAC and saves that position as a bit
 * format in the PACS profile. While the screen is resumed, a local broadcast fills in the raw PAC
 * and, optionally, the card type. Calculate converts both values to binary, searches for the badge
 * bits and stores the match in startBit and bitCount. Set Settings takes the bit size from the
 * card type text and passes it with those fields to saveBitProfile, which updates or adds a
 * format, saves it and closes the screen.
 */
package com.garrobex.serialdevicemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.pacsprofiles.BaseFormat;
import com.garrobex.serialdevicemanager.pacsprofiles.PACSProfileEngine;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class NF4PacWizardActivity extends BaseSdmActivity {

    Button calculateButton;
    Button setSettingsButton;
    EditText rawPacInput;
    EditText decValueInput;
    TextView resultText;
    TextView idTypeText;
    /**
     * Both stay at -1 until Calculate finds a match; after that they hold the last match, and that
     * match is what Set Settings saves.
     */
    int startBit = -1;
    int bitCount = -1;

    /**
     * Convert hex string to binary string, left-padded with zeros to a multiple of 8 bits
     */
    public static String hexToBinary(String hex) {
        // BigInteger drops leading zeros, so only the byte padding below puts any back; for "1F"
        // the value 31 gives "11111", which is 5 bits.
        BigInteger i = new BigInteger(hex, 16);
        String str = i.toString(2);

        Integer strLength = str.length();
        while (strLength % 8 != 0 ) {
            // With 5 bits, 8 - 5 = 3 zeros are prepended, giving "00011111", and length 8 ends the
            // loop; "001F" gives the same result, because whole zero bytes are not restored.
            strLength =  8 - (strLength % 8);
            for(int i1=0;i1< strLength;i1++){
                str= "0" + str;
            }
            strLength =  str.length();
        }
        return str;
    }
    private static final char[] HEX_CHARS =  "0123456789ABCDEF".toCharArray();


    /**
     * \p{XDigit} matches 0-9, a-f and A-F. With + and matches(), an empty string or text
     * containing spaces or "0x" is rejected, so hexToBinary is only reached with digits BigInteger
     * can parse.
     */
    private static final Pattern hexPattern = Pattern.compile("\\p{XDigit}+");
    private boolean isHexString(String s) {
        return hexPattern.matcher(s).matches();
    }

    /**
     * Static, so it is shared by all instances; onResume sets it and onPause clears it, so
     * isVisible reports whether the wizard is in front.
     */
    private static boolean resumed = false;
    public static boolean isVisible() {
        return resumed;
    }

    // Receives raw PAC data
    private BroadcastReceiver rawPacReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is either "cardType,rawPac" or just the raw PAC; with more than two
            // comma-separated parts, only the first part goes into the raw PAC field.
            final String nfcData = intent.getStringExtra("raw_pac");
            if (nfcData != null) {
                String[] packaDate = nfcData.split(",");
                if(packaDate.length==2){
                    // card type and raw PAC
                    idTypeText.setVisibility(View.VISIBLE);
                    idTypeText.setText("Card Type: " + packaDate[0]);
                    rawPacInput.setText(packaDate[1]);
                } else {
                    // Hiding the card type also clears its text, because both buttons test the
                    // text, not whether it is visible.
                    idTypeText.setVisibility(View.GONE);
                    idTypeText.setText("");
                    rawPacInput.setText(packaDate[0]);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.nf4_pac_wizard_sdm);

        // The window takes the full screen width, but its height follows its content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        getIntent();

        rawPacInput = (EditText) findViewById(R.id.edt_raw_pac);
        // The field starts read-only, so it is normally filled by rawPacReceiver; the checkbox
        // unlocks manual entry.
        rawPacInput.setEnabled(false);
        rawPacInput.setFocusable(false);
        final CheckBox chbRawPac = (CheckBox) findViewById(R.id.chb_raw_pac);
        chbRawPac.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Allow editing raw PAC only when checked
                if(b){
                    rawPacInput.setEnabled(true);
                    rawPacInput.setFocusable(true);
                    // Needed because setFocusable(false) also clears touch-mode focusability, and
                    // setFocusable(true) does not restore it.
                    rawPacInput.setFocusableInTouchMode(true);
                } else {
                    rawPacInput.setEnabled(false);
                    rawPacInput.setFocusable(false);
                }
            }
        });

        decValueInput  =  (EditText) findViewById(R.id.edt_dec_value); // dec to find position in hex raw pac
        resultText     =  (TextView) findViewById(R.id.result);
        idTypeText     =  (TextView) findViewById(R.id.idType);

        calculateButton =   (Button)findViewById(R.id.btnCalculate);
        setSettingsButton =   (Button)findViewById(R.id.btnSetSettings);

        setSettingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // read bit type from card type
                if(!TextUtils.isEmpty(idTypeText.getText().toString())){
                    String type = idTypeText.getText().toString();
                    // For "Card Type: 26-bit", "-bit" is at index 13, so characters 11 and 12,
                    // "26", are taken; the idxType >= 2 check keeps the substring start from going
                    // negative, and text without "-bit" makes the click do nothing.
                    int idxType = type.indexOf("-bit"); // e.g. Card Type: 26-bit
                    if (idxType >= 2) {
                        // extract bit size
                        String bitSizeStr = type.substring(idxType-2,idxType); // get 2 characters before -bit
                        int bitType;
                        try {
                            // A one-digit size such as "Card Type: 8-bit" yields " 8", which
                            // parseInt rejects, so the toast is shown instead of a save.
                            bitType = Integer.parseInt(bitSizeStr);
                            // Passes the match from the last successful Calculate, because the
                            // button only becomes visible after one.
                            saveBitProfile(bitType, startBit, bitCount);
                        } catch (NumberFormatException e) {
                            // The bit size could not be read from the card type.
                            Toast.makeText(NF4PacWizardActivity.this, "Card type bit size not recognised", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        calculateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // find the position of the dec value in the hex raw pac data:
                // convert both to binary and find the match in the raw pac

                // check if data is entered
                if(TextUtils.isEmpty(decValueInput.getText())
                    || TextUtils.isEmpty(rawPacInput.getText())){
                    resultText.setVisibility(View.VISIBLE);
                    resultText.setTextColor(Color.RED);
                    resultText.setText("Please enter correct data");
                    // Every failure path hides Set Settings, so the old match cannot be saved from
                    // the screen while the current inputs do not produce it.
                    setSettingsButton.setVisibility(View.GONE);
                } else {
                    // check are data correct, is rawPac hex data
                    if(isHexString(rawPacInput.getText().toString())){
                        // -1 marks a failed parse, so a badge number actually entered as -1 skips
                        // the search and leaves the result text as it was.
                        long decLog = -1L;
                        try {
                            // Read value like dec number
                            decLog = Long.parseLong(decValueInput.getText().toString(), 10);
                        } catch (NumberFormatException e) {
                            // check are data correct
                            resultText.setVisibility(View.VISIBLE);
                            resultText.setTextColor(Color.RED);
                            resultText.setText("Please enter correct dec data");
                            setSettingsButton.setVisibility(View.GONE);
                        }

                        if(decLog != -1L){
                            // convert raw pac to binary and find position of dec value in binary
                            String rawPac = rawPacInput.getText().toString();

                            String binRawPac = hexToBinary(rawPac);

                            // toBinaryString gives no leading zeros, so only the significant bits
                            // are searched; for example, 15 becomes "1111".
                            String binDecLog = Long.toBinaryString(decLog);
                            // check what is length greater
                            if(binRawPac.length() <= binDecLog.length()){
                                resultText.setVisibility(View.VISIBLE);
                                resultText.setTextColor(Color.RED);
                                resultText.setText("Please enter correct data (hex data is less then dec data)");
                                setSettingsButton.setVisibility(View.GONE);
                            } else {
                                // Find indexOf (start bit) (bit length of dec, start bit are saved)
                                int idx = binRawPac.indexOf(binDecLog);

                                // If match found
                                if (idx >= 0) {
                                    startBit = idx;
                                    bitCount = binDecLog.length();

                                    resultText.setVisibility(View.VISIBLE);
                                    resultText.setTextColor(Color.GREEN);
                                    resultText.setText("Start bit: " + idx + ", bit length: " + binDecLog.length());
                                    // Set Settings is only offered when a card type was received,
                                    // since the save needs the bit size read from that text.
                                    if(!TextUtils.isEmpty(idTypeText.getText().toString())
                                        && startBit != -1 && bitCount != -1){
                                        setSettingsButton.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // no match was found
                                    resultText.setVisibility(View.VISIBLE);
                                    resultText.setTextColor(Color.RED);
                                    resultText.setText("Match not found. Verify badge number entered");
                                    setSettingsButton.setVisibility(View.GONE);
                                }
                            }
                        }
                    }else {
                        // check are data correct
                        resultText.setVisibility(View.VISIBLE);
                        resultText.setTextColor(Color.RED);
                        resultText.setText("Please enter correct hex data");
                        setSettingsButton.setVisibility(View.GONE);
                    }
                }
            }
        });

    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so raw PAC broadcasts sent while the screen is
        // paused never reach it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rawPacReceiver);
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        LocalBroadcastManager.getInstance(this).registerReceiver(rawPacReceiver,
                new IntentFilter("raw_pac_data_event"));
        resumed = true;
        super.onResume();
    }

    private void saveBitProfile( int bitType, int startBit, int bitCount){
        SdmHandler.gLogger.putt("NF4PacWizardActivity bitType %d, startBit %d, bitCount %d\n", bitType, startBit, bitCount);
        // PACS profile engine
        PACSProfileEngine sfdpEngine = PACSProfileEngine.getInstance(this);

        // Load the current profile
        sfdpEngine.loadProfile();

        final ArrayList<BaseFormat> allFormats = sfdpEngine.m_profile.getFormats();

        // update an existing format or add a new one
        boolean update = false;
        if ((allFormats != null) && (allFormats.size() > 0)) {

            //check exist
            for (int index=0; index < allFormats.size(); index++) {
                // Every format with the same bit size is updated, and each one triggers its own
                // save and toast, so duplicates all change.
                if(allFormats.get(index).getBitFormat() == bitType){
                    // update
                    SdmHandler.gLogger.putt("NF4PacWizardActivity saveProfile update exist\n");
                    allFormats.get(index).setBitCount(bitCount);
                    allFormats.get(index).setStart_bit(startBit);
                    sfdpEngine.saveProfile();
                    Toast.makeText(this, "PAC Profile "+bitType+"-bit updated", Toast.LENGTH_LONG).show();
                    SdmHandler.gLogger.putt("NF4PacWizardActivity profiler updated\n");
                    update = true;
                }
            }
        }

            // add new
            if(!update) {
                SdmHandler.gLogger.putt("NF4PacWizardActivity saveProfile addNew\n");
                // add to profile and save
                HashMap<String, String> hash = new HashMap<>();
                hash.put("bit_count", String.valueOf(bitCount));
                hash.put("start_bit", String.valueOf(startBit));
                BaseFormat format = new BaseFormat(bitType, hash);
                sfdpEngine.addFormat(format);
                sfdpEngine.saveProfile();
                Toast.makeText(this, "PAC Profile "+bitType+"-bit added", Toast.LENGTH_LONG).show();
            }
        // Reached on both the update and the add path, so the wizard always closes after saving.
        finish();
    }
}

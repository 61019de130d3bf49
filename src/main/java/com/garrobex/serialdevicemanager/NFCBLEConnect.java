/*
 * Reads a Bluetooth address from the text record of an NFC tag and returns it to the calling
 * screen. NFC intents arrive in onNewIntent, which hands the tag to a background task that
 * extracts the first text record. Text of 12 or 17 characters is treated as a MAC address,
 * formatted with colons and returned under "NFC_RESULT" with RESULT_OK. An unlicensed app returns
 * the address only when isAllowedDevice accepts it; otherwise a message is shown through the
 * device handler's toast.
 */
package com.garrobex.serialdevicemanager;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public class NFCBLEConnect extends LicensedDeviceActivity {

    @Override
    public void showMessage(String msg, String macAddr) {
        final SdmHandler sdmHandler = SdmSingleton.getInstance();

        if(sdmHandler != null) {
            final DeviceHandler devHandler = sdmHandler.getDeviceHandler();

            if(devHandler != null) {
                devHandler.showToast(msg, macAddr);
            }
        }
    }


    /**
     * Check does purchased device
     */
    private boolean isAllowedDevice(String devAddr) {

        // deviceManager is inherited from LicensedDeviceActivity.
        ArrayList<SioDevice> devList = deviceManager.getKnownDeviceList();

        // An empty list or an address not in the list gives true; otherwise the first device with
        // an equal address decides through isDevicePurchased. equals is exact, so case and
        // separators must match the stored address.
        if (devList.size() > 0) {
            for (SioDevice device : devList) {
                if (device.getDeviceAddr().equals(devAddr)) {
                    //NFC Bluetooth address found. Now find this app purchased
                    if (isDevicePurchased(deviceManager, device)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } else {
            return true;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_bluetooth_addr_from_nfc);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setCollapsible(true);

        // Show arrow for back
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Check length of MAC address
     */

    private boolean isMacLength(String mac) {
        // Only the length is checked, so any 12- or 17-character text passes and is then handed to
        // formatMacAddress.
        if((mac.length() == 12) || (mac.length() == 17)) {
            return true;
        } else {
            return false;
        }
    }
    /**
     *Format MAC address as aa:bb:cc:dd:ee:ff
     *
     * aabbccddeeff         12
     * aa:bb:cc:dd:ee:ff    17
     *
     * @param mac - aabbccddeeff or aa:bb:cc:dd:ee:ff
     * @return formatted address, or empty string for other lengths
     */
    private String formatMacAddress(String mac) {
        String fMac = "";
        if(mac.length()==12) {
            // For "aabbccddeeff", i = 0, 2, 4, 6, 8 builds "aa:bb:cc:dd:ee:", and the last pair
            // adds "ff".
            for (int i = 0; i < 10; i += 2) {
                fMac += mac.substring(i, i + 2) + ":";
            }

            fMac += mac.substring(10, 12);
        }else if(mac.length()==17) {
            // A 17-character value is kept unchanged, without checking its separators.
            fMac = mac;
        }
        return fMac;
    }
    @Override
    public void onNewIntent(Intent intent) {

        // For NDEF_DISCOVERED only text/plain tags are read, and the reading runs in
        // NdefReaderTask, off the main thread.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            SdmHandler.gLogger.putt("onNewIntent   ACTION_NDEF_DISCOVERED \n" );

            if ("text/plain".equals(intent.getType())) {
                SdmHandler.gLogger.putt("onNewIntent   ACTION_NDEF_DISCOVERED MIME_TEXT_PLAIN \n" );

                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                new NdefReaderTask().execute(tag);

            } else {
                SdmHandler.gLogger.putt("onNewIntent   ACTION_NDEF_DISCOVERED NOT TEXT\n" );
            }

        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            // In case we would still use the Tech Discovered Intent

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // For TECH_DISCOVERED the tag is read only if its tech list names the Ndef class, and
            // the scan stops at the first hit.
            String[] techList = tag.getTechList();
            String searchedTech = Ndef.class.getName();
            SdmHandler.gLogger.putt("onNewIntent   ACTION_TECH_DISCOVERED \n" );

            for (String tech : techList) {
                if (searchedTech.equals(tech)) {
                    SdmHandler.gLogger.putt("onNewIntent   (ndef == null \n" );

                    new NdefReaderTask().execute(tag);
                    break;
                }
            }
        }

    }

    private class NdefReaderTask extends AsyncTask<Tag, Void, String> {

        @Override
        protected String doInBackground(Tag... params) {
            Tag tag = params[0];

            Ndef ndef = Ndef.get(tag);

            if (ndef == null) {
                SdmHandler.gLogger.putt("NdefReaderTask   (ndef == null \n" );

                //  NDEF is not supported by this Tag.
                return null;
            }

            // The cached message is the one read when the tag was discovered, so no connect is
            // needed; it is null when the tag held no NDEF message.
            NdefMessage ndefMessage = ndef.getCachedNdefMessage();
            if (ndefMessage == null) {
                // empty tag
                return null;
            }
            NdefRecord[] records = ndefMessage.getRecords();

            // Returns the first well-known Text record that decodes; an encoding failure is logged
            // and the next record is tried.
            for (NdefRecord ndefRecord : records) {
                if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
                    try {
                        return readText(ndefRecord);
                    } catch (UnsupportedEncodingException e) {
                        SdmHandler.gLogger.putt("NdefReaderTask   UnsupportedEncodingException \n" );

                    }
                }
            }

            return null;
        }

        private String readText(NdefRecord record) throws UnsupportedEncodingException {
            /*
             * NFC Text Record status byte:
             *
             * bit_7 defines encoding
             * bit_6 reserved for future use, must be 0
             * bit_5..0 length of IANA language code
             */

            byte[] payload = record.getPayload();
            if (payload == null || payload.length == 0) {
                return null;
            }

            // Get the Text Encoding
            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";

            // Get the Language Code
            int languageCodeLength = payload[0] & 0x3F;
            // A language code length that runs past the payload returns null; when it exactly
            // fills the payload, the text is empty.
            if (languageCodeLength + 1 > payload.length) {
                return null;
            }

            // e.g. "en"

            // Get the Text
            return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after the read; a null result shows nothing and leaves the
            // screen open.
            if (result != null) {
                SdmHandler.gLogger.putt("NdefReaderTask   onPostExecute %s \n", result );

                if(isMacLength(result)){
                    // check this mac is correct key
                    // if yes return else check are you purchase this app or this scanfob device.

                    String macAddr = formatMacAddress(result);

                    // A licensed app accepts any address that passes the length check; otherwise
                    // isAllowedDevice decides.
                    if(appLicensed) {
                        showMessage("NFC DATA : " + result, macAddr);
                        Intent returnIntent = new Intent();   //Create an intent with nfc device data.
                        returnIntent.putExtra("NFC_RESULT", macAddr);
                        // On the rejected path, no result is set and the screen stays open for
                        // another tag.
                        setResult(RESULT_OK, returnIntent);
                        finish();

                    } else {
                        if (isAllowedDevice(macAddr)) {
                            showMessage("NFC DATA : " + result, macAddr);
                            Intent returnIntent = new Intent();   //Create an intent with nfc device data.
                            returnIntent.putExtra("NFC_RESULT", macAddr);
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        } else {
                            // msg for user to use genuine idChamp or scanfob or buy this app
                            showMessage("To use RFID-NFC Bluetooth connect option use genuine Scanfob brand or idChamp brand device or buy app license key", macAddr);
                        }
                    }

                } else {
                    showMessage("Please use NFC data like 'AABBCCDDEEFF' or 'AA:BB:CC:DD:EE:FF'", null);
                }

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The back arrow closes the screen without setting a result, so the caller
                // receives RESULT_CANCELED.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

package com.garrobex.serialdevicemanager;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

/**
 * Screen of a feature that is open to a registered app, or else only to purchased (genuine)
 * devices. While it is in front, NFC tags are delivered to it (onNewIntent).
 */
public abstract class LicensedDeviceActivity extends AppCompatActivity {
    protected SdmHandler deviceManager;
    protected boolean appLicensed = false;

    public abstract void showMessage(String msg, String macAddr);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceManager = SdmSingleton.getInstance();
        appLicensed = deviceManager != null && deviceManager.getRegisterLevel() > 0;
        SdmHandler.gLogger.putt("LicensedDeviceActivity. app licensed: %B\n", appLicensed);
    }

    /**
     * A device counts as purchased when the genuine check accepts it (by its BLE name when it has
     * one).
     */
    protected boolean isDevicePurchased(SdmHandler sdmHandler, SioDevice device) {
        if (sdmHandler == null || device == null) return false;
        String sName = device.getBleName().length() > 0 ? device.getBleName() : device.getDeviceName();
        return sdmHandler.isGenuine(device.getDeviceAddr(), sName, device.getDeviceType(), false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
        super.onPause();
    }
}

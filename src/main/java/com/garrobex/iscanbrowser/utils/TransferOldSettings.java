/*
 * Copies settings from the MobileList.MLPREFS preferences file into the default shared
 * preferences, only once. The isFirstTime flag in the default preferences counts as true when it
 * is absent, and it gates the copy. The copy writes that flag as false in the same commit, so
 * later calls return false without changing anything. The return value tells whether a copy
 * happened.
 */
package com.garrobex.iscanbrowser.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garrobex.iscanbrowser.MobileList;

public class TransferOldSettings {
    public static boolean applyOldSettings (Context context) {
        if ( isFirstTime (context) == true ) {
            Log.d ( "iSB-pref", "applyOldSettings" );
            // When an old key is missing, the defaults below apply. A fresh install therefore
            // still gets enter-after-scan, the NFC check and logging switched on, with the 0x1000
            // logging size.
            SharedPreferences oldSharedPrefs = context.getSharedPreferences(MobileList.MLPREFS, Context.MODE_PRIVATE);
            boolean m_boolEnterAfterScan = oldSharedPrefs.getBoolean("enter_after_scan", true);
            boolean m_boolLandscapeLock = oldSharedPrefs.getBoolean("land_lock", false);
            boolean m_boolShowFullWebPage =oldSharedPrefs.getBoolean("full_web_page", false);
            boolean m_boolSaveScansToFile = oldSharedPrefs.getBoolean("save_scans", false);
            boolean m_boolCheckNFC = oldSharedPrefs.getBoolean("check_for_NFC", true);
            boolean m_boolSettingOptionsPwdEnable = oldSharedPrefs.getBoolean("options_password_enable", false);
            String m_strOptionsPassword = oldSharedPrefs.getString("options_password", "");
            boolean m_boolDropLeadingZero = oldSharedPrefs.getBoolean("remove_leading_zero", false);
            boolean m_boolAppendScan = oldSharedPrefs.getBoolean("append_scan_to_field_value", false);
            boolean m_boolLoggingEnable = oldSharedPrefs.getBoolean("logging", true);
            long m_nLoggingSize = oldSharedPrefs.getLong("logging_size", 0x1000);

            // Most keys are renamed along the way, e.g. enter_after_scan becomes
            // keyEnterAfterScan, while logging and logging_size keep their names.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("keyShowFullWebPage", m_boolShowFullWebPage);
            editor.putBoolean("keySaveScansToFile", m_boolSaveScansToFile);
            editor.putBoolean("keyLandscapeLock", m_boolLandscapeLock);
            editor.putBoolean("keyEnterAfterScan", m_boolEnterAfterScan);
            editor.putBoolean("keyCheckNFC", m_boolCheckNFC);
            editor.putBoolean("keySettingPwdEnable", m_boolSettingOptionsPwdEnable);
            editor.putString("m_strOptionsPassword", m_strOptionsPassword);
            editor.putBoolean("keyDropLeadingZero", m_boolDropLeadingZero);
            editor.putBoolean("keyAppendScanData", m_boolAppendScan);
            editor.putBoolean("isFirstTime", false);
            editor.putBoolean("logging", m_boolLoggingEnable);
            editor.putLong("logging_size", m_nLoggingSize);
            // commit writes synchronously, so the false isFirstTime flag is stored before this
            // method returns true.
            editor.commit ();
            return true;
        } else {
            return false;
        }
    }
    private static boolean isFirstTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isFirstTime", true);
    }
}

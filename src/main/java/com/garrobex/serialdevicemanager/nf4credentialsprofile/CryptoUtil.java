/*
 * Keeps a single shared profile: a list with one on/off entry per NF4 credential type. loadProfile
 * first resets the list to the defaults in TYPES order, then applies any entries the JSON file
 * has. saveProfile writes the whole list back to the file. Callers change entries through
 * getFormats() and save afterwards. The file lives in ConstantsSdm.FOLDER_PATH, or in the app's
 * files folder when that path is null or empty.
 */
package com.garrobex.serialdevicemanager.nf4credentialsprofile;

import android.content.Context;

import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The NF4 credential-type profile: which tag types the NF4 reader searches for. It is kept as a
 * JSON file ({"CredentialTypes":[{"type":...,"value":0|1},...]}) in the device manager's folder
 * (the application files folder while that is not set); without a file the default profile is
 * used.
 */
public class CryptoUtil {

    /**
     * A bare file name, joined by getFile() to whichever folder is in use.
     */
    public static final String NF4_CREDENTIALS_PROFILE_PATH = "nf4_credentials_profile.json";

    // the 27 LF and 11 HF types of the reader, in the order of its tag type masks
    static final String[] TYPES = {
            "LFTAG_EM4102", "LFTAG_HITAG1S", "LFTAG_HITAG2", "LFTAG_EM4150", "LFTAG_AT5555",
            "LFTAG_ISOFDX", "LFTAG_EM4026", "LFTAG_HITAGU", "LFTAG_EM4305", "LFTAG_HIDPROX",
            "LFTAG_TIRIS", "LFTAG_COTAG", "LFTAG_IOPROX", "LFTAG_INDITAG", "LFTAG_HONEYTAG",
            "LFTAG_AWID", "LFTAG_GPROX", "LFTAG_PYRAMID", "LFTAG_KERI", "LFTAG_DEISTER",
            "LFTAG_CARDAX", "LFTAG_NEDAP", "LFTAG_PAC", "LFTAG_IDTECK", "LFTAG_ULTRAPROX",
            "LFTAG_ICT", "LFTAG_ISONAS",
            "HFTAG_MIFARE", "HFTAG_ISO14443B", "HFTAG_ISO15693", "HFTAG_LEGIC", "HFTAG_HIDICLASS",
            "HFTAG_FELICA", "HFTAG_SRX", "HFTAG_NFCP2P", "HFTAG_BLE", "HFTAG_TOPAZ", "HFTAG_CTS"};

    // searched for by default
    static final String[] DEFAULT_ON = {
            "LFTAG_EM4102", "LFTAG_HIDPROX", "LFTAG_IOPROX", "LFTAG_INDITAG", "LFTAG_AWID",
            "HFTAG_MIFARE", "HFTAG_ISO14443B", "HFTAG_ISO15693", "HFTAG_HIDICLASS"};

    /**
     * The list is built once and refilled in place by each load, so references taken from
     * getFormats() stay valid across later loads.
     */
    public static class Profile {
        /**
         * Each load rebuilds it with one entry per TYPES name, in that order.
         */
        private final ArrayList<Nf4CredTypeBaseFormat> formats = new ArrayList<Nf4CredTypeBaseFormat>();

        /**
         * The live list: changes to its entries are saved by saveProfile.
         */
        public ArrayList<Nf4CredTypeBaseFormat> getFormats() {
            return formats;
        }
    }

    /**
     * Created on the first getInstance call and shared from then on; every screen that loads or
     * saves works on the same profile object.
     */
    private static CryptoUtil instance = null;

    public final Profile profile = new Profile();
    private final Context context;

    /**
     * Keeps the application context, not the caller's, since the instance outlives any one screen.
     */
    private CryptoUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized, so two threads calling at once still get one instance; the context given to
     * later calls is not used.
     */
    public static synchronized CryptoUtil getInstance(Context context) {
        if (instance == null) {
            instance = new CryptoUtil(context);
        }
        return instance;
    }

    /**
     * The folder is read on every call, so a change to FOLDER_PATH moves later loads and saves to
     * the new place.
     */
    private File getFile() {
        String folder = ConstantsSdm.FOLDER_PATH;
        if (folder == null || folder.length() == 0) {
            return new File(context.getFilesDir(), NF4_CREDENTIALS_PROFILE_PATH);
        }
        return new File(folder, NF4_CREDENTIALS_PROFILE_PATH);
    }

    /**
     * Refills the list from TYPES: a type is set to 1 if DEFAULT_ON names it, otherwise 0. For
     * example "LFTAG_EM4102" gets 1 and "LFTAG_HITAG1S" gets 0.
     */
    private void loadDefaultProfile() {
        profile.formats.clear();
        for (String type : TYPES) {
            int value = 0;
            for (String on : DEFAULT_ON) {
                if (on.equals(type)) {
                    value = 1;
                }
            }
            profile.formats.add(new Nf4CredTypeBaseFormat(type, value));
        }
    }

    /**
     * Reads the profile file; types it does not list keep their default value.
     */
    public void loadProfile() {
        // Resetting first means types the file leaves out keep their defaults. With a file that
        // lists only {"type":"HFTAG_LEGIC","value":1}, LEGIC becomes 1 and the other 37 types stay
        // at their defaults.
        loadDefaultProfile();
        File file = getFile();
        if (!file.exists()) {
            SdmHandler.gLogger.putt("NF4 credentials profile: default\n");
            return;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            // The buffer is sized from the file length, and the loop keeps reading because one
            // read may return fewer bytes than asked; it stops early at end of stream (n < 0).
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            try {
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) break;
                    read += n;
                }
            } finally {
                in.close();
            }
            // Only the bytes actually read are decoded, using the platform's default charset.
            JSONArray array = new JSONObject(new String(data, 0, read)).getJSONArray("CredentialTypes");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                for (Nf4CredTypeBaseFormat format : profile.formats) {
                    // A file entry whose type is not in TYPES changes nothing; if a type appears
                    // twice, the later entry wins. The value is stored as it stands, even if it is
                    // neither 0 nor 1.
                    if (format.getType().equals(o.getString("type"))) {
                        format.setValue(o.getInt("value"));
                    }
                }
            }
        } catch (IOException | JSONException e) {
            // On a read or parse error the profile keeps its defaults, plus any file entries
            // already applied before the error.
            SdmHandler.gLogger.putt("NF4 credentials profile load exception: %s\n", e.toString());
        }
    }

    /**
     * Writes every entry in list order, replacing any existing file, and returns true on success.
     * On failure it logs the error and returns false, and the list in memory stays as it was.
     */
    public boolean saveProfile() {
        try {
            JSONArray array = new JSONArray();
            for (Nf4CredTypeBaseFormat format : profile.formats) {
                JSONObject o = new JSONObject();
                o.put("type", format.getType());
                o.put("value", format.getValue());
                array.put(o);
            }
            JSONObject root = new JSONObject();
            root.put("CredentialTypes", array);
            FileOutputStream out = new FileOutputStream(getFile(), false);
            try {
                // The text is encoded with the platform's default charset, the same one
                // loadProfile decodes with.
                out.write(root.toString().getBytes());
            } finally {
                out.close();
            }
            return true;
        } catch (IOException | JSONException e) {
            SdmHandler.gLogger.putt("NF4 credentials profile save exception: %s\n", e.toString());
            return false;
        }
    }
}

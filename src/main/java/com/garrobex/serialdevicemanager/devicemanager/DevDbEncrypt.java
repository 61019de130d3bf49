/*
 * Keeps a zipped copy of the device database in the device manager folder and restores it.
 * initDatabaseDevices unpacks the copy only when the internal file is missing;
 * updateExternalDbDevZip rewrites the copy from the internal file. Both do nothing while
 * ConstantsSdm.FOLDER_PATH is empty, and IO errors are logged, not thrown. The copy is a plain zip
 * archive with one entry.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;

import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The device database lives in the app's files folder (sInternalDatabaseFile); a zipped copy is
 * kept in the device manager folder (FOLDER_PATH) so the known devices can be brought back after
 * a reinstall.
 */
public class DevDbEncrypt {

    /**
     * Starts with "/" because it is appended directly to FOLDER_PATH.
     */
    static final String EXTERNAL_ZIP_NAME = "/sdm_devices.zip";

    Context mContext;
    public String sInternalDatabaseFile;

    public DevDbEncrypt(Context context) {
        mContext = context;
        // Built from getFilesDir plus "/devices.db"; ConstantsSdm.DEVICE_DB is not read here.
        sInternalDatabaseFile = context.getFilesDir().getAbsolutePath() + ConstantsSdm.DEVICE_DB_NAME;
    }

    /**
     * Without an internal database, the zipped copy (if any) is unpacked into it.
     */
    public void initDatabaseDevices() {
        File internal = new File(sInternalDatabaseFile);
        File zip = new File(ConstantsSdm.FOLDER_PATH + EXTERNAL_ZIP_NAME);
        // An existing internal database is never overwritten: a restore only happens when it is
        // missing and both the folder path and zip exist.
        if (internal.exists() || ConstantsSdm.FOLDER_PATH.length() == 0 || !zip.exists())
            return;
        try {
            ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
            try {
                // Only the first entry is unpacked, whatever its name; an empty archive restores
                // nothing.
                ZipEntry entry = zin.getNextEntry();
                if (entry != null) {
                    OutputStream out = new FileOutputStream(internal);
                    try {
                        copy(zin, out);
                    } finally {
                        out.close();
                    }
                }
            } finally {
                zin.close();
            }
            SdmHandler.gLogger.putt("DevDbEncrypt.initDatabaseDevices: restored from %s\n", zip.getAbsolutePath());
        } catch (IOException e) {
            SdmHandler.gLogger.putt("DevDbEncrypt.initDatabaseDevices: %s\n", e.toString());
        }
    }

    /**
     * Writes the zipped copy of the device database (needs storage permission).
     */
    public void updateExternalDbDevZip() {
        File internal = new File(sInternalDatabaseFile);
        // Also needs WRITE_EXTERNAL_STORAGE; without it the zip is not written.
        if (!internal.exists() || ConstantsSdm.FOLDER_PATH.length() == 0
                || !UtilsSDM.isHasPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return;
        File zip = new File(ConstantsSdm.FOLDER_PATH + EXTERNAL_ZIP_NAME);
        try {
            ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zip));
            try {
                // The single entry takes the internal file's name, and initDatabaseDevices reads
                // it back as the first entry.
                zout.putNextEntry(new ZipEntry(internal.getName()));
                InputStream in = new FileInputStream(internal);
                try {
                    copy(in, zout);
                } finally {
                    in.close();
                }
                zout.closeEntry();
            } finally {
                zout.close();
            }
        } catch (IOException e) {
            SdmHandler.gLogger.putt("DevDbEncrypt.updateExternalDbDevZip: %s\n", e.toString());
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        int len;
        // read returns -1 at end of stream; the loop also stops on a 0-byte read.
        while ((len = in.read(buf)) > 0)
            out.write(buf, 0, len);
    }
}

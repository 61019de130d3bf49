/*
 * Static holder for the device manager's file paths, file names and BLE device tables. The path
 * fields start as "" and are filled at start-up, so code reading them early sees empty strings and
 * must handle that. The two BLE name arrays are parallel, one entry per BLE type from 0 to 19: the
 * display name and the advertised prefix of the same type share an index.
 */
package com.garrobex.serialdevicemanager.devicemanager;

/**
 * Paths, names and device-name tables shared by the device manager. The paths are filled by
 * SdmHandler.setLogging/init and preparePaths.
 */
public class ConstantsSdm {

    /**
     * While empty, DevDbEncrypt neither restores nor writes the zipped device database.
     */
    public static String FOLDER_PATH = "";
    public static String LOG_FULLPATH = "";
    public static String PACKAGE_NAME = "";
    public static String VER_INFO = "";
    public static String INTERNAL_FILES_PATH = "";
    /**
     * While empty, DataFilterSingleton falls back to the files folder and DeviceListSingleton
     * opens no database, keeping devices in memory only.
     */
    public static String PERSISTENT_FILTER_DB = "";
    public static String TAG_FILTERS_DB = "";
    public static String DEVICE_DB = "";
    /**
     * Plain flag; nothing in this class reads it.
     */
    public static boolean bLogging = false;

    // appended to getFilesDir() / FOLDER_PATH, so they start with "/"
    public static final String PERSISTENT_FILTER_DB_NAME = "/persistent_filter.db";
    public static final String TAG_FILTERS_DB_NAME = "/tag_filters.db";
    public static final String DEVICE_DB_NAME = "/devices.db";
    // relative to FOLDER_PATH
    public static final String NF4_PACS_FORMAT_PROFILE_PATH = "nf4_pacs_format_profile.json";

    // display names, index = BLE type
    public static final String[] BlE_DEVICE_NAME = {
            "Scanfob\u00ae NFC-BB2-LE",       // 0
            "Scanfob\u00ae Ultra-BB2-LE",     // 1
            "idChamp RS3-BLE",                // 2
            "BlueSnap CaBLE DB9",             // 3
            "Scanfob\u00ae 2006-LE",          // 4
            "idChamp-EUA",                    // 5
            "idChamp RS4-LE",                 // 6
            "idChamp-1862",                   // 7
            "idChamp NF2 BLE",                // 8
            "idChamp DX1",                    // 9
            "idChamp NF4",                    // 10
            "iTag",                           // 11
            "BlueSnap (CfRu5103 attached)",   // 12
            "BlueSnap RTS",                   // 13
            "Leica DISTO",                    // 14
            "idChamp-EUB",                    // 15
            "idChamp Ultra-RSA",              // 16
            "idChamp NF3",                    // 17
            "Scanfob\u00ae qid",              // 18
            "PosiTector / WiEx",              // 19
    };

    // advertised BLE name prefixes, index = BLE type
    public static final String[] BlE_DEVICE_NAME_READ = {
            "SNF",          // 0
            "SUH",          // 1
            "RS3",          // 2
            "DB9",          // 3
            "OPN2006",      // 4
            "EUA",          // 5
            "RS4",          // 6
            "1862ULE",      // 7
            "NF2",          // 8
            "DX1",          // 9
            "NF4",          // 10
            "iTAG",         // 11
            "BSA",          // 12
            "BSR",          // 13
            "DISTO",        // 14
            "EUB",          // 15
            "RSA",          // 16
            "NF3",          // 17
            "QID",          // 18
            "PosiTector",   // 19
    };

    // [0] is replaced by the device name before the choice is shown
    public static final String[] BlE_ATTACHED_DEVICE = {
            "",
            "idChamp RU5103",
            "BlueSnap RTS",
    };
}

/*
 * Gathers string constants and one boolean flag in a class that cannot be instantiated, so other
 * code reads them as static fields.
 */
package com.garrobex.iscanbrowser;

public class Constants {

    private Constants() { }      //-< Prevent Constructor

    public static final boolean USE_HTTP_ONLY = false;

    /**
     * These are compile-time constants, so Java inlines them into the classes that read them;
     * changing one needs those classes recompiled.
     */
    public static final String TAG = "iSB_TAG";
    public static final String APP_NAME = "iScanBrowser";
    public static final String SHERED_PREFS_NAME = "iSB-pref";
    public static final String BCAST_INIT_DEINIT = "com.garrobex.init_deinit";
    public static final String APP_PACKAGE = "com.garrobex.iscanbrowser";
    public static final String SHORT_APP_NAME = "iSB";
    public static final String LOG_CAT_FILE_NAME = "iScanBrowserLogCat.txt";
    public static final String WFR_FILENAME = "iSB.wfr";


}

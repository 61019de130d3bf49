/*
 * Decides whether a scan string is dropped as a duplicate or by the tag filter tables, from
 * switches read out of the default SharedPreferences. "Never post duplicates" wins: when on, each
 * new scan is stored in a SQLite table keyed by the data, and the in-memory time-window filter is
 * not asked. The instance keeps the application context; UpdateFilters must run again after the
 * settings change. deinit closes the database and clears the static, so the next getInstance
 * builds a fresh instance.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.garrobex.iscanbrowser.SQLiteHelper;
import com.garrobex.serialdevicemanager.settings.DuplicateScanFilter;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterMode;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterTableManager;

import java.util.ArrayList;

/**
 * The scan data filters of the data filter settings: "never post duplicates" (scans kept in the
 * persistent filter DB, ConstantsSdm.PERSISTENT_FILTER_DB), "see as new after N seconds"
 * (DuplicateScanFilter in memory) and the tag filter tables (FilterTableManager).
 */
public class DataFilterSingleton {

    /**
     * One row per scan: "data" is the TEXT PRIMARY KEY, "time" the ms it was stored.
     */
    private static final String TABLE = "scans";
    private static DataFilterSingleton mInstance = null;

    Context mContext;
    SQLiteHelper mDB = null;
    DuplicateScanFilter mDuplicateFilter = new DuplicateScanFilter();
    boolean bNeverPostDuplicates = false;
    boolean bSeeAsNew = false;
    boolean bFilterTables = false;

    public static synchronized DataFilterSingleton getInstance(Context context) {
        if (mInstance == null)
            mInstance = new DataFilterSingleton(context);
        return mInstance;
    }

    private DataFilterSingleton(Context context) {
        // The application context, so the long-lived singleton holds no activity.
        mContext = context.getApplicationContext();
        UpdateFilters();
    }

    /**
     * Reads the data filter settings again.
     */
    public void UpdateFilters() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        bFilterTables = sp.getBoolean("pref_tag_type_filters_enable_sdm", false);
        bNeverPostDuplicates = sp.getBoolean("pref_data_filter_no_dup_post_db_sdm", false);
        bSeeAsNew = sp.getBoolean("pref_data_filter_see_as_new_sdm", false);
        int iSeconds = 0;
        try {
            // The setting is a string; " 30 " trims to 30, while an empty or non-numeric value
            // leaves 0.
            iSeconds = Integer.parseInt(sp.getString("pref_data_filter_see_as_new_value_sdm", "0").trim());
        } catch (NumberFormatException ignored) {
        }
        mDuplicateFilter.setMode(2);
        mDuplicateFilter.setTimeoutSeconds(iSeconds);
        // The DB opens only while the switch is on; switching it off leaves an open DB open, so
        // clearDataFilter and removeData still reach it.
        if (bNeverPostDuplicates)
            openDB();
        SdmHandler.gLogger.putt("DataFilterSingleton.UpdateFilters: tables=%B neverDup=%B seeAsNew=%B(%d s)\n",
                bFilterTables, bNeverPostDuplicates, bSeeAsNew, iSeconds);
    }

    private void openDB() {
        // Reused when already open, so repeated calls from isScanDataFiltered are cheap.
        if (mDB != null && mDB.isOpened())
            return;
        String strPath = ConstantsSdm.PERSISTENT_FILTER_DB;
        // Before paths are prepared, falls back to <files dir>/persistent_filter.db.
        if (strPath == null || strPath.length() == 0)
            strPath = mContext.getFilesDir().getAbsolutePath() + ConstantsSdm.PERSISTENT_FILTER_DB_NAME;
        mDB = new SQLiteHelper(strPath, true);
        // On failure mDB stays null; isInDB then finds nothing and scans pass unstored.
        if (!mDB.isOpened()) {
            mDB = null;
            return;
        }
        // Table created only when its "data" column is missing; an existing table is left as it
        // is.
        if (!mDB.isColumnExist(TABLE, "data")) {
            ArrayList<String> cols = new ArrayList<>();
            ArrayList<String> types = new ArrayList<>();
            cols.add("data");
            types.add("TEXT PRIMARY KEY");
            cols.add("time");
            types.add("INTEGER");
            mDB.createTable(TABLE, cols, types);
        }
    }

    private boolean isInDB(String data) {
        if (mDB == null)
            return false;
        Cursor c = mDB.query(TABLE, "data = ?", new String[]{data}, new String[]{"data"}, null);
        // Any non-null cursor counts as a match; the row itself is not read.
        if (c == null)
            return false;
        c.close();
        return true;
    }

    public boolean isNeverPostDupDBActive() {
        return bNeverPostDuplicates;
    }

    /**
     * True when the scan is a duplicate to be dropped; a scan let through is remembered.
     */
    public boolean isScanDataFiltered(String data, int scannerType) {
        if (data == null)
            return false;
        if (bNeverPostDuplicates) {
            openDB();
            if (isInDB(data))
                return true;
            // A scan that passes is stored, so the same string is filtered from its second arrival
            // on; replaceData keys on the data.
            if (mDB != null) {
                ContentValues cv = new ContentValues();
                cv.put("data", data);
                cv.put("time", System.currentTimeMillis());
                mDB.replaceData(TABLE, cv);
            }
            return false;
        }
        if (bSeeAsNew) {
            // The time-window filter decides; both switches off means nothing is ever filtered
            // here.
            return !mDuplicateFilter.shouldAccept(data);
        }
        return false;
    }

    public boolean isDataFilteredByFilterTable(String data) {
        if (!bFilterTables || data == null)
            return false;
        return FilterTableManager.getInstance(mContext).isScanFiltered(data);
    }

    public long getFilterEnabledCount(FilterMode mode) {
        return FilterTableManager.getInstance(mContext).getEnabledTagCount(mode);
    }

    public int getFilterSize() {
        // With the DB active the size is its row count, otherwise the in-memory entry count.
        if (bNeverPostDuplicates && mDB != null) {
            Cursor c = mDB.query(TABLE, null, null, new String[]{"data"}, null);
            if (c == null)
                return 0;
            int n = c.getCount();
            c.close();
            return n;
        }
        return mDuplicateFilter.getEntryCount();
    }

    public void clearDataFilter() {
        mDuplicateFilter.clear();
        if (mDB != null)
            mDB.deleteRow(TABLE, null, null);
    }

    public void removeData(String data) {
        if (data == null)
            return;
        mDuplicateFilter.removeKey(data);
        if (mDB != null)
            mDB.deleteRow(TABLE, "data = ?", new String[]{data});
    }

    public void deinit() {
        if (mDB != null)
            mDB.closeDB();
        mDB = null;
        // Clears the static only if it still points here, so a newer instance is not dropped.
        synchronized (DataFilterSingleton.class) {
            if (mInstance == this)
                mInstance = null;
        }
    }
}

/*
 * Keeps the known SioDevice objects in a SearchableList looked up by address and mirrors each one
 * as a row of the "devices" table. Nearly every setter changes the device in memory, then rewrites
 * its whole row through updateDeviceMainValue; scanner settings go into the "params" column as
 * JSON built by reflection over ScannerParams' public fields. Without a database path the list
 * works in memory only; a later getInstance(true) opens the database and merges. It also holds the
 * common settings, kept in step between an SdmCommonParams and a ScannerCommonParams.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.garrobex.iscanbrowser.SQLiteHelper;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The known devices and their settings, kept in the device database (ConstantsSdm.DEVICE_DB,
 * table "devices", one row per address) so they survive a restart, and the common settings.
 * SdmHandler.init creates it after preparePaths set the database path; deinit closes it.
 */
public class DeviceListSingleton {

    /**
     * Order must match the column indexes read in loadDevices: 0 address, 1 name, 2 sn through 12
     * params.
     */
    private static final String TABLE = "devices";
    private static final String[] COLUMNS = {
            "address", "name", "sn", "ble_name", "device_type", "ble_type", "bt_type",
            "need_ble_name", "raw_mode", "active", "discover_time", "connect_time", "params"
    };
    /**
     * Parallel to COLUMNS, one type per column; the address is the primary key.
     */
    private static final String[] COLUMN_TYPES = {
            "TEXT PRIMARY KEY", "TEXT", "TEXT", "TEXT", "INTEGER", "INTEGER", "INTEGER",
            "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "TEXT"
    };

    private static DeviceListSingleton mInstance = null;

    SearchableList<SioDevice> mDeviceList = new SearchableList<>();
    SdmCommonParams mCommonParams = new SdmCommonParams();
    ScannerCommonParams mCommonScanParams = new ScannerCommonParams();
    SQLiteHelper mDB = null;

    public static synchronized DeviceListSingleton getInstance() {
        return getInstance(true);
    }

    /**
     * getInstance(false) never creates or opens anything and returns null when there is no
     * instance.
     */
    public static synchronized DeviceListSingleton getInstance(boolean bCreate) {
        if (mInstance == null && bCreate) {
            mInstance = new DeviceListSingleton();
        } else if (mInstance != null && mInstance.mDB == null && bCreate) {
            // made before init set the database path: the stored devices are read now
            mInstance.openDB();
            if (mInstance.mDB != null) {
                // devices added or changed meanwhile are kept and written to the database
                ArrayList<SioDevice> kept = new ArrayList<>(mInstance.mDeviceList);
                // loadDevices clears the list, which is why the in-memory devices are copied into
                // kept first.
                mInstance.loadDevices();
                for (SioDevice dev : kept) {
                    // Memory wins over the stored row: stored A, B and in-memory B', C end as A,
                    // B', C, and B' and C are written back.
                    SioDevice stored = mInstance.mDeviceList.get(dev.getDeviceAddr());
                    if (stored != null)
                        mInstance.mDeviceList.remove(stored);
                    mInstance.mDeviceList.add(dev);
                    mInstance.updateDeviceMainValue(dev);
                }
            }
        }
        return mInstance;
    }

    private DeviceListSingleton() {
        openDB();
        loadDevices();
    }

    private void openDB() {
        String strPath = ConstantsSdm.DEVICE_DB;
        if (strPath == null || strPath.length() == 0)
            return;
        mDB = new SQLiteHelper(strPath, true);
        if (!mDB.isOpened()) {
            mDB = null;
            return;
        }
        // Created only when the table is missing; an existing table is not altered to add columns.
        if (!mDB.isColumnExist(TABLE, "address")) {
            ArrayList<String> cols = new ArrayList<>();
            ArrayList<String> types = new ArrayList<>();
            for (int i = 0; i < COLUMNS.length; i++) {
                cols.add(COLUMNS[i]);
                types.add(COLUMN_TYPES[i]);
            }
            mDB.createTable(TABLE, cols, types);
        }
    }

    private void loadDevices() {
        mDeviceList.clear();
        if (mDB == null)
            return;
        Cursor c = mDB.query(TABLE, null, null, COLUMNS, null);
        if (c == null)
            return;
        try {
            // The do/while reads the current row before moving, so the cursor from query must
            // already be on its first row.
            do {
                // Arguments taken by column index: name 1, address 0, sn 2, device_type 4,
                // ble_type 5.
                SioDevice dev = new SioDevice(c.getString(1), c.getString(0), c.getString(2),
                        c.getInt(4), c.getInt(5), false, -1);
                dev.setBleName(c.getString(3));
                dev.m_iBtDeviceType = c.getInt(6);
                dev.m_iNeedBleName = c.getInt(7);
                dev.m_bRawMode = c.getInt(8) != 0;
                dev.m_bActive = c.getInt(9) != 0;
                dev.m_lDiscoverTime = c.getLong(10);
                dev.m_lConnectTime = c.getLong(11);
                ScannerParams params = new ScannerParams();
                jsonToParams(c.getString(12), params);
                // The raw_mode column overrides any bRawMode stored in the JSON, so both always
                // agree after loading.
                params.bRawMode = dev.m_bRawMode;
                dev.setScannerParams(params);
                mDeviceList.add(dev);
            } while (c.moveToNext());
        } finally {
            c.close();
        }
        SdmHandler.gLogger.putt("DeviceListSingleton.loadDevices: %d\n", mDeviceList.size());
    }

    static String paramsToJson(ScannerParams params) {
        JSONObject json = new JSONObject();
        if (params == null)
            return json.toString();
        // getFields gives only public fields, inherited ones included; statics are skipped. A null
        // String is not kept, because put with a null value removes the key.
        for (Field f : ScannerParams.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()))
                continue;
            try {
                json.put(f.getName(), f.get(params));
            } catch (IllegalAccessException | JSONException ignored) {
            }
        }
        return json.toString();
    }

    static void jsonToParams(String strJson, ScannerParams params) {
        if (strJson == null || strJson.length() == 0)
            return;
        try {
            JSONObject json = new JSONObject(strJson);
            for (Field f : ScannerParams.class.getFields()) {
                // Static, final and absent keys are skipped, so fields missing from older JSON
                // keep the defaults of the new ScannerParams.
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()) || !json.has(f.getName()))
                    continue;
                Class<?> t = f.getType();
                // Only boolean, int, long and String fields are restored; a value that cannot
                // convert throws, stops the loop and leaves the fields already set.
                if (t == boolean.class) f.setBoolean(params, json.getBoolean(f.getName()));
                else if (t == int.class) f.setInt(params, json.getInt(f.getName()));
                else if (t == long.class) f.setLong(params, json.getLong(f.getName()));
                else if (t == String.class) f.set(params, json.isNull(f.getName()) ? null : json.getString(f.getName()));
            }
        } catch (JSONException | IllegalAccessException e) {
            SdmHandler.gLogger.putt("DeviceListSingleton.jsonToParams: %s\n", e.toString());
        }
    }

    /**
     * Writes the device (main values and its scanner settings) to the device database.
     */
    public void updateDeviceMainValue(SioDevice dev) {
        // Without a database nothing is written; the in-memory device stays as it is.
        if (dev == null || mDB == null)
            return;
        ContentValues cv = new ContentValues();
        cv.put("address", dev.getDeviceAddr());
        cv.put("name", dev.getDeviceName());
        cv.put("sn", dev.getDeviceSN());
        cv.put("ble_name", dev.getBleName());
        cv.put("device_type", dev.getDeviceType());
        cv.put("ble_type", dev.getBLEtype());
        cv.put("bt_type", dev.getBtDeviceType());
        cv.put("need_ble_name", dev.getNeedBleName());
        cv.put("raw_mode", dev.getRawMode() ? 1 : 0);
        cv.put("active", dev.getActive() ? 1 : 0);
        cv.put("discover_time", dev.m_lDiscoverTime);
        cv.put("connect_time", dev.getConnectTime());
        cv.put("params", paramsToJson(dev.getScannerParams()));
        // replaceData keys on address, so each call rewrites the whole row.
        mDB.replaceData(TABLE, cv);
    }

    public SioDevice getDevice(String address) {
        return mDeviceList.get(address);
    }

    public SioDevice getDevice(int index) {
        // An out-of-range index gives null rather than an exception.
        if (index < 0 || index >= mDeviceList.size())
            return null;
        return mDeviceList.get(index);
    }

    public int size() {
        return mDeviceList.size();
    }

    public SearchableList<SioDevice> getDeviceList() {
        return mDeviceList;
    }

    /**
     * A new device is kept in the list and in the database; a known address is not added twice.
     */
    public void addDevice(SioDevice dev) {
        if (dev == null)
            return;
        // A known address keeps the existing object; the new one is neither added nor written.
        if (mDeviceList.get(dev.getDeviceAddr()) == null) {
            mDeviceList.add(dev);
            updateDeviceMainValue(dev);
        }
    }

    public void deleteDevice(String address) {
        SioDevice dev = mDeviceList.get(address);
        if (dev != null)
            mDeviceList.remove(dev);
        // The row is deleted even when the address is not in the list.
        if (mDB != null && address != null)
            mDB.deleteRow(TABLE, "address = ?", new String[]{address});
    }

    public void setActiveDevice(String address, boolean bActive) {
        SioDevice dev = mDeviceList.get(address);
        if (dev != null) {
            dev.setActive(bActive);
            updateDeviceMainValue(dev);
        }
    }

    public boolean isDeviceActive(String address) {
        SioDevice dev = mDeviceList.get(address);
        return dev != null && dev.getActive();
    }

    /**
     * Refills list with the active devices.
     */
    public void FillActiveList(SearchableList<SioDevice> list) {
        if (list == null)
            return;
        list.clear();
        for (SioDevice dev : mDeviceList) {
            if (dev.getActive())
                list.add(dev);
        }
    }

    public SearchableList<SioDevice> getConnectedList() {
        SearchableList<SioDevice> list = new SearchableList<>();
        for (SioDevice dev : mDeviceList) {
            // State 3 counts as connected, as in ConnectionComparator.
            if (dev.getDeviceState() == 3)
                list.add(dev);
        }
        return list;
    }

    /**
     * Devices connected since the device manager started, latest first.
     */
    public SearchableList<SioDevice> getLastConnectedInCurrentSession() {
        SearchableList<SioDevice> list = new SearchableList<>();
        for (SioDevice dev : mDeviceList) {
            if (dev.getConnectSessionTime() > 0)
                list.add(dev);
        }
        Collections.sort(list, new Comparator<SioDevice>() {
            @Override
            public int compare(SioDevice a, SioDevice b) {
                return Long.compare(b.getConnectSessionTime(), a.getConnectSessionTime());
            }
        });
        return list;
    }

    /**
     * Addresses of the active devices that were ever connected, latest connection first.
     */
    public SearchableList<String> getAddressesLastConnectedList() {
        ArrayList<SioDevice> devs = new ArrayList<>();
        for (SioDevice dev : mDeviceList) {
            // Needs both the active flag and a connect time above 0, so devices never connected
            // are left out.
            if (dev.getActive() && dev.getConnectTime() > 0)
                devs.add(dev);
        }
        Collections.sort(devs, new Comparator<SioDevice>() {
            @Override
            public int compare(SioDevice a, SioDevice b) {
                return Long.compare(b.getConnectTime(), a.getConnectTime());
            }
        });
        SearchableList<String> list = new SearchableList<>();
        for (SioDevice dev : devs)
            list.add(dev.getDeviceAddr());
        return list;
    }

    /**
     * A device that connects is stored with its connect time (the last-connected list reads it).
     */
    public void setConnectionState(String address, int state) {
        SioDevice dev = mDeviceList.get(address);
        if (dev != null) {
            // Only the change into state 3 is written, e.g. 2 to 3 writes and 3 to 3 does not;
            // other state changes stay in memory.
            boolean bNewConnection = state == 3 && dev.getDeviceState() != 3;
            dev.setDeviceState(state);
            if (bNewConnection)
                updateDeviceMainValue(dev);
        }
    }

    public void UpdateScannerParameters(String address, ScannerParams params) {
        SioDevice dev = mDeviceList.get(address);
        if (dev != null && params != null) {
            dev.setScannerParams(params);
            // The raw flag is copied from the params, so the raw_mode column and the JSON agree.
            dev.m_bRawMode = params.bRawMode;
            updateDeviceMainValue(dev);
        }
    }

    /**
     * A device in the group takes the settings of another group device of the same scanner type.
     */
    public void updateWithGroupSettings(SioDevice dev) {
        if (dev == null || !dev.getDeviceGroup())
            return;
        // Type from the device name and whether its device type is 2; only group devices of the
        // same type match.
        int iType = ScannerHandler.detectScannerType(dev.getDeviceName(), dev.getDeviceType() == 2);
        for (SioDevice other : mDeviceList) {
            // The first match in list order wins; the loop returns after one copy.
            if (other != dev && other.getDeviceGroup()
                    && ScannerHandler.detectScannerType(other.getDeviceName(), other.getDeviceType() == 2) == iType) {
                // A copy, so the two devices never share a params object; dev keeps its own raw
                // mode.
                ScannerParams params = new ScannerParams(other.getScannerParams());
                params.bRawMode = dev.getRawMode();
                UpdateScannerParameters(dev.getDeviceAddr(), params);
                SdmHandler.gLogger.putt("DeviceListSingleton.updateWithGroupSettings[%s] from %s\n", dev.getDeviceAddr(), other.getDeviceAddr());
                return;
            }
        }
    }

    public void setBtDeviceType(String address, int iType) {
        SioDevice dev = mDeviceList.get(address);
        if (dev != null) {
            dev.m_iBtDeviceType = iType;
            updateDeviceMainValue(dev);
        }
    }

    public void setRawMode(String address, boolean bRaw) {
        SioDevice dev = mDeviceList.get(address);
        if (dev != null) {
            dev.m_bRawMode = bRaw;
            // Both copies of the raw flag change, the device's and its params', so the stored row
            // stays consistent.
            if (dev.getScannerParams() != null)
                dev.getScannerParams().bRawMode = bRaw;
            updateDeviceMainValue(dev);
        }
    }

    public void setSN(String address, String sn) {
        SioDevice dev = mDeviceList.get(address);
        if (dev != null) {
            dev.setDeviceSN(sn);
            updateDeviceMainValue(dev);
        }
    }

    public void updateBleName(String address, String bleName) {
        SioDevice dev = mDeviceList.get(address);
        if (dev != null) {
            dev.setBleName(bleName);
            updateDeviceMainValue(dev);
        }
    }

    public void updateName(String address, String name) {
        SioDevice dev = mDeviceList.get(address);
        if (dev != null) {
            dev.setDeviceName(name);
            updateDeviceMainValue(dev);
        }
    }

    public void updateNeedToReadBleNameInDB(String address, int iNeed) {
        SioDevice dev = mDeviceList.get(address);
        if (dev != null) {
            dev.m_iNeedBleName = iNeed;
            updateDeviceMainValue(dev);
        }
    }

    public void updateDiscoverTime(String address, long lTime) {
        SioDevice dev = mDeviceList.get(address);
        if (dev != null) {
            dev.m_lDiscoverTime = lTime;
            updateDeviceMainValue(dev);
        }
    }

    public SdmCommonParams getCommonParams() {
        return mCommonParams;
    }

    /**
     * The stored object, refreshed from the common params that the device manager works with.
     */
    public ScannerCommonParams getCommonScanParams() {
        // Refreshed from mCommonParams on every call; the returned object is the stored one, not a
        // copy.
        mCommonScanParams.bVibrateOnScan = mCommonParams.bVibrateOnScan;
        mCommonScanParams.bSowBatt = mCommonParams.bSowBatt;
        mCommonScanParams.bAutoReconnect = mCommonParams.bAutoReconnect;
        mCommonScanParams.bSound_on_scan = mCommonParams.bSound_on_scan;
        mCommonScanParams.strSoundOnScan = mCommonParams.strSoundOnScan;
        return mCommonScanParams;
    }

    /**
     * Kept, and copied into the common params, which savePreferences and the scan path read.
     */
    public void setCommonScanParams(ScannerCommonParams params) {
        if (params == null)
            return;
        // The caller's object is kept as is, not copied.
        mCommonScanParams = params;
        mCommonParams.bVibrateOnScan = params.bVibrateOnScan;
        mCommonParams.bSowBatt = params.bSowBatt;
        mCommonParams.bAutoReconnect = params.bAutoReconnect;
        mCommonParams.bSound_on_scan = params.bSound_on_scan;
        mCommonParams.strSoundOnScan = params.strSoundOnScan;
    }

    /**
     * Applies the common battery and auto-reconnect settings to the device's own settings.
     */
    public void updateCommonScanParams(String address) {
        SioDevice dev = mDeviceList.get(address);
        if (dev != null && dev.getScannerParams() != null) {
            // Only battery display and auto-reconnect are copied; vibrate and sound settings stay
            // out of the device's params.
            dev.getScannerParams().show_batt = mCommonParams.bSowBatt;
            dev.getScannerParams().bAutoReconnect = mCommonParams.bAutoReconnect;
            updateDeviceMainValue(dev);
        }
    }

    /**
     * Stores every device, closes the database and drops the instance.
     */
    public void deinit(Context context) {
        // Every device is written before closing; with no database this loop writes nothing.
        for (SioDevice dev : mDeviceList)
            updateDeviceMainValue(dev);
        if (mDB != null)
            mDB.closeDB();
        mDB = null;
        synchronized (DeviceListSingleton.class) {
            // Clears the static only if it still points here, so the next getInstance builds and
            // loads a fresh instance.
            if (mInstance == this)
                mInstance = null;
        }
    }
}

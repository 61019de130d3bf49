/*
 * Finds this handheld's built-in readers once, at construction, and routes traffic both ways:
 * callers pick a reader by slot (its position in the model's type list) and reach BuiltInReader's
 * commands, and engine events come back through a receiver that is registered only when a reader
 * exists and are matched to a reader by type. Data events become messages to DeviceHandler's
 * interface, battery events go to onBatteryLevel, and temperature and firmware are stored on the
 * reader for the getters. The power, region, trigger key and wake-up setters resend settings only
 * when the value changes; releaseResource closes every reader and unregisters the receiver.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;

import java.util.ArrayList;

/**
 * The readers built into this handheld, chosen by Build.MODEL (the models SdmHandler's
 * isCurrentDeviceHasBuiltInScanner names). Reads arrive from the scan engine as
 * BuiltInReader.ACTION_ENGINE_EVENT broadcasts and go to DeviceHandler like a scanner's data:
 * message 312 for a trigger read, 412 for a constant (inventory) read, arg1 = reader type,
 * arg2 = antenna, Bundle {address = reader name, data}. Battery levels go to
 * DeviceHandler.onBatteryLevel under the reader's name.
 */
public class BuiltInReaderManager {

    /**
     * Which of the two a read gets depends on the reader's procInventory flag at the moment the
     * event arrives.
     */
    public static final int MSG_BUILTIN_DATA = 312;
    public static final int MSG_BUILTIN_INVENTORY_DATA = 412;

    /** Build.MODEL token, then the reader types that model carries (at most two, the panel's slots). */
    static final Object[][] MODELS = {
            {"Juno_T41", new int[] {1, 2}},
            {"XC1003", new int[] {3}},
            {"CipherLab RS30", new int[] {4}},
            {"PDT-90P", new int[] {12, 6}},
            {"H450", new int[] {7}},
            {"TC75", new int[] {8}},
            {"XG3", new int[] {9}},
            {"SG7100", new int[] {10, 11}},
            {"SG8108", new int[] {12}},
            {"XG200", new int[] {13, 14}},
            {"ax6753_66_sh_n", new int[] {15}},
            {"C5100", new int[] {16}},
            {"AG3", new int[] {17, 18}},
    };

    private final Context context;
    /**
     * List order is slot order; on a PDT-90P slot 0 is type 12 and slot 1 is type 6.
     */
    private final ArrayList<BuiltInReader> readers = new ArrayList<>();
    /**
     * Guards unregisterReceiver, so releaseResource on a handheld without readers, or a second
     * time, doesn't unregister a receiver that isn't registered.
     */
    private boolean receiverRegistered = false;

    private final BroadcastReceiver engineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Registered without a Handler, so events are handled on the main thread.
            onEngineEvent(intent);
        }
    };

    public BuiltInReaderManager(Context context) {
        this.context = context.getApplicationContext();
        // The first model whose token appears anywhere in Build.MODEL wins and the loop stops, so
        // table order decides between tokens that could both match; a model matching none leaves
        // the list empty and registers nothing.
        for (Object[] model : MODELS) {
            if (Build.MODEL != null && Build.MODEL.contains((String) model[0])) {
                for (int type : (int[]) model[1])
                    readers.add(new BuiltInReader(this.context, type));
                break;
            }
        }
        SdmHandler.gLogger.putt("BuiltInReaderManager: model %s, %d built-in readers\n", Build.MODEL, readers.size());
        if (readers.size() > 0) {
            IntentFilter filter = new IntentFilter(BuiltInReader.ACTION_ENGINE_EVENT);
            // From API 33 a receiver for app broadcasts must say whether it is exported;
            // RECEIVER_NOT_EXPORTED limits this one to broadcasts from this app.
            if (Build.VERSION.SDK_INT >= 33)
                this.context.registerReceiver(engineReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                this.context.registerReceiver(engineReceiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * An out-of-range slot gives null, and each public method then does nothing or returns its
     * default (0, false or an empty string).
     */
    private BuiltInReader reader(int idx) {
        return (idx >= 0 && idx < readers.size()) ? readers.get(idx) : null;
    }

    /**
     * Types are distinct within each model's list, so the first match is the only one.
     */
    private BuiltInReader readerOfType(int type) {
        for (BuiltInReader r : readers) {
            if (r.type == type)
                return r;
        }
        return null;
    }

    void onEngineEvent(Intent intent) {
        // An event without a reader type defaults to -1, which matches no reader, so it is dropped
        // along with events that have no event name.
        BuiltInReader r = readerOfType(intent.getIntExtra(BuiltInReader.EXTRA_READER_TYPE, -1));
        String event = intent.getStringExtra(BuiltInReader.EXTRA_EVENT);
        if (r == null || event == null)
            return;
        DeviceHandler deviceHandler = SdmSingleton.getInstance().getDeviceHandler();
        // The display name doubles as the device address, so DeviceHandler tells built-in readers
        // apart by this string.
        String name = getStringRepresentation(r.type);
        switch (event) {
            case BuiltInReader.EVENT_DATA: {
                byte[] data = intent.getByteArrayExtra(BuiltInReader.EXTRA_DATA);
                if (data == null || deviceHandler == null)
                    return;
                SdmHandler.gLogger.putt("BuiltInReaderManager.data[%d] %d bytes\n", r.type, data.length);
                // Code 412 while inventory runs, otherwise 312; arg1 is the reader type and arg2
                // the antenna, 0 when absent. Example: type 6 in inventory on antenna 2 gives what
                // 412, arg1 6, arg2 2.
                Message msg = Message.obtain(null, r.procInventory ? MSG_BUILTIN_INVENTORY_DATA : MSG_BUILTIN_DATA,
                        r.type, intent.getIntExtra(BuiltInReader.EXTRA_ANTENNA, 0));
                Bundle bundle = new Bundle();
                bundle.putString("address", name);
                bundle.putByteArray("data", data);
                msg.setData(bundle);
                // Goes through the same interface method the Bluetooth service uses, so built-in
                // reads take the scanner data path.
                deviceHandler.mDHInterface.BtCmdProcData(msg);
                break;
            }
            case BuiltInReader.EVENT_BATTERY:
                if (deviceHandler != null)
                    deviceHandler.onBatteryLevel(name, intent.getIntExtra(BuiltInReader.EXTRA_VALUE, 0));
                break;
            case BuiltInReader.EVENT_TEMPERATURE:
                // String.valueOf turns a missing value into the text "null", so getTemperature and
                // getFirmwareVersion never return null.
                r.temperature = String.valueOf(intent.getStringExtra(BuiltInReader.EXTRA_VALUE));
                break;
            case BuiltInReader.EVENT_FIRMWARE:
                r.firmware = String.valueOf(intent.getStringExtra(BuiltInReader.EXTRA_VALUE));
                break;
        }
    }

    public int CountBuildInReaderPresent() {
        return readers.size();
    }

    /** Type of the first reader, 0 when there is none. */
    public int getBuiltInReaderType() {
        return getBuiltInReaderType(0);
    }

    public int getBuiltInReaderType(int idx) {
        BuiltInReader r = reader(idx);
        // 0 for an empty slot, the same type that names "None".
        return r != null ? r.type : 0;
    }

    public String getStringRepresentation(int type) {
        return BuiltInReader.builtInTypeToName(context, type);
    }

    public boolean isBuiltInReady(int idx) {
        BuiltInReader r = reader(idx);
        return r != null && r.ready;
    }

    public void initReader(int idx) {
        BuiltInReader r = reader(idx);
        // open also sends the stored settings.
        if (r != null)
            r.open();
    }

    public void releaseResource() {
        // close sends only for open readers; the receiver is then dropped, so later engine events
        // are not handled.
        for (BuiltInReader r : readers)
            r.close();
        if (receiverRegistered) {
            context.unregisterReceiver(engineReceiver);
            receiverRegistered = false;
        }
    }

    /** idx: the reader's slot, as DeviceHandler's callers give it. */
    public void writeTagData(int idx, byte[] newEpc, byte[] targetTag) {
        BuiltInReader r = reader(idx);
        if (r != null)
            r.writeTag(newEpc, targetTag);
    }

    /** Switches constant reading on or off and tells the engine. */
    public void CModeCommand(int idx, boolean enable) {
        BuiltInReader r = reader(idx);
        if (r == null)
            return;
        r.constantRead = enable;
        // Turning constant reading off while an inventory runs stops that scan first, and
        // configure then sends constant_read false; turning it on only changes the setting until
        // the next constant scan starts.
        if (!enable && r.procInventory) {
            r.procInventory = false;
            r.stopScan();
        }
        // Sends nothing while the reader is closed; the value still goes out on the next open.
        r.configure();
    }

    public boolean getConstantRead(int idx) {
        BuiltInReader r = reader(idx);
        return r != null && r.constantRead;
    }

    /**
     * Changes only the stored flag; the engine learns it on the next configure, such as from open
     * or a power change.
     */
    public void setConstantRead(int idx, boolean enable) {
        BuiltInReader r = reader(idx);
        if (r != null)
            r.constantRead = enable;
    }

    public boolean getProcInvetory(int idx) {
        BuiltInReader r = reader(idx);
        return r != null && r.procInventory;
    }

    public void setProcInvetory(int idx, boolean proc) {
        BuiltInReader r = reader(idx);
        // Only the flag changes; it decides between 312 and 412 for later reads.
        if (r != null)
            r.procInventory = proc;
    }

    public int getPower(int idx) {
        BuiltInReader r = reader(idx);
        return r != null ? r.power : 0;
    }

    public void setPower(int idx, int power) {
        BuiltInReader r = reader(idx);
        // Sends only on a change: setting 15 on a fresh reader sends nothing.
        if (r != null && r.power != power) {
            r.power = power;
            r.configure();
        }
    }

    public String getRegion(int idx) {
        BuiltInReader r = reader(idx);
        return r != null ? r.region : "";
    }

    public void setRegion(int idx, String region) {
        BuiltInReader r = reader(idx);
        // A null region is ignored rather than stored.
        if (r != null && region != null && !region.equals(r.region)) {
            r.region = region;
            r.configure();
        }
    }

    public String getTemperature(int idx) {
        BuiltInReader r = reader(idx);
        return r != null ? r.temperature : "";
    }

    public String getFirmwareVersion(int idx) {
        BuiltInReader r = reader(idx);
        return r != null ? r.firmware : "";
    }

    public int getTriggerScanKeyCode(int idx) {
        BuiltInReader r = reader(idx);
        return r != null ? r.triggerScanKeyCode : 0;
    }

    public void setTriggerScanKeyCode(int idx, int keyCode) {
        BuiltInReader r = reader(idx);
        if (r != null && r.triggerScanKeyCode != keyCode) {
            r.triggerScanKeyCode = keyCode;
            r.configure();
        }
    }

    public void setWakeUp(int idx, boolean wakeUp) {
        BuiltInReader r = reader(idx);
        if (r != null && r.wakeUp != wakeUp) {
            r.wakeUp = wakeUp;
            r.configure();
        }
    }

    /** One read on the trigger. */
    public void startTriggerScan(int idx) {
        BuiltInReader r = reader(idx);
        if (r != null)
            r.startScan(false);
    }

    /** Reads until stopTriggerScan; the caller has set the inventory flag. */
    public void startConstantTriggerScan(int idx) {
        BuiltInReader r = reader(idx);
        if (r != null)
            r.startScan(true);
    }

    public void stopTriggerScan() {
        // Clears the inventory flag on every reader, while stopScan sends only for open ones.
        for (BuiltInReader r : readers) {
            r.procInventory = false;
            r.stopScan();
        }
    }

    public void stopTriggerScan(int idx) {
        BuiltInReader r = reader(idx);
        // Unlike the no-argument form, this leaves procInventory as it is, so later reads still
        // map to 412 if it was set.
        if (r != null)
            r.stopScan();
    }
}

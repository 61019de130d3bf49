/*
 * Stand-in for the handheld's built-in scan engine (the barcode/UHF module of e.g. the PDT-90P,
 * reader types 5 and 6), which only exists on the device. It answers BuiltInReader's engine
 * commands the way the module does: a start-scan command reads what is in front of the reader
 * (queued with present(); one item on a trigger read, everything on a constant read) and reports
 * it as an ACTION_ENGINE_EVENT data broadcast. Nothing in the field, nothing read.
 */
package com.garrobex.serialdevicemanager.builtinreaders.standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

public class ScanEngineStandIn extends BroadcastReceiver {

    // the engine's broadcast protocol, as BuiltInReader speaks it
    static final String ACTION_ENGINE_COMMAND = "com.garrobex.serialdevicemanager.builtin.ENGINE_COMMAND";
    static final String ACTION_ENGINE_EVENT = "com.garrobex.serialdevicemanager.builtin.ENGINE_EVENT";
    static final String EXTRA_READER_TYPE = "reader_type";
    static final String EXTRA_COMMAND = "command";
    static final String EXTRA_EVENT = "event";
    static final String EXTRA_DATA = "data";
    static final String EXTRA_ANTENNA = "antenna";
    static final String CMD_START_SCAN = "start_scan";
    static final String EVENT_DATA = "data";

    private static final HashMap<Integer, ArrayList<byte[]>> field = new HashMap<>();

    /** Puts a barcode/tag in front of the reader of this type. */
    public static synchronized void present(int readerType, byte[] data) {
        ArrayList<byte[]> items = field.get(readerType);
        if (items == null) {
            items = new ArrayList<>();
            field.put(readerType, items);
        }
        items.add(data);
    }

    private static synchronized ArrayList<byte[]> take(int readerType, boolean all) {
        ArrayList<byte[]> out = new ArrayList<>();
        ArrayList<byte[]> items = field.get(readerType);
        while (items != null && !items.isEmpty()) {
            out.add(items.remove(0));
            if (!all)
                break;
        }
        return out;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_ENGINE_COMMAND.equals(intent.getAction()))
            return;
        if (!CMD_START_SCAN.equals(intent.getStringExtra(EXTRA_COMMAND)))
            return;
        int type = intent.getIntExtra(EXTRA_READER_TYPE, -1);
        for (byte[] data : take(type, intent.getBooleanExtra("constant_read", false))) {
            context.sendBroadcast(new Intent(ACTION_ENGINE_EVENT).setPackage(context.getPackageName())
                    .putExtra(EXTRA_READER_TYPE, type)
                    .putExtra(EXTRA_EVENT, EVENT_DATA)
                    .putExtra(EXTRA_DATA, data)
                    .putExtra(EXTRA_ANTENNA, 1));
        }
    }
}

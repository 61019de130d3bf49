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

import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReader;

import java.util.ArrayList;
import java.util.HashMap;

public class ScanEngineStandIn extends BroadcastReceiver {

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
        if (!BuiltInReader.ACTION_ENGINE_COMMAND.equals(intent.getAction()))
            return;
        if (!BuiltInReader.CMD_START_SCAN.equals(intent.getStringExtra(BuiltInReader.EXTRA_COMMAND)))
            return;
        int type = intent.getIntExtra(BuiltInReader.EXTRA_READER_TYPE, -1);
        for (byte[] data : take(type, intent.getBooleanExtra("constant_read", false))) {
            context.sendBroadcast(new Intent(BuiltInReader.ACTION_ENGINE_EVENT).setPackage(context.getPackageName())
                    .putExtra(BuiltInReader.EXTRA_READER_TYPE, type)
                    .putExtra(BuiltInReader.EXTRA_EVENT, BuiltInReader.EVENT_DATA)
                    .putExtra(BuiltInReader.EXTRA_DATA, data)
                    .putExtra(BuiltInReader.EXTRA_ANTENNA, 1));
        }
    }
}

/*
 * Stand-in for the handheld's built-in scan engine (the barcode/UHF module of e.g. the PDT-90P,
 * reader types 12 and 6), which only exists on the device. It carries out BuiltInReader's engine
 * commands the way the module does: open switches a reader on and reports its battery,
 * temperature and firmware; close switches it off. A start-scan command reads what is in front of
 * the reader (queued with present(); one item on a trigger read; on a constant read everything,
 * and what is put in front later, until stop_scan, close or a configure without constant read).
 * configure sets power (0 reads nothing), region and constant read; write_tag rewrites the tag in
 * front whose EPC is target_tag to new_epc. A closed or stopped reader sends nothing; nothing in
 * the field, nothing read.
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
    static final String EXTRA_VALUE = "value";
    static final String EVENT_DATA = "data";

    /** One reader of the engine. */
    static class Reader {
        boolean open = false;
        boolean constantScan = false;
        int power = 15;
        String region = "FCC";
        int battery = 80;
        String temperature = "31 C";
        String firmware = "1.0.4";
        final ArrayList<byte[]> field = new ArrayList<>();
    }

    private static final HashMap<Integer, Reader> readers = new HashMap<>();
    private static Context engineContext;

    private static synchronized Reader reader(int readerType) {
        Reader r = readers.get(readerType);
        if (r == null) {
            r = new Reader();
            readers.put(readerType, r);
        }
        return r;
    }

    /** Puts a barcode/tag in front of the reader of this type; a reader reading constantly reads it at once. */
    public static void present(int readerType, byte[] data) {
        Reader r = reader(readerType);
        synchronized (ScanEngineStandIn.class) {
            r.field.add(data);
        }
        if (r.constantScan && engineContext != null)
            read(engineContext, readerType, true);
    }

    /** The battery level the reader of this type reports when it is opened. */
    public static synchronized void setBattery(int readerType, int level) {
        reader(readerType).battery = level;
    }

    /** Switches every reader off and clears the fields (between runs). */
    public static synchronized void reset() {
        readers.clear();
        engineContext = null;
    }

    private static void read(Context context, int readerType, boolean all) {
        ArrayList<byte[]> out = new ArrayList<>();
        Reader r = reader(readerType);
        synchronized (ScanEngineStandIn.class) {
            if (!r.open || r.power <= 0)
                return;
            while (!r.field.isEmpty()) {
                out.add(r.field.remove(0));
                if (!all)
                    break;
            }
        }
        for (byte[] data : out)
            send(context, event(readerType, EVENT_DATA).putExtra(EXTRA_DATA, data).putExtra(EXTRA_ANTENNA, 1));
    }

    private static Intent event(int readerType, String event) {
        return new Intent(ACTION_ENGINE_EVENT).putExtra(EXTRA_READER_TYPE, readerType).putExtra(EXTRA_EVENT, event);
    }

    private static void send(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02X", b));
        return sb.toString();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_ENGINE_COMMAND.equals(intent.getAction()))
            return;
        engineContext = context.getApplicationContext();
        int type = intent.getIntExtra(EXTRA_READER_TYPE, -1);
        Reader r = reader(type);
        String command = String.valueOf(intent.getStringExtra(EXTRA_COMMAND));
        switch (command) {
            case "open":
                r.open = true;
                send(context, event(type, "battery").putExtra(EXTRA_VALUE, r.battery));
                send(context, event(type, "temperature").putExtra(EXTRA_VALUE, r.temperature));
                send(context, event(type, "firmware").putExtra(EXTRA_VALUE, r.firmware));
                break;
            case "close":
                r.open = false;
                r.constantScan = false;
                break;
            case "configure":
                r.power = intent.getIntExtra("power", r.power);
                if (intent.hasExtra("region"))
                    r.region = intent.getStringExtra("region");
                if (!intent.getBooleanExtra("constant_read", false))
                    r.constantScan = false;
                break;
            case "start_scan":
                r.constantScan = r.open && intent.getBooleanExtra("constant_read", false);
                read(context, type, r.constantScan);
                break;
            case "stop_scan":
                r.constantScan = false;
                break;
            case "write_tag": {
                byte[] target = intent.getByteArrayExtra("target_tag");
                byte[] epc = intent.getByteArrayExtra("new_epc");
                if (!r.open || r.power <= 0 || target == null || epc == null)
                    break;
                synchronized (ScanEngineStandIn.class) {
                    for (int i = 0; i < r.field.size(); i++)
                        if (new String(r.field.get(i)).equalsIgnoreCase(hex(target)))
                            r.field.set(i, hex(epc).getBytes());
                }
                break;
            }
        }
    }
}

/*
 * Holds one built-in reader's settings and turns calls into broadcasts to the scan engine. Each
 * command is built by command() and sent by send(); open() marks the reader ready and at once
 * pushes the stored settings with configure(), while configure() and stopScan() send nothing until
 * the reader is open. startScan and writeTag open the reader themselves, so callers need not call
 * open first, and close() clears both ready and the inventory flag. Events coming back are
 * received by BuiltInReaderManager, which writes temperature and firmware into this object.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import android.content.Context;
import android.content.Intent;

import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

/**
 * One reader built into the handheld, driven through the handheld's scan engine service by
 * broadcasts in the app's own package: ACTION_ENGINE_COMMAND (EXTRA_COMMAND with EXTRA_READER_TYPE
 * and the command's values) out, ACTION_ENGINE_EVENT (scan data, battery, temperature, firmware)
 * back. Types: the position in TYPE_NAMES; 0 is no reader.
 */
public class BuiltInReader {

    /**
     * Commands are sent with the app's own package set (see command), so they reach only receivers
     * in this app.
     */
    public static final String ACTION_ENGINE_COMMAND = "com.garrobex.serialdevicemanager.builtin.ENGINE_COMMAND";
    public static final String ACTION_ENGINE_EVENT = "com.garrobex.serialdevicemanager.builtin.ENGINE_EVENT";
    /**
     * The reader type travels in every command and every event; BuiltInReaderManager uses it to
     * find the reader an event belongs to.
     */
    public static final String EXTRA_READER_TYPE = "reader_type";
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_EVENT = "event";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_ANTENNA = "antenna";
    public static final String EXTRA_VALUE = "value";

    /**
     * Values of EXTRA_COMMAND; send logs the one it carries.
     */
    public static final String CMD_OPEN = "open";
    public static final String CMD_CLOSE = "close";
    public static final String CMD_START_SCAN = "start_scan";
    public static final String CMD_STOP_SCAN = "stop_scan";
    public static final String CMD_CONFIGURE = "configure";
    public static final String CMD_WRITE_TAG = "write_tag";

    /**
     * Values of EXTRA_EVENT, which BuiltInReaderManager.onEngineEvent switches on.
     */
    public static final String EVENT_DATA = "data";
    public static final String EVENT_BATTERY = "battery";
    public static final String EVENT_TEMPERATURE = "temperature";
    public static final String EVENT_FIRMWARE = "firmware";

    /** Reader names by type; types 12 and 6 are the PDT-90P's barcode and UHF readers. */
    static final String[] TYPE_NAMES = {
            "None",                     // 0
            "Juno T41 barcode",         // 1
            "Juno T41 UHF",             // 2
            "XC1003 UHF",               // 3
            "CipherLab RS30 UHF",       // 4
            "Unknown",                  // 5
            "A9-UHF",                   // 6
            "H450 UHF",                 // 7
            "TC75 barcode",             // 8
            "XG3 UHF",                  // 9
            "SG7100 barcode",           // 10
            "SG7100 UHF",               // 11
            null,                       // 12 R.string.r1115_barcode_sdm
            "XG200 barcode",            // 13
            "XG200 UHF",                // 14
            "AX6753 barcode",           // 15
            "C5100 UHF",                // 16
            "AG3 barcode",              // 17
            "AG3 UHF",                  // 18
    };

    /**
     * Application context only, so a reader built from an activity doesn't keep that activity.
     */
    final Context context;
    final int type;
    /**
     * True between open and close; it gates configure and stopScan and keeps open and close from
     * sending twice.
     */
    boolean ready = false;
    boolean constantRead = false;
    /**
     * Set by callers through BuiltInReaderManager; it chooses whether a read is reported as
     * inventory (412) or trigger (312) data.
     */
    boolean procInventory = false;
    boolean wakeUp = false;
    /**
     * Sent with the first configure until changed: power 15 and region FCC.
     */
    int power = 15;
    String region = "FCC";
    int triggerScanKeyCode = 0;
    /**
     * Empty until the engine reports them in an event.
     */
    String temperature = "";
    String firmware = "";

    BuiltInReader(Context context, int type) {
        this.context = context.getApplicationContext();
        this.type = type;
    }

    public static String builtInTypeToName(Context context, int type) {
        // Type 12's name comes from a string resource and is checked before the table because that
        // slot holds null; any type outside 0 to 18, such as -1 or 19, reads as Unknown.
        if (type == 12)
            return context.getString(R.string.r1115_barcode_sdm);
        if (type < 0 || type >= TYPE_NAMES.length)
            return "Unknown";
        return TYPE_NAMES[type];
    }

    /** UHF readers have power and region; the barcode readers have neither. */
    public static boolean isUhfType(int type) {
        // For example type 6 is UHF and gets power and region in the panel, type 12 is barcode and
        // does not.
        return type == 2 || type == 3 || type == 4 || type == 6 || type == 7 || type == 9
                || type == 11 || type == 14 || type == 16 || type == 18;
    }

    /**
     * Every command carries the command word and this reader's type; command-specific extras are
     * chained onto the returned Intent.
     */
    Intent command(String cmd) {
        return new Intent(ACTION_ENGINE_COMMAND).setPackage(context.getPackageName())
                .putExtra(EXTRA_COMMAND, cmd).putExtra(EXTRA_READER_TYPE, type);
    }

    void send(Intent intent) {
        SdmHandler.gLogger.putt("BuiltInReader[%d].%s\n", type, intent.getStringExtra(EXTRA_COMMAND));
        context.sendBroadcast(intent);
    }

    void open() {
        if (!ready) {
            // ready is set before configure because configure sends nothing while ready is false;
            // in the other order the reader would open without its settings.
            send(command(CMD_OPEN));
            ready = true;
            configure();
        }
    }

    void close() {
        if (ready) {
            send(command(CMD_CLOSE));
            ready = false;
            // Cleared so a read after reopening is reported as a trigger read until a caller sets
            // the flag again.
            procInventory = false;
        }
    }

    void configure() {
        if (ready) {
            // Sends the whole set of settings at once, so changing one value resends all the
            // others too.
            send(command(CMD_CONFIGURE).putExtra("power", power).putExtra("region", region)
                    .putExtra("constant_read", constantRead).putExtra("wake_up", wakeUp)
                    .putExtra("trigger_key", triggerScanKeyCode));
        }
    }

    /** Single read, or continuous reading until stopScan when constant is true. */
    void startScan(boolean constant) {
        // On a closed reader this sends open and configure ahead of start_scan.
        open();
        // This constant flag applies to this scan only; the stored constantRead goes out
        // separately in configure.
        send(command(CMD_START_SCAN).putExtra("constant_read", constant));
    }

    void stopScan() {
        // Nothing is sent for a reader that was never opened or is closed.
        if (ready)
            send(command(CMD_STOP_SCAN));
    }

    void writeTag(byte[] newEpc, byte[] targetTag) {
        // Opens first, like startScan; both byte arrays are put into the Intent as given.
        open();
        send(command(CMD_WRITE_TAG).putExtra("new_epc", newEpc).putExtra("target_tag", targetTag));
    }
}

/*
 * Keeps one shared manager of LLRP network readers, keyed by IP address string. readerParams holds
 * each address's ReaderConfig, persisted as a JSON array in the default shared preferences.
 * readers holds the live OctaneReaderHelper for each connected address; connect, disconnect,
 * configure and the subnet search run on their own threads. Reader events arrive through a Handler
 * on the main looper, which LLRPhelper receives in the constructor, so processReaderMessage and
 * processTag run on the main thread. Until a Context is set through getInstance(Context), loading,
 * saving and broadcasting are skipped.
 */
package com.garrobex.serialdevicemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.llrp.LLRPhelper;
import com.garrobex.serialdevicemanager.llrp.LlrpOctaneParams;
import com.garrobex.serialdevicemanager.llrp.OctaneReaderHelper;
import com.garrobex.serialdevicemanager.llrp.ReaderConfig;
import com.garrobex.serialdevicemanager.llrp.ReaderType;
import com.garrobex.serialdevicemanager.llrp.TagContext;
import com.garrobex.serialdevicemanager.llrp.TagData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * LLRP network readers of the device manager: the reader list with its parameters (type,
 * thresholds, antenna enables, Octane settings), the last values of the "Add LLRP reader" dialog,
 * the search for a reader from a start address, connect and disconnect by address.
 * Reader events (message 157 of LlrpClient and LLRPhelper) are turned into DeviceHandler's messages:
 * states into 11113 (and 113 for disconnected / failed), tag lists into scans (112) after the
 * antenna thresholds and enables, and into "llrp_tag_data_event" broadcasts while the threshold
 * screen of that reader is open.
 */
public class SioLLRP {
    /**
     * The TCP port that isReaderAt probes on each candidate address.
     */
    public static final int LLRP_PORT = 5084;
    /**
     * The shared preference key of the JSON array written by saveLlrpParams and read by
     * loadLlrpParams.
     */
    static final String PREF_PARAMS = "llrp_reader_params";
    static final String PREF_ALIAS = "llrp_last_alias";
    static final String PREF_ADDRESS = "llrp_last_address";
    static final String PREF_TYPE = "llrp_last_type";

    private static SioLLRP instance = null;

    /**
     * Beyond the dialog, lastLllrpAddress and lastLllrpType also pick the type of a new config for
     * that address in updateLlrpParams and connectLLRP.
     */
    public String lastLllrpAlias = "";
    public String lastLllrpAddress = "";
    public String lastLllrpType = "LLRP";
    /**
     * The spinner entries; textToLlrpType maps each back by matching names without regard to case,
     * and an entry no constant matches gives LLRP.
     */
    public List<String> listLlrpType = new ArrayList<String>(Arrays.asList("LLRP", "XARRAY", "XSPAN"));

    Context context;
    /**
     * One ReaderConfig per address. The same object is passed to OctaneReaderHelper on connect and
     * edited in place by the settings screen.
     */
    final HashMap<String, ReaderConfig> readerParams = new HashMap<String, ReaderConfig>();
    final HashMap<String, OctaneReaderHelper> readers = new HashMap<String, OctaneReaderHelper>();
    /**
     * Addresses whose threshold screen has announced itself open through the
     * ability_to_receive_llrp_data broadcast; processTag diverts the tags of these addresses to
     * that screen.
     */
    final HashSet<String> openedThresholdScreens = new HashSet<String>();
    /**
     * Maps each EPC to an "address:x,y" string in centimetres; every access synchronizes on the
     * map itself.
     */
    final HashMap<String, String> locationList = new HashMap<String, String>();
    /**
     * Volatile because the search thread reads it while stopSearchReader clears it from another
     * thread.
     */
    volatile boolean bSearching = false;
    Thread searchThread = null;

    /**
     * Built on the main looper, so events from connection threads are handled on the UI thread;
     * any message other than MSG_LLRP is ignored.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LLRPhelper.MSG_LLRP)
                processReaderMessage(msg.arg1, msg.arg2, msg.obj);
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String address = intent.getStringExtra("address");
            if (address == null)
                return;
            // A missing is_opened extra counts as closed.
            if (intent.getBooleanExtra("is_opened", false))
                openedThresholdScreens.add(address);
            else
                openedThresholdScreens.remove(address);
        }
    };

    private SioLLRP(Context ctx)
    {
        // The handler is given to LLRPhelper before any reader exists, so LLRPhelper's events
        // reach this instance.
        LLRPhelper.setHandler(handler);
        setContext(ctx);
    }

    /**
     * The first call that passes a Context attaches it, registers the receiver and loads the
     * stored settings, even after a context-less getInstance(); contexts passed later are ignored.
     */
    public static synchronized SioLLRP getInstance(Context ctx)
    {
        if (instance == null)
            instance = new SioLLRP(ctx);
        else if (instance.context == null)
            instance.setContext(ctx);
        return instance;
    }

    /**
     * May create the instance without a Context; persistence and broadcasts stay off until
     * getInstance(Context) supplies one.
     */
    public static synchronized SioLLRP getInstance()
    {
        if (instance == null)
            instance = new SioLLRP(null);
        return instance;
    }

    private void setContext(Context ctx)
    {
        if (ctx == null)
            return;
        // The application context is kept so that the singleton does not hold on to an activity.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter("ability_to_receive_llrp_data"));
        // Loaded only here, once a context exists, because both methods read shared preferences.
        loadLlrpPreferences();
        loadLlrpParams();
    }

    public void deinit()
    {
        SdmHandler.gLogger.putt("SioLLRP.deinit\n");
        stopSearchReader();
        // Iterates over a copy because disconnectLLRP removes each address from readers.
        for (String address : new ArrayList<String>(readers.keySet()))
            disconnectLLRP(address);
        if (context != null)
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        synchronized (SioLLRP.class) {
            // Clears the singleton only when it is still this object, so a newer instance is left
            // in place.
            if (instance == this)
                instance = null;
        }
    }

    // ------------------------------------------------------------------------------------
    // Reader types and parameters

    public ReaderType textToLlrpType(String text)
    {
        // A null or unknown text matches no constant and gives LLRP.
        for (ReaderType type : ReaderType.values())
            if (type.name().equalsIgnoreCase(text))
                return type;
        return ReaderType.LLRP;
    }

    /** The stored parameters of a reader, or null when the address is unknown. */
    public ReaderConfig addrToLlrpParams(String address)
    {
        if (address == null)
            return null;
        return readerParams.get(address);
    }

    /**
     * Gives a new LLRP device's ReaderConfig the stored parameters of its address (or the type
     * chosen in the dialog), and keeps that object as the reader's parameters.
     */
    public void updateLlrpParams(ReaderConfig config)
    {
        if (config == null || config.address == null)
            return;
        ReaderConfig stored = readerParams.get(config.address);
        // When a different object is stored for the address, the new config takes the stored type,
        // a clone of the settings, and the thresholds and enables. Stored values therefore survive
        // a reconnect with a fresh config, and the copies use the new config's array lengths.
        if (stored != null && stored != config) {
            config.type = stored.type;
            config.params = stored.params.clone();
            System.arraycopy(stored.thresholds, 0, config.thresholds, 0, config.thresholds.length);
            System.arraycopy(stored.antennaEnabled, 0, config.antennaEnabled, 0, config.antennaEnabled.length);
        } else if (stored == null && config.address.equals(lastLllrpAddress)) {
            // With nothing stored, the type last chosen in the Add dialog replaces the config's
            // type when the address is the dialog's last address.
            config.type = textToLlrpType(lastLllrpType);
        }
        // The given object replaces any stored one, and the whole list is written out again.
        readerParams.put(config.address, config);
        saveLlrpParams();
    }

    /** Sets the RSSI threshold of an antenna (1-based) of a reader. */
    public int thresholdRSSI(String address, int antenna, int rssi)
    {
        // With a live connection the helper's result is returned and the stored config is not
        // changed here; otherwise the value goes into the stored config.
        OctaneReaderHelper reader = readers.get(address);
        if (reader != null)
            return reader.setAntennaThreshold(antenna, rssi);
        ReaderConfig config = readerParams.get(address);
        // Returns 3 for an unknown address or an antenna outside 1 to the array length, and 0 on
        // success; for example, antenna 2 sets thresholds[1].
        if (config == null || antenna < 1 || antenna > config.thresholds.length)
            return 3;
        config.thresholds[antenna - 1] = rssi;
        return 0;
    }

    /** Enables or disables an antenna (1-based) of a reader. */
    public int enableAntenna(String address, int antenna, boolean enable)
    {
        OctaneReaderHelper reader = readers.get(address);
        if (reader != null)
            return reader.setAntennaEnabled(antenna, enable);
        ReaderConfig config = readerParams.get(address);
        if (config == null || antenna < 1 || antenna > config.antennaEnabled.length)
            return 3;
        config.antennaEnabled[antenna - 1] = enable;
        return 0;
    }

    /** Puts the stored thresholds and antenna enables of a reader on its connection. */
    public void setThresholds(String address)
    {
        OctaneReaderHelper reader = readers.get(address);
        ReaderConfig config = readerParams.get(address);
        if (reader == null || config == null)
            return;
        // Antennas 1 to 31 are pushed, reading indices 0 to 30 of the stored arrays.
        for (int antenna = 1; antenna < 32; antenna++) {
            reader.setAntennaThreshold(antenna, config.thresholds[antenna - 1]);
            reader.setAntennaEnabled(antenna, config.antennaEnabled[antenna - 1]);
        }
    }

    public void saveLlrpParams()
    {
        if (context == null)
            return;
        JSONArray list = new JSONArray();
        try {
            for (ReaderConfig config : readerParams.values()) {
                JSONObject o = new JSONObject();
                o.put("address", config.address);
                o.put("type", config.type.name());
                JSONArray thresholds = new JSONArray();
                JSONArray enabled = new JSONArray();
                // Both arrays are written up to the thresholds length, so each enabled entry lines
                // up with the threshold of the same antenna.
                for (int i = 0; i < config.thresholds.length; i++) {
                    thresholds.put(config.thresholds[i]);
                    enabled.put(config.antennaEnabled[i]);
                }
                o.put("thresholds", thresholds);
                o.put("enabled", enabled);
                LlrpOctaneParams p = config.params;
                o.put("height", p.iHeightCm);
                o.put("x", p.iFacilityXLocationCm);
                o.put("y", p.iFacilityYLocationCm);
                o.put("orientation", p.iOrientationDegrees);
                o.put("compute_window", p.iComputeWindowSeconds);
                o.put("tag_age", p.iTagAgeIntervalSeconds);
                o.put("update_interval", p.iUpdateIntervalSeconds);
                list.put(o);
            }
        } catch (JSONException e) {
            // On a JSON error nothing is written, and the previously stored list stays as it was.
            SdmHandler.gLogger.putt("SioLLRP.saveLlrpParams: %s\n", e.getMessage());
            return;
        }
        // The JSON holds every known reader, not only the one that changed, and apply writes it in
        // the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_PARAMS, list.toString()).apply();
    }

    /** Reads the stored reader parameters; known readers are updated in place. */
    public void loadLlrpParams()
    {
        if (context == null)
            return;
        // When nothing is stored, the default "[]" loads nothing.
        String text = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PARAMS, "[]");
        try {
            JSONArray list = new JSONArray(text);
            for (int n = 0; n < list.length(); n++) {
                JSONObject o = list.getJSONObject(n);
                String address = o.getString("address");
                // Existing objects are updated in place, so any holder of that ReaderConfig sees
                // the loaded values.
                ReaderConfig config = readerParams.get(address);
                if (config == null) {
                    config = new ReaderConfig(address, textToLlrpType(o.optString("type")));
                    readerParams.put(address, config);
                }
                config.type = textToLlrpType(o.optString("type"));
                JSONArray thresholds = o.getJSONArray("thresholds");
                JSONArray enabled = o.getJSONArray("enabled");
                // Only as many entries as both the stored array and the config hold are copied;
                // the remaining antennas keep their current values.
                for (int i = 0; i < config.thresholds.length && i < thresholds.length(); i++) {
                    config.thresholds[i] = thresholds.getInt(i);
                    config.antennaEnabled[i] = enabled.getBoolean(i);
                }
                LlrpOctaneParams p = config.params;
                // A missing key keeps the current value.
                p.iHeightCm = o.optInt("height", p.iHeightCm);
                p.iFacilityXLocationCm = o.optInt("x", p.iFacilityXLocationCm);
                p.iFacilityYLocationCm = o.optInt("y", p.iFacilityYLocationCm);
                p.iOrientationDegrees = o.optInt("orientation", p.iOrientationDegrees);
                p.iComputeWindowSeconds = o.optInt("compute_window", p.iComputeWindowSeconds);
                p.iTagAgeIntervalSeconds = o.optInt("tag_age", p.iTagAgeIntervalSeconds);
                p.iUpdateIntervalSeconds = o.optInt("update_interval", p.iUpdateIntervalSeconds);
            }
        } catch (JSONException e) {
            // A JSONException, for example from an entry without thresholds or enabled, ends
            // loading; entries before it are kept and those after it are not read.
            SdmHandler.gLogger.putt("SioLLRP.loadLlrpParams: %s\n", e.getMessage());
        }
    }

    public void loadLlrpPreferences()
    {
        if (context == null)
            return;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Each stored value falls back to the value already in the field.
        lastLllrpAlias = pref.getString(PREF_ALIAS, lastLllrpAlias);
        lastLllrpAddress = pref.getString(PREF_ADDRESS, lastLllrpAddress);
        lastLllrpType = pref.getString(PREF_TYPE, lastLllrpType);
    }

    public void saveLlrpPreferences()
    {
        if (context == null)
            return;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_ALIAS, lastLllrpAlias)
                .putString(PREF_ADDRESS, lastLllrpAddress)
                .putString(PREF_TYPE, lastLllrpType)
                .apply();
    }

    // ------------------------------------------------------------------------------------
    // Locations reported by xArray readers

    public void addLocation(String address, String epc, int xCm, int yCm)
    {
        synchronized (locationList) {
            locationList.put(epc, String.format("%s:%d,%d", address, xCm, yCm));
        }
    }

    public void clearLocationList()
    {
        synchronized (locationList) {
            locationList.clear();
        }
    }

    // ------------------------------------------------------------------------------------
    // Connect / disconnect

    public void connectLLRP(String address)
    {
        SdmHandler.gLogger.putt("SioLLRP.connectLLRP: %s\n", address);
        ReaderConfig config = readerParams.get(address);
        if (config == null) {
            // An unknown address gets a new, remembered config, with the dialog's last type when
            // it is the dialog's last address and LLRP otherwise.
            config = new ReaderConfig(address, address.equals(lastLllrpAddress) ? textToLlrpType(lastLllrpType) : ReaderType.LLRP);
            readerParams.put(address, config);
        }
        // The new helper is in readers before the thread starts, so calls made in the meantime
        // reach it; the old helper is disconnected on that thread before the new one connects.
        final OctaneReaderHelper old = readers.remove(address);
        final OctaneReaderHelper reader = new OctaneReaderHelper(handler, config);
        readers.put(address, reader);
        final ReaderType type = config.type;
        final String addr = address;
        // connect blocks, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (old != null)
                    old.disconnect();
                int ret = reader.connect();
                SdmHandler.gLogger.putt("SioLLRP.connectLLRP[%s]: result %d\n", addr, ret);
                // LlrpClient reports its own failures; the Octane path only returns a code.
                if (ret != 0 && type != ReaderType.LLRP)
                    LLRPhelper.SendMessLLRPstr(addr, 1, ret, String.format("Connect failed (%d)", ret));
            }
        }, "LLRP-connect-" + address).start();
    }

    public void disconnectLLRP(String address)
    {
        SdmHandler.gLogger.putt("SioLLRP.disconnectLLRP: %s\n", address);
        final OctaneReaderHelper reader = readers.remove(address);
        if (reader == null) {
            // With no connection, a Disconnected message with event 0 is still sent for the
            // address.
            LLRPhelper.SendMessLLRPstr(address, 0, 0, "Disconnected");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                reader.disconnect();
            }
        }, "LLRP-disconnect-" + address).start();
    }

    /** Puts new placement and report settings on a connected xArray / xSpan reader. */
    public void configureReader(String address, final LlrpOctaneParams params)
    {
        final OctaneReaderHelper reader = readers.get(address);
        ReaderConfig config = readerParams.get(address);
        // Plain LLRP readers and unknown or unconnected addresses are skipped; the params are only
        // pushed here, not stored.
        if (reader == null || config == null || config.type == ReaderType.LLRP)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = reader.configure(params);
                SdmHandler.gLogger.putt("SioLLRP.configureReader: result %d\n", ret);
            }
        }, "LLRP-configure-" + address).start();
    }

    // ------------------------------------------------------------------------------------
    // Search for a reader from a start address

    public boolean isSearchingReader()
    {
        return bSearching;
    }

    /**
     * Tries the LLRP port of each address from startAddress up to .254 of its subnet. Progress goes
     * out as "llrp_scan_progress_event" {current, max}; the end as "llrp_scan_finished_event"
     * {address, state}: 0 found (address), 1 stopped, 2 none found.
     */
    public void startSearchReader(String startAddress, final ReaderConfig config)
    {
        if (bSearching)
            return;
        // Only a four-part dotted address is accepted; anything else returns without a search or a
        // finished broadcast.
        final String[] parts = startAddress.trim().split("\\.");
        if (parts.length != 4)
            return;
        // Set before the thread starts, so a second call returns at once.
        bSearching = true;
        searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String prefix = parts[0] + "." + parts[1] + "." + parts[2] + ".";
                int first;
                try {
                    first = Integer.parseInt(parts[3]);
                } catch (NumberFormatException e) {
                    bSearching = false;
                    sendSearchFinished("", 2);
                    return;
                }
                // The most addresses tried; for example, start .250 tries .250 to .254, so max is
                // 5 and progress goes from 1 to 5.
                int max = 255 - first;
                String found = "";
                int state = 2;
                for (int last = first; last < 255; last++) {
                    // A stop is noticed before the next address, so the search ends after at most
                    // the current probe's timeout.
                    if (!bSearching) {
                        state = 1;
                        break;
                    }
                    sendSearchProgress(last - first + 1, max);
                    String address = prefix + last;
                    if (isReaderAt(address)) {
                        found = address;
                        state = 0;
                        break;
                    }
                }
                final String result = found;
                final int resultState = state;
                // The result is applied and the flag cleared on the main thread, so
                // isSearchingReader stays true until just before the finished broadcast.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resultState == 0) {
                            lastLllrpAddress = result;
                            // The found address is written into the caller's config, which is
                            // stored only when the address has no config yet; lastLllrpAddress
                            // changes in memory but is not saved here.
                            config.address = result;
                            if (!readerParams.containsKey(result))
                                readerParams.put(result, config);
                        }
                        bSearching = false;
                        sendSearchFinished(result, resultState);
                    }
                });
            }
        }, "LLRP-search");
        searchThread.start();
    }

    public void stopSearchReader()
    {
        bSearching = false;
    }

    boolean isReaderAt(String address)
    {
        Socket socket = new Socket();
        try {
            // An accepted TCP connection within 300 ms counts as a reader, and any exception or
            // timeout counts as none, so probing 254 unresponsive addresses takes at most about 76
            // seconds.
            socket.connect(new InetSocketAddress(address, LLRP_PORT), 300);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    private void sendSearchProgress(int current, int max)
    {
        if (context == null)
            return;
        Intent intent = new Intent("llrp_scan_progress_event");
        intent.putExtra("current", current);
        intent.putExtra("max", max);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void sendSearchFinished(String address, int state)
    {
        if (context == null)
            return;
        Intent intent = new Intent("llrp_scan_finished_event");
        intent.putExtra("address", address);
        intent.putExtra("state", state);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // ------------------------------------------------------------------------------------
    // Reader events -> DeviceHandler

    void processReaderMessage(int event, int reason, Object obj)
    {
        // TagContext objects carry reader state changes, and the event value is the state.
        if (obj instanceof TagContext) {
            TagContext status = (TagContext) obj;
            SdmHandler.gLogger.putt("SioLLRP[%s] event %d (%d): %s\n", status.address, event, reason, status.message);
            if (context != null) {
                Intent intent = new Intent("llrp_reader_state_event");
                intent.putExtra("address", status.address);
                intent.putExtra("state", event);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            Bundle data = new Bundle();
            data.putString("address", status.address);
            data.putString("message", status.message);
            // Message 11113 passes the event and reason on to DeviceHandler, together with the
            // address and the reader's message text.
            sendToDeviceHandler(Message.obtain(null, 11113, event, reason), data);
            // Disconnected and connect error are connection states of the device.
            if (event == 0 || event == 1) {
                Bundle state = new Bundle();
                state.putString("address", status.address);
                sendToDeviceHandler(Message.obtain(null, 113, event, -1), state);
            }
        } else if (event == 11 && obj instanceof ArrayList) {
            // Event 11 with a list carries a batch of tag reads, handled one by one in list order.
            for (Object o : (ArrayList<?>) obj)
                processTag((TagData) o);
        }
    }

    void processTag(TagData tag)
    {
        ReaderConfig config = readerParams.get(tag.address);
        // The set of open screens is read here on the main thread, where the receiver also changes
        // it, because LocalBroadcastManager delivers on the main looper.
        boolean screenOpened = openedThresholdScreens.contains(tag.address);
        if (screenOpened && context != null) {
            Intent intent = new Intent("llrp_tag_data_event");
            intent.putExtra("address", tag.address);
            intent.putExtra("epc", tag.epc_data);
            intent.putExtra("rssi", tag.rssi);
            intent.putExtra("antenna", tag.antenna);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            // While the threshold screen of this reader is open its reads go to that screen only.
            return;
        }
        // Reads from antennas outside 1 to the array length, or from addresses without a config,
        // skip the filter and are posted; for example, threshold -60 on antenna 1 drops a read at
        // -65 and posts one at -60.
        if (config != null && tag.antenna >= 1 && tag.antenna <= config.thresholds.length) {
            int index = tag.antenna - 1;
            if (!config.antennaEnabled[index] || tag.rssi < config.thresholds[index]) {
                SdmHandler.gLogger.putt("SioLLRP[%s]: tag %s dropped (antenna %d, rssi %d, threshold %d)\n",
                        tag.address, tag.epc_data, tag.antenna, tag.rssi, config.thresholds[index]);
                return;
            }
        }
        String text = formatTag(tag);
        if (text == null)
            return;
        Bundle data = new Bundle();
        data.putString("address", tag.address);
        // The text goes out as bytes in the platform default charset, with the antenna as the
        // second argument of scan message 112.
        data.putByteArray("data", text.getBytes());
        sendToDeviceHandler(Message.obtain(null, 112, 0, tag.antenna), data);
    }

    /**
     * The EPC in the post format chosen on the threshold screen (HEX as read, Reverse in reversed
     * byte order, Decimal, ASCII decoded, OFF posts nothing), followed by the RSSI when the
     * device's scanner settings ask for it.
     */
    String formatTag(TagData tag)
    {
        // HEX, the default, posts the EPC string unchanged.
        String format = "HEX";
        if (context != null)
            format = PreferenceManager.getDefaultSharedPreferences(context).getString("data_post_format_llrp_rssi", "HEX");
        String text = tag.epc_data;
        if ("OFF".equalsIgnoreCase(format))
            return null;
        // Formats match by suffix and prefix, so one that starts with decimal and ends with
        // reverse reverses first and then converts; reversing walks byte pairs from the end, so
        // A1B2C3 becomes C3B2A1.
        if (format.toLowerCase().endsWith("reverse")) {
            StringBuilder sb = new StringBuilder();
            for (int i = text.length() - 2; i >= 0; i -= 2)
                sb.append(text, i, i + 2);
            text = sb.toString();
        }
        // Decimal reads the hex string as one unsigned number, so 0A gives 10; an empty EPC stays
        // empty.
        if (format.toLowerCase().startsWith("decimal") && text.length() > 0)
            text = new java.math.BigInteger(text, 16).toString();
        else if ("ASCII".equalsIgnoreCase(format)) {
            StringBuilder sb = new StringBuilder();
            // Each byte pair becomes one character, zero bytes are skipped, and a lone last digit
            // is ignored; for example, 414200 gives AB.
            for (int i = 0; i + 1 < text.length(); i += 2) {
                int c = Integer.parseInt(text.substring(i, i + 2), 16);
                if (c != 0)
                    sb.append((char) c);
            }
            text = sb.toString();
        }
        // The RSSI suffix depends on the device's scanner settings; with no device or no params,
        // the text is posted without it.
        SioDevice device = DeviceListSingleton.getInstance().getDevice(tag.address);
        if (device != null && device.getScannerParams() != null) {
            ScannerParams params = device.getScannerParams();
            if (params.rfid_rssi_post) {
                String delimiter = params.rfid_delimiter;
                // An empty or missing delimiter becomes a comma, which gives text such as
                // C3B2A1,-55.
                if (delimiter == null || delimiter.length() == 0)
                    delimiter = ",";
                text = text + delimiter + tag.rssi;
            }
        }
        return text;
    }

    private void sendToDeviceHandler(Message msg, Bundle data)
    {
        msg.setData(data);
        SdmHandler sdm = SdmSingleton.getInstance();
        DeviceHandler deviceHandler = sdm != null ? sdm.getDeviceHandler() : null;
        // Without an SdmHandler or a DeviceHandler, the message is logged and dropped.
        if (deviceHandler == null) {
            SdmHandler.gLogger.putt("SioLLRP: no DeviceHandler for message %d\n", msg.what);
            return;
        }
        // The message is handed over directly on the calling thread, which here is the main
        // thread, rather than posted.
        deviceHandler.mDHInterface.BtCmdProcData(msg);
    }
}

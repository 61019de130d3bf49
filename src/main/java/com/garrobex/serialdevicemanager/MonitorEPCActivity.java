/*
 * Collects the scans of a device in a list and lets the user pick one as the heartbeat tag stored
 * in the default shared preferences. onResume registers scanReceiver for "scan_data_event" and
 * then broadcasts that this screen can take scans; onPause announces the opposite first and
 * unregisters afterwards. Each received scan is trimmed and added to scannedTags, which backs
 * tagsAdapter. A tap saves that tag and Clear saves an empty string; both then refresh the label
 * from the stored value.
 */
package com.garrobex.serialdevicemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.ArrayList;

/**
 * Monitor EPC: while shown, DeviceHandler sends the scans here ("scan_data_event") instead of
 * posting them. A tapped EPC becomes the heartbeat tag (preference "heartbeat_tag") that the
 * stream monitor watches for; Clear removes it. On leaving, DeviceHandler reloads the preference
 * (mode 1). Extra "adderess": device address when started from the device settings.
 */
public class MonitorEPCActivity extends BaseActivity {

    /**
     * From the "adderess" extra, null when absent; sent on as "address" in every announcement.
     */
    String deviceAddress;
    TextView heartbeatText;
    /**
     * Newest first, without duplicates; it is the backing list of tagsAdapter, so changes show
     * after notifyDataSetChanged.
     */
    ArrayList<String> scannedTags = new ArrayList<String>();
    ArrayAdapter<String> tagsAdapter;

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("scan_data");
            SdmHandler.gLogger.putt("MonitorEPCActivity.scan_data_event[%s]: %s\n", intent.getStringExtra("device_address"), data);
            // Missing scan data is ignored; data that is blank after trimming, or already listed,
            // is skipped as well.
            if (data == null)
                return;
            data = data.trim();
            if (data.length() > 0 && !scannedTags.contains(data)) {
                // Inserted at index 0 so the latest new tag is at the top.
                scannedTags.add(0, data);
                tagsAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceAddress = getIntent().getStringExtra("adderess");
        setTitle("Monitor EPC");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 24, 24, 24);
        heartbeatText = new TextView(this);
        layout.addView(heartbeatText);
        Button clearButton = new Button(this);
        clearButton.setText("Clear heartbeat tag");
        layout.addView(clearButton);
        TextView hint = new TextView(this);
        hint.setText("Scanned tags (tap one to make it the heartbeat tag):");
        layout.addView(hint);
        ListView tagsList = new ListView(this);
        tagsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, scannedTags);
        tagsList.setAdapter(tagsAdapter);
        layout.addView(tagsList);
        setContentView(layout);

        showHeartbeatTag();
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveHeartbeatTag("");
            }
        });
        tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                saveHeartbeatTag(scannedTags.get(position));
            }
        });
    }

    void saveHeartbeatTag(String strTag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("heartbeat_tag", strTag);
        // commit writes synchronously, so showHeartbeatTag below reads the new value.
        editor.commit();
        SdmHandler.gLogger.putt("MonitorEPCActivity.heartbeat_tag = %s\n", strTag);
        showHeartbeatTag();
    }

    void showHeartbeatTag() {
        String strTag = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("heartbeat_tag", "");
        // An empty or unset tag shows as "none".
        heartbeatText.setText("Heartbeat tag: " + (strTag.length() > 0 ? strTag : "none"));
    }

    private void setReceiving(boolean bReceive) {
        Intent intent = new Intent("ability_to_receive_scan_event");
        intent.putExtra("is_can_receive", bReceive);
        intent.putExtra("mode", bReceive ? 0 : 1);
        intent.putExtra("address", deviceAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered before the announcement, so scans sent in reply have
        // somewhere to go.
        LocalBroadcastManager.getInstance(this).registerReceiver(scanReceiver, new IntentFilter("scan_data_event"));
        setReceiving(true);
    }

    @Override
    protected void onPause() {
        // Reverse order: DeviceHandler is told to stop before the receiver goes away.
        setReceiving(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scanReceiver);
        super.onPause();
    }
}

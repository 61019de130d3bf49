/*
 * Shows live tag reads for one reader address and lets the user set a per-antenna RSSI threshold
 * and switch antennas on or off. Tag events arrive as local broadcasts, are filtered by address,
 * antenna range and enabled flag, and are kept in tagList only while their RSSI beats the
 * antenna's threshold; refreshTagList then rebuilds the rows and notifies the adapter. Thresholds
 * and enable flags live in the ReaderConfig that loadState gets from SioLLRP, and each change is
 * sent on through SioLLRP at once. onResume and onPause broadcast whether the screen is open, and
 * saveState persists the selected antenna and the reader settings when the user leaves or releases
 * the seek bar.
 */
package com.garrobex.serialdevicemanager;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.llrp.ReaderConfig;
import com.garrobex.serialdevicemanager.llrp.ReaderType;
import com.garrobex.serialdevicemanager.llrp.TagData;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThresholdLlrpRSSI extends AppCompatActivity
                            implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /**
     * Rows behind the SimpleAdapter, rebuilt by refreshTagList; only their count is used, since
     * getView takes the row text from tagList.
     */
    ArrayList<Map<String, Object>> listData;
    String[] antennaNames = new String[] {"ANT #1", "ANT #2", "ANT #3", "ANT #4"};

    SimpleAdapter adapter;
    ListView listView;
    /**
     * Indexed 0..3 by antenna; antenna numbers sent to SioLLRP are this index plus one.
     */
    TextView thresholdTexts[];
    TextView headerTexts[];
    /**
     * Zero-based antenna that the seek bar edits, restored from the "current_antenna" preference.
     */
    int selectedAntenna;
    ReaderConfig llrpParams;

    String address = "";
    /**
     * onCreate fills exactly four slots by hand, so a smaller value makes those assignments throw
     * and a larger one leaves null entries that the final loop in onCreate dereferences.
     */
    int antennaCount = 4;
    ReaderType llrpType = ReaderType.LLRP;

    private SeekBar seekBar;
    SearchableList<TagData> tagList;
    /**
     * Set in onCreate to 0 and -100; seek bar progress p maps to threshold p + minRssi, so
     * progress 35 gives -65 dBm.
     */
    private int maxRssi, minRssi;

    @Override
    public void onBackPressed() {
        // Saving comes first so the current settings are persisted before the activity finishes.
        SdmHandler.gLogger.putt("ThresholdRSSI.onBackPressed\n");
        saveState();
        if(receiver != null) {
            // Clearing the receiver stops any further tag events from touching the views while the
            // activity finishes.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = null;
        }
        finish();
    }

    @Override
    public void onClick(View view) {
         // Header views carry their antenna index as a string tag; a non-numeric tag leaves i at
         // -1, so the click is ignored.
         String tag = (String) view.getTag();
         int i = -1;
         try {
            i = Integer.decode(tag);
         }
         catch (final NumberFormatException e) {

         }

         if(i >= 0) {
             llrpParams.antennaEnabled[i] = ! llrpParams.antennaEnabled[i];
             if(llrpParams.antennaEnabled[i])
                headerTexts[i].setBackgroundColor(Color.GREEN);
             else
                headerTexts[i].setBackgroundColor(Color.WHITE);

             // The reader numbers antennas from 1, hence i+1; the refresh then drops any listed
             // tags of an antenna just disabled.
             setAntennaEnabled(i+1, llrpParams.antennaEnabled[i]);
             refreshTagList();
         }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_threshold_rssi_sdm);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The receiver field is built by its initializer before onCreate runs, so it is non-null
        // here.
        IntentFilter intentFilter = new IntentFilter("llrp_tag_data_event");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

        address = getIntent().getStringExtra("address");
        int llrpTypeInt = getIntent().getIntExtra("llrptype", 0);
        // The "llrptype" extra is an ordinal into ReaderType; when it is missing, 0 selects the
        // first constant.
        llrpType = ReaderType.values()[llrpTypeInt];
        TextView dataPost = (TextView) findViewById(R.id.data_post_format_llrp_rssi);
        dataPost.setText("Data post format" + '\r' +  "Value: " +
                PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("data_post_format_llrp_rssi", "HEX"));

        dataPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFormatDialog();
            }
        });

        SioDevice device;

        SdmHandler.gLogger.putt("ThresholdRSSI.onCreate. Address: %s\n", address);
        device = DeviceListSingleton.getInstance().getDevice(address);
        updateSubtitle(device);

        // Must run before llrpParams or selectedAntenna are read below; when no config comes back
        // for this address, a fresh one is built.
        loadState();

        if(llrpParams == null) {
            SdmHandler.gLogger.putt("ThresholdRSSI.onCreate. mLlrpParams == null !!!!\n", address);
            llrpParams = new ReaderConfig(address, llrpType);
        }
        tagList = new SearchableList<>();
        thresholdTexts = new TextView[antennaCount];
        thresholdTexts[0] = (TextView) findViewById(R.id.tvTh0);
        thresholdTexts[1] = (TextView) findViewById(R.id.tvTh1);
        thresholdTexts[2] = (TextView) findViewById(R.id.tvTh2);
        thresholdTexts[3] = (TextView) findViewById(R.id.tvTh3);
        headerTexts = new TextView[antennaCount];
        headerTexts[0] = (TextView) findViewById(R.id.tvThHead0);
        headerTexts[1] = (TextView) findViewById(R.id.tvThHead1);
        headerTexts[2] = (TextView) findViewById(R.id.tvThHead2);
        headerTexts[3] = (TextView) findViewById(R.id.tvThHead3);

        headerTexts[0].setOnClickListener(this);
        headerTexts[1].setOnClickListener(this);
        headerTexts[2].setOnClickListener(this);
        headerTexts[3].setOnClickListener(this);

        maxRssi = 0;
        minRssi = -100;

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        // A range of -100..0 gives a maximum of 100; a threshold of -60 is shown as progress 40.
        seekBar.setMax(maxRssi - minRssi);
        seekBar.setProgress(llrpParams.thresholds[selectedAntenna] - minRssi);
        seekBar.setOnSeekBarChangeListener(this);

        listData = new ArrayList<Map<String, Object>>();

        String from[] = new String[] {"N", "EPC", "RSSI", "ANTENNA"};

        // массив ID View-компонентов, в которые будут вставлять данные
        // порядок ID в этом массиве должен соответствовать порядку тегов в массиве from
        int to[] = new int[] { R.id.tvN, R.id.tvEPC, R.id.tvRssi, R.id.tvAnt };

        // getView is overridden, so the from/to mapping does not bind rows; the adapter's row
        // count comes from listData.
        adapter = new TagListAdapter(this, listData, R.layout.threshold_tag_sdm, from, to);

        listView = (ListView) findViewById(R.id.lvThresholdData);
        listView.setAdapter(adapter);

        ArrayAdapter<String> antennaAdapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_spinner_item, antennaNames);
        antennaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinnerAnt = (Spinner) findViewById(R.id.spinnerAnt);
        // устанавливаем адаптер
        spinnerAnt.setAdapter(antennaAdapter);
        // заголовок
        spinnerAnt.setPrompt("Antenna");
        // выделяем элемент
        spinnerAnt.setSelection(selectedAntenna);
        // устанавливаем обработчик нажатия
        spinnerAnt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                // Only the chosen antenna's threshold text turns green. If setProgress changes the
                // value, onProgressChanged runs and sends that threshold to the reader again.
                selectedAntenna = position;
                thresholdTexts[0].setTextColor(Color.BLACK);
                thresholdTexts[1].setTextColor(Color.BLACK);
                thresholdTexts[2].setTextColor(Color.BLACK);
                thresholdTexts[3].setTextColor(Color.BLACK);
                thresholdTexts[selectedAntenna].setTextColor(Color.GREEN);
                thresholdTexts[selectedAntenna].setText(
                        String.format("%d dBm", llrpParams.thresholds[selectedAntenna])
                );
                seekBar.setProgress(llrpParams.thresholds[selectedAntenna] - minRssi);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Initial fill: every threshold label plus a header colour of green for enabled or white
        // for disabled antennas.
        for(int i = 0; i < antennaCount; i++) {
            thresholdTexts[i].setText(String.format("%d dBm", llrpParams.thresholds[i]));

            if(llrpParams.antennaEnabled[i])
                headerTexts[i].setBackgroundColor(Color.GREEN);
            else
                headerTexts[i].setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public void onDestroy() {
        SdmHandler.gLogger.putt("ThresholdRSSI.onDestroy\n");
        // Same persistence as the back and up paths, for when the activity is destroyed by other
        // means.
        saveState();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                // The up arrow mirrors onBackPressed: save, drop the receiver, finish.
                saveState();
                if(receiver != null) {
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
                    receiver = null;
                }
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        SdmHandler.gLogger.putt("ThresholdRSSI.onPause\n");
        super.onPause();

        // Tells the listener for this address that the screen no longer wants tag data; onResume
        // sends the matching true.
        Intent intent = new Intent("ability_to_receive_llrp_data");
        intent.putExtra("is_opened", false);
        intent.putExtra("address", address);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for user drags and for setProgress calls alike; each step goes to SioLLRP at once,
        // while saving and list filtering wait for onStopTrackingTouch.
        llrpParams.thresholds[selectedAntenna] = progress + minRssi;
        thresholdTexts[selectedAntenna].setText(
                String.format("%d dBm", llrpParams.thresholds[selectedAntenna]));
        setThreshold(selectedAntenna + 1, llrpParams.thresholds[selectedAntenna]);
    }

    @Override
    protected void onResume() {
        SdmHandler.gLogger.putt("ThresholdRSSI.onResume\n");
        super.onResume();

        Intent intent = new Intent("ability_to_receive_llrp_data");
        intent.putExtra("is_opened", true);
        intent.putExtra("address", address);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Persists once the drag ends and refilters the list against the new threshold.
        saveState();
        refreshTagList();
    }

    private void updateSubtitle(SioDevice device) {
        ActionBar ab = getSupportActionBar();

        // Formatting with %s turns a null device name into the text "null".
        String name = String.format("%s", device.getDeviceName());

        Spannable namePart = new SpannableString(name);
        namePart.setSpan(new ForegroundColorSpan(Color.GREEN), 0, namePart.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String status = String.format("[%s]", SioDevice.getStateString(device.getDeviceState()));
        SpannableStringBuilder statusPart = new SpannableStringBuilder(status);
        // The int constructor of AbsoluteSizeSpan takes pixels, so the state text is drawn at 8
        // px.
        statusPart.setSpan(new AbsoluteSizeSpan(8), 0, status.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ab.setSubtitle((Spanned) TextUtils.concat(namePart, " ", statusPart));
    }

    /**
     * Keeps only tags whose RSSI is at or above their antenna's threshold and whose antenna is
     * enabled. The others are removed from tagList. With an empty tagList the shown list is emptied.
     */
    private void refreshTagList() {
        int listSize = tagList.size();
        listData.clear();
        if(listSize > 0) {

            // Walks from the end so removing an entry does not shift the entries not yet visited.
            for(int i = listSize - 1; i > -1; i--) {
                TagData data = tagList.get(i);
                // data.antenna is zero-based, as the receiver stores it, so it indexes thresholds
                // and antennaEnabled directly.
                if( (data.rssi >= llrpParams.thresholds[data.antenna]) && llrpParams.antennaEnabled[data.antenna]) {
                    HashMap<String, Object> tmp = new HashMap<String, Object>();
                    // An empty map per kept tag is enough, because only the row count is taken
                    // from listData.
                    listData.add(tmp);
                }
                else {
                    tagList.remove(data.epc_data);
                }
            }
        }
        adapter.notifyDataSetChanged();

    }

    /**
     * Adapter whose row count follows listData while getView binds each row from tagList by
     * position.
     */
    private class TagListAdapter extends SimpleAdapter{

        public TagListAdapter(Context context,
                               List<? extends Map<String, ?>> data, int resource,
                               String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            // New rows are inflated once and their four TextViews cached in a holder in the view's
            // tag, so recycled rows skip the lookups.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.threshold_tag_sdm, parent, false);
                TagViewHolder holder = new TagViewHolder();
                holder.numberView = (TextView) view.findViewById(R.id.tvTagN);
                holder.epcView = (TextView) view.findViewById(R.id.tvTagEPC);
                holder.rssiView = (TextView) view.findViewById(R.id.tvTagRssi);
                holder.antennaView = (TextView) view.findViewById(R.id.tvTagAnt);

                view.setTag(holder);
            }

            TagViewHolder holder = (TagViewHolder) view.getTag();

            if(tagList != null && tagList.size() > 0 && position <= tagList.size()){

                TagData tagData = tagList.get(position);
                if(tagData != null) {
                    holder.numberView.setText(String.format("%d", position + 1));
                    holder.epcView.setText(String.format("%s", tagData.epc_data));
                    holder.rssiView.setText(String.format("%d", tagData.rssi));
                    // The antenna is stored zero-based and shown one-based.
                    holder.antennaView.setText(String.format("%d", tagData.antenna + 1));
                }
            }
            return view;
        }
    }

    /**
     * Holds a row's TextViews between getView calls.
     */
    static class TagViewHolder {
        private TextView numberView;
        private TextView epcView;
        private TextView rssiView;
        private TextView antennaView;
    }

    /**
     * Keeps tagList in step with incoming reads: one entry per EPC, holding its latest antenna and
     * RSSI.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("llrp_tag_data_event".equals(intent.getAction()))
            {
                String address = intent.getStringExtra("address");
                // Events from other readers are ignored.
                if(!address.equals(ThresholdLlrpRSSI.this.address)) return;

                String epc_data = intent.getStringExtra("epc");
                int rssi_data = intent.getIntExtra("rssi", 0);
                // The antenna extra is one-based; a missing extra becomes -1 and is rejected by
                // the next check.
                int antenna = intent.getIntExtra("antenna", 0) - 1;

                // Only antennas 0..3 that are enabled are accepted; others are dropped before
                // tagList is touched.
                if((antenna < 0) || (antenna >= 4) || !llrpParams.antennaEnabled[antenna]) return;

                // With a threshold of -60, a read of -55 adds or updates the tag, while a later
                // read of -60 or -62 removes it, since the test is strictly greater.
                TagData tagData = tagList.get(epc_data);

                if(tagData != null) {
                    if(rssi_data > llrpParams.thresholds[antenna]) {
                        tagList.set(epc_data,
                                new TagData("", epc_data, "", antenna, rssi_data));
                    }
                    else {
                        tagList.remove(epc_data);
                    }
                }
                else {
                    if(rssi_data > llrpParams.thresholds[antenna]) {
                        tagList.add(new TagData("", epc_data, "", antenna, rssi_data));
                    }
                }

                SdmHandler.gLogger.putt("ThresholdRSSI.Message(size:%d) tag:%s rssi:%d[%d] antenna:%d\n",
                        tagList.size(),
                        epc_data,
                        rssi_data,
                        llrpParams.thresholds[antenna],
                        antenna
                );
                // Each accepted event refilters the whole list and redraws it.
                refreshTagList();
            }
        }
    };

    private void showFormatDialog() {
        String data_post_format_llrp_rssi = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("data_post_format_llrp_rssi", "HEX");
        CharSequence[] formats  = getResources().getStringArray(R.array.scanner_data_post_arr_sdm);

        // indexOf gives -1 when the stored format is not in the array, so no item is preselected.
        int checkedItem = Arrays.asList(formats).indexOf(data_post_format_llrp_rssi);
        final AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setSingleChoiceItems(formats, checkedItem, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ListView listView = ((AlertDialog) dialog).getListView();
                        // No item listener is given, so the choice is read from the dialog's list
                        // when OK is pressed.
                        String result = formats[listView.getCheckedItemPosition()].toString();

                        // apply writes asynchronously; the label is updated straight away with the
                        // same value.
                        PreferenceManager.getDefaultSharedPreferences(ThresholdLlrpRSSI.this)
                                .edit()
                                .putString("data_post_format_llrp_rssi", result)
                                .apply();
                        ((TextView) findViewById(R.id.data_post_format_llrp_rssi)).setText(
                                "Data post format" + '\r' +  "Value: " + result);
                    }
                });

        alert.show();
    }


    public void saveState()
    {
        // commit writes synchronously, so the antenna index is stored before the caller goes on to
        // finish.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        editor.putInt("current_antenna", selectedAntenna);
        editor.commit();
        SioLLRP.getInstance().saveLlrpParams();
    }

    public void loadState()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        selectedAntenna = pref.getInt("current_antenna", 0);
        // Uses the address read from the intent, so loadState must run after it is set in
        // onCreate.
        llrpParams = SioLLRP.getInstance().addrToLlrpParams(address);
    }


    /**
     * antenna is one-based, as callers pass index plus one.
     */
    void setThreshold(int antenna, int threshold) {
        SioLLRP.getInstance().thresholdRSSI(address, antenna, threshold);
    }

    void setAntennaEnabled(int antenna, boolean enabled) {
        SioLLRP.getInstance().enableAntenna(address, antenna, enabled);
    }
}

/*
 * Dialog preference that lets the user pick a start bit and a bit count on two seek bars and, when
 * OK is pressed, writes the pair into the matching formats of the PACS profile. The preference key
 * is the integer passed to the constructor, and it later picks which profile formats are updated.
 * Committed values live in startBit and bitCount. While the dialog is open, the seek bars change
 * only the temp copies, which onDialogClosed either commits or resets. onCreateDialogView must run
 * before onProgressChanged, since it creates the seek bars and text views that handler writes to.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrobex.serialdevicemanager.pacsprofiles.BaseFormat;
import com.garrobex.serialdevicemanager.pacsprofiles.PACSProfileEngine;

import java.util.ArrayList;

public class BitFieldPreference extends DialogPreference implements
        SeekBar.OnSeekBarChangeListener {

    private SeekBar startSeekBar;
    private SeekBar countSeekBar;

    private TextView startText;
    private TextView countText;

    /**
     * Each seek bar shows the value minus its minimum, so these bounds set both the bar length and
     * the offset added back in onProgressChanged.
     */
    private int minStart;
    private int maxStart;
    private final int defaultStart;

    private int minCount;
    private int maxCount;
    private final int defaultCount;
    private int startBit;
    /**
     * Tells a committed start bit of 0 apart from one never set; bitCount has no such flag, so 0
     * there means unset.
     */
    private boolean startBitSet;
    /**
     * Dialog-time copies, which become startBit and bitCount only on a positive close.
     */
    private int tempStartBit;
    private int bitCount;
    private int tempBitCount;
    Context context;

    /**
     * Ranges and defaults come from layout attributes, falling back to 0..30 and 1..30 with
     * defaults of 15; the int n becomes the string key.
     */
    public BitFieldPreference(Context context, AttributeSet attrs, int n) {
        super(context, attrs);
        this.context = context;
        this.minStart = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex",
                "minValueStart", 0);
        this.maxStart = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex",
                "maxValueStart", 30);
        this.defaultStart = attrs.getAttributeIntValue(
                "http://schemas.android.com/apk/res/android", "defaultValueStart", 15);
        this.minCount = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex",
                "minValueCount", 1);
        this.maxCount = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex",
                "maxValueCount", 30);
        this.defaultCount = attrs.getAttributeIntValue(
                "http://schemas.android.com/apk/res/android", "defaultValueCount", 15);
        setKey(String.valueOf(n));
    }

    private String buildSummary() {
        return "Start bit: " + this.startBit + " Bit count: " + this.bitCount;
    }

    /**
     * Marks the start bit as set, so opening the dialog keeps this value even when it is 0.
     */
    public void setStartBit(int val) {
        this.startBit = val;
        this.startBitSet = true;
        notifyChanged();
    }

    @Override
    public CharSequence getSummary() {
        return buildSummary();
    }

    @Override
    protected View onCreateDialogView() {
        // A start bit that was never set is replaced by the default; a committed 0 is kept.
        if (!startBitSet) this.startBit = this.defaultStart;
        startBitSet = true;
        tempStartBit = startBit;
        if (bitCount == 0) this.bitCount = this.defaultCount;
        tempBitCount = bitCount;
        View rootView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.pacs_seekbar, null);

        startSeekBar = rootView.findViewById(R.id.seek_bar_start_bit);
        // Example: minCount 1, maxCount 30 and bitCount 15 give a bar max of 29 and progress 14.
        startSeekBar.setMax(this.maxStart - this.minStart);
        startSeekBar.setProgress(this.startBit - this.minStart);
        startSeekBar.setOnSeekBarChangeListener(this);

        countSeekBar = rootView.findViewById(R.id.seek_bar_bit_count);
        countSeekBar.setMax(this.maxCount - this.minCount);
        countSeekBar.setProgress(this.bitCount - this.minCount);
        countSeekBar.setOnSeekBarChangeListener(this);

        startText = rootView.findViewById(R.id.stBit);
        startText.setText("Start bit: " + Integer.toString(startBit));
        countText = rootView.findViewById(R.id.stCount);
        countText.setText("Bit count: " + Integer.toString(bitCount));

        return rootView;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (!positiveResult) {
            // cancelled: discard the values picked in the dialog
            tempStartBit = startBit;
            tempBitCount = bitCount;
            return;
        }
        if (positiveResult) {
            startBit = tempStartBit;
            bitCount = tempBitCount;
            notifyChanged();

            // Every format whose bit format text equals the one derived from the key gets the new
            // values, and the profile is saved after each match.
            PACSProfileEngine pacs = PACSProfileEngine.getInstance(context);
            pacs.loadProfile();
            ArrayList<BaseFormat> bf = pacs.m_profile.getFormats();

            if (null != bf && bf.size() > 0) {
                for (BaseFormat bft: bf) {
                    String bitFormat = bft.getBitFormatFromType(bft.getBitFormat());
                    // The key is the bit format number, so "6" matches "6-bit" but not "26-bit".
                    if (bitFormat.equals(bft.getBitFormatFromType(Integer.parseInt(this.getKey())))) {
                        bft.setBitCount(bitCount);
                        bft.setStart_bit(startBit);
                        pacs.saveProfile();
                    }
                }
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {
        if (seek.getId() == R.id.seek_bar_start_bit) {
            // Progress is mapped back by adding the minimum: progress 14 with minCount 1 gives 15.
            tempStartBit = progress + this.minStart;
            startText.setText("Start bit: " + Integer.toString(tempStartBit));
        } else if (seek.getId() == R.id.seek_bar_bit_count) {
            tempBitCount = progress + this.minCount;
            countText.setText("Bit count: " + Integer.toString(tempBitCount));
        }
    }

    /**
     * Setting 0 makes the next dialog fall back to defaultCount.
     */
    public void setBitCount(int val) {
        this.bitCount = val;
        notifyChanged();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
    }

}

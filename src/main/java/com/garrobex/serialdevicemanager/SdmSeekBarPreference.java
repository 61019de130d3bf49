/*
 * Shows an integer setting as a dialog with a value label above a SeekBar, and stores it as an int
 * preference. The SeekBar runs from 0 to max minus min, and its progress is shifted by the
 * minimum. The label follows the bar while dragging. Only a positive close whose change listener
 * accepts the value stores it, through setmCurrentValue, which clamps, persists and refreshes.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Common part of the device-settings seek bars: a dialog with one SeekBar between a minimum and a
 * maximum. The value is kept as an int under the preference key, the same key
 * DeviceSettingsFragment writes with putInt.
 */
public class SdmSeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    protected int mMinValue;
    protected int mMaxValue;
    /**
     * Starts at the minimum, which is also the fallback when no value is persisted.
     */
    protected int mCurrentValue;

    private SeekBar mSeekBar;
    private TextView mValueText;

    public SdmSeekBarPreference(Context context, AttributeSet attrs, int minValue, int maxValue) {
        super(context, attrs);
        mMinValue = minValue;
        mMaxValue = maxValue;
        mCurrentValue = minValue;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, mMinValue);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            mCurrentValue = getPersistedInt(mCurrentValue);
        } else {
            mCurrentValue = (defaultValue instanceof Integer) ? (Integer) defaultValue : mMinValue;
            persistInt(mCurrentValue);
        }
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 24, 24, 24);
        mValueText = new TextView(getContext());
        mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(mValueText);
        mSeekBar = new SeekBar(getContext());
        // Example for a range of 1 to 17 with value 5: max is 16 and progress is 4; closing at
        // progress 16 stores 17.
        mSeekBar.setMax(mMaxValue - mMinValue);
        mSeekBar.setProgress(mCurrentValue - mMinValue);
        mSeekBar.setOnSeekBarChangeListener(this);
        layout.addView(mSeekBar);
        mValueText.setText(String.valueOf(mCurrentValue));
        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // mSeekBar stays null until the dialog view has been built.
        if (positiveResult && mSeekBar != null) {
            int value = mSeekBar.getProgress() + mMinValue;
            // A change listener that returns false keeps the old value and stores nothing.
            if (callChangeListener(value)) {
                setmCurrentValue(value);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mValueText != null)
            mValueText.setText(String.valueOf(progress + mMinValue));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /** Sets the value (clamped to the range) and stores it under the key. */
    public void setmCurrentValue(int value) {
        // Clamping keeps values written from elsewhere, or written after the range changes, inside
        // the current bounds; notifyChanged lets the preference's display refresh.
        if (value < mMinValue) value = mMinValue;
        if (value > mMaxValue) value = mMaxValue;
        mCurrentValue = value;
        persistInt(value);
        notifyChanged();
    }

    public int getCurrentProgress() {
        return mCurrentValue;
    }
}

/*
 * Holds one scio scenario assignment and moves it across processes as a Parcelable. It stores a
 * channel, a scenario name, host and module roles with their pin types, and a module bay. The
 * parcel starts with CLASS_VERSION, then the fields in a fixed order, with pin types sent as enum
 * names. readFromParcel must read them in exactly the order writeToParcel writes them. equals and
 * hashCode cover every field, so two configurations read from separate parcels compare equal when
 * their contents match.
 */
package com.welvavex.empower;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Class describing a scio scenario configuration.
 * Objects of this class are Parcelable.
 */
public final class ScioConfiguration implements android.os.Parcelable {

    /**
     * Written first into each parcel; a reader that finds another value reads no fields, leaving
     * them at their Java defaults, zero or null.
     */
    private static final int CLASS_VERSION = 0x00001001;

    /**
     * Scio pin type.
     */
    public enum ScioPinType {
        /**
         * Pin types travel by name, not by the int from getIntValue, so renaming a constant
         * changes what is parcelled, while renumbering does not.
         */
        HI_Z(0),
        INPUT(1),
        OUTPUT(2),
        BIDIRECTIONAL(3),
        PPS(4);

        private final int mValue;
        private ScioPinType(int value) { this.mValue = value; }

        public int getIntValue() { return mValue; }
    }

    public static final Creator<ScioConfiguration> CREATOR = new Creator<ScioConfiguration>() {
        public ScioConfiguration createFromParcel(Parcel in) {
            return new ScioConfiguration(in);
        }

        public ScioConfiguration[] newArray(int size) {
            return new ScioConfiguration[size];
        }
    };

    private int mChannel;
    private String mScenarioName;
    private String mHostRole;
    private ScioPinType mHostPinType;
    private String mModuleRole;
    private ScioPinType mModulePinType;
    private int mModuleBay;

    private ScioConfiguration() {
        throw new UnsupportedOperationException();
    }

    private void readFromParcel(Parcel in) {
        int version = in.readInt();
        if (version != CLASS_VERSION)
            return;

        mChannel = in.readInt();
        mScenarioName = in.readString();
        mHostRole = in.readString();
        // valueOf throws IllegalArgumentException if the name read is not a constant of
        // ScioPinType.
        mHostPinType = ScioPinType.valueOf(in.readString());
        mModuleRole = in.readString();
        mModulePinType = ScioPinType.valueOf(in.readString());
        mModuleBay = in.readInt();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScioConfiguration that = (ScioConfiguration) o;

        if (mChannel != that.mChannel) return false;
        if (mModuleBay != that.mModuleBay) return false;
        if (mHostPinType != that.mHostPinType) return false;
        if (mModulePinType != that.mModulePinType) return false;
        // Null-tolerant comparison: two null names are equal, and a null name never equals a
        // non-null one.
        if (mScenarioName != null ? !mScenarioName.equals(that.mScenarioName) : that.mScenarioName != null)
            return false;
        if (mHostRole != null ? !mHostRole.equals(that.mHostRole) : that.mHostRole != null)
            return false;
        return mModuleRole != null ? mModuleRole.equals(that.mModuleRole) : that.mModuleRole == null;

    }

    public int getChannel() {
        return mChannel;
    }

    public @NonNull ScioPinType getHostPinType() {
        return mHostPinType;
    }

    public @NonNull String getHostRole() {
        return mHostRole;
    }

    public int getModuleBay() {
        return mModuleBay;
    }

    public @NonNull ScioPinType getModulePinType() {
        return mModulePinType;
    }

    public @NonNull String getModuleRole() {
        return mModuleRole;
    }

    public @NonNull String getScenarioName() {
        return mScenarioName;
    }

    @Override
    public int hashCode() {
        // Folds the same fields equals compares, multiplying by 31 at each step; for example,
        // channel 2 makes the second step 62 plus the scenario name's hash.
        int result = mChannel;
        result = 31 * result + (mScenarioName != null ? mScenarioName.hashCode() : 0);
        result = 31 * result + (mHostRole != null ? mHostRole.hashCode() : 0);
        result = 31 * result + (mHostPinType != null ? mHostPinType.hashCode() : 0);
        result = 31 * result + (mModuleRole != null ? mModuleRole.hashCode() : 0);
        result = 31 * result + (mModulePinType != null ? mModulePinType.hashCode() : 0);
        result = 31 * result + mModuleBay;
        return result;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(CLASS_VERSION);

        out.writeInt(mChannel);
        out.writeString(mScenarioName);
        out.writeString(mHostRole);
        // Sent as the constant name, matching the valueOf call in readFromParcel.
        out.writeString(mHostPinType.name());
        out.writeString(mModuleRole);
        out.writeString(mModulePinType.name());
        out.writeInt(mModuleBay);
    }

    public ScioConfiguration(int channel, @NonNull String scenarioName, @NonNull String hostRole,
                             @NonNull ScioPinType hostPinType, @NonNull String moduleRole,
                             @NonNull ScioPinType modulePinType, int moduleBay) {
        // The strings and pin types are checked, the two ints are not; a null makes Preconditions
        // throw IllegalArgumentException rather than NullPointerException.
        Preconditions.checkNotNull(scenarioName);
        Preconditions.checkNotNull(hostRole);
        Preconditions.checkNotNull(hostPinType);
        Preconditions.checkNotNull(moduleRole);
        Preconditions.checkNotNull(modulePinType);

        mChannel = channel;
        mScenarioName = scenarioName;
        mHostRole = hostRole;
        mHostPinType = hostPinType;
        mModuleRole = moduleRole;
        mModulePinType = modulePinType;
        mModuleBay = moduleBay;
    }

    /**
     * Used by CREATOR; all state comes from readFromParcel, so the parcel must be positioned at
     * the version int.
     */
    public ScioConfiguration(Parcel in) {
        readFromParcel(in);
    }

}

package com.welvavex.empower;

import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Class for storing Module status information (state, error code, etc.).
 */
public final class ModuleStatus implements Parcelable {

    /**
     * <p>Enumeration for values of detailed state:</p>
     * <ul>
     * <li><code>UNKNOWN</code> - status of module is unknown</li>
     * <li><code>OFF_VACANT</code> - powered off state with "vacant" bay</li>
     * <li><code>OFF_ERROR</code> - powered off state, module is in error</li>
     * <li><code>OFF_AGENTIDLE</code> - powered off state, agent idle</li>
     * <li><code>OFF_USER</code> - powered off state, controlled by the user</li>
     * <li><code>OFF_AIRPLANE</code> - powered off state, controlled by Airplane-Mode</li>
     * <li><code>OFF_SUSPEND</code> - powered off state, suspended</li>
     * <li><code>ON_PREAUTH</code> - powered on state, but not yet authorized</li>
     * <li><code>ON</code> - powered on</li>
     * <li><code>ON_SUSPEND</code> - powered on state, suspended</li>
     * <li><code>BUSY</code> - busy (error code and message will retain the previous ones)</li>
     * </ul>
     */
    public enum DetailedState {
        /**
         * Parcels carry the constant name, not this int. Renaming a constant breaks reading;
         * changing a number does not.
         */
        UNKNOWN(0),
        OFF_VACANT(1),
        OFF_ERROR(2),
        OFF_AGENTIDLE(3),
        OFF_USER(4),
        OFF_AIRPLANE(5),
        OFF_SUSPEND(6),
        ON_PREAUTH(7),
        ON(8),
        ON_SUSPEND(9),
        BUSY(10);

        private final int mValue;
        private DetailedState(int value) { this.mValue = value; }

        public int getIntValue() { return mValue; }
    }

    /**
     * <p>Enumeration for values of error code:</p>
     * <ul>
     * <li><code>NO_ERROR</code> - no error</li>
     * <li><code>UNSPECIFIED_ERROR</code> - an unspecified error has occurred</li>
     * <li><code>INCOMPATIBLE_MODULE</code> - the module connected to the bay is incompatible</li>
     * <li><code>AGENT_UNAVAILABLE</code> - no agent is available</li>
     * <li><code>AUTHORIZATION_FAILED</code> - the module failed authorization</li>
     * <li><code>AGENT_VALIDITY_PERIOD_EXPIRED</code> - the agent's validity period has expired</li>
     * <li><code>MODULE_OVERCURRENT_CONDITION</code> - the module has entered an overcurrent condition</li>
     * <li><code>AGENT_CALLBACK_FAILED</code> - the agent callback failed</li>
     * <li><code>AGENT_RELEASED</code> - the agent for the module has released control</li>
     * <li><code>GLOBAL_OVERCURRENT_CONDITION</code> - a global overcurrent condition has occurred</li>
     * </ul>
     */
    public enum ErrorCode {
        /**
         * Sent by name in parcels, like DetailedState, so renaming a constant breaks reading.
         */
        NO_ERROR(0),
        UNSPECIFIED_ERROR(1),
        INCOMPATIBLE_MODULE(2),
        AGENT_UNAVAILABLE(3),
        AUTHORIZATION_FAILED(4),
        AGENT_VALIDITY_PERIOD_EXPIRED(5),
        MODULE_OVERCURRENT_CONDITION(6),
        AGENT_CALLBACK_FAILED(7),
        AGENT_RELEASED(8),
        GLOBAL_OVERCURRENT_CONDITION(9);

        private final int mValue;
        private ErrorCode(int value) { this.mValue = value; }

        public int getIntValue() { return mValue; }
    }

    /** Parcelable creator */
    public static final Creator<ModuleStatus> CREATOR = new Creator<ModuleStatus>() {
        public ModuleStatus createFromParcel(Parcel in) {
            return new ModuleStatus(in);
        }

        public ModuleStatus[] newArray(int size) {
            return new ModuleStatus[size];
        }
    };

    /**
     * Written first in every parcel and checked on read. Both sides must agree, so change it
     * whenever the field layout changes.
     */
    private static final int CLASS_VERSION = 0x00001003;

    private int mBayIndex;

    private UsbDevice[] mUsbDevices;

    private DetailedState mState;
    private DetailedState mPrevState;

    // if BUSY, the previous error code is reported
    private ErrorCode mErrorCode;
    private ErrorCode mPrevErrCode;

    // if BUSY, the previous error message is reported
    private String mErrorMsg;
    private String mPrevErrMsg;

    private String mOwner;
    private boolean mAuthorized;
    private boolean mVbus;

    /**
     * Blocks the no-argument path, so instances come only from the public constructors.
     */
    private ModuleStatus() {
        throw new UnsupportedOperationException();
    }

    private boolean readBoolean(Parcel in) {
        // Any non-zero byte reads as true, though writeBoolean only writes 1 or 0.
        return in.readByte()==0 ? false : true;
    }

    private void writeBoolean(Parcel out, boolean value) {
        out.writeByte(value ? (byte) 1 : (byte) 0);
    }

    public int getBayIndex() {
        return mBayIndex;
    }

    /**
     * When mState is BUSY, the previous error code is returned.
     */
    public @NonNull ErrorCode getErrorCode() {
        // While BUSY the current code is hidden. For example, state BUSY with prevErrCode
        // AUTHORIZATION_FAILED returns AUTHORIZATION_FAILED whatever mErrorCode holds.
        if (mState == DetailedState.BUSY) return mPrevErrCode;
        return mErrorCode;
    }

    public @NonNull String getErrorMessage() {
        if (mState == DetailedState.BUSY) return mPrevErrMsg;
        return mErrorMsg;
    }

    /**
     * Returns the current owner of the module, if any.
     * An empty string indicates no owner.
     */
    public @NonNull String getOwner() {
        return mOwner;
    }

    public @NonNull UsbDevice[] getUsbDevices() {
        return mUsbDevices;
    }

    public @NonNull DetailedState getDetailedState() { return mState; }
    public boolean isAuthorized() { return mAuthorized; }

    /**
     * Tells if the controlled device is ready to be used.
     * @return TRUE if state is ON or OFF_AGENTIDLE, or prev state is one of these while state is BUSY
     */
    public boolean isReady() {
        if (mState == DetailedState.ON || mState == DetailedState.OFF_AGENTIDLE)
            return true;
        if (mState == DetailedState.BUSY &&
                (mPrevState == DetailedState.ON || mPrevState == DetailedState.OFF_AGENTIDLE))
            return true;
        return false;
    }

    public boolean isInErrorState() {
        if (mState == DetailedState.OFF_ERROR)
            return true;
        if (mState == DetailedState.BUSY && mPrevState == DetailedState.OFF_ERROR)
            return true;
        return false;
    }

    public boolean isVbusEnabled() { return mVbus; }

    public void readFromParcel(Parcel in) {
        int version = in.readInt();
        // Nothing after the version is read unless it equals CLASS_VERSION, and the fields then
        // keep their defaults.
        if (version != CLASS_VERSION)
            return;

        mBayIndex = in.readInt();
        // The read order must mirror writeToParcel exactly, because a Parcel has no field tags.
        mUsbDevices = in.createTypedArray(UsbDevice.CREATOR);

        // valueOf throws IllegalArgumentException for a name this enum does not define.
        mState = DetailedState.valueOf(in.readString());
        mPrevState = DetailedState.valueOf(in.readString());

        mErrorCode = ErrorCode.valueOf(in.readString());
        mPrevErrCode = ErrorCode.valueOf(in.readString());

        mErrorMsg = in.readString();
        mPrevErrMsg = in.readString();

        mOwner = in.readString();
        mAuthorized = readBoolean(in);
        mVbus = readBoolean(in);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(CLASS_VERSION);

        out.writeInt(mBayIndex);
        out.writeTypedArray(mUsbDevices, 0);

        // Enums go by name, matching the valueOf calls in readFromParcel.
        out.writeString(mState.name());
        out.writeString(mPrevState.name());

        out.writeString(mErrorCode.name());
        out.writeString(mPrevErrCode.name());

        out.writeString(mErrorMsg);
        out.writeString(mPrevErrMsg);

        out.writeString(mOwner);
        writeBoolean(out, mAuthorized);
        writeBoolean(out, mVbus);
    }

    public ModuleStatus(int bayIndex, @NonNull UsbDevice[] usbDevices,
                        @NonNull DetailedState state, @NonNull DetailedState prevState,
                        @NonNull ErrorCode errorCode, @NonNull ErrorCode prevErrCode,
                        String errorMsg, String prevErrMsg, String owner,
                        boolean isAuthorized, boolean vbus)
    {
        // Nulls are rejected with IllegalArgumentException. Messages and owner may be null and get
        // defaults below.
        Preconditions.checkNotNull(usbDevices);
        Preconditions.checkNotNull(state);
        Preconditions.checkNotNull(prevState);
        Preconditions.checkNotNull(errorCode);
        Preconditions.checkNotNull(prevErrCode);

        mBayIndex = bayIndex;
        mUsbDevices = usbDevices;

        mState = state;
        mPrevState = prevState;

        mErrorCode = errorCode;
        mPrevErrCode = prevErrCode;

        // A missing message falls back to the code's name. For example, AGENT_RELEASED with a null
        // errorMsg gives "AGENT_RELEASED".
        mErrorMsg = errorMsg != null ? errorMsg : errorCode.name();
        mPrevErrMsg = prevErrMsg != null ? prevErrMsg : prevErrCode.name();

        // A null owner becomes "", which getOwner documents as meaning no owner.
        mOwner = owner != null ? owner : "";
        mAuthorized = isAuthorized;
        mVbus = vbus;
    }

    public ModuleStatus(Parcel in) {
        // Used by CREATOR and reads in the order writeToParcel wrote.
        readFromParcel(in);
    }

}

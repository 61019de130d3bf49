package com.welvavex.empower.uart;

import com.welvavex.empower.Preconditions;
import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * <p>A UartDeviceInfo object describes a UART device.
 *
 */
public class UartDeviceInfo implements Parcelable {
    private static final String TAG = "UartDeviceInfoApi";
    /**
     * Written first in every parcel and checked before the other fields are read, so both sides
     * must use the same value.
     */
    private static final int CLASS_VERSION = 0x00001002;

    /**
     * Android parcelable creator.
     */
    public static final Parcelable.Creator<UartDeviceInfo> CREATOR =
            new Parcelable.Creator<UartDeviceInfo>() {
                @Override public UartDeviceInfo createFromParcel(Parcel source) {
                    return new UartDeviceInfo(source);
                }

                @Override public UartDeviceInfo[] newArray(int size) {
                    return new UartDeviceInfo[size];
                }
            };

    /**
     * Android parcelable.
     */
    @Override public int describeContents() {
        return 0;
    }

    /**
     * Android parcelable.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        // The field order must match the Parcel constructor: version, bay index, UsbDevice.
        dest.writeInt(CLASS_VERSION);
        dest.writeInt(mBayIndex);
        dest.writeParcelable(mUsbDevice, 0);
    }

    private final int mBayIndex;
    private final UsbDevice mUsbDevice;

    public UartDeviceInfo(int bayIndex, @NonNull UsbDevice usbDevice) {
        Preconditions.checkNotNull(usbDevice);

        mBayIndex = bayIndex;
        mUsbDevice = usbDevice;
    }

    private UartDeviceInfo(Parcel source) {
        int classVersion = source.readInt();
        if (classVersion != CLASS_VERSION) {
            Log.e(TAG, "Class version mismatch");
            // On a mismatch the other fields are not read. The object then holds bay index -1 and
            // a null UsbDevice, so getUsbDevice can return null even though the public constructor
            // rejects null.
            mBayIndex = -1;
            mUsbDevice = null;
        } else {
            mBayIndex = source.readInt();
            // UsbDevice's own class loader is used to locate its parcel creator.
            mUsbDevice = (UsbDevice) source.readParcelable(UsbDevice.class.getClassLoader());
        }
    }

    /**
     * Returns the index of the bay where the device is located
     *
     * @return bayIndex
     */
    public int getBayIndex() {
        return mBayIndex;
    }

    /**
     * Returns android.hardware.usb.UsbDevice object which contains info that can be used to open
     * the usb host device, if needed.
     *
     * @return UsbDevice object
     */
    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

}

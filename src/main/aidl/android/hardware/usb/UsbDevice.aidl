// Framework parcelable, declared here for the aidl tool only.
package android.hardware.usb;
parcelable UsbDevice;

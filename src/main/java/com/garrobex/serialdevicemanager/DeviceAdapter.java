/*
 * Array adapter that draws each SioDevice as a list row and forwards row taps, the connect and
 * settings buttons and long presses to the DeviceActionListener given by setListener. Rows are
 * recycled, with their child views cached in a DeviceViewHolder kept as the row's tag. Display
 * data is taken by list position, but every click handler finds the device by the address text
 * currently in the row, so a recycled row acts on whatever device it now shows. setListener must
 * be called before rows are clicked, since the handlers call the listener directly.
 */
package com.garrobex.serialdevicemanager;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.llrp.ReaderType;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;


public class DeviceAdapter extends ArrayAdapter<SioDevice> {

    Activity activity;
    /**
     * Looked up by position when binding and by address string in the click handlers.
     */
    SearchableList<SioDevice> devices;

    /**
     * Holds a row's child views so binding a recycled row skips findViewById.
     */
    static class DeviceViewHolder {
        TextView idView;
        TextView nameView;
        TextView addressView;
        TextView statusView;
        TextView bleView;
        TextView typeView;
        TextView serialView;
        ImageButton settingsButton;
        ImageButton connectButton;
    }

    /**
     * For setConnection, 1 requests a connection and 0 a disconnection, as chosen by the connect
     * button.
     */
    public interface DeviceActionListener {
        void selectDevice(String address);
        void setConnection(String address, int isconnected);
        void deleteDevice(String address, boolean delete);
        void openSettings(String address);
    }

    DeviceActionListener listener = null;

    public DeviceAdapter(Activity activity, SearchableList<SioDevice> devices) {
        super(activity, R.layout.device_manager_list_sdm, devices);
        SdmSingleton.getInstance();
        this.activity = activity;
        this.devices = devices;
    }

    public void setListener(DeviceActionListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View deviceRow;
        DeviceViewHolder deviceHolder;

        // A fresh row is inflated and its views cached once; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            LayoutInflater inflater = this.activity.getLayoutInflater();
            deviceHolder = new DeviceViewHolder();
            deviceRow = inflater.inflate(R.layout.device_manager_field_sdm, null);

            deviceHolder.idView = deviceRow.findViewById(R.id.txtId);
            deviceHolder.nameView = deviceRow.findViewById(R.id.txtName);
            deviceHolder.bleView = deviceRow.findViewById(R.id.device_namger_ble);
            deviceHolder.addressView = deviceRow.findViewById(R.id.txtAddr);
            deviceHolder.statusView = deviceRow.findViewById(R.id.txtStatus);
            deviceHolder.typeView = deviceRow.findViewById(R.id.ble_type_name);
            deviceHolder.serialView = deviceRow.findViewById(R.id.device_sn);

            deviceHolder.settingsButton = deviceRow.findViewById(R.id.btnSettings);
            deviceHolder.connectButton = deviceRow.findViewById(R.id.btnConnectDisconnect);
            deviceRow.setTag(deviceHolder);
        } else {
            deviceRow = convertView;
            deviceHolder = (DeviceViewHolder) deviceRow.getTag();
        }

        // Handlers are attached on every bind; they read the address at click time rather than
        // capturing this position.
        deviceRow.setOnLongClickListener(new DeviceLongClickListener(this, deviceHolder));

        final DeviceViewHolder clickHolder = deviceHolder;
        deviceRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String devAddr = clickHolder.addressView.getText().toString();
                // When no device has that address, the tap does nothing.
                SioDevice selectedDevice = devices.get(devAddr);
                if (selectedDevice != null) {
                    listener.selectDevice(selectedDevice.getDeviceAddr());
                }
            }
        });

        deviceHolder.connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String devAddr = clickHolder.addressView.getText().toString();
                SioDevice selectedDevice = devices.get(devAddr);
                if (selectedDevice != null) {
                    int status = selectedDevice.getDeviceState();
                    // States 3 and 2 count as connected here, so the button asks to disconnect
                    // (0); any other state asks to connect (1).
                    int isconnected = (status == 3 || status == 2) ? 0 : 1;
                    listener.setConnection(selectedDevice.getDeviceAddr(), isconnected);
                }
            }
        });

        deviceHolder.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String devAddr = clickHolder.addressView.getText().toString();
                // Unlike the other handlers, this passes the row's address without checking that
                // the device is in the list.
                if (devAddr != null) {
                    listener.openSettings(devAddr);
                }
            }
        });

        // Display data comes by position; the address written from it below is what the click
        // handlers later read.
        SioDevice device = this.devices.get(position);

        String deviceName = device.getDeviceName();
        String deviceAddr = device.getDeviceAddr();
        int state = device.getDeviceState();
        String curState = SioDevice.getStateString(state);

        String rfidSN = device.getDeviceSN();
        int battery = device.getLastBattLevel();
        // Battery is capped at 100; a negative value is kept and later suppresses the percentage.
        if (battery > 100) {
            battery = 100;
        }

        boolean isActiveGroup = device.getDeviceGroup();

        // A recycled row may still carry the previous device's text, color or bold type, so the
        // type view is reset first.
        deviceHolder.typeView.setText("");
        deviceHolder.typeView.setTypeface(null, Typeface.NORMAL);
        deviceHolder.typeView.setTextColor(Color.BLACK);

        // Device type codes pick the connection label; type 4 also shows the BLE name, and type 5
        // shows the reader type in place of the serial when it is not plain LLRP.
        if (device.getDeviceType() == 2) {
            deviceHolder.bleView.setText("BLE");
        } else if (device.getDeviceType() == 4) {
            deviceHolder.bleView.setText(this.activity.getString(R.string.usb_sdm));
            deviceHolder.typeView.setText(device.getBleName());
        } else if (device.getDeviceType() == 1) {
            deviceHolder.bleView.setText(this.activity.getString(R.string.spp_sdm));
        } else if (device.getDeviceType() == 11) {
            deviceHolder.bleView.setText(this.activity.getString(R.string.hid_sdm));
        } else if (device.getDeviceType() == 5) {
            deviceHolder.bleView.setText(this.activity.getString(R.string.llrp_sdm));
            ReaderType readerType = device.getLlrpReaderParams().type;
            if (readerType != ReaderType.LLRP) {
                rfidSN = device.getLlrpReaderParams().type.name();
            }
        } else {
            deviceHolder.bleView.setText("");
        }

        // Active group membership overrides the type view with a bold green T, replacing any name
        // set above.
        if (isActiveGroup) {
            deviceHolder.typeView.setText("T");
            deviceHolder.typeView.setTextColor(Color.GREEN);
            deviceHolder.typeView.setTypeface(null, Typeface.BOLD);
        }

        if (state == 3 || state == 2) {
            deviceHolder.connectButton.setImageResource(R.drawable.ic_menu_disconnect_sdm);
        } else {
            deviceHolder.connectButton.setImageResource(R.drawable.ic_menu_connect_sdm);
        }

        // Only state 3 gets black name and label text; state 2 shows the disconnect icon but stays
        // gray.
        if (state == 3) {
            deviceHolder.nameView.setTextColor(Color.BLACK);
            deviceHolder.bleView.setTextColor(Color.BLACK);
        } else {
            deviceHolder.nameView.setTextColor(Color.GRAY);
            deviceHolder.bleView.setTextColor(Color.GRAY);
        }

        // The visible id is 1-based: position 0 shows 1.
        deviceHolder.idView.setText(String.valueOf(position + 1));
        if (deviceName != null) {
            deviceHolder.nameView.setText(deviceName);
        } else {
            deviceHolder.nameView.setText(this.activity.getResources().getString(R.string.name_not_detected_sdm));
        }
        if (deviceAddr != null) {
            deviceHolder.addressView.setText(deviceAddr);
        } else {
            deviceHolder.addressView.setText(this.activity.getResources().getString(R.string.address_not_detected_sdm));
        }
        if (rfidSN != null) {
            deviceHolder.serialView.setText(rfidSN);
        } else {
            deviceHolder.serialView.setText("");
        }

        if (curState != null) {
            // Example: state 3 with battery 12 shows the state plus " 12%" in red, battery 80 the
            // same in black, and battery -1 no percentage.
            if (state == 3 && battery >= 0) {
                if (battery > 100) {
                    battery = 100;
                }
                curState += ((battery <= 100) ? String.format(" %d%%", battery) : "");
                if (battery < 15) {
                    deviceHolder.statusView.setTextColor(Color.RED);
                } else {
                    deviceHolder.statusView.setTextColor(Color.BLACK);
                }
            } else {
                deviceHolder.statusView.setTextColor(Color.BLACK);
            }
            deviceHolder.statusView.setText(curState);
        } else {
            deviceHolder.statusView.setText(this.activity.getResources().getString(R.string.status_not_detected_sdm));
        }

        return deviceRow;
    }
}

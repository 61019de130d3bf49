package com.garrobex.serialdevicemanager.bluetoothspp;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.garrobex.scanners.Constants;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.utilssio.LimitedSizeQueue;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;

import java.io.UnsupportedEncodingException;
import java.util.Set;

public class DeviceHandler {

    CallbacksSender callbacks;
    SdmHandler sdmHandler;

    DeviceListSingleton devListSingl;
    SioDeviceAccessorSpp deviceAccessorSpp;

    int select_type_attached_bluesnap;

    private LimitedSizeQueue<String> toastQueue;

    boolean bShowWarning;
    String lastUserDataFormat;

    String HeartbeatTag;

    Context context;

    PopupWindow m_ConfigurePopup;


    /**
     * Records the new connection state for a known device, then reacts to it. While an
     * auto-reconnect timer exists, every state except 3 is stored and then dropped, so no
     * callbacks run and the battery meter is not reset. For an unknown address, progress for it is
     * cleared with MakeProgress(Address, 4, "").
     */
    @SuppressWarnings("deprecation")
    private void ParseBluetoothState(final String Address, int state) {
        SdmHandler.gLogger.putt("DeviceHandler.ParseBluetoothState: [%s] state=%d\n", Address, state);
        final SioDevice dev = devListSingl.getDevice(Address);
        if (dev != null) {
            // The state is stored before the early return below, so the device list always holds
            // the latest state, even for events that are otherwise ignored.
            devListSingl.setConnectionState(Address, state);

            final int DevType = dev.getDeviceType();

            if (deviceAccessorSpp.getTimerAutoReconnect(dev) != null && state != 3) {
                SdmHandler.gLogger.putt("DeviceHandler.ParseBluetoothState: autoreconnectProc\n");
                return;
            }
            ProcessConnectionState(Address, state);

            // Every state except 3 sets the battery level to -1; only a state-3 event keeps the
            // previous reading.
            if (state != 3) {
                deviceAccessorSpp.setBattLevel(dev, -1);    // reset battery meter
            }

            switch (state) {
                case 0: {
                    // A delayed reconnect happens only when the stream monitor state is 4. The
                    // name is read now, so the connect call uses the name the device had when this
                    // state arrived.
                    if (deviceAccessorSpp.getStreamMonitorState(dev) == 4) {
                        final String Name = dev.getDeviceName();
                        // reconnect after a short delay
                        new Handler().postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        SdmHandler.gLogger.putt("DeviceHandler. Connect afrer 2300 ms");
                                        sdmHandler.connect(Address, Name);
                                    }
                                },
                                2300);
                    }
                    break;
                }

                case 3: {
                    String name = dev.getDeviceName();

                    // The adapter lookup runs only for device types 1, 2 and 11. The name it
                    // returns may itself be null, and it is stored as it is.
                    if (name == null || name.length() == 0) {
                        if (DevType == 1 || DevType == 2 || DevType == 11) {
                            // get bluetoothDevice from address and call "getName"
                            BluetoothAdapter bluetoothAdapter = UtilsSDM.getBluetoothAdapter(this.context);
                            if (bluetoothAdapter != null) {
                                BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(Address);
                                if (bluetoothDevice != null) {
                                    name = bluetoothDevice.getName();
                                    devListSingl.updateName(Address, name);
                                }
                            }
                        }
                    }

                    UpdateBluetoothDeviceType(dev);

                    if (DevType == 1 || DevType == 4) {
                        // startFirstCommand gets 50 for Welvavex devices and 1000 for all others.
                        int timerCnt = sdmHandler.isWelvavexDevice(Address) ? 50 : 1000;
                        startFirstCommand(Address, timerCnt, false);
                    }

                    // everything connected, stop autoreconnect
                    stopAutoReconnectTimer(Address);

                    // Every scanner type except 37 may get the genuine warning, and only when
                    // bShowWarning is set.
                    int scannerType = ScannerHandler.detectScannerType(dev.getDeviceName(), DevType == 1);
                    if (scannerType != 37) {
                        if (bShowWarning)
                            showGenuineWarning(dev);
                    } else {
                        SdmHandler.gLogger.putt("DeviceHandler.ParseBluetoothState: autoreconnectProc\n");
                    }

                    // This applies only with a non-empty heartbeat tag. The monitor moves from 4,
                    // the state that triggers the delayed reconnect above, to 1, and listeners are
                    // told.
                    if (HeartbeatTag != null && HeartbeatTag.length() > 0 &&
                            deviceAccessorSpp.getStreamMonitorState(dev) == 4) {
                        deviceAccessorSpp.setStreamMonitorState(dev, 1);
                        CallbacksSender.getInstance().onDataStreamMonitorState(Address, 1);
                    }
                    break;
                }

                case 4: {
                    // All three checks are needed. Only types 1 and 4 qualify, the common setting
                    // must be on, and no timer may exist yet, so repeated state-4 events never
                    // start a second timer.
                    if ((dev.getDeviceType() == 1 || dev.getDeviceType() == 4)
                            && devListSingl.getCommonParams().bAutoReconnect
                            && deviceAccessorSpp.getTimerAutoReconnect(dev) == null) {
                        StartAutoReconnectSPPandUSB(Address);
                    }
                    break;
                }

                default:
                    break;
            } // switch

            SdmHandler.gLogger.putt("DeviceManagerActivity.sendConnectionState [%d] %s)\n", state, Address);
        } // dev!null
        else {
            SdmHandler.gLogger.putt("DeviceHandler.CMD_DISMISS if device already removed [%s])\n", Address);
            //if device already removed
            MakeProgress(Address, 4, "");    //clean
        }
    }

    private void ProcessKeyEvent(int keyCode, int keyAction) {
        // The result is only logged.
        boolean bCmodeAction = checkTriggerKeyCode(0, keyCode, keyAction);
        SdmHandler.gLogger.putt("DeviceHandler.ProcessKeyEvent[bCmodeAction: %B]\n", bCmodeAction);
    }   // ProcessKeyEvent

    /**
     * Switches posting to the first entry of USER_DATA_POSTING_FORMAT_LIST and keeps the previous
     * format in lastUserDataFormat. If posting is already at that entry, nothing changes and the
     * saved value stays. lastUserDataFormat is one field shared by all addresses.
     */
    private void disableUserDataPost(String DeviceAddress) {
        SdmHandler.gLogger.putt("DeviceHandler. disableUserDataPost %s\n", DeviceAddress);
        ScannerParams scanParams = sdmHandler.getScannerSettings(DeviceAddress);
        if (scanParams != null) {
            if (!scanParams.userdata_posting_format.equals(Constants.USER_DATA_POSTING_FORMAT_LIST[0])) {
                SdmHandler.gLogger.putt("DeviceHandler. disableUserDataPost set off\n");
                lastUserDataFormat = scanParams.userdata_posting_format;
                scanParams.userdata_posting_format = Constants.USER_DATA_POSTING_FORMAT_LIST[0];
                sdmHandler.setScannerSettings(DeviceAddress, scanParams);
            }
        }
    }

    /**
     * Puts back the format saved by disableUserDataPost. The saved value is not cleared, so a
     * second call applies it again. Before any disable call, this does nothing.
     */
    private void enableUserDataPost(String DeviceAddress) {
        SdmHandler.gLogger.putt("DeviceHandler. enableUserDataPost %s\n", DeviceAddress);
        ScannerParams scanParams = sdmHandler.getScannerSettings(DeviceAddress);
        if (scanParams != null) {
            if (lastUserDataFormat != null) {
                SdmHandler.gLogger.putt("DeviceHandler. disableUserDataPost set %s\n", lastUserDataFormat);
                scanParams.userdata_posting_format = lastUserDataFormat;
                sdmHandler.setScannerSettings(DeviceAddress, scanParams);
            }
        }
    }

    private boolean isFilterNoticeDisabled() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        // The default is true, so the notice counts as disabled until the preference is stored as
        // false.
        return sharedPreferences
                .getBoolean("pref_disable_filter_notice", true);
    }

    /**
     * Runs only when pref_clip_scan_data_btn is on. Leading zeros may be stripped first, and then
     * clip_left characters are cut from the start and clip_right from the end. Example: "0012345"
     * with zero-stripping on, left 2 and right 0 becomes "12345" and then "345".
     */
    private String doClip(String val) {
        String valOut = val;
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        boolean isClipEnabled = sharedPreferences
                .getBoolean("pref_clip_scan_data_btn", false);
        if (isClipEnabled == true) {
            SdmHandler.gLogger.putt("doClip String\n");
            int clip_type = sharedPreferences
                    .getInt("filter_clip_at_end_sdm", 0);

            int clip_left = sharedPreferences
                    .getInt("filter_clip_at_start_sdm", 0);

            int clip_right = sharedPreferences
                    .getInt("filter_clip_at_end_sdm", 0);

            boolean cutLeadingZero = sharedPreferences
                    .getBoolean("do_not_post_leading_0_sdm", false);
            if (cutLeadingZero) {
                if (val != null && val.length() > 0)
                    valOut = valOut.replaceFirst("^0*", "");
            }
            // The check is strict, so at least one character always remains; a value that is too
            // short is returned unclipped. A negative offset throws, is logged, and leaves the
            // value as it was.
            if( (clip_left + clip_right ) < valOut.length() ) {
                try {
                    valOut = valOut.substring(clip_left, valOut.length() - clip_right);
                } catch (IndexOutOfBoundsException ie) {
                    SdmHandler.gLogger.putt("doClip %s\n", ie.getMessage());
                }
            }
            if (clip_type > 0) {
                valOut = val.replaceFirst("^0*", "");
            }
        }
        return valOut;
    }

    private String doPostConnectionDeviceName(String valOut, String Name) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());

        boolean isPostConnectionNameEnabled = sharedPreferences
                .getBoolean("pref_post_connection_name", false);
        if (isPostConnectionNameEnabled == true) {
            SdmHandler.gLogger.putt("doPostConnectionDeviceName\n");
            // A null Name becomes the text "null" in the prefix.
            valOut = Name + ": " + valOut;
        }
        return valOut;
    }
    /**
     * Returns -1 for null or non-integer text, so a real "-1" cannot be told apart from a failure.
     */
    private int parseStringToInt(String val) {
        int result = -1;
        try {
            result = Integer.valueOf(val);
        } catch (NumberFormatException e) {
            result = -1;
        }
        return result;
    }

    /**
     * Splits the value at its first ':'. If no FAC code is stored, or the code before the colon
     * differs, only the part after the colon is kept. If the code matches and a batch value other
     * than " " is set, two numbers are summed and anything else is joined as text. Example:
     * "12:0005\r" with FAC "12" and batch "100" gives "105\r". A match with no batch value leaves
     * the input unchanged.
     */
    private String doFACfilter(String valOut) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        boolean isFACFilterEnabled = sharedPreferences
                .getBoolean("filter_fac_enable_sdm", false);
        if (isFACFilterEnabled == true && valOut.contains(":") ) {
            SdmHandler.gLogger.putt("doFACfilter %s\n", valOut);
            String FAC_Value = sharedPreferences
                    .getString("filter_fac_value_sdm", "");
            String FAC_Scan_Value = valOut.substring(0, valOut.indexOf(":") );
            // Any later colons stay in the scanned part.
            String Scaned_FAC_Value = valOut.substring(valOut.indexOf(":") +1, valOut.length() );
            // if scaned value is not match code
            if (FAC_Value == null || FAC_Value.length() <= 0 || !FAC_Scan_Value.equals(FAC_Value)) {
                valOut = Scaned_FAC_Value;
            } else //FAC ok
            {
                SdmHandler.gLogger.putt("doFACfilter fac equals\n" , FAC_Scan_Value );
                String matchBatchValue = sharedPreferences
                        .getString("filter_match_batch_value_sdm", " ");
                if (matchBatchValue != null && !matchBatchValue.equals(" ")) {
                    int batchPart = parseStringToInt(matchBatchValue);
                    String last_ch = "\r";
                    int iCR = Scaned_FAC_Value.indexOf( last_ch );
                    // The CR is removed so that "0005\r" can parse as a number.
                    if( iCR >= 0 )
                        Scaned_FAC_Value = Scaned_FAC_Value.replace( last_ch, "");

                    int rcvPart  = parseStringToInt(Scaned_FAC_Value);
                    if( batchPart == -1 || rcvPart == -1 )
                        valOut = matchBatchValue + Scaned_FAC_Value + (iCR > 0 ? last_ch : "" );
                    else
                        valOut = "" + (batchPart + rcvPart) + (iCR > 0 ? last_ch : "" );
                }
            }
        }
        return valOut;
    }

    /**
     * Returns the unpairDevice result for the last bonded device whose address matches, ignoring
     * case. It returns false when there is no adapter or no bonded device matches.
     */
    private boolean checkIsDevicePairedAndTryUnpair(String Address)
    {
        BluetoothAdapter mBluetoothAdapter = UtilsSDM.getBluetoothAdapter(context);
        boolean bPaired = false;
        if( mBluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevs = mBluetoothAdapter.getBondedDevices();
            if( pairedDevs != null )
            {
                SdmHandler.gLogger.putt("BT checkIsDevicePaired:\n");
                for( BluetoothDevice bdev : pairedDevs )
                {
                    if( bdev.getAddress().equalsIgnoreCase( Address))
                    {
                        bPaired = unpairDevice(bdev);
                    }
                }
            }
        }
        return bPaired;
    }

    /**
     * true always builds and shows a new popup. false acts only when a popup is showing: it
     * dismisses it, then picks the success toast by model in this order: 2002i, 2Di, 4000i, and
     * 2006 for any other name or a null name.
     */
    private void doShowScannerSetupHelp( SioDevice dev, boolean bshow )
    {
        SdmHandler.gLogger.putt("doShowScannerSetupHelp\n");
        if( bshow == true ) {
            m_ConfigurePopup = new PopupWindow();

            LinearLayout layout = new LinearLayout( context);
            TextView tv = new TextView( context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setOrientation(LinearLayout.VERTICAL);
            tv.setText( context.getResources().getString( R.string.please_scan_3_barcode_sdm ) );
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.addView(tv, params);
            m_ConfigurePopup.setContentView(layout);
            m_ConfigurePopup.showAtLocation(layout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10 );
            m_ConfigurePopup.update(0, 10, 300, 80); } //bshow
        else
        {
            if( m_ConfigurePopup != null )
            {
                if( m_ConfigurePopup.isShowing())
                {
                    m_ConfigurePopup.dismiss();
                    String deviceName = dev.getDeviceName();
                    if(  deviceName != null )
                    {
                        if(  ScannerHandler.isDeviceScanfob2002i( deviceName ))
                        showToast( context.getResources().getString(R.string.scanfob_2002_setup_correctly_sdm ), dev.getDeviceAddr() );
                        else
                        if( ScannerHandler.isDeviceScanfob2Di( deviceName ))
                            showToast( context.getResources().getString(R.string.scanfob_3002_setup_correctly_sdm ), dev.getDeviceAddr() );
                        else
                        if( ScannerHandler.isDeviceScanfob4000i( deviceName ))
                            showToast( context.getResources().getString(R.string.scanfob_4000_setup_correctly_sdm ), dev.getDeviceAddr() );
                        else
                            showToast( context.getResources().getString(R.string.scanfob_2006_setup_correctly_sdm ), dev.getDeviceAddr() );
                    } // device != null
                    else
                    {
                        showToast( context.getResources().getString(R.string.scanfob_2006_setup_correctly_sdm ), dev.getDeviceAddr() );
                    }
                } // showing
            }
        }
    }


    private void askDisablCMode(final SioDevice device, Context c)
    {
        // The dialog is built on DeviceManagerActivity.instance, so that activity must exist.
        AlertDialog.Builder diagBuilder = new AlertDialog.Builder(DeviceManagerActivity.instance);
        diagBuilder.setCancelable(false);
        diagBuilder.setTitle("Constant Read Mode");
        diagBuilder.setMessage(String.format("%s\nhas cMode ON.\nSet cMode OFF and disconnect?",
                                             device.getDeviceName() ));

        diagBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SdmHandler.gLogger.putt("DeviceHandler. askDisablCMode. Selected: OK\n");
                // OK turns constant read off and waits 200 ms before disconnecting. Cancel
                // disconnects at once.
                setConstantRead(device.getDeviceAddr(), false, false);

                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                SdmHandler.gLogger.putt("DeviceHandler. postDelayed 200ms\n");
                                doConnectDisconnect(device, 0);
                            }
                        },
                        200);
            }
        });
        diagBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SdmHandler.gLogger.putt("DeviceHandler. askDisablCMode. Selected: CANCEL\n");
                doConnectDisconnect(device, 0);
            }});
        diagBuilder.create().show();
    }

    @TargetApi(17)
    private void doShowBLEAttachedToBlueSnapDeviceChoice( String title, final String[] values,
                                                          final SioDevice dev, final int iDelay)
    {
        // The choice is kept in select_type_attached_bluesnap, which is also the item shown as
        // checked. On OK, index 0 leaves the name unchanged. The first-command timer starts only
        // on OK, while any dismissal sets BLE state 3.
        final String[] items =  values.clone();

        SdmHandler.gLogger.putt("doShowBLEAttachedToBlueSnapDeviceChoice has %d records\n", values.length );
        AlertDialog.Builder diagBuilder = new AlertDialog.Builder( DeviceManagerActivity.instance );
        diagBuilder.setCancelable( false );
        diagBuilder.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialog, int which) {
                SdmHandler.gLogger.putt("doShowBLEAttachedToBlueSnapDeviceChoice OK\n" );
                if( select_type_attached_bluesnap > 0 ) {
                    updateDeviceWithNewName( dev, values[ select_type_attached_bluesnap ]);
                }
                startFirstCommandTimer( dev.getDeviceAddr(), iDelay, 20000 );
            }
        });
        diagBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SdmHandler.gLogger.putt("doShowBLEAttachedToBlueSnapDeviceChoice Cancel\n" );
                    }
                });
        try {
            diagBuilder.setTitle(new String(title.getBytes("UTF8"), "UTF8"));
        }
        catch( UnsupportedEncodingException ee )
        {
            ee.printStackTrace();
        }
        diagBuilder.setSingleChoiceItems( items, select_type_attached_bluesnap, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int value)
            {
                SdmHandler.gLogger.putt("doShowBLEAttachedToBlueSnapDeviceChoice type: %s\n" , values[value] );
                select_type_attached_bluesnap = value;
            }
        });
        diagBuilder.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss( DialogInterface dialog )
            {
                setBLEState( dev.getDeviceAddr(), 3 );
            }
        });
        diagBuilder.create().show();
    } // doShowBLEAttachedToBlueSnapDeviceChoice

    private void clearMSGStackIfDeviceConnected()
    {
        SdmHandler.gLogger.putt("DeviceHandler.clearMSGStackIfDeviceConnected\n" );
        if( toastQueue != null && toastQueue.size() > 0 )
        {
            toastQueue.clear();
        }
    } // private clearStackIfDeviceConnected


    /**
     * Register level 2 or above counts as registered. In that case, msgOnScreen is toasted only
     * when the address is non-empty, and "" is returned. Otherwise the toast text is returned at
     * once, and after 2000 ms on the main looper the toast shows three times, then the dialog,
     * then the device is disconnected. DeviceAddress and DeviceName must be non-null.
     */
    private String showGenuineDisconnectDialog(final String DeviceAddress, final String DeviceName, String msgOnScreen)
    {
        String msgToast = "";
        boolean bRegistered;

        String regKey = sdmHandler.getRegKey();
        int regCodeType = sdmHandler.checkRegistrationCode(regKey);
        int regLevelCount = sdmHandler.getRegisterLevel();
        String keyName;

        if( regLevelCount >= 2 ) {
            keyName = "";
            bRegistered = true;
        } else {
            keyName = "\"Power Upgrade key\"";
            bRegistered = false;
        }
        SdmHandler.gLogger.putt(String.format("isAppRegistered: %B [type: %d]\n", bRegistered, regCodeType));
        if( bRegistered == false )
        {
            if( DeviceAddress.length() > 0 )
                String.format("[%s]", DeviceAddress);
            String deviceLabel = DeviceName;
            // Names containing "Allegro" are labelled as the built-in RS232 port.
            if( DeviceName.contains("Allegro"))
                deviceLabel = "built-in RS232 port";
            final String Message = String.format("%s\n%s required to post data from %s.\n" +
                            "Please contact vendor.example regarding licensing for this type device\n%s",
                    DeviceName, keyName, deviceLabel, msgOnScreen );

            msgToast = String.format("\n%s required to post data from %s\n" +
                            "Please contact vendor.example regarding licensing for this %s type device",
                    keyName, deviceLabel, DeviceName );

            SdmHandler.gLogger.putt(String.format( "DeviceHandler.showGenuineDisconnectDialog\n%s", Message));
            final String msgToastShort = msgToast;
            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            for( int i = 0; i < 3; i++ )
                            {
                                showToast( msgToastShort, DeviceAddress );
                            }
                            showDialog( Message );
                            SdmHandler.gLogger.putt("DeviceHandler.showGenuineDisconnectDialog.disconnect\n" );
                            sdmHandler.disconnect( DeviceAddress );
                        }
                    },
                    2000);

        }
        else {
            if (DeviceAddress.length() > 0) {
                showToast( msgOnScreen, DeviceAddress);
            }
        }
        return msgToast;
    } // showGenuineDisconnectDialog

    private void showWarningWithAutoDismiss(String message, int delay)
    {
        callbacks.onShowDialog( message, delay );
    }

    /**
     * Accepts letters, digits, CR, LF and every non-control value; any other control byte returns
     * false. An empty buffer returns true. Bytes above 0x7F widen to negative ints, which are not
     * control characters, so they pass.
     */
    private boolean isPrintable( byte[] buffer ) {
        boolean bIsPrintable = false;

        for( int c=0; c<buffer.length; c++ ) {
            if( Character.isLetterOrDigit( buffer[ c ] )) {
                continue;
            }
            else if( ! Character.isISOControl( buffer[ c ] )) {
                continue;
            }
            else if( buffer[ c ] == '\n' || buffer[ c ] == '\r' ) {
                continue;
            }
            else {
                return false;
            }
        }

        bIsPrintable = true;

        return bIsPrintable;
    }

    private String getFilterMsg( String data )
    {
        boolean SeeAsNew = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean("filter_see_as_new_sdm",
                        false);
        int leftBoxDisplayValue = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getInt("filter_see_as_new_value_sdm", 0);
        // The duplicate wording appears only when see-as-new is on and its value is above zero.
        if (SeeAsNew && leftBoxDisplayValue > 0) {
            return "Data " + data + " was filtered as duplicate within " + leftBoxDisplayValue + " seconds";
        } else {
            return "Data " + data + " was filtered";
        }
    }

}

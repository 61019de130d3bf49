/*
 * Declares the device manager operations the host app calls: setup and teardown, logging, device
 * lists, connection control, tag reads and writes, scanner commands and settings, data filtering
 * and UI screens. Many operations take the device address as their key and return an int result
 * code whose text SdmError.getErrorString gives. The list queries return
 * SearchableList<SioDevice>.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;
import com.garrobex.loggerlib.Logger;
import com.garrobex.loggerlib.iLogger;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import java.util.List;

/**
 * The device manager API the host app uses (implemented by SdmHandler).
 */
public interface iSdmHandler {
    String getSDMVersionInfo();

    SearchableList<SioDevice> getListLastConnected();

    void setLogger(Logger logger);

    /**
     * Returns a Logger, unlike setLogger, which takes one.
     */
    Logger setLogging(Context context, boolean bEnableLogging, String strLogFullPath);

    void setSDMSettingsPassword(boolean bUsePassword, String strPassword);

    void setILogger(iLogger logger);

    int setMaxBleBlock(String deviceAddress, int iBlocksCount);

    /**
     * SdmError has texts for null initialisation arguments (-1) and for a manager that is not
     * initialised (23).
     */
    int init(Context context, iSdmCallbacks callbacks, String strFolderPath);

    void deinit();

    int checkRegistrationCode(String strRegKey);

    int getFilterSize();

    int readUserData(String addressDevice, int start_block, int block_count, String strPassword);

    int writeUserData(String addressDevice, int start_block, String strPassword, String strData);

    int writeEPC(String addressDevice, String strData);

    int writeAFI(String addressDevice, byte afi);

    /**
     * Takes an explicit length iLen with the byte array, while the read-check variant below takes
     * only the array.
     */
    int writeNDEF(String addressDevice, byte[] strData, int iLen);

    int writeNDEFWithReadCheck(String addressDevice, byte[] strData);

    int stopWriteEPC(String addressDevice);

    void clearDataInDataFilterEngine();

    boolean isDataFilterEngineSetToNeverPostDuplicates();

    SearchableList<SioDevice> getLastConnectedDeviceInCurSession();

    SearchableList<SioDevice> getConnectedDeviceList();

    SearchableList<SioDevice> getKnownDeviceList();

    String getSN(String addressDevice);

    boolean isScanFiltered(String strScan);

    boolean isScanFilteredByFilterTable(String strScan);

    boolean isScannerSupportSoftTrigger(String addressDevice);

    int sendCommand(String addressDevice, byte[] CMD);

    int sendSetTime(String addressDevice);

    int setCmdMode(String addressDevice, int iCmdMode);

    int setRTS(String addressDevice, boolean bLow);

    int setRTSpulse(String addressDevice, int iDelay);

    int setConstantRead(String addressDevice, boolean b);

    int reconfigScanner(String addressDevice);

    int setRawMode(String addressDevice, boolean bRaw);

    int sendConstReadMode(String addressDevice, boolean bEnable);

    int sendConstReadModeBuiltIn(int iBuiltInType, boolean bEnable);

    void stopProcessConnection();

    int connect(String addressDevice, String DeviceName, int device_type);

    /**
     * Same as the overload above, but it also passes a ScannerParams for the device.
     */
    int connect(String addressDevice, String DeviceName, int device_type, ScannerParams params);

    int connectBLE(String addressDevice);

    int disconnect(String addressDevice);

    int disconnectLost(String addressDevice);

    int sendScanCommand(String addressDevice);

    int sendScanCommandBuiltIn(int iBuiltInNumber);

    int sendStopScanCommandBuiltIn(int iBuiltInNumber);

    SearchableList<BuiltInScannerSettings> getBuiltInScannersSettingsList();

    boolean isCurrentDeviceHasBuiltInScanner();

    void removeScanFromDataFilterEngine(String dataScan);

    /**
     * A shorter overload of writeUserData with no start block and no password.
     */
    int writeUserData(String addressDevice, String data);

    boolean isGenuine(String addressDevice, String deviceName, int deviceType);

    boolean isGenuine(String addressDevice, String deviceName, int deviceType, boolean bReportToast);

    int showDeviceManager();

    int showDiscoverListActivity(int iReason, String pTitle);

    int showScannerSettings(String addressDevice);

    void setShowSdmUI(boolean show);

    int forgetDevice(String address, boolean bDelete);

    SearchableList<SioDevice> getActiveDeviceList();

    /**
     * ScannerCommonParams carries fields with the same names as some SdmCommonParams fields. The
     * setter below returns a result code.
     */
    ScannerCommonParams getScannerCommonSettings();

    int setScannerCommonSettings(ScannerCommonParams params);

    ScannerParams getScannerSettings(String addressDevice);

    int setScannerSettings(String addressDevice, ScannerParams params);

    int setNF4PacProfile(Context context, int pacBitFormat, int startBit, int bitCount);

    int setNF4TagTypes(Context context, List<String> tagTypes);

    int reconnectLastConnected(boolean bShowListDialog, Context context);

    /**
     * PartnerVerification's setters take the same two strings and map null to empty.
     */
    void sePartnerID(String partner);

    void sePartnerKey(String key);

    int startWaitConnection();

    void setMD5(int ABuildConfig_ALWAYS_GENUINE, int BuildConfig_COMPILATION_TYPE, int iSubType, int iKindOfLibInApp, int iSoftKernel);

    /**
     * Looks up the settings for one built-in type, next to the list form
     * getBuiltInScannersSettingsList.
     */
    BuiltInScannerSettings getBuiltInSettings(int builtin_type);

}

/*
 * Runs the setup and reading exchange with a PosiTector probe. startConfig asks for the probe-type
 * characteristic, and every reply reaches parseResultProbe through parsePacket or
 * processCommandResponse. The type reply creates connectedProbe and asks for the mode. The mode
 * reply stores the units and asks for the serial number. The serial reply reports the probe,
 * finishes the mode, starts a repeating keep-alive timer and enables readings. connectedProbe
 * decodes each later reading reply, and the text is left in m_baTrueData; releaseResource cancels
 * the timer.
 */
package com.garrobex.scanners;

import java.util.Timer;
import java.util.TimerTask;
import org.apache.http.util.ByteArrayBuffer;

public class PosiTectorScanner extends Scanner {

    /**
     * Codes 1 to 3 are sent through sendCommand, which looks up their payload in CMD_DATA. Codes
     * 10 to 12 are handled only by readCharacteristic and have no payload entry.
     */
    static final private byte CMD_DISABLE_POWER_OFF_TIMER = 3;
    static final private byte CMD_READ_CHARACTERISTIC_MODE = 12;
    static final private byte CMD_READ_CHARACTERISTIC_SN = 11;
    static final private byte CMD_READ_CHARACTERISTIC_TYPE = 10;
    static final private byte CMD_READING_DISABLE = 2;
    static final private byte CMD_READING_ENABLE = 1;
    /**
     * Indexed directly by command code: CMD_READING_ENABLE (1) sends {1} and CMD_READING_DISABLE
     * (2) sends {0}, CMD_DISABLE_POWER_OFF_TIMER (3) writes {1} to the reset power-off characteristic.
     * Adding a command means adding its payload at the matching index.
     */
    static final private byte[][] CMD_DATA = new byte[][]{new byte[0], new byte[]{1}, new byte[]{0}, new byte[]{1}};

    /**
     * Stays null until a probe-type reply arrives. Mode, serial and reading replies are ignored
     * while it is null, so the type reply must come first.
     */
    private Probe connectedProbe;
    /**
     * Null when no keep-alive is running. startProbePoweroffTimer sets it and
     * stopProbePoweroffTimer clears it.
     */
    private Timer resetPoweroffTimer;

    PosiTectorScanner(String str, String str2, ScannerCallbacks paired_devices_adapter, int id) {
        super(str, str2,paired_devices_adapter,id);

        m_iScannerType = 40;
        m_iStartByte = 0;
        m_iActionByte = 0;

        ScannerHandler.gLogger.putt("PosiTector scanner object created\n");
    }

    /**
     * Splits a packet into its UUID and value and dispatches on the UUID. It always clears
     * m_baTrueData and m_strSavedData, and afterwards only decoded reading text is left there. It
     * returns false only when the packet is too short to carry a value.
     */
    private boolean parseResultProbe(ByteArrayBuffer baPacket) {
        String result ="";
        int len = baPacket.length();
        byte[] ret = baPacket.toByteArray();
        String uuid;
        byte  [] data;

        // Packet layout: 36-character characteristic UUID followed by the characteristic value
        if(baPacket.length()>36)
        {
            // The whole buffer is decoded only to cut out its first 36 characters. For example, a
            // 41-byte packet gives the UUID plus a 5-byte data array copied from offset 36.
            uuid = new String(baPacket.toByteArray());
            uuid = uuid.substring(0,36);

            data = new byte[len-36];
            System.arraycopy(ret,36,data,0,len-36);

            ScannerHandler.gLogger.putt("PosiTector.parseResultProbe. L=%d UUID=%s data[%d]:\n", len,uuid,len-36);
            if (isCurGenuine)
                ScannerHandler.gLogger.putHex(data);

        }else{
            // A packet of 36 bytes or fewer has no value part, so nothing is dispatched.
            ScannerHandler.gLogger.putt("PosiTector.parseResultProbe. L=%d  return\n", len);
            m_baTrueData.clear();
            m_strSavedData.clear();
            return false;
        }

        switch (uuid) {
            case Probe.UUID_probe_type:
                // Initialize the connected probe with type
                connectedProbe = new Probe(data[0] & 0xFF);
                ScannerHandler.gLogger.putt("PosiTector.parseResultProbe.PROBE TYPE:[%d] %s\n", data[0], connectedProbe.toString());
                // Each setup reply requests the next characteristic, so type, mode and serial
                // number follow one another from a single startConfig call.
                readCharacteristic(CMD_READ_CHARACTERISTIC_MODE);
                break;
            case Probe.UUID_probe_sn:
                if (connectedProbe != null) {
                    // The serial number is three little-endian bytes. For example, bytes 0x39 0x30
                    // 0x00 give 0x3039 = 12345. A value shorter than three bytes throws
                    // ArrayIndexOutOfBoundsException.
                    connectedProbe.setSn(data[0] & 0xFF | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16);
                    ScannerHandler.gLogger.putt("PosiTector.parseResultProbe.PROBE SN: %d\n", connectedProbe.getSn());

                    final String message_for_user = String.format("Probe Information:\nType: %s\nMode: %s\nSN: %d", connectedProbe.toString(),connectedProbe.getUnits(),connectedProbe.getSn());
                    showToast(2, message_for_user );
                    // The same assignment also stores the decimal serial text in m_strScannerSN.
                    sendString(109, -1, m_strScannerSN = String.format("%d", connectedProbe.getSn()));
                    finishMode();
                    startProbePoweroffTimer();

                    // Readings are enabled last, once type, mode and serial are known.
                    sendCommand(CMD_READING_ENABLE);
                }
                break;
            case Probe.UUID_modes:
                if (connectedProbe != null) {
                    // The first value byte becomes the units code used by later readings and by
                    // the wet-bulb conversion.
                    connectedProbe.setModeData(data);
                    ScannerHandler.gLogger.putt("PosiTector.parseResultProbe.PROBE MODES:[%d] %s\n", data[0], connectedProbe.units(data[0]));
                    readCharacteristic(CMD_READ_CHARACTERISTIC_SN);
                }
                break;
            case Probe.UUID_reading:
                if (connectedProbe != null) {
                    // newReading returns an empty string for probe types it does not decode, and
                    // then nothing is appended below.
                    result = connectedProbe.newReading(data);
                    if(!isCurGenuine)
                        ScannerHandler.gLogger.putt("PosiTector.parseResultProbe. Data: %s\n","Unlicensed SDM.");
                    else
                        ScannerHandler.gLogger.putt("PosiTector.parseResultProbe. Data: %s\n", result);
                }
                break;
            default:
                break;
        }

        if(result.length()>0){
            if(!isCurGenuine)
                ScannerHandler.gLogger.putt("PosiTector.parseResultDISTO. Result:\n%s\n","Unlicensed SDM.");
            else
                ScannerHandler.gLogger.putt("PosiTector.parseResultDISTO. Result:\n%s\n", result);
        }

        // Setup replies leave result empty, so only reading replies leave text for the caller.
        m_baTrueData.clear();
        m_strSavedData.clear();
        m_baTrueData.append(result.getBytes(), 0, result.length());

        return true;
    }

    @Override
    protected boolean parsePacket(ByteArrayBuffer baPacket) {
        ScannerHandler.gLogger.putt("PosiTector.parsePacket\n");
        return parseResultProbe(baPacket);
    }

    @Override
    protected boolean processCommandResponse(ByteArrayBuffer baData)
    {
        ScannerHandler.gLogger.putt("PosiTector.processCommandResponse\n");
        return parseResultProbe(baData);
    }

    /**
     * Maps a read code to the UUID of the characteristic to request. Any other code is silently
     * ignored.
     */
    protected void readCharacteristic(int cmd)
    {
        ScannerHandler.gLogger.putt("PosiTector.readCharacteristic[%d]\n", cmd);
        switch(cmd)
        {
            case CMD_READ_CHARACTERISTIC_TYPE:
                SendMessage(205, -1, Probe.UUID_probe_type);
                break;
            case CMD_READ_CHARACTERISTIC_SN:
                SendMessage(205, -1, Probe.UUID_probe_sn);
                break;
            case CMD_READ_CHARACTERISTIC_MODE:
                SendMessage(205, -1, Probe.UUID_modes);
                break;
        }
    }

    @Override
    public void releaseResource() {
        super.releaseResource();
        // Stops the keep-alive so that no more commands are scheduled once resources are released.
        stopProbePoweroffTimer();
    }

    /**
     * Only codes 0 to 3 index CMD_DATA. A read code such as 10 would throw
     * ArrayIndexOutOfBoundsException here.
     */
    @Override
    protected void sendCommand(int cmd) {
        ScannerHandler.gLogger.putt("PosiTector.sendCommand[%d]\n",cmd);
        ScannerHandler.gLogger.put(CMD_DATA[cmd]);
        m_iLastCmdSent = cmd; // the BLE link picks the characteristic by the command

        sendData(CMD_DATA[cmd]);
    }

    /**
     * Asks for the probe type after the base configuration, which starts the setup chain in
     * parseResultProbe.
     */
    @Override
    public void startConfig() {
        ScannerHandler.gLogger.putt("PosiTector.startConfig\n");
        super.startConfig();
        readCharacteristic(CMD_READ_CHARACTERISTIC_TYPE);
    }

    /**
     * Sends the keep-alive command every 30 s, the first time after 30 s. It runs on the Timer's
     * own thread, not on the caller's.
     */
    void startProbePoweroffTimer() {
        final int POWER_OFF_DELAY_TIMEOUT = 30*1000;
        resetPoweroffTimer = new Timer();
        resetPoweroffTimer.scheduleAtFixedRate(new TimerTask() {
                                                   @Override
                                                   public void run() {
                                                       PosiTectorScanner.this.sendCommand(CMD_DISABLE_POWER_OFF_TIMER);
                                                   }
                                               }
                , POWER_OFF_DELAY_TIMEOUT, POWER_OFF_DELAY_TIMEOUT);
    }

    /**
     * Does nothing when no timer is running. Clearing the field lets a later start create a fresh
     * Timer.
     */
    void stopProbePoweroffTimer() {
        if (resetPoweroffTimer != null) {
            resetPoweroffTimer.cancel();
            resetPoweroffTimer = null;
        }
    }
}

/*
 * Drives a laser distance meter whose link delivers each value as a 36-character characteristic
 * UUID followed by little-endian value bytes. Commands are picked from CMD_DATA by index and sent
 * through sendData. triggerScan switches the laser on and triggers a measurement, or only triggers
 * while tracking runs. Both parsePacket and processCommandResponse pass replies to
 * parseResultDISTO, which formats the reading and leaves it in m_baTrueData. startConfig and
 * setConstantRead start or stop tracking, and bConstReadProc records whether it was started.
 */
package com.garrobex.scanners;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.apache.http.util.ByteArrayBuffer;

public class DISTOLeicaScanner extends Scanner {
	/**
	 * Payloads indexed by the CMD_ constants below; slot 0 is empty, so each constant is its own
	 * array index, and an index outside 0 to 5 throws ArrayIndexOutOfBoundsException in
	 * sendCommand.
	 */
	private static final byte[][] CMD_DATA = new byte[][]{new byte[0], new byte[]{111}, new byte[]{112}, new byte[]{103}, new byte[]{116}, new byte[]{115}};
	private static final byte CMD_LASER_ON = 1;
	private static final byte CMD_LASER_OFF = 2;
	private static final byte CMD_TRIGGER_DISTANCE_MEASUREMENT = 3;
	private static final byte CMD_START_TRACKING = 4;
	private static final byte CMD_STOP_TRACKING = 5;
	
	/**
	 * The text of a packet's first 36 bytes is compared with these strings to choose how its value
	 * bytes are read.
	 */
	public static final String DISTO_CHARACTERISTIC_DISTANCE = "3ab10101-f831-4395-b29d-570977d5bf94";
	public static final String DISTO_CHARACTERISTIC_DISTANCE_DISPLAY_UNIT = "3ab10102-f831-4395-b29d-570977d5bf94";		
	public static final String DISTO_CHARACTERISTIC_INCLINATION = "3ab10103-f831-4395-b29d-570977d5bf94";
	public static final String DISTO_CHARACTERISTIC_INCLINATION_DISPLAY_UNIT = "3ab10104-f831-4395-b29d-570977d5bf94";
	public static final String DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION = "3ab10105-f831-4395-b29d-570977d5bf94";
	public static final String DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION_DISTPLAY_UNIT = "3ab10106-f831-4395-b29d-570977d5bf94";
	public static final String DISTO_CHARACTERISTIC_HORIZONTAL_INCLINE = "3ab10107-f831-4395-b29d-570977d5bf94";
	public static final String DISTO_CHARACTERISTIC_VERTICAL_INCLINE= "3ab10108-f831-4395-b29d-570977d5bf94";
	public static final String DISTO_CHARACTERISTIC_COMMAND = "3ab10109-f831-4395-b29d-570977d5bf94";
	public static final String DISTO_CHARACTERISTIC_STATE_RESPONSE = "3ab1010a-f831-4395-b29d-570977d5bf94";
	public static final String DISTO_CHARACTERISTIC_MODEL_NAME = "3ab1010c-f831-4395-b29d-570977d5bf94";	
	
	/**
	 * Set once this object sends start-tracking; startConfig sends stop only while it is true, so
	 * no stop goes out when tracking never started.
	 */
	boolean bConstReadProc = false;

	/**
	 * Takes metres: UNIT_TYPES[1] multiplies by 3.28084 (feet), UNIT_TYPES[2] by 39.37 (inches),
	 * any other unit stays in metres. With bBeep set the value is rounded down to the fraction in
	 * tid_posting_format and printed with two decimals, else with four; batch_mode appends ft, in
	 * or m. Example: 1.0 m in feet is 3.28084, printed as 3.2808, or as 3.00 rounded to 1/2.
	 */
	private String prepareValue(float fLevel) {
		ScannerHandler.gLogger.putt("DISTOLeicaScanner.prepareValue. Round enable :%b, Round value: %s , Unit type: %s\n", scan_params.bBeep, scan_params.tid_posting_format, scan_params.tag_type);
		if (scan_params.tag_type.equals(Constants.UNIT_TYPES[1])) {
			fLevel = (float) ((double) fLevel * 3.28084d);
			String level = scan_params.bBeep ? String.format("%.2f", calculate1onRoundDown(fLevel, scan_params.tid_posting_format)) : String.format("%.4f", fLevel);
			if (scan_params.batch_mode) {
				return level + "ft";
			}
			return level;
		} else if (scan_params.tag_type.equals(Constants.UNIT_TYPES[2])) {
			fLevel = (float) ((double) fLevel * 39.37d);
			String level = scan_params.bBeep ? String.format("%.2f", calculate1onRoundDown(fLevel, scan_params.tid_posting_format)) : String.format("%.4f", fLevel);
			if (scan_params.batch_mode) {
				return level + "in";
			}
			return level;
		}
		String level = scan_params.bBeep ? String.format("%.2f", calculate1onRoundDown(fLevel, scan_params.tid_posting_format)) : String.format("%.4f", fLevel);
		if (scan_params.batch_mode) {
			return level + "m";
		}
		return level;
	}

	/**
	 * Cuts toward zero to a multiple of 1/div: "1/2" gives halves, "1/8" eighths, any other string
	 * quarters. The hash cases only narrow the match and equals decides; a null string throws at
	 * hashCode. Trace for 3.3 with "1/8": 3.3 times 8 is 26.4, divided by 0.125 is 211.2, cut to
	 * 211, times 0.125 is 26.375, cut to 26, divided by 8 gives 3.25.
	 */
	private float calculate1onRoundDown(float fLevel, String sRoundValue) {
		char c;
		float one_div;
		float div;
		switch (sRoundValue.hashCode()) {
			case 48596:
				if (sRoundValue.equals("1/2")) {
					c = 0;
					break;
				}
				c = 65535;
				break;
			default:
				c = 65535;
				break;
			case 48602:
				if (sRoundValue.equals("1/8")) {
					c = 1;
					break;
				}
				c = 65535;
				break;
		}
		switch (c) {
			case 0:
				div = 2.0f;
				one_div = 0.5f;
				break;
			case 1:
				div = 8.0f;
				one_div = 0.125f;
				break;
			default:
				div = 4.0f;
				one_div = 0.25f;
				break;
		}
		return (int) ((int) ((fLevel * div) / one_div) * one_div) / div;
	}

	@Override
	public void triggerScan() {
		Measurement();
	}

	/**
	 * Outside tracking the laser is switched on before the trigger is sent; while
	 * rfid_constant_read is set, only the trigger is sent.
	 */
	public void Measurement() {
		ScannerHandler.gLogger.putt("DISTOLeicaScanner.Measurement\n");
		if (scan_params.rfid_constant_read) {
			sendCommand(CMD_TRIGGER_DISTANCE_MEASUREMENT);
		} else {
			sendCommand(CMD_LASER_ON);
			sendCommand(CMD_TRIGGER_DISTANCE_MEASUREMENT);
		}
	}

	@Override
	protected boolean parsePacket(ByteArrayBuffer bufResp) {
		ScannerHandler.gLogger.putt("DISTOLeicaScanner.parsePacket\n");
		return parseResultDISTO(bufResp);
	}

	/**
	 * Returns false and clears both buffers when the packet holds no more than the UUID. It
	 * returns false without clearing when a known characteristic has too few value bytes: 4 for
	 * floats and the state int, 2 for unit shorts, 8 for the model name. Otherwise it returns true
	 * and replaces m_baTrueData with the result text. That text stays empty for the model name,
	 * which only shows a toast, and for any unlisted UUID.
	 */
	boolean parseResultDISTO(ByteArrayBuffer bufResp) {
		String sID = "";
		String sResultValue = "";
		int L = bufResp.length();
		byte[] info = bufResp.toByteArray();
		// the packet starts with the 36-character characteristic UUID, followed by the value bytes
		if (bufResp.length() > 36) {
			// IDs are compared case-sensitively against the lower-case UUID text of the link.
			sID = new String(bufResp.toByteArray()).substring(0, 36);
			byte[] data = new byte[(L - 36)];
			System.arraycopy(info, 36, data, 0, data.length);
			ScannerHandler.gLogger.putt("DISTOLeicaScanner.parseResultDISTO. L=%d UUID=%s data[%d]:\n", Integer.valueOf(L), sID, Integer.valueOf(data.length));
			if (isCurGenuine) {
				ScannerHandler.gLogger.putHex(data);
			}
			// Little-endian, so value bytes 00 00 80 3F read as the float 1.0.
			ByteBuffer inf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			if (sID.equals(DISTO_CHARACTERISTIC_DISTANCE)) {
				if (data.length < 4) {
					return false;
				}
				sResultValue = prepareValue(inf.getFloat());
			}
			else if (sID.equals(DISTO_CHARACTERISTIC_DISTANCE_DISPLAY_UNIT)) {
				if (data.length < 2) {
					return false;
				}
				sResultValue = "Distance Unit: " + String.valueOf((int) inf.getShort());
			} else if (sID.equals(DISTO_CHARACTERISTIC_INCLINATION)) {
				if (data.length < 4) return false;
				sResultValue = "Inclination: " + String.valueOf(inf.getFloat());
			} else if (sID.equals(DISTO_CHARACTERISTIC_INCLINATION_DISPLAY_UNIT)) {
				if (data.length < 2) {
					return false;
				}
				sResultValue = "Inclination Unit: " + String.valueOf((int) inf.getShort());
			} else if (sID.equals(DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION)) {
				if (data.length < 4) {
					return false;
				}
				sResultValue = "Direction: " + String.valueOf(inf.getFloat());
			} else if (sID.equals(DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION_DISTPLAY_UNIT)) {
				if (data.length < 2) {
					return false;
				}
				sResultValue = "Direction Unit: " + String.valueOf((int) inf.getShort());
			} else if (sID.equals(DISTO_CHARACTERISTIC_HORIZONTAL_INCLINE)) {
				if (data.length < 4) {
					return false;
				}
				sResultValue = "Horizontal Incline: " + String.valueOf(inf.getFloat());
			} else if (sID.equals(DISTO_CHARACTERISTIC_VERTICAL_INCLINE)) {
				if (data.length < 4) {
					return false;
				}
				sResultValue = "Vertical Inlince: " + String.valueOf(inf.getFloat());
			} else if (sID.equals(DISTO_CHARACTERISTIC_STATE_RESPONSE)) {
				if (data.length < 4) {
					return false;
				}
				sResultValue = "State Response: " + String.valueOf(inf.getInt());
			} else if (sID.equals(DISTO_CHARACTERISTIC_MODEL_NAME)) {
				if (data.length < 8) return false;
				showToast("Model name: " + new String(data));
			}
			// The result text reaches the log only for a genuine instance; otherwise a fixed
			// marker is logged.
			if (!isCurGenuine){
				ScannerHandler.gLogger.putt("DISTOLeicaScanner.parseResultDISTO. Result:\n%s\n", "Unlicensed SDM.");
			} else {
				ScannerHandler.gLogger.putt("DISTOLeicaScanner.parseResultDISTO. Result:\n%s\n", sResultValue);
			}
			m_baTrueData.clear();
			m_strSavedData.clear();
			m_baTrueData.append(sResultValue.getBytes(), 0, sResultValue.length());
			return true;
		}
		ScannerHandler.gLogger.putt("DISTOLeicaScanner.parseResultDISTO. L=%d  return\n", Integer.valueOf(L));
		m_baTrueData.clear();
		m_strSavedData.clear();
		return false;
	}

	@Override
	protected boolean processCommandResponse(ByteArrayBuffer bufResp) {
		ScannerHandler.gLogger.putt("DISTOLeicaScanner.processCommandResponse\n");
		return parseResultDISTO(bufResp);
	}

	@Override
	protected void sendCommand(int nIndex) {
		ScannerHandler.gLogger.putt("DISTOLeicaScanner.sendCommand[%d]\n", Integer.valueOf(nIndex));
		ScannerHandler.gLogger.put(CMD_DATA[nIndex]);
		sendData(CMD_DATA[nIndex]);
	}

	@Override
	public void setConstantRead(boolean bRead) {
		setConstantRead(bRead, true);
	}

	/**
	 * The flag changes only after the matching command has been sent.
	 */
	public void setConstantRead(boolean bRead, boolean bSend) {
		ScannerHandler.gLogger.putt("DISTOLeicaScanner.setConstantRead with send command\n");
		// The driver stays in data mode: the measurements of the tracking are posted like triggered
		// ones. With bSend false no command is sent and bConstReadProc is left unchanged.
		if (bSend) {
			if (bRead) {
				sendCommand(CMD_START_TRACKING);
				bConstReadProc = true;
				return;
			}
			sendCommand(CMD_STOP_TRACKING);
			bConstReadProc = false;
		}
	}

	@Override
	public void startConfig() {
		ScannerHandler.gLogger.putt("DISTOLeicaScanner.startConfig\n");
		super.startConfig();
		if (scan_params.rfid_constant_read) {
			sendCommand(CMD_START_TRACKING);
			bConstReadProc = true;
		} else if (bConstReadProc) {
			sendCommand(CMD_STOP_TRACKING);
			bConstReadProc = false;
		}
		finishMode();
	}

	/**
	 * Sets scanner type 29 and zero start and action bytes.
	 */
	DISTOLeicaScanner(String sName, String sAddr, ScannerCallbacks scanCb, int hBT) {
		super(sName, sAddr, scanCb, hBT);
		this.m_iScannerType = 29;
		this.m_iStartByte = 0;
		this.m_iActionByte = 0;
		ScannerHandler.gLogger.putt("DISTO Leica scanner object created\n");
	}
}

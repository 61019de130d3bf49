/*
 * Drives the LEDs of a Runtasaurus scanner through a polling loop. Each packet the base class
 * accepts triggers a set-LEDs command plus a new state request, so replies keep coming. The LED
 * command is a copy of a 20-byte template: each of four three-byte slots gets a fixed color when
 * its switch digit is in the last switch string, bytes 13–15 carry a cycling r/g/b value, and byte
 * 19 gets a CRC. startConfig resets the cycle and starts the loop.
 */
package com.garrobex.scanners;

import org.apache.http.util.ByteArrayBuffer;

public class RuntasaurusScanner extends iRuntScanner {
	byte[] CMD_DEFAULT_LEDS = { 0x03, 0x64, 0x00, 0x00,
			                           0x00, 0x64, 0x00,
			                           0x00, 0x00, 0x64,
			                           0x14, 0x00, 0x64,
			                           0x1E, 0x64, 0x00,  //   r/g/b color params
			                           0x00, 0x00, 0x00,
			                           0x29 };            //   crc

	int m_iResponseNumber = 0;
	int RED_MAX = 8;
	int RED_DELTA = 1;
	int GREEN_MAX = 32;
	int GREEN_DELTA = 8;
	int BLUE_MAX = 50;
	int BLUE_DELTA = 10;
	int m_iRed = 0;
	int m_iGreen = 0;
	int m_iBlue = 0;
	boolean m_bCalcJevel = true;

	RuntasaurusScanner(String dev_name, String dev_addr, ScannerCallbacks call_backs, int cb_obj) {
		super(dev_name, dev_addr, call_backs, cb_obj);
		SWITCH_NUM = 4; // get 4 switch chars
		ScannerHandler.gLogger.putt("Runtasaurus scanner object created\n");
	}
	/**
	 * Runs a 48-call cycle: calls 1–16 ramp red by 1 and drain blue, 17–32 ramp green by 8 and
	 * drain red, 33–48 ramp blue by 10 and drain green, each phase making the next phase's delta
	 * positive. For example red goes 1..8, flips its delta at 8, falls back to 0 by call 16, then
	 * flips up again.
	 */
	protected void calcJevelValue() {
		m_iResponseNumber++;
		if (m_iResponseNumber <= 16) {
			m_iRed += RED_DELTA;
			if (m_iRed >= RED_MAX || m_iRed < 1) RED_DELTA = -RED_DELTA;
			if (m_iBlue >= Math.abs(BLUE_DELTA)) m_iBlue -= Math.abs(BLUE_DELTA);
			GREEN_DELTA = Math.abs(GREEN_DELTA);
		}
		if (m_iResponseNumber > 16 && m_iResponseNumber <= 32) {
			m_iGreen += GREEN_DELTA;
			if (m_iGreen > GREEN_MAX || m_iGreen <= 0) GREEN_DELTA = -GREEN_DELTA;
			if (m_iRed >= Math.abs(RED_DELTA)) m_iRed -= Math.abs(RED_DELTA);
			BLUE_DELTA = Math.abs(BLUE_DELTA);
		}
		if (m_iResponseNumber > 32 && m_iResponseNumber <= 48) {
			m_iBlue += BLUE_DELTA;
			if (m_iBlue > BLUE_MAX || m_iBlue <= 0) BLUE_DELTA = -BLUE_DELTA;
			if (m_iGreen >= Math.abs(GREEN_DELTA)) m_iGreen -= Math.abs(GREEN_DELTA);
			RED_DELTA = Math.abs(RED_DELTA);
		}
		// restart the red/green/blue cycle
		if (m_iResponseNumber > 48) m_iResponseNumber = 0;
		ScannerHandler.gLogger.putt("calcJevelValue: %02X, %02X, %02X\n", m_iRed, m_iGreen, m_iBlue);
	}
	protected byte[] makeSetLedsCommand() {
		// Cloned so the template stays unchanged between commands.
		byte [] arrRV = CMD_DEFAULT_LEDS.clone();
		if (m_strLastSwitches.contains("1")) { // s1 is on
			arrRV[1] = 0x1E; // 30
			arrRV[2] = 0x64; // 100
			arrRV[3] = 0x00; // 00
		}
		if (m_strLastSwitches.contains("2")) { // s2 is on
			arrRV[4] = 0x1E; // 30
			arrRV[5] = 0x64; // 100
			arrRV[6] = 0x00; // 00
		}
		if (m_strLastSwitches.contains("3")) { // s3 is on
			arrRV[7] = 0x1E; // 30
			arrRV[8] = 0x64; // 100
			arrRV[9] = 0x00; // 00
		}
		if (m_strLastSwitches.contains("4")) { // s4 is on
			arrRV[10] = 0x1E; // 30
			arrRV[11] = 0x64; // 100
			arrRV[12] = 0x00; // 00
		}
		
		// With the flag off, the last computed color is resent unchanged.
		if (m_bCalcJevel) calcJevelValue();
		// put Jevel value in r/g/b color params
		arrRV[13] = (byte)m_iRed;
		arrRV[14] = (byte)m_iGreen;
		arrRV[15] = (byte)m_iBlue;

		// put CRC in crc
		arrRV[19] = calcCRC(arrRV);
		ScannerHandler.gLogger.putt("CRC for set leds command: %02X\n", arrRV[19]);
		return arrRV;
	}
	@Override
	protected boolean parsePacket(ByteArrayBuffer respBuff) {
		boolean bRV = false;
		ScannerHandler.gLogger.putt("RuntasaurusScanner.parsePacket\n");
		bRV = super.parsePacket(respBuff); // let the base class check the packet
		if (bRV) {
			sendSetLedsCommand();// any response means set the leds now
			sendGetStateCommand(); // and also ask for the switches, so we keep getting responses
		}
		return bRV;
	}
	protected void sendSetLedsCommand() {
		sendData(makeSetLedsCommand());
	}
	@Override
	public void startConfig() {
		ScannerHandler.gLogger.putt("RuntasaurusScanner.startConfig\n");
		super.startConfig();
		m_iRed = 0;
		m_iGreen = 0;
		m_iBlue = 0;
		m_iResponseNumber = 0;
		// Green and blue deltas are made positive at phase starts, but red is only reset in the
		// blue phase, so a restart mid-cycle could leave it negative.
		RED_DELTA = Math.abs(RED_DELTA);
		sendGetStateCommand();
	}
}

package com.garrobex.scanners;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Runtasaurus switch/LED boxes over serial. Every frame ends with a checksum byte, the 8-bit sum
 * of the bytes before it. Get-state command: 02 | crc. State reply: 02 | one '0'/'1' char per
 * switch | crc. The switches that are on are kept as their numbers ("13" = switches 1 and 3).
 */
public class iRuntScanner extends Scanner {
	static final byte CMD_GET_STATE = 0x02;

	int SWITCH_NUM = 4;
	String m_strLastSwitches = "";

	iRuntScanner(String dev_name, String dev_addr, ScannerCallbacks call_backs, int cb_obj) {
		super(dev_name, dev_addr, call_backs, cb_obj);
	}

	@Override
	public void startConfig() {
		super.startConfig();
		// nothing to configure: the box is ready
		finishMode();
	}

	/**
	 * Checksum of a frame: the 8-bit sum of all bytes but the last.
	 */
	byte calcCRC(byte[] frame) {
		int sum = 0;
		for (int i = 0; i < frame.length - 1; i++) {
			sum += frame[i] & 0xFF;
		}
		return (byte) sum;
	}

	void sendGetStateCommand() {
		byte[] cmd = new byte[]{CMD_GET_STATE, 0};
		cmd[1] = calcCRC(cmd);
		sendData(cmd);
	}

	/**
	 * True for a valid state reply; the switch state is taken from it and nothing is posted.
	 */
	@Override
	protected boolean parsePacket(ByteArrayBuffer buff) {
		if (!super.parsePacket(buff)) return false;
		byte[] frame = m_baTrueData.toByteArray();
		m_baTrueData.clear();
		m_strTrueData = "";
		if (frame.length != SWITCH_NUM + 2 || frame[0] != CMD_GET_STATE || calcCRC(frame) != frame[frame.length - 1]) {
			ScannerHandler.gLogger.putt("iRuntScanner.parsePacket: not a state reply\n");
			return false;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < SWITCH_NUM; i++) {
			if (frame[1 + i] == '1') sb.append(i + 1);
		}
		m_strLastSwitches = sb.toString();
		ScannerHandler.gLogger.putt("iRuntScanner.switches on: %s\n", m_strLastSwitches);
		return true;
	}
}

package com.garrobex.scanners;

import org.apache.http.util.ByteArrayBuffer;

/**
 * The RFID / NFC tag readers without a driver of their own (Scanfob UHF and HF, idChamp 1862,
 * RS4, NF2, DX1, 1128, FS900, idBlue). A command is an escape sequence ended by CR, as the
 * Scanfob scanners take them: ESC letter [argument] CR. The reader acknowledges it with ACK, or
 * NAK when it refuses it (a locked tag refuses writes); tag IDs, NDX and read-back data come
 * framed as the plain serial scanner's data, by the settings' start and end bytes (CR by default).
 * <pre>
 * ESC R CR                 start a tag read (soft trigger, constant read on)
 * ESC S CR                 stop reading
 * ESC E epc CR             write EPC                   result: message 127
 * ESC U offset,data CR     write user data (as typed)  result: message 129
 * ESC N offset,hex CR      write NDEF message (hex)    result: message 129
 * ESC X ndx CR             write NDX (DX1)             result: message 129
 * ESC L payload CR         lock the tag                result: message 150
 * ESC K CR                 send the RS4 contactless configuration
 * ESC Q CR                 read the RS4 contactless configuration (answered as framed data)
 * </pre>
 */
public class TagReaderScanner extends RfidScanner {
	static final byte ACK = 0x06;
	static final byte NAK = 0x15;

	// the message that reports the answer to the command sent last (0: none)
	int m_iPendingMsg = 0;

	TagReaderScanner(String dev_name, String dev_addr, ScannerCallbacks call_backs, int cb_obj) {
		super(dev_name, dev_addr, call_backs, cb_obj);
		m_iScannerType = detectScannerType(dev_name, false);
		m_iStartByte = scan_params.iStartByte;
		m_iActionByte = scan_params.iActionByte;
	}

	@Override
	public void setScannerParams(ScannerParams params) {
		super.setScannerParams(params);
		m_iStartByte = params.iStartByte;
		m_iActionByte = params.iActionByte;
	}

	void sendCommand(String strCmd, int iResultMsg) {
		ScannerHandler.gLogger.putt("TagReaderScanner.sendCommand[%s]: %s\n", m_strDeviceAddress, strCmd);
		m_iPendingMsg = iResultMsg;
		sendData(("\033" + strCmd + "\r").getBytes());
	}

	@Override
	public void startConfig() {
		super.startConfig();
		// nothing to configure: the reader is ready
		finishMode();
	}

	@Override
	public boolean startTagSearching() {
		sendCommand("R", 0);
		return true;
	}

	@Override
	public void stopSearching() {
		sendCommand("S", 0);
	}

	@Override
	public void triggerScan() {
		startTagSearching();
	}

	@Override
	public void setConstantRead(boolean bEnable) {
		if (bEnable) {
			startTagSearching();
		} else {
			stopSearching();
		}
	}

	@Override
	public void stopWriteEPC() {
		stopSearching();
	}

	@Override
	public void writeEPC(String sEPC) {
		super.writeEPC(sEPC);
		sendCommand("E" + sEPC, 127);
	}

	@Override
	public void writeUserData(String strTagType, String strUserData, int nStartAddr) {
		sendCommand("U" + nStartAddr + "," + strUserData, 129);
	}

	@Override
	public void writeNDEFMessage(String strTagType, byte[] data, int nStartAddr) {
		sendCommand("N" + nStartAddr + "," + binToHex(data), 129);
	}

	public void writeNDX(String strNdx) {
		sendCommand("X" + strNdx, 129);
	}

	public void lockTag(String strPayload) {
		sendCommand("L" + strPayload, 150);
	}

	public void sendContactlessConfig() {
		sendCommand("K", 164);
	}

	public void readContactlessConfig() {
		sendCommand("Q", 165);
	}

	private void commandAnswered(boolean bAck) {
		int iMsg = m_iPendingMsg;
		m_iPendingMsg = (iMsg == 165 && bAck) ? 165 : 0;
		ScannerHandler.gLogger.putt("TagReaderScanner.%s [msg %d]\n", bAck ? "ACK" : "NAK", iMsg);
		if (iMsg == 127 || iMsg == 129 || iMsg == 150) {
			SendMessage(iMsg, bAck ? 0 : 1, null);
		} else if (iMsg == 164 || (iMsg == 165 && !bAck)) {
			showToast(bAck ? "Contactless configuration saved" : "Contactless configuration refused");
		}
	}

	/**
	 * Takes the ACK / NAK answers out of the bytes (tag data is hex text),
	 * then frames the rest; the read-back configuration is shown, not posted.
	 */
	@Override
	protected boolean parsePacket(ByteArrayBuffer buff) {
		ByteArrayBuffer rest = new ByteArrayBuffer(buff.length() + 1);
		for (int i = 0; i < buff.length(); i++) {
			byte b = (byte) buff.byteAt(i);
			if (b == ACK || b == NAK) {
				commandAnswered(b == ACK);
			} else {
				rest.append(b & 0xFF);
			}
		}
		boolean bRV = super.parsePacket(rest);
		if (bRV && m_iPendingMsg == 165) {
			m_iPendingMsg = 0;
			showToast("Contactless configuration: " + m_strTrueData);
			m_baTrueData.clear();
			m_strTrueData = "";
		}
		return bRV;
	}
}

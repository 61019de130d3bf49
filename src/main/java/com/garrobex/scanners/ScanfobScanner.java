package com.garrobex.scanners;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Scanfob barcode scanners over SPP. Barcodes come framed STX ... ETX. A command is an escape
 * sequence ended by CR (slot = command number) and the scanner acknowledges it with ACK, or NAK
 * when it refuses it; command 10 is answered with its data framed STX ... ETX.
 */
public class ScanfobScanner extends Scanner {
	static final byte ACK = 0x06;
	static final byte NAK = 0x15;

	// Per object, because the drivers write the auto-off time into slot 13.
	byte[][] CMD_DATA = new byte[][] {
		"\033Z\r".getBytes(),		// 0  trigger (soft scan)
		"\033CA\r".getBytes(),		// 1
		"\033CB\r".getBytes(),		// 2
		"\033CC\r".getBytes(),		// 3
		"\033CD\r".getBytes(),		// 4
		"\033CE\r".getBytes(),		// 5
		"\033CF\r".getBytes(),		// 6  command mode (first command of a configuration)
		"\033CG\r".getBytes(),		// 7
		"\033CH\r".getBytes(),		// 8
		"\033CI\r".getBytes(),		// 9
		"\033CJ\r".getBytes(),		// 10 version
		"\033CK\r".getBytes(),		// 11
		"\033CL\r".getBytes(),		// 12
		"\033AD00\r".getBytes(),	// 13 auto-off time in minutes
		"\033W\r".getBytes(),		// 14 wake-up
		"\033CN\r".getBytes(),		// 15
		"\033CO\r".getBytes(),		// 16
		"\033CP\r".getBytes(),		// 17
		"\033CQ\r".getBytes(),		// 18
		"\033CR\r".getBytes(),		// 19
		"\033CS\r".getBytes(),		// 20
		"\033CT\r".getBytes(),		// 21
		"\033CU\r".getBytes(),		// 22
		"\033CV\r".getBytes(),		// 23
		"\033RC1\r".getBytes(),		// 24 constant read on, step 1
		"\033RC2\r".getBytes(),		// 25 constant read on, step 2
		"\033RO1\r".getBytes(),		// 26 constant read off, step 1
		"\033RO2\r".getBytes(),		// 27 constant read off, step 2
	};

	// auto-off time in seconds from the settings; negative leaves the scanner's own
	int m_iBtTimeout = -1;

	ScanfobScanner(String dev_name, String dev_addr, ScannerCallbacks call_backs, int cb_obj) {
		super(dev_name, dev_addr, call_backs, cb_obj);
	}

	@Override
	public void setScannerParams(ScannerParams params) {
		super.setScannerParams(params);
		m_iBtTimeout = params.auto_off_time;
		// the models without a driver of their own frame their data as the settings say, as a plain scanner
		if (getClass() == ScanfobScanner.class) {
			m_iStartByte = params.iStartByte;
			m_iActionByte = params.iActionByte;
		}
	}

	@Override
	public void startConfig() {
		super.startConfig();
		// the models without a driver of their own have nothing to configure
		if (getClass() == ScanfobScanner.class) finishMode();
	}

	/**
	 * Soft trigger: command 0 in command mode; its ACK brings the scanner back to barcode mode,
	 * and the barcode it reads comes as usual.
	 */
	@Override
	public void triggerScan() {
		ScannerHandler.gLogger.putt("ScanfobScanner.triggerScan\n");
		m_iMode = 3;
		m_iCmdRetry = 3;
		sendCommand(0);
	}

	@Override
	protected void sendCommand(int iCmd) {
		super.sendCommand(iCmd);
		if (iCmd >= 0 && iCmd < CMD_DATA.length) {
			ScannerHandler.gLogger.putt("ScanfobScanner.sendCommand[%d]\n", iCmd);
			sendData(CMD_DATA[iCmd]);
		}
	}

	/**
	 * ACK: the command is done. NAK: the command is sent again while retries are left.
	 */
	boolean processStandardResponse() {
		for (int i = 0; i < m_strSavedData.length(); i++) {
			byte b = (byte) m_strSavedData.byteAt(i);
			if (b == ACK) {
				byte[] baRest = m_strSavedData.toByteArray();
				m_strSavedData.clear();
				m_strSavedData.append(baRest, i + 1, baRest.length - i - 1);
				stopResponseTimer();
				m_iCmdRetry = 3;
				return true;
			}
			if (b == NAK) {
				m_strSavedData.clear();
				stopResponseTimer();
				ScannerHandler.gLogger.putt("ScanfobScanner: NAK for command %d\n", m_iLastCmdSent);
				noResponse();
				return false;
			}
		}
		return false;
	}

	// the framed answer to command 10 is the firmware version
	private boolean processVersionResponse() {
		if (!parsePacket(new ByteArrayBuffer(1))) return false;
		stopResponseTimer();
		m_iCmdRetry = 3;
		sendString(111, -1, m_strTrueData);
		m_baTrueData.clear();
		m_strTrueData = "";
		return true;
	}

	@Override
	protected boolean processCommandResponse(ByteArrayBuffer respBuff) {
		m_strSavedData.append(respBuff.buffer(), 0, respBuff.length());
		boolean bRV;
		if (m_iLastCmdSent == 10) {
			bRV = processVersionResponse();
		} else {
			bRV = processStandardResponse();
		}
		if (bRV) {
			int iNextCmd = getNextCommand();
			if (iNextCmd > -1) {
				sendCommand(iNextCmd);
			} else if (!bConfigured) {
				finishMode();
			} else {
				setBarcodeMode();
			}
		}
		return bRV;
	}

	void setBarcodeMode() {
		ScannerHandler.gLogger.putt("ScanfobScanner.setBarcodeMode\n");
		stopResponseTimer();
		m_iMode = 0;
	}
}

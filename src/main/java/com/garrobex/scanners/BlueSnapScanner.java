package com.garrobex.scanners;

import org.apache.http.util.ByteArrayBuffer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * BlueSnap serial bridges (plain, RTS) and the iTag. Between commands the bridge passes the data
 * of the device attached to it, framed by the start and end bytes of the settings. Commands are
 * text lines ended by CR, as the device manager's sioConn commands ("get sy pin", "set sy a t ..."),
 * each answered by a line "OK" or "ERR"; while a command waits for its answer the link is in
 * configuration mode.
 * <pre>
 * set bt r addr / set bt p pin / set bt a 0|1 / set bt e 0|1   remote address, PIN, auto-connect, authentication
 * set rts 0 / set rts 1 / set rts p ms                         RTS line low, high, pulse
 * set rtc yyyyMMddHHmmss                                       clock
 * set it cmd param                                             iTag command
 * </pre>
 */
public class BlueSnapScanner extends Scanner {

	// commands waiting for their answer, the first one is out
	List<String> m_lstText = new ArrayList<String>();
	boolean m_bSetup = false;

	BlueSnapScanner(String dev_name, String dev_addr, ScannerCallbacks call_backs, int cb_obj) {
		super(dev_name, dev_addr, call_backs, cb_obj);
		m_iScannerType = detectScannerType(dev_name, false);
	}

	@Override
	public void setScannerParams(ScannerParams params) {
		super.setScannerParams(params);
		m_iStartByte = params.iStartByte;
		m_iActionByte = params.iActionByte;
	}

	@Override
	public void startConfig() {
		super.startConfig();
		// a setup sent before the settings ends the configuration when it is answered
		if (m_lstText.isEmpty()) finishMode();
	}

	void sendText(String strCmd) {
		m_lstText.add(strCmd);
		if (m_lstText.size() == 1) {
			m_iMode = 3;
			sendData((strCmd + "\r").getBytes());
		}
	}

	public void setupBlueSnap(String strRemoteAddr, String strPin, boolean bAutoConnect, boolean bAuthen) {
		ScannerHandler.gLogger.putt("BlueSnapScanner.setupBlueSnap[%s] remote %s pin *** auto %B authen %B\n", m_strDeviceAddress, strRemoteAddr, bAutoConnect, bAuthen);
		m_bSetup = true;
		sendText("set bt r " + strRemoteAddr);
		sendText("set bt p " + strPin);
		sendText("set bt a " + (bAutoConnect ? 1 : 0));
		sendText("set bt e " + (bAuthen ? 1 : 0));
	}

	// 1 low, 2 high, 3 a pulse of iMs milliseconds
	public void setRTSline(int iState, int iMs) {
		if (iState == 3) {
			sendText("set rts p " + iMs);
		} else {
			sendText("set rts " + (iState == 2 ? 1 : 0));
		}
	}

	@Override
	public void setTime() {
		sendText("set rtc " + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
	}

	public void sendITagCmd(int iCmd, int iParam) {
		sendText("set it " + iCmd + " " + iParam);
	}

	@Override
	protected boolean processCommandResponse(ByteArrayBuffer buff) {
		m_strSavedData.append(buff.buffer(), 0, buff.length());
		boolean bRV = false;
		for (int iEnd; !m_lstText.isEmpty() && (iEnd = indexOfCR()) >= 0;) {
			byte[] arrSaved = m_strSavedData.toByteArray();
			String strAnswer = new String(arrSaved, 0, iEnd).trim();
			m_strSavedData.clear();
			m_strSavedData.append(arrSaved, iEnd + 1, arrSaved.length - iEnd - 1);
			if (strAnswer.length() == 0) continue;
			String strCmd = m_lstText.remove(0);
			ScannerHandler.gLogger.putt("BlueSnapScanner[%s] %s: %s\n", m_strDeviceAddress, strCmd.startsWith("set bt p") ? "set bt p ***" : strCmd, strAnswer);
			if (!strAnswer.startsWith("OK")) showToast("BlueSnap refused: " + strCmd);
			bRV = true;
			if (!m_lstText.isEmpty()) {
				sendData((m_lstText.get(0) + "\r").getBytes());
			} else {
				m_strSavedData.clear();
				if (!bConfigured) {
					finishMode();
				} else {
					m_iMode = 0;
				}
				if (m_bSetup) {
					m_bSetup = false;
					SendMessage(13, -1, "BlueSnap setup done");
				}
			}
		}
		return bRV;
	}

	private int indexOfCR() {
		for (int i = 0; i < m_strSavedData.length(); i++) {
			if (m_strSavedData.byteAt(i) == '\r') return i;
		}
		return -1;
	}
}

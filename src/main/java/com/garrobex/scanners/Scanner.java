package com.garrobex.scanners;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.apache.http.util.ByteArrayBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the scanner drivers, and the driver of a plain serial scanner. Bytes from the link are
 * framed by start byte and end (action) byte; in configuration mode they go to
 * processCommandResponse, otherwise to parsePacket, and a frame left in m_baTrueData is posted to
 * the device handler as scan data (message 112). Commands wait in a queue; each one sent starts a
 * response timer whose expiry resends it while retries are left.
 */
public class Scanner extends ScannerHandler {

	static int iLogMode = 0;

	public ScannerParams scan_params = new ScannerParams();
	int m_iScannerType = 0;
	int m_iStartByte = 0;
	int m_iActionByte = 0;

	ByteArrayBuffer m_baTrueData = new ByteArrayBuffer(256);
	String m_strTrueData = "";
	// bytes received and not yet taken into a frame
	ByteArrayBuffer m_strSavedData = new ByteArrayBuffer(256);
	String m_strScannerSN = "";

	List<Integer> m_lstCommands = new ArrayList<Integer>();
	int m_iLastCmdSent = -1;
	int m_iCmdRetry = 3;
	boolean bConfigured = false;

	int m_iResponseTimeout = 1000;
	private final Handler m_handlerResponse = new Handler(Looper.getMainLooper());
	private final Runnable m_runnableResponse = new Runnable() {
		@Override
		public void run() {
			gLogger.putt("Scanner.response timeout [cmd %d]\n", m_iLastCmdSent);
			noResponse();
		}
	};

	Scanner(String dev_name, String dev_addr, ScannerCallbacks call_backs, int cb_obj) {
		super(dev_name, dev_addr, call_backs, cb_obj);
	}

	public int getScannerType() {
		return m_iScannerType;
	}

	public int getStartByte() {
		return m_iStartByte;
	}

	public int getActionByte() {
		return m_iActionByte;
	}

	/**
	 * New settings from the device handler. A plain serial scanner takes its framing bytes from
	 * them; the drivers of known families keep their own.
	 */
	public void setScannerParams(ScannerParams params) {
		scan_params = params;
		if (getClass() == Scanner.class) {
			m_iStartByte = params.iStartByte;
			m_iActionByte = params.iActionByte;
		}
	}

	/**
	 * Entry for the bytes the link received.
	 */
	public void processData(byte[] data, int iLen) {
		ByteArrayBuffer buff = new ByteArrayBuffer(iLen > 0 ? iLen : 1);
		buff.append(data, 0, iLen);
		boolean bRV;
		if (m_iMode == 3) {
			// an answer that ends command mode may come with the start of the data
			bRV = processCommandResponse(buff) && m_iMode != 3;
		} else {
			bRV = parsePacket(buff);
			postTrueData(bRV);
		}
		// further complete frames that came in the same chunk
		while (bRV && m_iMode != 3 && m_iActionByte != 0 && indexOf(m_strSavedData, m_iActionByte, 0) >= 0) {
			bRV = parsePacket(new ByteArrayBuffer(1));
			postTrueData(bRV);
		}
	}

	private void postTrueData(boolean bRV) {
		if (bRV && m_baTrueData.length() > 0) {
			byte[] arrData = m_baTrueData.toByteArray();
			m_baTrueData.clear();
			m_strTrueData = "";
			// with posting off (device settings open) the device handler still gets the scan for
			// the settings' tag operations; it does not post it
			postReceivedData(arrData, 0);
		}
	}

	private static int indexOf(ByteArrayBuffer buff, int b, int from) {
		for (int i = from; i < buff.length(); i++) {
			if ((buff.byteAt(i) & 0xFF) == (b & 0xFF)) return i;
		}
		return -1;
	}

	/**
	 * Takes the bytes into the saved data and returns true when a whole frame is there: its payload
	 * (without start and end byte) is then in m_baTrueData and m_strTrueData. With no end byte
	 * every chunk is a frame.
	 */
	protected boolean parsePacket(ByteArrayBuffer buff) {
		m_strSavedData.append(buff.buffer(), 0, buff.length());
		if (m_strSavedData.length() == 0) return false;
		int iEnd;
		if (m_iActionByte == 0) {
			iEnd = m_strSavedData.length();
		} else {
			iEnd = indexOf(m_strSavedData, m_iActionByte, 0);
			if (iEnd < 0) return false;
		}
		int iStart = 0;
		if (m_iStartByte != 0) {
			int iStartPos = indexOf(m_strSavedData, m_iStartByte, 0);
			if (iStartPos >= 0 && iStartPos < iEnd) iStart = iStartPos + 1;
		}
		byte[] arrSaved = m_strSavedData.toByteArray();
		m_baTrueData.clear();
		m_baTrueData.append(arrSaved, iStart, iEnd - iStart);
		m_strTrueData = new String(m_baTrueData.toByteArray());
		m_strSavedData.clear();
		int iRest = iEnd + (m_iActionByte == 0 ? 0 : 1);
		if (iRest < arrSaved.length) m_strSavedData.append(arrSaved, iRest, arrSaved.length - iRest);
		return true;
	}

	protected boolean processCommandResponse(ByteArrayBuffer buff) {
		return parsePacket(buff);
	}

	public void startConfig() {
		gLogger.putt("Scanner.startConfig [%s]\n", m_strDeviceAddress);
		bConfigured = false;
		m_iMode = 3;
		clearCache();
		// a plain serial scanner has nothing to configure
		if (getClass() == Scanner.class) finishMode();
	}

	/**
	 * Configuration is over: back to data mode and the device handler is told setup is done.
	 */
	void finishMode() {
		gLogger.putt("Scanner.finishMode [%s]\n", m_strDeviceAddress);
		stopResponseTimer();
		m_iMode = 0;
		bConfigured = true;
		SendMessage(156, -1, null);
	}

	public void releaseResource() {
		gLogger.putt("Scanner.releaseResource [%s]\n", m_strDeviceAddress);
		stopResponseTimer();
		m_lstCommands.clear();
	}

	public void setConstantRead(boolean bEnable) {
		gLogger.putt("Scanner.setConstantRead: %B (no command for this scanner)\n", bEnable);
	}

	public void startDisconnect() {
	}

	// tag operations; the RFID/NFC drivers carry them out
	public void writeEPC(String sEPC) {
		gLogger.putt("Scanner.writeEPC: %s\n", sEPC);
	}

	public void writeUserData(String strTagType, String strUserData, int nStartAddr) {
		gLogger.putt("Scanner.writeUserData: not supported by this scanner\n");
	}

	public void writeNDEFMessage(String strTagType, byte[] data, int nStartAddr) {
		gLogger.putt("Scanner.writeNDEFMessage: not supported by this scanner\n");
	}

	public void writeNDEFMessageWithReadCheck(String strTagType, byte[] data, int nStartAddr) {
		gLogger.putt("Scanner.writeNDEFMessageWithReadCheck: not supported by this scanner\n");
	}

	public void writeAFI(byte afi) {
		gLogger.putt("Scanner.writeAFI: not supported by this scanner\n");
	}

	// soft trigger (message 122): the drivers of families with a trigger command send it
	public void triggerScan() {
		gLogger.putt("Scanner.triggerScan: no trigger command for this scanner\n");
	}

	// tag search of the RFID readers: start (message 104), stop (105), end of a write-EPC wait (157)
	public boolean startTagSearching() {
		gLogger.putt("Scanner.startTagSearching: not supported by this scanner\n");
		return false;
	}

	public void stopSearching() {
		gLogger.putt("Scanner.stopSearching: not supported by this scanner\n");
	}

	public void stopWriteEPC() {
		gLogger.putt("Scanner.stopWriteEPC: not supported by this scanner\n");
	}

	// set the device's clock (message 124)
	public void setTime() {
		gLogger.putt("Scanner.setTime: not supported by this scanner\n");
	}

	// read user data (message 148); the answer is message 174
	public void readUserData(String strTag, int iOffset, int iLength) {
		gLogger.putt("Scanner.readUserData: not supported by this scanner\n");
	}

	void putCommand(int iCmd) {
		m_lstCommands.add(iCmd);
	}

	int getNextCommand() {
		if (m_lstCommands.isEmpty()) return -1;
		return m_lstCommands.remove(0);
	}

	/**
	 * Marks the command as sent and starts its response timer; the drivers send its bytes.
	 */
	protected void sendCommand(int iCmd) {
		gLogger.putt("Scanner.sendCommand[%d]\n", iCmd);
		m_iLastCmdSent = iCmd;
		startResponseTimer();
	}

	protected void noResponse() {
		gLogger.putt("Scanner.noResponse [cmd %d, retry %d]\n", m_iLastCmdSent, m_iCmdRetry);
		if (m_iCmdRetry > 0) {
			m_iCmdRetry--;
			sendCommand(m_iLastCmdSent);
		} else {
			m_lstCommands.clear();
			if (m_iMode == 3) {
				m_iMode = 0;
				SendMessage(170, -1, null);
			}
		}
	}

	void startResponseTimer() {
		m_handlerResponse.removeCallbacks(m_runnableResponse);
		m_handlerResponse.postDelayed(m_runnableResponse, m_iResponseTimeout);
	}

	void stopResponseTimer() {
		m_handlerResponse.removeCallbacks(m_runnableResponse);
	}

	void clearCache() {
		m_strSavedData.clear();
		m_baTrueData.clear();
		m_strTrueData = "";
	}

	void sendData(byte[] data) {
		if (m_callBacks != null) m_callBacks.onScannerWrite(m_strDeviceAddress, data, m_iLastCmdSent);
	}

	void postReceivedData(byte[] data, int iAntenna) {
		Message msg = Message.obtain(null, 112, data.length, iAntenna);
		Bundle bundle = new Bundle();
		bundle.putString("address", m_strDeviceAddress);
		bundle.putByteArray("data", data);
		msg.setData(bundle);
		if (m_callBacks != null) m_callBacks.onScannerMessage(msg);
	}

	void postObject(int what, Object obj) {
		if (m_callBacks != null) m_callBacks.onScannerObject(m_strDeviceAddress, what, obj);
	}

	void SendMessage(int what, int arg1, String str) {
		Message msg = Message.obtain(null, what, arg1, -1);
		Bundle bundle = new Bundle();
		bundle.putString("address", m_strDeviceAddress);
		bundle.putString("string", str);
		msg.setData(bundle);
		if (m_callBacks != null) m_callBacks.onScannerMessage(msg);
	}

	void sendString(int what, int arg1, String str) {
		SendMessage(what, arg1, str);
	}

	void showToast(String str) {
		SendMessage(12, -1, str);
	}

	void showToast(int iType, String str) {
		Message msg = Message.obtain(null, 12, -1, iType);
		Bundle bundle = new Bundle();
		bundle.putString("address", m_strDeviceAddress);
		bundle.putString("string", str);
		msg.setData(bundle);
		if (m_callBacks != null) m_callBacks.onScannerMessage(msg);
	}

	void showToastInStack(String str) {
		SendMessage(14, -1, str);
	}

	void showProgress(boolean bShow, String str) {
		SendMessage(bShow ? 116 : 117, -1, str);
	}

	void showConformationDialog(String str) {
		SendMessage(161, -1, str);
	}

	void showConformationDialogToOpenSettings(String str) {
		SendMessage(206, -1, str);
	}

	void showConformationDialogWithTapOkToSearchTag(String str) {
		SendMessage(204, -1, str);
	}

	void sendDisconnectFromDeviceMessage() {
		SendMessage(162, -1, null);
	}

	void sendDisconnectFromDeviceMessageAndReconnect() {
		SendMessage(1162, -1, null);
	}

	void sendTagPresentEvent() {
		SendMessage(172, -1, null);
	}

	void setScannerMode(String strMode) {
		SendMessage(207, -1, strMode);
	}

	String getHEX(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}

	/**
	 * Hex text of the first n bytes (all when n is -1).
	 */
	String getAscii(byte[] data, int n) {
		int iLen = (n < 0 || n > data.length) ? data.length : n;
		byte[] part = new byte[iLen];
		System.arraycopy(data, 0, part, 0, iLen);
		return getHEX(part);
	}
}

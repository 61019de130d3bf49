/*
 * Configures a Scanfob4000i scanner. startConfig sets the auto-off command, queues commands 6, 9,
 * 11, then 13 only when m_iBtTimeout is non-negative, then 0x17, and sends command 14 first. The
 * base class sends the queued commands as responses arrive.
 */
package com.garrobex.scanners;

public class Scanfob4000iScanner extends ScanfobScanner {
	Scanfob4000iScanner(String dev_name, String dev_addr, ScannerCallbacks call_backs, int cb_obj) {
		super(dev_name, dev_addr, call_backs, cb_obj);
		m_iScannerType = 26;
		m_iStartByte = 2;
		m_iActionByte = 3;
		ScannerHandler.gLogger.putt("Scanfob4000i scanner object created\n");
	}
	/**
	 * 150 seconds truncates to 2 minutes and becomes "\033AD02\r"; results outside 0–60 are
	 * clamped.
	 */
	void makeAutoOffTimeCommand(int iSeconds) {
		int iMinutes = iSeconds / 60; // the command takes minutes
		if (iMinutes < 0) iMinutes = 0;
		else if (iMinutes > 60) iMinutes = 60;
		String strCmd = String.format("\033AD%02d\r", iMinutes);
		ScannerHandler.gLogger.putt("Scanfob4000i setAutoOffCommand[%d min]: [%s]\n", iMinutes, strCmd);
		CMD_DATA[13] = strCmd.getBytes();
	}
	@Override
	public void startConfig() {
		ScannerHandler.gLogger.putt("Scanfob4000iScanner.startConfig\n");
		bConfigured = false;
		m_iMode = 3;
		m_lstCommands.clear();
		makeAutoOffTimeCommand(scan_params.auto_off_time);
		putCommand(6);
		putCommand(9);
		putCommand(11);
		if (m_iBtTimeout >= 0) {
			putCommand(13);
		}
		putCommand(0x17);
		sendCommand(14);
	}
}

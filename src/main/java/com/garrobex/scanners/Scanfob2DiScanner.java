/*
 * Configures a Scanfob2Di scanner through a queue of numbered commands. startConfig queues the
 * setup commands and sends command 6. Each handled response sends the next queued command; when
 * the queue is empty it calls finishMode if the last command sent was lastConfigCmd, and
 * setBarcodeMode otherwise. Constant read uses the 24/25 pair to turn on and the 26/27 pair to
 * turn off.
 */
package com.garrobex.scanners;

import android.os.SystemClock;
import org.apache.http.util.ByteArrayBuffer;

public class Scanfob2DiScanner extends ScanfobScanner {
	int lastConfigCmd;
	
	Scanfob2DiScanner(String dev_name, String dev_addr, ScannerCallbacks call_backs, int cb_obj) {
		super(dev_name, dev_addr, call_backs, cb_obj);
		m_iScannerType = 16;
		m_iStartByte = 2;
		m_iActionByte = 3;
		ScannerHandler.gLogger.putt("Scanfob2Di scanner object created\n");
	}
	/**
	 * Converts seconds to whole minutes, truncated and clamped to 0–60; 150 s gives 2, stored as
	 * "\033AD02\r" in slot 13 of CMD_DATA for later sends of command 13.
	 */
	void makeAutoOffTimeCommand(int iSeconds) {
		int iMinutes = iSeconds / 60; // the command takes minutes
		if (iMinutes < 0) iMinutes = 0;
		else if (iMinutes > 60) iMinutes = 60;
		String strCmd = String.format("\033AD%02d\r", iMinutes);
		ScannerHandler.gLogger.putt("Scanfob2DiScanner setAutoOffCommand[%d min]: [%s]\n", iMinutes, strCmd);
		CMD_DATA[13] = strCmd.getBytes();
	}
	@Override
	protected void noResponse() {
		// If command 6 gets no reply, it goes back in the queue and command 14 is sent first, with
		// the retry count set to 3.
		if (m_iLastCmdSent == 6) {
			m_iCmdRetry = 3;
			putCommand(6); // queue command 6 again
			sendCommand(14);			
		} else {
			super.noResponse();
		}
	}
	@Override
	protected boolean processCommandResponse(ByteArrayBuffer respBuff) {
		ScannerHandler.gLogger.putt("Scanfob2DiScanner.processCommandResponse\n");
		boolean bRV = super.processCommandResponse(respBuff);
		if (bRV == false) { // if the base class didn't handle it, do something
			if (m_iLastCmdSent == 10) {
				bRV = processStandardResponse();
			}
			if (bRV == true)  {
				int iNextCmd = getNextCommand();
				if (iNextCmd > -1) {
					sendCommand(iNextCmd);									
				} else {
					// Only a match with the last config command ends config mode.
					if (m_iLastCmdSent == lastConfigCmd) { // just finished config list
						finishMode();
					} else {
						setBarcodeMode();
					}
				}
			}
		}
		return bRV;
	}
	@Override
	public void releaseResource() {
		super.releaseResource();
	}
	@Override
	public void setConstantRead(boolean bEnable) {
		ScannerHandler.gLogger.putt("Scanfob2DiScanner.setConstantRead: %B\n", bEnable);
		m_iMode = 3;
		// The first command of the pair goes out now and the second follows when its response is
		// handled.
		if (bEnable) { // if they want to turn constant read on
			putCommand(25);
			sendCommand(24);
		} else {
			putCommand(27);
			sendCommand(26);
		}
	}
	@Override
	public void startConfig() {
		ScannerHandler.gLogger.putt("Scanfob2DiScanner.startConfig\n");
		bConfigured = false;
		m_iMode = 3;
		m_lstCommands.clear();
		putCommand(9);
		putCommand(10);
		putCommand(11);
		lastConfigCmd = 11;
		makeAutoOffTimeCommand(scan_params.auto_off_time);
		putCommand(13);
		lastConfigCmd = 13;
		if (scan_params.rfid_constant_read) {
			putCommand(24);
			putCommand(25);
		} else {
			putCommand(26);
			putCommand(27);
		}
		sendCommand(6);
	}
	@Override
	public void startDisconnect() {
		ScannerHandler.gLogger.putt("Scanfob2DiScanner.startDisconnect [cMode:%B]\n",scan_params.rfid_constant_read);
		// Sent directly rather than queued, with 100 ms pauses that block the caller for about 200
		// ms.
		if (scan_params.rfid_constant_read) {
			sendCommand(26);
			SystemClock.sleep(100);
			sendCommand(27);			
			SystemClock.sleep(100);
		}
	}	
}

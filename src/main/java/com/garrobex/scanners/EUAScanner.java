/*
 * Handles the attribute-value pairs of an RFID reader's replies on top of ScanfobQIDScanner,
 * posting a tag's EPC, TID or user memory as one formatted line. A tag ID attribute stores the
 * EPC. When user data is wanted, it also queues a user-memory read as command 6 and sends command
 * 1. The later user-data attribute builds the posted line and restarts reading. Flags set by
 * setCModeLocal, writeEPC and readUserData tell the result-code attribute which answer to send:
 * message 203, the EPC write response or message 174.
 */
package com.garrobex.scanners;

import java.nio.ByteBuffer;

public class EUAScanner extends ScanfobQIDScanner {
	EUAScanner(String sName, String sAddr, ScannerCallbacks scanCb, int hBT) {
		super(sName, sAddr, scanCb, hBT);
		this.m_iScannerType = 24;
		iPow_Max_mW = 500;
		// iIntervalTime is static in ScanfobQIDScanner, so building one of these sets 400 for
		// every instance that reads it.
		ScanfobQIDScanner.iIntervalTime = 400;
		ScannerHandler.gLogger.putt("EUA scanner object created\n");
	}

	@Override
	boolean processAvpAttr(CmdAVP avp) {
		if (Scanner.iLogMode == 2) {
			ScannerHandler.gLogger.putt("EUAScanner.process AVP attr: %02X (L value= %d)\n", Integer.valueOf(avp.shAvpAttr), Integer.valueOf(avp.btAvpValue.length()));
			ScannerHandler.gLogger.putt("EUAScanner.AVP values: %s\n", getHEX(avp.btAvpValue.toByteArray()));
		}
		int iPowerGet;
		int rssi;
		switch (avp.shAvpAttr) {
			case ATTR_COMMAND_NAME: { //Command name
				// Joins the first two value bytes big-endian, so 00 01 gives 1.
				int commandName = (avp.btAvpValue.byteAt(0) << 8) | (avp.btAvpValue.byteAt(1) & 255);
				ScannerHandler.gLogger.putt("command name: %02X\n", Integer.valueOf(commandName));
				if (commandName == CMD_NAME_INVENTORY) {
					ScannerHandler.gLogger.putt("have response for inventory command\n");
					return true;
				}
				break;
			}
			case ATTR_SOURCE_NAME: // antenna
				parseReaderInfo(avp.shAvpAttr, avp.btAvpValue.buffer());
				ScannerHandler.gLogger.putt("EUAScanner.processAvp.Antenna: %s [%d]\n", sAntenna, Integer.valueOf(iCurrentAntenna));
				break;
			case 77: { // User data
				// A pending message 148 read takes this branch only while command 6 was the last
				// sent; otherwise the user data is posted below.
				if (m_bReadUserData && m_iLastCmdSent == 6) {
					// read for message 148: the data goes back to the device handler, nothing is posted
					m_bReadUserData = false;
					sendString(174, 0, getAscii(avp.btAvpValue.toByteArray(), -1));
					if (m_bConstantReadOn) StartConstantRead();
					break;
				}
                ScannerHandler.gLogger.putt("Received user data\n");
                String info = "";
                if (m_bEpcPost){
                    info = info + RfidScanner.formatEPC_TID_CSNData(m_strLastEPC, m_strEpcPostingFormat, scan_params.byteOrderPost);
                }
				// The TID is taken from this attribute only when the message's first AVP is not
				// attribute 150.
				if (m_bTidPost && m_avps.get(0).shAvpAttr != 150) {
					m_strLastTID = getAscii(avp.btAvpValue.toByteArray(), 8);
					if (info.length() > 0) {
						info = info + ",";
					}
					info = info + RfidScanner.formatEPC_TID_CSNData(m_strLastTID, m_strTidPostingFormat, scan_params.byteOrderPost);
                }
                if (!m_bUserDataPost) {
                    postData(info, iCurrentAntenna);
                    this.m_strLastEPC = "";
                } else if (m_bUserDataPost) {
                    ScannerHandler.gLogger.putt("need to newPACS user data\n");
                    String userData = getAscii(avp.btAvpValue.toByteArray(), avp.btAvpValue.length());
					if (!isCurGenuine) {
						ScannerHandler.gLogger.putt("tag ID: %s\n", "Unlicensed SDM.");
					} else {
						ScannerHandler.gLogger.putt("tag ID: %s\n", info);
						ScannerHandler.gLogger.putt("user data: %s\n", userData);
					}
					if (info.length() > 0) {
						info = info + ",";
					}
					info = info + RfidScanner.formatUserData(userData, m_strUserDataPostingFormat);
					// With format USER_DATA_POSTING_FORMAT_LIST[4], only the user data goes out,
					// as an NDEF message; the EPC and TID text is dropped.
					if (m_strUserDataPostingFormat.contentEquals(Constants.USER_DATA_POSTING_FORMAT_LIST[4]))
						postNDEFDataMessage(formatNDEFMessageUserData(userData));
					else
						postData(info, iCurrentAntenna);
					this.m_strLastEPC = "";
					// After each posted user-data line the base configuration runs again and
					// reading restarts.
					super.startConfig();
					StartConstantRead();
                }
				break;
			}
			case ATTR_POWER: // Power
				// ByteBuffer reads the first four bytes big-endian by default.
				iPowerGet = ByteBuffer.wrap(avp.btAvpValue.buffer()).getInt();
				ScannerHandler.gLogger.putt("ScanfobQIDScanner.processAvp.PowerGet: %d\n", Integer.valueOf(iPowerGet));
				break;
			case ATTR_FW_RELEASE: // firmware release
				parseReaderInfo(avp.shAvpAttr, avp.btAvpValue.buffer());
				ScannerHandler.gLogger.putt("FW release: %s\n", sFWRel);
				break;
			case ATTR_READER_INFO: // reader information
				parseReaderInfo(avp.shAvpAttr, avp.btAvpValue.buffer());
				showToast(1, String.format("Reader Information:\nModel: %s\nSerial: %s\nFW Rel: %s", sModel, sSerial, sFWRel));
				bShowedReaderInfo = true;
				break;
			case 122: //RSSI
				// Masked to 0..65535; the log also shows it as a signed short, so FF C4 gives
				// 65476, logged as -60.
				rssi = ByteBuffer.wrap(avp.btAvpValue.buffer()).getShort() & 65535;
				ScannerHandler.gLogger.putt("ScanfobQIDScanner.processAvp.RSSI: %02X(%d)\n", rssi, Short.valueOf((short) rssi));
				break;
			case ATTR_RESULT_CODE:
				// One pending request is answered per result code, in this order: the
				// setCModeLocal abort with 0, then an EPC write with this code, then a message 148
				// read with this code.
				short result_code = ByteBuffer.wrap(avp.btAvpValue.toByteArray()).getShort();
				ScannerHandler.gLogger.putt("mode: %d, waiting for abort: %d\n", m_iMode, m_bWaitingForAbort ? 1 : 0);
                if (m_bWaitingForAbort) {
                    m_bWaitingForAbort = false;
                    sendCModeResponse(0);
                } else if (m_bWriteID) {
                    m_bWriteID = false;
                    ScannerHandler.gLogger.putt("EPC written\n");
                	sendWriteEPCResponse(result_code);
                } else if (m_bReadUserData && m_iLastCmdSent == 6) {
                    // the read of message 148 was refused: no user data came
                    m_bReadUserData = false;
                    sendString(174, result_code, null);
                    if (m_bConstantReadOn) StartConstantRead();
                }
				ScannerHandler.gLogger.putt("AVP ResultCode = %d\n", result_code);
				return true;
			case ATTR_TAG_ID: { // EPC
				stopResponseTimer();
				m_strLastEPC = getAscii(avp.btAvpValue.toByteArray(), -1);
				if (!isCurGenuine) {
					ScannerHandler.gLogger.putt("Got EPC value: %s\n", "Unlicensed SDM.");
				} else {
					ScannerHandler.gLogger.putt("Got EPC value: %s\n", m_strLastEPC);
				}
				// In mode 5 the EPC is only stored: no read is queued and nothing is marked for
				// posting.
				if (m_iMode == 5) {
					return true;
				}
				if (m_bUserDataPost) {
					// While command 1 was the last sent no new read is queued, but command 1 is
					// still sent again.
					if (m_iLastCmdSent != 1) {
						ScannerHandler.gLogger.putt("Try to read user data\n");
						CMD_DATA[6] = generateReadUserMemoryCommand(m_iID, 0, m_iUserDataSize, m_strLastEPC);
						putCommand(6);
						m_iID++;
					}
					sendCommand(1);
				}
				// With TID or user data enabled nothing is posted here; the user-data attribute
				// posts the combined line. Else the EPC is posted when the message ends, with the
				// antenna that follows it.
				if (!m_bTidPost && !m_bUserDataPost) {
					m_bTagRead = true;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The result-code attribute calls this with 0 when a result code arrives while
	 * m_bWaitingForAbort is set.
	 */
	public void sendCModeResponse(int result) {
		ScannerHandler.gLogger.putt("EUAScanner. sendCModeResponse: %d\n", Integer.valueOf(result));
		SendMessage(203, result, null);
	}

	/**
	 * Switching on marks an abort as awaited, ends the current mode, reconfigures and starts
	 * reading. Switching off drops queued commands before stopping. Either way the next result
	 * code is answered through sendCModeResponse.
	 */
	public void setCModeLocal(boolean bCMode) {
		ScannerHandler.gLogger.putt("EUAScanner.setCModeLocal: %b\n", Boolean.valueOf(bCMode));
		if (bCMode) {
			m_bWaitingForAbort = true;
			finishMode();
			startConfig();
			// switched on: the reading starts when the configuration is done
			StartConstantRead();
			return;
		}
		m_lstCommands.clear();
		m_bWaitingForAbort = true;
		StopConstantRead();
	}

	/**
	 * Set by readUserData; cleared when user data or a result code arrives while command 6 was the
	 * last sent.
	 */
	boolean m_bReadUserData = false;

	/**
	 * Message 148: user memory of the tag read last, iLength words from word iOffset, read as the
	 * inventory reads it (abort, then the read command); the answer is message 174.
	 */
	@Override
	public void readUserData(String strTag, int iOffset, int iLength) {
		ScannerHandler.gLogger.putt("EUAScanner.readUserData: offset %d, length %d\n", iOffset, iLength);
		m_bReadUserData = true;
		// iLength is passed doubled, so 4 words are passed as 8. The read targets m_strLastEPC,
		// the last EPC stored by the tag ID attribute.
		CMD_DATA[6] = generateReadUserMemoryCommand(m_iID, iOffset, iLength * 2, m_strLastEPC);
		putCommand(6);
		m_iID++;
		sendCommand(1);
	}

	@Override
	public void writeEPC(String sEPC) {
		// After the base writeEPC, m_bWriteID routes the next result code to sendWriteEPCResponse,
		// unless an abort is still awaited.
		super.writeEPC(sEPC);
		m_bWriteID = true;
		m_iID++;
		sendCommand(11);
	}

}

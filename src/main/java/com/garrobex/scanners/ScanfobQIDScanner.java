package com.garrobex.scanners;

import org.apache.http.util.ByteArrayBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * UHF readers speaking the AVP protocol (binary, big-endian):
 * <pre>
 * message: 80 01 | message id (2) | message length (2, header included) | AVPs
 * AVP:     00 00 | AVP length (2, its 6-byte header included) | attribute (2) | value
 * </pre>
 * Every command and response starts with the command name AVP (attribute 1); a response to a
 * command ends with the result code AVP (attribute 2, 0 = success). While an inventory runs the
 * reader sends one inventory message (command name 19) per tag read, with the tag ID (17), the
 * antenna (34), the RSSI (122) and, when asked for, the TID (77). Commands wait in the base
 * command queue: a result code sends the next one, and at the end of the configuration the
 * constant read is started when it is on.
 */
public class ScanfobQIDScanner extends RfidScanner {

	// command names (value of attribute 1)
	static final short CMD_NAME_GET_READER_INFO = 0x10;
	static final short CMD_NAME_INVENTORY = 19;
	static final short CMD_NAME_ABORT = 0x14;
	static final short CMD_NAME_READ_TAG_DATA = 0x15;
	static final short CMD_NAME_WRITE_TAG_ID = 0x16;
	static final short CMD_NAME_SET_POWER = 0x17;

	// attributes
	static final short ATTR_COMMAND_NAME = 1;
	static final short ATTR_RESULT_CODE = 2;
	static final short ATTR_TAG_ID = 17;
	static final short ATTR_SOURCE_NAME = 34;
	static final short ATTR_MEMORY_BANK = 70;
	static final short ATTR_ADDRESS = 71;
	static final short ATTR_LENGTH = 72;
	static final short ATTR_READ_INTERVAL = 73;
	static final short ATTR_CONTINUOUS = 74;
	static final short ATTR_READ_TID = 75;
	static final short ATTR_TID = 77;
	static final short ATTR_POWER = 82;
	static final short ATTR_FW_RELEASE = 92;
	static final short ATTR_READER_INFO = 118;

	// command slots: 0 reader info, 1 abort, 2 set power, 3 start inventory, 4 one inventory round
	// (soft trigger), 6 read user memory, 11 write EPC
	byte[][] CMD_DATA = new byte[12][];

	// milliseconds between the inventory rounds of a constant read
	static int iIntervalTime = 200;
	// full power, the base of the settings' power in mW (150 for type 20, the qID)
	int iPow_Max_mW = 150;

	List<CmdAVP> m_avps = new ArrayList<CmdAVP>();
	int m_iID = 1;

	String sAntenna = "";
	String sFWRel = "";
	String sModel = "";
	String sSerial = "";
	int iCurrentAntenna = 0;
	boolean bShowedReaderInfo = false;

	boolean m_bWaitingForAbort = false;
	boolean m_bWriteID = false;
	boolean m_bConstantReadPending = false;
	boolean m_bConstantReadOn = false;

	boolean m_bTidPost = false;
	String m_strTidPostingFormat = Constants.DATA_POSTING_FORMAT_LIST[0];
	String m_strLastTID = "";
	String m_strLastEPC = "";
	// a tag ID was taken from the message being read; it is posted when the message is done
	boolean m_bTagRead = false;

	ScanfobQIDScanner(String dev_name, String dev_addr, ScannerCallbacks call_backs, int cb_obj) {
		super(dev_name, dev_addr, call_backs, cb_obj);
	}

	@Override
	public void setScannerParams(ScannerParams params) {
		super.setScannerParams(params);
		if (params.tid_posting_format != null) {
			m_strTidPostingFormat = params.tid_posting_format;
		}
		m_bTidPost = !m_strTidPostingFormat.equals(Constants.DATA_POSTING_FORMAT_LIST[0]);
	}

	// ---- message building ----

	static void appendAvp(ByteArrayBuffer buff, short shAttr, byte[] value) {
		int iLen = 6 + value.length;
		buff.append(0);
		buff.append(0);
		buff.append((iLen >> 8) & 0xFF);
		buff.append(iLen & 0xFF);
		buff.append((shAttr >> 8) & 0xFF);
		buff.append(shAttr & 0xFF);
		buff.append(value, 0, value.length);
	}

	static byte[] short2Bytes(int iValue) {
		return new byte[]{(byte) (iValue >> 8), (byte) iValue};
	}

	static byte[] int2Bytes(int iValue) {
		return new byte[]{(byte) (iValue >> 24), (byte) (iValue >> 16), (byte) (iValue >> 8), (byte) iValue};
	}

	/**
	 * A command message: the command name followed by attribute / value pairs.
	 */
	static byte[] buildCommand(int iId, short shCmdName, Object... attrValues) {
		ByteArrayBuffer avps = new ByteArrayBuffer(64);
		appendAvp(avps, ATTR_COMMAND_NAME, short2Bytes(shCmdName));
		for (int i = 0; i + 1 < attrValues.length; i += 2) {
			appendAvp(avps, (Short) attrValues[i], (byte[]) attrValues[i + 1]);
		}
		int iLen = 6 + avps.length();
		ByteArrayBuffer msg = new ByteArrayBuffer(iLen);
		msg.append(0x80);
		msg.append(0x01);
		msg.append((iId >> 8) & 0xFF);
		msg.append(iId & 0xFF);
		msg.append((iLen >> 8) & 0xFF);
		msg.append(iLen & 0xFF);
		msg.append(avps.toByteArray(), 0, avps.length());
		return msg.toByteArray();
	}

	/**
	 * Reads size bytes of the user memory bank (3) from word offset iOffset of the tag epc.
	 */
	byte[] generateReadUserMemoryCommand(int iId, int iOffset, int iSize, String strEpc) {
		byte[] epc = asciiToHex(strEpc);
		return buildCommand(iId, CMD_NAME_READ_TAG_DATA,
				ATTR_TAG_ID, epc == null ? new byte[0] : epc,
				ATTR_MEMORY_BANK, new byte[]{3},
				ATTR_ADDRESS, short2Bytes(iOffset),
				ATTR_LENGTH, short2Bytes(iSize));
	}

	@Override
	protected void sendCommand(int iCmd) {
		super.sendCommand(iCmd);
		switch (iCmd) {
			case 0:
				CMD_DATA[0] = buildCommand(m_iID, CMD_NAME_GET_READER_INFO);
				break;
			case 1:
				CMD_DATA[1] = buildCommand(m_iID, CMD_NAME_ABORT);
				break;
			case 2:
				// the settings store the percent shown minus 1 and show iPow_Max_mW * percent / 100
				int iPower = (scan_params.rfid_reader_power + 1) * iPow_Max_mW / 100;
				CMD_DATA[2] = buildCommand(m_iID, CMD_NAME_SET_POWER, ATTR_POWER, int2Bytes(iPower));
				break;
			case 3:
				CMD_DATA[3] = buildCommand(m_iID, CMD_NAME_INVENTORY,
						ATTR_CONTINUOUS, new byte[]{1},
						ATTR_READ_INTERVAL, short2Bytes(iIntervalTime),
						ATTR_READ_TID, new byte[]{(byte) (m_bTidPost && !m_bUserDataPost ? 1 : 0)});
				break;
			case 4:
				CMD_DATA[4] = buildCommand(m_iID, CMD_NAME_INVENTORY,
						ATTR_CONTINUOUS, new byte[]{0},
						ATTR_READ_TID, new byte[]{(byte) (m_bTidPost && !m_bUserDataPost ? 1 : 0)});
				break;
		}
		if (iCmd >= 0 && iCmd < CMD_DATA.length && CMD_DATA[iCmd] != null) {
			ScannerHandler.gLogger.putt("ScanfobQIDScanner.sendCommand[%d] id %d\n", iCmd, m_iID);
			sendData(CMD_DATA[iCmd]);
		}
	}

	// ---- configuration and constant read ----

	@Override
	public void startConfig() {
		super.startConfig();
		m_lstCommands.clear();
		m_iCmdRetry = 3;
		if (!bShowedReaderInfo) {
			putCommand(0);
		}
		putCommand(2);
		m_bConstantReadPending = scan_params.rfid_constant_read;
		sendCommand(getNextCommand());
	}

	@Override
	public void setConstantRead(boolean bEnable) {
		ScannerHandler.gLogger.putt("ScanfobQIDScanner.setConstantRead: %B\n", bEnable);
		if (bEnable) {
			StartConstantRead();
		} else {
			StopConstantRead();
		}
	}

	/**
	 * Starts the continuous inventory; during the configuration it starts when that is done.
	 */
	void StartConstantRead() {
		if (m_iMode == 3) {
			m_bConstantReadPending = true;
			return;
		}
		m_bConstantReadOn = true;
		m_iID++;
		sendCommand(3);
	}

	/**
	 * Soft trigger: one inventory round; its tags are posted as the constant read's are.
	 */
	@Override
	public void triggerScan() {
		ScannerHandler.gLogger.putt("ScanfobQIDScanner.triggerScan\n");
		m_iID++;
		sendCommand(4);
	}

	void StopConstantRead() {
		m_bConstantReadPending = false;
		m_bConstantReadOn = false;
		m_iID++;
		sendCommand(1);
	}

	@Override
	public void stopSearching() {
		StopConstantRead();
	}

	// the write-EPC wait timed out: the pending write is dropped and tags are posted again
	@Override
	public void stopWriteEPC() {
		m_bWriteID = false;
		if (m_iMode == 5) {
			m_iMode = 0;
		}
	}

	@Override
	public void startDisconnect() {
		if (m_bConstantReadOn) {
			StopConstantRead();
		}
	}

	@Override
	public void writeEPC(String sEPC) {
		super.writeEPC(sEPC);
		// mode 5: tags read meanwhile are not posted
		m_iMode = 5;
		byte[] epc = asciiToHex(sEPC);
		CMD_DATA[11] = buildCommand(m_iID, CMD_NAME_WRITE_TAG_ID, ATTR_TAG_ID, epc == null ? new byte[0] : epc);
		// the EUA driver sends the write itself
		if (getClass() == ScanfobQIDScanner.class) {
			m_bWriteID = true;
			sendCommand(11);
		}
	}

	void sendWriteEPCResponse(short shResult) {
		ScannerHandler.gLogger.putt("ScanfobQIDScanner.sendWriteEPCResponse: %d\n", shResult);
		if (m_iMode == 5) {
			m_iMode = 0;
		}
		SendMessage(127, shResult, null);
	}

	// ---- incoming messages ----

	/**
	 * Frames the AVP messages out of the received bytes and hands each AVP to processAvpAttr.
	 */
	@Override
	protected boolean parsePacket(ByteArrayBuffer buff) {
		m_strSavedData.append(buff.buffer(), 0, buff.length());
		boolean bRV = false;
		while (true) {
			// drop bytes before a message header
			int iStart = 0;
			while (iStart + 1 < m_strSavedData.length() && !((m_strSavedData.byteAt(iStart) & 0xFF) == 0x80 && m_strSavedData.byteAt(iStart + 1) == 0x01)) {
				iStart++;
			}
			byte[] saved = m_strSavedData.toByteArray();
			if (saved.length - iStart < 6) {
				if (iStart > 0) {
					keepFrom(saved, iStart);
				}
				break;
			}
			int iLen = ((saved[iStart + 4] & 0xFF) << 8) | (saved[iStart + 5] & 0xFF);
			if (iLen < 6) {
				keepFrom(saved, iStart + 2);
				continue;
			}
			if (saved.length - iStart < iLen) {
				keepFrom(saved, iStart);
				break;
			}
			keepFrom(saved, iStart + iLen);
			bRV |= processMessage(saved, iStart + 6, iStart + iLen);
		}
		return bRV;
	}

	private void keepFrom(byte[] saved, int iFrom) {
		m_strSavedData.clear();
		if (iFrom < saved.length) {
			m_strSavedData.append(saved, iFrom, saved.length - iFrom);
		}
	}

	private boolean processMessage(byte[] msg, int iPos, int iEnd) {
		m_avps.clear();
		while (iPos + 6 <= iEnd) {
			int iAvpLen = ((msg[iPos + 2] & 0xFF) << 8) | (msg[iPos + 3] & 0xFF);
			if (iAvpLen < 6 || iPos + iAvpLen > iEnd) break;
			short shAttr = (short) (((msg[iPos + 4] & 0xFF) << 8) | (msg[iPos + 5] & 0xFF));
			byte[] value = new byte[iAvpLen - 6];
			System.arraycopy(msg, iPos + 6, value, 0, value.length);
			m_avps.add(new CmdAVP(shAttr, value));
			iPos += iAvpLen;
		}
		boolean bRV = false;
		boolean bResult = false;
		m_bTagRead = false;
		m_strLastTID = "";
		for (int i = 0; i < m_avps.size(); i++) {
			CmdAVP avp = m_avps.get(i);
			bRV |= processAvpAttr(avp);
			if (avp.shAvpAttr == ATTR_RESULT_CODE) {
				bResult = true;
			}
		}
		// the antenna and the TID come after the tag ID, so the tag is posted at the message end
		if (m_bTagRead && m_iMode != 5) {
			String info = m_bEpcPost ? formatEPC_TID_CSNData(m_strLastEPC, m_strEpcPostingFormat, scan_params.byteOrderPost) : "";
			if (m_bTidPost && m_strLastTID.length() > 0) {
				if (info.length() > 0) {
					info = info + ",";
				}
				info = info + formatEPC_TID_CSNData(m_strLastTID, m_strTidPostingFormat, scan_params.byteOrderPost);
			}
			if (info.length() > 0) {
				postData(info, iCurrentAntenna);
			}
		}
		if (bResult) {
			commandDone();
		}
		return bRV;
	}

	/**
	 * A command was answered: the next queued one is sent; with none left the configuration ends
	 * and the constant read starts when it is wanted.
	 */
	private void commandDone() {
		stopResponseTimer();
		m_iCmdRetry = 3;
		int iNext = getNextCommand();
		if (iNext >= 0) {
			m_iID++;
			sendCommand(iNext);
		} else if (m_iMode == 3) {
			finishMode();
			if (m_bConstantReadPending) {
				m_bConstantReadPending = false;
				StartConstantRead();
			}
		}
	}

	@Override
	protected boolean processCommandResponse(ByteArrayBuffer buff) {
		return parsePacket(buff);
	}

	/**
	 * Reader information AVPs: the antenna name ("Source_0" is antenna 1), the firmware release
	 * text and the reader information (model, serial and firmware, NUL separated).
	 */
	void parseReaderInfo(short shAttr, byte[] value) {
		String text = new String(value).trim();
		switch (shAttr) {
			case ATTR_SOURCE_NAME:
				sAntenna = text.replace("\0", "");
				int iDigit = sAntenna.length() > 0 ? Character.digit(sAntenna.charAt(sAntenna.length() - 1), 10) : -1;
				iCurrentAntenna = iDigit >= 0 ? iDigit + 1 : 0;
				break;
			case ATTR_FW_RELEASE:
				sFWRel = text.replace("\0", "");
				break;
			case ATTR_READER_INFO:
				String[] parts = text.split("\0");
				if (parts.length > 0) sModel = parts[0];
				if (parts.length > 1) sSerial = parts[1];
				if (parts.length > 2) sFWRel = parts[2];
				break;
		}
	}

	/**
	 * One AVP of a message; true when it belongs to a response or a tag read.
	 */
	boolean processAvpAttr(CmdAVP avp) {
		switch (avp.shAvpAttr) {
			case ATTR_SOURCE_NAME:
			case ATTR_FW_RELEASE:
			case ATTR_READER_INFO:
				parseReaderInfo(avp.shAvpAttr, avp.btAvpValue.toByteArray());
				return false;
			case ATTR_RESULT_CODE:
				if (m_bWriteID) {
					m_bWriteID = false;
					short shRes = 0;
					for (byte b : avp.btAvpValue.toByteArray()) {
						shRes = (short) ((shRes << 8) | (b & 0xFF));
					}
					sendWriteEPCResponse(shRes);
				}
				return true;
			case ATTR_TAG_ID:
				stopResponseTimer();
				m_strLastEPC = getAscii(avp.btAvpValue.toByteArray(), -1);
				m_bTagRead = true;
				return true;
			case ATTR_TID:
				m_strLastTID = getAscii(avp.btAvpValue.toByteArray(), -1);
				return true;
		}
		return false;
	}
}

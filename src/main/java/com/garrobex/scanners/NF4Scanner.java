/*
 * Drives an RFID reader through a TWN4Chip object. Response packets decoded by the base class are
 * handed to the chip, and the chip reports back through the BasicChipInterface callbacks, chiefly
 * jobDone. startConfig runs the setup job 101 under a static 8000 ms timer that disconnects the
 * device if setup does not finish. After each reported job, jobDone either runs a deferred setup
 * or restarts tag searching (job 132), so the reader keeps looping through search, act and search.
 * Write, read and AFI requests only set fields, and processSearchTagSuccess acts on them for the
 * next tag found; otherwise it posts the CSN, PAC, user data or NDEF data that the posting
 * settings select.
 */
package com.garrobex.scanners;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.garrobex.scanners.nf4.BasicChipInterface;
import com.garrobex.scanners.nf4.BasicTag;
import com.garrobex.scanners.nf4.CardCommands;
import com.garrobex.scanners.nf4.TWN4Chip;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Implements BasicChipInterface and passes itself to the TWN4Chip made in the constructor, so the
 * chip has this object for tags, job results, messages and outgoing command data.
 */
public class NF4Scanner extends RfidScanner implements BasicChipInterface{

	String TAG = "NF4Scanner";

    /**
     * Static, so the config timeout is shared by every NF4Scanner instance, and starting a timer
     * on one instance cancels a timeout that another instance left pending.
     */
    private static Timer timerNF4ConfigTimeout = null;
    private static TimerTask taskNF4ConfigTimeout = null;

	/**
	 * Last CSN string posted by processTagAsGetCSN, kept after formatting.
	 */
	private String m_strLatestCSN;
	/**
	 * Pending user-data write. writeUserData sets it, and it is emptied as soon as the write job
	 * starts, so the data goes to one tag only.
	 */
	private String m_strUserDataToWriteOnTag;
    /**
     * Pending NDEF message, held as a copy of the caller's array. It is set to null once the write
     * starts.
     */
    private byte[] m_byteNDEFMessageToWriteOnTag;
    /**
     * Start address shared by the pending user-data write and NDEF write. The most recent write
     * request sets it.
     */
    private int m_iWriteAddr;

	TWN4Chip m_chip;

    /**
     * Static. startConfig sets it when bleServiseType is 6; when it is true, setup also runs the
     * hash job 133 and processHash forwards the hash.
     */
    public static boolean isTW4BLE = false;

	/**
	 * Used for preference lookups and returned by getContext.
	 */
	Context mContext;

    /**
     * When set, the next NDEF write uses the write-with-read-check job. It is cleared after that
     * write starts.
     */
    private boolean isWriteNDEFWithCheck = false;

    /**
     * Number of tag types selected in preferences. Together with tagTypes it sets the delay before
     * each tag search.
     */
    int enabledTagTypes;
    int tagTypes;

	/**
	 * Sets the base-class fields m_iScannerType, m_iActionByte and m_iStartByte, then creates the
	 * chip with this object and the context.
	 */
	public NF4Scanner(String strBluetoothSourceIP, String strBluetoothSourceAddressType,
                      ScannerCallbacks callbacks, int id_bit_count, Context context) {
		super(strBluetoothSourceIP, strBluetoothSourceAddressType, callbacks, id_bit_count);
		ScannerHandler.gLogger.putt("NF4Scanner scanner object created\n");

		mContext = context;
        m_iScannerType = 37;
		m_iActionByte = 13;
		m_iStartByte = 0;
		m_chip = new TWN4Chip(this, context);
		ScannerHandler.gLogger.putt("NF4Scanner scanner object created END\n");
	}
	
	/**
	 * Empties the base-class cache and the decoded data, so a resent command's answer is not
	 * appended to leftovers from the earlier attempt.
	 */
	private void clearScannerDataBuffer(){
		clearCache();
		m_strTrueData = "";
		m_baTrueData.clear();
	}

    /**
     * Called from the config timer's TimerTask, so it runs on that Timer thread rather than the
     * main thread. It tells the user, drops the device link and ends the current mode.
     */
    private void configNotFinished() {
        showConformationDialog("Something went wrong.\nNF4 scanner setup stage not finished.\nPlease try to connect scanner again");
        sendDisconnectFromDeviceMessage();
        finishMode();
    }


	/**
	 * Reports the byte count as half the string length, two characters per byte, so a 16-character
	 * string shows 8. With USER_DATA_POSTING_FORMAT_LIST[4] the data is posted as an NDEF message;
	 * with any other format it goes through formatUserData. The log shows the data only when
	 * isCurGenuine is true.
	 */
	private void postUserData(String strUserData){
		ScannerHandler.gLogger.putt("NF4Scanner.postUserData %s\n", isCurGenuine ? strUserData : "Unlicensed SDM.");
        if (m_strUserDataPostingFormat.equals(Constants.USER_DATA_POSTING_FORMAT_LIST[4]) ) {
            showToast("NDEF done (" + prepareUserDataSizeMsg(strUserData.length() / 2) + ")");
        } else {
            showToast("User Data read done (" + prepareUserDataSizeMsg(strUserData.length() / 2) + ")");
        }
		if (m_strUserDataPostingFormat.contentEquals(Constants.USER_DATA_POSTING_FORMAT_LIST[4]) ) {
            postNDEFDataMessage(formatNDEFMessageUserData(strUserData));
        } else {
            postData(formatUserData(strUserData, m_strUserDataPostingFormat));
        }
	}

    /**
     * Handles a tag found by the search job, trying the branches in a fixed priority: pending AFI
     * write, pending user-data write, pending NDEF write, pending block read, NDEF read format,
     * user-data posting, and last CSN or PAC posting. Only one branch runs per tag, so a pending
     * write replaces any posting for that tag. openTag is checked for null only in the CSN/PAC
     * branches.
     */
    private void processSearchTagSuccess(BasicTag openTag) {
        // A non-zero value set by writeAFI takes precedence over everything else. writeAfiResult
        // sets it back to zero once the result comes in.
        if(m_bAFI != 0){
            ScannerHandler.gLogger.putt("NF4Scanner.write AFI\n");
            // 134: write AFI job
            m_chip.startJob(134);
        } else {
            // Returns without doing anything only when CSN and user data posting are both off and
            // neither a user data write nor an NDEF write is pending.
            if (!m_bEpcPost &&
                    !m_bUserDataPost &&
                    m_iReadUserDataBlocks == 0 &&
                    m_byteNDEFMessageToWriteOnTag == null &&
                    (m_strUserDataToWriteOnTag == null ||
                    m_strUserDataToWriteOnTag.length() == 0)) {
                showToastInStack("CSN and UserData are set to OFF, so nothing posted");
                return;
            }


            if (m_strUserDataToWriteOnTag != null && m_strUserDataToWriteOnTag.length() > 0) {
                ScannerHandler.gLogger.putt("NF4Scanner.try to write user data to tag\n");
                m_chip.startWriteUserData(m_iWriteAddr, m_strUserDataToWriteOnTag);
                // Emptied right after the job starts, so the next tag is not written again.
                m_strUserDataToWriteOnTag = "";
            } else if (m_byteNDEFMessageToWriteOnTag != null) {
                // NDEF writing: Mifare Ultralight, Mifare Classic 1K, 15693
                if (m_chip.getTag().getTagType() == 3 ||
                        m_chip.getTag().getTagType() == 1 ||
                        m_chip.getTag().getTagType() == 4) {
                    ScannerHandler.gLogger.putt("NF4Scanner.try to write NDEF to tag, isWriteNDEFWithCheck %b\n", isWriteNDEFWithCheck);
                    ScannerHandler.gLogger.put(m_byteNDEFMessageToWriteOnTag);
                    ScannerHandler.gLogger.put("\n");

                    m_chip.startNDEFDataToWrite(m_iWriteAddr, m_byteNDEFMessageToWriteOnTag, isWriteNDEFWithCheck);
                    // Both are cleared, so the next tag found falls through to normal posting.
                    isWriteNDEFWithCheck = false;
                    m_byteNDEFMessageToWriteOnTag = null;
                } else {
                    showMessage("NDEF writing not supported!");
                    ScannerHandler.gLogger.putt("NDEF writing not supported!\n");
                }
            } else if (m_iReadUserDataBlocks > 0) {
                // read asked for by message 148: its answer is message 174, nothing is posted
                showProgress(true, "Reading user data...");
                // Makes jobDone answer job 102 with message 174 instead of posting the data.
                m_bReadUserDataForAnswer = true;
                // The byte count is blocks times the current tag's block length; 4 blocks of 16
                // bytes gives 64. The counter is then zeroed so the read happens once.
                m_chip.startReadUserData(m_iReadUserDataBlocks * m_chip.getTag().getBlockLength());
                m_iReadUserDataBlocks = 0;
            } else if (m_strUserDataPostingFormat.equals(Constants.USER_DATA_POSTING_FORMAT_LIST[4]) ) {
                // Tag type 7 may be read as NDEF here, although it is not among the types accepted
                // for NDEF writes above.
                if (m_chip.getTag().getTagType() == 3 ||
                        m_chip.getTag().getTagType() == 1 ||
                        m_chip.getTag().getTagType() == 4 ||
                        m_chip.getTag().getTagType() == 7){
                    showProgress(true, "Reading NDEF data...");
                    ScannerHandler.gLogger.putt("NF4Scanner.try to read only NDEF data \n");
                    m_chip.startReadNDEF();
                } else {
                    showMessage("NDEF reading not supported!");
                    ScannerHandler.gLogger.putt("NDEF reading not supported!\n");
                }

            } else if (m_bUserDataPost) {
                showProgress(true, "Reading user data...");
                ScannerHandler.gLogger.putt("NF2Scanner.try to read UD size %d\n", m_iUserDataSize);
                // The size comes from the base-class m_iUserDataSize. The result comes back as job
                // 102 in jobDone and is posted through postUserData.
                m_chip.startReadUserData(m_iUserDataSize);
            } else if (m_bEpcPost) {
                // With format DATA_POSTING_FORMAT_LIST[7] and PACS present, the PAC is posted
                // unless the tag type byte is 76, -124 or 73 and the matching preference is off.
                // Each preference defaults to true, so a preference that was never saved means
                // PAC.
                if (m_strEpcPostingFormat.equals(Constants.DATA_POSTING_FORMAT_LIST[7]) && openTag != null && openTag.getPACS() != null) {
                    byte tagType = openTag.tagTypeByte;
                    if (tagType == 76) {
                        // For example, tag type byte 76 with prefered_data_type_ioprox never saved
                        // reads as true, so processTagAsGetPAC runs.
                        if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("prefered_data_type_ioprox", true)) {
                            processTagAsGetPAC(openTag);
                        } else {
                            // With the preference off, the CSN is posted if present; otherwise the
                            // user is told no tag ID could be read.
                            if (openTag.getCSN() != null) {
                                processTagAsGetCSN(openTag);
                            } else {
                                ScannerHandler.gLogger.putt("NF4Scanner.processUnableToGetTagID2\n");
                                processUnableToGetTagID();
                            }
                        }
                    } else if (tagType == -124) {
                        if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("prefered_data_type_hid_iclass", true)) {
                            processTagAsGetPAC(openTag);
                        } else {
                            if (openTag.getCSN() != null) {
                                processTagAsGetCSN(openTag);
                            } else {
                                ScannerHandler.gLogger.putt("NF4Scanner.processUnableToGetTagID1\n");
                                processUnableToGetTagID();
                            }
                        }
                    } else if (tagType == 73) {
                        if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("prefered_data_type_hid_prox", true)) {
                            processTagAsGetPAC(openTag);
                        } else {
                            if (openTag.getCSN() != null) {
                                processTagAsGetCSN(openTag);
                            } else {
                                ScannerHandler.gLogger.putt("NF4Scanner.processUnableToGetTagID3\n");
                                processUnableToGetTagID();
                            }
                        }
                    } else {
                        processTagAsGetPAC(openTag);
                    }
                } else {
                    // In every other posting format a CSN is required. For the three listed type
                    // bytes the preference may still choose the PAC, and a missing PACS then goes
                    // to processUnableToGetPAC with the reader name. All other tag types post the
                    // CSN.
                    if (openTag != null && openTag.getCSN() != null) {
                        byte tagType = openTag.tagTypeByte;
                        if (tagType == 76) {
                            if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("prefered_data_type_ioprox", true)) {
                                if (openTag.getPACS() != null) {
                                    processTagAsGetPAC(openTag);
                                } else {
                                    processUnableToGetPAC("ioProx");
                                }
                            } else {
                                if (openTag.getCSN() != null) {
                                    processTagAsGetCSN(openTag);
                                } else {
                                    ScannerHandler.gLogger.putt("NF4Scanner.processUnableToGetTagID5\n");
                                    processUnableToGetTagID();
                                }
                            }
                        } else if (tagType == -124) {
                            if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("prefered_data_type_hid_iclass", true)) {
                                if (openTag.getPACS() != null) {
                                    processTagAsGetPAC(openTag);
                                } else {
                                    processUnableToGetPAC("HID iClass");
                                }
                            } else {
                                if (openTag.getCSN() != null) {
                                    processTagAsGetCSN(openTag);
                                } else {
                                    ScannerHandler.gLogger.putt("NF4Scanner.processUnableToGetTagID4\n");
                                    processUnableToGetTagID();
                                }
                            }
                        } else if (tagType == 73) {
                            if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("prefered_data_type_hid_prox", true)) {
                                if (openTag.getPACS() != null) {
                                    processTagAsGetPAC(openTag);
                                } else {
                                    processUnableToGetPAC("HID Prox");
                                }
                            } else {
                                if (openTag.getCSN() != null) {
                                    processTagAsGetCSN(openTag);
                                } else {
                                    ScannerHandler.gLogger.putt("NF4Scanner.processUnableToGetTagID6\n");
                                    processUnableToGetTagID();
                                }
                            }
                        } else {
                            processTagAsGetCSN(openTag);
                        }
                    } else {
                        // Reached when there is no tag or the tag has no CSN.
                        ScannerHandler.gLogger.putt("NF4Scanner.processUnableToGetTagID7\n");
                        processUnableToGetTagID();
                    }
                }
            }
        }
    }

    /**
     * When id_bit_count is above zero, the formatter also gets the bit count and bit side from
     * scan_params; otherwise it uses only the format and byte order.
     */
    private void processTagAsGetCSN(BasicTag openTag) {
        ScannerHandler.gLogger.putt("NF4Scanner.processTagAsGetCSN\n");
        if(scan_params.id_bit_count > 0){
            m_strLatestCSN = formatEPC_TID_CSNData(	openTag.getCSN(), m_strEpcPostingFormat,
                    scan_params.byteOrderPost, scan_params.id_bit_count,
                    scan_params.id_bit_count_side);
        } else
        {
            m_strLatestCSN = formatEPC_TID_CSNData(	openTag.getCSN(), m_strEpcPostingFormat, scan_params.byteOrderPost);
        }
        postData(m_strLatestCSN);
    }

    /**
     * Callers check that getPACS() is not null before calling. The string "-1" marks a PACS that
     * could not be read.
     */
    private void processTagAsGetPAC(BasicTag openTag) {
        ScannerHandler.gLogger.putt("NF4Scanner.processTagAsGetPAC\n");

        if (openTag.getPACS().equals("-1")) {
            ScannerHandler.gLogger.putt("NF4Scanner.can't read PACS\n");
            showToastInStack("Unable to get PACS");
        } else {
            ScannerHandler.gLogger.putt("NF4Scanner.Post PACS\n");

            // The FAC is prepended only when nf4_fac_post is on and the tag has a FAC. For
            // example, FAC "12", delimiter ":" and PACS "3456" post "12:3456"; with the default
            // delimiter NONE the result is "123456".
            if(scan_params.nf4_fac_post && openTag.getFAC() != null){
                ScannerHandler.gLogger.putt("NF4Scanner.Post with FAC\n");
                String delimiter = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
                        "nf4_fac_id_delimiter", "NONE");

                if(delimiter != null && !delimiter.equalsIgnoreCase("NONE")) {
                    postData(openTag.getFAC() + delimiter + openTag.getPACS());
                } else {
                    postData(openTag.getFAC() + openTag.getPACS());
                }
            } else {
                postData(openTag.getPACS());
            }
        }
    }

    /**
     * Only ever incremented, so the alternation carries on across tags.
     */
    int wrongPACAttempt = 0;
    /**
     * An even wrongPACAttempt shows the settings dialog and an odd one shows a toast. The counter
     * counts every attempt.
     */
    private void processUnableToGetPAC(String type) {
        ScannerHandler.gLogger.putt("NF4Scanner.processUnableToGetPAC\n");
        if(wrongPACAttempt++ % 2 == 0){
            ScannerHandler.gLogger.putt("NF4Scanner.can't read PAC show dialog\n");
            showConformationDialogToOpenSettings("Badge number via PAC for " + type + " is empty\n" +
                    "PAC data may be stored in CSN\n" +
                    "Try \"Preferred data type\" set to CSN");
        } else {
            ScannerHandler.gLogger.putt("NF4Scanner.can't read CSN\n");
            showToastInStack("Unable to get Tag ID");

        }
    }


    /**
     * Kept separately from wrongPACAttempt. The first failure (counter 0) opens the settings
     * dialog and the next shows a toast, alternating from then on: 0 dialog, 1 toast, 2 dialog.
     */
    int wrongIdAttempt = 0;
    private void processUnableToGetTagID() {
        ScannerHandler.gLogger.putt("NF4Scanner.processUnableToGetTagID\n");
        if(wrongIdAttempt++ % 2 == 0){
            ScannerHandler.gLogger.putt("NF4Scanner.can't read CSN show dialog\n");
            showConformationDialogToOpenSettings("Can't get tag ID with current CSN/PAC post setting.\n" +
                    "Change setting to PAC/DEC?");
        } else {
            ScannerHandler.gLogger.putt("NF4Scanner.can't read CSN\n");
            showToastInStack("Unable to get Tag ID");
        }
    }

    /**
     * Stopping the config timer here keeps configNotFinished from firing after a successful setup.
     */
    private void setupFinished() {
        ScannerHandler.gLogger.putt("setupFinished \n");
        finishMode();
        stopNF4ConfigTimer();
        showProgress(false, null);
    }

	@Override
	protected boolean parsePacket(ByteArrayBuffer buff) {
		boolean isResponse = super.parsePacket(buff);
		ScannerHandler.gLogger.putt("NF4Scanner.parsePacket: %B [m_isPostData=%B]\n", isResponse, isCurGenuine ? m_isPostData : "Unlicensed SDM.");
		// Only a packet the base parser reports as a response is handed on to the chip.
		if (isResponse) {
			stopResponseTimer();
			if (isCurGenuine) {
				ScannerHandler.gLogger.putHex(m_baTrueData.toByteArray());
				ScannerHandler.gLogger.putHex(m_strTrueData.getBytes());
			}
			ScannerHandler.gLogger.putt("NF4Scanner.processCommandResponse: LastCmdSent=%d m_strTrueData %s\n", m_iLastCmdSent, isCurGenuine ? m_strTrueData : "Unlicensed SDM.");

			// A response shorter than two characters returns false and leaves the buffers as they
			// are.
			if (m_strTrueData.length() < 2) {
                return false;
            }

			ScannerHandler.gLogger.putt("NF4Scanner.parsePacket length >= 2\n");
			// The chip receives the decoded text as bytes. The buffers are cleared only
			// afterwards, so the next packet starts empty.
			m_chip.newData(m_strTrueData.getBytes());

			m_baTrueData.clear();
			m_strSavedData.clear();
			m_strTrueData = "";
		}

		return isResponse;

	}

	@Override
	protected boolean processCommandResponse(ByteArrayBuffer buff) {
		// Command responses take the same path as any other packet.
		return parsePacket(buff);
	}

	@Override
	public void newCSN(String csn) {
		// Posts the CSN string as given, without the formatting that processTagAsGetCSN applies.
		ScannerHandler.gLogger.putt("NF4Scanner.newCSN: %s\n", isCurGenuine ? csn : "Unlicensed SDM.");
		postData(csn);
	}

	@Override
	public void newPACS(byte[] pacs) {
		// Only logs. PACS are posted from processSearchTagSuccess through the tag instead.
		ScannerHandler.gLogger.putt("NF4Scanner.newPACS: %s\n", isCurGenuine ? pacs : "Unlicensed SDM.");
	}

	@Override
	protected void noResponse() {
		ScannerHandler.gLogger.putt("NF4Scanner.noResponse\n");
		// Passes the timeout to the chip along with the id of the command that went unanswered.
		m_chip.noResponse(m_iLastCmdSent);
	}

	@Override
	public void startConfig() {
		ScannerHandler.gLogger.putt("NF4Scanner.startConfig\n");
        super.startConfig();

        // Drops commands still queued from an earlier config.
        m_lstCommands.clear();		
        // sendNoResponse resends the last command while this value is above zero.
        m_iCmdRetry = 3;
        m_chip.setBeepEnable(scan_params.bBeep);

        int bleServiseType = scan_params.bleServiseType;
        ScannerHandler.gLogger.putt("NF4Scanner.startConfig bleServiseType %d\n", bleServiseType);

        if (bleServiseType == 6) {
            isTW4BLE = true;
        } else {
            isTW4BLE = false;
        }

		// If a chip job is still running, setup waits: jobDone sees isWaitingJobFinish and starts
		// setup once that job reports.
		if (m_chip.job != null && m_chip.job.isRunning()) {
			isWaitingJobFinish = true;
		} else {
			startScannerSetup();
		}

        // These run after setup has been requested. The counts feed the search delay in
        // startTagSearching, and the FAC start and count default to 2 and 8.
        tagTypes = CardCommands.getTotalTypeCount();
        enabledTagTypes = CardCommands.getSelectedCount(mContext);
        int fac_start = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("nf4_fac_id_start", 2);
        int fac_count = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("nf4_fac_id_count", 8);

        m_chip.setFacReadParams(scan_params.nf4_fac_post, fac_start, fac_count);

        ScannerHandler.gLogger.putt("NF4Scanner.startConfig tagTypes %d, enabledTagTypes %d\n", tagTypes, enabledTagTypes);
	}

    /**
     * The 8000 ms config timer starts only when the chip accepts job 101. The response timer of
     * an earlier command is stopped first; the version request's own timer leads to the
     * direct-mode retry.
     */
    private void startScannerSetup() {
        // 101: scanner setup job
        stopResponseTimer();
    	if (m_chip.startJob(101)) {
            stopNF4ConfigTimer();
            startNF4ConfigTimer(8000);
		}
	}

    /**
     * Cancels any pending timeout first, so at most one is scheduled. The task runs once, on the
     * Timer's own thread, after timeout milliseconds.
     */
    protected void startNF4ConfigTimer(int timeout) {
        ScannerHandler.gLogger.putt("Scanner.startNF4ConfigTimer\n");
        stopNF4ConfigTimer();

        taskNF4ConfigTimeout = new TimerTask() {
            @Override
            public void run() {
                stopNF4ConfigTimer();
                configNotFinished();
            }
        };
        timerNF4ConfigTimeout = new Timer();
        timerNF4ConfigTimeout.schedule(taskNF4ConfigTimeout, timeout);
    }

	@Override
	public void showMessage(String message) {
		ScannerHandler.gLogger.putt("NF4Scanner.showMessage: %s\n", message);
		showToast(message);
	}

	@Override
	public void sendNoResponse() {
		// Runs the base no-response handling before choosing between a resend and a reconnect.
		super.noResponse();
		// While retries remain, the last command is resent with its message id. With no retries
		// left, or nothing sent yet, it disconnects and lets auto reconnect try again.
		if (m_iCmdRetry > 0 && lastSentCommandData != null) {
			clearScannerDataBuffer();
			sendData(lastSentCommandData, m_iLastCmdSent);
		} else {
			ScannerHandler.gLogger.putt("NF4Scanner.noResponse disconnect and try to connect if auto reconnect\n");	
			sendDisconnectFromDeviceMessageAndReconnect();
		}
	}

	/**
	 * Last command bytes sent, kept so sendNoResponse can resend them.
	 */
	private byte[] lastSentCommandData;
	@Override 
	public void sendData(byte[] data, int msg_id) {
		// Registers msg_id with the base class before the bytes are sent.
		super.sendCommand(msg_id);
		super.sendData(data);		
		lastSentCommandData = data;
	}

	@Override
	public byte getWriteAfiByte() {
		return m_bAFI;
	}

	@Override
	public void rawPAC(String strRawPac) {
		// Forwards the raw PAC as message 183, with -1 as its second argument.
		sendString(183, -1, strRawPac);
	}

	@Override
	public void messageCardArrived() {
		// Card arrival raises a tag-present event; card removal does nothing.
		sendTagPresentEvent();
	}

	@Override
	public void messageCardRemoved() {
		
	}

	@Override
	public void messageCardDiscovered(BasicTag tag) {
        ScannerHandler.gLogger.putt("NF4Scanner.messageCardDiscovered\n");
		if(tag != null){
			switch(tag.getTagType()){
			case 1:
                showToast("Mifare Classic 1K card detected.");
				break;
			case 2:
                showToast("Mifare Classic 4K card detected.");
				break;
			case 3:
                showToast("Mifare Ultralight card detected.");
				break;
			case 4:
                showToast("15693 card detected.");
				break;
            case 6:
                showToast("LF PROX card detected.");
                m_chip.startReadNDEF();
                break;
			case 0:
                showToast("Undefined card type detected");
				break;
			}			
		} else {
            showToast("Unable to get ATR of tag");
		}
	}

	@Override
	public void processHash(String strHash) {
		ScannerHandler.gLogger.putt("NF4Scanner.processHash %s\n", strHash);
        if (isTW4BLE) {
            if (strHash.contains(".")) {
                int index = strHash.lastIndexOf(".");
                if (index > 0) {
                    String clearHash = strHash.substring(0, index + 1 + 32);
                    showToast("Hash (" + clearHash + ")");
                    ScannerHandler.gLogger.putt("NF4Scanner.processHash clear hash %s\n", clearHash);

                    sendString(118, -1, clearHash);
                }
            }
        }
	}

	@Override
	public void writeAfiResult(boolean success) {
		if(success){
			sendWriteAFIResponse(0);
		} else {
			sendWriteAFIResponse(1);
		}			
		m_bAFI = 0;		
	}

    @Override
    public void jobDone(int job, int result) {
        ScannerHandler.gLogger.putt("NF4Scanner.jobDone: %d=%d\n", job, result);

        // 132: search tag job
        if (job == 132) {
            if (result == 0) {
                ScannerHandler.gLogger.putt("JOB_SEARCH_TAG failed\n");
            } else if (result == 1) {
                // The tag comes from the chip, not from the arguments.
                processSearchTagSuccess(m_chip.getTag());
                // 112: beep job
                if ( scan_params.bBeep && m_chip != null ) {
                    m_chip.startJob(112);
                }
            }
        }

        // 102: read user data job; 1 and the data when it was read, 0 when not
        if (job == 102 && m_bReadUserDataForAnswer) {
            // Cleared first, so later results of job 102 go back to normal posting.
            m_bReadUserDataForAnswer = false;
            showProgress(false, null);
            sendString(174, result == 1 ? 1 : 0, result == 1 ? m_chip.getTag().getUserData() : null);
        } else if (job == 102) {
            showProgress(false, null);
            // On failure, a partial read is still posted when isCurGenuine is true. On success the
            // data is posted and a beep starts if enabled.
            if (result == 0) {
                ScannerHandler.gLogger.putt("Task TASK_GET_USER_DATA failed\n");
                String strUserData = m_chip.getTag().getUserData();
                if (strUserData != null && strUserData.length() > 0) {
                    showToast("Full user data not received but get a portion of user data");
                    if (isCurGenuine) {
                        postUserData(strUserData);
                    }
                } else {
                    showToast("Get user data failed");
                }
            } else if (result == 4) {
                showToast("Can't read user data (Unable to read tag info blocks)");
            } else if (result == 6) {
                showToast("Sorry\nCan't read user data for this tag type");
            } else if (result == 1) {
                String strUserData = m_chip.getTag().getUserData();
                if (strUserData != null) {
                    postUserData(strUserData);
                    if ( scan_params.bBeep && m_chip != null ) {
                        m_chip.startJob(112);
                    }
                }
            }
        }

        // 103: read NDEF data job
        if (job == 103) {
            showProgress(false, null);
            if (result == 0) {
                ScannerHandler.gLogger.putt("Task JOB_READ_NDEF_DATA failed\n");
                // NDEF read failures reuse the user-data failure text.
                showToast("Get user data failed");
            } else if (result == 4) {
                showToast("Can't read NDEF (Unable to read tag info blocks)");
            } else if (result == 6) {
                showToast("Sorry\nCan't read NDEF for this tag type");
            } else if (result == 1) {
                String strUserData = m_chip.getTag().getUserData();
                if (strUserData != null) {
                    postUserData(strUserData);
                    if ( scan_params.bBeep && m_chip != null ) {
                        m_chip.startJob(112);
                    }
                }
            }
        }

        if (job == 101) {
            ScannerHandler.gLogger.putt("Task JOB_SCANNER_SETUP\n");
            // A failed setup only hides the progress. The config timer keeps running, and its
            // timeout calls configNotFinished.
            if (result == 0) {
                showProgress(false, null);
                ScannerHandler.gLogger.putt("Task JOB_SCANNER_SETUP failed\n");
            } else {
                // In BLE mode, setup finishes only after hash job 133; otherwise it finishes here.
                if(isTW4BLE){
                    // 133: read hash job
                    m_chip.startJob(133);
                } else {
                    setupFinished();
                }
            }
        }

        if (job == 133) {
            ScannerHandler.gLogger.putt("Task JOB_READ_HASH\n");
            // Setup finishes after the hash job whatever its result.
            setupFinished();
        }

        // 129: write user data job
        if (job == 129) {
            showProgress(false, null);
            if (result == 0) {
                ScannerHandler.gLogger.putt("Task JOB_WRITE_USER_DATA failed\n");
                showToast("Write user data failed");
                // Results go out as message 129: 0 for each listed failure and 1 on success. Other
                // result codes send nothing but still get the failure dialog.
                SendMessage(129, 0, null);
            } else if (result == -13) {
                showToast("Can't write data on Tag. Tag is locked");
                SendMessage(129, 0, null);
            } else if (result == 4) {
                showToast("Can't write data on Tag. Unable to read tag info");
                SendMessage(129, 0, null);
            } else if (result == 6) {
                showToast("Sorry\nCan't write user data for this tag type");
                SendMessage(129, 0, null);
            } else if (result == 1) {
                showToast("Data was written successfully...");
                SendMessage(129, 1, null);
            }
            showConformationDialogWithTapOkToSearchTag(result == 1 ? "User Data write success" : "User Data write failed");
        }

        // 130: write NDEF data job
        if (job == 130) {
            showProgress(false, null);
            if (result == 0) {
                ScannerHandler.gLogger.putt("Task JOB_WRITE_NDEF_DATA failed\n");
                showToast("Write NDEF data failed");
                SendMessage(129, 0, null);
            } else if (result == -13) {
                ScannerHandler.gLogger.putt("Task JOB_WRITE_NDEF_DATA Tag is locked\n");
                showToast("Can't write data on Tag. Tag is locked");
                SendMessage(129, 0, null);
            } else if (result == 4) {
                showToast("Can't write data on Tag. Unable to read tag info");
                SendMessage(129, 0, null);
            } else if (result == 6) {
                showToast("Sorry\nCan't write NDEF for this tag type");
                SendMessage(129, 0, null);
            } else if (result == 1) {
                ScannerHandler.gLogger.putt("Task JOB_WRITE_NDEF_DATA Data (NDEF) was written successfully\n");
                showToast("Data (NDEF) was written successfully");
                SendMessage(129, 1, null);
            }
            showConformationDialogWithTapOkToSearchTag(result == 1 ? "NDEF write success" : "NDEF write failed");
        }

        // 131: write NDEF data with read check job
        if (job == 131) {
            showProgress(false, null);
            if (result == 0) {
                ScannerHandler.gLogger.putt("Task JOB_WRITE_NDEF_DATA_WITH_READ_CHECK failed\n");
                showToast("Write NDEF data with read check failed");
                SendMessage(130, 0, null);
            } else if (result == -13) {
                showToast("Can't write data on Tag. Tag is locked");
                SendMessage(130, 0, null);
            } else if (result == 4) {
                showToast("Can't write data on Tag. Unable to read tag info");
                SendMessage(130, 0, null);
            } else if (result == 6) {
                showToast("Sorry\nCan't write NDEF for this tag type");
                SendMessage(130, 0, null);
            } else if (result == 1) {
                showToast("Data (NDEF) was written successfully with read check...");
                SendMessage(130, 1, null);
            }
            showConformationDialogWithTapOkToSearchTag(result == 1 ? "NDEF write success" : "NDEF write failed");
        }


        // Every reported job, beeps and searches included, ends here. Either the setup deferred by
        // startConfig starts now, or searching restarts, which does nothing while a chip job is
        // still running.
        if(isWaitingJobFinish){
            isWaitingJobFinish = false;
            startScannerSetup();
        } else {
            startTagSearching();
        }
    }

	/**
	 * AFI to write on the next tag found; 0 means none is pending.
	 */
	private byte m_bAFI = 0;
	/**
	 * Only stores the value; processSearchTagSuccess performs the write.
	 */
	public void writeAFI(byte afi) {
		ScannerHandler.gLogger.putt("NF4writeAFI: 0x%X\n", afi);
		m_bAFI = afi;		
	}

	/**
	 * Blocks to read from the next tag for an answered read request; 0 means none is pending.
	 */
	private int m_iReadUserDataBlocks = 0;
	private boolean m_bReadUserDataForAnswer = false;

	/**
	 * Only stored here, like the writes: the next tag found is read from the start of its user
	 * memory, iLength blocks.
	 */
	@Override
	public void readUserData(String strTag, int iOffset, int iLength) {
		ScannerHandler.gLogger.putt("NF4readUserData: %d blocks\n", iLength);
		m_iReadUserDataBlocks = iLength;
	}

	/**
	 * Only stores the request. A later call replaces an earlier one that has not been written yet,
	 * and the data is written to the next tag found.
	 */
	public void writeUserData(String strTagType, String strUserData, int nStartAddr) {
		ScannerHandler.gLogger.putt("NF4writeUserData: %s (%d)\n", strUserData, strUserData.length());
		m_strUserDataToWriteOnTag = strUserData;
        m_iWriteAddr = nStartAddr;
	}

	@Override
	public void writeNDEFMessage(String strTagType, byte[] data, int nStartAddr){
        ScannerHandler.gLogger.putt("NF4writeNDEFMessage: %s (%d)\n", Arrays.toString(data), data.length);
        m_iWriteAddr = nStartAddr;
        // Copied, so later changes to the caller's array do not alter what gets written.
        m_byteNDEFMessageToWriteOnTag = data.clone();
	}

    @Override
    public void writeNDEFMessageWithReadCheck(String strTagType, byte[] data, int nStartAddr){
        ScannerHandler.gLogger.putt("NF4writeNDEFMessageWithReadCheck: %s (%d)\n", Arrays.toString(data), data.length);
        m_byteNDEFMessageToWriteOnTag = data.clone();
        m_iWriteAddr = nStartAddr;
        // The flag makes processSearchTagSuccess start the write with a read check. Both NDEF
        // request kinds share the same pending message and address.
        isWriteNDEFWithCheck = true;
    }

	@Override
	public void releaseResource() {
		super.releaseResource();

        // Stops the config timer so configNotFinished cannot fire after release.
        stopNF4ConfigTimer();
	}

    /**
     * Set by startConfig when a chip job is running; jobDone clears it and then runs setup.
     */
    private boolean isWaitingJobFinish;
    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public void showConformationMessage(String title) {
        ScannerHandler.gLogger.putt("NF2Scanner.showConformationMessage: %s\n", title);
        showConformationDialog(title);
    }

    @Override
    public String getScannerWorkingModeFromDB() {
        // Returns the value held in scan_params; nothing is read from storage here.
        SdmHandler.gLogger.putt("getScannerWorkingModeFromDB: %s\n", scan_params.scanner_working_mode);

        return scan_params.scanner_working_mode;
    }

    @Override
    public void setScannerWorkingMode(String scanner_working_mode) {
        scan_params.scanner_working_mode = scanner_working_mode;
        // Stores the mode in scan_params before applying it, so getScannerWorkingModeFromDB
        // returns the new value.
        setScannerMode(scan_params.scanner_working_mode);
    }

    /**
     * Returns true when a search was started or scheduled. Returns false when the chip or its job
     * is missing or a job is running.
     */
    public boolean startTagSearching(){
        ScannerHandler.gLogger.putt("NF4Scanner.startTagSearching\n");
        if(m_chip != null && m_chip.job != null && !m_chip.job.isRunning()) {
            if(tagTypes > 0){ //compensate tag type count if !0
                // The delay is 20 ms for each tag type not enabled; 10 types with 4 enabled gives
                // 120 ms. The search is posted to the main looper, and when tagTypes is 0 it
                // starts at once.
                int delay = (20 * (tagTypes - enabledTagTypes));
                ScannerHandler.gLogger.putt("NF4Scanner.startTagSearching delay %d\n", delay);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        m_chip.startJob(132);
                    }
                }, delay);
            } else {
                m_chip.startJob(132);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void processFWVersion(String strFWVersion) {
        // Shows the version and forwards it as message 111.
        showToast(String.format("Reader Information: "+strFWVersion));
        sendString(111, -1, strFWVersion);
    }

    /**
     * May be called when nothing is scheduled. It cancels both the task and the timer and sets the
     * static fields to null.
     */
    protected void stopNF4ConfigTimer() {
        ScannerHandler.gLogger.putt("ScannerNF4.stopResponseTimer\n");

        if (taskNF4ConfigTimeout != null) {
            taskNF4ConfigTimeout.cancel();
            taskNF4ConfigTimeout = null;
        }

        if (timerNF4ConfigTimeout != null) {
            timerNF4ConfigTimeout.cancel();
            timerNF4ConfigTimeout = null;
        }
    }
}

/*
 * Drives a serial RFID reader by turning jobs into task lists and tasks into queued reader
 * commands, then turning each text reply back into tag data or the next step. startJob fills a
 * ChipJob with task ids and startTask fills the current task with command codes. sendCommand
 * stores the code in lastSentCmd and hands the bytes from getCommandData to the parent, while
 * newData passes each reply to processTransferCommand, which dispatches on lastSentCmd. Each
 * handler either calls isStartNewCommandOrTask to move on or calls endJob with a result code.
 * Calls share state in the current tag, the block cursor m_Lsb, the MIFARE key type, the operating
 * mode and the CSN remembered before a write.
 */
package com.garrobex.scanners.nf4;

import app.nfc.tag.ChipJob;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garrobex.scanners.RfidScanner;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.pacsprofiles.BaseFormat;
import com.garrobex.serialdevicemanager.pacsprofiles.PACSProfileEngine;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * job, m_Task, m_Tag, parent, the key maps and the default-key helpers are inherited. Handlers
 * here reach their fields directly, so the call order set by startJob and startTask decides what
 * state each handler sees.
 */
public class TWN4Chip extends BasicChip implements BasicTagInterface {

    /**
     * Reader command codes handled by this class. They are the values switched on in
     * getCommandData and in processTransferCommand, where lastSentCmd selects the reply handler.
     */
    public static final int CMD_15693_GET_SYSTEM_INFO = 0x51;
    public static final int CMD_15693_WRITE_AFI = 0x50;

    /**
     * SMART is the starting mode. A reply to a firmware-version request switches the mode, and the
     * mode decides which jobs startJob accepts and whether replies with no active job are read as
     * a CSN.
     */
    enum OperatingMode {
        SMART, DIRECT
    }

    /**
     * Values of the status byte taken from each reply. CMD_SET_TAG_TYPES is the exception: it
     * treats 0 as success.
     */
    protected static final int RESPONSE_FAILED = 0;
    protected static final int RESPONSE_SUCCESS = 1;
    /**
     * Also serves as the block cursor. The read and write loops advance it through the tag's
     * next-block methods, and a negative value ends a read.
     */
    protected int m_Lsb = 0; // low significant byte of address of block
    protected int m_Msb = 0; // Most significant byte of address of block
    /**
     * Holds KEYA or KEYB. A failed authentication moves it from A to B, and it goes back to KEYA
     * after a success or after both keys fail.
     */
    protected int m_iMifareKeyType = 0; // type of key used to authenticate
    // sector

    protected boolean m_bCardIsPresent = false;

    /**
     * Values stored in m_iMifareKeyType and passed to cardAuthenticateMifare as the key selector.
     */
    public static final int KEYA = 0x0;
    public static final int KEYB = 0x1;

    private static final boolean D = true;

    public static final int CMD_CARD_ATR = 5;

    public static final int CMD_MIB_ENABLE_ISO14443A = 20;
    public static final int CMD_MIB_DISABLE_ISO14443A = 21;
    public static final int CMD_MIB_READ_ISO14443A_STATE = 22;

    public static final int CMD_MIB_ENABLE_ISO14443B = 23;
    public static final int CMD_MIB_DISABLE_ISO14443B = 24;
    public static final int CMD_MIB_READ_ISO14443B_STATE = 25;

    public static final int CMD_MIB_ENABLE_ICLASS14443B = 29;
    public static final int CMD_MIB_DISABLE_ICLASS14443B = 30;
    public static final int CMD_MIB_READ_ICLASS14443B_STATE = 31;

    public static final int CMD_MIB_ENABLE_ICLASS15693 = 32;
    public static final int CMD_MIB_DISABLE_ICLASS15693 = 33;
    public static final int CMD_MIB_READ_ICLASS15693_STATE = 34;

    public static final int CMD_MIB_ENABLE_ISO15693 = 35;
    public static final int CMD_MIB_DISABLE_ISO15693 = 36;
    public static final int CMD_MIB_READ_ISO15693_STATE = 37;

    public static final int CMD_MIB_ENABLE_BLE = 42;
    public static final int CMD_MIB_DISABLE_BLE = 43;
    public static final int CMD_MIB_READ_BLE_STATE = 44;

    public static final int CMD_MIB_ENABLE_PROX = 39;
    public static final int CMD_MIB_DISABLE_PROX = 40;
    public static final int CMD_MIB_READ_PROX_STATE = 41;

    public static final int CMD_MIB_DISABLE_FELICA = 27;
    public static final int CMD_MIB_ENABLE_FELICA = 26;
    public static final int CMD_MIB_READ_FELICA_STATE = 28;

    public static final int CMD_MIB_DISABLE_CONFIG_CARD = 46;
    public static final int CMD_MIB_ENABLE_CONFIG_CARD = 45;
    public static final int CMD_MIB_READ_CONFIG_CARD_STATE = 47;


    public static final int CMD_MIB_APPLY_CHANGES = 58;

    public static final int CMD_HID_iCLASS_GET_PACS = 0x40;



    public static final int CMD_CARD_PROCESS_KEYB_WEDGE = 0x3f;

    public static final int CMD_SET_TAG_TYPES = 0x4f;

    public static final int CMD_MIB_14A_TX_BAUD_RATE = 0x3d;

    public static final int CMD_MIB_14A_RX_BAUD_RATE = 0x3c;


    public static final int CMD_MIFARE_ATQA = 11;

    public static final int CMD_FS_MOUNT = 0x45;

    public static final int CMD_FS_READ_HASH_DIRECT = 0x49;
    public static final int CMD_FS_READ_HASH_SMART = 0x44;

    public static final int CMD_FW_CLOSE_HASH_FILE = 0x47;

    public static final int CMD_FW_OPEN_HASH_FILE = 0x46;

    public static final int CMD_GET_LAST_ERROR = 0x48;

    public static final int CMD_DEFIRE_SELECT_NDEF_APP = 0x4a;

    public static final int CMD_DEFIRE_READ_NDEF_CC = 0x4c;
    public static final int CMD_DEFIRE_READ_NDEF_APP = 0x4d;

    public static final int CMD_DEFIRE_SELECT_NDEF_CC = 0x4b;

    public static final int CMD_MIB_ENABLE_PIV_APPLICATION = 0x3b;

    public static final int CMD_MIB_SEOS_DATA_FORMAT = 0x3e;



    /**
     * Basic card, firmware, key and secure-channel command codes. They share one numbering space
     * with the constants above, because lastSentCmd holds any of them.
     */
    public static final int CMD_CARD_POWERON = 1;
    public static final int CMD_CARD_POWEROFF = 2;
    public static final int CMD_CARD_SEARCH_TAG = 4;
    public static final int CMD_FW_VERSION_SMART_MODE = 66;
    public static final int CMD_FW_VERSION_DIRECT_MODE = 67;

    public static final int CMD_CARD_LOAD_KEY = 6;
    public static final int CMD_CARD_AUTH = 7;
    public static final int CMD_CARD_AUTH_REPEAT = 13;
    public static final int CMD_CARD_NTAG_READ = 14;
    public static final int CMD_CARD_READ_BIN = 8;
    public static final int CMD_CARD_UPDATE_BIN = 9;
    public static final int CMD_MIFARE_SAK = 12;
    public static final int CMD_SAM_GET_VER_INFO = 10;
    public static final int CMD_SECURE_CHANNEL_AUTH1 = 15;
    public static final int CMD_SECURE_CHANNEL_AUTH2 = 16;
    public static final int CMD_SECURE_GET_PACS = 17;
    public static final int CMD_TERMINATE_SECURE_CHANNEL = 18;
    public static final int CMD_BEEP = 65;

    public static final int CMD_CARD_GET_PACS_FOR_LF = 19;

    public static final int CMD_DEFIRE_NDEF_SELECT_PROCEDURE = 0x4e;

    /**
     * Tag for the android.util.Log calls in sendCommand and startTask.
     */
    String TAG = "RS4";
    Context ctx;


    /**
     * The Context is kept for the PACS profile engine and for building the tag-type command.
     */
    public TWN4Chip(BasicChipInterface p, Context ctx) {
        super(p);
        this.ctx = ctx;
        gLogger.putt("CK51x7Chip chip object created\n");
    }

    /**
     * Parses two hex characters into a byte and returns -1 if they cannot be parsed. "FF" also
     * yields -1, so callers cannot tell that value apart from a parse failure. Longer input is
     * masked to its low byte: "1A2" becomes 0xA2.
     */
    private byte getByteFromStrPair(String str) {
        byte bResult = -1;
        try {
            bResult = (byte) (Integer.parseInt(str, 16) & 0xFF);
        } catch (NumberFormatException ex) {
            gLogger.putt("getByteFromStrPair: %s\n", ex.getMessage());
        }
        return bResult;
    }

    /**
     * Cuts a bit field out of a hex string and returns it as a number. For example, "0F3A" becomes
     * the bits 0000111100111010; with start 4 and count 8 the field is 11110011, which is 243. If
     * the field does not fit, the method shows a dialog and returns -1.
     */
    private long getFACDecValue(int startBit, int bitCount, String data) {
        gLogger.putt("TWN4 getFACDecValue correct data start %d, count %d\n",startBit,bitCount);
        String binaryChain = hexToBinary(data);
        // The test is strict: startBit + bitCount must be less than the padded bit length, so a
        // field that ends exactly on the last bit is refused.
        if (((startBit + bitCount)) < binaryChain.length()) {
            gLogger.putt("TWN4 getFACDecValue correct data %s\n", binaryChain);
            String part = binaryChain.substring(startBit, startBit + bitCount);
            long decResult = Long.parseLong(part, 2);
            gLogger.putt("TWN4 getFACDecValue result %s\n", decResult);
            return decResult;
        } else {
            parent.showConformationMessage("Unable to get FAC data.\n" +
                    "Invalid FAC setting.\n" +
                    "Please use FAC settings.");
            gLogger.putt("TWN4 getFACDecValue Unable to get FAC data (start bit = %d and bit count = %d not correct)\n", startBit, bitCount);
            return -1L;
        }
    }

    /**
     * Works the same way as getFACDecValue, but its error dialog names the credential format so
     * the user knows which PAC profile to fix.
     */
    private long getPACKDecValue(int startBit, int bitCount, String data, String profileName) {
        gLogger.putt("TWN4 getPACKDecValue correct data start %d, count %d\n",startBit,bitCount);
        String binaryChain = hexToBinary(data);
        if (((startBit + bitCount)) < binaryChain.length()) {
            gLogger.putt("TWN4 getPACKDecValue correct data %s\n", binaryChain);
            String part = binaryChain.substring(startBit, startBit + bitCount);
            long decResult = Long.parseLong(part, 2);
            gLogger.putt("TWN4 getPACKDecValue result %s\n", decResult);
            return decResult;
        }
        else
        {
            parent.showConformationMessage("Unable to get PAC data.\n" +
                    "Invalid PAC Profile setting for "+profileName+" credential.\n" +
                    "Please use PAC wizard to setup PAC Profile for this credential.");
            gLogger.putt("TWN4 getPACKDecValue Unable to get PAC data (start bit = %d and bit count = %d not correct)\n", startBit, bitCount);
            return -1L;
        }
    }

    /**
     * Parses up to four hex characters into a short and returns -1 on failure. "0180" gives 384,
     * and "FFFF" gives -1, the same as a parse error.
     */
    private short getShortFromStrPair(String str) {
        short sResult = -1;
        try {
            sResult = (short) (Integer.parseInt(str, 16) & 0xFFFF);
        } catch (NumberFormatException ex) {
            gLogger.putt("getShortFromStrPair: %s\n", ex.getMessage());
        }
        return sResult;
    }



    /**
     * Runs after task 9 has read the tag-info blocks. It decides whether the job goes on: jobs
     * 0x66 and 0x67 are set up to read the user data, and the write jobs 0x81 to 0x83 go on only
     * when the tag reports that it is writable.
     */
    private void handleTagInfoData(int result) {
        gLogger.putt("TWN4  handleTagInfoData\n");
        // A failed read of the info blocks ends the job with code 4.
        if (result == RESPONSE_FAILED) {
                gLogger.putt("TWN4 handleTagInfoData done with result: %d\n", result);
                endJob(4);
                return;
            } else {
                // If no user data was collected, neither branch runs, so the job is neither
                // advanced nor ended here.
                String str = getTag().getUserData();
                if (str != null) {
                    gLogger.putt("TWN4  handleTagInfoData = %s\n",str);
                    byte[] buffer = getTag().getUserDataByteArray();
                    // The tag must parse its info blocks first, because the writability check
                    // below reads the result of that parse.
                    getTag().parseTagDataInfoBlocks(buffer);
                    if (getTag().isTagDataShowsThatWeCanWriteDataOnTag()) {
                        gLogger.putt("TWN4  handleTagInfoData ta show that we can write\n");
                        // endTask must come before startTask, because startTask refuses to replace
                        // a task that is still active.
                        int next = job.getNextTask();
                        if (next >= 0) {
                            m_Task.endTask();
                            // The tag is told how to set up the next task: read jobs skip the info
                            // parameters, and write jobs switch to write-after-info parameters.
                            if (job.getJobId() == 0x67 || job.getJobId() == 0x66) {
                                m_Tag.setReadUserDataWithoutTagInfoParameters();
                            } else if (job.getJobId() == 0x82 || job.getJobId() == 0x81 || job.getJobId() == 0x83) {
                                m_Tag.setWriteDataAfterGetTagInfoParameters();
                            }
                            startTask(next);
                        } else {
                            endJob(1);
                        }
                    } else {
                        gLogger.putt("TWN4  TASK_GET_TAG_INFO_DATA_BLOCKS we can't write so we check fo read \n");
                        int next = job.getNextTask();
                        if (next >= 0) {
                            m_Task.endTask();
                            // A write job on a tag that cannot be written ends with -13 instead of
                            // going on to the write task.
                            if (job.getJobId() == 0x81 || job.getJobId() == 0x82 || job.getJobId() == 0x83) {
                                endJob(-13); //  SHOW MESSAGE THAT WE CAN NOT WRITE ON THIS TAG
                            } else {
                                if (job.getJobId() == 0x67 || job.getJobId() == 0x66) {
                                    m_Tag.setReadUserDataWithoutTagInfoParameters();
                                } else if (job.getJobId() == 0x82 || job.getJobId() == 0x81) {
                                    m_Tag.setWriteDataAfterGetTagInfoParameters();
                                }
                                startTask(next);
                            }
                        } else {
                            endJob(1);
                        }
                    }
                }
            }

    }

    /**
     * Turns each pair of hex characters into one char, so "5457" becomes "TW". A null input
     * returns null, and an odd length throws when the last substring runs past the end.
     */
    public static String hexStingToAscii(String hexStr) {
        StringBuilder output = new StringBuilder("");

        if (hexStr != null) {
            for (int i = 0; i < hexStr.length(); i += 2) {
                String str = hexStr.substring(i, i + 2);
                output.append((char) Integer.parseInt(str, 16));
            }
            return output.toString();
        } else {
            return null;
        }
    }

    /**
     * Converts exactly two hex characters to a byte and returns 0 for any other length. For
     * example, "A5" gives (10 << 4) + 5 = 165, which is stored as the byte -91.
     */
    public static byte hexStringToByte(String s) {
        if (s.length() == 2) {
            return (byte) ((Character.digit(s.charAt(0), 16) << 4)
                    + Character.digit(s.charAt(1), 16));
        } else {
            return (byte) 0;
        }


    }

    /**
     * Converts hex to binary and pads the front with zeros up to a multiple of 8 bits. Leading
     * zero bytes of the input are lost, because BigInteger drops them: "001F" gives "00011111",
     * not 16 bits. A leading '-' is accepted, because BigInteger parses signed values.
     */
    public static String hexToBinary(String hex) {

        BigInteger bigInteger = new BigInteger(hex, 16);
        String yourBinary = bigInteger.toString(2);
        Integer size = yourBinary.length();
        // Example: "1F" is 31, or "11111". That is 5 bits, 5 % 8 = 5, so 3 zeros are prepended to
        // give "00011111".
        if (size % 8 == 0) {
        } else {
            size = size % 8;
            size = 8 - size;
            for (int i = 0; i < size; i++) {
                yourBinary = "0" + yourBinary;
            }
        }

        return yourBinary;
    }

    /**
     * Linear search that returns the index of the first matching byte, or -1.
     */
    static int indexOf(byte[] array, byte target) {
        for (int i = 0; i < array.length; i++) {
            if (target == array[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Jobs 0x65, 0x68 and 0x69 count as setup jobs, and only while the job is active.
     * processCardRemoved uses this to end them.
     */
    private boolean isInActiveScannerSetupJob() {
        boolean isInActiveTask = false;
        if (job != null && job.isActive()) {
            isInActiveTask =
                    (job.getJobId() == 0x68) | (job.getJobId() == 0x69) | (job.getJobId() == 0x65);
        }
        return isInActiveTask;
    }


    /**
     * Uses the startBit and bitCount fields from setFacReadParams, not the card's bit count. The
     * result is never null, so a bad range reaches the caller as -1 and is stored as the FAC
     * string "-1".
     */
    private Long processFAC(String pcsStr) {
        gLogger.putt("TWN4 processFAC %s %d, %d\n", pcsStr, startBit, bitCount);
        return getFACDecValue(startBit, bitCount, pcsStr);
    }

    /**
     * Reloads the PACS profile on each call and picks the format whose bit length equals the
     * card's. The loop does not break, so when several formats match, the last one wins. The
     * method returns null when no format matches, and the caller then leaves PACS unset.
     */
    private Long processPacsWithProfile(String pcsStr, int bitCount) {
        gLogger.putt("TWN4 processPacsWithProfile %s, %d\n", pcsStr,  bitCount);
        PACSProfileEngine PACSEngine = PACSProfileEngine.getInstance(ctx);
        PACSEngine.loadProfile();
        BaseFormat workFormat = null;
        // The parameter bitCount here hides the field of the same name, so FAC and PACS decoding
        // can use different bit counts.
        for (BaseFormat fmt : PACSEngine.m_profile.getFormats()) {
            if (fmt.getBitFormat() == bitCount) {
                workFormat = fmt;
            }
        }
        if (workFormat != null) {
            return getPACKDecValue(workFormat.getStart_bit(), workFormat.getBitCount(), pcsStr, workFormat.getBitFormatFromType(workFormat.getBitFormat()));
        } else {
            return null;
        }
    }


    /**
     * Routes the end of a read. Task 9 hands over to handleTagInfoData. Job 0x83 compares what it
     * wrote with what it read back and ends with 1 or 0. Any other read goes on to the next task,
     * or ends the job with 1 when no task is left.
     */
    private void processReadEnd() {
        gLogger.putt("Data was read successfully\n");
        if (m_Task.getTaskId() == 9) {
            // parsing tag info block
            handleTagInfoData(1);
        } else if (job.isActive() && job.getJobId() == 0x83) {
            if (BasicTag.isWriteNDEFDataAndReadTheSame(m_Tag.getLastOriginalWriteUserData(), m_Tag.getUserDataByteArray())) {
                endJob(1);
            } else {
                endJob(0);
            }
        } else {
            int next = job.getNextTask();
            if (next >= 0) {
                m_Task.endTask();
                startTask(next);
            } else {
                endJob(1);
            }
        }
    }

    /**
     * Drops the first six hex characters of the payload: the tag-type byte and the two bytes after
     * it. The result starts at the same reply offset, 10, that the low-frequency branches cut
     * directly. A payload of six characters or fewer gives null.
     */
    private String processSearchTagResponseAndRemoveIDLength(String payloadStr) {
        String result = null;
        if (payloadStr.length() > 6) {
            result = payloadStr.substring(6, payloadStr.length());
            gLogger.putt("TWN4.processSearchTagResponseAndRemoveBitCountAndLength %s\n", result);
        } else {
            gLogger.putt("TWN4.processSearchTagResponseAndRemoveBitCountAndLength not correct data!!!\n");
        }
        return result;
    }

    /**
     * Sends any command still queued in the current task before moving on. For job 0x83, the tag
     * is switched to NDEF read parameters before the read-back task starts.
     */
    private void processWriteEnd() {
        gLogger.putt("All data was write successfully , job id= %d\n", job.getJobId());
        int next = m_Task.getNextCommand();
        if (next >= 0) {
            sendCommand(next);
        } else {
            next = job.getNextTask();
            if (next >= 0) {
                if (job.getJobId() == 0x83) {
                    m_Tag.setReadNDEFWithoutTagInfoParameters();
                }
                m_Task.endTask();
                startTask(next);
            } else {
                endJob(1);
            }
        }
    }




    /**
     * Builds the request bytes for a command code and returns null for codes with no case. Block
     * commands read m_Lsb, m_Msb, m_iMifareKeyType and m_KeyNum, so those must be set before
     * sendCommand is called.
     */
    public byte[] getCommandData(int cmd) {
        byte[] result = null;

        gLogger.putt("getCommandData: %d\n",  cmd);

        switch(cmd) {

            case CMD_MIFARE_ATQA:
                result = CardCommands.getATQA_ISO14443A();
                break;

            case CMD_MIFARE_SAK:
                result = CardCommands.getSAK_ISO14443A();
                break;

            case CMD_BEEP:
                result = CardCommands.getBeepCommand();
                break;

            case CMD_FW_VERSION_SMART_MODE:
                result = CardCommands.getVersionString();
                break;

            case CMD_FW_VERSION_DIRECT_MODE:
                result = CardCommands.getVersionStringDirectMode();
                break;

            case CMD_FS_READ_HASH_SMART:
                result = CardCommands.FSReadBytesHash();
                break;

            case CMD_FS_MOUNT:
                result = CardCommands.FSMount();
                break;

            case CMD_FW_OPEN_HASH_FILE:
                result = CardCommands.FSOpen();
                break;

            case CMD_GET_LAST_ERROR:
                result = CardCommands.GetLastError();
                break;

            case CMD_FS_READ_HASH_DIRECT:
                result = CardCommands.getReadHashDirect();
                break;

            case CMD_DEFIRE_SELECT_NDEF_APP:
                result = CardCommands.TagSettingCommands.selectNdefApplication();
                break;

            case CMD_DEFIRE_SELECT_NDEF_CC:
                result = CardCommands.TagSettingCommands.selectNdefCapabilityContainer();
                break;

            case CMD_DEFIRE_READ_NDEF_CC:
                result = CardCommands.TagSettingCommands.readNdefCapabilityContainer();
                break;

            case CMD_SET_TAG_TYPES:
                result = CardCommands.prepairSetTagTypes(ctx);
                break;


            case CMD_CARD_SEARCH_TAG: /** LF*/
                result = CardCommands.searchTag();
                break;

            case CMD_HID_iCLASS_GET_PACS:
                result = CardCommands.cardHidiClassGetProx();
                break;

            case CMD_FW_CLOSE_HASH_FILE:
                result = CardCommands.FSClose();
                break;

            case CMD_CARD_AUTH:
            case CMD_CARD_AUTH_REPEAT:

                // A first attempt looks up the key number for the block and stores it in m_KeyNum.
                // CMD_CARD_AUTH_REPEAT reuses the m_KeyNum that the failure handler in
                // processTransferCommand has just set.
                if (cmd == CMD_CARD_AUTH) {
                    m_KeyNum = getKeyForBlock(m_Lsb);
                    gLogger.putt("CMD_CARD_AUTH m_KeyNum %d\n", m_KeyNum);
                    byte[] key = getKey(m_KeyNum);
                    result = CardCommands.cardAuthenticateMifare(
                            m_Lsb, m_iMifareKeyType,
                            key);

                } else {
                    byte[] key = getKey(m_KeyNum);
                    result = CardCommands.cardAuthenticateMifare(
                            m_Lsb,m_iMifareKeyType,
                            key);
                }
                break;

            case CMD_CARD_READ_BIN:
                // Tag types 3 and 8 use the Ultralight read, type 4 uses the ISO 15693 read, and
                // type 1 uses the MIFARE Classic block read. Other types use the generic read with
                // both address bytes and the tag's block length.
                if (m_Tag.getTagType() == 3 || m_Tag.getTagType() == 8) {
                    result = CardCommands.cardReadBinaryUltralight(m_Lsb);
                } else if (m_Tag.getTagType() == 4) {
                    result = CardCommands.cardReadBinary15693(m_Lsb);
                } else if (m_Tag.getTagType() == 1) {
                    result = CardCommands.MifareClassic_ReadBlock(m_Lsb);
                } else {
                    result = CardCommands.cardReadBinary(
                            m_Msb, m_Lsb,
                            m_Tag.getBlockLength());
                }
                break;
            case CMD_DEFIRE_READ_NDEF_APP:

                result = CardCommands.TagSettingCommands.readNdefFile(m_Lsb, m_Tag.getBlockLength());
                break;
            case CMD_CARD_UPDATE_BIN:

                // Takes the next piece of the pending write data and lets the tag format it before
                // the per-type write command is built.
                byte[] data = getWriteUserDataPortion();
                if (data != null) {
                    byte[] dataToWrite = m_Tag.formatWriteData(data);
                    if (m_Tag.getTagType() == 3 || m_Tag.getTagType() == 8) {
                        result = CardCommands.cardWriteBinaryUltralight(m_Lsb, dataToWrite);
                    } else if (m_Tag.getTagType() == 4) {
                        result = CardCommands.cardWriteBinary15693(m_Lsb, dataToWrite);
                    } else if (m_Tag.getTagType() == 1) {
                        result = CardCommands.MifareClassic_WriteBlock(m_Lsb, dataToWrite);
                    } else {
                        // A tag type with no write command ends the job with 6 and returns null
                        // bytes.
                        endJob(6);
                        result = null;
                    }
                } else {
                    // When no write data is left, the job ends with 0 and the result stays null.
                    endJob(0);
                }
                break;


                case CMD_15693_WRITE_AFI:

                // The AFI value comes from the parent at the time the command is built.
                result = CardCommands.write15693Afi(parent.getWriteAfiByte());
                break;

                case CMD_DEFIRE_NDEF_SELECT_PROCEDURE:
                    // No request is built until TagDESFire.ndefState holds the NDEF file id.
                    byte[] ndefFileId = TagDESFire.ndefState.ndefFileId;
                    if (ndefFileId!=null)
                        result = CardCommands.TagSettingCommands.selectNdefFile(ndefFileId);

                    break;


            case CMD_15693_GET_SYSTEM_INFO:
                result = CardCommands.get15693SystemInformation();
                break;




            default:
                break;


        }

        return result;

    }

    /**
     * Picks the key number for a block. A per-block entry is checked first. For the first block of
     * a sector only, the per-sector entry is checked next. Then the next untried default key is
     * used, and after that m_defaultKeyNum.
     */
    @Override
    public int getKeyForBlock(int block) {

        gLogger.putt("TWN4 getKeyForBlock block = %d\n",block);

        Integer keyNum = m_BlockMap.get(block);
        byte[] key;
        if (keyNum != null) {
            gLogger.putt("TWN4 getKeyForBlock m_BlockMap has key block =%d \n",block);
            return keyNum;
        }

        // With a sector size of 4, block 8 gives 8 % 4 == 0, so sector 2's key is used. Block 9
        // skips the sector map.
        if (block % m_Tag.getSectorSize() == 0) {
            keyNum = m_SectorMap.get(block / m_Tag.getSectorSize());
            if (keyNum != null) {
                gLogger.putt("TWN4 getKeyForBlock m_SectorMap has key block =%d\n",block);
                return keyNum;
            }
        }

        // The key number is the index in DEFAULT_KEYS_ARRAY. List.indexOf compares byte arrays by
        // reference, so a key is found only if it is the same array instance stored there.
        key = getNextDefaultKey();
        if (key != null) {
            gLogger.putt("TWN4 getKeyForBlock getNextDefaultKey\n");
            keyNum = Arrays
                    .asList(BasicTag.DEFAULT_KEYS_ARRAY).indexOf(key);
            gLogger.putt("TWN4 getKeyForBlock getNextDefaultKey keyNum =%d\n",keyNum);
            return keyNum;
        }

        return m_defaultKeyNum;
    }

    public boolean isTagPresent() {
        return m_bCardIsPresent;
    }

    /**
     * Each reply from the reader is handled immediately and returned unchanged.
     */
    @Override
    public byte[] newData(byte[] data) {
        gLogger.putt("TWN4Chip.newData\n");
        processTransferCommand(data);
        return data;
    }


    /**
     * Called when the reader does not answer a command. A missed smart-mode firmware request may
     * lead to direct-mode retries, a missed direct hash read only moves the job on, and every
     * other code is reported to the parent.
     */
    @Override
    public void noResponse(int code) {
        gLogger.putt("TWN4Chip.noResponse %d\n", code);


        switch (code) {

            case CMD_FW_VERSION_SMART_MODE:
                gLogger.putt("TWN4Chip.noResponse CMD_FW_VERSION\n");

                // If the database already says Smart, a missing answer is reported as-is and no
                // direct-mode probe is tried.
                String workingScannerMode = parent.getScannerWorkingModeFromDB();
                if (workingScannerMode != null && workingScannerMode.equalsIgnoreCase("Smart")) {
                    gLogger.putt("TWN4Chip.noResponse SMART mode\n");
                    parent.sendNoResponse();
                } else {
                    gLogger.putt("TWN4Chip.noResponse send get FW for direct mode %d\n", sendGetFWDirectCount);
                    // Each retry uses up one of the sendGetFWDirectCount attempts. Once the count
                    // reaches zero, the missing answer goes to the parent.
                    if (sendGetFWDirectCount > 0) {
                        sendGetFWDirectCount--;
                        int nextTask = job.getNextTask();
                        if (nextTask != -1) {
                            // getNextTask takes task 37 off the job, so it is put back with
                            // insertTask before the direct firmware task 26 is added.
                            if (nextTask == 37) {
                                job.insertTask(37);
                            }
                        }
                        // retry the firmware version request in direct mode
                        job.addTask(26);
                        // If nothing is left to run, the job ends as a success.
                        if (!isStartNewCommandOrTask()) {
                            endJob(1);
                        }
                    } else {
                        parent.sendNoResponse();
                    }
                }


                break;

            case CMD_FS_READ_HASH_DIRECT:
                gLogger.putt("TWN4Chip.noResponse CMD_FS_READ_HASH_DIRECT\n");
                if (!isStartNewCommandOrTask()) {
                    endJob(1);
                }
                break;
            default:
                parent.sendNoResponse();
                break;
        }
    }

    /**
     * Tells the parent, clears the presence flag and ends any active job with code 3. The second
     * check ends a setup job that is still active after the first.
     */
    void processCardRemoved() {
        gLogger.putt("card removed!\n");
        parent.messageCardRemoved();
        m_bCardIsPresent = false;
        if (job != null && job.isActive()) {
            gLogger.putt("card removed but job is active\n");
            endJob(3);
        } else {
            gLogger.putt("card removed task not active\n");
        }

        if (isInActiveScannerSetupJob()) {
            gLogger.putt("card removed isInActiveScannerSetupTask true\n");
            endJob(3);
        } else {
            gLogger.putt("card removed isInActiveScannerSetupTask false\n");
        }
        // m_Tag may be null if no tag has been created yet.
        if (m_Tag != null) {
            m_Tag.setTagPresent(false);
        }
    }

    /**
     * Status byte of the current reply, from getByteFromStrPair, or -1 when the reply is too
     * short.
     */
    private int m_iResponseCode;

    /**
     * Changed only by the firmware-version handlers in processTransferCommand.
     */
    OperatingMode mode = OperatingMode.SMART;

    private boolean isBeepEnable;

    /**
     * CSN of the tag when a write job (129 or 130) started. A later search-tag reply with the same
     * CSN is ignored, so the rewritten tag is not reported as a new arrival.
     */
    String lastTagCSNBeforeWrite;


    /**
     * Maps status codes 0 to 5 to names, and any other value to "Unknown error".
     */
    private String responseCodeToString(int code) {
        String result = "Unknown error";
        switch (code) {
            case 0:
                result = "ERR_NONE";
                break;
            case 1:
                result = "ERR_UNKNOWN_FUNCTION";
                break;
            case 2:
                result = "ERR_MISSING_PARAMETER";
                break;
            case 3:
                result = "ERR_UNUSED_PARAMETERS";
                break;
            case 4:
                result = "ERR_INVALID_FUNCTION";
                break;
            case 5:
                result = "ERR_PARSER";
                break;
        }
        return result;

    }


    /**
     * Handles one reply. The bytes are read as text holding hex characters. Characters 2 to 3 are
     * the status byte and everything from character 4 on is the payload. The switch on lastSentCmd
     * then either queues or sends the next command, moves on through isStartNewCommandOrTask, or
     * ends the job.
     */
    void processTransferCommand(byte[] data) {

        String inputStr = new String(data);
        String payloadStr = null;


        // In direct mode with no active job, the reader sends card numbers on its own, so the
        // whole text is passed on as a CSN.
        if (mode == OperatingMode.DIRECT && !job.isActive()) {
            parent.newCSN(inputStr);
            return;
        }

        // Example: "000180..." gives the status "01" (success) and the payload "80...". A reply of
        // exactly two characters is the status alone, and a reply of three characters is treated
        // as invalid.
        if (data.length == 2) {
            m_iResponseCode = getByteFromStrPair(inputStr.substring(0, 2));
        } else if (data.length >= 4) {
            m_iResponseCode = getByteFromStrPair(inputStr.substring(2, 4));
        } else {
            m_iResponseCode = -1;
        }


        // The direct-mode firmware reply is plain text with no status byte, so -1 is allowed
        // through for that command only.
        if (m_iResponseCode == -1&&lastSentCmd!=CMD_FW_VERSION_DIRECT_MODE) {
            parent.showMessage("Wrong response from scanner");
            return;
        }
        // payloadStr stays null for replies of four characters or fewer. Handlers that call
        // methods on it assume a longer reply.
        if (inputStr.length() > 4) payloadStr = inputStr.substring(4, inputStr.length());


        gLogger.putt("processTransferCommand: %d\n", lastSentCmd);
        gLogger.putt("m_iResponseCode = %02X\n", m_iResponseCode);
        switch (lastSentCmd) {
            case CMD_CARD_SEARCH_TAG: {
                gLogger.putt("response for last command CMD_CARD_GET_CSN\n");

                // Only the search job 132 reads the tag. In other jobs, the search is sent to
                // re-select the card before a queued command, such as a repeated authentication,
                // so the reply just moves the task on.
                if (job.getJobId() != 132) {
                    if (!isStartNewCommandOrTask()) {
                        endJob(1);
                    }
                } else {
                    if (m_iResponseCode == 1) {
                        String CSNStr = null;
                        String pacsStr = null;
                        String facStr = null;

                        gLogger.putt("CMD_CARD_SEARCH_TAG successfully\n");
                        // Reply characters 4 to 5 hold the tag-type byte, which both creates the
                        // tag object and chooses how the rest is read.
                        if (data.length > 5) {
                            byte tagTypeByte = getByteFromStrPair(inputStr.substring(4, 6));
                            String tagTypeStr = getTagTypeString(tagTypeByte);

                            // A new tag object replaces the previous one on each successful
                            // search.
                            m_Tag = BasicTag.createTag(this, tagTypeByte);

                            m_Tag.tagTypeByte = tagTypeByte;

                            int bitCount = 0;
                            // For ISO14443A, the CSN alone is not enough to pick the card class.
                            // ATQA is queued before SAK because the SAK handler needs ATQA to be
                            // set already.
                            if (tagTypeByte == (byte) 0x80) {
                                //ISO14443A tag, get ATQA and SAK
                                CSNStr = processSearchTagResponseAndRemoveIDLength(payloadStr);

                                m_Task.putCommand(CMD_MIFARE_ATQA);

                                m_Task.putCommand(CMD_MIFARE_SAK);
                            } else if (m_Tag.m_iTagType == 6) {
                                bitCount = getByteFromStrPair(inputStr.substring(6, 8));
                                CSNStr = inputStr.substring(10, inputStr.length());

                                parent.showMessage(bitCount + "-bit Card detected");

                                Long pacsValue = processPacsWithProfile(CSNStr, bitCount);
                                pacsStr = pacsValue != null ? String.valueOf(pacsValue) : null;

                                if (isCalculateFAC) {
                                    facStr = processFAC(CSNStr) + "";
                                }
                                parent.rawPAC("PROX " + bitCount + "-bit," + CSNStr);
                            } else if (tagTypeByte == (byte) 0x4C) {
                                bitCount = getByteFromStrPair(inputStr.substring(6, 8));
                                CSNStr = inputStr.substring(10, inputStr.length());

                                parent.showMessage(bitCount + "-bit Card detected");

                                Long pacsValue = processPacsWithProfile(CSNStr, bitCount);
                                pacsStr = pacsValue != null ? String.valueOf(pacsValue) : null;

                                if (isCalculateFAC) {
                                    facStr = processFAC(CSNStr) + "";
                                }
                                parent.rawPAC("ioProx " + bitCount + "-bit," + CSNStr);
                            } else if (tagTypeByte == (byte) 0x84) {
                                CSNStr = inputStr.substring(10, inputStr.length());
                                this.m_Task.putCommand(CMD_HID_iCLASS_GET_PACS);
                                pacsStr = "";
                                facStr = "";
                            } else if (tagTypeByte == (byte) 0x40) {
                                bitCount = getByteFromStrPair(inputStr.substring(6, 8));
                                CSNStr = inputStr.substring(10, inputStr.length());
                                parent.showMessage(bitCount + "-bit Card detected");

                                Long pacsValue = processPacsWithProfile(CSNStr, bitCount);
                                pacsStr = pacsValue != null ? String.valueOf(pacsValue) : null;

                                if (isCalculateFAC) {
                                    facStr = processFAC(CSNStr) + "";
                                }
                                parent.rawPAC("EM4x02/CASI-RUSCO " + bitCount + "-bit," + CSNStr);
                            } else if (tagTypeByte == (byte) 0x82) {
                                CSNStr = processSearchTagResponseAndRemoveIDLength(payloadStr);

                                if (this.m_Task != null) {
                                    this.m_Task.putCommand(CMD_15693_GET_SYSTEM_INFO);
                                }
                                facStr = "";
                            } else {

                                CSNStr = processSearchTagResponseAndRemoveIDLength(payloadStr);
                                facStr = "";
                            }


                            // Empty strings count as missing, so a field is set only when its
                            // branch produced a value.
                            if (CSNStr != null && CSNStr.length() > 0) {
                                m_Tag.setCSN(String.valueOf(CSNStr));
                                if (job != null && job.getJobId() != 130) {
                                    job.getJobId();
                                }
                            }
                            if (pacsStr != null && pacsStr.length() > 0) {
                                m_Tag.setPACS(pacsStr);
                            }
                            if (facStr != null && facStr.length() > 0) {
                                m_Tag.setFAC(facStr);
                            }
                            // A repeat read of the tag that was just written ends the job with 0
                            // and skips the arrival message.
                            if (lastTagCSNBeforeWrite != null && m_Tag.getCSN() != null && (lastTagCSNBeforeWrite.equals(m_Tag.getCSN()))) {
                                gLogger.putt("Ignore same scan with after writting !!!!\n");
                                endJob(0);
                                return;
                            }

                            parent.messageCardArrived();
                            // getTagTypeString never returns null. Unlisted type bytes show as
                            // "N/A Card detected".
                            if (tagTypeStr != null) {
                                parent.showMessage(tagTypeStr + " Card detected");
                            }
                        }
                        if (!isStartNewCommandOrTask()) {
                            endJob(1);
                        }
                    } else if (job.getJobId() == 132) {
                        if (lastTagCSNBeforeWrite != null) {
                            lastTagCSNBeforeWrite = null;
                        }
                        endJob(0);
                    }
                }

            }
             break;

            // The payload is hex text. It is decoded to ASCII and accepted only if it contains
            // "TWN4". Any other answer ends the job with 0.
            case CMD_FW_VERSION_SMART_MODE: {
                gLogger.putt("response for last command CMD_FW_VERSION_SMART_MODE\n");

                String fwVersion = hexStingToAscii(payloadStr);

                if (fwVersion != null && fwVersion.contains("TWN4")) {
                    parent.processFWVersion(fwVersion);
                    mode = OperatingMode.SMART;
                    // From here on the local String mode hides the field, which is why the field
                    // is set on the line above. "Smart" is saved only when no mode was stored yet.
                    String mode = parent.getScannerWorkingModeFromDB();
                    if (mode == null || TextUtils.isEmpty(mode)) {
                        parent.setScannerWorkingMode("Smart");
                        parent.showMessage("Smart mode!!!");
                    }
                    if (!isStartNewCommandOrTask()) {
                        endJob(1);
                    }
                } else {
                    endJob(0);
                }

            }
            break;

            // The direct-mode reply is taken as plain text, not hex. Seeing "TWN4" switches the
            // chip to DIRECT, after which startJob accepts only job 133.
            case CMD_FW_VERSION_DIRECT_MODE: {
                gLogger.putt("response for last command CMD_FW_VERSION_DIRECT_MODE\n");

                String fwVersion = new String(data);

                if (fwVersion.contains("TWN4")) {
                    parent.processFWVersion(fwVersion);
                    mode = OperatingMode.DIRECT;
                    if (!isStartNewCommandOrTask()) {
                        endJob(1);
                    }
                } else {
                    endJob(0);
                }

            }
            break;


            case CMD_HID_iCLASS_GET_PACS: {


                gLogger.putt("response for last command CMD_HID_iCLASS_GET_PACS2\n");

                String pacsStr = null;
                String facStr = null;

                // The decoded payload is one bit-length byte, one byte that is skipped, and then
                // the PAC bytes. For example, "1A00" followed by data means a 26-bit credential. A
                // payload shorter than two bytes would make the array length negative.
                if (m_iResponseCode == 1) {

                    byte[] decodePaloadByteArr = RfidScanner.asciiToHex(payloadStr);
                    gLogger.putHex(decodePaloadByteArr);

                    byte[] pacBytes = new byte[decodePaloadByteArr.length - 2];
                    System.arraycopy(decodePaloadByteArr, 2, pacBytes, 0, decodePaloadByteArr.length - 2);

                    String pacBinString = RfidScanner.binToHex(pacBytes);

                    // The byte is signed, so a bit length above 127 would come out negative.
                    byte bits = decodePaloadByteArr[0];
                    int bitLength = new Integer(bits);
                    Long pacsValue = processPacsWithProfile(RfidScanner.binToHex(pacBytes), bitLength);
                    pacsStr = pacsValue != null ? String.valueOf(pacsValue) : null;

                    if (isCalculateFAC) {
                        facStr = processFAC(RfidScanner.binToHex(pacBytes)) + "";
                    }
                    // Unlike the search-tag branches, these setters run even when the values are
                    // null.
                    m_Tag.setPACS(pacsStr);
                    m_Tag.setFAC(facStr);
                    parent.rawPAC("HID iCLASS " + bitLength + "-bit," + pacBinString);
                    if (!isStartNewCommandOrTask()) {
                        endJob(1);
                    }
                } else {
                    parent.showConformationMessage("Reading badge number (via PAC) failed. \n" +
                            "Verify the badge remains near the reader when reading.\n" +
                            "Verify the NF4 supports the type of badge being scanned. " +
                            "For example to read an iClass badge requires iClass version of NF4");
                    endJob(0);
                }
            }
            break;
            case CMD_FS_MOUNT:
            // Mounting and opening the hash file are accepted with any status and the job just
            // moves on.
            case CMD_FW_OPEN_HASH_FILE: {
                if (!isStartNewCommandOrTask()) {
                    endJob(1);
                }
            }
            break;
            // The whole reply text, status included, is decoded from hex to ASCII. This is the
            // last task of direct-mode job 133, so the job ends here.
            case CMD_FS_READ_HASH_DIRECT: {
                gLogger.putt("response for last command CMD_FS_READ_HASH_DIRECT\n");

                String hashStr = RfidScanner.hexToAscii(inputStr);
                parent.processHash(hashStr);
                endJob(1);
            }
            break;
            case CMD_FS_READ_HASH_SMART:
                if (m_iResponseCode == 1) {
                    gLogger.putt("response for last command CMD_FS_READ_HASH_SMART\n");

                    // The first four hex characters of the payload are skipped before the rest is
                    // decoded to ASCII. A failed status still moves the job on, without a hash.
                    String hashByteStr = payloadStr.substring(4, payloadStr.length());
                    gLogger.putt("response for last command CMD_FS_READ_HASH_SMART %s\n", hashByteStr);
                    String asciiStr = RfidScanner.hexToAscii(hashByteStr);
                    parent.processHash(asciiStr);
                }
                if (!isStartNewCommandOrTask()) {
                    endJob(1);
                }
                break;
            case CMD_FW_CLOSE_HASH_FILE: {
                gLogger.putt("response for last command CMD_FS_MOUNT\n");
                if (m_iResponseCode == 1) {
                    if (!isStartNewCommandOrTask()) {
                        endJob(1);
                    }
                } else {
                    endJob(0);
                }
            }
            break;

            case CMD_DEFIRE_SELECT_NDEF_APP: {
                gLogger.putt("response for last command CMD_DEFIRE_SELECT_NDEF_APP\n");

                if (m_iResponseCode == 1) {
                    // The payload must be exactly "029000". Its last four characters are the ISO
                    // 7816 success status 9000.
                    if (payloadStr.equals("029000")) {
                        if (!isStartNewCommandOrTask()) {
                            endJob(1);
                        }
                    } else {
                        endJob(0);
                    }
                } else {
                    endJob(0);
                }

            }
            break;

            case CMD_DEFIRE_SELECT_NDEF_CC: {
                gLogger.putt("response for last command CMD_DEFIRE_SELECT_NDEF_CC\n");
                if (m_iResponseCode == 1) {
                    if (payloadStr.equals("029000")) {
                        if (!isStartNewCommandOrTask()) {
                            endJob(1);
                        }
                    } else {
                        endJob(0);
                    }

                } else {
                    endJob(0);
                }
            }
            break;

            case CMD_DEFIRE_READ_NDEF_CC: {
                gLogger.putt("response for last command CMD_DEFIRE_READ_NDEF_CC\n");
                if (m_iResponseCode == 1) {
                    // The payload must start with "11" and end with the status 9000. Characters 2
                    // to 31, which are 30 hex characters, are expected to decode to 15
                    // capability-container bytes.
                    if (payloadStr.startsWith("11") && payloadStr.endsWith("9000")) {

                        String decodePaloadByteStr = payloadStr.substring(2, 32);

                        gLogger.putt("response for last command CMD_DEFIRE_READ_NDEF_CC clear %s\n", decodePaloadByteStr);

                        byte[] decodePaloadByteArr = RfidScanner.asciiToHex(decodePaloadByteStr);

                        if (decodePaloadByteArr.length == 15) {
                            TagDESFire.parseCC(decodePaloadByteArr);
                            // parseCC fills TagDESFire.ndefState. A non-zero access status ends
                            // the job with 1 before the NDEF file is selected or read.
                            if (TagDESFire.ndefState.accessStatus == 0) {
                                if (!isStartNewCommandOrTask()) {
                                    endJob(1);
                                }
                            } else {
                                gLogger.putt("response for last command CMD_DEFIRE_READ_NDEF_CC READ ACCESS DENIED !!!\n");
                                endJob(1);
                            }
                        } else {
                            gLogger.putt("response for last command CMD_DEFIRE_READ_NDEF_CC not 15 !!!\n");
                            endJob(0);
                        }
                    } else {
                        endJob(0);
                    }
                } else {
                    endJob(0);
                }
            }
            break;

            case CMD_DEFIRE_READ_NDEF_APP: {
                gLogger.putt("response for last command CMD_DEFIRE_READ_NDEF_APP\n");

                if (m_iResponseCode == 1) {
                    // The first two characters and the trailing four-character status word are
                    // trimmed before the data is stored at block m_Lsb.
                    String bodyData = payloadStr.substring(2, payloadStr.length() - 4);
                    gLogger.putt("CMD_DEFIRE_READ_NDEF_APP data %s\n", bodyData);

                    byte[] decodePaloadByteArr = RfidScanner.asciiToHex(bodyData);

                    m_Tag.appendUserData(m_Lsb, RfidScanner.asciiToHex(bodyData));


                    gLogger.putt("data block %d received\n", m_Lsb);
                    if (decodePaloadByteArr != null) {
                        gLogger.putHex(decodePaloadByteArr);
                    }

                    // The loop reads one block per reply until the tag returns a negative next
                    // block, then processReadEnd decides what comes after.
                    m_Lsb = m_Tag.getNextUserMemoryBlock(m_Lsb);
                    gLogger.putt("next block %d\n", m_Lsb);
                    if (m_Lsb < 0) {
                        gLogger.putt("All user data was read successfully\n");
                        processReadEnd();
                    } else {
                        m_Task.putCommand(CMD_DEFIRE_READ_NDEF_APP);
                        sendCommand(m_Task.getNextCommand());
                    }
                } else {
                    endJob(0);
                }
            }
            break;

            // Only the trailing 9000 status is checked, so any prefix is accepted.
            case CMD_DEFIRE_NDEF_SELECT_PROCEDURE: {
                gLogger.putt("response for last command CMD_DEFIRE_NDEF_SELECT_PROCEDURE\n");
                if (m_iResponseCode == 1) {
                    if (payloadStr.endsWith("9000")) {
                        if (!isStartNewCommandOrTask()) {
                            endJob(1);
                        }
                    } else {
                        endJob(0);
                    }
                } else {
                    endJob(0);
                }
            }
            break;

            case CMD_SET_TAG_TYPES:
                gLogger.putt("response for last command CMD_SET_TAG_TYPES\n");
                // This command reports success with status 0, not RESPONSE_SUCCESS.
                if (m_iResponseCode == 0) {
                    if (!isStartNewCommandOrTask()) {
                        endJob(1);
                    }
                } else {
                    endJob(0);
                }
                break;


            case CMD_CARD_AUTH:
            case CMD_CARD_AUTH_REPEAT: {
                gLogger.putt("response for last command CMD_CARD_AUTH\n");
                if (m_iResponseCode == 1) {
                    // The sector is marked as authenticated so later blocks in it can skip
                    // authentication. The key type and the default-key stack are reset so the next
                    // sector starts again with key A.
                    int sector = m_Lsb / m_Tag.getSectorSize(); // current sector
                    gLogger.putt("response for last command CMD_CARD_AUTH sector = %d is authenticated\n", sector);

                    mapIsSectorAuthenticated.put(m_Lsb / m_Tag.getSectorSize(), true);
                    m_iMifareKeyType = KEYA;
                    resetDefaultKeysStack();

                    if (!isStartNewCommandOrTask()) {
                        endJob(1);
                    }
                } else if (m_iResponseCode == RESPONSE_FAILED) {
                    // Key A is retried with each default key in turn. When none are left, it
                    // switches to key B with a fresh stack and asks getKeyForBlock for the first
                    // key.
                    if (m_iMifareKeyType == KEYA) {
                        gLogger.putt("failed to authenticate block with KEY A, try different key for A\n");
                        byte[] keyA = getNextDefaultKey();
                        if (keyA != null) {
                            gLogger.putt("failed to authenticate block, try different key for KEY A\n");
                            m_KeyNum = Arrays
                                    .asList(BasicTag.DEFAULT_KEYS_ARRAY).indexOf(keyA);
                            gLogger.putt("failed to authenticate block, try different key for KEY A keyNum =%d\n", m_KeyNum);
                        } else {
                            gLogger.putt("failed to authenticate block with KEY A, no default key for A TRY for B\n");
                            m_iMifareKeyType = KEYB;
                            resetDefaultKeysStack();

                            byte[] keyB = this.getKey(getKeyForBlock(m_Lsb));
                            gLogger.putt("key1\n");
                            m_KeyNum = Arrays
                                    .asList(BasicTag.DEFAULT_KEYS_ARRAY).indexOf(keyB);

                            gLogger.putt("failed to authenticate block with KEY A, no default key for A TRY for B keyNum =%d \n", m_KeyNum);
                        }
                        // CMD_CARD_AUTH_REPEAT is queued to run next, but the tag is searched
                        // first so it is selected again. The search reply in a non-search job then
                        // sends the queued retry.
                        m_Task.putCommandNext(CMD_CARD_AUTH_REPEAT);
                        sendCommand(CMD_CARD_SEARCH_TAG);
                    } else if (m_iMifareKeyType == KEYB) {
                        gLogger.putt("failed to authenticate block with KEY B, try different key for B\n");
                        byte[] keyB = getNextDefaultKey();
                        if (keyB != null) {
                            gLogger.putt("failed to authenticate block, try different key for KEY B\n");
                            m_KeyNum = Arrays
                                    .asList(BasicTag.DEFAULT_KEYS_ARRAY).indexOf(keyB);
                            gLogger.putt("failed to authenticate block, try different key for KEY B keyNum =%d \n", m_KeyNum);
                            m_Task.putCommandNext(CMD_CARD_AUTH_REPEAT);
                            sendCommand(CMD_CARD_SEARCH_TAG);
                        } else {
                            // With no key B left, the key type goes back to A for the next job and
                            // this job fails.
                            gLogger.putt("failed to authenticate block with both keys\n");
                            m_iMifareKeyType = KEYA;
                            endJob(0);
                        }
                    }
                }
            }
            break;

            case CMD_MIFARE_SAK: {
                gLogger.putt("response for last command CMD_MIFARE_SAK\n");

                if (m_iResponseCode == 1) {
                    byte[] decodePaloadByteArr = RfidScanner.asciiToHex(payloadStr);

                    m_Tag.SAK = decodePaloadByteArr;

                    // ATQA was stored by the earlier reply. The tag object is replaced by the
                    // class chosen from ATQA and the first SAK byte, and the CSN is copied over.
                    BasicTag tag = BasicTag.getMifareCardType(m_Tag.ATQA, m_Tag.SAK[0], this);
                    tag.setCSN(m_Tag.getCSN());
                    m_Tag = tag;
                    if (!isStartNewCommandOrTask()) {
                        endJob(1);
                    }
                } else {
                    endJob(0);
                }
            }
            break;

            case CMD_MIFARE_ATQA:
                gLogger.putt("response for last command CMD_MIFARE_ATQA\n");

                if (m_iResponseCode == 1) {
                    byte[] decodePaloadByteArr = RfidScanner.asciiToHex(payloadStr);
                    m_Tag.ATQA = decodePaloadByteArr;
                    if (!isStartNewCommandOrTask()) {
                        endJob(1);
                    }
                } else {
                    endJob(0);
                }
                break;

            case CMD_15693_WRITE_AFI:

                gLogger.putt("response for last command CMD_15693_WRITE_AFI\n");
                if (m_iResponseCode == 1) {
                    // The parent gets the AFI result either way, and the job moves on even when
                    // the write failed.
                    parent.writeAfiResult(true);

                } else {
                    parent.writeAfiResult(false);
                }
                if (!isStartNewCommandOrTask()) {
                    endJob(1);
                }

                break;


            case CMD_BEEP:
                gLogger.putt("response for last command CMD_BEEP\n");

                if (!isStartNewCommandOrTask()) {
                    endJob(1);
                }
                break;


            case CMD_15693_GET_SYSTEM_INFO:
                gLogger.putt("response for last command CMD_15693_GET_SYSTEM_INFO\n");

                String dsfid = "";
                String afi = "";
                String blockSizeByte;
                int blockSize = 0;
                int blockCount = 0;
                String mIcodeType = "";

                // Fields are taken from fixed payload positions, and each one only when the
                // payload is long enough. A value that is not read keeps its default of "" or 0.
                if (payloadStr != null && payloadStr.length() > 20) {
                    dsfid = payloadStr.substring(18, 20);
                }
                if (payloadStr != null && payloadStr.length() > 22) {
                    afi = payloadStr.substring(20, 22);
                }
                if (payloadStr != null && payloadStr.length() > 24) {
                    blockSizeByte = payloadStr.substring(22, 24);
                    blockSize = getByteFromStrPair(blockSizeByte);
                }
                // The block count is two bytes, low byte first: "1B00" gives 0x1B + 0x00 * 256 =
                // 27. Memory size is block size times block count.
                if (payloadStr != null && payloadStr.length() > 28) {
                    String blockCountFirst = payloadStr.substring(24, 26);
                    String blockCountSecond = payloadStr.substring(26, 28);
                    int count2FF = getByteFromStrPair(blockCountFirst);
                    int count3FF = getByteFromStrPair(blockCountSecond);

                    blockCount = (count3FF * 256 + count2FF);
                }

                if (payloadStr != null && payloadStr.length() > 12) {

                    String iCodeTypeStr = payloadStr.substring(8, 12);
                    // Bits 7 and 8 of characters 8 to 11 pick the ICODE type. For example, "0180"
                    // is 384, and 384 >> 7 = 3, so 3 & 3 = 3 gives the RFU text.
                    int type = (getShortFromStrPair(iCodeTypeStr) >> 7) & 0x3;

                    switch (type) {
                        case 0:
                            mIcodeType = "ICODE SLI (112 bytes available)";
                            break;
                        case 1:
                            mIcodeType = "ICODE SLIX (112 bytes available)";
                            break;
                        case 2:
                            mIcodeType = "ICODE SLIX2 (316 bytes available)";
                            break;
                        case 3:
                            mIcodeType = "RFU (252 bytes available)";
                            break;
                    }
                }
                // The summary is shown only on success. The job moves on in both cases.
                if (m_iResponseCode == 1) {
                    String message = String.format("CMD_15693_GET_SYSTEM_INFO success\n" +
                                    "afi = %s\n" +
                                    "DSFID=%s\n" +
                                    "BlockSize=%d\n" +
                                    "Blocks=%d\n" +
                                    "MemorySize=%d\n" +
                                    " ICODEType: %s",
                            afi, dsfid, blockSize, blockCount, (blockSize * blockCount), mIcodeType);
                    parent.showMessage(message);
                } else {
                    parent.showMessage("CMD_15693_GET_SYSTEM_INFO failed");
                }

                if (!isStartNewCommandOrTask()) {
                    endJob(1);
                }

                break;

            case CMD_CARD_READ_BIN:
                gLogger.putt("response for last command CMD_CARD_READ_BIN\n");
                if (m_iResponseCode == RESPONSE_SUCCESS) {
                    byte[] decodePaloadByteArr = null;
                    // For type 4, the first two payload characters are dropped before the data is
                    // stored. Other types store the payload as it is, and only type 1 is also
                    // logged as decoded bytes.
                    if (m_Tag.getTagType() == 4) {

                        payloadStr = payloadStr.substring(2, payloadStr.length());
                        decodePaloadByteArr = RfidScanner.asciiToHex(payloadStr);
                    } else if (m_Tag.getTagType() == 1) {
                        decodePaloadByteArr = RfidScanner.asciiToHex(payloadStr);
                    }
                    m_Tag.appendUserData(m_Lsb, RfidScanner.asciiToHex(payloadStr));

                    gLogger.putt("data block %d received\n", m_Lsb);
                    if (decodePaloadByteArr != null) {
                        gLogger.putHex(decodePaloadByteArr);
                    }

                    m_Lsb = m_Tag.getNextUserMemoryBlock(m_Lsb);
                    gLogger.putt("next block %d\n", m_Lsb);
                    if (m_Lsb < 0) {
                        gLogger.putt("All user data was read successfully\n");
                        processReadEnd();
                    } else {
                        // An authentication is queued ahead of the next read only when the new
                        // block needs one. The queued commands are sent in order.
                        if (isAuthenticationRequired(m_Lsb)) {
                            gLogger.putt("CMD_CARD_READ_BIN add authenticate new block %d cmd\n", m_Lsb);
                            m_Task.putCommand(CMD_CARD_AUTH);
                        }
                        m_Task.putCommand(CMD_CARD_READ_BIN);
                        sendCommand(m_Task.getNextCommand());
                    }
                } else {
                    endJob(0);
                }
                break;

            case CMD_CARD_UPDATE_BIN:
                gLogger.putt("response for last command CMD_CARD_UPDATE_BIN\n");
                if (m_iResponseCode == RESPONSE_SUCCESS) {
                    if (isWriteUserDataPresent()) {
                        // Each reply for a written block triggers the next write until
                        // isWriteUserDataPresent is false. A next block of 0 or below means memory
                        // ran out before the data did, and the job fails.
                        m_Lsb = m_Tag.getNextWritableUserMemoryBlock(m_Lsb);
                        if (m_Lsb > 0) {
                            if (isAuthenticationRequired(m_Lsb)) {
                                gLogger.putt("CMD_CARD_UPDATE_BIN try to authenticate new block %d\n", m_Lsb);
                                m_Task.putCommand(CMD_CARD_AUTH);
                            }
                            m_Task.putCommand(CMD_CARD_UPDATE_BIN);
                            sendCommand(m_Task.getNextCommand());
                        } else {
                            gLogger.putt("End of memory reached, not all data written\n");
                            endJob(0);
                        }
                    } else {
                        gLogger.putt("All user data was written successfully\n");
                        processWriteEnd();
                    }
                } else if (m_iResponseCode == RESPONSE_FAILED) {
                    // On tags that need authentication, a write failure with key A
                    // re-authenticates with key B and retries once. A second failure resets to key
                    // A and ends the job.
                    if (m_Tag.isAuthenticationRequired()) {
                        if (m_iMifareKeyType == KEYA) {
                            gLogger.putt("failed to write data, try different authentication\n");
                            m_iMifareKeyType = KEYB;
                            m_Task.putCommand(CMD_CARD_AUTH); // authenticate
                            // once again
                            m_Task.putCommand(CMD_CARD_UPDATE_BIN);
                            sendCommand(m_Task.getNextCommand());
                        } else { // keyB
                            gLogger.putt("failed to write data with both keys\n");
                            m_iMifareKeyType = KEYA;
                            endJob(0);
                        }
                    } else {
                        // Tags that do not need authentication have no retry, so the job fails at
                        // once.
                        gLogger.putt("unable to write data block #%d\n", m_Lsb);
                        endJob(0);
                    }
                } else {
                    gLogger.putt("unable to write data block #%d\n", m_Lsb);
                    endJob(0);
                }
                break;


        }

    }

    /**
     * Set by sendCommand before the request bytes are built. processTransferCommand reads it to
     * choose the handler. It stays -1 until the first send, which matches no case.
     */
    int lastSentCmd = -1;

    /**
     * Limits the direct-mode firmware retries that noResponse adds after a smart-mode version
     * request goes unanswered. It starts at 3 and is decremented on each retry.
     */
    int sendGetFWDirectCount = 3;


    /**
     * lastSentCmd is set before the reply can arrive, so newData dispatches on this command. The
     * bytes from getCommandData are passed on even when they are null.
     */
    @Override
    protected void sendCommand(int cmd) {
        Log.d(TAG, "sendCommand " + cmd);
        lastSentCmd = cmd;
        byte[] cmdBytes = getCommandData(cmd);
        Log.d("RECEIVED/SEND", " > " + cmdBytes);
        parent.sendData(cmdBytes, cmd);
    }

    public void setBeepEnable(boolean b) {
        gLogger.putt("TWN4 setBeepEnable %b\n", b);
        isBeepEnable = b;
    }


    /**
     * isCalculateFAC decides whether the card handlers compute a FAC, and processFAC reads
     * startBit and bitCount.
     */
    boolean isCalculateFAC;
    int startBit;
    int bitCount;

    /**
     * Must be called before a card is read for FAC values to be computed, because the handlers
     * read these fields when the reply arrives.
     */
    public void setFacReadParams(boolean isCalculateFAC, int startBit, int bitCount) {
        gLogger.putt("setFacReadParams %b, %d, %d\n", isCalculateFAC, startBit, bitCount);
        this.isCalculateFAC = isCalculateFAC;
        this.startBit = startBit;
        this.bitCount = bitCount;
    }

    /**
     * Builds the task list for a job id, starts the job and starts its first task. It returns
     * false when the mode, a running job or the tag type rules the job out. An id with no case
     * gets no tasks, so the job ends with 0 right away, yet the method still returns true.
     */
    @Override
    public boolean startJob(int jobId) {

        gLogger.putt("TWN4 startJob: %d\n",  jobId);

        // In direct mode the reader answers with plain text, so only the hash job 133 is allowed.
        if (mode == OperatingMode.DIRECT) {
            if (jobId != 133) {
                gLogger.putt("TWN4 not allowed start new job in Direct mode!!\n");
                return false;
            }
        }

        if (job == null) {
            job = new ChipJob(jobId);
        } else {
            // An active search job 132 may be replaced, so a read or write can start while the
            // reader waits for a card. Any other active job blocks the new one.
            if (job.isActive() && job.getJobId() == 132) {
                gLogger.putt("TWN4 startJob. was searchTag start new : %d\n", jobId);
                job = new ChipJob(jobId);
            } else if (job.isActive()) {
                gLogger.putt("unable to start new job, because there is another job in process: %d\n", job.getJobId());
                return false;
            } else {
                job = new ChipJob(jobId);
            }
        }


        // Example: job 101 runs task 25 (smart firmware version) and then task 37 (set tag types).
        // If task 25 gets no answer, noResponse may add task 26.
        switch (jobId) {
            case 101:
                job.addTask(25);

                job.addTask(37);
                break;

            case 132:
                job.addTask(2);
                break;

            // Job 102 refuses tag type 7 with code 6, and for every other type it uses the read
            // plan of job 103.
            case 102:
                if (m_Tag.getTagType() == 7) {
                    endJob(6);
                    return false;
                }
                // falls through to the read tasks
            case 103:
                // Tag types 1, 3 and 8 read the info blocks in task 9 before the data in task 3,
                // so handleTagInfoData can decide on the data read. Type 4 reads the data
                // directly.
                if (m_Tag.getTagType() == 1 || m_Tag.getTagType() == 3 || m_Tag.getTagType() == 8) {
                    job.addTask(9);
                    job.addTask(3);
                } else if (m_Tag.getTagType() == 4) {
                    job.addTask(3);
                } else if (m_Tag.getTagType() == 7) {
                    // For type 7, the steps select the application, select and read the capability
                    // container, select the NDEF file and read it. Task 36 follows 34 so the NDEF
                    // file id has been parsed before the select request is built.
                    job.addTask(32);
                    job.addTask(33);
                    job.addTask(34);
                    job.addTask(36);
                    job.addTask(35);
                } else {
                    endJob(6);
                    return false;
                }
                break;

            // Write jobs check the info blocks first on tag types 1, 3 and 8. They do not support
            // other types except 4.
            case 129:
            case 130:
                if (m_Tag.getTagType() == 1 || m_Tag.getTagType() == 3 || m_Tag.getTagType() == 8) {
                    job.addTask(9);
                    job.addTask(4);

                } else if (m_Tag.getTagType() == 4) {
                    job.addTask(4);
                } else {
                    endJob(6);
                    return false;
                }
                // The CSN is remembered so the search after the write can recognise and ignore the
                // same tag.
                if (m_Tag.getCSN() != null) lastTagCSNBeforeWrite = m_Tag.getCSN();
                break;

            // Writes and then reads back. processWriteEnd sets NDEF read parameters between the
            // two tasks, and processReadEnd compares the data.
            case 131:
                job.addTask(4);
                // read back for the check in processReadEnd
                job.addTask(3);
                break;

            // Direct mode reads the hash in one step. Smart mode mounts, opens, reads and closes
            // the hash file in that order.
            case 133:
                if (mode == OperatingMode.DIRECT) {
                    job.addTask(30);
                } else if (mode == OperatingMode.SMART) {

                    job.addTask(27);
                    job.addTask(28);

                    job.addTask(30);
                    job.addTask(29);
                }
                break;

            case 134:
                job.addTask(38);
                break;

            case 112:
                job.addTask(24);
                break;




        }
        ScannerHandler.gLogger.putt("startJob\n");
        job.start();

        // A job with no tasks ends with code 0.
        int next = job.getNextTask();
        if (next != -1) {
            startTask(next);
        } else {
            endJob(0);
        }

        return true;
    }


    /**
     * Starts job 101: firmware version, then tag types.
     */
    public void startScannerSetup() {
        startJob(101);
    }


    /**
     * Creates a fresh BasicTask for a task id, queues its commands and sends the first one. It
     * returns without doing anything if a task is still active, except for task 38, which always
     * replaces the current task.
     */
    @Override
    public void startTask(int taskId) {

        gLogger.putt("TWN4 startTask: %d\n", taskId);
        if (m_Task == null) {
            m_Task = new BasicTask(this, taskId);
        } else if (taskId == 38) {
            m_Task = new BasicTask(this, taskId);
        } else if (m_Task.isTaskActive()) {
            gLogger.putt("unable to start new task, because there is another task in process: %d\n", m_Task.getTaskId());
            return;
        } else {
            m_Task = new BasicTask(this, taskId);
        }
        switch (taskId) {
            case 2:
                m_Task.putCommand(CMD_CARD_SEARCH_TAG);
                break;

            case 24:
                m_Task.putCommand(CMD_BEEP);
                break;
            case 25:
                m_Task.putCommand(CMD_FW_VERSION_SMART_MODE);
                break;
            case 26:
                m_Task.putCommand(CMD_FW_VERSION_DIRECT_MODE);
                break;
            // Tasks 3 and 9 queue the same commands from the tag's read offset. processReadEnd
            // tells them apart by task id.
            case 3:
                loadDefaultKeys();
                m_Lsb = m_Tag.getUserDataReadOffset();
                if (isAuthenticationRequired(m_Lsb)) {
                    m_Task.putCommand(CMD_CARD_AUTH);
                }
                m_Task.putCommand(CMD_CARD_READ_BIN);
                break;

            case 9:

                loadDefaultKeys();
                m_Lsb = m_Tag.getUserDataReadOffset();
                if (isAuthenticationRequired(m_Lsb)) { // if that
                    m_Task.putCommand(CMD_CARD_AUTH);
                }
                m_Task.putCommand(CMD_CARD_READ_BIN);
                break;



            // The write starts at the tag's write offset, with buffer offset 0. The write data is
            // cloned so the loop works on its own array.
            case 4:
                loadDefaultKeys();
                m_iWriteBufferOffset = 0;

                m_WriteUserData = m_Tag.getWriteUserData().clone();
                m_Lsb = m_Tag.getUserDataWriteOffset();
                m_Msb = 0;

                if (isAuthenticationRequired(m_Lsb)) { // if that
                    // block
                    // requires
                    // authentication
                    m_Task.putCommand(CMD_CARD_AUTH);
                }
                m_Task.putCommand(CMD_CARD_UPDATE_BIN);
                break;

            case 37:

                m_Task.putCommand(CMD_SET_TAG_TYPES);
                break;

            case 38:
                m_Task.putCommand(CMD_15693_WRITE_AFI);
                break;
            case 27:
                m_Task.putCommand(CMD_FS_MOUNT);
                break;
            case 28:
                m_Task.putCommand(CMD_FW_OPEN_HASH_FILE);

                break;
            case 30:
                if (mode == OperatingMode.SMART) {
                    m_Task.putCommand(CMD_FS_READ_HASH_SMART);
                } else if (mode == OperatingMode.DIRECT) {
                    m_Task.putCommand(CMD_FS_READ_HASH_DIRECT);
                }
                break;
            case 29:
                m_Task.putCommand(CMD_FW_CLOSE_HASH_FILE);
                break;

            case 31:
                m_Task.putCommand(CMD_GET_LAST_ERROR);
                break;

            case 32:
                m_Task.putCommand(CMD_DEFIRE_SELECT_NDEF_APP);
                break;

            case 33:
                m_Task.putCommand(CMD_DEFIRE_SELECT_NDEF_CC);
                break;

            case 34:
                m_Task.putCommand(CMD_DEFIRE_READ_NDEF_CC);
                break;


            // The NDEF file read starts at the tag's read offset and is then stepped block by
            // block by the reply handler.
            case 35:
                m_Lsb = m_Tag.getUserDataReadOffset();
                m_Task.putCommand(CMD_DEFIRE_READ_NDEF_APP);
                break;

            case 36:

                m_Task.putCommand(CMD_DEFIRE_NDEF_SELECT_PROCEDURE);
                break;



        }

        Log.d(TAG, "startTask");
        m_Task.startTask();
        final int nextCommand = m_Task.getNextCommand();
        // A task with no commands, such as an id with no case above, is ended here without sending
        // anything.
        if (nextCommand < 0) { // command list is empty = task is complete
            m_Task.endTask();
        } else {

            // the scanner may not answer the first request, so it is repeated
            if (m_Task != null && m_Task.m_iTaskId == 26
                    && nextCommand == CMD_FW_VERSION_DIRECT_MODE) {
                // Together with the send at the end, the direct firmware request goes out three
                // times: at once, after 400 ms and after 800 ms. The timers run on their own
                // threads.
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        sendCommand(nextCommand);
                        timer.cancel();
                    }
                };
                timer.schedule(task, 400);

                final Timer timer2 = new Timer();
                TimerTask task2 = new TimerTask() {
                    @Override
                    public void run() {
                        sendCommand(nextCommand);
                        timer2.cancel();
                    }
                };
                timer2.schedule(task2, 800);

            } else if (m_Task != null && nextCommand == CMD_FS_READ_HASH_DIRECT) {

                // The direct hash read is sent in the same way, but a delayed send is skipped once the
                // job is no longer active.
                final Timer timer3 = new Timer();
                // These delayed sends run at 400 ms and 800 ms, as for task 26.
                TimerTask task3 = new TimerTask() {
                    @Override
                    public void run() {
                        if (job != null && job.isActive()) {
                            sendCommand(nextCommand);
                        }
                        timer3.cancel();
                    }
                };
                timer3.schedule(task3, 400);

                final Timer timer4 = new Timer();
                TimerTask task4 = new TimerTask() {
                    @Override
                    public void run() {
                        if (job != null && job.isActive()) {
                            sendCommand(nextCommand);
                        }
                        timer4.cancel();
                    }
                };
                timer4.schedule(task4, 800);

            }
            // The first send happens now. Any timers set up above only add later copies of the
            // same command.
            sendCommand(nextCommand);
        }
    }

    /**
     * Names the tag-type byte from a search reply for the arrival message. A byte not listed gives
     * "N/A".
     */
    private String getTagTypeString(byte tagTypeByte) {
        String tagTypeStr = "N/A";
        switch (tagTypeByte) {
            case (byte) 0x80:
                tagTypeStr = "ISO14443A/MIFARE";
                break;
            case (byte) 0x81:
                tagTypeStr = "ISO14443B";
                break;
            case (byte) 0x82:
                tagTypeStr = "ISO15693";
                break;
            case (byte) 0x83:
                tagTypeStr = "LEGIC";
                break;
            case (byte) 0x84:
                tagTypeStr = "HID iCLASS";
                break;
            case (byte) 0x85:
                tagTypeStr = "FeliCa";
                break;
            case (byte) 0x86:
                tagTypeStr = "SRX";
                break;
            case (byte) 0x87:
                tagTypeStr = "NFC Peer-to-Peer";
                break;
            case (byte) 0x88:
                tagTypeStr = "Bluetooth Low Energy";
                break;
            case (byte) 0x89:
                tagTypeStr = "Topaz";
                break;
            case (byte) 0x8A:
                tagTypeStr = "CTS256 / CTS512";
                break;
            case (byte) 0x40:
                tagTypeStr = "EM4x02/CASI-RUSCO";
                break;
            case (byte) 0x41:
                tagTypeStr = "HITAG 1/HITAG S";
                break;
            case (byte) 0x42:
                tagTypeStr = "HITAG 2";
                break;
            case (byte) 0x43:
                tagTypeStr = "EM4x50";
                break;
            case (byte) 0x44:
                tagTypeStr = "T55x7";
                break;
            case (byte) 0x45:
                tagTypeStr = "ISO FDX-B";
                break;

            case (byte) 0x49:
                tagTypeStr = "HID Prox";
                break;
            case (byte) 0x4A:
                tagTypeStr = "ISO HDX/TIRIS";
                break;
            case (byte) 0x4B:
                tagTypeStr = "Cotag";
                break;
            case (byte) 0x4C:
                tagTypeStr = "ioProx";
                break;
            case (byte) 0x4D:
                tagTypeStr = "Indala";
                break;
            case (byte) 0x4E:
                tagTypeStr = "NexWatch";
                break;
            case (byte) 0x4F:
                tagTypeStr = "AWID";
                break;
            case (byte) 0x50:
                tagTypeStr = "G-Prox";
                break;
            case (byte) 0x51:
                tagTypeStr = "Pyramid";
                break;
            case (byte) 0x52:
                tagTypeStr = "Keri";
                break;
            case (byte) 0x53:
                tagTypeStr = "Deister";
                break;
            case (byte) 0x54:
                tagTypeStr = "Cardax";
                break;
            case (byte) 0x55:
                tagTypeStr = "Nedap";
                break;
            case (byte) 0x56:
                tagTypeStr = "PAC";
                break;
            case (byte) 0x57:
                tagTypeStr = "IDTECK";
                break;
            case (byte) 0x58:
                tagTypeStr = "UltraProx";
                break;
            case (byte) 0x59:
                tagTypeStr = "ICT";
                break;
            case (byte) 0x5A:
                tagTypeStr = "Isonas";
                break;
        }

        return tagTypeStr;
    }

}

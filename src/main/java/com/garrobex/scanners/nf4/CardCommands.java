/*
 * Builds the request frames as byte arrays, a new array on each call, so a caller may change one
 * without affecting later calls. Parameters go in as hex-digit characters from String.format and
 * getBytes, and each multi-byte frame ends with a 13 byte. cardReadBinary instead sends its
 * arguments as raw bytes, and the two direct-mode getters return one byte with no final 13. Each
 * text frame opens with four fixed bytes; builders named for the same card type, or starting with
 * FS, share the first three and differ in the fourth. The tag-type helpers load the credentials
 * profile through the nf4credentialsprofile CryptoUtil and turn it into a count or an
 * app.config.tags CryptoUtil of booleans, whose LF and HF arrays prepairSetTagTypes packs into one
 * frame.
 */
package com.garrobex.scanners.nf4;

import android.content.Context;

import app.config.tags.CryptoUtil;

import com.garrobex.scanners.NF4Scanner;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.nf4credentialsprofile.Nf4CredTypeBaseFormat;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("Duplicates")
public class CardCommands {
    /**
     * Fixed seven-byte frame with no parameters: six fixed bytes, then the 13 terminator. Its
     * first three bytes match those of prepairSetTagTypes.
     */
    public static final byte[] searchTag() {

        final byte[] request = new byte[7];

        request[0] = 48;
        request[1] = 53;
        request[2] = 48;
        request[3] = 48;
        request[4] = 49;
        request[5] = 48;
        request[6] = 13;
        return request;
    }

    /**
     * Fixed frame with no parameters; its first three bytes match those of GetLastError, and only
     * the bytes after them differ.
     */
    public static final byte[] getVersionString() {
        final byte[] request = new byte[7];
        request[0] = 48;
        request[1] = 48;
        request[2] = 48;
        request[3] = 52;
        request[4] = 70;
        request[5] = 70;
        request[6] = 13;
        return request;
    }

    /**
     * A single byte with no 13 terminator, the same shape as getReadHashDirect; every other
     * builder here returns a longer, terminated frame.
     */
    public static final byte[] getVersionStringDirectMode() {
        final byte[] request = new byte[1];
        request[0] = 63;
        return request;
    }

    /**
     * Every byte is fixed and there are no parameters: 18 fixed bytes, then the terminator. The
     * array size must stay one more than the last index written, or the final assignment throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final byte[] getBeepCommand() {

        final byte[] request = new byte[19];

        request[0] = 48;
        request[1] = 52;
        request[2] = 48;
        request[3] = 55;
        request[4] = 54;
        request[5] = 52;
        request[6] = 54;
        request[7] = 48;
        request[8] = 48;
        request[9] = 57;
        request[10] = 70;
        request[11] = 52;
        request[12] = 48;
        request[13] = 49;
        request[14] = 70;
        request[15] = 52;
        request[16] = 48;
        request[17] = 49;
        request[18] = 13;

        return request;
    }

    /**
     * Sends raw bytes, not hex digits: two fixed header bytes, then block, offset and length each
     * cut to their low eight bits, then 0x0D. Values above 255 wrap, so block 300 goes out as 44
     * (300 & 0xFF), and -1 goes out as 0xFF.
     */
    public static final byte[] cardReadBinary(int block, int offset, int length) {

        final byte[] request = new byte[6];

        request[0] = (byte) 0xFF;
        request[1] = (byte) 0xB0;
        request[2] = (byte) ((block) & 0x000000FF);
        request[3] = (byte) ((offset) & 0x000000FF);
        request[4] = (byte) ((length) & 0x000000FF);
        request[5] = (byte) 0x0D;

        return request;
    }

    public static final byte[] cardReadBinaryUltralight(int address) {

        // An int formatted with %02X gives at least two digits, and only the first two are copied.
        // Address 5 gives "05", but 0x123 gives "123" and sends "12", and any negative address
        // formats as eight digits starting "FF", so "FF" is sent. Keep the address between 0 and
        // 255.
        byte[] address_bytes = String.format("%02X", address).getBytes();

        final byte[] request = new byte[7];

        request[0] = 48;
        request[1] = 67;
        request[2] = 48;
        request[3] = 48;
        request[4] = address_bytes[0];
        request[5] = address_bytes[1];
        request[6] = 13;

        return request;
    }

    public static final byte[] cardReadBinary15693(int address) {

        // Four digits are needed so the two digit pairs can be swapped: address 0x0102 formats as
        // "0102" and goes out as "02" then "01". Above 0xFFFF the string grows to five or more
        // digits and the copied pairs no longer match the address's low and high bytes, so keep it
        // in 0 to 0xFFFF.
        byte[] address_bytes = String.format("%04X", address).getBytes();

        final byte[] request = new byte[11];

        // address is sent low byte first
        request[0] = 48;
        request[1] = 68;
        request[2] = 48;
        request[3] = 53;
        request[4] = address_bytes[2];
        request[5] = address_bytes[3];
        request[6] = address_bytes[0];
        request[7] = address_bytes[1];
        request[8] = 70;
        request[9] = 70;
        request[10] = 13;

        return request;
    }

    /**
     * Fixed frame: four header bytes and the terminator. The first three bytes are the same in
     * every 15693 builder in this class, and the fourth differs between them.
     */
    public static final byte[] get15693SystemInformation() {

        final byte[] request = new byte[5];

        request[0] = 48;
        request[1] = 68;
        request[2] = 48;
        request[3] = 49;
        request[4] = 13;

        return request;
    }

    /**
     * Frame of 21 bytes: four header bytes, the six key bytes as twelve hex digits, the nonce as
     * two digits, the sector as two digits, then 13. auth_key needs at least six bytes; only
     * indexes 0 to 5 are read, and a shorter array throws ArrayIndexOutOfBoundsException. Each key
     * element is a byte, so it always gives exactly two digits, values of 0x80 and above included.
     */
    public static final byte[] cardAuthenticateMifare(final int current_block, final int current_nonce, final byte[] auth_key) {

        // authentication is done per sector of four blocks
        int sector = current_block / 4;

        // Nonce and sector are ints, so each fills its two digits exactly only in 0 to 255; larger
        // values send the first two of three or more digits. Example: block 9 gives sector 9 / 4 =
        // 2, sent as "02"; block 1023 gives sector 255, sent as "FF".
        byte[] nonce_bytes = String.format("%02X", current_nonce).getBytes();
        byte[] sector_bytes = String.format("%02X", sector).getBytes();

        byte[] key_1 = String.format("%02X", auth_key[0]).getBytes();
        byte[] key_2 = String.format("%02X", auth_key[1]).getBytes();
        byte[] key_3 = String.format("%02X", auth_key[2]).getBytes();
        byte[] key_4 = String.format("%02X", auth_key[3]).getBytes();
        byte[] key_5 = String.format("%02X", auth_key[4]).getBytes();
        byte[] key_6 = String.format("%02X", auth_key[5]).getBytes();

        final byte[] request = new byte[21];

        request[0] = 48;
        request[1] = 66;
        request[2] = 48;
        request[3] = 48;
        request[4] = key_1[0];
        request[5] = key_1[1];
        request[6] = key_2[0];
        request[7] = key_2[1];
        request[8] = key_3[0];
        request[9] = key_3[1];
        request[10] = key_4[0];
        request[11] = key_4[1];
        request[12] = key_5[0];
        request[13] = key_5[1];
        request[14] = key_6[0];
        request[15] = key_6[1];
        // The key comes first, then the nonce, and the sector is last: 4 header + 12 key + 2 nonce
        // + 2 sector + 1 terminator = 21.
        request[16] = nonce_bytes[0];
        request[17] = nonce_bytes[1];
        request[18] = sector_bytes[0];
        request[19] = sector_bytes[1];
        request[20] = 13;

        return request;
    }

    /**
     * Needs exactly four data bytes; null or any other length returns null instead of a frame, so
     * a caller must test for null before sending. Layout: header, the address pair-swapped as in
     * cardReadBinary15693, two fixed bytes, the four data bytes as eight digits, terminator: 19
     * bytes.
     */
    public static final byte[] cardWriteBinary15693(int address, byte[] block_data) {
        if (block_data != null) {
            if (block_data.length == 4) {
                byte[] block_bytes = String.valueOf(String.format("%04X", address)).getBytes();

                // Data elements are bytes, so each gives exactly two digits; (byte) 0xE5 becomes
                // "E5" because negative bytes format as unsigned.
                byte[] data_byte_01 = String.format("%02X", block_data[0]).getBytes();
                byte[] data_byte_02 = String.format("%02X", block_data[1]).getBytes();
                byte[] data_byte_03 = String.format("%02X", block_data[2]).getBytes();
                byte[] data_byte_04 = String.format("%02X", block_data[3]).getBytes();

                final byte[] request = new byte[19];

                request[0] = 0x30;
                request[1] = 0x44;
                request[2] = 0x30;
                request[3] = 0x37;
                // Same pair swap as cardReadBinary15693: address 0x0A0B formats as "0A0B" and goes
                // out as "0B" then "0A".
                request[4] = block_bytes[2];
                request[5] = block_bytes[3];
                request[6] = block_bytes[0];
                request[7] = block_bytes[1];
                request[8] = 0x30;
                request[9] = 0x34;
                request[10] = data_byte_01[0];
                request[11] = data_byte_01[1];
                request[12] = data_byte_02[0];
                request[13] = data_byte_02[1];
                request[14] = data_byte_03[0];
                request[15] = data_byte_03[1];
                request[16] = data_byte_04[0];
                request[17] = data_byte_04[1];
                request[18] = 0x0D;
                return request;
            }
        }


        return null;
    }

    /**
     * Like cardWriteBinary15693, returns null unless block_data holds exactly four bytes. The
     * address takes two digits with no swap, so it should stay in 0 to 255; 0x1FF formats as "1FF"
     * and only "1F" is sent. Frame: four header bytes, two address digits, eight data digits and
     * the terminator, 15 bytes.
     */
    public static final byte[] cardWriteBinaryUltralight(int address, byte[] block_data) {
        if (block_data != null) {
            if (block_data.length == 4) {
                byte[] block_bytes = String.valueOf(String.format("%02X", address)).getBytes();

                byte[] data_byte_01 = String.format("%02X", block_data[0]).getBytes();
                byte[] data_byte_02 = String.format("%02X", block_data[1]).getBytes();
                byte[] data_byte_03 = String.format("%02X", block_data[2]).getBytes();
                byte[] data_byte_04 = String.format("%02X", block_data[3]).getBytes();

                final byte[] request = new byte[15];

                request[0] = 0x30;
                request[1] = 0x43;
                request[2] = 0x30;
                request[3] = 0x31;
                request[4] = block_bytes[0];
                request[5] = block_bytes[1];
                request[6] = data_byte_01[0];
                request[7] = data_byte_01[1];
                request[8] = data_byte_02[0];
                request[9] = data_byte_02[1];
                request[10] = data_byte_03[0];
                request[11] = data_byte_03[1];
                request[12] = data_byte_04[0];
                request[13] = data_byte_04[1];
                request[14] = 0x0D;
                return request;
            }
        }

        return null;
    }

    /**
     * Fixed frame with no parameters; no other builder in this class starts with the same first
     * two bytes.
     */
    public static final byte[] cardHidiClassGetProx() {

        final byte[] request = new byte[7];

        request[0] = 49;
        request[1] = 49;
        request[2] = 48;
        request[3] = 48;
        request[4] = 70;
        request[5] = 70;
        request[6] = 13;

        return request;
    }

    /**
     * Differs from getSAK_ISO14443A only in the fourth byte. The first three bytes match those of
     * every TagSettingCommands frame.
     */
    public static final byte[] getATQA_ISO14443A() {
        final byte[] request = new byte[5];
        request[0] = 0x31;
        request[1] = 0x32;
        request[2] = 0x30;
        request[3] = 0x34;
        request[4] = 0x0D;
        return request;
    }

    public static final byte[] getSAK_ISO14443A() {
        final byte[] request = new byte[5];
        request[0] = 0x31;
        request[1] = 0x32;
        request[2] = 0x30;
        request[3] = 0x35;
        request[4] = 0x0D;
        return request;
    }

    /**
     * The block number itself goes in as two digits, not the block / 4 sector that
     * cardAuthenticateMifare sends; block 12 sends "0C". Blocks above 255 send only the first two
     * of three or more digits.
     */
    public static final byte[] MifareClassic_ReadBlock(int current_block) {

        byte[] block_bytes = String.format("%02X", current_block).getBytes();

        final byte[] request = new byte[7];
        request[0] = 0x30;
        request[1] = 0x42;
        request[2] = 0x30;
        request[3] = 0x31;
        request[4] = block_bytes[0];
        request[5] = block_bytes[1];
        request[6] = 0x0D;


        return request;
    }

    /**
     * data must hold at least 16 bytes; only indexes 0 to 15 are sent. A shorter array throws
     * ArrayIndexOutOfBoundsException, and null throws NullPointerException at the first element
     * read.
     */
    public static final byte[] MifareClassic_WriteBlock(int current_block, byte[] data) {

        byte[] block_bytes = String.format("%02X", current_block).getBytes();

        byte[] data_byte_01 = String.format("%02X", data[0]).getBytes();
        byte[] data_byte_02 = String.format("%02X", data[1]).getBytes();
        byte[] data_byte_03 = String.format("%02X", data[2]).getBytes();
        byte[] data_byte_04 = String.format("%02X", data[3]).getBytes();

        byte[] data_byte_05 = String.format("%02X", data[4]).getBytes();
        byte[] data_byte_06 = String.format("%02X", data[5]).getBytes();
        byte[] data_byte_07 = String.format("%02X", data[6]).getBytes();
        byte[] data_byte_08 = String.format("%02X", data[7]).getBytes();

        byte[] data_byte_09 = String.format("%02X", data[8]).getBytes();
        byte[] data_byte_10 = String.format("%02X", data[9]).getBytes();
        byte[] data_byte_11 = String.format("%02X", data[10]).getBytes();
        byte[] data_byte_12 = String.format("%02X", data[11]).getBytes();

        byte[] data_byte_13 = String.format("%02X", data[12]).getBytes();
        byte[] data_byte_14 = String.format("%02X", data[13]).getBytes();
        byte[] data_byte_15 = String.format("%02X", data[14]).getBytes();
        byte[] data_byte_16 = String.format("%02X", data[15]).getBytes();


        // 39 = 4 header + 2 block digits + 16 × 2 data digits + 1 terminator.
        final byte[] request = new byte[39];
        request[0] = 48;
        request[1] = 66;
        request[2] = 48;
        request[3] = 50;
        request[4] = block_bytes[0];
        request[5] = block_bytes[1];
        request[6] = data_byte_01[0];
        request[7] = data_byte_01[1];
        request[8] = data_byte_02[0];
        request[9] = data_byte_02[1];
        request[10] = data_byte_03[0];
        request[11] = data_byte_03[1];
        request[12] = data_byte_04[0];
        request[13] = data_byte_04[1];
        request[14] = data_byte_05[0];
        request[15] = data_byte_05[1];
        request[16] = data_byte_06[0];
        request[17] = data_byte_06[1];
        request[18] = data_byte_07[0];
        request[19] = data_byte_07[1];
        request[20] = data_byte_08[0];
        request[21] = data_byte_08[1];
        request[22] = data_byte_09[0];
        request[23] = data_byte_09[1];
        request[24] = data_byte_10[0];
        request[25] = data_byte_10[1];
        request[26] = data_byte_11[0];
        request[27] = data_byte_11[1];
        request[28] = data_byte_12[0];
        request[29] = data_byte_12[1];
        request[30] = data_byte_13[0];
        request[31] = data_byte_13[1];
        request[32] = data_byte_14[0];
        request[33] = data_byte_14[1];
        request[34] = data_byte_15[0];
        request[35] = data_byte_15[1];
        request[36] = data_byte_16[0];
        request[37] = data_byte_16[1];
        request[38] = 0x0D;


        return request;
    }

    /**
     * Returns null unless offset holds exactly two bytes. start_page, both offset bytes and length
     * are bytes, so each always gives exactly two digits: (byte) 0xC8 as length sends "C8". The
     * offset bytes go out in array order, index 0 first, with no swap, unlike the 15693 address.
     */
    public static final byte[] DESFire_ReadData(final byte start_page, final byte[] offset, final byte length) {
        if (offset != null) {
            if (offset.length == 2) {
                byte[] start_page_byte = String.format("%02X", start_page).getBytes();

                byte[] offset_lsb_byte = String.format("%02X", offset[0]).getBytes();
                byte[] offset_msb_byte = String.format("%02X", offset[1]).getBytes();

                byte[] length_byte = String.format("%02X", length).getBytes();

                // 17 = 4 header + 2 fixed + 2 start page + 4 offset + 2 length + 2 fixed + 1
                // terminator.
                final byte[] request = new byte[17];
                request[0] = 0x30;
                request[1] = 0x46;
                request[2] = 0x30;
                request[3] = 0x38;
                request[4] = 0x30;
                request[5] = 0x30;
                request[6] = start_page_byte[0];
                request[7] = start_page_byte[1];
                request[8] = offset_lsb_byte[0];
                request[9] = offset_lsb_byte[1];
                request[10] = offset_msb_byte[0];
                request[11] = offset_msb_byte[1];
                request[12] = length_byte[0];
                request[13] = length_byte[1];
                request[14] = 0x30;
                request[15] = 0x30;
                request[16] = 0x0D;
                return request;
            }
        }

        return null;
    }

    /**
     * Returns null unless application_id holds exactly four bytes. The frame is the header, two
     * fixed bytes, the eight id digits in array order and the terminator: 4 + 2 + 8 + 1 = 15
     * bytes.
     */
    public static final byte[] DESFire_SelectApplication(final byte[] application_id) {
        if (application_id != null) {
            if (application_id.length == 4) {
                byte[] id_byte_01 = String.format("%02X", application_id[0]).getBytes();
                byte[] id_byte_02 = String.format("%02X", application_id[1]).getBytes();
                byte[] id_byte_03 = String.format("%02X", application_id[2]).getBytes();
                byte[] id_byte_04 = String.format("%02X", application_id[3]).getBytes();

                final byte[] request = new byte[15];
                request[0] = 0x30;
                request[1] = 0x46;
                request[2] = 0x30;
                request[3] = 0x33;
                request[4] = 0x30;
                request[5] = 0x30;
                request[6] = id_byte_01[0];
                request[7] = id_byte_01[1];
                request[8] = id_byte_02[0];
                request[9] = id_byte_02[1];
                request[10] = id_byte_03[0];
                request[11] = id_byte_03[1];
                request[12] = id_byte_04[0];
                request[13] = id_byte_04[1];
                request[14] = 0x0D;
                return request;
            }
        }

        return null;
    }

    /**
     * 38 equals the number of type names matched in getSelectedCount and in
     * makeNF4ContactlessConfig: 27 LFTAG names and 11 HFTAG names. A type added to those chains
     * needs this value raised to match.
     */
    public static int getTotalTypeCount() {
        return 38;
    }

    /**
     * Counts profile formats whose type is one of the 38 names in the chain and whose value is
     * exactly 1; any other value, or a type outside the chain, adds nothing. Each branch does the
     * same thing, so the chain only filters by name. A type listed twice with value 1 counts
     * twice, so the result can exceed getTotalTypeCount. Example: LFTAG_EM4102=1, HFTAG_MIFARE=1,
     * HFTAG_BLE=0 gives 2.
     */
    public static int getSelectedCount(Context context) {
        int selected = 0;

        com.garrobex.serialdevicemanager.nf4credentialsprofile.CryptoUtil credentialsProfileManager = com.garrobex.serialdevicemanager.nf4credentialsprofile.CryptoUtil.getInstance(context);

        // loadProfile() runs before profile.getFormats() is read, on every call;
        // makeNF4ContactlessConfig keeps the same order.
        credentialsProfileManager.loadProfile();

        List<Nf4CredTypeBaseFormat> values = credentialsProfileManager.profile.getFormats();

        for (final Nf4CredTypeBaseFormat temp_value : values) {

            // equals is called on getType(), so a format whose type is null would throw
            // NullPointerException here.
            if (temp_value.getType().equals("LFTAG_EM4102")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_HITAG1S")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_HITAG2")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_EM4150")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_AT5555")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_ISOFDX")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_EM4026")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_HITAGU")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_EM4305")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_HIDPROX")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_TIRIS")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_COTAG")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_IOPROX")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_INDITAG")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_HONEYTAG")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_AWID")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_GPROX")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_PYRAMID")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_KERI")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_DEISTER")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_CARDAX")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_NEDAP")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_PAC")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_IDTECK")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_ULTRAPROX")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_ICT")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("LFTAG_ISONAS")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("HFTAG_MIFARE")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("HFTAG_ISO14443B")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("HFTAG_ISO15693")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("HFTAG_LEGIC")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("HFTAG_HIDICLASS")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("HFTAG_FELICA")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("HFTAG_SRX")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("HFTAG_NFCP2P")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("HFTAG_BLE")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("HFTAG_TOPAZ")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            } else if (temp_value.getType().equals("HFTAG_CTS")) {
                if (temp_value.getValue() == 1) {
                    selected += 1;
                }
            }
        }

        return selected;
    }

    /**
     * Maps each profile format onto the boolean field of the same type in a new app.config.tags
     * CryptoUtil; a field becomes true only when its value is exactly 1. Fields whose type is
     * absent from the profile keep what new CryptoUtil() gave them, and unknown types are skipped.
     */
    public static CryptoUtil makeNF4ContactlessConfig(Context context) {
        final CryptoUtil config_values = new CryptoUtil();

        com.garrobex.serialdevicemanager.nf4credentialsprofile.CryptoUtil credentialsProfileManager = com.garrobex.serialdevicemanager.nf4credentialsprofile.CryptoUtil.getInstance(context);

        credentialsProfileManager.loadProfile();

        List<Nf4CredTypeBaseFormat> values = credentialsProfileManager.profile.getFormats();


        for (final Nf4CredTypeBaseFormat temp_value : values) {

            // Each match assigns the field rather than OR-ing it, so with a duplicate type the
            // later entry wins: a 1 followed by a 0 leaves the field false.
            if (temp_value.getType().equals("LFTAG_EM4102")) {
                config_values.lfEm4102 = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_HITAG1S")) {
                config_values.lfHitag1s = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_HITAG2")) {
                config_values.lfHitag2 = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_EM4150")) {
                config_values.lfEm4150 = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_AT5555")) {
                config_values.lfAt5555 = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_ISOFDX")) {
                config_values.lfIsoFdx = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_EM4026")) {
                config_values.lfEm4026 = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_HITAGU")) {
                config_values.lfHitagU = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_EM4305")) {
                config_values.lfEm4305 = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_HIDPROX")) {
                config_values.lfHidProx = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_TIRIS")) {
                config_values.lfTiris = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_COTAG")) {
                config_values.lfCotag = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_IOPROX")) {
                config_values.lfIoProx = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_INDITAG")) {
                config_values.lfIndiTag = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_HONEYTAG")) {
                config_values.lfHoneyTag = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_AWID")) {
                config_values.lfAwid = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_GPROX")) {
                config_values.lfGProx = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_PYRAMID")) {
                config_values.lfPyramid = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_KERI")) {
                config_values.lfKeri = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_DEISTER")) {
                config_values.lfDeister = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_CARDAX")) {
                config_values.lfCardax = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_NEDAP")) {
                config_values.lfNedap = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_PAC")) {
                config_values.lfPac = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_IDTECK")) {
                config_values.lfIdteck = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_ULTRAPROX")) {
                config_values.lfUltraProx = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_ICT")) {
                config_values.lfIct = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("LFTAG_ISONAS")) {
                config_values.lfIsonas = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("HFTAG_MIFARE")) {
                config_values.hfMifare = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("HFTAG_ISO14443B")) {
                config_values.hfIso14443b = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("HFTAG_ISO15693")) {
                config_values.hfIso15693 = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("HFTAG_LEGIC")) {
                config_values.hfLegic = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("HFTAG_HIDICLASS")) {
                config_values.hfHidIclass = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("HFTAG_FELICA")) {
                config_values.hfFelica = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("HFTAG_SRX")) {
                config_values.hfSrx = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("HFTAG_NFCP2P")) {
                config_values.hfNfcP2p = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("HFTAG_BLE")) {
                config_values.hfBle = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("HFTAG_TOPAZ")) {
                config_values.hfTopaz = temp_value.getValue() == 1;
            } else if (temp_value.getType().equals("HFTAG_CTS")) {
                config_values.hfCts = temp_value.getValue() == 1;
            }
        }

        return config_values;
    }


    /**
     * Packs the profile-derived LF and HF arrays into one 21-byte frame: four header bytes, the
     * first four LF bytes, then the first four HF bytes, each as two hex digits, then 13. Both
     * arrays must hold at least four bytes; extra bytes are not sent.
     */
    public static final byte[] prepairSetTagTypes(Context context) {
        final CryptoUtil config_values = makeNF4ContactlessConfig(context);
        ScannerHandler.gLogger.putt("prepairSetTagTypes %s\n", config_values.toString());


        // lfArray is built before the BLE check below, so clearing hfBle can only change hfArray,
        // never lfArray.
        byte[] lfArray = CryptoUtil.buildLfArray(config_values);
        ScannerHandler.gLogger.putt("lfArray %s\n", Arrays.toString(lfArray));

        // When NF4Scanner.isTW4BLE is set, hfBle is forced false on this freshly built object
        // before hfArray is made, whatever the profile says; the profile itself is not written
        // here.
        if (NF4Scanner.isTW4BLE) {
            // This log also runs before hfBle is cleared, so it shows the value taken from the
            // profile.
            ScannerHandler.gLogger.putt("DISABLE_TWN4_BLE %s\n", config_values.toString());
            config_values.hfBle = false;
        }

        byte[] hfArray = CryptoUtil.buildHfArray(config_values);
        ScannerHandler.gLogger.putt("hfArray %s\n", Arrays.toString(hfArray));

        byte[] bytesLF = new byte[4];
        byte[] bytesHF = new byte[4];


        // Only indexes 0 to 3 of lfArray are copied; an array shorter than four throws
        // ArrayIndexOutOfBoundsException.
        bytesLF[0] = lfArray[0];
        bytesLF[1] = lfArray[1];
        bytesLF[2] = lfArray[2];
        bytesLF[3] = lfArray[3];


        // bytesHF now refers to hfArray itself, and only its first four bytes are read below.
        bytesHF = hfArray;


        // Elements are bytes, so each gives exactly two digits; an LF byte of (byte) 0x81 becomes
        // "81".
        byte[] byte1LF = String.format("%02X", bytesLF[0]).getBytes();
        byte[] byte2LF = String.format("%02X", bytesLF[1]).getBytes();
        byte[] byte3LF = String.format("%02X", bytesLF[2]).getBytes();
        byte[] byte4LF = String.format("%02X", bytesLF[3]).getBytes();

        byte[] byte1HF = String.format("%02X", bytesHF[0]).getBytes();
        byte[] byte2HF = String.format("%02X", bytesHF[1]).getBytes();
        byte[] byte3HF = String.format("%02X", bytesHF[2]).getBytes();
        byte[] byte4HF = String.format("%02X", bytesHF[3]).getBytes();


        // These entries format the character code of each digit, not the HF byte value, so one HF
        // byte appears as two log entries.
        ScannerHandler.gLogger.putt("byte1HF %s\n", String.format("%02X", byte1HF[0]));
        ScannerHandler.gLogger.putt("byte1HF %s\n", String.format("%02X", byte1HF[1]));

        ScannerHandler.gLogger.putt("byte2HF %s\n", String.format("%02X", byte2HF[0]));
        ScannerHandler.gLogger.putt("byte2HF %s\n", String.format("%02X", byte2HF[1]));

        // 21 = 4 header + 8 LF digits + 8 HF digits + 1 terminator.
        final byte[] request = new byte[21];

        request[0] = 48;
        request[1] = 53;
        request[2] = 48;
        request[3] = 50;
        request[4] = byte1LF[0];
        request[5] = byte1LF[1];
        request[6] = byte2LF[0];
        request[7] = byte2LF[1];
        request[8] = byte3LF[0];
        request[9] = byte3LF[1];
        request[10] = byte4LF[0];
        request[11] = byte4LF[1];
        request[12] = byte1HF[0];
        request[13] = byte1HF[1];
        request[14] = byte2HF[0];
        request[15] = byte2HF[1];
        request[16] = byte3HF[0];
        request[17] = byte3HF[1];
        request[18] = byte4HF[0];
        request[19] = byte4HF[1];
        request[20] = 13;

        return request;
    }

    /**
     * Five bytes: four fixed header bytes and the terminator, with no parameters.
     */
    public static final byte[] GetLastError() {
        final byte[] request = new byte[5];
        request[0] = 48;
        request[1] = 48;
        request[2] = 48;
        request[3] = 65;
        request[4] = 13;
        return request;
    }

    /**
     * The FS builders share their first three bytes and differ in the fourth. Each is fully fixed
     * with no parameters, so changing what one requests means editing its digits here.
     */
    public static final byte[] FSMount() {
        final byte[] request = new byte[15];
        request[0] = 49;
        request[1] = 65;
        request[2] = 48;
        request[3] = 48;
        request[4] = 48;
        request[5] = 49;
        request[6] = 48;
        request[7] = 50;
        request[8] = 48;
        request[9] = 48;
        request[10] = 48;
        request[11] = 48;
        request[12] = 48;
        request[13] = 48;
        request[14] = 13;
        return request;
    }

    /**
     * Fixed 19-byte frame: four header bytes, 14 fixed bytes and the terminator.
     */
    public static final byte[] FSOpen() {
        final byte[] request = new byte[19];
        request[0] = 49;
        request[1] = 65;
        request[2] = 48;
        request[3] = 50;
        request[4] = 48;
        request[5] = 48;
        request[6] = 48;
        request[7] = 49;
        request[8] = 50;
        request[9] = 66;
        request[10] = 48;
        request[11] = 48;
        request[12] = 48;
        request[13] = 48;
        request[14] = 48;
        request[15] = 48;
        request[16] = 48;
        request[17] = 48;
        request[18] = 13;
        return request;
    }

    /**
     * Fixed 11-byte frame: four header bytes, six fixed bytes and the terminator.
     */
    public static final byte[] FSReadBytesHash() {
        final byte[] request = new byte[11];
        request[0] = 49;
        request[1] = 65;
        request[2] = 48;
        request[3] = 55;
        request[4] = 48;
        request[5] = 48;
        request[6] = 52;
        request[7] = 48;
        request[8] = 48;
        request[9] = 48;
        request[10] = 13;
        return request;
    }

    /**
     * Fixed seven-byte frame: four header bytes, two fixed bytes and the terminator.
     */
    public static final byte[] FSClose() {
        final byte[] request = new byte[7];
        request[0] = 49;
        request[1] = 65;
        request[2] = 48;
        request[3] = 51;
        request[4] = 48;
        request[5] = 48;
        request[6] = 13;
        return request;
    }

    /**
     * One byte with no terminator, the same shape as getVersionStringDirectMode.
     */
    public static final byte[] getReadHashDirect() {
        final byte[] request = new byte[1];
        request[0] = 33;
        return request;
    }

    /**
     * afi is a byte, so it always fills the two digits at indexes 10 and 11; (byte) 0xF0 sends
     * "F0". Every other byte is fixed, and the first three match the other 15693 builders.
     */
    public static final byte[] write15693Afi(byte afi) {

        byte[] afi_bytes = String.format("%02X", afi).getBytes();

        final byte[] request = new byte[15];
        request[0] = 48;
        request[1] = 68;
        request[2] = 48;
        request[3] = 48;
        request[4] = 49;
        request[5] = 50;
        request[6] = 50;
        request[7] = 55;
        request[8] = 48;
        request[9] = 49;
        request[10] = afi_bytes[0];
        request[11] = afi_bytes[1];
        request[12] = 50;
        request[13] = 48;
        request[14] = 13;
        return request;
    }

    /**
     * Frames that read a DESFire card's NDEF file. The fixed frames share their layouts with the two
     * builder methods below.
     */
    static class TagSettingCommands {
        /**
         * Same layout as readNdefFile: identical first ten and last three bytes, with a
         * fixed offset and length in between.
         */
        public static final byte[] readNdefCapabilityContainer() {

            // 19 = 10 leading bytes + 4 offset digits + 2 length digits + 3 trailing bytes, with
            // the six middle bytes fixed here.
            final byte[] request = new byte[19];

            request[0] = 49;
            request[1] = 50;
            request[2] = 48;
            request[3] = 51;
            request[4] = 48;
            request[5] = 53;
            request[6] = 48;
            request[7] = 48;
            request[8] = 66;
            request[9] = 48;
            request[10] = 48;
            request[11] = 48;
            request[12] = 48;
            request[13] = 48;
            request[14] = 48;
            request[15] = 70;
            request[16] = 50;
            request[17] = 48;
            request[18] = 13;


            return request;
        }


        /**
         * Fixed 35-byte frame with no parameters. Like every frame in this nested class, it starts
         * with the same four bytes and ends with the same three; only the bytes between them
         * differ.
         */
        public static final byte[] selectNdefApplication() {

            final byte[] request = new byte[35];

            request[0] = 49;
            request[1] = 50;
            request[2] = 48;
            request[3] = 51;
            request[4] = 48;
            request[5] = 68;
            request[6] = 48;
            request[7] = 48;
            request[8] = 65;
            request[9] = 52;
            request[10] = 48;
            request[11] = 52;
            request[12] = 48;
            request[13] = 48;
            request[14] = 48;
            request[15] = 55;
            request[16] = 68;
            request[17] = 50;
            request[18] = 55;
            request[19] = 54;
            request[20] = 48;
            request[21] = 48;
            request[22] = 48;
            request[23] = 48;
            request[24] = 56;
            request[25] = 53;
            request[26] = 48;
            request[27] = 49;
            request[28] = 48;
            request[29] = 49;
            request[30] = 48;
            request[31] = 48;
            request[32] = 50;
            request[33] = 48;
            request[34] = 13;


            return request;
        }

        /**
         * Same layout as selectNdefFile: identical first 16 and last three bytes, with fixed
         * file id digits at indexes 16 to 19.
         */
        public static final byte[] selectNdefCapabilityContainer() {

            final byte[] request = new byte[23];

            request[0] = 49;
            request[1] = 50;
            request[2] = 48;
            request[3] = 51;
            request[4] = 48;
            request[5] = 55;
            request[6] = 48;
            request[7] = 48;
            request[8] = 65;
            request[9] = 52;
            request[10] = 48;
            request[11] = 48;
            request[12] = 48;
            request[13] = 67;
            request[14] = 48;
            request[15] = 50;
            request[16] = 69;
            request[17] = 49;
            request[18] = 48;
            request[19] = 51;
            request[20] = 50;
            request[21] = 48;
            request[22] = 13;


            return request;
        }

        /**
         * fileId must hold at least two bytes; only indexes 0 and 1 are used. They are sent in
         * array order.
         */
        public static final byte[] selectNdefFile(byte[] fileId) {

            // Each element is a byte, so it always gives exactly two digits: {0x12, (byte) 0xAB}
            // puts "12" at indexes 16 and 17 and "AB" at 18 and 19.
            byte[] valueByte1 = String.format("%02X", fileId[0]).getBytes();
            byte[] valueByte2 = String.format("%02X", fileId[1]).getBytes();

            // 23 = 16 fixed bytes + 4 file id digits + 3 trailing bytes.
            final byte[] request = new byte[23];

            request[0] = 49;
            request[1] = 50;
            request[2] = 48;
            request[3] = 51;
            request[4] = 48;
            request[5] = 55;
            request[6] = 48;
            request[7] = 48;
            request[8] = 65;
            request[9] = 52;
            request[10] = 48;
            request[11] = 48;
            request[12] = 48;
            request[13] = 67;
            request[14] = 48;
            request[15] = 50;
            request[16] = valueByte1[0];
            request[17] = valueByte1[1];
            request[18] = valueByte2[0];
            request[19] = valueByte2[1];
            request[20] = 50;
            request[21] = 48;
            request[22] = 13;

            return request;
        }

        /**
         * The offset is sent as four hex digits, high digits first, with no swap. The length is
         * sent as two. Example: offset 0x0102 with length 5 gives "0102" then "05". The offset
         * must be 0 to 0xFFFF and the length 0 to 255. Larger values format longer and only the
         * leading digits are copied; a negative value sends only F digits.
         */
        static final public byte[] readNdefFile(int offset, int length) {

            byte[] addressByte = String.format("%04X", offset).getBytes();
            byte[] valueByte = String.format("%02X", length).getBytes();


            // 19 = 10 fixed bytes + 4 offset digits + 2 length digits + 3 fixed trailing bytes.
            final byte[] request = new byte[19];

            request[0] = 49;
            request[1] = 50;
            request[2] = 48;
            request[3] = 51;
            request[4] = 48;
            request[5] = 53;
            request[6] = 48;
            request[7] = 48;
            request[8] = 66;
            request[9] = 48;
            request[10] = addressByte[0];
            request[11] = addressByte[1];
            request[12] = addressByte[2];
            request[13] = addressByte[3];
            request[14] = valueByte[0];
            request[15] = valueByte[1];
            request[16] = 50;
            request[17] = 48;
            request[18] = 13;

            return request;
        }


    }
}

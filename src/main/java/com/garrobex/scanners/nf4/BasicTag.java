package com.garrobex.scanners.nf4;

import com.garrobex.scanners.RfidScanner;

import org.apache.http.util.ByteArrayBuffer;

import java.util.Arrays;

import app.nfc.tag.TagIso15693;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * A tag found by the reader and the layout of its memory. Addresses are block numbers; a block
 * has blockSize bytes (16 for MIFARE Classic, 4 for Ultralight pages and ISO15693 blocks, a
 * byte offset step of 16 for DESFire). Tag types: 0 undefined, 1 MIFARE Classic 1K, 2 MIFARE
 * Classic 4K, 3 MIFARE Ultralight, 4 ISO15693, 6 LF prox (HID Prox), 7 DESFire, 8 other
 * ISO14443A type 2 tags (NTAG).
 * <p>
 * Types 1, 3 and 8 first read their info block (MIFARE Classic block 1, Ultralight capability
 * container page 3); while that read runs the read offset points at it.
 */
public class BasicTag {

    public static final byte[][] DEFAULT_KEYS_ARRAY = new byte[][]{
            {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF},
            {(byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5},
            {(byte) 0xD3, (byte) 0xF7, (byte) 0xD3, (byte) 0xF7, (byte) 0xD3, (byte) 0xF7},
            {0, 0, 0, 0, 0, 0}};

    public byte tagTypeByte;
    public int m_iTagType = 0;
    public byte[] ATQA;
    public byte[] SAK;

    private String m_strCSN;
    private String m_strPACS;
    private String m_strFAC;
    private boolean m_bTagPresent = true;

    /** bytes of one read/write unit */
    protected int blockSize = 4;
    /** first block of the current read */
    protected int offset = 4;
    /** first block of the current write */
    protected int firstPage = 4;
    /** number of data blocks (written data, or user data to read) */
    protected int blockNumber = 12;
    /** blocks the current read takes at most */
    protected int pagesToRead = 12;
    protected byte[] writeData;
    protected byte[] rawData;
    protected boolean ndefWrite = false;
    protected boolean ndefRead = false;
    protected ByteArrayBuffer dataBuffer = new ByteArrayBuffer(0);

    protected int m_iTotalBlocks = 16;
    protected int m_iUserOffset = 4;
    protected int m_iNdefOffset = 4;
    protected int m_iInfoOffset = -1;
    protected int m_iSectorSize = 4;
    protected boolean m_bAuthRequired = false;
    protected boolean m_bInfoRead = false;
    protected boolean m_bReadOnly = false;
    private int m_iUserDataSize = 0;

    public BasicTag() {
    }

    public static BasicTag createTag(BasicTagInterface chip, byte tagTypeByte) {
        BasicTag tag;
        if (tagTypeByte == (byte) 0x82) {
            tag = new TagIso15693(chip);
            tag.m_iTotalBlocks = 28;
            tag.m_iUserOffset = 0;
            tag.m_iNdefOffset = 0;
            tag.offset = 0;
            tag.firstPage = 0;
            tag.blockNumber = 28;
        } else {
            tag = new BasicTag();
            if (tagTypeByte == (byte) 0x49) {
                tag.m_iTagType = 6;
            }
        }
        tag.m_iTagType = tag.getTagType();
        tag.tagTypeByte = tagTypeByte;
        gLogger.putt("BasicTag.createTag %02X type %d\n", tagTypeByte, tag.m_iTagType);
        return tag;
    }

    /**
     * Tag of an ISO14443A card by its SAK (and ATQA for the Ultralight family).
     */
    public static BasicTag getMifareCardType(byte[] atqa, byte sak, BasicTagInterface chip) {
        BasicTag tag = new BasicTag();
        tag.ATQA = atqa;
        tag.SAK = new byte[]{sak};
        tag.tagTypeByte = (byte) 0x80;
        switch (sak & 0xFF) {
            case 0x08:
            case 0x09:
            case 0x88:
                tag.m_iTagType = 1;
                tag.blockSize = 16;
                tag.m_iTotalBlocks = 64;
                tag.m_iUserOffset = 1;
                tag.m_iNdefOffset = 4;
                tag.m_iInfoOffset = 1;
                tag.m_bAuthRequired = true;
                break;
            case 0x18:
                tag.m_iTagType = 2;
                tag.blockSize = 16;
                tag.m_iTotalBlocks = 256;
                tag.m_bAuthRequired = true;
                break;
            case 0x20:
                tag.m_iTagType = 7;
                tag.blockSize = 16;
                tag.m_iTotalBlocks = 0x8000;
                tag.m_iUserOffset = 0;
                tag.m_iNdefOffset = 0;
                break;
            case 0x00:
                boolean ultralight = atqa != null && atqa.length > 0 && (atqa[0] == 0x44 || atqa[atqa.length - 1] == 0x44);
                tag.m_iTagType = ultralight ? 3 : 8;
                tag.m_iTotalBlocks = ultralight ? 16 : 45;
                tag.m_iInfoOffset = 3;
                break;
            default:
                tag.m_iTagType = 0;
                break;
        }
        tag.offset = tag.m_iUserOffset;
        tag.firstPage = tag.m_iUserOffset;
        tag.blockNumber = tag.m_iTotalBlocks - tag.m_iUserOffset;
        gLogger.putt("BasicTag.getMifareCardType SAK %02X type %d\n", sak, tag.m_iTagType);
        return tag;
    }

    /**
     * True when the NDEF message read back equals the one that was written.
     */
    public static boolean isWriteNDEFDataAndReadTheSame(byte[] written, byte[] read) {
        return written != null && read != null && Arrays.equals(written, read);
    }

    public int getTagType() {
        return m_iTagType;
    }

    public String getCSN() {
        return m_strCSN;
    }

    public void setCSN(String csn) {
        m_strCSN = csn;
    }

    public String getPACS() {
        return m_strPACS;
    }

    public void setPACS(String pacs) {
        m_strPACS = pacs;
    }

    public String getFAC() {
        return m_strFAC;
    }

    public void setFAC(String fac) {
        m_strFAC = fac;
    }

    public void setTagPresent(boolean present) {
        m_bTagPresent = present;
    }

    public int getBlockLength() {
        if (m_iTagType == 7 && dataBuffer.length() >= 2) {
            // DESFire: the last read takes only what is left of the NDEF file
            int left = ndefFileLength() - dataBuffer.length();
            if (left > 0 && left < blockSize)
                return left;
        }
        return blockSize;
    }

    public int getPageSize() {
        return 4;
    }

    public int getSectorSize() {
        return m_iSectorSize;
    }

    public boolean isAuthenticationRequired() {
        return m_bAuthRequired;
    }

    public boolean isReadOnly() {
        return m_bReadOnly;
    }

    protected boolean hasInfoBlocks() {
        return m_iInfoOffset >= 0;
    }

    // ---- memory walk ----

    /**
     * Next block after i, -1 past the end of memory. MIFARE Classic skips the sector trailers;
     * DESFire steps by bytes.
     */
    public int nextBlock(int i) {
        if (m_iTagType == 7)
            i += blockSize;
        else {
            i++;
            if (m_bAuthRequired && (i % m_iSectorSize) == m_iSectorSize - 1)
                i++;
        }
        return i >= m_iTotalBlocks ? -1 : i;
    }

    public void setStartBlock(int startBlock) {
        firstPage = startBlock;
        offset = startBlock;
    }

    /**
     * First block of the read that starts now; the data of an earlier read is dropped.
     */
    public int getUserDataReadOffset() {
        dataBuffer.clear();
        return m_bInfoRead ? m_iInfoOffset : offset;
    }

    public int getNextUserMemoryBlock(int block) {
        int next = nextBlock(block);
        if (next < 0)
            return -1;
        if (m_bInfoRead)
            return -1;
        if (m_iTagType == 7)
            return dataBuffer.length() >= 2 && dataBuffer.length() >= ndefFileLength() ? -1 : next;
        if (dataBuffer.length() / blockSize >= pagesToRead)
            return -1;
        if (ndefRead && ndefEnd(dataBuffer.toByteArray()) > 0)
            return -1;
        return next;
    }

    public int getNextWritableUserMemoryBlock(int block) {
        return m_bReadOnly ? -1 : nextBlock(block);
    }

    public int getUserDataWriteOffset() {
        return firstPage;
    }

    public void appendUserData(int block, byte[] data) {
        if (data != null)
            writeBlock(block, data);
    }

    /** stores the data of a block that was read */
    public void writeBlock(int block, byte[] data) {
        dataBuffer.append(data, 0, data.length);
    }

    // ---- read parameters ----

    public void setUserDataSize(int size) {
        m_iUserDataSize = size;
        blockNumber = Math.max(1, (size + blockSize - 1) / blockSize);
    }

    /**
     * Prepares a read of user data (ndef false) or of the NDEF message. Tags with info blocks
     * read those first and get their read parameters afterwards.
     */
    public void prepareRead(boolean ndef) {
        ndefRead = ndef;
        m_bInfoRead = hasInfoBlocks();
        if (!m_bInfoRead) {
            if (ndef)
                setReadNdefParameters();
            else
                setReadUserDataParameters();
        }
    }

    public void setReadNdefParameters() {
        ndefRead = true;
        offset = m_iNdefOffset;
        pagesToRead = m_iTotalBlocks;
    }

    public void setReadUserDataParameters() {
        ndefRead = false;
        offset = m_iUserOffset;
        pagesToRead = blockNumber;
    }

    public void setReadUserDataWithoutTagInfoParameters() {
        m_bInfoRead = false;
        if (ndefRead)
            setReadNdefParameters();
        else
            setReadUserDataParameters();
    }

    public void setReadNDEFWithoutTagInfoParameters() {
        m_bInfoRead = false;
        setReadNdefParameters();
        if (m_iTagType != 4)
            pagesToRead = blockNumber;
    }

    public void setWriteDataAfterGetTagInfoParameters() {
        m_bInfoRead = false;
    }

    /**
     * Info blocks: the capability container of Ultralight tags (E1, version, size / 8, access)
     * gives the memory size and whether writing is allowed.
     */
    public void parseTagDataInfoBlocks(byte[] buffer) {
        if (buffer == null || buffer.length < 4)
            return;
        if ((m_iTagType == 3 || m_iTagType == 8) && buffer[0] == (byte) 0xE1) {
            m_iTotalBlocks = 4 + (buffer[2] & 0xFF) * 2;
            m_bReadOnly = (buffer[3] & 0x0F) != 0;
            gLogger.putt("BasicTag.parseTagDataInfoBlocks pages %d read only %b\n", m_iTotalBlocks, m_bReadOnly);
        }
    }

    public boolean isTagDataShowsThatWeCanWriteDataOnTag() {
        return !m_bReadOnly;
    }

    // ---- data ----

    public byte[] getUserDataByteArray() {
        if (dataBuffer.length() == 0)
            return null;
        byte[] all = dataBuffer.toByteArray();
        if (m_bInfoRead)
            return all;
        if (ndefRead)
            return extractNdef(all);
        if (m_iUserDataSize > 0 && all.length > m_iUserDataSize)
            return Arrays.copyOf(all, m_iUserDataSize);
        return all;
    }

    public String getUserData() {
        byte[] data = getUserDataByteArray();
        return data == null ? null : RfidScanner.binToHex(data);
    }

    public void writeUserData(int page, String str) {
        ndefWrite = false;
        m_bInfoRead = hasInfoBlocks();
        rawData = str.getBytes();
        firstPage = Math.max(page, m_iUserOffset);
        writeData = padData(rawData.clone());
        blockNumber = writeData.length / blockSize;
    }

    /**
     * The message goes into an NDEF TLV (03, length, message, terminator FE).
     */
    public void writeNdefMessage(int page, byte[] bytes) {
        ndefWrite = true;
        m_bInfoRead = hasInfoBlocks();
        rawData = bytes.clone();
        ByteArrayBuffer tlv = new ByteArrayBuffer(bytes.length + 5);
        tlv.append(0x03);
        if (bytes.length < 255) {
            tlv.append(bytes.length);
        } else {
            tlv.append(0xFF);
            tlv.append(bytes.length >> 8);
            tlv.append(bytes.length & 0xFF);
        }
        tlv.append(bytes, 0, bytes.length);
        tlv.append(0xFE);
        firstPage = m_iNdefOffset;
        writeData = padData(tlv.toByteArray());
        blockNumber = writeData.length / blockSize;
    }

    public byte[] getWriteUserData() {
        return writeData;
    }

    public byte[] getLastOriginalWriteUserData() {
        return rawData;
    }

    public byte[] formatWriteData(byte[] data) {
        return data.length == blockSize ? data : Arrays.copyOf(data, blockSize);
    }

    /** zero padding up to whole blocks */
    public byte[] padData(byte[] data) {
        int size = ((data.length + blockSize - 1) / blockSize) * blockSize;
        return size == data.length ? data : Arrays.copyOf(data, size);
    }

    // ---- NDEF ----

    private int ndefFileLength() {
        byte[] b = dataBuffer.toByteArray();
        return b.length < 2 ? Integer.MAX_VALUE : 2 + (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
    }

    /**
     * NDEF message of the data read: DESFire files start with its length; ISO15693 data may
     * start with a capability container (E1 ...) followed by the message; other tags hold it in
     * an NDEF TLV.
     */
    protected byte[] extractNdef(byte[] all) {
        if (m_iTagType == 7) {
            int len = ndefFileLength() - 2;
            return all.length >= 2 + len ? Arrays.copyOfRange(all, 2, 2 + len) : null;
        }
        int start = 0;
        int end = ndefEnd(all);
        if (end <= 0)
            return null;
        if (all[0] == (byte) 0xE1)
            start = 4;
        while (start < end && (all[start] == 0x00 || all[start] == 0x01 || all[start] == 0x02))
            start += all[start] == 0x00 ? 1 : 2 + (all[start + 1] & 0xFF);
        if (all[start] == 0x03)
            return Arrays.copyOfRange(all, tlvValueStart(all, start), end);
        return Arrays.copyOfRange(all, start, end);
    }

    private static int tlvValueStart(byte[] all, int pos) {
        return (all[pos + 1] & 0xFF) == 0xFF ? pos + 4 : pos + 2;
    }

    /**
     * End (exclusive) of the NDEF message in the data, 0 while it is not complete.
     */
    private int ndefEnd(byte[] all) {
        int pos = 0;
        if (all.length > 0 && all[0] == (byte) 0xE1)
            pos = 4;
        // skip NULL TLVs and lock / memory control TLVs
        while (pos + 1 < all.length && all[pos] != 0x03) {
            if (all[pos] == 0x00) {
                pos++;
            } else if (all[pos] == 0x01 || all[pos] == 0x02) {
                pos += 2 + (all[pos + 1] & 0xFF);
            } else {
                // no TLV: the message itself follows
                return recordsEnd(all, pos);
            }
        }
        if (pos + 1 >= all.length)
            return 0;
        int len = all[pos + 1] & 0xFF;
        if (len == 0xFF) {
            if (pos + 3 >= all.length)
                return 0;
            len = ((all[pos + 2] & 0xFF) << 8) | (all[pos + 3] & 0xFF);
        }
        int end = tlvValueStart(all, pos) + len;
        return end <= all.length ? end : 0;
    }

    /**
     * End of the NDEF records starting at pos (up to the record with the ME flag).
     */
    private static int recordsEnd(byte[] all, int pos) {
        while (pos < all.length) {
            int header = all[pos] & 0xFF;
            boolean sr = (header & 0x10) != 0;
            boolean il = (header & 0x08) != 0;
            int p = pos + 1;
            if (p >= all.length)
                return 0;
            int typeLen = all[p++] & 0xFF;
            long payloadLen;
            if (sr) {
                if (p >= all.length)
                    return 0;
                payloadLen = all[p++] & 0xFF;
            } else {
                if (p + 3 >= all.length)
                    return 0;
                payloadLen = ((long) (all[p] & 0xFF) << 24) | ((all[p + 1] & 0xFF) << 16) | ((all[p + 2] & 0xFF) << 8) | (all[p + 3] & 0xFF);
                p += 4;
            }
            int idLen = 0;
            if (il) {
                if (p >= all.length)
                    return 0;
                idLen = all[p++] & 0xFF;
            }
            long end = p + typeLen + idLen + payloadLen;
            if (end > all.length)
                return 0;
            pos = (int) end;
            if ((header & 0x40) != 0)
                return pos;
        }
        return 0;
    }
}

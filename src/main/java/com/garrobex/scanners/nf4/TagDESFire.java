package com.garrobex.scanners.nf4;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * NFC Forum type 4 (DESFire) NDEF state, read from the capability container file E103.
 */
public class TagDESFire {

    public static class NdefState {
        /** id of the NDEF file (2 bytes), null until a CC was parsed */
        public byte[] ndefFileId = null;
        /** read access condition of the NDEF file, 0 = read allowed */
        public int accessStatus = -1;
        public int maxFileSize = 0;
    }

    public static final NdefState ndefState = new NdefState();

    /**
     * Parses the 15 bytes of the capability container: CCLEN(2) version(1) MLe(2) MLc(2) and
     * the NDEF file control TLV 04 06 fileId(2) maxSize(2) readAccess(1) writeAccess(1).
     */
    public static void parseCC(byte[] cc) {
        ndefState.ndefFileId = null;
        ndefState.accessStatus = -1;
        if (cc == null || cc.length < 15 || cc[7] != 0x04) {
            gLogger.putt("TagDESFire.parseCC no NDEF file control TLV\n");
            return;
        }
        ndefState.ndefFileId = new byte[] {cc[9], cc[10]};
        ndefState.maxFileSize = ((cc[11] & 0xFF) << 8) | (cc[12] & 0xFF);
        ndefState.accessStatus = cc[13] & 0xFF;
        gLogger.putt("TagDESFire.parseCC file %02X%02X size %d read access %d\n",
                cc[9], cc[10], ndefState.maxFileSize, ndefState.accessStatus);
    }
}

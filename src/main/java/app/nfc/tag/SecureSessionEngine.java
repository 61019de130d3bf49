/*
 * Runs a two-step mutual authentication with a card over APDUs, then encrypts and MACs commands
 * and checks and decrypts responses over the resulting secure channel. getAuthentication1Command
 * clears the shared state and stores a fresh random A. parseAuthentication1Response must then
 * store the card's random B and UID before getAuthentication2Command can derive SCBK, then S_ENC,
 * S_MAC1 and S_MAC2, and build the client cryptogram with its C-MAC. parseAuthentication2Response
 * checks the card's R-MAC against that C-MAC. From then on MACs chain: wrapMessage uses rMac as
 * its IV and sets cMac, and unwrapMessage checks against cMac and sets rMac. All of this lives in
 * fields of one shared instance, so calls must follow that order.
 */
package app.nfc.tag;

import android.content.Context;

import java.security.SecureRandom;
import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

public class SecureSessionEngine {
    /**
     * Starting IV for the MAC over the client cryptogram in getAuthentication2Command.
     */
    public static final byte[] zeroBlock = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    /**
     * Plaintext that getTerminationCommand passes through wrapMessage; its 9 bytes pad to one
     * 16-byte block, giving 32 bytes of ciphertext plus MAC.
     */
    public static final byte[] terminationTemplate = new byte[]{(byte)0xFF,(byte)0x70,(byte)0x07,(byte)0x6B,(byte)0x04,(byte)0xA1,(byte)0x02,(byte)0xA2,(byte)0x00};
    /**
     * Plaintext that getPacsCommand wraps; its 27 bytes pad to 32, so the wrapped body is 48
     * bytes.
     */
    public static final byte[] pacsTemplate = new byte[]{(byte)0xFF,(byte)0x70,(byte)0x07,(byte)0x6B,(byte)0x15,(byte)0xA0,(byte)0x13,(byte)0xA1,(byte)0x11,(byte)0x80,(byte)0x01,(byte)0x04,(byte)0x84,(byte)0x0C,(byte)0x2B,(byte)0x06,(byte)0x01,(byte)0x04,(byte)0x01,(byte)0x81,(byte)0xE4,(byte)0x38,(byte)0x01,(byte)0x01,(byte)0x02,(byte)0x04,(byte)0x00};
    /**
     * Twelve bytes that fill each key-derivation block after the 2-byte label and 2 UID bytes,
     * making exactly 16.
     */
    private static final byte[] zeroPad = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // key placeholder
    private static final byte[] masterKey = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

    /**
     * Each label takes the first two bytes of its derivation block, so S_MAC1, S_MAC2 and S_ENC
     * are encryptions of different blocks under the same SCBK.
     */
    private static final byte[] macKey1Label = new byte[]{(byte)0x01, (byte)0x01};
    private static final byte[] macKey2Label = new byte[]{(byte)0x01, (byte)0x02};
    private static final byte[] encKeyLabel = new byte[]{(byte)0x01, (byte)0x82};

    /**
     * Session base key derived from masterKey and random B; the three session keys below are
     * derived from it.
     */
    private byte[] sScbk;
    private byte[] sMac1;
    private byte[] sMac2;

    private byte[] sEnc;
    /**
     * 8-byte challenges: A is generated here, B is taken from the card's AUTH1 response.
     */
    private byte[] randomA;
    private byte[] randomB;
    private byte[] uid;
    /**
     * Chained MAC values: each outgoing MAC is the IV for checking the next response, and each
     * checked response MAC is the IV for the next command.
     */
    private byte[] cMac;
    private byte[] rMac;
    private byte[] readerCryptogram;
    private byte[] clientCryptogram;

    /**
     * Created on the first getInstance call and returned by every later call, so all callers share
     * one session.
     */
    private static SecureSessionEngine instance;

    private SecureSessionEngine(Context uiContext) {
        uiContext.getApplicationContext();
    }

    /**
     * The uiContext argument only matters on the first call; later calls return the existing
     * instance.
     */
    public static SecureSessionEngine getInstance(Context uiContext) {
        if (instance == null)
            instance = new SecureSessionEngine(uiContext);
        return instance;
    }

    /**
     * Clears any earlier session before drawing random A, so no keys or MACs from a previous
     * channel carry over. randomA is stored only after the command has been built.
     */
    public byte[] getAuthentication1Command() {
        clearSessionData();
        // Random A
        byte[] rndA = generateRndA();
        // build the AUTH1 cmd
        byte[] cmd = ApduBuilder.buildAuthentication1((byte) 0x80, rndA);
        Logger2.out.putt("SecureSessionEngine. getAuthentication1Command cmd = \n");
        Logger2.out.putHex(cmd);
        randomA = rndA;
        return cmd;
    }

    /**
     * Returns null unless parseAuthentication1Response has stored a UID and an 8-byte random B.
     */
    public byte[] getAuthentication2Command() {
        if ((uid == null) || (randomB == null) || (randomB.length != 8)) {
            Logger2.out.putt("SecureSessionEngine. getAuthentication2Command RND_B or mUID IS NULL!!!\n");
            return null;
        }
        // first two bytes of the UID
        byte[] rightRightHalf = Arrays.copyOfRange(uid, 0, 2);

        // complement of RND_B
        byte[] rotatedRightHalf = new byte[8];
        for (int i = 0; i < 8; i++) {
            rotatedRightHalf[i] = (byte) (~(randomB[i]));
        }

        // The SCBK input is B followed by its bitwise complement; for example, a B byte of 0x3C
        // puts 0xC3 eight positions later.
        byte[] rndB_mRndB = new byte[16];
        System.arraycopy(randomB, 0x00, rndB_mRndB, 0, randomB.length);
        System.arraycopy(rotatedRightHalf, 0x00, rndB_mRndB, 8, rotatedRightHalf.length);

        //Calculate S_CBK
        sScbk = generateScbkKey(rndB_mRndB, masterKey);
        Logger2.out.putt("SecureSessionEngine. getAuthentication2Command mSCBK = \n");

        //Calculate S_ENC
        sEnc = generateSEncKey(rightRightHalf, sScbk);
        Logger2.out.putt("SecureSessionEngine. getAuthentication2Command mS_ENC = \n");
        //Calculate S_MAC1
        sMac1 = generateSMac1Key(rightRightHalf, sScbk);
        Logger2.out.putt("SecureSessionEngine. getAuthentication2Command mS_MAC1 = \n");

        //Calculate S_MAC2
        sMac2 = generateSMac2Key(rightRightHalf, sScbk);
        Logger2.out.putt("SecureSessionEngine. getAuthentication2Command mS_MAC2 = \n");

        //Generate Authentication2 command
        clientCryptogram = generateClientCryptogram(sEnc, randomA, uid);
        Logger2.out.putt("SecureSessionEngine. getAuthentication2Command mClientCryptogram = \n");
        Logger2.out.putHex(clientCryptogram);
        //calculate C_MAC for Authentication2 command
        cMac = computeMac(sMac1, sMac2, zeroBlock, clientCryptogram);
        Logger2.out.putt("SecureSessionEngine. getAuthentication2Command C_MAC = \n");
        Logger2.out.putHex(cMac);
        // cmd with open channel
        byte[] cmd = ApduBuilder.buildAuthentication2(clientCryptogram, cMac);
        return cmd;
    }

    /**
     * Needs an active channel (session keys and rMac set). wrapMessage consumes rMac as its IV and
     * overwrites cMac, so the response must go through unwrapMessage before the next command is
     * wrapped.
     */
    public byte[] getPacsCommand() {
        Logger2.out.putt("SecureSessionEngine. getPACSCommand\n");
        byte[] cmd = wrapCommand(pacsTemplate);
        byte[] apdu = ApduBuilder.buildSecureCommand(cmd);
        Logger2.out.putt("SecureSessionEngine. getPACSCommand pacs cmd = \n");
        Logger2.out.putHex(apdu);
        return apdu;
    }

    public byte[] getTerminationCommand() {
        Logger2.out.putt("SecureSessionEngine. getTerminationSecureChannelCommand\n");
        byte[] cmd = wrapCommand(terminationTemplate);
        return ApduBuilder.buildTerminationCommand(cmd);
    }

    /**
     * Always appends 0x80, then zeros up to the next multiple of 16. For example, 9 bytes become
     * 10 and then gain 6 zeros to reach 16. Fifteen bytes reach 16 with no zeros. Sixteen bytes
     * grow to 32, and an empty message becomes 0x80 plus 15 zeros.
     */
    public static byte[] padMessage(byte[] message) {
        ByteArrayBuffer mgsBuffer = new ByteArrayBuffer(0);
        mgsBuffer.append(message, 0, message.length);
        mgsBuffer.append((byte) 0x80);
        if ((mgsBuffer.length() % 16) != 0) {
            int padSize = 16 - (mgsBuffer.length() % 16);
            for (int i = 0; i < padSize; i++) {
                mgsBuffer.append((byte) 0x00);
            }
        }
        return mgsBuffer.toByteArray();
    }

    public byte[] wrapCommand(byte[] param) {
        return wrapMessage(param, sEnc, rMac, sMac1, sMac2);
    }

    /**
     * Accepts only a 20-byte response and reads the 16-byte R-MAC from offsets 2 to 17. The
     * expected value is the MAC of one padding block, chained from the C-MAC of the AUTH2 command.
     */
    public boolean parseAuthentication2Response(byte[] bytesRead) {
        Logger2.out.putt("SecureSessionEngine. parseAuthentication2CommandResponse\n");
        boolean result = false;
        if (bytesRead.length == 20) {
            rMac = Arrays.copyOfRange(bytesRead, 2, 18);    //get the RMAC
            Logger2.out.putt("SecureSessionEngine. parseAuthentication2CommandResponse OK R_MAC = \n");
            // Same bytes that padMessage gives for an empty message, so the R-MAC covers no data.
            byte[] msg = new byte[]{(byte)0x80,0x00,0x00,0x00,0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};    // a lone padding block
            byte[] calculatedRMAC = computeMac(sMac1, sMac2, cMac, msg);   //recalculate the R-Mac
            if (Arrays.equals(rMac, calculatedRMAC)) {
                    Logger2.out.putt("SecureSessionEngine. parseAuthentication2CommandResponse Calculated R-MAC and received R-MAC are equals SECURE CHANNEL is ACTIVE!!!####################################\n");
                    result = true;
            }
        } else {
            Logger2.out.putt("SecureSessionEngine. parseAuthentication2CommandResponse LENGTH NOT CORRECT (should be 20 bytes)\n");
        }
        return result;
    }

    /**
     * Drops every session value, so commands that need keys will fail until both authentication
     * steps run again.
     */
    public void clearSessionData() {
        Logger2.out.putt("SecureSessionEngine. clearSessionData\n");
        cMac = null;
        rMac = null;
        sEnc = null;
        sScbk = null;
        sMac1 = null;
        sMac2 = null;
        randomA = null;
        randomB = null;
        uid = null;
        readerCryptogram = null;
        clientCryptogram = null;
    }

    /**
     * Derivation block is label (2 bytes), UID bytes 0 and 1, then 12 zeros, encrypted under SCBK
     * with CryptoUtil.defaultIv. The S_ENC and S_MAC1 derivations differ only in the label.
     */
    public byte[] generateSMac2Key(byte[] rightRightHalf, byte[] sCbk) {
        byte[] s_MAC2_Key0 = new byte[16];
        Logger2.out.putt("SecureSessionEngine. generates_S_MAC2_Key\n");
        System.arraycopy(macKey2Label, 0x00, s_MAC2_Key0, 0x0, macKey2Label.length);
        System.arraycopy(rightRightHalf, 0x00, s_MAC2_Key0, 0x02, rightRightHalf.length);
        System.arraycopy(zeroPad, 0x00, s_MAC2_Key0, 0x04, zeroPad.length);
        return CryptoUtil.encrypt(sCbk, CryptoUtil.defaultIv, s_MAC2_Key0);
    }

    /**
     * Input is ciphertext followed by a 16-byte MAC. A length that is zero or not a multiple of 16
     * returns null. The MAC is recomputed over the ciphertext, chained from cMac (the last wrapped
     * command's MAC), and a mismatch throws. A MAC-only 16-byte input is checked against the MAC
     * of a lone padding block and yields an empty array.
     */
    public byte[] unwrapMessage(byte[] bytesRead) throws Exception {
        Logger2.out.putt("SecureSessionEngine. unwrapMessage\n");
        Logger2.out.putHex(bytesRead);
        if ((bytesRead.length % 16 != 0) || (bytesRead.length < 16)) {
            return null;
        }
        byte[] result = new byte[0];
        byte[] cmac = cMac;
        byte[] encryptedMessage = Arrays.copyOfRange(bytesRead, 0, bytesRead.length - 16);  // message without the MAC
        byte[] macInMsg = Arrays.copyOfRange(bytesRead, bytesRead.length - 16, bytesRead.length);  //get the MAC
        Logger2.out.putt("SecureSessionEngine.unwrapMessage macInMsg\n");
        Logger2.out.putHex(macInMsg);
        byte[] calculatedMac = computeMac(sMac1, sMac2, cmac, encryptedMessage);
        Logger2.out.putt("SecureSessionEngine.unwrapMessage calculatedMac\n");
        Logger2.out.putHex(calculatedMac);
        if (!Arrays.equals(macInMsg, calculatedMac)) {
            Logger2.out.putt("SecureSessionEngine.unwrapMessage MAC NOT EQUALS EXIT ######################\n");
            throw new Exception("Invalid MAC - received = " + Arrays.toString(macInMsg) + " - expected = " + Arrays.toString(calculatedMac));
        }
        // The decryption IV is the complement of cMac, as wrapMessage uses the complement of rMac.
        // The whole input, MAC included, is decrypted, and the last 16 bytes of output are
        // dropped.
        if (bytesRead.length > 16) {
            byte[] iv = cMac;
            byte[] ivForResponseDecryption = new byte[16];
            for (int i = 0; i < 16; i++) {
                ivForResponseDecryption[i] = (byte) (~(iv[i]));
            }
            byte[] decryptedMessage = CryptoUtil.decrypt(sEnc, ivForResponseDecryption, bytesRead);
            byte[] decryptedMessageWithoutMac = Arrays.copyOfRange(decryptedMessage, 0, decryptedMessage.length - 16);
            Logger2.out.putt("SecureSessionEngine.unwrapMessage decryptedMessageWithoutMac =\n");
            //Remove the padding
            int index = decryptedMessageWithoutMac.length - 1;
            while (true) {
                if (decryptedMessageWithoutMac[index] == (byte) 0x00) {
                    index--;
                } else if (decryptedMessageWithoutMac[index] == (byte) 0x80) {
                    break;
                } else {
                    Logger2.out.putt("SecureSessionEngine.unwrapMessage Invalid padding!\n");
                    throw new Exception("Invalid padding!");
                }
            }
            decryptedMessage = Arrays.copyOfRange(decryptedMessageWithoutMac, 0x00, index);
            result = decryptedMessage;
        }
        Logger2.out.putt("SecureSessionEngine.unwrapMessage decryptedMessageWithoutPadding = \n");
        // The response MAC becomes the IV for the next wrapMessage call.
        rMac = calculatedMac;
        return result;
    }

    /**
     * Accepts only a 36-byte response: random B at offsets 2 to 9, UID at 10 to 17 and reader
     * cryptogram at 18 to 33. The first two and last two bytes are not read.
     */
    public boolean parseAuthentication1Response(byte[] payLoad) {
        boolean result = false;
        if (payLoad.length == 36) {
            randomB = Arrays.copyOfRange(payLoad, 2, 10);  //get the RBND and if you want some other bytes you need to change the last value
            uid = Arrays.copyOfRange(payLoad, 10, 18);     //get the mUID and if you want some other bytes you need to change the last value
            readerCryptogram = Arrays.copyOfRange(payLoad, 18, 34);     //get the mReaderCryptogram and if you want some other bytes you need to change the last value
            Logger2.out.putt("SecureSessionEngine. parseAuthentication1CommandResponse OK mReaderCryptogram = \n");
            Logger2.out.putHex(readerCryptogram);
            result = true;
        } else {
            Logger2.out.putt("SecureSessionEngine. parseAuthentication2CommandResponse LENGTH NOT CORRECT (should be 36 bytes)\n");
        }
        return result;
    }

    /**
     * The S_ENC block uses encKeyLabel in the same label, UID-bytes, zero-pad layout as the MAC
     * keys.
     */
    public byte[] generateSEncKey(byte[] rightRightHalf, byte[] sCbk) {
        Logger2.out.putt("SecureSessionEngine.generates_S_ENC_Key \n");
        byte[] s_ENC_Key0 = new byte[16];
        System.arraycopy(encKeyLabel, 0x00, s_ENC_Key0, 0x0, encKeyLabel.length);
        System.arraycopy(rightRightHalf, 0x00, s_ENC_Key0, 0x02, rightRightHalf.length);
        System.arraycopy(zeroPad, 0x00, s_ENC_Key0, 0x04, zeroPad.length);
        return CryptoUtil.encrypt(sCbk, CryptoUtil.defaultIv, s_ENC_Key0);
    }

    /**
     * SCBK is the 16-byte B and complement-of-B block encrypted under the supplied master key with
     * CryptoUtil.defaultIv.
     */
    public byte[] generateScbkKey(byte[] rndB_mRndB, byte[] masterKey) {
        Logger2.out.putt("SecureSessionEngine.generates_SCBK_Key \n");
        return CryptoUtil.encrypt(masterKey, CryptoUtil.defaultIv, rndB_mRndB);
    }

    /**
     * Removes 2 leading and 2 trailing bytes, then unwraps the rest. A MAC or padding exception
     * inside the try, including one raised when unwrapMessage returns null, yields null, as does a
     * 2-byte unwrapped result.
     */
    public byte[] parseGetPacsResponse(byte[] bytesRead) {
        Logger2.out.putt("SecureSessionEngine. parseGetPacsCommandResponse\n");
        Logger2.out.putHex(bytesRead);
        byte[] data = Arrays.copyOfRange(bytesRead, 2, bytesRead.length - 2);
        byte[] packsDataWithFrame = null;
        try {
            packsDataWithFrame = unwrapMessage(data);
            Logger2.out.putt("SecureSessionEngine. parseGetPacsCommandResponse packsDataWithFrame =\n");
            // trim empty data returned from PACS
            if (packsDataWithFrame.length == 2) {   //empty data
                Logger2.out.putt("PACS is empty, ignore it\n");
                return null;
            }
        } catch (Exception e) {
            Logger2.out.putt("SecureSessionEngine. parseGetPacsCommandResponse Exception %s\n", e.getMessage());
            packsDataWithFrame = null;
        }
        return packsDataWithFrame;
    }

    /**
     * Fills the 16-byte block with the UID at 0 to 7 and random A at 8 to 15, so both are expected
     * to be 8 bytes.
     */
    public byte[] generateClientCryptogram(byte[] sENC, byte[] rndA, byte[] uid) {
        Logger2.out.putt("SecureSessionEngine. generatesClientCryptogram\n");
        byte[] ClientCryptogramKey = new byte[16];
        System.arraycopy(uid, 0x00, ClientCryptogramKey, 0x00, uid.length);
        System.arraycopy(rndA, 0x00, ClientCryptogramKey, 0x08, rndA.length);
        return CryptoUtil.encrypt(sENC, CryptoUtil.defaultIv, ClientCryptogramKey);
    }

    /**
     * Pads the command and encrypts it under sENC with the complement of rMAC as IV. The MAC is
     * computed over the ciphertext, chained from rMAC itself. Returns ciphertext followed by the
     * 16-byte MAC and stores that MAC in cMac for checking the reply.
     */
    public byte[] wrapMessage(byte[] cmdRaw, byte[] sENC, byte[] rMAC, byte[] sMAC1, byte[] sMAC2) {
        byte[] msg = padMessage(cmdRaw);
        byte[] iv = rMAC;
        byte[] ivMod = new byte[16];
        for (int i = 0; i < 16; i++) {
            ivMod[i] = (byte) (~iv[i]);
        }
        byte[] encrypted = CryptoUtil.encrypt(sENC, ivMod, msg);
        cMac = computeMac(sMAC1, sMAC2, iv, encrypted);
        ByteArrayBuffer msgBuffer = new ByteArrayBuffer(0);
        msgBuffer.append(encrypted, 0, encrypted.length);
        msgBuffer.append(cMac, 0, cMac.length);

        Logger2.out.putt("SecureSessionEngine. wrapMessage wrapped msg = \n");
        Logger2.out.putHex(msgBuffer.toByteArray());
        return msgBuffer.toByteArray();
    }

    /**
     * The S_MAC1 key serves only the MAC chain's non-final blocks in computeMac.
     */
    public byte[] generateSMac1Key(byte[] rightRightHalf, byte[] sCbk) {
        byte[] s_MAC1_Key0 = new byte[16];
        Logger2.out.putt("SecureSessionEngine. generates_S_MAC1_Key\n");
        System.arraycopy(macKey1Label, 0x00, s_MAC1_Key0, 0x0, macKey1Label.length);
        System.arraycopy(rightRightHalf, 0x00, s_MAC1_Key0, 0x02, rightRightHalf.length);
        System.arraycopy(zeroPad, 0x00, s_MAC1_Key0, 0x04, zeroPad.length);
        return CryptoUtil.encrypt(sCbk, CryptoUtil.defaultIv, s_MAC1_Key0);
    }

    /**
     * Pads only an empty or unaligned message, so block-aligned ciphertext is MACed as is. Every
     * block except the last is encrypted under sMac1, each result becoming the next IV, and the
     * last block is encrypted under sMac2. For a 48-byte message, blocks 1 and 2 use sMac1 and
     * block 3 uses sMac2.
     */
    public static byte[] computeMac(byte[] sMac1, byte[] sMac2, byte[] ivInit, byte[] message) {
        Logger2.out.putt("SecureSessionEngine. getMAC\n");
        byte[] iv = ivInit;
        Logger2.out.putHex(message);
        byte[] mMac0 = message;
        if ((mMac0.length == 0) || ((mMac0.length % 16) != 0)) {
            mMac0 = padMessage(mMac0);
        }
        if (mMac0.length > 16) {
            do {
                byte[] firstSixteenBytes = Arrays.copyOfRange(mMac0, 0, 16);
                mMac0 = Arrays.copyOfRange(mMac0, 16, mMac0.length);
                iv = CryptoUtil.encrypt(sMac1, iv, firstSixteenBytes);
            } while (mMac0.length > 16);
            byte[] mac = CryptoUtil.encrypt(sMac2, iv, mMac0);
            return mac;
        } else {
            byte[] mac = CryptoUtil.encrypt(sMac2, iv, mMac0);
            Logger2.out.putt("SecureSessionEngine. getMAC MAC=\n");
            Logger2.out.putHex(mac);
            return mac;
        }
    }

    /**
     * Eight bytes from SecureRandom become the reader's challenge A.
     */
    private static byte[] generateRndA() {
        Logger2.out.putt("SecureSessionEngine. generateRND_A\n");
        byte[] rndA = new byte[8];
        new SecureRandom().nextBytes(rndA);
        return rndA;
    }
}

package app.config.tags;

/**
 * Which tag types the NF4 (TWN4) reader searches for. Each type is one bit of the reader's tag
 * type mask (bit = tag type number & 0x1F, EM4102 0x40 is bit 0, MIFARE 0x80 is bit 0); the
 * masks are sent as 4 bytes, least significant byte first.
 */
public class CryptoUtil {
    public boolean lfEm4102, lfHitag1s, lfHitag2, lfEm4150, lfAt5555, lfIsoFdx, lfEm4026, lfHitagU,
            lfEm4305, lfHidProx, lfTiris, lfCotag, lfIoProx, lfIndiTag, lfHoneyTag, lfAwid, lfGProx,
            lfPyramid, lfKeri, lfDeister, lfCardax, lfNedap, lfPac, lfIdteck, lfUltraProx, lfIct,
            lfIsonas;
    public boolean hfMifare, hfIso14443b, hfIso15693, hfLegic, hfHidIclass, hfFelica, hfSrx,
            hfNfcP2p, hfBle, hfTopaz, hfCts;

    private boolean[] lfBits() {
        return new boolean[]{lfEm4102, lfHitag1s, lfHitag2, lfEm4150, lfAt5555, lfIsoFdx, lfEm4026,
                lfHitagU, lfEm4305, lfHidProx, lfTiris, lfCotag, lfIoProx, lfIndiTag, lfHoneyTag,
                lfAwid, lfGProx, lfPyramid, lfKeri, lfDeister, lfCardax, lfNedap, lfPac, lfIdteck,
                lfUltraProx, lfIct, lfIsonas};
    }

    private boolean[] hfBits() {
        return new boolean[]{hfMifare, hfIso14443b, hfIso15693, hfLegic, hfHidIclass, hfFelica,
                hfSrx, hfNfcP2p, hfBle, hfTopaz, hfCts};
    }

    private static byte[] toMask(boolean[] bits) {
        int mask = 0;
        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) {
                mask |= 1 << i;
            }
        }
        return new byte[]{(byte) mask, (byte) (mask >> 8), (byte) (mask >> 16), (byte) (mask >> 24)};
    }

    public static byte[] buildLfArray(CryptoUtil config) {
        return toMask(config.lfBits());
    }

    public static byte[] buildHfArray(CryptoUtil config) {
        return toMask(config.hfBits());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("LF:");
        for (boolean b : lfBits()) sb.append(b ? '1' : '0');
        sb.append(" HF:");
        for (boolean b : hfBits()) sb.append(b ? '1' : '0');
        return sb.toString();
    }
}

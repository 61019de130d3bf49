package app.nfc.tag;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Envelope APDUs of the secure channel (CLA FF, INS 72): P1 selects the step, 0 AUTH1,
 * 1 AUTH2, 2 wrapped command, 3 termination; the body follows Lc and Le is 00.
 */
public class ApduBuilder {
  private static final byte CLA = (byte) 0xFF;
  private static final byte INS = (byte) 0x72;

  private static byte[] build(int p1, byte[]... parts) {
    ByteArrayBuffer body = new ByteArrayBuffer(0);
    for (byte[] part : parts)
      body.append(part, 0, part.length);
    ByteArrayBuffer apdu = new ByteArrayBuffer(0);
    apdu.append(CLA);
    apdu.append(INS);
    apdu.append(p1);
    apdu.append(0);
    apdu.append(body.length() & 0xFF);
    apdu.append(body.toByteArray(), 0, body.length());
    apdu.append(0);
    return apdu.toByteArray();
  }

  public static byte[] buildAuthentication1(byte keyReference, byte[] rndA) {
    return build(0, new byte[] {keyReference}, rndA);
  }

  public static byte[] buildAuthentication2(byte[] cryptogram, byte[] cmac) {
    return build(1, cryptogram, cmac);
  }

  public static byte[] buildSecureCommand(byte[] wrapped) {
    return build(2, wrapped);
  }

  public static byte[] buildTerminationCommand(byte[] wrapped) {
    return build(3, wrapped);
  }
}

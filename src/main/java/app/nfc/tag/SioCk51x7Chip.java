/*
 * A ChipBase subclass that logs its creation and turns a numeric result code into text through
 * Logger2.
 */
package app.nfc.tag;

/** 
 Class that implements Sio-ck51x7Chip
 */
public class SioCk51x7Chip extends ChipBase {
  
  public SioCk51x7Chip(ChipContext uiContext) {
    super(uiContext);
    Logger2.out.putt("Sio_CK51x7Chip object created\n");
  }

  public static String describeError(int ret) {

    return Logger2.getErrorString(ret);
  }
}

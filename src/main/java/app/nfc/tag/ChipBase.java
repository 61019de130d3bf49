package app.nfc.tag;

/**
 * Common base of the chip drivers. The chip's owner also receives the messages the tag objects
 * send through ReaderMessenger.
 */
public class ChipBase {
  public ChipBase(ChipContext uiContext) {
    ReaderMessenger.setParent(uiContext);
  }
}

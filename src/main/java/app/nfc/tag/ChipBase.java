package app.nfc.tag;

/**
 * Common base of the chip drivers. The chip's owner also receives the messages the tag objects
 * send through ReaderMessenger.
 */
public class ChipBase {
  protected ChipContext uiContext;

  public ChipBase(ChipContext uiContext) {
    this.uiContext = uiContext;
    ReaderMessenger.setParent(uiContext);
  }
}

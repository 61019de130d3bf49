package app.nfc.tag;

/**
 * The owner of a chip object: the reader driver that shows the chip's messages.
 */
public interface ChipContext {
  void showMessage(String message);
}

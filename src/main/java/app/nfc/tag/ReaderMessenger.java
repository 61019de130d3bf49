package app.nfc.tag;

/**
 * Passes messages of the tag objects to the owner of the chip that was created last.
 */
public class ReaderMessenger {
  private static ChipContext parent;

  static void setParent(ChipContext p) {
    parent = p;
  }

  public static void sendMsgToParent(String message) {
    Logger2.out.putt("ReaderMessenger.sendMsgToParent: %s\n", message);
    ChipContext p = parent;
    if (p != null)
      p.showMessage(message);
  }
}

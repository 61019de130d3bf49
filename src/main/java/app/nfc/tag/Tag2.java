package app.nfc.tag;

import com.garrobex.scanners.nf4.BasicTag;

/**
 * Base of the tag models of this package. The memory walk, read/write parameters and data
 * buffers are those of the NF4 tag (BasicTag); here the type is set by the subclass.
 */
public class Tag2 extends BasicTag {
  protected int tagType;

  public Tag2(TagContext context) {
    super();
  }

  @Override
  public int getTagType() {
    return tagType;
  }

  /**
   * Block bytes as stored on the tag into reading order (the tag keeps them least significant
   * byte first).
   */
  public static byte[] convertBlock(byte[] data) {
    byte[] out = new byte[data.length];
    for (int i = 0; i < data.length; i++)
      out[i] = data[data.length - 1 - i];
    return out;
  }
}

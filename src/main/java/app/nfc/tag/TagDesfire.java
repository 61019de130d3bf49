/*
 * A Tag2 variant with 16-byte blocks and 4-byte pages that starts at block 1, skips every fourth
 * block when stepping, and reports itself as writable.
 */
package app.nfc.tag;

/**
   Class that implements  Mifare Desfire
  */
public class TagDesfire extends Tag2 {
  TagDesfire(TagContext cout) {

    super(cout);
    tagType = 7;
    blockSize = 16;
    offset = 1;
    firstPage = 1;
  }

  // return new page
  @Override
  public int nextBlock(int i) {

    i++;
    if ((i+1) % 4 == 0)
      i++;
    if (i >= 64)
      return -1;
    return i;
  }

  @Override
  public void writeUserData(int page, String str) {

    Logger2.out.putt("TagDesfire.writeUserData\n");
    if (page > firstPage)
      firstPage = page;
    writeData = new byte[str.getBytes().length];
    System.arraycopy((str.getBytes()), 0, writeData, 0, writeData.length);
    rawData = writeData.clone();
    writeData = padData(writeData);

  }

  @Override
  public int getPageSize() {
    return 4;
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }
}

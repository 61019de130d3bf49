/*
 * Tag2 variant whose writeBlock converts each block with Tag2.convertBlock and appends it to
 * dataBuffer, ignoring the block index.
 */
package app.nfc.tag;

/**
  Class that implements Tag Type 6
  */
class TagType6 extends Tag2 {

  TagType6(TagContext cout) {
    super(cout);
    tagType = 6;
  }

  @Override
  public void writeBlock(int block, byte[] data) {

    byte[] data2 = Tag2.convertBlock(data);
    dataBuffer.append(data2, 0, data2.length);
  }
}

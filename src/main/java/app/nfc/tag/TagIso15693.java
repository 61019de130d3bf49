/*
 * Tag2 variant for ISO 15693 tags. It stages plain user data or a header-prefixed NDEF message in
 * writeData and keeps the unpadded bytes in rawData. The write methods compute blockNumber from
 * the payload length. The read-parameter setters reuse that blockNumber as the page count,
 * differing only in the start offset.
 */
package app.nfc.tag;

import org.apache.http.util.ByteArrayBuffer;

public class TagIso15693 extends Tag2 {
  public TagIso15693(TagContext cout) {

    super(cout);
    tagType = 4;
  }

  /**
   * Puts a fixed 4-byte header in front of the NDEF bytes before padding.
   */
  private byte[] prependHeader(byte[] bytes) {

    byte[] header_st = new byte[] {-31, 64, 14, 1};
    ByteArrayBuffer msgBuffer = new ByteArrayBuffer(0);
    msgBuffer.append(header_st, 0, 4);
    msgBuffer.append(bytes, 0, bytes.length);
    return msgBuffer.toByteArray();
  }

  @Override
  public void writeUserData(int page, String str) {

    Logger2.out.putt("TagISO15693.writeUserData %s\n", str);
    writeData = new byte[str.getBytes().length];
    System.arraycopy(str.getBytes(), 0, writeData, 0, writeData.length);
    rawData = writeData.clone();

    // Integer division plus one, so an exact multiple still gains a block: with a 4-byte block
    // size, 8 bytes give 3 blocks.
    blockNumber = writeData.length / blockSize + 1;
    Logger2.out.putt("TagISO15693.writeUserData m_iBlockNumber = %d\n", blockNumber);
    firstPage = page;
    writeData = padData(writeData);
    Logger2.out.putt("TagISO15693.writeDataAfterGetTagInfo data size is %d\n", writeData.length);
    // Only logs and notifies the parent when the padded data exceeds the space from firstPage on;
    // the staged data is kept.
    if (writeData.length > blockNumber * blockSize - firstPage * blockSize) {
      Logger2.out.putt("!!!!TagISO15693.Error. Data to write is bigger than tag capacity !!!!!!!\n");
      ReaderMessenger.sendMsgToParent("Error. Data to write is bigger than tag capacity");
    }
  }
  
  @Override
  public void writeNdefMessage(int page, byte[] bytes) {

    Logger2.out.putt("TagISO15693.writeNDEFMessage \n");
    if (bytes != null) {
      ndefWrite = true;
      // NDEF writes always begin at block 0, whatever page is passed.
      firstPage = 0;
      rawData = bytes.clone();
      writeData = padData(prependHeader(bytes));
      blockNumber = writeData.length / blockSize + 1;
      Logger2.out.putt("TagISO15693.writeNDEFMessage m_iBlockNumber = %d\n", blockNumber);
      Logger2.out.putt("TagISO15693.writeNDEFMessage \n");
      Logger2.out.putHex(writeData);
    }
    else
      Logger2.out.putt("TagISO15693.writeNDEFMessage ndef msg is NULL!!! \n");

  }

  @Override
  public void setStartBlock(int startBlock) {

    super.setStartBlock(startBlock);
    // start from the first block
    offset = 0;
  }

  @Override
  public void setReadNdefParameters() {

    ndefRead = true;
    offset = 0;
    pagesToRead = blockNumber;
    Logger2.out.putt("TagISO15693.setReadNDEFWithoutTagInfoParameters set offset =%d, page numbers =\n", 0, blockNumber);
  }

  @Override
  public void setReadUserDataParameters() {

    // User data reads start at offset 4, while NDEF reads and setStartBlock use offset 0.
    offset = 4;
    pagesToRead = blockNumber;
    Logger2.out.putt("TagISO15693.setReadUserDataWithoutTagInfoParameters set offset =%d, page numbers =\n", 4, blockNumber);
  }
}

package app.nfc.tag;

/**
   Class that implements Tag Type 9
  */
public class TagType9 extends Tag2 { 
  /**
   * Only the tag type differs from Tag2; everything else is inherited.
   */
  TagType9(TagContext cout) {
    super(cout);
    tagType = 9;
  }
}

package app.nfc.tag;

/**
 * The chip a tag object belongs to (the NF4 chip implements it through BasicTagInterface).
 */
public interface TagContext {
}

package com.garrobex.scanners.nf4;

import app.nfc.tag.TagContext;

/**
 * The chip side a tag object is created for (TWN4Chip). It is the NF4 name of the tag
 * package's TagContext.
 */
public interface BasicTagInterface extends TagContext {
}

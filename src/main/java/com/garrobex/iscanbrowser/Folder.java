/*
 * Pairs a File with a flag marking it as a folder.
 */
package com.garrobex.iscanbrowser;

import java.io.File;

class Folder {
    File file;
    boolean isFolder;

    Folder(File file, boolean isFolders) {
        this.file = file;
        this.isFolder = isFolders;
    }
}

/*
 * Packs a list of files into one zip archive and stores each under its bare file name, the text
 * after the last slash. Paths that do not exist are skipped. Any exception is printed and makes
 * the result false, and every stream is closed in finally blocks whether the call succeeds or not.
 */
package com.garrobex.iscanbrowser.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zipper {
    private static final int BUFFER = 1024;

    public static boolean addToZip(String[] filesToZip, String targetFile) {
        boolean bRet = true;
        FileOutputStream dest = null;
        ZipOutputStream out = null;
        try {
            BufferedInputStream origin;
            // Opening the target truncates an existing file, so the archive replaces it rather
            // than adding to it.
            dest = new FileOutputStream(targetFile);
            dest.getChannel().position(0);
            out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < filesToZip.length; i++) {
                File f = new File(filesToZip[i]);
                if (f.exists()) {
                    FileInputStream fi = new FileInputStream(filesToZip[i]);
                    origin = new BufferedInputStream(fi, BUFFER);
                    try {
                        // Two inputs with the same file name in different folders give the same
                        // entry name, which makes putNextEntry throw ZipException and the whole
                        // call return false.
                        ZipEntry entry = new ZipEntry(filesToZip[i].substring(filesToZip[i].lastIndexOf("/") + 1));
                        out.putNextEntry(entry);
                        int count;

                        while ((count = origin.read(data, 0, BUFFER)) != -1) {
                            out.write(data, 0, count);
                        }
                    } finally {
                        closeQuietly(origin);
                        closeQuietly(fi);
                    }
                }
            }
            // Closing here writes the end of the archive, and the later closeQuietly calls on the
            // already closed streams have no effect.
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            bRet = false;
        } finally {
            closeQuietly(out);
            closeQuietly(dest);
        }
        return bRet;
    }

    /**
     * Swallows close errors so cleanup in finally blocks cannot change the result or replace an
     * earlier exception.
     */
    private static void closeQuietly(java.io.Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }
}

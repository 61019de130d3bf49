/*
 * Static helpers for files on local storage: removing a path through an external rm process,
 * testing existence, copying one file, creating folders, deleting .sql-journal files and listing
 * .sql file names. The methods share no state and can be called in any order. Deletion and folder
 * creation report through MobileList.gLogger or not at all, while copyFile passes IOException to
 * its caller.
 */
package com.garrobex.iscanbrowser.utils;

import com.garrobex.iscanbrowser.MobileList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileManager {

    /**
     * Deletion runs in a separate rm -r process that is not waited for, so the success message
     * only means the process started. Folders are removed with their contents, and a path that
     * does not exist is only logged.
     */
    public  static void DeleteFile(String filePath) {
        File file = new File(filePath);
        MobileList.gLogger.putt("Try to delete file: %s\n", filePath);
        if (file.exists()) {
            // path passed as a separate argument so spaces or options in it are not split into extra arguments
            String[] deleteCmd = {"rm", "-r", filePath};
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec(deleteCmd);
                MobileList.gLogger.putt("File deleted successful: %s\n", filePath);
            } catch (IOException e) {
                MobileList.gLogger.putt("Delete file error: %s\n", e.getMessage());
            }
        } else {
            MobileList.gLogger.putt("File not exists: %s\n", filePath);
        }
    }

    public static boolean isFilePresent(String filePath)
    {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Copies src to dst, replacing dst; the parent folder of dst is created when missing.
     */
    public static void copyFile(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[4096];
                int len;
                // The loop ends at end of stream, where read returns -1.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                // The nested finally blocks close the output before the input, and still close the
                // input when opening dst throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static void createAppFolder(String folder) {
        File file = new File(folder);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Matches names ending in .sql-journal in any letter case. A folder that does not exist makes
     * listFiles return null, which is skipped, and the result of each delete is ignored.
     */
    public static void deleteOldJournalFiles(String folderName){                
        FilenameFilter filter = new FilenameFilter() {
          public boolean accept(File dir, String name) {
            String filename = name.toLowerCase();
            boolean endsWith = filename.endsWith(".sql-journal");
            return endsWith;
          }
        };
        File journalDir = new File(folderName);
        File[] journalFilesAll = journalDir.listFiles(filter);        
        if(journalFilesAll != null){
            for (File journalFile : journalFilesAll) {
                journalFile.delete();
            }
        }        
    }

    /**
     * Returns bare names, not paths, of regular files ending in .sql in any letter case, e.g.
     * "A.SQL" qualifies and subfolders are left out, in whatever order listFiles gives.
     */
    public static final List<String> getFilesListForFolder(final String pathToFolder) {
        List<String> filesList = new ArrayList();
        File folder = new File(pathToFolder);
        for(File file : folder.listFiles()) {
            if (!file.isDirectory()) {
                if (file.getName().toLowerCase().endsWith(".sql")) filesList.add(file.getName());
            }
        }      
        return filesList;        
    }
    
    /**
     * Builds a new list and leaves the input untouched. replace removes every lower-case ".sql",
     * e.g. "a.sql" becomes "a" and "x.sql.sql" becomes "x", while "A.SQL" is kept as it is.
     */
    private static List<String> removeSQLExtension(List<String> listFiles) {
        ArrayList<String> recCurList = new ArrayList(listFiles.size());
        for ( String tmp : listFiles ) {
          recCurList.add(tmp);
        }        
        List<String> result = new ArrayList();
        if ( recCurList.size() > 0 ) {
          for(String tmple : recCurList ) { //remove sql extension
            tmple = tmple.replace(".sql", "");
            result.add(tmple);
        }                
      }
      return result;
    }        
}

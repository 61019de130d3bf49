/*
 * Tracks IDs of downloads handed to the system DownloadManager and, separately, fetches a URL on a
 * background thread into a fixed folder on external storage. The ID list is the shared state:
 * putDownloadID adds an ID, isDowloadIDQueued checks it, and CheckDownloadStatus queries the
 * system for one ID and drops it once the download has succeeded or failed.
 * getDownloadIdFromIntent pulls an ID out of a DownloadManager intent so it can be checked.
 * startDownload does not use the ID list; its thread writes the response body straight to a file
 * named by the caller.
 */
package com.garrobex.iscanbrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DownloadManagerHelper {

    /**
     * IDs still awaited. Duplicates are possible because putDownloadID does not check for them,
     * and each removeDownloadID call drops only one occurrence.
     */
    ArrayList<Long> m_arIDs = new ArrayList<Long>();
    /**
     * Refers only to the thread from the latest startDownload call. Earlier threads keep running
     * after they are replaced.
     */
    DownloadThread downloadThread = null;


    public DownloadManagerHelper() {

    }

    public void putDownloadID(Long idDownloading) {
        // %X logs the ID in hexadecimal, for example 255 as FF.
        MobileList.gLogger.putt("DownloadManagerHelper.putDownloadID: %X\n", idDownloading);
        m_arIDs.add(idDownloading);
    }
    public boolean isDowloadIDQueued( Long idDowload) {
        for (Long itemId : m_arIDs ) {
            // The == test matches only the same object, or two nulls. The equals test catches
            // equal values in different boxes. For example, two separately boxed 300L values are
            // different objects but are equal.
            if (itemId == idDowload || (itemId != null && itemId.equals(idDowload)))
                return true;
        }
        return false;
    }

    public void removeDownloadID(Long idDownloaded) {
        MobileList.gLogger.putt("DownloadManagerHelper.removeDownloadID: %X\n", idDownloaded);
        // Because the parameter is a Long, List.remove(Object) is chosen, not remove(int index).
        // It removes the first equal element and leaves the list unchanged if the ID is absent.
        m_arIDs.remove(idDownloaded);
    }

    @SuppressLint("NewApi")
    public long getDownloadIdFromIntent(Intent data) {
        // Returns -1 when the intent carries no download ID extra.
        return data.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
    }
    
    @SuppressLint("NewApi")
    public void CheckDownloadStatus(Activity act, Long idDownload) {
        MobileList.gLogger.putt("DownloadManagerHelper.CheckDownloadStatus: %X\n", idDownload);
        DownloadManager do_man = (DownloadManager)act.getSystemService(Context.DOWNLOAD_SERVICE);
        android.app.DownloadManager.Query qu = new android.app.DownloadManager.Query();
        qu.setFilterById(idDownload);
        Cursor cu = do_man.query(qu);

        // If no row matches the ID, nothing is logged and the ID stays in the list.
        if (cu.moveToFirst()) {
            int nStatus = cu.getInt(cu.getColumnIndex(DownloadManager.COLUMN_STATUS));
            int nReason = cu.getInt(cu.getColumnIndex(DownloadManager.COLUMN_REASON));

            MobileList.gLogger.putt("status: %X, reason: %X\n", nStatus, nReason);
            // Stays empty when the reason code matches none of the cases listed below.
            String strReason = "";
            switch(nStatus){
                case DownloadManager.STATUS_PENDING:{
                    MobileList.gLogger.putt("PENDING DOWNLOAD\n");
                    break;
                }
                case DownloadManager.STATUS_RUNNING:{
                    MobileList.gLogger.putt("RUNNING DOWNLOAD\n");
                    break;
                }
                case DownloadManager.STATUS_PAUSED:{
                    switch (nReason) {
                        case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                            strReason = "PAUSED_QUEUED_FOR_WIFI";
                            break;
                        case DownloadManager.PAUSED_UNKNOWN:
                            strReason = "PAUSED_UNKNOWN";
                            break;
                        case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                            strReason = "PAUSED_WAITING_FOR_NETWORK";
                            break;
                        case DownloadManager.PAUSED_WAITING_TO_RETRY:
                            strReason = "PAUSED_WAITING_TO_RETRY";
                            break;
                    }
                    MobileList.gLogger.putt("PAUSED DOWNLOAD: %s\n", strReason);
                    break;
                }
                case DownloadManager.STATUS_SUCCESSFUL:{
                    MobileList.gLogger.putt("SUCCESSFUL DOWNLOAD\n");
                    // Success and failure are the only statuses that drop the ID. Pending, running
                    // and paused downloads stay queued, so later checks still see them.
                    removeDownloadID(idDownload);
                    break;
                }
                case DownloadManager.STATUS_FAILED:{
                    switch (nReason){
                        case DownloadManager.ERROR_CANNOT_RESUME:
                            strReason = "ERROR_CANNOT_RESUME";
                            break;
                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                            strReason = "ERROR_DEVICE_NOT_FOUND";
                            break;
                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                            strReason = "ERROR_FILE_ALREADY_EXISTS";
                            break;
                        case DownloadManager.ERROR_FILE_ERROR:
                            strReason = "ERROR_FILE_ERROR";
                            break;
                        case DownloadManager.ERROR_HTTP_DATA_ERROR:
                            strReason = "ERROR_HTTP_DATA_ERROR";
                            break;
                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                            strReason = "ERROR_INSUFFICIENT_SPACE";
                            break;
                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                            strReason = "ERROR_TOO_MANY_REDIRECTS";
                            break;
                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                            strReason = "ERROR_UNHANDLED_HTTP_CODE";
                            break;
                        case DownloadManager.ERROR_UNKNOWN:
                            strReason = "ERROR_UNKNOWN";
                            break;
                    }
                    MobileList.gLogger.putt("FAILED DOWNLOAD: %s\n", strReason);
                    removeDownloadID(idDownload);
                    break;
                }
            }
        }
        cu.close();
    }

    /**
     * Returns at once. The transfer runs on the new thread, so the network is never used on the
     * caller's thread.
     */
    public void startDownload(String strUrl, String strFileName) {
        downloadThread = new DownloadThread(strUrl, strFileName);
        downloadThread.start();
    }

    /**
     * Both paths are made canonical before comparing them. With base /sdcard/iSB_files, the name
     * "a/b.bin" passes, but "../x" resolves to /sdcard/x and fails. A name that resolves to the
     * base itself also fails, because the trailing separator is required.
     */
    private static boolean isInsideFolder(File baseDir, File file) throws IOException {
        String strBase = baseDir.getCanonicalPath();
        String strPath = file.getCanonicalPath();
        return strPath.startsWith(strBase + File.separator);
    }

    private class DownloadThread extends Thread {
        private String m_strUrl = "";
        private String m_strFilename = "";

        DownloadThread(String strUrl, String strFileName) {
            m_strUrl = strUrl;
            m_strFilename = strFileName;
        }

        @Override
        public void run() {
            FileOutputStream fileOutput = null;
            try {
                // This folder is not created here. If it is missing, opening the output stream
                // throws FileNotFoundException, which is caught at the end and only printed.
                File baseDir = new File("/sdcard/iSB_files/");
                File outFile = new File(baseDir, m_strFilename);
                if (!isInsideFolder(baseDir, outFile))
                    throw new FileNotFoundException(outFile.getPath());
                // The file is created or truncated before connecting; a failed request deletes
                // it again below, so no empty or partial file is left.
                fileOutput = new FileOutputStream(outFile);
                boolean bFailed = false;
                HttpURLConnection urlConnection = null;
                InputStream stream = null;
                try {
                    URL url = new URL(m_strUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();

                    // Request headers must be set before getContentLength, which connects. Setting
                    // them after connecting throws.
                    urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
                    urlConnection.setRequestProperty("Accept", "*/*");
                    int nLength = urlConnection.getContentLength();
                    String strType = urlConnection.getContentType();
                    String strEncoding = urlConnection.getContentEncoding();
                    Map<String, List<String>> headers = urlConnection.getHeaderFields();
                    int nResponseCode = urlConnection.getResponseCode();
                    MobileList.gLogger.putt("length: %d, type: %s, enc: %s, num of headers: %d, response code: %d\n", nLength, strType, strEncoding, headers.size(), nResponseCode);

                    InputStream inputStream = null;
                    // For 5xx answers the error stream is read instead of the body, because
                    // getInputStream throws for error codes.
                    if (nResponseCode >= 500)
                        inputStream = urlConnection.getErrorStream();
                    else
                        inputStream = urlConnection.getInputStream();
                    // The 8000-byte buffer keeps each one-byte read() below from going to the
                    // network.
                    stream = new BufferedInputStream(inputStream, 8000);

                    int b;
                    // read() returns an int from 0 to 255, or -1 at the end. The cast keeps the
                    // low 8 bits, so 255 is written as the byte 0xFF.
                    while ((b = stream.read()) != -1) {
                        byte bt = (byte) b;
                        fileOutput.write(bt);
                    }
                } catch (Exception e) {
                    // A network or read failure (a 404 answer included) is logged; the file is
                    // closed and deleted below.
                    MobileList.gLogger.putt("exception download: %s\n", e.toString());
                    bFailed = true;
                } finally {
                    // Runs on success and on failure, so the connection is released before the
                    // output file is closed.
                    if (stream != null) {
                        try { stream.close(); } catch (IOException e2) { }
                    }
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }

                // Reached on both paths. The file is closed before the delete so the stream no
                // longer holds it.
                fileOutput.flush();
                fileOutput.close();
                if (bFailed)
                    outFile.delete();
            } catch (FileNotFoundException e1) {
                // Covers both the path check and a failed open. In either case no output file was
                // created.
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

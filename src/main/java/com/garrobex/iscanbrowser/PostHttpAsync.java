/*
 * Sends a JSON string by HTTP POST to a report server and writes the response body into one fixed
 * file. onPreExecute shows a progress dialog on the UI thread. doInBackground does the network and
 * file work and returns whether it succeeded. onPostExecute closes the dialog, shows a toast and,
 * on success only, posts a notification that opens the saved file. The path field links the
 * download to the file the notification opens.
 */
package com.garrobex.iscanbrowser;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * AsyncTask to download file
 */
public class PostHttpAsync extends AsyncTask<String, Void, Boolean>
{
//*****************************************************************************
// Data
//*****************************************************************************
    private static final String URL = "http://reports.example/Reports/ExportTreePriceReport";
    /**
     * Used for the file name in path, the dialog message and the notification title.
     */
    private static final String FILE_NAME = "Tree Price List Report.xls";

    private final Context ctx;
    private ProgressDialog progressDialog;
    /**
     * Written by doInBackground and read again by makeNotification, so both must use the same
     * value.
     */
    String path = "/sdcard/iSB_files/"+FILE_NAME;

//*****************************************************************************
// Functions
//*****************************************************************************
    PostHttpAsync(Context ctx)
    {
        this.ctx = ctx;
    }

    @Override
    protected void onPreExecute()
    {
        progressDialog = new ProgressDialog (ctx);
        progressDialog.setTitle("Downloading...");
        progressDialog.setMessage(FILE_NAME);
        progressDialog.show ();
    }

    @Override
    protected Boolean doInBackground(String... params)
    {
        FileOutputStream fileOutputStream = null;
        HttpURLConnection httpConnection = null;
        Boolean bResult = false;
        // Callers must pass the JSON as the first execute argument; it is read before the try
        // block.
        String  strJSONData = params[0];

        try
        {
            // Opening the stream truncates or creates the file before any request is made, so a
            // failed run leaves it empty or partly written.
            fileOutputStream = new FileOutputStream(path);

            // The setting "keyReportServer" (the full URL) can point the request at another server.
            URL url = new URL(PreferenceManager.getDefaultSharedPreferences(ctx).getString("keyReportServer", URL));
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoInput (true);
            httpConnection.setDoOutput (true);
            httpConnection.connect ();
            OutputStream os = httpConnection.getOutputStream();
            // The body is the literal text json= followed by the JSON as given, with no encoding
            // applied.
            strJSONData = "json=" + strJSONData;

            // getBytes without an argument uses the platform default charset, which is UTF-8 on
            // Android.
            byte[] baBytes = strJSONData.getBytes();
            os.write(baBytes);

            int iLen = httpConnection.getContentLength ();
            String contentType = httpConnection.getContentType ();
            String encodeType = httpConnection.getContentEncoding ();
            Map<String, List<String>> headerFields = httpConnection.getHeaderFields ();
            // getResponseCode waits for the response, so the values logged here come after the
            // body was sent.
            int iResponseCode = httpConnection.getResponseCode ();
            MobileList.gLogger.putt("PostHttpAsync. length: %d, type: %s, enc: %s, num of headers: %d, response code: %d\n", iLen, contentType, encodeType, headerFields.size (), iResponseCode );

            InputStream inputStream;

            // Responses with code 500 or above are read from the error stream and saved to the
            // file, and the task reports failure. Lower codes go through getInputStream.
            if (iResponseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR)
            {
                inputStream = httpConnection.getErrorStream ();
            }
            else
            {
                // For codes 400 to 499, getInputStream throws, so those runs end in the catch
                // block with false.
                inputStream = httpConnection.getInputStream ();
            }
            BufferedInputStream bi = new BufferedInputStream(inputStream, 8000);

            int c;
            // Copies one byte at a time; the 8000-byte buffer keeps these reads from going to the
            // socket each time.
            while ((c = bi.read()) != -1)
            {
                fileOutputStream.write((byte) c);
            }

            bi.close();
            httpConnection.disconnect();
            // Saving an error body still counts as failure, so a 500 reply writes the file but the
            // result is false.
            bResult = iResponseCode < HttpURLConnection.HTTP_INTERNAL_ERROR;
        }
        catch (Exception e)
        {
            MobileList.gLogger.putt("PostHttpAsync. exception download: %s\n", e.toString ());
            if (httpConnection != null) httpConnection.disconnect();
            if (fileOutputStream != null) { try { fileOutputStream.close(); } catch (IOException e2) { } }
            bResult = false;
            return bResult;
        }

        // Flush and close happen after the copy succeeded; an error here turns the result into a
        // failure.
        try
        {
            fileOutputStream.flush();
            fileOutputStream.close();
        }
        catch (IOException e)
        {
            MobileList.gLogger.putt("PostHttpAsync. exception download: %s\n", e.toString ());
            bResult = false;
        }
        return bResult;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // Runs on the UI thread after doInBackground, so the dialog from onPreExecute is always
        // dismissed here.
        progressDialog.dismiss ();
        if (result)
        {
            Toast.makeText(ctx, "Downloaded", Toast.LENGTH_LONG).show();
            makeNotification ();
        }
        else
        {
            Toast.makeText(ctx, "Error", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a tappable notification that opens the downloaded file in a spreadsheet viewer.
     */
    private void makeNotification()
    {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file:// Uri may not leave the app: the viewer gets the file through the FileProvider.
        intent.setDataAndType (FileProvider.getUriForFile(ctx, "com.garrobex.iscanbrowser.provider", file), "application/vnd.ms-excel");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, and
        // FLAG_IMMUTABLE is required from Android 12.
        PendingIntent pendingIntent = PendingIntent.getActivity (ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationmanager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification shows only in a channel.
        if (android.os.Build.VERSION.SDK_INT >= 26)
            notificationmanager.createNotificationChannel(new android.app.NotificationChannel("reports", "Reports", NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, "reports")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(FILE_NAME)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // The fixed id 1 means each new download replaces the previous notification.
        notificationmanager.notify(1, notificationBuilder.build ());
    }
}

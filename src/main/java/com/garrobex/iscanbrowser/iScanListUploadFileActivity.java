/*
 * Activity that uploads a log file by HTTP POST while showing a spinner, then reports the outcome
 * to its caller through setResult. onCreate reads the saved user, and takes the log password and
 * path from the starting intent. Showing the progress dialog starts a background thread that tries
 * the upload up to three times. Each try posts the file with Base64-encoded Isl headers and reads
 * the whole reply, which parseResponse turns into a message. A successful reply deletes the local
 * file and ends the activity.
 */
package com.garrobex.iscanbrowser;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class iScanListUploadFileActivity extends MainBroadcastActivity
{
	ProgressDialog progressDialog = null;
	ProgressThread progressThread = null;
	
	static final int DIALOG_PROGRESS_DIALOG = 7001;	
	
	String isl_user = "";
	String isl_pass = "";
	

	String isl_loglogin = "Log";
	String isl_logpassword = "";
	String isl_logname = "";
	
	final String isl_devicetype = "Android";
	String strMD5 = "MD5";
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		switch(id) 
		{
		    case DIALOG_PROGRESS_DIALOG:
		    {
		        progressDialog = new ProgressDialog(iScanListUploadFileActivity.this);
		        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        progressDialog.setMessage("Sending Log to upload.example");
		        // The upload thread is started from dialog creation, so the attempts begin as soon
		        // as onCreate shows this dialog.
		        progressThread = new ProgressThread(handler);
		        progressThread.start();
		        break;
		    }
		    
		    default:
		        return null;
		}
		
		return progressDialog;
	}

    final private Handler handler = new Handler() 
    {
        public void handleMessage(Message msg) 
        {
            super.handleMessage(msg);
        }
    };   
    
    private class ProgressThread extends Thread 
    {
        ProgressThread(Handler h) {}

        public void run() 
        {
            // Up to three attempts run. After a success the thread interrupts itself so no further
            // attempt starts, and finish runs again after the loop whether or not any attempt
            // succeeded.
            int count = 3;
            int i = 0;

            for (i = 0; i < count; i++) 
            {
            	if (!isInterrupted())
            	{
					if (uploadFile())
					{
		        		interrupt();
		                finish();
					}
            	}
            	else
            	{
            		break;
            	}
            }

            finish();
        }
    }
    
    /**
     * The result code is RESULT_OK in every case; the caller learns success from the upload_ok
     * extra and reads the text from msg. Each later call replaces the earlier result, so the last
     * attempt's message is the one returned.
     */
    public void setResults(boolean success, String msg)
    {
        Uri uri = Uri.parse("content://com.garrobex.iscanbrowser.isluploadfile/");
        Intent intent = new Intent(null, uri);
        intent.putExtra("msg", msg);
        intent.putExtra("upload_ok", success);
        setResult(RESULT_OK, intent);    	
    }

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		loadPreferences();
		
		Intent intent = getIntent();
		// Both extras may be absent, which leaves these fields null; uploadFile uses the log name
		// as a file path.
		isl_logpassword = intent.getStringExtra("log_password");
		isl_logname = intent.getStringExtra("log_name");

		showDialog(DIALOG_PROGRESS_DIALOG);
	}

	public void loadPreferences()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        isl_user = settings.getString("isl_user", "");
    }

	private boolean uploadFile()
	{
		boolean bRet = false;
		String strFile = isl_logname;
		
		MobileList.gLogger.putt("uploadFile\n");

		// Takes the part after the last slash, e.g. "/sdcard/log/a.xml" gives "a.xml"; with no
		// slash, lastIndexOf returns -1 and the whole path is kept.
		String filename = strFile.substring(strFile.lastIndexOf('/') + 1);
		
		File file = new File(strFile);
		// File.length returns 0 for a file that does not exist, and this value is sent as the
		// Isl-Filesize header.
		long lenght = file.length();
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
    	
		// The setting "keyLogUploadServer" (scheme://host:port) can point the upload at another server.
		Uri server = Uri.parse(PreferenceManager.getDefaultSharedPreferences(this).getString("keyLogUploadServer", "https://upload.example:443"));
		// The target host passed to execute is built from that setting's host, port and scheme.
		HttpHost httpHost = new HttpHost(server.getHost(), server.getPort(), server.getScheme());
		
		HttpPost httpPost = new HttpPost("https://upload.example/upload_scanlist.php");
		httpPost.addHeader("Accept", "text/xml");
        httpPost.addHeader("Content-Type", "text/xml");
        httpPost.addHeader("Isl-Methodname", "iscanlist.uploadLog");
        httpPost.addHeader("Isl-Login", Base64Coder.encodeString(isl_loglogin));
        httpPost.addHeader("Isl-Password", Base64Coder.encodeString(isl_logpassword));
        httpPost.addHeader("Isl-Filename", Base64Coder.encodeString(filename));
        httpPost.addHeader("Isl-Filesize", String.valueOf(lenght));
        httpPost.addHeader("Isl-MD5", Base64Coder.encodeString(strMD5));
        httpPost.addHeader("Isl-Device", Base64Coder.encodeString(isl_devicetype));
        
        // When no user is saved, a fixed string is sent as the username instead.
        if (isl_user == null || isl_user.equals(""))
        {
        	httpPost.addHeader("Isl-Username", Base64Coder.encodeString("3.93"));
        }	
        else
        {        
        	httpPost.addHeader("Isl-Username", Base64Coder.encodeString(isl_user));
        }
        httpPost.addHeader("Isl-Application-Name", Base64Coder.encodeString("p:" + MobileList.VER_INFO));
        
        try
        {
    		FileEntity fileEntity = new FileEntity(file, "application/xml");
    		httpPost.setEntity(fileEntity);
    		
    		MobileList.gLogger.putt("try to send data to server\n");
    		HttpResponse httpResponse = httpClient.execute(httpHost, httpPost);
    		MobileList.gLogger.putt("have response\n");
    		HttpEntity httpEntity = httpResponse.getEntity();
    		if (httpEntity != null)
    		{
    			MobileList.gLogger.putt("Have result from iScanList\n");
    			InputStream is = httpEntity.getContent();
    			// The declared length is only logged; it can be -1 when the server gives none, and
    			// reading does not depend on it.
    			int len = (int) httpEntity.getContentLength();
    			MobileList.gLogger.putt("Content length %d\n", len);
    			byte buffer[] = new byte[1024];
    			int count = 0;
    			int total = 0;
    			ByteArrayOutputStream baResponse = new ByteArrayOutputStream();

    			while (true)
    			{
    				count = is.read(buffer, 0, buffer.length);
    				if (count <= 0)
    				{
    					break;
    				}

    				baResponse.write(buffer, 0, count);
    				
    				total += count;
        			MobileList.gLogger.putt("received length %d\n", count);
        			MobileList.gLogger.putt("total length %d\n", total);
    			}

    			is.close();
    			// decoded once, so a character split between two reads stays whole
    			String strResponse = baResponse.toString();
    			MobileList.gLogger.putt("iScanList response:\n%s\n", strResponse);
    			bRet = parseResponse(strResponse);
    			if (bRet)
    			{
    				// The local log is removed only after the server confirmed the upload, so a
    				// failed upload keeps the file for the next try.
    				boolean deleted = file.delete();
    				if (deleted)
    				{
    					MobileList.gLogger.putt("File removed successfully\n");
    				}
    			}    			
    		}
        }
		catch (Exception e) 
		{
			String strMsg = String.format("ISL send XML exception: %s\n", e.toString());
			
			// Common unreachable-host errors become one readable network message; any other
			// exception text is passed on as is.
			if (strMsg.contains("Host is unresolved:") || strMsg.contains("No route to host"))
			{
				strMsg = "ERROR: Network connection is not available.";	
			}
			
			MobileList.gLogger.putt(strMsg);
			e.printStackTrace();
			Log.e("MobileList", e.toString());
			setResults(false, strMsg);
		}
		finally
		{
			// Runs on every path and releases this attempt's connections, since each try builds a
			// new client.
			httpClient.getConnectionManager().shutdown();
		}
		
		return bRet;
	}
	
	protected boolean parseResponse(String strResponse)
	{
		boolean bRet = false;
		String strMsg = "";
		
		
		// Error text is checked first, so a reply holding "Error:" fails even if it also contains
		// <value>OK</value>; the later checks are plain substring tests tried in order.
		strMsg = getErrorContent(strResponse);
		if (strMsg != null)
		{
			setResults(bRet, strMsg);
		}
		else if (strResponse.contains("<string>Invalid request</string>"))
		{
			strMsg = "Upload failed: Invalid request";
			setResults(bRet, strMsg);
		}
		else if (strResponse.contains("Wrong file size."))
		{
			strMsg = "Upload failed: Wrong file size.";
			setResults(bRet, strMsg);
		}
		else if (strResponse.contains("<value>OK</value>"))
		{
			bRet = true;
			strMsg = "Log uploaded successfully";
			setResults(bRet, strMsg);
		}
		else
		{
			strMsg = "Wrong response from server";
			setResults(bRet, strMsg);
		}
		
		return bRet;
	}
	
	private String getErrorContent(String strResponse)
	{
		String strRet 		= null;
		
		// Returns the text from "Error:" up to the next closing string tag, e.g. "<string>Error:
		// bad login</string>" gives "Error: bad login". Without the tag it runs to the end, and
		// null means no error marker was found.
		int iPos = strResponse.indexOf("Error:");
		if (iPos >= 0)
		{
			int iPos1 = strResponse.indexOf("</string>", iPos);
			strRet = (iPos1 >= 0) ? strResponse.substring(iPos, iPos1) : strResponse.substring(iPos);
		}
		
		return strRet;
	}
	
}

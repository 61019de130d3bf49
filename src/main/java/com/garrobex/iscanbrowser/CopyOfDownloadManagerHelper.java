/*
 * Keeps a list of DownloadManager ids and checks one id's status against the system download
 * service, logging the status and reason and dropping the id once the download has failed or
 * succeeded. Separately, startDownload runs a background thread that builds a fixed one-item JSON
 * array, posts it to the given URL with the Apache HTTP client, and logs the response body. Only
 * putDownloadID and removeDownloadID change the id list, and CheckDownloadStatus calls the latter.
 */
package com.garrobex.iscanbrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CopyOfDownloadManagerHelper {
	/**
	 * Plain ArrayList with no locking; putDownloadID appends even when the id is already present.
	 */
	ArrayList<Long> m_arIDs = new ArrayList<Long>();
    /**
     * Holds only the thread from the latest startDownload call.
     */
    DownloadThread downloadThread = null;

	public void putDownloadID(Long id) {
		MobileList.gLogger.putt("DownloadManagerHelper.putDownloadID: %X\n", id);
		m_arIDs.add(id);
	}
	
	public boolean isDowloadIDQueued(Long id) {
		
		boolean res = false;
		for(Long i:m_arIDs) {
			// Objects.equals compares the boxed values rather than references, and lets a null id
			// match a null entry.
			if(Objects.equals(i, id)) {
				res = true;
				break;
			}
		}
		return res;
	}
	
	public void removeDownloadID(Long id) {
		MobileList.gLogger.putt("DownloadManagerHelper.removeDownloadID: %X\n", id);
		// Because id is a Long, this is List.remove(Object), which drops the first equal entry,
		// not an entry by index.
		m_arIDs.remove(id);
	}
	
	@SuppressLint("NewApi")
	public long getDownloadIdFromIntent(Intent intent) {
		// Returns -1 when the intent carries no download-id extra.
		long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		return id;
	}
	
	@SuppressLint("NewApi")
	public void CheckDownloadStatus(final Activity ctx, Long dowloadID) {
		MobileList.gLogger.putt("DownloadManagerHelper.CheckDownloadStatus: %X\n", dowloadID);
		DownloadManager dm = (DownloadManager)ctx.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query q = new DownloadManager.Query();
		q.setFilterById(dowloadID);
		Cursor c = dm.query(q);
		// An unknown id gives an empty cursor, so nothing is logged and the id stays in the list.
		if(c.moveToFirst()) {
			int statusCol = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
			int reasonCol = c.getColumnIndex(DownloadManager.COLUMN_REASON);
		
			int status = c.getInt(statusCol);
			int reason = c.getInt(reasonCol);
			MobileList.gLogger.putt("status: %X, reason: %X\n", status, reason);
			switch(status) {
			case DownloadManager.STATUS_FAILED:
				String reason_str="";
				switch(reason) {
				// These numbers are DownloadManager's ERROR_ reason codes; any other reason, such
				// as 1003, logs an empty reason string.
				case 1001:
					reason_str = "ERROR_FILE_ERROR";
					break;
				case 1002:
					reason_str = "ERROR_UNHANDLED_HTTP_CODE";
					break;
				case 1004:
					reason_str = "ERROR_HTTP_DATA_ERROR";
					break;
				case 1005:
					reason_str = "ERROR_TOO_MANY_REDIRECTS";
					break;
				case 1006:
					reason_str = "ERROR_INSUFFICIENT_SPACE";
					break;
				case 1007:
					reason_str = "ERROR_DEVICE_NOT_FOUND";
					break;
				case 1008:
					reason_str = "ERROR_CANNOT_RESUME";
					break;
				case 1009:
					reason_str = "ERROR_FILE_ALREADY_EXISTS";
					break;
				case 1000:
					reason_str = "ERROR_UNKNOWN";
					break;
				}
				MobileList.gLogger.putt("FAILED DOWNLOAD: %s\n", reason_str);
				// Failed and successful downloads leave the list; paused, pending and running ones
				// stay so a later check can see them again.
				removeDownloadID(dowloadID);
				break;
				
			case DownloadManager.STATUS_PAUSED:
				// reason_str, declared in the failed case, is still in scope across the switch,
				// but must be assigned again before use here.
				reason_str="";
				switch(reason) {
				case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
					reason_str = "PAUSED_QUEUED_FOR_WIFI";
					break;
				case DownloadManager.PAUSED_UNKNOWN:
					reason_str = "PAUSED_UNKNOWN";
					break;
				case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
					reason_str = "PAUSED_WAITING_FOR_NETWORK";
					break;
				case DownloadManager.PAUSED_WAITING_TO_RETRY:
					reason_str = "PAUSED_WAITING_TO_RETRY";
					break;
				}
				MobileList.gLogger.putt("PAUSED DOWNLOAD: %s\n", reason_str);
				break;
				
			case DownloadManager.STATUS_PENDING:
				MobileList.gLogger.putt("PENDING DOWNLOAD\n");
				break;
				
			case DownloadManager.STATUS_RUNNING:
				MobileList.gLogger.putt("RUNNING DOWNLOAD\n");
				break;
				
			case DownloadManager.STATUS_SUCCESSFUL:
				MobileList.gLogger.putt("SUCCESSFUL DOWNLOAD\n");
				removeDownloadID(dowloadID);
				break;
			}
		}
		c.close();
	}
	
    public void startDownload(String url, String fileName) {
    	// Each call starts a new thread and overwrites the field; a previous thread keeps running.
    	downloadThread = new DownloadThread(url, fileName);
        downloadThread.start();
    }
    
 	public static String getDomainName(String url) throws URISyntaxException {
 		URI uri = new URI(url);
		String domain = uri.getHost();
		return domain.startsWith("www.") ? domain.substring(4) : domain;
	}

    private class DownloadThread extends Thread {

    	private String m_strUrl = "";
    	private String m_strFilename = "";
    	
 		DownloadThread(String _urlStr, String _Fname) {
 			m_strUrl = _urlStr;
 			m_strFilename = _Fname;
 		}

        @Override
        public void run() {
        	// Only the parameter object of this client is kept; the timeouts set on it configure
        	// the client built later.
        	HttpParams httpParameters = new DefaultHttpClient().getParams();

    		// Both the connect and socket read timeouts are 15 seconds.
    		HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);  
    		HttpConnectionParams.setSoTimeout(httpParameters, 15000);  
        	
        	String url = m_strUrl;
        	
        	/*    1. make json string      */

   			JSONArray   jsMainArray   = new JSONArray();
   			// The payload is the same every run: an array holding one fixed object.
   			JSONObject  jsObjSub  = new JSONObject();
    		
   			try {
   				jsObjSub.put("name", "Golden Curls Willow");
   				jsObjSub.put("genus", "Salix");				
   				jsObjSub.put("species", "Golden Curls");
   				jsObjSub.put("diameter", 3.0);
   				jsObjSub.put("count", 10);				
   				jsObjSub.put("bb_price", 140.00);
   				jsObjSub.put("br_price", 84.00);
   			} catch (JSONException e) {
				e.printStackTrace();
			}
   			jsMainArray.put(jsObjSub);
   			
   			String jsonString = jsMainArray.toString();
   			MobileList.gLogger.putt("iScanList request:\n%s\n", jsonString);    		
        	
        	/*    2. make String Entity      */
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        	HttpHost target = null;
			try {
				// The request goes to the scheme and port the URL names. A malformed URL leaves target null.
				target = new HttpHost(getDomainName(url), new URI(url).getPort(), new URI(url).getScheme());
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
            // new HttpPost parses the URL with URI.create, so a malformed URL throws
            // IllegalArgumentException here, outside the try below, and ends the thread.
            HttpPost httpPost = new HttpPost(url);
            httpPost.addHeader("Accept", "text/xml");
            httpPost.addHeader("Content-Type", "text/xml");

            StringEntity bodyEntity;			
			try {
				bodyEntity = new StringEntity(jsonString, "UTF-8");
				bodyEntity.setContentType("application/xml");
	            httpPost.setEntity(bodyEntity);
	                     				
	            HttpResponse resp = httpClient.execute(target, httpPost);
	            
	   			HttpEntity entity = resp.getEntity();
	   			if (entity != null) {
	   				MobileList.gLogger.putt("Have result from iScanList\n");
	   				InputStream stream = entity.getContent();
	   				int bufSize = 1024 * 10;				// receive buffer
	   				Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
	   				byte[] bbuf = new byte[bufSize];
	   				for(int i=0; i < bufSize; i++) bbuf[i]=0; 
	   				StringBuilder builder = new StringBuilder();
	   				int count;
	   				char[] buf = new char[1024];
	   				// Reads in 1024-char chunks until read returns -1, building the whole body in
	   				// memory before it is logged.
	   				for (;;) {
	   					count = reader.read(buf);
	   					if (count < 0) break;
	   					builder.append(buf, 0, count);
	   				}
	   				reader.close();
	   				String data = builder.toString();
	   				MobileList.gLogger.putt("iScanList response:\n%s", data);
	   			}
	            
			} catch (Exception e) {
            	// Any network, protocol or stream failure lands here and is only logged.
            	String estr = String.format("ISL send XML exception:  %s", e.toString()); 
            	MobileList.gLogger.putt(estr);
				e.printStackTrace();
            	MobileList.gLogger.putt("MobileGrid %s\n", e.toString());

			}
			// Runs after both success and a caught exception, releasing the connections of the
			// client that sent the request.
			httpClient.getConnectionManager().shutdown();
        	

        }
    }
}

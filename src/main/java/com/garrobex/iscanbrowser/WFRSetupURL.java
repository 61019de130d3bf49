/*
 * Stores one workflow step made of a name, a URL prefix, a URL suffix and a control ID, and when
 * run posts all four plus the inherited data string to the inherited handler as message 8. The map
 * constructor reads the same keys storeParams writes, so saved steps round-trip. While loading, it
 * also rewrites a legacy name or pre URL to its search.example replacement.
 */
package com.garrobex.iscanbrowser;

import android.os.Bundle;
import android.os.Message;

import java.util.HashMap;

public class WFRSetupURL extends BaseWFR  
	{
		private static final String PARAM_NAME 			= "name";
		private static final String PARAM_PRE_URL 		= "pre URL";
		private static final String PARAM_POST_URL 		= "post URL";
		private static final String PARAM_CONTROLID		= "control ID";
		
		private static final String WFR_TYPE_NAME 		= "SETUP URL";
		
		private String m_strName 				= "";
    	private String m_strPreURL 				= "";
    	private String m_strPostURL 			= "";
		private String m_strControlID 			= "";
		
		WFRSetupURL(String strName, String strPreURL, String strPostURL, String strControlID)
		{
			m_iType			= 1;
			WFR_NAME 		= WFR_TYPE_NAME;
			m_strName 		= strName;
			m_strPreURL 	= strPreURL;
			m_strPostURL 	= strPostURL;
			m_strControlID 	= strControlID;
		}
		
		WFRSetupURL(HashMap<String, String> params)
		{
			super(params);
			
			m_iType			= 1;
			WFR_NAME 		= WFR_TYPE_NAME;
			m_strName 		= params.get(PARAM_NAME);
			// The whole name is replaced when it merely contains the legacy text, e.g. "Default
			// legacy.example (old)" becomes "Default search.example"; a missing key leaves the
			// field null.
			if (m_strName != null)
			{
				if (m_strName.contains("Default legacy.example"))
				{
					m_strName = "Default search.example";
				}
			}
			m_strPreURL 	= params.get(PARAM_PRE_URL);
			if (m_strPreURL != null)
			{
				// Any stored prefix containing the legacy lookup URL is swapped as a whole for the
				// search URL prefix, so any text around the match is dropped.
				if (m_strPreURL.contains("http://www.legacy.example/LIH/find?upc="))
				{
					m_strPreURL = "https://www.search.example/search?search_api_fulltext=";
				}
			}
			m_strPostURL 	= params.get(PARAM_POST_URL);
			m_strControlID 	= params.get(PARAM_CONTROLID);
		}
		
		public void setNameURL(String strName)
		{
			m_strName = strName;
		}
		
		public String getNameURL()
		{
			return m_strName;
		}
		
		public void setPreURL(String strURL)
		{
			m_strPreURL = strURL;
		}
		
		public String getPreURL()
		{
			return m_strPreURL;
		}
		
		public void setPostURL(String strURL)
		{
			m_strPostURL = strURL;
		}
		
		public String getPostURL()
		{
			return m_strPostURL;
		}
		
		public void setControlID(String strID)
		{
			m_strControlID = strID;
		}
		
		public String getControlID()
		{
			return m_strControlID;
		}
		
		public String getName()
		{
			return new StringBuilder().append(WFR_NAME).append(": ").append(m_strName).toString();
		}
		
		public void storeParams()
		{
			m_hmParams.put(PARAM_NAME, m_strName);
			m_hmParams.put(PARAM_PRE_URL, m_strPreURL);
			m_hmParams.put(PARAM_POST_URL, m_strPostURL);
			m_hmParams.put(PARAM_CONTROLID, m_strControlID);
			
			super.storeParams();
		}
		
		public boolean execute()
		{
			MobileList.gLogger.putt("WFRSetupURL.execute\n");
			
			Bundle b = new Bundle();
	
			try 
			{
				// A 100 ms pause comes before the post; an interrupt is only reported through the
				// stack trace and does not stop the message.
				Thread.sleep(100);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}			

			Message msg = m_handler.obtainMessage(8);
			MobileList.gLogger.putt("pre URL: %s\n", m_strPreURL);
			b.putString("data", m_strData);
			b.putString("preURL", m_strPreURL);
			b.putString("postURL", m_strPostURL);
			b.putString("controlID", m_strControlID);
			msg.setData(b);
			msg.sendToTarget();
			

			// The base execute runs after the message is queued, and true is returned whenever
			// execute completes.
			super.execute();
			return true;
		}
		
		static public String getWfrName()
		{
			return WFR_TYPE_NAME;
		}
	}

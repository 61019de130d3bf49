/*
 * Holds a named URL as one workflow step and, when run, hands it with the inherited data string to
 * the inherited handler as message 13. Its values come either from the two-argument constructor or
 * from a string map. storeParams writes them back under the same keys, "name" and "URL", so a step
 * saved with storeParams can be rebuilt by the map constructor.
 */
package com.garrobex.iscanbrowser;

import android.os.Bundle;
import android.os.Message;

import java.util.HashMap;

public class WFRSetupPostURL extends BaseWFR 
	{
		private static final String PARAM_NAME 		= "name";
		private static final String PARAM_PRE_URL 	= "URL";
		
		private static final String WFR_TYPE_NAME 	= "SETUP POST URL";
		
		private String m_strName 				= "";
    	private String m_strURL 				= "";
		
		WFRSetupPostURL(String strName, String strURL)
		{
			m_iType		= 6;
			WFR_NAME 	= WFR_TYPE_NAME;
			m_strName 	= strName;
			m_strURL 	= strURL;
		}
		
		WFRSetupPostURL(HashMap<String, String> params)
		{
			super(params);
			
			m_iType 	= 6;
			WFR_NAME 	= WFR_TYPE_NAME;
			m_strName 	= params.get(PARAM_NAME);
			m_strURL 	= params.get(PARAM_PRE_URL);
		}
		
		public void setNameURL(String strName)
		{
			m_strName = strName;
		}
		
		public String getNameURL()
		{
			return m_strName;
		}
		
		public void setURL(String strURL)
		{
			m_strURL = strURL;
		}
		
		public String getURL()
		{
			return m_strURL;
		}
		
		public String getName()
		{
			return new StringBuilder().append(WFR_NAME).append(": ").append(m_strName).toString();
		}
		
		public void storeParams()
		{
			// The fields go into the inherited map before the base call runs, so the base step
			// already sees them.
			m_hmParams.put(PARAM_NAME, m_strName);
			m_hmParams.put(PARAM_PRE_URL, m_strURL);
			
			super.storeParams();
		}
		
		public boolean execute()
		{
			MobileList.gLogger.putt("WFRSetupPostURL.execute\n");
			
			Bundle b = new Bundle();
			
			try 
			{
				// Waits 100 ms before posting; an interrupt only prints the stack trace, and the
				// message is still sent.
				Thread.sleep(100);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}			
			
		    Message msg = m_handler.obtainMessage(13);
			MobileList.gLogger.putt("URL: %s\n", m_strURL);
			b.putString("data", m_strData);
			b.putString("URL", m_strURL);
			msg.setData(b);
			msg.sendToTarget();
			

			super.execute();
			return true;
		}
		
		static public String getWfrName()
		{
			return WFR_TYPE_NAME;
		}
	}

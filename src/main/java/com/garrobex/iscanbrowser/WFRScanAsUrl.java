/*
 * Scan action that treats the scanned data as a URL: execute sends m_strData under "data" in a
 * message with code 11 to m_handler, then runs the base execute and always returns true.
 */
package com.garrobex.iscanbrowser;

import android.os.Bundle;
import android.os.Message;

import java.util.HashMap;

public class WFRScanAsUrl extends BaseWFR {
	private static final String WFR_TYPE_NAME = "SCAN IS URL";
	
	WFRScanAsUrl(HashMap<String,String> hmParams) {
		super(hmParams);
		m_iType = 4;
		WFR_NAME = WFR_TYPE_NAME;
	}
	
	WFRScanAsUrl() {
		m_iType = 4;
		WFR_NAME = WFR_TYPE_NAME;		
	}
	
	@Override
	public boolean execute() {
		MobileList.gLogger.putt("WFRScanAsUrl.execute\n");		
		
		Bundle bnd = new Bundle();
		Message msg = m_handler.obtainMessage(11);
		bnd.putString("data", m_strData);
		msg.setData(bnd);
		msg.sendToTarget();
		super.execute();
		return true;
	}

	public static String getWfrName() {
		return WFR_TYPE_NAME;
	}
}

/*
 * Workflow rule of type 7 that holds one control id, saved and restored under the "control ID"
 * key. execute posts message 14 to the shared handler with the scanned data and that control id.
 */
package com.garrobex.iscanbrowser;

import android.os.Bundle;
import android.os.Message;

import java.util.HashMap;

public class WFRAfiFlip
		extends BaseWFR {

	private static final String WFR_TYPE_NAME = "AFI FLIP";
	private static final String PARAM_CONTROLID = "control ID";
	private static final String PARAM_SIMULATE_SUBMIT = "emulate submit";
	private String m_strControlID = "";

	WFRAfiFlip(String strControlID) {
		super();
		m_iType = 7;
		WFR_NAME = WFR_TYPE_NAME;
		m_strControlID = strControlID;
	}

	WFRAfiFlip(HashMap<String, String> hmParams) {
		super(hmParams);
		m_iType = 7;
		WFR_NAME = WFR_TYPE_NAME;
		// A map without this key leaves the control id null.
		m_strControlID = hmParams.get(PARAM_CONTROLID);
	}

	public String getControlID() {
		return m_strControlID;
	}

	@Override
	public void storeParams() {
		m_hmParams.put(PARAM_CONTROLID, m_strControlID);
		super.storeParams();
	}

	@Override
	public String getName() {
		return WFR_NAME;
	}

	@Override
	public boolean execute() {
		MobileList.gLogger.putt("WFRAfiFlip.execute\n");
		// The result is set to true before the message is posted; the handler runs it later on its
		// own thread.
		m_bResult = true;

		Bundle bundle = new Bundle();
		Message msg = m_handler.obtainMessage(14);

		bundle.putString("data", m_strData);
		bundle.putString("controlID", m_strControlID);
		msg.setData(bundle);
		msg.sendToTarget();

		MobileList.gLogger.putt("WFRAfiFlip.execute end\n");
		super.execute();
		return m_bResult;
	}

	public static String getWfrName() {
		return WFR_TYPE_NAME;
	}
}

/*
 * Scan action that sends scanned data to a page control chosen by ID. Its settings come either
 * from constructor arguments or from a string map. storeParams writes them back into m_hmParams
 * under the same keys, and execute packs them into a Bundle sent to m_handler as message code 9,
 * together with options held by BaseWFR.
 */
package com.garrobex.iscanbrowser;

import android.os.Bundle;
import android.os.Message;

import java.util.HashMap;

public class WFRSetupControlId extends BaseWFR {
	public static final String WFR_TYPE_NAME = "SETUP CONTROL ID";
	/**
	 * Keys shared by the map constructor and storeParams; renaming one stops stored parameters
	 * from being read back.
	 */
	private static final String PARAM_CONTROLID = "control ID";
	private static final String PARAM_APPLY_FOR_URL = "apply for URL";
	private static final String PARAM_QTY_CONTROL_ID = "qty control ID";
	private static final String PARAM_SIMULATE_SUBMIT = "emulate submit";
	private static final String PARAM_PROMPT_FOR_QTY = "prompt for qty";

	private String m_strControlID = "";
	private String strApplyForURL = "";
	private String strQtyControlId = "";
	private boolean isPromptForQty = false;
	private boolean isSimulateSubmit = false;
	
	WFRSetupControlId(String strControlID, String strApplyForURL, boolean isPromptForQty, boolean isSimulateSubmit, String strQty) {
		m_iType = 2;
		WFR_NAME = WFR_TYPE_NAME;
		m_strControlID = strControlID;
		this.strApplyForURL = strApplyForURL;
		this.isPromptForQty = isPromptForQty;
		this.isSimulateSubmit = isSimulateSubmit;
		this.strQtyControlId = strQty;
	}

	public void setControlID(String strControlID) {
		m_strControlID = strControlID;
	}
	public String getControlID() {
		return m_strControlID;
	}
	public void setApplyForURL(String strUrl) {
		strApplyForURL = strUrl;
	}
	public String getApplyForURL() {
		return strApplyForURL;
	}
	public void setStrQtyControlId(String strQtyControlId) {
		this.strQtyControlId = strQtyControlId;
	}
	public String getStrQtyControlId() {
		return strQtyControlId;
	}
	public void setIsPromptForQty(boolean isPromptForQty) {
		this.isPromptForQty = isPromptForQty;
	}
	public boolean getIsPromptForQty() {
		return isPromptForQty;
	}
	public void setIsEmulateSubmit(boolean isEmulateSubmit) {
		isSimulateSubmit = isEmulateSubmit;
	}
	public boolean getIsSimulateSubmit() {
		return isSimulateSubmit;
	}

	/**
	 * Missing string entries come back from the map as null, while both flags keep false when
	 * absent. Any value containing "true" sets a flag, so "true" gives true and "false" gives
	 * false.
	 */
	WFRSetupControlId(HashMap<String, String> hmParams) {
		super(hmParams);
		m_iType = 2;
		WFR_NAME = WFR_TYPE_NAME;
		m_strControlID = hmParams.get(PARAM_CONTROLID);
		strApplyForURL = hmParams.get(PARAM_APPLY_FOR_URL);
		strQtyControlId = hmParams.get(PARAM_QTY_CONTROL_ID);
		String strSimulateSubmit = hmParams.get(PARAM_SIMULATE_SUBMIT);
		String strPromptForQty = hmParams.get(PARAM_PROMPT_FOR_QTY);
		if (strSimulateSubmit != null)
			isSimulateSubmit = strSimulateSubmit.contains("true");
		if (strPromptForQty != null)
			isPromptForQty = strPromptForQty.contains("true");
	}
	
	/**
	 * Booleans are stored as the text "true" or "false", which the map constructor reads back. The
	 * subclass entries are put before super.storeParams runs.
	 */
	public void storeParams() {
		m_hmParams.put(PARAM_CONTROLID, m_strControlID);
		m_hmParams.put(PARAM_APPLY_FOR_URL, strApplyForURL);
		m_hmParams.put(PARAM_QTY_CONTROL_ID, strQtyControlId);
		m_hmParams.put(PARAM_PROMPT_FOR_QTY, isPromptForQty ? "true" : "false");
		m_hmParams.put(PARAM_SIMULATE_SUBMIT, isSimulateSubmit ? "true" : "false");

		super.storeParams();
	}

	/**
	 * For example, control ID "qty1" gives "SETUP CONTROL ID: qty1".
	 */
	public String getName() {
		return WFR_NAME + ": " + m_strControlID;
	}
	
	public boolean execute() {
		MobileList.gLogger.putt("WFRSetupControlId.execute\n");
		
		m_bResult = true;
				
		Bundle bnd = new Bundle();
		Message msg = m_handler.obtainMessage(9);
		
		bnd.putString("data", m_strData);
		bnd.putString("controlID", m_strControlID);
		bnd.putString("applyForURL", strApplyForURL);
		bnd.putBoolean("only_if_empty", m_bOnlyIfEmpty);
		bnd.putBoolean("callmethod_enable", m_bCallMethod);
		bnd.putString("callmethod", m_strCallMethod);
		bnd.putBoolean("isClickElement", isClickElementEnable());
		bnd.putString("clickElementName", getClickElement());

		bnd.putBoolean("isSimulateSubmit", isSimulateSubmit);
		// The quantity control ID is added only when prompting is on, so otherwise the receiver
		// finds no "strQtyControlId" key.
		if (isPromptForQty) bnd.putString("strQtyControlId", strQtyControlId);

		msg.setData(bnd);
		msg.sendToTarget();
		MobileList.gLogger.putt("WFRSetupControlId.execute end\n");
		super.execute();
		return m_bResult;
	}
	
	public static String getWfrName() {
		return WFR_TYPE_NAME;
	}
}

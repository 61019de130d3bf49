/*
 * Workflow rule of type 3 that carries a target URL, a quantity control id and two flags, the
 * prompt for quantity and the submit emulation. It is built either from explicit values or from a
 * stored parameter map; storeParams writes the same keys back as strings so the map constructor
 * can restore them. execute posts message 10 to the shared handler, with the scanned data and
 * these settings in a Bundle.
 */
package com.garrobex.iscanbrowser;

import android.os.Bundle;
import android.os.Message;

import java.util.HashMap;

public class WFRActiveFieldPost
		extends BaseWFR {

	public static final String WFR_TYPE_NAME = "ACTIVE FIELD POST";
	private static final String PARAM_APPLY_FOR_URL = "apply for URL";
	private static final String PARAM_QTY_CONTROL_ID = "qty control ID";
	private static final String PARAM_SIMULATE_SUBMIT = "emulate submit";
	private static final String PARAM_PROMPT_FOR_QTY = "prompt for qty";

	private String applyForURL = "";
	private String strQtyControlId = "";
	private boolean isPromptForQty = false;
	private boolean isSimulateSubmit = false;

	WFRActiveFieldPost(String _applyForURL, boolean isPromptForQuantity, boolean isSimulateSubmit, String strQtyControlId) {
		super();
		m_iType = 3;
		WFR_NAME = WFR_TYPE_NAME;

		applyForURL = _applyForURL;
		isPromptForQty = isPromptForQuantity;
		this.isSimulateSubmit = isSimulateSubmit;
		this.strQtyControlId = strQtyControlId;
	}

	WFRActiveFieldPost(HashMap<String, String> hmParams) {
		super(hmParams);

		m_iType = 3;
		WFR_NAME = WFR_TYPE_NAME;

		// Keys missing from the map leave the URL or control id null.
		applyForURL = hmParams.get(PARAM_APPLY_FOR_URL);

		strQtyControlId = hmParams.get(PARAM_QTY_CONTROL_ID);
		String strSimulateSubmit = hmParams.get(PARAM_SIMULATE_SUBMIT);
		String strPromptForQuantity = hmParams.get(PARAM_PROMPT_FOR_QTY);
		// Any stored text containing "true" turns the flag on, so "true" gives true and "false"
		// gives false; a missing key keeps the default false.
		if (strSimulateSubmit != null) isSimulateSubmit = strSimulateSubmit.contains("true");
		if (strPromptForQuantity != null) isPromptForQty = strPromptForQuantity.contains("true");
	}

	public void setIsPromptForQty(boolean isPromptForQty) {
		this.isPromptForQty = isPromptForQty;
	}

	public boolean getIsPromptForQty() {
		return isPromptForQty;
	}

	public void setIsSimulateSubmit(boolean isSimulateSubmit) {
		this.isSimulateSubmit = isSimulateSubmit;
	}

	public boolean getIsSimulateSubmit() {
		return isSimulateSubmit;
	}

	public void setApplyForURL(String applyForURL) {
		this.applyForURL = applyForURL;
	}

	public void setStrQtyControlId(String strQtyControlId) {
		this.strQtyControlId = strQtyControlId;
	}

	public String getStrQtyControlId() {
		return strQtyControlId;
	}

	public String getApplyForURL() {
		return applyForURL;
	}

	@Override
	public void storeParams() {
		m_hmParams.put(PARAM_APPLY_FOR_URL, applyForURL);
		m_hmParams.put(PARAM_QTY_CONTROL_ID, strQtyControlId);

		// Saved as "true" or "false" so the map constructor parses them back.
		String strEnable = isSimulateSubmit ? "true" : "false";
		m_hmParams.put(PARAM_SIMULATE_SUBMIT, strEnable);

		String strPromptForQuantity = isPromptForQty ? "true" : "false";

		m_hmParams.put(PARAM_PROMPT_FOR_QTY, strPromptForQuantity);

		super.storeParams();
	}

	@Override
	public boolean execute() {

		MobileList.gLogger.putt("WFRActiveFieldPost.execute\n");

		Bundle bundle = new Bundle();

		Message msg = m_handler.obtainMessage(10);

		bundle.putString("data", m_strData);
		bundle.putString("applyForURL", applyForURL);
		bundle.putBoolean("isClickElement", isClickElementEnable());
		bundle.putString("clickElementName", getClickElement());

		bundle.putBoolean("only_if_empty", m_bOnlyIfEmpty);

		// The quantity control id and the submit flag are put in the message only when prompting
		// is enabled; otherwise the receiver finds both keys absent.
		if (isPromptForQty) {
			bundle.putString("strQtyControlId", strQtyControlId);
			bundle.putBoolean("isSimulateSubmit", isSimulateSubmit);
		}

		msg.setData(bundle);
		msg.sendToTarget();
		super.execute();
		// Returns true after posting, without waiting for the handler to process the message.
		return true;
	}

	public static String getWfrName() {
		return WFR_TYPE_NAME;
	}

}

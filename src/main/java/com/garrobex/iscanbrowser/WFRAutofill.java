/*
 * Workflow rule of type 5 that maps page control names to the values to fill in. The map is stored
 * as two comma-joined strings, one of keys and one of values in matching order, and the map
 * constructor splits them back into pairs. execute posts message 12 to the shared handler with the
 * scanned data, the map and the target URL.
 */
package com.garrobex.iscanbrowser;

import android.os.Bundle;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

public class WFRAutofill
		extends BaseWFR {

	public static final String WFR_TYPE_NAME = "AUTO FILL";
	private static final String PARAM_APPLY_FOR_URL = "apply for URL";
	private static final String PARAM_PAGE_ELEMENT_WITH_AUTO_FILL = "page_elemant_with_auto_fill";
	private static final String PARAM_AUTO_FIELDS_MAPPING_VALUES = "auto_fill_mapping_values";

	private String applyForURL = "";
	/**
	 * Stays null when the stored lists are missing or have different lengths; execute then sends a
	 * null map.
	 */
	private HashMap<String, String> pagectrlWithNameMapping;
	String[] elementArrayToStore;
	String[] assignedItemsToStore;

	WFRAutofill(String _applyForURL, HashMap<String, String> pageElements) {
		super();
		m_iType = 5;
		WFR_NAME = WFR_TYPE_NAME;

		applyForURL = _applyForURL;
		pagectrlWithNameMapping = pageElements;
	}

	WFRAutofill(HashMap<String, String> hmParams) {
		super(hmParams);

		m_iType = 5;
		WFR_NAME = WFR_TYPE_NAME;

		applyForURL = hmParams.get(PARAM_APPLY_FOR_URL);

		String elementWithAutofill = hmParams.get(PARAM_PAGE_ELEMENT_WITH_AUTO_FILL);
		String elementsMappization = hmParams.get(PARAM_AUTO_FIELDS_MAPPING_VALUES);

		int numberOfElementsWithAutofill = 0;
		int numberOfElementsMappingToAssign = 0;

		// split(",") drops trailing empty pieces, so the saved form "user,pass," becomes
		// ["user","pass"]; with values "u1,p1," this gives {user=u1, pass=p1}. If the counts
		// differ, no map is built at all.
		if (elementWithAutofill != null && elementsMappization != null) {
			String[] elementArray = elementWithAutofill.split(",");
			String[] assignedMappingArray = elementsMappization.split(",");
			numberOfElementsWithAutofill = elementArray.length;
			numberOfElementsMappingToAssign = assignedMappingArray.length;

			if (numberOfElementsWithAutofill == numberOfElementsMappingToAssign) {
				pagectrlWithNameMapping = new HashMap<>();
				for (int i = 0; i < numberOfElementsWithAutofill; i++) {
					// Pairs with an empty key or value are skipped, such as the empty first piece
					// of ",x".
					if (elementArray[i].length() > 0 && assignedMappingArray[i].length() > 0) {
						pagectrlWithNameMapping.put(elementArray[i], assignedMappingArray[i]);
					}
				}
			}
		}

	}

	public void setApplyForURL(String applyForURL) {
		this.applyForURL = applyForURL;
	}

	public String getApplyForURL() {
		return applyForURL;
	}

	public void setPagectrlWithNameMapping(HashMap<String, String> pagectrlWithNameMapping) {
		this.pagectrlWithNameMapping = pagectrlWithNameMapping;
	}

	public HashMap<String, String> getPagectrlWithNameMapping() {
		return pagectrlWithNameMapping;
	}

	@Override
	public void storeParams() {
		// A null map is saved as an empty one, since its size and entries are read directly.
		convertMapToArrays(pagectrlWithNameMapping != null ? pagectrlWithNameMapping : new HashMap<String, String>());

		m_hmParams.put(PARAM_APPLY_FOR_URL, applyForURL);
		m_hmParams.put(PARAM_PAGE_ELEMENT_WITH_AUTO_FILL, prepareElementForSaving(elementArrayToStore));
		m_hmParams.put(PARAM_AUTO_FIELDS_MAPPING_VALUES, prepareElementForSaving(assignedItemsToStore));
		super.storeParams();
	}

	/**
	 * Both arrays are filled in one pass over the entry set, so index i of each array always forms
	 * a key/value pair.
	 */
	private void convertMapToArrays(HashMap<String, String> hashMap) {
		int capacity = hashMap.size();
		int i = 0;

		elementArrayToStore = new String[capacity];
		assignedItemsToStore = new String[capacity];

		for (Map.Entry<String, String> element : hashMap.entrySet()) {
			elementArrayToStore[i] = element.getKey();
			assignedItemsToStore[i] = element.getValue();
			i++;
		}
	}

	/**
	 * Every item is followed by a comma, so ["a","b"] gives "a,b," and an empty array gives "".
	 */
	private String prepareElementForSaving(String[] arrayToStore) {
		int capacity = arrayToStore.length;
		String text = "";

		for (int i = 0; i < capacity; i++) {
			text += arrayToStore[i] + ",";
		}
		return text;
	}

	@Override
	public boolean execute() {

		MobileList.gLogger.putt("WFRActiveFieldPost.execute\n");

		Bundle bundle = new Bundle();
		Message msg = m_handler.obtainMessage(12);

		bundle.putString("data", m_strData);
		// HashMap is Serializable, so the map travels in the Bundle as it is.
		bundle.putSerializable("pagectrlWithNameMapping", pagectrlWithNameMapping);
		bundle.putString("applyForURL", applyForURL);
		msg.setData(bundle);
		msg.sendToTarget();
		super.execute();
		return true;
	}

	public static String getWfrName() {
		return WFR_TYPE_NAME;
	}

}

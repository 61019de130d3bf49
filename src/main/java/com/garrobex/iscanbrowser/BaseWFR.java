/*
 * A base for WFR objects. createWFR builds each one by name from a string map of parameters, and
 * they share common flags: active, call method, only-if-empty and click element. storeParams
 * writes these flags back into the same map, and generateJson turns that map, together with the
 * type name, into JSON. All instances share static state: the context and handler set through
 * setHandler, the raw data string, and the lock flag. execute spins until that flag is cleared,
 * either by unlock or by the WFRLockTimeout alarm.
 */
package com.garrobex.iscanbrowser;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseWFR implements WFRLockTimeout.IWFRLockTimeout
{
	/**
	 * Left empty unless a subclass assigns it, in which case getName and getTypeName return "".
	 */
	protected String WFR_NAME = "";
	
    //type of WFR's
	public static final int WFR_SETUP_URL = 1;
	/**
	 * Each type code is a distinct int, kept in m_iType through setType.
	 */
	public static final int WFR_SETUP_CONTROLID = 2;
	public static final int WFR_ACTIVE_FIELD_POST = 3;
	public static final int WFR_SCAN_AS_URL = 4;
	public static final int WFR_AUTO_FILL = 5;
	public static final int WFR_SETUP_POST_URL = 6;
	public static final int WFR_AFI_FLIP = 7;

	protected int m_iType = 0;
	
	//param names
	protected final static String PARAM_ACTIVE = "active";
	/**
	 * The constructor reads the map by these keys, and storeParams writes the same strings as
	 * literals, so each pair must stay identical for a stored map to read back.
	 */
	protected final static String PARAM_CALLMETHOD = "call method";
	protected final static String PARAM_CALLMETHOD_ENABLE = "enable call method";
    protected final static String PARAM_CLICK_ELEMENT = "click_element";
    protected final static String PARAM_CLICK_ELEMENT_ENABLE = "click_element_enable";
	protected final static String PARAM_ONLY_IF_EMPTY_ENABLE = "only if empty";
	protected final static String PARAM_HOMEPAGE_ENABLE = "home page enable";
	protected final static String PARAM_HOMEPAGE_VALUE = "home page value";
	protected final static String PARAM_SHOW_ADDRESSBAR = "show address bar";
	
	//common params
	protected boolean m_bActive = false;
	protected boolean m_bSubmitForm = false;
	protected boolean m_bClickElementEnable = false;
    protected boolean m_bCallMethod = false;
    protected boolean m_bOnlyIfEmpty = false;
    protected String m_strCallMethod = "";
    protected String m_strClickElementName = "";

	protected String m_strJSON = "";
	
	//return of executed wfr
	protected boolean m_bResult = false;

	//context
	protected static Context m_context;
	
	//common lock and handler
	protected static volatile boolean m_bLock = false;
	/**
	 * Static like m_context, so the most recent setHandler call applies to every WFR.
	 */
	protected static Handler m_handler = null;
	
	//raw data
	static protected String m_strData;

	//params
	protected HashMap<String, String> m_hmParams;
	
	//Create WFR from name
	public static BaseWFR createWFR(String name, HashMap<String, String> param)
	{
		BaseWFR wfr = null;
		// Each test runs on its own, so if two getWfrName values were equal the last matching
		// branch would win; an unknown name yields null.
		if (name.contentEquals(WFRScanAsUrl.getWfrName()))
		{
			wfr = new WFRScanAsUrl(param);
		}
		
		if (name.contentEquals(WFRSetupURL.getWfrName()))
		{
			wfr = new WFRSetupURL(param);
		}

		if (name.contentEquals(WFRSetupPostURL.getWfrName()))
		{
			wfr = new WFRSetupPostURL(param);
		}

		if (name.contentEquals(WFRSetupControlId.getWfrName()))
		{
			wfr = new WFRSetupControlId(param);
		}

		if (name.contentEquals(WFRActiveFieldPost.getWfrName()))
		{
			wfr = new WFRActiveFieldPost(param);
		}
		
		if (name.contentEquals(WFRAutofill.getWfrName()))
		{
			wfr = new WFRAutofill(param);
		}
		
		if (name.contentEquals(WFRAfiFlip.getWfrName()))
		{
			wfr = new WFRAfiFlip(param);
		}
		
		return wfr;
	}
	
	public static void setHandler(Context context, Handler handler)
	{
		m_context = context;
		m_handler = handler;
	}
	
	
	//constructor
	public BaseWFR()
	{
		// Starts with an empty map; every flag is false and every string is "".
		m_hmParams = new HashMap<String, String>();
	}
	
	public BaseWFR(HashMap<String, String> h)
	{
		// The caller's map is kept by reference, so storeParams later writes into that same map.
		m_hmParams = h;
		// The keys "active" and "enable call method" must be present, or get returns null and
		// contains throws; the only-if-empty and click-element-enable keys are optional and
		// default to false.
		m_bActive = (h.get(PARAM_ACTIVE).contains("true"));
		m_bCallMethod = (h.get(PARAM_CALLMETHOD_ENABLE).contains("true"));
		String onlyIfEmpty = h.get(PARAM_ONLY_IF_EMPTY_ENABLE);
		if (onlyIfEmpty != null)
			m_bOnlyIfEmpty = (onlyIfEmpty.contains("true"));
		// These are null when their keys are absent, and storeParams then puts null back under the
		// same keys.
		m_strCallMethod = h.get(PARAM_CALLMETHOD);
        m_strClickElementName = h.get(PARAM_CLICK_ELEMENT);
        String strClickElementEnable = h.get(PARAM_CLICK_ELEMENT_ENABLE);
        if (strClickElementEnable != null)
            m_bClickElementEnable = strClickElementEnable.contains("true");
	}

	//get/set type
	public void setType(int type)
	{
		m_iType = type;	
	}


	public int getType()
	{
		return m_iType;
	}
	
	//get/set submit form after execute
	public void setSubmitForm(boolean form)
	{
		m_bSubmitForm = form;
	}
	
	public boolean getSubmitForm()
	{
		return m_bSubmitForm;
	}

	//get/set enable callmethod
	public void setCallMethodEnable(boolean enable)
	{
		m_bCallMethod = enable;
	}
	
	public boolean getCallMethodEnable()
	{
		return m_bCallMethod;
	}

    public void setClickElementEnable(boolean enable)
    {
        m_bClickElementEnable = enable;
    }

    public boolean isClickElementEnable()
    {
        return m_bClickElementEnable;
    }

    public void setClickElement(String clickElement)
    {
        m_strClickElementName = clickElement;
    }

    public String getClickElement()
    {
        return m_strClickElementName;
    }

	
	// get/set enable only if empty
	public void setOnlyIfEmptyEnable(boolean onlyIfEmpty)
	{
		m_bOnlyIfEmpty = onlyIfEmpty;		
	}
	
	public boolean getOnlyIfEmptyEnable()
	{
		return m_bOnlyIfEmpty;
	}
	
	//get/set callmeth
	public void setCallMethod(String meth)
	{
		m_strCallMethod = meth;
	}
	
	public String getCallMethod() 
	{
		return m_strCallMethod;
	}
	
	//get/set active
	public void setActive(boolean active)
	{
		m_bActive = active;
	}
	
	public boolean getActive()
	{
		return m_bActive;
	}	
	
	//get name
	public String getName()
	{
		return WFR_NAME;
	}
	
	//get type name
	public String getTypeName()
	{
		return WFR_NAME;
	}
	
	//fill raw data
	public static void setRawData(String data)
	{
		m_strData = data;
	}
	
	//wait until the lock is released
	public boolean execute()
	{
		//set lock timer with timeout
		WFRLockTimeout.getInstance().startTimer(this, 2000, 1000000);
		
		//ожидаем завершения блока
		while(isLocked())
			;

		// Reached only after the lock clears, whether by unlock elsewhere or by the timer's alarm;
		// the timer is then stopped so it cannot fire for a later run.
		WFRLockTimeout.getInstance().stopTimer();
		
		// Always true; the rule's outcome is kept in m_bResult through setWfrResult, not returned
		// here.
		return true;
	}
	
	//wfr execution result
	public void setWfrResult(boolean res)
	{
		m_bResult = res;
	}
	
	//set lock to true
	public static void lock()
	{
		MobileList.gLogger.putt("BaseAction.lock\n");
		// A single static flag shared by all WFRs; execute on any instance spins until unlock
		// clears it.
		m_bLock = true;
	}
	
	//release lock
	public static void unlock()
	{
		MobileList.gLogger.putt("BaseAction.unlock\n"); 
		m_bLock = false;
	}
	
	//is locked
	public static boolean isLocked()
	{
		return m_bLock;
	}
	
	//generate json interface
	public void generateJson()
	{
		// storeParams runs first so the JSON reflects the current field values. If either JSON
		// step throws, m_strJSON keeps its previous value, which is "" on a new object.
		storeParams();
		try {
			JSONObject o = new JSONObject();
			JSONArray params = new JSONArray(ProfileJSONHandler.generateHashMapJSON(m_hmParams));
			try {
				o.put("WFR", getTypeName());
				o.put("params", params);
				m_strJSON = o.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void storeParams()
	{
		// Booleans are written as "true" or "false", which the constructor's contains("true")
		// checks read back correctly.
		m_hmParams.put("active", (m_bActive)?("true"):("false"));
		m_hmParams.put("enable call method", (m_bCallMethod)?("true"):("false"));
		m_hmParams.put("only if empty", (m_bOnlyIfEmpty)?("true"):("false"));
		m_hmParams.put("call method", m_strCallMethod);
        m_hmParams.put("click_element_enable", (m_bClickElementEnable)?("true"):("false"));
        m_hmParams.put("click_element", m_strClickElementName);
	}

	//get json
	public String getJson()
	{
		return m_strJSON;
	}
	
	//lock timeout callback
	@Override
	public void alarm()
	{
		// Called by WFRLockTimeout when the wait runs too long, and forces the shared lock open so
		// the loop in execute ends.
		MobileList.gLogger.putt("WFR lock timeout fired!\n");
		//unlock wfr
		BaseWFR.unlock();
	}
}

/*
 * Parses a JSON login reply whose fields sit under the object keyed by name. status is always
 * read, cmdVersion and forward only for "OK", and errorMessage only for "ERROR". A parse error
 * leaves the remaining fields null, and the object is still returned.
 */
package com.garrobex.iscanbrowser;

import org.json.JSONException;
import org.json.JSONObject;

public class cmdLogin 
	{
	    public String status;
	    public String cmdVersion;
	    public String forward;
	    public String errorMessage;

		static public cmdLogin create(String name, String data)
		{
			cmdLogin cl = new cmdLogin();
			
			JSONObject jObject;
			try 
			{
				jObject = new JSONObject(data);
				JSONObject jo = jObject.getJSONObject(name);
				cl.status = jo.getString("status");
				if (cl.status.contentEquals("OK"))
				{
					cl.cmdVersion = jo.getString("cmdVersion");
					cl.forward = jo.getString("forward");
				}
				else if (cl.status.contentEquals("ERROR"))
				{
					cl.errorMessage = jo.getString("errorMessage");
				}
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			
			return cl;
		}
	}

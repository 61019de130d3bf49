/*
 * Holds one parsed profile: header strings, the list of formats and the JSON text they come from
 * or go to. ProfileIo fills it by setting the JSON and then parsing, and toJson rebuilds the JSON
 * from the fields before a save.
 */
package com.garrobex.serialdevicemanager.pacsprofiles;

import androidx.annotation.NonNull;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.ArrayList;

public class ProfileInfo implements Comparable<ProfileInfo>
{
	private String      json        = "";
	private String      application = "";
	private	String		name = null;
	private	String		platform = "";
	private	String		apiVersion = "";

	/**
	 * The engine and the merge add to and remove from this same list through addFormat and
	 * getFormats.
	 */
	private ArrayList<BaseFormat> formats  = new ArrayList<BaseFormat>();

	public void addFormat(BaseFormat bFormats)
	{
		formats.add(bFormats);
	}

	public void setApplication(String application)
	{
		this.application = application;
	}

	public void setJson(String json) {this.json = json;};

	public String getJson(){ return json; }

	public void setPlatform(String platform)
	{
		this.platform = platform;
	}

	public void setApiVersion(String apiVersion)
	{
		this.apiVersion = apiVersion;
	}
	
	public String getName()
	{
		return name;
	}

    public String getPlatform()
    {
        return platform;
    }

	public String getApiVersion()
	{
		return apiVersion;
	}

	public void clearFormats() 
	{
		if( formats !=null )
		{
			formats.clear();
		}
	}

    /**
     * Replaces the json field with JSON built from the current header fields and formats.
     */
    public void toJson() { ProfileIo.encodeProfile(this); }

    public String getApplication()
    {
        return application;
    }

	public void setName(String name)
	{
		this.name = name;
		SdmHandler.gLogger.putt("ProfileInfo.setName: %s\n", name);
	}
	
	public int getFormatCount()
	{
		return ((formats != null)?formats.size():0);
	}

	public ArrayList<BaseFormat> getFormats()
	{
		return formats;
	}
	
	public BaseFormat getFormat(int idx)
	{
		// An index at or past the end gives null instead of throwing.
		return ( (formats!=null) && (formats.size() > idx) )?formats.get(idx):null;
	}
	
	/**
	 * Compares against names such as "26-bit" and returns the first match in list order, or null
	 * when none matches.
	 */
	public BaseFormat findFormat(String format )
	{
		BaseFormat rez = null;
		
		if( (formats!=null) && (formats.size() >= 0) )
		{
			for(BaseFormat faf: formats)
			{
				if( faf.getBitFormatFromType(faf.bitFormat).equals(format) )
				{
					rez = faf;
					break;
				}
			}
		}	
		
		return rez;	
	}

	/**
	 * Orders by name ignoring case; both profiles need a name, since name starts as null.
	 */
	@Override
	public int compareTo(@NonNull ProfileInfo p)
	{
		return name.compareToIgnoreCase(p.name);
	}
	
	

}

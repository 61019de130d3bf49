/*
 * Keeps one shared PACS profile for the app and decides where it comes from. loadProfile reads the
 * profile file from the device folder into m_profile. When that succeeds, mergeProfiles may add
 * formats from the bundled default and rewrite the file, and the file is then read again. When it
 * fails, the bundled default is parsed and saved in its place. All reading, parsing and writing is
 * done by the static ProfileIo methods, and saveProfile writes m_profile back to the same path.
 */
package com.garrobex.serialdevicemanager.pacsprofiles;

import android.content.Context;

import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PACSProfileEngine
{
	static PACSProfileEngine instance =  null;

	public ProfileInfo	m_profile;

	List<String>        m_pool = null;
	Context             context = null;



	/**
	 * The given context is stored statically in BaseFormat, while this engine keeps the
	 * application context for reading raw resources.
	 */
	private PACSProfileEngine(Context context)
	{
	    super();

	    m_profile = new ProfileInfo();
	    m_pool = Collections.synchronizedList(new ArrayList<String>());

		BaseFormat.setHandler(context);
	    this.context = context.getApplicationContext();
	}
	
	/**
	 * Only the context of the first call is used; later calls return the same engine and ignore
	 * their argument.
	 */
	public static PACSProfileEngine getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new PACSProfileEngine(context);
		}
		return instance;
	}
	
	private void loadDefaultProfile()
	{
        ProfileIo.loadDefaultAndSave(context, m_profile);
	}
	
	public void addFormat(BaseFormat cFormat)
	{
		m_profile.addFormat(cFormat);
	}

	public BaseFormat getCurrentFormat(String format )
	{
		return 	m_profile.findFormat(format);
	}
	
	/**
	 * The reload after a merge makes m_profile match the rewritten file; parseFormats clears the
	 * list first, so the formats are replaced, not doubled.
	 */
	public void loadProfile()
	{
	    SdmHandler.gLogger.putt("PACSProfileEngine.loadMGAP\n");
		SdmHandler.gLogger.putt("PACSProfileEngine.try load profile from folder\n");

	    boolean bOk = ProfileIo.loadProfileFile(m_profile, ConstantsSdm.NF4_PACS_FORMAT_PROFILE_PATH);

	    SdmHandler.gLogger.putt("PACSProfileEngine.try load profile from folder %B\n", bOk);

		if( bOk )
		{
			if( mergeProfiles() )
			{
                ProfileIo.loadProfileFile(m_profile, ConstantsSdm.NF4_PACS_FORMAT_PROFILE_PATH);
			}
		}

		if( !bOk )
		{
            SdmHandler.gLogger.putt("PACSProfileEngine.try load default profile\n");

	        loadDefaultProfile();
	    }
	}
	
	/**
	 * Returns true only when the file is rewritten. API versions are compared as integers, so
	 * local "3" with default "5" merges, while an empty or non-numeric version throws
	 * NumberFormatException and the method returns false.
	 */
	public boolean mergeProfiles()
	{
		boolean bRet = false;
		ProfileInfo		localProfile = null;
		ProfileInfo defaultProfile = null;

		localProfile    = new ProfileInfo();
		defaultProfile  = new ProfileInfo();

        ProfileIo.loadProfileFile(localProfile, ConstantsSdm.NF4_PACS_FORMAT_PROFILE_PATH);
        ProfileIo.loadDefaultInto(context, defaultProfile);

		try
		{
			if( (Integer.parseInt( localProfile.getApiVersion() )) < (Integer.parseInt( defaultProfile.getApiVersion() )))
			{
				SdmHandler.gLogger.putt("PACSProfileEngine.merge %s, %s\n", localProfile.getApiVersion(), defaultProfile.getApiVersion());
					
				ArrayList<BaseFormat> lstFormats = defaultProfile.getFormats();
				
				// getFormats returns the default profile's own list, which is cut down here to the
				// formats whose bit number the local profile lacks. For example, default 26, 34
				// and 37 against local 26 leaves 34 and 37; if nothing is left, the version is not
				// raised.
				lstFormats.removeAll( localProfile.getFormats() );
				
				if( lstFormats.size() > 0 )
				{
					for( BaseFormat cFormats: lstFormats )
					{
						localProfile.addFormat(cFormats);
					}

                    localProfile.setApiVersion(defaultProfile.getApiVersion());

					ProfileIo.saveProfileFile(localProfile, ConstantsSdm.NF4_PACS_FORMAT_PROFILE_PATH);

					bRet = true;
					SdmHandler.gLogger.putt("PACSProfileEngine.merged, added %d items\n", lstFormats.size());
				}
			}
		}
		catch(NumberFormatException e )
		{
			SdmHandler.gLogger.putt("PACSProfileEngine. mergeProfiles NumberFormatException %s , %s\n", localProfile.getApiVersion(), defaultProfile.getApiVersion());
		}
			
		return bRet;
	}

    public void putData(String strData)
    {
        // The pool is a synchronized list, so callers on different threads can add to it.
        m_pool.add(new String(strData));
    }


	
	public void saveProfile()
	{
		SdmHandler.gLogger.putt("PACSProfileEngine. saveProfile\n");

		ProfileIo.saveProfileFile(m_profile, ConstantsSdm.NF4_PACS_FORMAT_PROFILE_PATH);
	}

	
}

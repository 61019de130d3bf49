/*
 * Moves profiles between JSON text and ProfileInfo objects, and between files under
 * ConstantsSdm.FOLDER_PATH and a bundled raw resource. Loading puts the text into the profile's
 * json field first. parseProfileHeader then reads the four header strings, and only if that
 * succeeds does parseFormats rebuild the format list from the "Formats" array, one parseFormat
 * call per entry. Saving runs the other way: encodeProfile writes the header and the array from
 * generateFormats, where each format builds its own JSON through encodeParams, and saveProfileFile
 * writes the result.
 */
package com.garrobex.serialdevicemanager.pacsprofiles;

import android.content.Context;

import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileIo {

    /**
     * Returns false when the file is missing or empty, or when its header does not parse; in that
     * last case the profile's json is already replaced but its formats stay as they were.
     */
    public static final boolean loadProfileFile(ProfileInfo profile, String strPath)
    {
        boolean bOk = false;

        SdmHandler.gLogger.putt("loadProfiles\n");

        File fProfiles = new File(ConstantsSdm.FOLDER_PATH, strPath);

        try
        {
            if( fProfiles.exists() )
            {
                FileInputStream inProfiles = new FileInputStream(fProfiles);

                byte[] buffer = new byte[1024];
                int length;
                ByteArrayOutputStream baRead = new ByteArrayOutputStream();

                try {
                    // Reads in 1024-byte chunks until read returns -1 at end of file, then decodes
                    // all bytes at once with the platform default charset.
                    while( ( (length = inProfiles.read(buffer)) > 0 ) )
                    {
                        baRead.write(buffer, 0, length);
                    }
                } finally {
                    inProfiles.close();
                }
                String strReadTotal = baRead.toString();

                if( strReadTotal.length() > 0 )
                {
                    SdmHandler.gLogger.putt("PACS Profile file loaded.\n");

                    SdmHandler.gLogger.putt("profiles cleared\n");

                    profile.setJson(strReadTotal);

                    // Formats are parsed only after a good header; a missing or bad "Formats"
                    // array is logged inside parseFormats and leaves an empty list while bOk is
                    // still true.
                    if( parseProfileHeader(profile) )
                    {
                        parseFormats(profile);

                        bOk = true;
                    }
                    else
                    {
                        SdmHandler.gLogger.putt("Detected bad profile - terminated.\n");
                        bOk = false;
                    }
                }
                else
                {
                    SdmHandler.gLogger.putt("no profiles loaded.\n");
                    bOk = false;
                }
            }
        } catch (IOException e)
        {
            e.printStackTrace();
            SdmHandler.gLogger.putt("File exception: %s\n", e.toString());
        }

        return bOk;
    }

    /**
     * Rebuilds the profile JSON first, so the file always reflects the current fields and formats.
     * The stream opens in overwrite mode, replacing any old content, and any IOException gives
     * false.
     */
    public static final boolean saveProfileFile(ProfileInfo m_profile, String strPath)
    {
        SdmHandler.gLogger.putt("saveProfile\n");

        m_profile.toJson();

        File profileFile = new File(ConstantsSdm.FOLDER_PATH, strPath);
        boolean bSuccess = true;

        try {
            profileFile.createNewFile();

            FileOutputStream fOutProfile = new FileOutputStream(profileFile, false);

            try {
                fOutProfile.write(m_profile.getJson().getBytes());

                fOutProfile.flush();
            } finally {
                fOutProfile.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
            SdmHandler.gLogger.putt("File exception: %s\n", e.toString());
            bSuccess = false;
        }

        return bSuccess;
    }


    /**
     * The list is cleared before parsing, so a failure partway keeps only the formats read before
     * it.
     */
    public static final void parseFormats(ProfileInfo profile)
    {
        JSONArray jArray = null;

        profile.clearFormats();

        try
        {
            jArray = new JSONObject(profile.getJson()).getJSONArray("Formats");

            for(int  n=0, nLen = jArray.length(); n < nLen; n++ )
            {
                parseFormat( jArray.getJSONObject(n), profile);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SdmHandler.gLogger.putt("parseActions JSONObject constructor exception: %s\n", e.toString());
        }

    }

    /**
     * All four keys must be present as strings. A missing key throws at that point, so the fields
     * set before it keep their new values: if "platform" is missing, name and application are
     * updated and false is returned.
     */
    public static final boolean parseProfileHeader(ProfileInfo profile)
    {
        boolean bRet = true;

        try
        {
            JSONObject   o = new JSONObject(profile.getJson());

            {
                profile.setName(o.getString("name"));
                profile.setApplication(o.getString("application"));
                profile.setPlatform(o.getString("platform"));
                profile.setApiVersion(o.getString("apiVersion"));
            }
        } catch (JSONException e) {
            SdmHandler.gLogger.putt("parseProfile JSONObject constructor exception: %s\n", e.toString());
            bRet = false;
        }

        return bRet;
    }

    /**
     * Reads the bundled default, parses it into the profile and, when the header is good, saves it
     * to the profile path so the next loadProfileFile finds a file.
     */
    public static final void loadDefaultAndSave(Context context, ProfileInfo profile)
    {

        InputStream inputStreamProfiles = context.getResources().openRawResource(R.raw.defaul_nf4_pacs);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStreamProfiles);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String line;
        StringBuilder json = new StringBuilder();

        try
        {
            // Lines are joined with no separator, which keeps JSON valid unless a string value
            // spans lines.
            while ((line = bufferedReader.readLine()) != null)
            {
                json.append(line);
            }

            if( json.length() > 0 )
            {
                SdmHandler.gLogger.putt("default WFR file loaded.\n");

                SdmHandler.gLogger.putt("profiles cleared\n");

                profile.setJson(json.toString());

                if( parseProfileHeader(profile) )
                {
                    parseFormats(profile);

                    saveProfileFile(profile,ConstantsSdm.NF4_PACS_FORMAT_PROFILE_PATH);
                }
                else
                    SdmHandler.gLogger.putt("Detected bad profile - terminated.\n");

            }
            else
                SdmHandler.gLogger.putt("no profiles loaded.\n");

            bufferedReader.close();
            inputStreamReader.close();
            inputStreamProfiles.close();
        }
        catch (IOException e)
        {

        }
    }

    /**
     * Same reading and parsing as loadDefaultAndSave but with no save, so the merge can compare
     * against the default without touching the file.
     */
    public static final void loadDefaultInto(Context context, ProfileInfo profile)
    {

        InputStream inputStreamProfiles = context.getResources().openRawResource(R.raw.defaul_nf4_pacs);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStreamProfiles);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String line;
        StringBuilder json = new StringBuilder();

        try
        {
            while ((line = bufferedReader.readLine()) != null)
            {
                json.append(line);
            }

            if( json.length() > 0 )
            {
                SdmHandler.gLogger.putt("loadDefaultProfile WFR file loaded.\n");

                SdmHandler.gLogger.putt("profiles cleared\n");

                profile.setJson(json.toString());

                if( parseProfileHeader(profile) )
                {
                    parseFormats(profile);
                }
                else
                    SdmHandler.gLogger.putt("Detected bad profile - terminated.\n");
            }
            else
                SdmHandler.gLogger.putt("no profiles loaded.\n");

            bufferedReader.close();
            inputStreamReader.close();
            inputStreamProfiles.close();
        }
        catch (IOException e)
        {

        }
    }

    /**
     * Key names match the ones parseProfileHeader and parseFormats read back; a JSONException
     * leaves the old json unchanged.
     */
    public static final void encodeProfile(ProfileInfo profile)
    {
        JSONArray jsonFormats;
        JSONObject jsonProfile = new JSONObject();

        try
        {
            jsonProfile.put("name", profile.getName() );
            jsonProfile.put("application", profile.getApplication() );
            jsonProfile.put("platform", profile.getPlatform() );
            jsonProfile.put("apiVersion", profile.getApiVersion() );


            jsonFormats = generateFormats(profile);
            jsonProfile.put("Formats", jsonFormats);

            profile.setJson(jsonProfile.toString());

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }


    }

    /**
     * A missing "Format" or "params" entry logs and returns with nothing added.
     */
    public static final void parseFormat(JSONObject actionObj, ProfileInfo profile)
    {
        String strFormat = "";
        JSONArray jArray = null;
        String strParamName = "";
        String strParamValue = "";
        JSONObject oParam = null;
        HashMap<String, String> hmParams = new HashMap<String,String>();

        try {
            strFormat = actionObj.getString("Format");

        } catch (JSONException e) {
            e.printStackTrace();
            SdmHandler.gLogger.putt("parseFormat JSONObject constructor exception: %s\n", e.toString());
            return;
        }

        try {
            jArray = actionObj.getJSONArray("params");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        try {
            // Every object in the array adds its keys to one map, so a later object's value for a
            // key overwrites an earlier one's.
            for( int n=0; n < jArray.length(); n++ )
            {
                oParam = jArray.getJSONObject(n);
                JSONArray names = oParam.names();
                if( names == null )
                    continue;

                for(int j=0; j<names.length(); j++)
                {
                    strParamName = names.getString(j);

                    strParamValue = oParam.getString(strParamName);

                    hmParams.put(strParamName, strParamValue);
                }
            }


            // The leading digits are the bit format number: "26-bit" gives 26, "8-bit" 8 and
            // "100-bit" 100. A name without leading digits fails to parse and is skipped.
            if( strFormat.length() >= 2 )
            {
                strParamName = strFormat.replaceFirst("^(\\d+).*$", "$1");

                int nFormat = 0;
                try
                {
                    nFormat = Integer.parseInt(strParamName);
                    // The constructor throws NumberFormatException when start_bit or bit_count is
                    // missing or not an integer, and the catch below then skips this format
                    // without a log entry.
                    BaseFormat frm = BaseFormat.createFormat(nFormat, hmParams);
                    if( (frm != null) )
                        profile.addFormat(frm);
                }
                catch(NumberFormatException e)
                {

                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
            SdmHandler.gLogger.putt("parseAction JSONObject constructor exception: %s\n", e.toString());
        }
    }


    /**
     * A format whose JSON fails to parse is logged and left out, and the rest are kept.
     */
    public static final JSONArray generateFormats(ProfileInfo profile)
    {
        JSONArray jsonFormats = new JSONArray();

        int nNumFormats  = profile.getFormatCount();


        SdmHandler.gLogger.putt("PACSProfileEngine. generateFormats %d\n", nNumFormats);
        
        for( int n=0; n<nNumFormats; n++)
        {
        	try
        	{

                // generateJson must run before getJson, or the text from the last generation is
                // used.
                profile.getFormat(n).generateJson();

                String strJson = profile.getFormat(n).getJson();

                SdmHandler.gLogger.putt("PACSProfileEngine. generateFormats %s\n", strJson);

                jsonFormats.put(new JSONObject(strJson));
                
        	}
        	catch(JSONException ex )
        	{
                SdmHandler.gLogger.putt("PACSProfileEngine. generateFormats JSONException\n");
                ex.printStackTrace();
        	}
        }
        return jsonFormats;
    }

    /**
     * All params go into a single object inside a one-element array, which parseFormat reads back
     * into the same map. Key order follows the HashMap, so it can differ between saves.
     */
    public static final String encodeParams(HashMap<String, String> hmParams)
    {

        JSONArray jsonParams = new JSONArray();
        String strKey = "";
        String strValue = "";
        String[] strKeys = new String[hmParams.size()];
        strKeys = hmParams.keySet().toArray(strKeys);

        JSONObject oParam = new JSONObject();


        for(String s: strKeys)
        {
            strKey = s;

            strValue = hmParams.get(strKey);

            try
            {
                oParam.put(strKey, strValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        jsonParams.put(oParam);

        return jsonParams.toString();

    }

}

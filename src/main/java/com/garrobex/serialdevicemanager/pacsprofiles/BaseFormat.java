/*
 * Describes one card format in a profile, identified by its bit number, with its start_bit and
 * bit_count settings kept both as int fields and as strings in a parameter map. Parsing builds an
 * instance from that map through createFormat and the constructors, and the setters then change
 * only the int fields. generateJson copies the fields back into the map through storeParams and
 * builds this format's JSON object from the map, which the profile encoder reads with getJson.
 * Equality and hashing use only the bit number, so two instances with different params still count
 * as the same format.
 */
package com.garrobex.serialdevicemanager.pacsprofiles;

import android.content.Context;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseFormat
{
    public static final String PARAM_START_BIT = "start_bit";
    public static final String PARAM_BIT_COUNT = "bit_count";

    /**
     * The bit number of the format: 26 gives the name "26-bit" through getBitFormatFromType.
     */
    protected int bitFormat = 0;
    protected int start_bit = 0;
    protected int bit_count = 0;


    protected String m_strJSON = "";
    /**
     * Holds every param read for this format, including keys other than start_bit and bit_count,
     * so extra keys are written back unchanged when the JSON is rebuilt.
     */
    protected HashMap<String, String> m_hmParams = new HashMap<String, String>();


    /**
     * Static, so one context set through setHandler is shared by every instance.
     */
    protected static Context m_context = null;

    protected static String m_strData;

    public static BaseFormat createFormat(int nBitFormat, HashMap<String, String> hmParams)
    {
        return new BaseFormat(nBitFormat, hmParams);
    }

    public static void setHandler(Context context)
    {
        m_context = context;
    }

    public static void setRawData(String strData)
    {
        m_strData = strData;
    }

    /**
     * Stores the caller's map itself and parses both keys, so the map must hold integer text under
     * start_bit and bit_count; a missing key or non-numeric value makes Integer.valueOf throw
     * NumberFormatException.
     */
    public BaseFormat(HashMap<String, String> hmParams)
    {
        m_hmParams = hmParams;
        bit_count = Integer.valueOf( m_hmParams.get(PARAM_BIT_COUNT) );
        start_bit = Integer.valueOf( m_hmParams.get(PARAM_START_BIT) );
    }

    public BaseFormat(int nBitFormat, HashMap<String, String> hmParams)
    {
        this(hmParams);

        bitFormat = nBitFormat;
    }

    /**
     * Only an object of exactly BaseFormat with the same bitFormat is equal, which lets removeAll
     * in the profile merge drop default formats whose bit number the local profile already has.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (BaseFormat.class != obj.getClass())
            return false;
        BaseFormat other = (BaseFormat) obj;
        if (bitFormat != other.bitFormat)
            return false;
        return true;
    }

    /**
     * storeParams runs first so the map carries the current field values; the result looks like
     * {"Format":"26-bit","params":[{...}]}, and a JSONException leaves the previous m_strJSON in
     * place.
     */
    public void generateJson()
    {
        JSONArray jsonArray;
        JSONObject jsonProfile;


        storeParams();

        try
        {
            jsonProfile = new JSONObject();
            jsonArray = new JSONArray(ProfileIo.encodeParams(m_hmParams));
            jsonProfile.put("Format", getName());
            jsonProfile.put("params", jsonArray);

            m_strJSON = jsonProfile.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

        public int getBitCount() {
            return bit_count;
    }

    public int getBitFormat()
    {
        return this.bitFormat;
    }

    public void setBitFormat(int bitFormat) { }

    public String getBitFormatFromType(int bitFormat)
    {
        return bitFormat+"-bit";
    }

    public String getJson()
    {
        return m_strJSON;
    }

    public String getName()
    {
        return getBitFormatFromType(bitFormat);
    }

    public int getStart_bit() {
                return start_bit;
        }

    @Override
    public int hashCode()
    {
            return Objects.hash(bitFormat);
    }
    
    public void setBitCount(int bit_count)
    {
        this.bit_count = bit_count;
    }

    public void setStart_bit(int start_bit)
    {
            this.start_bit = start_bit;
    }
    
    /**
     * Overwrites only these two keys in the shared map; other keys stay as parsed.
     */
    public void storeParams()
    {
        m_hmParams.put(PARAM_START_BIT, String.valueOf(start_bit));
        m_hmParams.put(PARAM_BIT_COUNT, String.valueOf(bit_count));
    }
}

/*
 * A serializable record that holds a display name, a URL prefix, a URL suffix and a control id,
 * all as strings. The four-argument constructor derives a name from the prefix when none is given.
 */
package com.garrobex.iscanbrowser;

import java.io.Serializable;

public class BaseUrlEntry implements Serializable {
    /**
     * A fixed serialVersionUID keeps previously written streams readable while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -3558045421843932512L;
    private String m_strName;
    private String m_strPreUrl;
    private String m_strPostUrl;
    private String m_strControlIdUrl;

    public BaseUrlEntry()
    {
        m_strName = "";
        m_strPreUrl = "";
        m_strPostUrl = "";
        m_strControlIdUrl = "";
    }

    public BaseUrlEntry(String name, String preUrl, String postUrl, String controlIdUrl)
    {
        if (name == null || name.length() == 0)
        {
            // Default the Host name to the entire pre url without http:// and drop any trailing path if present
            m_strName = preUrl.replace("http://", "");
            int posSlash = m_strName.indexOf('/');
            if (posSlash > 0)
            {
                m_strName = m_strName.substring(0, posSlash);
            }
        }
        else
        {
            m_strName = name;
        }

        m_strPreUrl = preUrl;
        m_strPostUrl = postUrl;
        m_strControlIdUrl = controlIdUrl;
    }

    public void setName(String name)
    {
        m_strName = name;
    }

    public String getName()
    {
        return m_strName;
    }

    public void setPreUrl(String strUrl)
    {
        m_strPreUrl = strUrl;
    }

    public String getPreUrl()
    {
        return m_strPreUrl;
    }

    public void setPostUrl(String strUrl)
    {
        m_strPostUrl = strUrl;
    }

    public String getPostUrl()
    {
        return m_strPostUrl;
    }

    public void setControlId(String strControlId)
    {
        m_strControlIdUrl = strControlId;
    }

    public String getControlId()
    {
        return m_strControlIdUrl;
    }
}

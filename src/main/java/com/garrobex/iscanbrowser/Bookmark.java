/*
 * A serializable name and URL pair with value equality and a matching hash. Custom serialization
 * writes both fields as UTF strings and reads them back in the same order.
 */
package com.garrobex.iscanbrowser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Bookmark implements Serializable
{
	private String m_strName;
	private String m_strURL;

	Bookmark(String name, String url)
	{
		m_strName = name;
		m_strURL = url;
	}

	public void setName(String name)
	{
		m_strName = name;
	}

	public String getName()
	{
		return m_strName;
	}

	public void setURL(String strURL)
	{
		m_strURL  = strURL;
	}

	public String getURL()
	{
		return m_strURL;
	}
	
	@Override
	public boolean equals(Object obj) 
	{
        if (obj == null) 
        {
            return false;
        }

        // isAssignableFrom also accepts instances of Bookmark subclasses.
        if (!Bookmark.class.isAssignableFrom(obj.getClass())) 
        {
            return false;
        }

        final Bookmark other = (Bookmark) obj;

        // Two null names count as equal, but the URL is compared directly, so a null m_strURL
        // throws NullPointerException.
        if ((this.m_strName == null) ? (other.m_strName != null) : !this.m_strName.equals(other.m_strName)) 
        {
            return false;
        }
        
        if (this.m_strURL.equals(other.m_strURL) == false)
        {
        	return false;
        }

        return true;
    }

    @Override
    public int hashCode() 
    {
        // Built from the same fields that equals compares, so equal bookmarks hash alike. Example:
        // a null name and an empty URL give 53*3+0=159, then 53*159+0=8427.
        int hash = 3;
        hash = 53 * hash + (this.m_strName != null ? this.m_strName.hashCode() : 0);
        hash = 53 * hash + this.m_strURL.hashCode();
        return hash;
    }

    /**
     * A null name is written as an empty string. writeUTF throws on a null URL and on text longer
     * than 65535 encoded bytes. readObject must read the fields in the same order.
     */
    private void writeObject(final ObjectOutputStream output) throws IOException
    {
        output.writeUTF(m_strName != null ? m_strName : "");
        output.writeUTF(m_strURL);
    }

    private void readObject(final ObjectInputStream input) throws IOException, ClassNotFoundException 
    {
        // A name that was null when written comes back as "", so the restored object no longer
        // equals the original.
        m_strName = input.readUTF();
        m_strURL = input.readUTF();
    }
    

}

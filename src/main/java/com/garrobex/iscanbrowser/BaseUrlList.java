/*
 * A list of BaseUrlEntry items that can be searched and trimmed by entry name or by URL prefix,
 * and saved to or loaded from a file with Java object serialization. Lookups return the index of
 * the first match or -1, and each delete removes at most the first match. deserializeObject
 * returns a plain Object, or null on any failure, so the caller casts it and checks for null.
 */
package com.garrobex.iscanbrowser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class BaseUrlList extends ArrayList<BaseUrlEntry> implements Serializable
{
	private static final long serialVersionUID = 977472784457228569L;
	
	/**
	 * contentEquals compares exactly and is case-sensitive; a null argument or an entry whose name
	 * is null throws NullPointerException.
	 */
	public int getPosByName(String strHost)
	{
    	int pos = 0;
    	for (BaseUrlEntry entry: this)
    	{
    		if (entry.getName().contentEquals(strHost))
    		{
    			return pos;
    		}
    		pos++;
    	}
    	return -1;
    }

	public int getPosByPreUrl(String strPreUrl)
	{
    	int pos = 0;
    	for (BaseUrlEntry entry: this)
    	{
    		if (entry.getPreUrl().contentEquals(strPreUrl))
    		{
    			return pos;
    		}
    		pos++;
    	}
    	return -1;
    }
	    	
    /**
     * Removing inside the for-each loop works only because break leaves before the iterator
     * advances again, which would otherwise throw ConcurrentModificationException.
     */
    public void deleteUrl(String strHost)
    {
    	int pos = 0;
    	for (BaseUrlEntry entry: this)
    	{
    		if (entry.getName().contentEquals(strHost))
    		{
    			remove(pos);
    			break;
    		}
    		pos++;
    	}
    }

    public void deletePreUrl(String strPreUrl)
    {
    	int pos = 0;
    	for (BaseUrlEntry entry: this)
    	{
    		if (entry.getPreUrl().contentEquals(strPreUrl))
    		{
    			remove(pos);
    			break;
    		}
    		pos++;
    	}
    }

    /**
     * Failures are logged and printed but not rethrown, so the caller gets no signal that the file
     * was not written.
     */
    public void serializeObject(String filename) {
        FileOutputStream fOut;
        try   {
            fOut = new FileOutputStream(filename);
            ObjectOutputStream objOut = new ObjectOutputStream(fOut);
            objOut.writeObject(this);
            objOut.flush();
            objOut.close();
        } catch(FileNotFoundException e)
        {
            MobileList.gLogger.putt("unable to serialize BaseUrlList: %s\n", new Object[]{e.toString()});
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            MobileList.gLogger.putt("unable to serialize BaseUrlList: %s\n", new Object[]{e.toString()});
        }
    }

  /**
   * Returns null when the file is missing, and also when reading fails from corruption, I/O errors
   * or an unknown class; the type of a successfully read object is not checked.
   */
  public static Object deserializeObject(String filename)
    {
        FileInputStream fIn;
        try {
            fIn = new FileInputStream(filename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        Object baseList = null;
      
      try {
            ObjectInputStream objIn = new ObjectInputStream (fIn);
            baseList = objIn.readObject();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            // The input file is closed in finally whether or not reading succeeded.
            try {
                fIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return baseList;
    }    
}

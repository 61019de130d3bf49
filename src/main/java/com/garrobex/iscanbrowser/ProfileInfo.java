/*
 * Holds one profile's settings and an ordered list of BaseWFR steps, and runs those steps. execute
 * passes the raw data to BaseWFR, then runs the active steps in list order, locking before each
 * one, until a step returns true or stop() is called. While a step runs, m_iCurrentWfr points at
 * it, so setWfrResult and getCurrentWFR reach that step from other code. Profiles sort by name,
 * ignoring case.
 */
package com.garrobex.iscanbrowser;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class ProfileInfo implements Comparable<ProfileInfo>
{
//*****************************************************************************
// Data
//*****************************************************************************
    private String      m_strData               = "";
    private String      m_strApplication        = "";
    /**
     * Starts as null, unlike the other strings; compareTo reads it.
     */
    private String      m_strName               = null;
    private String      m_strPlatform           = "";
    private String      m_strVersion            = "";
    private String      m_strAppVersion         = "";
    protected String    m_strDefaultHomePage    = "";

    /**
     * Given to BaseWFR as a whole at the start of each execute.
     */
    private String      m_strRawData            = "";

    protected boolean   m_bShowAddressBar       = false;
    protected boolean   m_bDefaultHomePage      = false;

    private ArrayList<BaseWFR>  wfrs                = new ArrayList<BaseWFR> ();

    /**
     * -1 means no step is running: before, after, or between execute calls.
     */
    private int                 m_iCurrentWfr       = -1;

    /**
     * Static, so one flag serves all profiles: stop() ends whichever profile is running.
     */
    private static boolean m_bStop = false;

//*****************************************************************************
// Helper Functions
//*****************************************************************************
    public void setData (String strData)
    {
        m_strData = strData;
    }
    public String getData ()
    {
        return m_strData;
    }
    /**
     * Adds text to the end, so several calls build the data piece by piece.
     */
    public void appendData (String strData)
    {
        m_strData += strData;
    }

    public void setShowAddressBar (boolean bEnable)
    {
        m_bShowAddressBar = bEnable;
    }
    public boolean getShowAddressBar ()
    {
        return m_bShowAddressBar;
    }

    public String getPlatform()
    {
        return m_strPlatform;
    }

    public void setPlatform(String m_strPlatform)
    {
        this.m_strPlatform = m_strPlatform;
    }

    public String getVersion()
    {
        return m_strVersion;
    }

    public void setVersion(String m_strVersion)
    {
        this.m_strVersion  = m_strVersion;
    }

    public String getAppVersion()
    {
        return m_strAppVersion;
    }

    public void setAppVersion(String m_strNativeVersion)
    {
        this.m_strAppVersion  = m_strNativeVersion;
    }

    public void setName (String strData)
    {
        m_strName = strData;
        MobileList.gLogger.putt("ProfileInfo.setName: %s\n", m_strName);
    }
    public String getName ()
    {
        return m_strName;
    }

    public void setApplication (String strData)
    {
        m_strApplication = strData;
    }
    public String getApplication ()
    {
        return m_strApplication;
    }

    public void setDefaultHomePageEnable (boolean bEnable)
    {
        m_bDefaultHomePage = bEnable;
    }
    public boolean getDefaultHomePageEnable()
    {
        return m_bDefaultHomePage;
    }

    public void setDefaultHomePage (String strData)
    {
        m_strDefaultHomePage = strData;
    }
    public String getDefaultHomePage()
    {
        return m_strDefaultHomePage;
    }
//*****************************************************************************
// Main Functions
//*****************************************************************************
    public void generateData()
    {
        // Hands this profile to the JSON handler.
        ProfileJSONHandler.generateJSON (this);
    }

    public void addWFR(BaseWFR wfr)
    {
        wfrs.add(wfr);
    }

    public void clearWFR()
    {
        if (wfrs != null)
        {
            wfrs.clear();
        }
    }

    public int getWFRnumber()
    {
        if (wfrs != null)
        {
            return wfrs.size();
        }
        else
        {
            return 0;
        }
    }

    /**
     * Returns null for an index at or past the end; a negative index throws from ArrayList.get.
     */
    public BaseWFR getWFR (int iIndex)
    {
        if (wfrs != null && wfrs.size () > iIndex)
        {
            return wfrs.get (iIndex);
        }
        else
        {
            return null;
        }
    }

    /**
     * Gives null whenever no step is running, since m_iCurrentWfr is then -1.
     */
    public BaseWFR getCurrentWFR()
    {
        if (wfrs != null && wfrs.size() > m_iCurrentWfr && m_iCurrentWfr >= 0)
        {
            return wfrs.get(m_iCurrentWfr);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the live list, so changes a caller makes to it affect the next execute.
     */
    public ArrayList<BaseWFR> getWFRs()
    {
        return wfrs;
    }

    /**
     * The null checks in the count and lookup methods cover a null list set here.
     */
    public void setWFRs (ArrayList<BaseWFR> wfrs)
    {
        this.wfrs = wfrs;
    }
    public void setRawData(String raw)
    {
        this.m_strRawData = raw;
    }

    /**
     * Used while a step runs to record its result; outside execute the call does nothing.
     */
    public void setWfrResult(boolean result)
    {
        if (m_iCurrentWfr >= 0)
        {
            wfrs.get(m_iCurrentWfr).setWfrResult(result);
        }
    }
    /**
     * Returns true as soon as one active step returns true, otherwise false. For steps [A
     * inactive, B gives false, C gives true, D], A is skipped, B and C run, D never runs, and the
     * result is true.
     */
    public boolean execute()
    {
        int iLength = wfrs.size ();
        MobileList.gLogger.putt("ProfileInfo.execute (wfr num: %d)\n", iLength);
        boolean bResult = false;

        BaseWFR.setRawData(m_strRawData);

        // Cleared at the start, so a stop() called before execute has no effect on this run.
        m_bStop = false;

        for(int i = 0; i < iLength; i++)
        {
            // Checked only between steps, so a running step finishes, or its lock times out,
            // before the stop takes effect.
            if (m_bStop)
            {
                MobileList.gLogger.putt("profile execution stopped\n");
                break;
            }

            // Set before the step runs, so setWfrResult called during wfr.execute reaches this
            // step.
            m_iCurrentWfr = i;
            BaseWFR wfr = wfrs.get(i);
            if (wfr.getActive ())
            {
                MobileList.gLogger.putt("try to execute wfr (%s)\n", wfr.getName ());
                // Locked before the WFR posts its message, so its wait lasts until the page side
                // has carried it out and unlocks (or the lock times out).
                BaseWFR.lock();
                bResult = wfr.execute ();
                MobileList.gLogger.putt("result = (%s)\n", (bResult) ? "true" : "false");

                if (bResult)
                {
                    break;
                }
            }
        }
        // Reset so that later setWfrResult calls are ignored.
        m_iCurrentWfr = -1;

        MobileList.gLogger.putt("profile executed\n");

        return bResult;
    }

    public static void stop()
    {
        MobileList.gLogger.putt("Try to stop profile\n");
        m_bStop = true;
    }
//*****************************************************************************
//*****************************************************************************
    @Override
    public int compareTo(@NonNull ProfileInfo profileInfo)
    {
        // Both names must be set before sorting, since a null name here throws.
        return m_strName.compareToIgnoreCase(profileInfo.m_strName);
    }
//*****************************************************************************
//*****************************************************************************
}

/*
 * Connects one reader described by a ReaderConfig through one of two paths chosen by config.type.
 * ReaderType.LLRP goes through an LlrpClient whose messages reach handler under
 * LLRPhelper.MSG_LLRP. XARRAY and XSPAN go through a u0 instance with attached listeners and
 * location or direction settings, posting status through LLRPhelper.SendMessLLRPstr with the type
 * numbers LlrpClient uses (2, 3, 6, 7, 0). connect must run first, because configure and
 * applyReaderSettings use octaneReader, which only connectOctane creates.
 */
package com.garrobex.serialdevicemanager.llrp;

import a.b.a.a0;
import a.b.a.a2;
import a.b.a.b0;
import a.b.a.c0;
import a.b.a.c2;
import a.b.a.d1;
import a.b.a.d2;
import a.b.a.f2;
import a.b.a.g2;
import a.b.a.l1;
import a.b.a.m1;
import a.b.a.s1;
import a.b.a.u0;

import android.os.Handler;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.llrp.listeners.AntennaChangeHandler;
import com.garrobex.serialdevicemanager.llrp.listeners.BufferOverflowHandler;
import com.garrobex.serialdevicemanager.llrp.listeners.BufferWarningHandler;
import com.garrobex.serialdevicemanager.llrp.listeners.ConnectionLostHandler;
import com.garrobex.serialdevicemanager.llrp.listeners.KeepaliveHandler;
import com.garrobex.serialdevicemanager.llrp.listeners.ReaderStartHandler;
import com.garrobex.serialdevicemanager.llrp.listeners.ReaderStopHandler;
import com.garrobex.serialdevicemanager.llrp.listeners.TagReportHandler;
import com.garrobex.serialdevicemanager.llrp.listeners.XArrayReportHandler;
import com.garrobex.serialdevicemanager.llrp.listeners.XSpanReportHandler;

public class OctaneReaderHelper {

    /**
     * Set only on the LLRP path and null otherwise, which disconnect checks.
     */
    LlrpClient llrpClient;
    /**
     * Created by connectOctane on the XARRAY and XSPAN paths; it is null before that.
     */
    u0 octaneReader;
    ReaderConfig config =null;
    public Handler handler;

    public OctaneReaderHelper(Handler con, ReaderConfig params)
    {
        // This is the caller's ReaderConfig itself, not a copy, so configure and the antenna
        // setters change the caller's object.
        this.config = params;

        this.handler = con;
        SdmHandler.gLogger.putt("LLRPhelper:Constructor: addr:%s  Type:%s\n",params.address,params.type.name());
        if(config==null)
            SdmHandler.gLogger.putt("LLRPReader:create:LlrpParams== null!\n");

    }

    /**
     * Stores a clone of params in config, then calls applyReaderSettings between the x() and u()
     * calls on octaneReader. Returns 0 when the settings were applied and 5 otherwise. l1 errors
     * from x() and u() are printed and do not change the return value.
     */
    public int configure(LlrpOctaneParams params )
    {
        ReaderConfig devParams = config;
        // devParams is the same object as config, so this replaces config.params. The clone keeps
        // the caller's later changes to params out of it.
        devParams.params = params.clone();
        try {
            octaneReader.x();
        } catch (l1 ex) {
            ex.printStackTrace();
        }
        int ret = applyReaderSettings(devParams.params);
        try {
            octaneReader.u();
        } catch (l1 ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * On the LLRP path, returns configureAndStart's code (0 for success, 1 to 4 for the failed
     * step) or -1 if it throws. On the other paths, returns connectOctane's 0 or 5.
     */
    public int connect()
    {
        int ret=-1;

        if(config.type==ReaderType.LLRP)
        {
            llrpClient = new LlrpClient(config.address);
            // The handler is registered before configureAndStart so that it sees the connecting
            // and configuration statuses.
            llrpClient.addHandler(handler, LLRPhelper.MSG_LLRP);
            try {
                ret= llrpClient.configureAndStart();
            } catch (Exception ex) {
               ex.printStackTrace();
               ret=-1;
            }
        }
        else
        {
             ret= connectOctane(config.address,config.params);

        }
        return ret;


    }
    /**
     * Tears down whichever path connect used. On the LLRP path the handler is removed only after
     * stopReader, so it still receives the Disconnecting and Disconnected statuses.
     */
    public void disconnect()
    {
        if(config.type==ReaderType.LLRP)
        {
            if(llrpClient!=null) {
                llrpClient.stopReader();
                llrpClient.removeHandler(handler);
            }
        }
        else
        {
                disconnectOctane();
        }


    }

    @Override
    public String toString() {
        return config!=null?config.address:"";

    }

    /**
     * Fetches a d2 settings object with q(), adds location settings for XARRAY or direction
     * settings for XSPAN, and passes it back through a(settings). Returns 0 only when that call
     * returns normally and 5 on any exception. A type mismatch from checkReaderType is only
     * logged.
     */
    int applyReaderSettings(LlrpOctaneParams params)
    {
        int ret=5;
        try
        {
            if (!checkReaderType(octaneReader,config.type))
            {
                SdmHandler.gLogger.putt("connectOctane.Wrong Reader type\n");
            }

            d2 settings = octaneReader.q();

            if (config.type == ReaderType.XARRAY) {
                setLocation(settings, params);
            }
            else  if(config.type== ReaderType.XSPAN)
            {
                setDirection(settings,params);
            }
            octaneReader.a(settings);
             ret=0;
        }
        catch (l1 ex) {
            System.out.println(ex.getMessage());
            SdmHandler.gLogger.putt("connectOctane.OctaneSdkException: %s\n", ex.getMessage());
        }
        catch (Exception ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace(System.out);
            SdmHandler.gLogger.putt("connectOctane.Exception: %s\n", ex.getMessage());
        }
        return ret;
    }
    /**
     * Accepts antenna numbers 1..31 and returns 3 otherwise. It only updates config (slot
     * antenna-1, as the threshold screen indexes it); SioLLRP applies it to the tag reads.
     */
    public int setAntennaThreshold(int numAnt,int valueRSSI)
    {
        SdmHandler.gLogger.putt("LLRPhelper:ThresholdRSSI: numAnt:%d ValueRSSI:%d\n",numAnt,valueRSSI);
        if((numAnt>0)&&(numAnt<32)) {
            config.thresholds[numAnt - 1] = valueRSSI;
            return 0;
        }else
            return 3;
    }

    /**
     * Follows the same range rule as setAntennaThreshold: antennas 1..31 map to slot antenna-1 and
     * return 0, and any other number returns 3 and changes nothing. Only config is updated;
     * nothing is sent to the reader here.
     */
    public int setAntennaEnabled(int antenna,boolean start)
    {
        SdmHandler.gLogger.putt("LLRPhelper:enableAntenna: antenna:%d enable:%B\n",antenna, start);
        if((antenna>0)&&(antenna<32)){
            config.antennaEnabled[antenna - 1]=start;
            return 0;
        }
        return 3;
    }


    /**
     * Creates octaneReader for the address, adjusts and writes base settings, then has
     * applyReaderSettings add the type-specific ones. Listeners are attached and Connected and
     * Configured are posted only when that returns 0; otherwise its code 5 is returned. Any
     * exception leaves ret at 5.
     */
    private int connectOctane(String iPAddress, LlrpOctaneParams llrpParams) {

        // A null params is replaced by defaults, so the location and direction setters always have
        // values to read.
        if(llrpParams==null)
            llrpParams = new LlrpOctaneParams();
        int ret=5;

        try {

            octaneReader = new u0();

            SdmHandler.gLogger.putt("connectOctane.Connecting to %s\n",iPAddress);
            LLRPhelper.SendMessLLRPstr(iPAddress, 2,0,"Connecting...");
            octaneReader.b(iPAddress);
            // A mismatched reader type is only logged, and setup continues.
            if (!checkReaderType(octaneReader,config.type))
            {
                SdmHandler.gLogger.putt("connectOctane.Wrong Reader type\n");
            }

            d2 settings = octaneReader.q();

            settings.l().a(a2.Individual);

            settings.a(s1.MaxThroughput);
            settings.a(c2.DualTarget);
            settings.a().a();
            octaneReader.a(settings);
            ret=applyReaderSettings(llrpParams);
            // On this early return, octaneReader stays created but has no listeners.
            if(ret!=0)
                return ret ;

            // XARRAY and XSPAN each get their own report listener; the eight listeners below are
            // added for both types.
            if (config.type == ReaderType.XARRAY) {
                octaneReader.a(new XArrayReportHandler());
            }
           else if (config.type == ReaderType.XSPAN) {
                octaneReader.a(new XSpanReportHandler());
            }
            octaneReader.a(new TagReportHandler());
            octaneReader.a(new ConnectionLostHandler());
            octaneReader.a(new AntennaChangeHandler());
            octaneReader.a(new KeepaliveHandler());
            octaneReader.a(new ReaderStartHandler());
            octaneReader.a(new ReaderStopHandler());
            octaneReader.a(new BufferWarningHandler());
            octaneReader.a(new BufferOverflowHandler());

            queryTiltSensor(octaneReader);

            octaneReader.u();
            // Connected is posted only after the whole setup, whereas LlrpClient posts it as soon
            // as the socket opens.
            LLRPhelper.SendMessLLRPstr(iPAddress,3,0,"Connected");
            LLRPhelper.SendMessLLRPstr(iPAddress, 6,0,"Configured");

            ret=0;
         }
        catch (l1 ex) {
            System.out.println(ex.getMessage());
            SdmHandler.gLogger.putt("connectOctane.OctaneSdkException: %s\n", ex.getMessage());
        }
        catch (Exception ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace(System.out);
            SdmHandler.gLogger.putt("connectOctane.Exception: %s",ex.getMessage());
        }
        return ret;
    }

    /**
     * Fills the settings under f2.Location from params and returns true unless an exception is
     * thrown. Height, orientation and the three intervals are cast to short, which keeps only the
     * low 16 bits, so a height of 40000 would become -25536. Facility X and Y are passed as ints.
     */
    boolean setLocation(d2 settings,LlrpOctaneParams llrpParams2)
    {
        boolean ret=false;
        try {
            settings.o().a(f2.Location);
            m1 locationSettings = settings.o().d();
            locationSettings.a((short) llrpParams2.iHeightCm);
            locationSettings.a(llrpParams2.iFacilityXLocationCm);
            locationSettings.b(llrpParams2.iFacilityYLocationCm);
            locationSettings.b((short) llrpParams2.iOrientationDegrees);
            d1 locationReportSettings = settings.o().b();
            locationReportSettings.a((short) llrpParams2.iComputeWindowSeconds);
            locationReportSettings.b((short) llrpParams2.iTagAgeIntervalSeconds);
            locationReportSettings.c((short) llrpParams2.iUpdateIntervalSeconds);
            locationReportSettings.b(true);
            locationReportSettings.c(true);
            locationReportSettings.d(true);
            settings.a(2);

            settings.a(s1.AutoSetDenseReader);
            ret =true;
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace(System.out);
            SdmHandler.gLogger.putt("setupLocationOctane.Exception: %s",ex.getMessage());
        }
        return ret;
    }

    /**
     * True only for XARRAY with reader.o() true or for XSPAN with reader.p() true; for
     * ReaderType.LLRP it is always false. The log line calls reader first, so reader must not be
     * null.
     */
    boolean checkReaderType(u0 reader,ReaderType type) {
        SdmHandler.gLogger.putt("checkTypeOfReader [%s]: isXArray()= %B   isXSpan=%B  selected type: %s\n",reader.h(),reader.o(),reader.p(),type.name());
        return  (type ==ReaderType.XARRAY && reader.o()) || (type ==ReaderType.XSPAN && reader.p());
    }

    /**
     * Only the update interval and tag age come from params, both cast to short; every other value
     * is fixed here. Returns true unless an exception is thrown.
     */
    boolean setDirection(d2 settings,LlrpOctaneParams llrpParams2)
    {
        boolean ret=false;
        try {
            settings.o().a(f2.Direction);
            a0 directionSettings = settings.o().a();
            directionSettings.a(c0.HighPerformance);
            directionSettings.a((short) 2);
            directionSettings.a((short) 4);
            directionSettings.a((short) 6);
            directionSettings.a((short) 8);
            directionSettings.a(true);
            directionSettings.b(true);
            directionSettings.c(false);
            directionSettings.a(b0.WIDE);
            directionSettings.c((short) llrpParams2.iUpdateIntervalSeconds);
            directionSettings.b((short) llrpParams2.iTagAgeIntervalSeconds);
            ret =true;
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace(System.out);
            SdmHandler.gLogger.putt("setupLocationOctane.Exception: %s",ex.getMessage());
        }
        return ret;
    }

    /**
     * Only logs. An l1 from s() is caught here, so it does not abort connectOctane. A null status
     * or a null a() ends in "No Tilt Status Available"; otherwise the two values from a() are
     * printed.
     */
    void queryTiltSensor(u0 octaneReader)
    {
        System.out.println("Querying Tilt sensor");
        SdmHandler.gLogger.putt("queryingTiltSensor[%s]. Querying Tilt sensor\n",octaneReader.h());

        // Request the current tilt sensor value
        g2 tiltStatus = null;

        try {
            tiltStatus = octaneReader.s();
        } catch (l1 e1) {
            e1.printStackTrace();
        }

        if (tiltStatus == null || tiltStatus.a() == null) {
            System.out.println("No Tilt Status Available");
            SdmHandler.gLogger.putt("queryingTiltSensor[%s]. No Tilt Status Available\n",octaneReader.h());
        }
        else {
            System.out.println("Tilt: x-" +tiltStatus.a().a() + " y-" + tiltStatus.a().b());
            SdmHandler.gLogger.putt("queryingTiltSensor[%s]. Tilt: x=%d; y=%d\n", octaneReader.h(), tiltStatus.a().a(), tiltStatus.a().b());
        }
    }

    /**
     * Does nothing when octaneReader was never created. A failed stop is only logged. A success
     * returns early, and any other exception falls through to a "Disconnected Failed" status with
     * code 0.
     */
    void disconnectOctane()
    {
            if (octaneReader != null) {
                try {
                    SdmHandler.gLogger.putt("disconnectReaderOctane.  octaneReader.stop()\n");
                    // The inner try lets e() still be called even when x() throws.
                    try {
                        octaneReader.x();
                    } catch (Exception ex) {
                        System.out.println(ex.getMessage());
                        SdmHandler.gLogger.putt("disconnectReaderOctane.Exception: %s",ex.getMessage());
                    }
                    System.out.println("Disconnecting");
                    // Status types 7 and then 0 match the ones LlrpClient.disconnect posts.
                    LLRPhelper.SendMessLLRPstr( octaneReader.h(), 7,0,"Disconnecting...");
                    SdmHandler.gLogger.putt("disconnectReaderOctane.  octaneReader.disconnect()\n");
                    octaneReader.e();
                    System.out.println("Disconnected");
                    LLRPhelper.SendMessLLRPstr(octaneReader.h(), 0,0,"Disconnected");
                    return;
                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                    ex.printStackTrace(System.out);
                    SdmHandler.gLogger.putt("disconnectReaderOctane.Exception: %s",ex.getMessage());
                }
                LLRPhelper.SendMessLLRPstr(octaneReader.h(), 0,0,"Disconnected Failed");
        }
    }



}

package com.garrobex.serialdevicemanager.llrp;

import android.os.Handler;
import android.os.Message;

import c.a.a.b.d.k0;
import c.a.a.b.d.m0;
import c.a.a.b.d.n0;
import c.a.a.b.d.o0;
import c.a.a.b.f.j0;
import c.a.a.b.f.l;
import c.a.a.b.f.m;
import c.a.a.b.f.u;
import c.a.a.b.g.a2;
import c.a.a.b.g.a3;
import c.a.a.b.g.b3;
import c.a.a.b.g.k;
import c.a.a.b.g.k2;
import c.a.a.b.g.l2;
import c.a.a.b.g.m2;
import c.a.a.b.g.p2;
import c.a.a.b.g.q1;
import c.a.a.b.g.q2;
import c.a.a.d.d0;
import c.a.a.d.e0;
import c.a.a.d.i;
import c.a.a.d.v;
import c.a.a.d.z;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Client for one reader connection. Every status and tag report goes to each registered Handler as
 * a Message whose what is that handler's registered code, arg1 the event type and arg2 a reason.
 */
public class LlrpClient implements c.a.a.c.f {
    private c.a.a.c.c_2 connection;

    private HashMap<Handler, Integer> handlerMessageCodes;
    /**
     * Set only by connect(). It guards the teardown in disconnect() and the restart in
     * configureAndStart().
     */
    boolean connected = false;

    String readerAddress ="";
    /**
     * Type of the last dispatched message. Tag reports and errors send it as arg2, so after
     * "Configured" they carry 6.
     */
    int lastEvent=0;

    public LlrpClient(String addr)
    {
        handlerMessageCodes = new HashMap<Handler, Integer>();
        readerAddress=addr;
    }


    public boolean addRospec()
    {
        m2 rospec = buildRospec();
        SdmHandler.gLogger.putt("JavaLtk: Adding the ROSpec.\n");
        try {
            postStatus(5,0,"ADD_ROSPEC");
            c.a.a.b.f.d response;
            c.a.a.b.f.c_2 request = new c.a.a.b.f.c_2();
            request.a(rospec);

            // Blocks up to 7000 ms for the reply. A timeout or send failure lands in the catch and
            // is reported as status 5 with reason -1.
            response = (c.a.a.b.f.d)connection.a(request, 7000L);

            // Only a status value of 0 counts as success. Any other value is reported as an error
            // without throwing.
            if (response.i().f().b() == 0) {
                postStatus(5,1, "ADD_ROSPEC: successfully");
                SdmHandler.gLogger.putt("JavaLtk: Successfully added ROSpec.\n");
                return true;
            }else{
                postStatus(5,-1,"ADD_ROSPEC: error");
                SdmHandler.gLogger.putt("JavaLtk: Error adding ROSpec.\n");
                return false;
            }


        } catch (Exception ex) {
            postStatus(5,-1,"ADD_ROSPEC: failed");
            SdmHandler.gLogger.putt("JavaLtk: Error adding ROSpec.\n");
            ex.printStackTrace();
            return false;
        }
    }
    /**
     * The z(1) set here is the same value enableRospec and startRospec send, while deleteRospecs
     * sends z(0).
     */
    public m2 buildRospec() {
        postStatus(5,0,"BUILDING ROSPEC");
        SdmHandler.gLogger.putt("JavaLtk: Building the ROSpec.\n");
        m2 rospec = new m2();
        rospec.a(new v(0));
        rospec.a(new n0(0));
        rospec.a(new z(1));

        k2 reportSpecs = new k2();
        p2 rrs = new p2();
        rrs.a(new m0(1));
        reportSpecs.a(rrs);
        q2 trd = new q2();
        trd.a(new z(0));
        trd.a(new o0(0));
        reportSpecs.a(trd);

        rospec.a(reportSpecs);

        c.a.a.b.g.a_2 rospecs = new c.a.a.b.g.a_2();
        c.a.a.b.g.c_2 roBounSpec = new  c.a.a.b.g.c_2();
        roBounSpec.a(new c.a.a.b.d.b_2(1));
        roBounSpec.a(new z(150));
        rospecs.a(roBounSpec);
        e0 boundSpec = new e0();
        boundSpec.a(new d0(0));
        q1 spec = new q1();
        rospecs.a(boundSpec);
        q1 spec1 = new q1();
        spec1.a(new c.a.a.b.d.f(1));
        spec1.a(new d0(1234));
        rospecs.a(spec1);
        rospec.a(rospecs);

        l2 antennaConfigGroup = new l2();
        antennaConfigGroup.a(new k0(1));
        antennaConfigGroup.a(new d0(1));

        a3 aisSpec = new a3();
        aisSpec.a(new c.a.a.d.a_2(0));
        aisSpec.b(new c.a.a.d.a_2(1));
        aisSpec.c(new c.a.a.d.a_2(0));
        aisSpec.d(new c.a.a.d.a_2(0));
        aisSpec.e(new c.a.a.d.a_2(0));
        aisSpec.f(new c.a.a.d.a_2(1));
        aisSpec.g(new c.a.a.d.a_2(1));
        aisSpec.h(new c.a.a.d.a_2(1));
        aisSpec.i(new c.a.a.d.a_2(1));
        aisSpec.j(new c.a.a.d.a_2(1));
        antennaConfigGroup.a(aisSpec);

        rospec.a(antennaConfigGroup);

        return rospec;
    }


    /**
     * Returns true whenever any reply arrives; the reply's status is not checked.
     */
    public boolean deleteRospecs()
    {
        SdmHandler.gLogger.putt("JavaLtk: Deleting all ROSpecs.\n");
        l request = new l();
        request.b(new z(0));
        m response;
        try {
            response = (m)connection.a(request, 7000L);
            return true;
        } catch (Exception ex) {
            System.out.println("Error deleting ROSpec.");
            SdmHandler.gLogger.putt("JavaLtk: Error deleting ROSpec.\n");
            return false;
        }

    }



    /**
     * Both status messages are posted even when not connected.
     */
    public void disconnect() {
        postStatus(7,0,"Disconnecting...");
        SdmHandler.gLogger.putt("JavaLtk: disconnect\n");
        if (connected) {
            ((c.a.a.c.e)connection).d();
        }
        postStatus(0,0,"Disconnected");
    }


    public boolean enableRospec() {
        postStatus(5,0,"ENABLE_ROSPEC");
        SdmHandler.gLogger.putt("JavaLtk: Enabling the ROSpec.\n");
        u request = new u();
        request.b(new z(1));
        try {
            c.a.a.b.f.v response = (c.a.a.b.f.v)connection.a(request, 7000L);
            postStatus(5, 1, "ENABLE_ROSPEC: successfully");
            return true;
        } catch (Exception ex) {
            postStatus(5,-1,"ENABLE_ROSPEC: failed");
            SdmHandler.gLogger.putt("JavaLtk: Error enabling ROSpec.\n");
            ex.printStackTrace();
            return false;
        }
    }


    public int configureAndStart() {
        int ret=0;
        // A second call tears down the old session first, so each run starts from a fresh
        // connection.
        if(connected){
            stopReader();
        }
        SdmHandler.gLogger.putt("JavaLtk: run\n");
        connected=connect(readerAddress);
        if(connected) {
            postStatus(5,0,"Start configuration...");
            // The result is ignored, so a failed delete does not stop configuration.
            deleteRospecs();
            // Each step runs only if the previous one succeeded. Returns 0 when configured, 1 if
            // connect failed, 2 if add failed, 3 if enable failed and 4 if start failed.
            if(addRospec())
            if(enableRospec())
            if(startRospec())
                postStatus(6,0,"Configured");
            else {
                ret =4;
            }
            else{
                ret =3;
            }
            else
            {ret =2;}
        }
        else
        {   SdmHandler.gLogger.putt("JavaLtk:connect. returned FALSE\n");
            ret =1;
        }

        return ret;
    }



    public boolean startRospec() {
        postStatus(5,0,"START_ROSPEC");
        SdmHandler.gLogger.putt("JavaLtk: Starting the ROSpec.\n");
        c.a.a.b.f.m0 request = new c.a.a.b.f.m0();
        request.b(new z(1));
        c.a.a.b.f.n0 response;
        try {
            response = (c.a.a.b.f.n0)connection.a(request, 7000L);
            postStatus(5,1,"START_ROSPEC: successfully");
            return true;
        } catch (Exception ex) {
            postStatus(5,-1,"START_ROSPEC: failed");
            SdmHandler.gLogger.putt("JavaLtk: Error Starting the ROSpec\n");
            ex.printStackTrace();
            return false;
        }
    }



    /**
     * Does nothing when not connected.
     */
    public void stopReader() {
        SdmHandler.gLogger.putt("JavaLtk: stop\n");
        if (connected) {
            deleteRospecs();
            disconnect();
        }
    }


    @Override
    public void a(i llrpMsg) {

        // Only messages whose type equals j0.l are read; all others are ignored.
        if (llrpMsg.g() == j0.l) {
            j0 roAccessReport = (j0) llrpMsg;
            List<b3> tags = roAccessReport.j();
            ArrayList lstTags= new ArrayList<TagData>();

            if (tags.size() > 0) {
                for (b3 tag : tags) {
                    k antenna = tag.h();
                    // -1 marks a missing antenna, and peakRSSI stays 0 when the RSSI is absent.
                    int antennaID = -1; // Not available
                    if (antenna != null) {
                        antennaID = antenna.e().b();
                    }
                    a2 rssi = tag.n();
                    int peakRSSI = 0;
                    if (rssi != null) {
                        peakRSSI = rssi.e().b();
                    }

                    // Upper-cases the tag text and keeps what follows the last colon, e.g. "x:
                    // 30a1" becomes "30A1". With no colon, lastIndexOf gives -1 and the whole
                    // string is kept.
                    String tagID = String.format("%S", tag.k().toString());
                    tagID = tagID.substring(tagID.lastIndexOf(":") + 1, tagID.length()).trim();

                    SdmHandler.gLogger.putt("RSSI:%d Antenna:%d Tag:%s\n", peakRSSI, antennaID, tagID);
                    TagData data = new TagData(readerAddress, tagID, "",antennaID,peakRSSI);
                    lstTags.add(data);
                }
                // Sends one message per report, with the whole list as obj.
                if(lstTags.size()>0)
                {
                    dispatchMessage(11, lastEvent, lstTags);
                }

            }
        }
    }

    @Override
    public void a(String errorMessage) {
        // Errors go out as type 12, with the last event type as reason.
        String txt = String.format("LLRP_ERROR: %s", errorMessage);
        postStatus(12,lastEvent,txt);
        SdmHandler.gLogger.putt("JavaLtk: errorOccured: %s\n",errorMessage);

    }

    /**
     * Adding the same handler again replaces its message code.
     */
    public void addHandler(Handler service, int MSG_ID) {
        handlerMessageCodes.put(service, MSG_ID);
    }
    public void removeHandler(Handler service) {

        handlerMessageCodes.remove(service);
    }

    /**
     * Status messages carry a TagContext holding the reader address and the text.
     */
    private void postStatus(int msgWhich,int i,String msg) {

        TagContext data = new TagContext(readerAddress, msg);
        dispatchMessage(msgWhich, i, data);
    }

    public boolean connect(String readerIP) {
        postStatus(2,0,"Connecting...");
        connected = false;
        // These are JVM-wide properties and affect every socket in the process, not just this
        // client.
        System.setProperty("java.net.preferIPv4Stack" , "true");
        System.setProperty("java.net.preferIPv6Addresses" , "false");
        try {
            connection = new c.a.a.c.e(this,readerIP);
            connection.b().a(true);
            connection.b().b(true);
        } catch (Exception ex) {
            String errorMsg = String.format("LLRPConnector error: %s",ex.getMessage().toString());
            SdmHandler.gLogger.putt("JavaLtk: %s\n",errorMsg);
            postStatus(1,-1,errorMsg);
        }
        // Connect to the reader
        try {
            SdmHandler.gLogger.putt("JavaLtk: Connecting to the octaneReader. 3000\n");
            ((c.a.a.c.e)connection).b(3000L);
            postStatus(3,0,"Connected");
            connected = true;
        } catch (c.a.a.c.d ex) {
            postStatus(1,-1,String.format("Connect: %s",ex.getMessage().toString()));
            ex.printStackTrace();
            SdmHandler.gLogger.putt("JavaLtk: Connecting to the octaneReader: %s\n",ex.getMessage().toString());
        }
        return connected;

    }
    /**
     * lastEvent is updated even when no handler is registered. Each handler gets its own pooled
     * Message.
     */
    private void dispatchMessage(int messageType, int reason, Object data) {

        lastEvent = messageType;
        for (Handler client : handlerMessageCodes.keySet()) {
            Message m = Message.obtain(client, handlerMessageCodes.get(client));
            m.arg1 = messageType;
            m.arg2 = reason;
            m.obj = data;
            client.sendMessage(m);
        }
    }

}

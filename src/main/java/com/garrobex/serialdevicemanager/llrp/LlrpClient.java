/*
 * Drives an LLRP reader through the LTK connector. connect opens the socket, then
 * configureAndStart deletes every ROSpec, adds the one from buildRospec, enables it and starts it;
 * each step is a blocking transact with a 7000 ms timeout. Tag reports arrive on the LTK callback
 * messageReceived and are turned into TagData lists. Those lists and every status change are
 * fanned out by dispatchMessage to each registered Android Handler, with the registered code in
 * what, the event type in arg1, a reason or step result in arg2 and the payload in obj. The
 * connected flag and lastEvent are shared by all of these paths.
 */
package com.garrobex.serialdevicemanager.llrp;

import android.os.Handler;
import android.os.Message;

import org.llrp.ltk.generated.enumerations.ROReportTriggerType;
import org.llrp.ltk.generated.enumerations.ROSpecStartTriggerType;
import org.llrp.ltk.generated.enumerations.ROSpecState;
import org.llrp.ltk.generated.enumerations.ROSpecStopTriggerType;
import org.llrp.ltk.generated.messages.RO_ACCESS_REPORT;
import org.llrp.ltk.generated.messages.DELETE_ROSPEC;
import org.llrp.ltk.generated.messages.DELETE_ROSPEC_RESPONSE;
import org.llrp.ltk.generated.messages.ENABLE_ROSPEC;
import org.llrp.ltk.generated.parameters.PeakRSSI;
import org.llrp.ltk.generated.parameters.TagReportContentSelector;
import org.llrp.ltk.generated.parameters.TagReportData;
import org.llrp.ltk.generated.parameters.AntennaID;
import org.llrp.ltk.generated.parameters.ROBoundarySpec;
import org.llrp.ltk.generated.parameters.ROReportSpec;
import org.llrp.ltk.generated.parameters.ROSpec;
import org.llrp.ltk.generated.parameters.ROSpecStartTrigger;
import org.llrp.ltk.generated.parameters.InventoryParameterSpec;
import org.llrp.ltk.generated.parameters.ROSpecStopTrigger;
import org.llrp.ltk.types.UnsignedShort;
import org.llrp.ltk.types.UnsignedShortArray;
import org.llrp.ltk.types.LLRPMessage;
import org.llrp.ltk.types.UnsignedByte;
import org.llrp.ltk.types.UnsignedInteger;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LlrpClient implements org.llrp.ltk.net.LLRPEndpoint {
    /**
     * Created anew on each connect call. Every transact and the disconnect go through it, so the
     * ROSpec methods need a prior successful connect.
     */
    private org.llrp.ltk.net.LLRPConnection connection;

    /**
     * Keyed by Handler, so each handler gets exactly one Message per event.
     */
    private HashMap<Handler, Integer> handlerMessageCodes;
    /**
     * Set by connect() and cleared by disconnect(). It guards the teardown in disconnect() and the restart in
     * configureAndStart().
     */
    boolean connected = false;

    /**
     * Used as the connect target in configureAndStart and as the source address on every
     * TagContext and TagData sent out.
     */
    String readerAddress ="";
    /**
     * Holds the message type of the previous dispatch. Tag reports and errors pass it as arg2
     * before dispatchMessage overwrites it. After a successful start, the first report carries 6
     * and later reports carry 11.
     */
    int lastEvent=0;

    public LlrpClient(String addr)
    {
        handlerMessageCodes = new HashMap<Handler, Integer>();
        readerAddress=addr;
    }


    /**
     * Sends ADD_ROSPEC with a fresh spec from buildRospec and returns true only on LLRP status 0.
     * A non-zero status and any exception, such as a timeout, both post type 5 with arg2 -1 and
     * return false; only the status text differs.
     */
    public boolean addRospec()
    {
        ROSpec rospec = buildRospec();
        SdmHandler.gLogger.putt("JavaLtk: Adding the ROSpec.\n");
        try {
            postStatus(5,0,"ADD_ROSPEC");
            org.llrp.ltk.generated.messages.ADD_ROSPEC_RESPONSE response;
            org.llrp.ltk.generated.messages.ADD_ROSPEC request = new org.llrp.ltk.generated.messages.ADD_ROSPEC();
            request.setROSpec(rospec);

            // Blocks for up to 7000 ms waiting for the matching response.
            response = (org.llrp.ltk.generated.messages.ADD_ROSPEC_RESPONSE)connection.transact(request, 7000L);

            if (response.getLLRPStatus().getStatusCode().intValue() == 0) {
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
     * The ROSpecID 1 set here is the same value enableRospec and startRospec send, while deleteRospecs
     * sends ROSpecID 0.
     */
    public ROSpec buildRospec() {
        postStatus(5,0,"BUILDING ROSPEC");
        SdmHandler.gLogger.putt("JavaLtk: Building the ROSpec.\n");
        ROSpec rospec = new ROSpec();
        rospec.setPriority(new UnsignedByte(0));
        // State 0 is Disabled in LLRP, so the spec does nothing until enableRospec runs.
        rospec.setCurrentState(new ROSpecState(0));
        rospec.setROSpecID(new UnsignedInteger(1));

        ROBoundarySpec boundarySpec = new ROBoundarySpec();
        ROSpecStartTrigger startTrigger = new ROSpecStartTrigger();
        // Start trigger type 1 is Immediate in LLRP, so the spec begins once it is enabled.
        startTrigger.setROSpecStartTriggerType(new ROSpecStartTriggerType(1));
        boundarySpec.setROSpecStartTrigger(startTrigger);
        ROSpecStopTrigger stopTrigger = new ROSpecStopTrigger();
        stopTrigger.setDurationTriggerValue(new UnsignedInteger(0));
        // Stop trigger type 0 is Null, so the ROSpec keeps running until it is stopped or deleted.
        stopTrigger.setROSpecStopTriggerType(new ROSpecStopTriggerType(0));
        boundarySpec.setROSpecStopTrigger(stopTrigger);

        rospec.setROBoundarySpec(boundarySpec);

        org.llrp.ltk.generated.parameters.AISpec aiSpec = new org.llrp.ltk.generated.parameters.AISpec();
        org.llrp.ltk.generated.parameters.AISpecStopTrigger aiSpecStopTrigger = new  org.llrp.ltk.generated.parameters.AISpecStopTrigger();
        // AISpec stop trigger type 1 is Duration, which ends each inventory round after the 150 ms
        // set below.
        aiSpecStopTrigger.setAISpecStopTriggerType(new org.llrp.ltk.generated.enumerations.AISpecStopTriggerType(1));
        aiSpecStopTrigger.setDurationTrigger(new UnsignedInteger(150));
        aiSpec.setAISpecStopTrigger(aiSpecStopTrigger);
        UnsignedShortArray antennaIDs = new UnsignedShortArray();
        // Antenna ID 0 addresses all of the reader's antennas in LLRP.
        antennaIDs.add(new UnsignedShort(0));
        aiSpec.setAntennaIDs(antennaIDs);
        InventoryParameterSpec inventorySpec = new InventoryParameterSpec();
        // Air protocol 1 is EPCglobal Class 1 Gen 2.
        inventorySpec.setProtocolID(new org.llrp.ltk.generated.enumerations.AirProtocols(1));
        inventorySpec.setInventoryParameterSpecID(new UnsignedShort(1234));
        aiSpec.addToInventoryParameterSpecList(inventorySpec);
        rospec.addToSpecParameterList(aiSpec);

        ROReportSpec reportSpec = new ROReportSpec();
        // Report trigger 1 with N=1 makes the reader send a report after every single tag or at
        // the end of an AISpec.
        reportSpec.setROReportTrigger(new ROReportTriggerType(1));
        reportSpec.setN(new UnsignedShort(1));

        // Antenna ID and peak RSSI must stay enabled, because messageReceived reads both and falls
        // back to -1 and 0 when they are missing.
        TagReportContentSelector contentSelector = new TagReportContentSelector();
        contentSelector.setEnableAccessSpecID(new org.llrp.ltk.types.Bit(0));
        contentSelector.setEnableAntennaID(new org.llrp.ltk.types.Bit(1));
        contentSelector.setEnableChannelIndex(new org.llrp.ltk.types.Bit(0));
        contentSelector.setEnableFirstSeenTimestamp(new org.llrp.ltk.types.Bit(0));
        contentSelector.setEnableInventoryParameterSpecID(new org.llrp.ltk.types.Bit(0));
        contentSelector.setEnableLastSeenTimestamp(new org.llrp.ltk.types.Bit(1));
        contentSelector.setEnablePeakRSSI(new org.llrp.ltk.types.Bit(1));
        contentSelector.setEnableROSpecID(new org.llrp.ltk.types.Bit(1));
        contentSelector.setEnableSpecIndex(new org.llrp.ltk.types.Bit(1));
        contentSelector.setEnableTagSeenCount(new org.llrp.ltk.types.Bit(1));
        reportSpec.setTagReportContentSelector(contentSelector);

        rospec.setROReportSpec(reportSpec);

        return rospec;
    }


    /**
     * ROSpecID 0 addresses every ROSpec on the reader, which clears leftovers before the spec with
     * ID 1 is added. Returns true whenever a response arrives, whatever its status, and false only
     * on an exception; both callers ignore the result.
     */
    public boolean deleteRospecs()
    {
        SdmHandler.gLogger.putt("JavaLtk: Deleting all ROSpecs.\n");
        DELETE_ROSPEC request = new DELETE_ROSPEC();
        request.setROSpecID(new UnsignedInteger(0));
        DELETE_ROSPEC_RESPONSE response;
        try {
            response = (DELETE_ROSPEC_RESPONSE)connection.transact(request, 7000L);
            return true;
        } catch (Exception ex) {
            System.out.println("Error deleting ROSpec.");
            SdmHandler.gLogger.putt("JavaLtk: Error deleting ROSpec.\n");
            return false;
        }

    }



    /**
     * Posts type 7 and then type 0 even when no connection is open; only the socket teardown
     * depends on connected.
     */
    public void disconnect() {
        postStatus(7,0,"Disconnecting...");
        SdmHandler.gLogger.putt("JavaLtk: disconnect\n");
        if (connected) {
            ((org.llrp.ltk.net.LLRPConnector)connection).disconnect();
            connected = false;
        }
        postStatus(0,0,"Disconnected");
    }


    /**
     * Enables ROSpecID 1, which addRospec must already have added. Returns false after posting
     * type 5 with arg2 -1 on a non-zero status or on any exception.
     */
    public boolean enableRospec() {
        postStatus(5,0,"ENABLE_ROSPEC");
        SdmHandler.gLogger.putt("JavaLtk: Enabling the ROSpec.\n");
        ENABLE_ROSPEC request = new ENABLE_ROSPEC();
        request.setROSpecID(new UnsignedInteger(1));
        try {
            org.llrp.ltk.generated.messages.ENABLE_ROSPEC_RESPONSE response = (org.llrp.ltk.generated.messages.ENABLE_ROSPEC_RESPONSE)connection.transact(request, 7000L);
            if (response.getLLRPStatus().getStatusCode().intValue() != 0) {
                postStatus(5,-1,"ENABLE_ROSPEC: error");
                SdmHandler.gLogger.putt("JavaLtk: Error enabling ROSpec.\n");
                return false;
            }
            postStatus(5, 1, "ENABLE_ROSPEC: successfully");
            return true;
        } catch (Exception ex) {
            postStatus(5,-1,"ENABLE_ROSPEC: failed");
            SdmHandler.gLogger.putt("JavaLtk: Error enabling ROSpec.\n");
            ex.printStackTrace();
            return false;
        }
    }


    /**
     * Returns 0 when all steps succeed, 1 when connect fails, 2 when ADD_ROSPEC fails, 3 when
     * ENABLE_ROSPEC fails and 4 when START_ROSPEC fails. An open session is first torn down by
     * stopReader, so a second call restarts cleanly on a new connector.
     */
    public int configureAndStart() {
        int ret=0;
        if(connected){
            stopReader();
        }
        SdmHandler.gLogger.putt("JavaLtk: run\n");
        connected=connect(readerAddress);
        if(connected) {
            postStatus(5,0,"Start configuration...");
            // The delete result is not checked, so configuration goes on even if it failed.
            deleteRospecs();
            // Each else below binds to the nearest open if: the first to startRospec, the second
            // to enableRospec and the third to addRospec. A later step runs only when every
            // earlier one returned true.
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



    /**
     * Sends START_ROSPEC for ID 1. Its result decides between posting type 6 "Configured" and
     * returning 4 from configureAndStart.
     */
    public boolean startRospec() {
        postStatus(5,0,"START_ROSPEC");
        SdmHandler.gLogger.putt("JavaLtk: Starting the ROSpec.\n");
        org.llrp.ltk.generated.messages.START_ROSPEC request = new org.llrp.ltk.generated.messages.START_ROSPEC();
        request.setROSpecID(new UnsignedInteger(1));
        org.llrp.ltk.generated.messages.START_ROSPEC_RESPONSE response;
        try {
            response = (org.llrp.ltk.generated.messages.START_ROSPEC_RESPONSE)connection.transact(request, 7000L);
            if (response.getLLRPStatus().getStatusCode().intValue() != 0) {
                postStatus(5,-1,"START_ROSPEC: error");
                SdmHandler.gLogger.putt("JavaLtk: Error Starting the ROSpec\n");
                return false;
            }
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
     * Deletes the ROSpecs before disconnecting, because the delete needs the open connection. When
     * not connected, it only logs.
     */
    public void stopReader() {
        SdmHandler.gLogger.putt("JavaLtk: stop\n");
        if (connected) {
            deleteRospecs();
            disconnect();
        }
    }


    /**
     * LTK callback for every incoming message. Each TagReportData becomes one TagData holding the
     * reader address, the EPC text, the antenna (or -1) and the peak RSSI (or 0). The whole list
     * is sent once as type 11, with the previous event type as arg2. An empty report sends
     * nothing.
     */
    @Override
    public void messageReceived(LLRPMessage llrpMsg) {

        // Only messages whose type equals RO_ACCESS_REPORT.TYPENUM are read; all others are ignored.
        if (llrpMsg.getTypeNum() == RO_ACCESS_REPORT.TYPENUM) {
            RO_ACCESS_REPORT roAccessReport = (RO_ACCESS_REPORT) llrpMsg;
            List<TagReportData> tags = roAccessReport.getTagReportDataList();
            ArrayList lstTags= new ArrayList<TagData>();

            if (tags.size() > 0) {
                for (TagReportData tag : tags) {
                    AntennaID antenna = tag.getAntennaID();
                    int antennaID = -1; // Not available
                    if (antenna != null) {
                        antennaID = antenna.getAntennaID().intValue();
                    }
                    PeakRSSI rssi = tag.getPeakRSSI();
                    int peakRSSI = 0;
                    if (rssi != null) {
                        peakRSSI = rssi.getPeakRSSI().intValue();
                    }

                    // %S upper-cases the EPC parameter's text, and only the part after its last
                    // colon is kept, trimmed. For example, "epc: 30ab" becomes "30AB". With no
                    // colon, lastIndexOf gives -1 and the whole text is kept.
                    String tagID = String.format("%S", tag.getEPCParameter().toString());
                    tagID = tagID.substring(tagID.lastIndexOf(":") + 1, tagID.length()).trim();

                    SdmHandler.gLogger.putt("RSSI:%d Antenna:%d Tag:%s\n", peakRSSI, antennaID, tagID);
                    TagData data = new TagData(readerAddress, tagID, "",antennaID,peakRSSI);
                    lstTags.add(data);
                }
                if(lstTags.size()>0)
                {
                    dispatchMessage(11, lastEvent, lstTags);
                }

            }
        }
    }

    /**
     * Posts type 12 with the previous event type as arg2; that post then sets lastEvent to 12.
     */
    @Override
    public void errorOccured(String errorMessage) {
        String txt = String.format("LLRP_ERROR: %s", errorMessage);
        postStatus(12,lastEvent,txt);
        SdmHandler.gLogger.putt("JavaLtk: errorOccured: %s\n",errorMessage);

    }

    /**
     * MSG_ID becomes the what field of every Message this handler receives. Registering the same
     * handler again replaces its code.
     */
    public void addHandler(Handler service, int MSG_ID) {
        handlerMessageCodes.put(service, MSG_ID);
    }
    /**
     * After removal, the handler gets no further status or tag messages from this client.
     */
    public void removeHandler(Handler service) {

        handlerMessageCodes.remove(service);
    }

    /**
     * Wraps a status text in a TagContext carrying the reader address; msgWhich goes to arg1 and i
     * to arg2. The step methods pass i as 0 when a step starts, 1 on success and -1 on failure.
     */
    private void postStatus(int msgWhich,int i,String msg) {

        TagContext data = new TagContext(readerAddress, msg);
        dispatchMessage(msgWhich, i, data);
    }

    /**
     * Returns true only when the LTK connect call completes within 3000 ms. connected is cleared
     * first, so any failure leaves it false. Failures post type 1 with arg2 -1.
     */
    public boolean connect(String readerIP) {
        postStatus(2,0,"Connecting...");
        connected = false;
        // These are process-wide system properties, not settings limited to this connection.
        System.setProperty("java.net.preferIPv4Stack" , "true");
        System.setProperty("java.net.preferIPv6Addresses" , "false");
        try {
            connection = new org.llrp.ltk.net.LLRPConnector(this,readerIP);
            // Keep-alive acknowledging and forwarding are both turned on in the connector's
            // handler. Forwarded keep-alives reach messageReceived, which ignores them.
            connection.getHandler().setKeepAliveAck(true);
            connection.getHandler().setKeepAliveForward(true);
        } catch (Exception ex) {
            String errorMsg = String.format("LLRPConnector error: %s",ex.getMessage().toString());
            SdmHandler.gLogger.putt("JavaLtk: %s\n",errorMsg);
            postStatus(1,-1,errorMsg);
        }
        // Connect to the reader
        try {
            SdmHandler.gLogger.putt("JavaLtk: Connecting to the octaneReader. 3000\n");
            ((org.llrp.ltk.net.LLRPConnector)connection).connect(3000L);
            postStatus(3,0,"Connected");
            connected = true;
        } catch (org.llrp.ltk.net.LLRPConnectionAttemptFailedException ex) {
            postStatus(1,-1,String.format("Connect: %s",ex.getMessage().toString()));
            ex.printStackTrace();
            SdmHandler.gLogger.putt("JavaLtk: Connecting to the octaneReader: %s\n",ex.getMessage().toString());
        }
        return connected;

    }
    /**
     * Each handler gets its own pooled Message, but all of them share the same data object in obj.
     * lastEvent is overwritten before sending, so callers that pass lastEvent as the reason have
     * already read its old value.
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

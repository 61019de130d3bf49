// Stand-in for the vendor (Impinj Octane) reader SDK for Java, which the app carries under the
// scrambled package a.b.a and which no public registry serves. Only the members the app calls.
// u0 is the SDK's reader object. This stand-in speaks plain LLRP to the reader at the given
// address (port 5084) through the LLRP Toolkit, so any LLRP reader, e.g. the LLRP reader stand-in,
// serves it; the reader's model number (GET_READER_CAPABILITIES) tells an xArray from an xSpan.
package a.b.a;

import org.llrp.ltk.generated.enumerations.AISpecStopTriggerType;
import org.llrp.ltk.generated.enumerations.AirProtocols;
import org.llrp.ltk.generated.enumerations.GetReaderCapabilitiesRequestedData;
import org.llrp.ltk.generated.enumerations.ROReportTriggerType;
import org.llrp.ltk.generated.enumerations.ROSpecStartTriggerType;
import org.llrp.ltk.generated.enumerations.ROSpecState;
import org.llrp.ltk.generated.enumerations.ROSpecStopTriggerType;
import org.llrp.ltk.generated.interfaces.EPCParameter;
import org.llrp.ltk.generated.messages.ADD_ROSPEC;
import org.llrp.ltk.generated.messages.DELETE_ROSPEC;
import org.llrp.ltk.generated.messages.ENABLE_ROSPEC;
import org.llrp.ltk.generated.messages.GET_READER_CAPABILITIES;
import org.llrp.ltk.generated.messages.GET_READER_CAPABILITIES_RESPONSE;
import org.llrp.ltk.generated.messages.KEEPALIVE;
import org.llrp.ltk.generated.messages.READER_EVENT_NOTIFICATION;
import org.llrp.ltk.generated.messages.RO_ACCESS_REPORT;
import org.llrp.ltk.generated.messages.START_ROSPEC;
import org.llrp.ltk.generated.messages.STOP_ROSPEC;
import org.llrp.ltk.generated.parameters.AISpec;
import org.llrp.ltk.generated.parameters.AISpecStopTrigger;
import org.llrp.ltk.generated.parameters.EPCData;
import org.llrp.ltk.generated.parameters.EPC_96;
import org.llrp.ltk.generated.parameters.InventoryParameterSpec;
import org.llrp.ltk.generated.parameters.ROBoundarySpec;
import org.llrp.ltk.generated.parameters.ROReportSpec;
import org.llrp.ltk.generated.parameters.ROSpec;
import org.llrp.ltk.generated.parameters.ROSpecStartTrigger;
import org.llrp.ltk.generated.parameters.ROSpecStopTrigger;
import org.llrp.ltk.generated.parameters.ReaderEventNotificationData;
import org.llrp.ltk.generated.parameters.TagReportContentSelector;
import org.llrp.ltk.generated.parameters.TagReportData;
import org.llrp.ltk.net.LLRPConnector;
import org.llrp.ltk.net.LLRPEndpoint;
import org.llrp.ltk.types.Bit;
import org.llrp.ltk.types.LLRPMessage;
import org.llrp.ltk.types.UnsignedByte;
import org.llrp.ltk.types.UnsignedInteger;
import org.llrp.ltk.types.UnsignedShort;
import org.llrp.ltk.types.UnsignedShortArray;

/**
 * Connects over LLRP and reads the reader's model number from the general device capabilities,
 * which o() and p() compare with the two model constants. Settings are held as a private clone:
 * q() hands out a copy and a(d2) takes one. u() deletes every ROSpec (ID 0), then adds, enables
 * and starts the single ROSpec that buildRospec() builds from those settings. x() stops that
 * ROSpec and deletes all ROSpecs. messageReceived turns tag reports, keepalives and reader events
 * into calls on whichever listeners are set.
 */
public class u0 implements LLRPEndpoint {
    /** Model numbers an xArray and an xSpan give in GeneralDeviceCapabilities.ModelName. */
    public static final int MODEL_XARRAY = 2001;
    public static final int MODEL_XSPAN = 2002;
    private static final int ROSPEC_ID = 1;

    private LLRPConnector connection;
    private String address = "";
    private int modelName = -1;
    private d2 settings = new d2();

    private TagReportListener tagReportListener;
    private LocationReportListener locationReportListener;
    private DirectionReportListener directionReportListener;
    private ConnectionLostListener connectionLostListener;
    private AntennaChangeListener antennaChangeListener;
    private KeepaliveListener keepaliveListener;
    private ReaderStartListener readerStartListener;
    private ReaderStopListener readerStopListener;
    private BufferWarningListener bufferWarningListener;
    private BufferOverflowListener bufferOverflowListener;

    public u0() {
    }

    /** connect(host) */
    public void b(String host) throws l1 {
        address = host;
        connection = new LLRPConnector(this, host);
        try {
            connection.connect(3000L);
        } catch (Exception e) {
            connection = null;
            throw new l1("Connect to " + host + " failed: " + e.getMessage(), e);
        }
        GET_READER_CAPABILITIES request = new GET_READER_CAPABILITIES();
        request.setRequestedData(new GetReaderCapabilitiesRequestedData(GetReaderCapabilitiesRequestedData.General_Device_Capabilities));
        GET_READER_CAPABILITIES_RESPONSE response = (GET_READER_CAPABILITIES_RESPONSE) transact(request);
        if (response.getGeneralDeviceCapabilities() != null)
            modelName = response.getGeneralDeviceCapabilities().getModelName().intValue();
    }

    /** querySettings(): a copy of the settings last applied. */
    public d2 q() throws l1 {
        checkConnected();
        return settings.clone();
    }

    /** applySettings(settings) */
    public void a(d2 newSettings) throws l1 {
        checkConnected();
        // Only the local copy changes and nothing is sent to the reader, unlike the SDK, which
        // applies the settings on the reader and has querySettings read them back. Here the
        // settings reach the reader only through the next u().
        settings = newSettings.clone();
    }

    /** start(): puts the applied settings on the reader as one ROSpec and starts it. */
    public void u() throws l1 {
        checkConnected();
        DELETE_ROSPEC delete = new DELETE_ROSPEC();
        delete.setROSpecID(new UnsignedInteger(0));
        transact(delete);
        ADD_ROSPEC add = new ADD_ROSPEC();
        add.setROSpec(buildRospec());
        transact(add);
        ENABLE_ROSPEC enable = new ENABLE_ROSPEC();
        enable.setROSpecID(new UnsignedInteger(ROSPEC_ID));
        transact(enable);
        START_ROSPEC start = new START_ROSPEC();
        start.setROSpecID(new UnsignedInteger(ROSPEC_ID));
        transact(start);
        if (readerStartListener != null)
            readerStartListener.onReaderStart(this);
    }

    /** stop() */
    public void x() throws l1 {
        checkConnected();
        STOP_ROSPEC stop = new STOP_ROSPEC();
        stop.setROSpecID(new UnsignedInteger(ROSPEC_ID));
        transact(stop);
        DELETE_ROSPEC delete = new DELETE_ROSPEC();
        delete.setROSpecID(new UnsignedInteger(0));
        transact(delete);
        if (readerStopListener != null)
            readerStopListener.onReaderStop(this);
    }

    /** disconnect() */
    public void e() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /** getAddress() */
    public String h() {
        return address;
    }

    /** isXArray() */
    public boolean o() {
        return modelName == MODEL_XARRAY;
    }

    /** isXSpan() */
    public boolean p() {
        return modelName == MODEL_XSPAN;
    }

    /** queryStatus(): this reader reports no tilt sensor. */
    public g2 s() throws l1 {
        checkConnected();
        return new g2(null);
    }

    public void a(TagReportListener l) { tagReportListener = l; }
    /**
     * The location and direction listeners are stored but never called, because messageReceived
     * has no branch for those reports and buildRospec() sends no spatial settings. The SDK
     * delivers reports through them when an xArray or xSpan runs in location or direction mode.
     */
    public void a(LocationReportListener l) { locationReportListener = l; }
    public void a(DirectionReportListener l) { directionReportListener = l; }
    public void a(ConnectionLostListener l) { connectionLostListener = l; }
    public void a(AntennaChangeListener l) { antennaChangeListener = l; }
    public void a(KeepaliveListener l) { keepaliveListener = l; }
    public void a(ReaderStartListener l) { readerStartListener = l; }
    public void a(ReaderStopListener l) { readerStopListener = l; }
    public void a(BufferWarningListener l) { bufferWarningListener = l; }
    public void a(BufferOverflowListener l) { bufferOverflowListener = l; }

    private void checkConnected() throws l1 {
        if (connection == null)
            throw new l1("Not connected");
    }

    private LLRPMessage transact(LLRPMessage request) throws l1 {
        try {
            LLRPMessage response = connection.transact(request, 7000L);
            if (response == null)
                throw new l1("No answer to " + request.getName());
            return response;
        } catch (java.util.concurrent.TimeoutException e) {
            throw new l1("Timeout on " + request.getName(), e);
        }
    }

    private ROSpec buildRospec() {
        ROSpec rospec = new ROSpec();
        rospec.setPriority(new UnsignedByte(0));
        rospec.setCurrentState(new ROSpecState(ROSpecState.Disabled));
        rospec.setROSpecID(new UnsignedInteger(ROSPEC_ID));
        ROBoundarySpec boundary = new ROBoundarySpec();
        ROSpecStartTrigger startTrigger = new ROSpecStartTrigger();
        startTrigger.setROSpecStartTriggerType(new ROSpecStartTriggerType(ROSpecStartTriggerType.Null));
        boundary.setROSpecStartTrigger(startTrigger);
        ROSpecStopTrigger stopTrigger = new ROSpecStopTrigger();
        stopTrigger.setDurationTriggerValue(new UnsignedInteger(0));
        stopTrigger.setROSpecStopTriggerType(new ROSpecStopTriggerType(ROSpecStopTriggerType.Null));
        boundary.setROSpecStopTrigger(stopTrigger);
        rospec.setROBoundarySpec(boundary);

        AISpec aispec = new AISpec();
        AISpecStopTrigger aiStop = new AISpecStopTrigger();
        aiStop.setAISpecStopTriggerType(new AISpecStopTriggerType(AISpecStopTriggerType.Null));
        aiStop.setDurationTrigger(new UnsignedInteger(0));
        aispec.setAISpecStopTrigger(aiStop);
        UnsignedShortArray antennas = new UnsignedShortArray();
        if (settings.antennas.allEnabled()) {
            antennas.add(new UnsignedShort(0));
        } else {
            for (int i = 1; i < settings.antennas.enabled.length; i++)
                if (settings.antennas.enabled[i])
                    antennas.add(new UnsignedShort(i));
        }
        aispec.setAntennaIDs(antennas);
        InventoryParameterSpec inventory = new InventoryParameterSpec();
        inventory.setProtocolID(new AirProtocols(AirProtocols.EPCGlobalClass1Gen2));
        inventory.setInventoryParameterSpecID(new UnsignedShort(1));
        aispec.addToInventoryParameterSpecList(inventory);
        rospec.addToSpecParameterList(aispec);

        ROReportSpec report = new ROReportSpec();
        report.setROReportTrigger(new ROReportTriggerType(settings.report.mode == a2.Individual
                ? ROReportTriggerType.Upon_N_Tags_Or_End_Of_AISpec : ROReportTriggerType.Upon_N_Tags_Or_End_Of_ROSpec));
        report.setN(new UnsignedShort(settings.report.mode == a2.Individual ? 1 : 0));
        TagReportContentSelector selector = new TagReportContentSelector();
        selector.setEnableROSpecID(new Bit(0));
        selector.setEnableSpecIndex(new Bit(0));
        selector.setEnableInventoryParameterSpecID(new Bit(0));
        selector.setEnableAntennaID(new Bit(1));
        selector.setEnableChannelIndex(new Bit(0));
        selector.setEnablePeakRSSI(new Bit(1));
        selector.setEnableFirstSeenTimestamp(new Bit(0));
        selector.setEnableLastSeenTimestamp(new Bit(0));
        selector.setEnableTagSeenCount(new Bit(0));
        selector.setEnableAccessSpecID(new Bit(0));
        report.setTagReportContentSelector(selector);
        rospec.setROReportSpec(report);
        return rospec;
    }

    @Override
    public void messageReceived(LLRPMessage message) {
        if (message.getTypeNum() == RO_ACCESS_REPORT.TYPENUM) {
            TagReport report = new TagReport();
            for (TagReportData data : ((RO_ACCESS_REPORT) message).getTagReportDataList()) {
                EPCParameter epc = data.getEPCParameter();
                String epcText = "";
                if (epc instanceof EPC_96)
                    epcText = ((EPC_96) epc).getEPC().toString();
                else if (epc instanceof EPCData)
                    epcText = ((EPCData) epc).getEPC().toString();
                int antenna = data.getAntennaID() != null ? data.getAntennaID().getAntennaID().intValue() : 0;
                double rssi = data.getPeakRSSI() != null ? data.getPeakRSSI().getPeakRSSI().intValue() : 0;
                report.getTags().add(new Tag(epcText.toUpperCase(), antenna, rssi));
            }
            if (tagReportListener != null && report.getTags().size() > 0)
                tagReportListener.onTagReported(this, report);
        } else if (message.getTypeNum() == KEEPALIVE.TYPENUM) {
            if (keepaliveListener != null)
                keepaliveListener.onKeepalive(this);
        } else if (message.getTypeNum() == READER_EVENT_NOTIFICATION.TYPENUM) {
            ReaderEventNotificationData data = ((READER_EVENT_NOTIFICATION) message).getReaderEventNotificationData();
            if (data == null)
                return;
            if (data.getAntennaEvent() != null && antennaChangeListener != null)
                antennaChangeListener.onAntennaChanged(this, data.getAntennaEvent().getAntennaID().intValue(),
                        data.getAntennaEvent().getEventType().intValue() == 1);
            if (data.getReportBufferLevelWarningEvent() != null && bufferWarningListener != null)
                bufferWarningListener.onBufferWarning(this,
                        data.getReportBufferLevelWarningEvent().getReportBufferPercentageFull().intValue());
            if (data.getReportBufferOverflowErrorEvent() != null && bufferOverflowListener != null)
                bufferOverflowListener.onBufferOverflow(this);
            if (data.getConnectionCloseEvent() != null && connectionLostListener != null)
                connectionLostListener.onConnectionLost(this);
        }
    }

    @Override
    public void errorOccured(String message) {
        // The SDK has no error listener; a lost connection arrives as a ConnectionCloseEvent.
    }
}

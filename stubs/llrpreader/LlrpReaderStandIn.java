// Stand-in for an LLRP network RFID reader (LLRP 1.0.1 over TCP, port 5084), for runs and tests on
// 127.0.0.1. It speaks the binary LLRP frames of the LLRP Toolkit's message classes: it announces
// the connection (READER_EVENT_NOTIFICATION, ConnectionAttemptEvent Success), answers the ROSpec
// messages, GET_READER_CAPABILITIES (with the model number it is given) and CLOSE_CONNECTION, and
// sends each tag put in front of it as an RO_ACCESS_REPORT (EPC-96, antenna, peak RSSI) while its
// ROSpec is started.
package llrpreader;

import org.llrp.ltk.generated.LLRPMessageFactory;
import org.llrp.ltk.generated.enumerations.AirProtocols;
import org.llrp.ltk.generated.enumerations.AirProtocolsArray;
import org.llrp.ltk.generated.enumerations.ConnectionAttemptStatusType;
import org.llrp.ltk.generated.enumerations.StatusCode;
import org.llrp.ltk.generated.messages.*;
import org.llrp.ltk.generated.parameters.*;
import org.llrp.ltk.types.Bit;
import org.llrp.ltk.types.Integer96_HEX;
import org.llrp.ltk.types.LLRPMessage;
import org.llrp.ltk.types.SignedByte;
import org.llrp.ltk.types.SignedShort;
import org.llrp.ltk.types.UTF8String_UTF_8;
import org.llrp.ltk.types.UnsignedInteger;
import org.llrp.ltk.types.UnsignedLong_DATETIME;
import org.llrp.ltk.types.UnsignedShort;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class LlrpReaderStandIn {
    public static final int PORT = 5084;

    private final int modelName;
    private ServerSocket server;
    private Socket client;
    private OutputStream out;
    private volatile boolean started = false;
    private final List<String[]> pending = new ArrayList<String[]>();
    /** Names of the messages received, in order. */
    public final List<String> received = new ArrayList<String>();

    public LlrpReaderStandIn(int modelName) {
        this.modelName = modelName;
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "llrp-reader-standin");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        try {
            if (client != null) client.close();
        } catch (IOException e) {
        }
        try {
            if (server != null) server.close();
        } catch (IOException e) {
        }
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /** A tag comes into view: reported at once while the ROSpec runs, else when it starts. */
    public synchronized void putTag(String epcHex, int antenna, int peakRssi) {
        String[] tag = new String[] {epcHex, Integer.toString(antenna), Integer.toString(peakRssi)};
        if (started)
            sendTags(java.util.Collections.singletonList(tag));
        else
            pending.add(tag);
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                synchronized (this) {
                    client = s;
                    out = s.getOutputStream();
                    started = false;
                }
                send(connectionEvent(), 0);
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    byte[] header = new byte[10];
                    in.readFully(header);
                    int length = ((header[2] & 0xff) << 24) | ((header[3] & 0xff) << 16)
                            | ((header[4] & 0xff) << 8) | (header[5] & 0xff);
                    byte[] frame = new byte[length];
                    System.arraycopy(header, 0, frame, 0, 10);
                    in.readFully(frame, 10, length - 10);
                    LLRPMessage request = LLRPMessageFactory.createLLRPMessage(frame);
                    if (!answer(request))
                        break;
                }
                s.close();
            } catch (Exception e) {
                // connection closed by the client, or the stand-in stopped
            }
        }
    }

    private synchronized boolean answer(LLRPMessage request) throws Exception {
        String name = request.getName();
        received.add(name);
        long id = request.getMessageID().toLong();
        LLRPMessage response = null;
        if (request instanceof ADD_ROSPEC) {
            ADD_ROSPEC_RESPONSE r = new ADD_ROSPEC_RESPONSE();
            r.setLLRPStatus(success());
            response = r;
        } else if (request instanceof DELETE_ROSPEC) {
            DELETE_ROSPEC_RESPONSE r = new DELETE_ROSPEC_RESPONSE();
            r.setLLRPStatus(success());
            started = false;
            response = r;
        } else if (request instanceof ENABLE_ROSPEC) {
            ENABLE_ROSPEC_RESPONSE r = new ENABLE_ROSPEC_RESPONSE();
            r.setLLRPStatus(success());
            response = r;
        } else if (request instanceof START_ROSPEC) {
            START_ROSPEC_RESPONSE r = new START_ROSPEC_RESPONSE();
            r.setLLRPStatus(success());
            send(r, id);
            started = true;
            if (!pending.isEmpty()) {
                sendTags(new ArrayList<String[]>(pending));
                pending.clear();
            }
            return true;
        } else if (request instanceof STOP_ROSPEC) {
            STOP_ROSPEC_RESPONSE r = new STOP_ROSPEC_RESPONSE();
            r.setLLRPStatus(success());
            started = false;
            response = r;
        } else if (request instanceof GET_READER_CAPABILITIES) {
            GET_READER_CAPABILITIES_RESPONSE r = new GET_READER_CAPABILITIES_RESPONSE();
            r.setLLRPStatus(success());
            r.setGeneralDeviceCapabilities(capabilities());
            response = r;
        } else if (request instanceof CLOSE_CONNECTION) {
            CLOSE_CONNECTION_RESPONSE r = new CLOSE_CONNECTION_RESPONSE();
            r.setLLRPStatus(success());
            send(r, id);
            return false;
        } else if (request instanceof KEEPALIVE_ACK) {
            return true;
        } else {
            ERROR_MESSAGE r = new ERROR_MESSAGE();
            LLRPStatus status = new LLRPStatus();
            status.setStatusCode(new StatusCode(StatusCode.M_UnsupportedMessage));
            status.setErrorDescription(new UTF8String_UTF_8("unsupported " + name));
            r.setLLRPStatus(status);
            response = r;
        }
        send(response, id);
        return true;
    }

    private void sendTags(List<String[]> tags) {
        RO_ACCESS_REPORT report = new RO_ACCESS_REPORT();
        for (String[] tag : tags) {
            TagReportData data = new TagReportData();
            EPC_96 epc = new EPC_96();
            epc.setEPC(new Integer96_HEX(tag[0], 16));
            data.setEPCParameter(epc);
            AntennaID antenna = new AntennaID();
            antenna.setAntennaID(new UnsignedShort(Integer.parseInt(tag[1])));
            data.setAntennaID(antenna);
            PeakRSSI rssi = new PeakRSSI();
            rssi.setPeakRSSI(new SignedByte(Integer.parseInt(tag[2])));
            data.setPeakRSSI(rssi);
            report.addToTagReportDataList(data);
        }
        try {
            send(report, 0);
        } catch (Exception e) {
            // client gone
        }
    }

    private synchronized void send(LLRPMessage message, long id) throws Exception {
        message.setMessageID(new UnsignedInteger(id));
        out.write(message.encodeBinary());
        out.flush();
    }

    private static LLRPStatus success() {
        LLRPStatus status = new LLRPStatus();
        status.setStatusCode(new StatusCode(StatusCode.M_Success));
        status.setErrorDescription(new UTF8String_UTF_8(""));
        return status;
    }

    private static READER_EVENT_NOTIFICATION connectionEvent() {
        READER_EVENT_NOTIFICATION notification = new READER_EVENT_NOTIFICATION();
        ReaderEventNotificationData data = new ReaderEventNotificationData();
        UTCTimestamp timestamp = new UTCTimestamp();
        timestamp.setMicroseconds(new UnsignedLong_DATETIME(System.currentTimeMillis() * 1000L));
        data.setTimestamp(timestamp);
        ConnectionAttemptEvent event = new ConnectionAttemptEvent();
        event.setStatus(new ConnectionAttemptStatusType(ConnectionAttemptStatusType.Success));
        data.setConnectionAttemptEvent(event);
        notification.setReaderEventNotificationData(data);
        return notification;
    }

    private GeneralDeviceCapabilities capabilities() {
        GeneralDeviceCapabilities caps = new GeneralDeviceCapabilities();
        caps.setMaxNumberOfAntennaSupported(new UnsignedShort(4));
        caps.setCanSetAntennaProperties(new Bit(0));
        caps.setHasUTCClockCapability(new Bit(1));
        // The capabilities are fixed: manufacturer 0, four antennas with only Gen2, and no GPIO.
        // Only the model number comes from the constructor. An LLRP reader reports its own
        // enterprise number and hardware.
        caps.setDeviceManufacturerName(new UnsignedInteger(0));
        caps.setModelName(new UnsignedInteger(modelName));
        caps.setReaderFirmwareVersion(new UTF8String_UTF_8("1.0"));
        ReceiveSensitivityTableEntry sensitivity = new ReceiveSensitivityTableEntry();
        sensitivity.setIndex(new UnsignedShort(1));
        sensitivity.setReceiveSensitivityValue(new SignedShort(0));
        caps.addToReceiveSensitivityTableEntryList(sensitivity);
        GPIOCapabilities gpio = new GPIOCapabilities();
        gpio.setNumGPIs(new UnsignedShort(0));
        gpio.setNumGPOs(new UnsignedShort(0));
        caps.setGPIOCapabilities(gpio);
        for (int i = 1; i <= 4; i++) {
            PerAntennaAirProtocol protocol = new PerAntennaAirProtocol();
            protocol.setAntennaID(new UnsignedShort(i));
            AirProtocolsArray protocols = new AirProtocolsArray();
            protocols.add(new AirProtocols(AirProtocols.EPCGlobalClass1Gen2));
            protocol.setProtocolID(protocols);
            caps.addToPerAntennaAirProtocolList(protocol);
        }
        return caps;
    }
}
